/*
 * Provides two GET test endpoints that return the text message, which ResponseControllerAdvice
 * wraps in a JSON ShopWebApiResponse.
 */
package com.calvirio.intsmart.api;

import com.calvirio.cdi.core.IntegrateTask;
import com.calvirio.intsmart.util.SpringUtils;

import java.util.ArrayList;

import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RestController;

@RestController
public class TestController {
    @RequestMapping(value = "show", method = RequestMethod.GET)
    public String show() throws Exception {
        return "message";
    }

    @RequestMapping(value = "upload" , method = RequestMethod.GET)
    public String upload() throws Exception{
        // Fetches IntegrateTask from the Spring context through SpringUtils, then runs
        // integrateList with an empty list and fixed arguments.
        IntegrateTask integrateTask = SpringUtils.getBean(IntegrateTask.class);

        integrateTask.integrateList(new ArrayList<>(), "", "001", "examplecorp", "");

        return "message";
    }
}
