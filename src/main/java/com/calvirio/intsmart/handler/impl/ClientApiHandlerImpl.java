/*
 * Implements IntegrationHandler's two process entry points without doing any work: both return
 * null, and the constructor keeps nothing from the injected context.
 */
package com.calvirio.intsmart.handler.impl;

import com.calvirio.intsmart.centre.InitializeContext;
import com.calvirio.intsmart.handler.IntegrationHandler;

import java.io.File;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;

public class ClientApiHandlerImpl extends IntegrationHandler {

    private static final Logger log = LogManager.getLogger(ClientApiHandlerImpl.class);

    /**
     * Spring injects InitializeContext here, but the body does not store it.
     */
    @Autowired
    public ClientApiHandlerImpl(InitializeContext initializeContext) {
    }

    @Override
    public List<File> process(String storeCode) {
        return null;
    }

    @Override
    public List<File> process() {
        return null;
    }
}
