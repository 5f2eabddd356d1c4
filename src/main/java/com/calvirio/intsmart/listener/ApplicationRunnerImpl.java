/*
 * Spring Boot application runner with an empty run body. Boot calls run once, with the parsed
 * command-line arguments, after the application context has started and before
 * ApplicationReadyEvent is published.
 */
package com.calvirio.intsmart.listener;

import com.calvirio.intsmart.centre.InitializeContext;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.ApplicationArguments;
import org.springframework.boot.ApplicationRunner;
import org.springframework.stereotype.Component;

@Component
public class ApplicationRunnerImpl implements ApplicationRunner {
    private static final Logger log = LogManager.getLogger(ApplicationRunnerImpl.class);

    @Autowired
    private InitializeContext initializeContext;


    @Override
    public void run(ApplicationArguments args) throws Exception {
    }
}
