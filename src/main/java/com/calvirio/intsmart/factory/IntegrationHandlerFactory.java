/*
 * Builds a new map from task name to IntegrationHandler, one entry for each configured task whose
 * integration mode is one of the five client modes. The mode string of each task is turned into an
 * IntegrationMode and the switch picks the matching constructor; any other mode falls to default
 * and adds no entry, so ClientHandlerExecutor.pushAll ignores that task. The helper methods only
 * construct the implementation with the task name and context.
 */
package com.calvirio.intsmart.factory;

import com.calvirio.cdi.core.IntegrationMode;
import com.calvirio.cdi.properties.CdiProperties;
import com.calvirio.intsmart.centre.InitializeContext;
import com.calvirio.intsmart.handler.IntegrationHandler;
import com.calvirio.intsmart.handler.impl.ClientApiHandlerImpl;
import com.calvirio.intsmart.handler.impl.ClientDatabaseHandlerImpl;
import com.calvirio.intsmart.handler.impl.ClientFtpHandlerImpl;
import com.calvirio.intsmart.handler.impl.ClientLocalHandlerImpl;
import com.calvirio.intsmart.handler.impl.ClientSftpHandlerImpl;

import java.util.HashMap;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class IntegrationHandlerFactory {
    private static final Logger log = LogManager.getLogger(IntegrationHandlerFactory.class);

    /**
     * Each call returns a fresh HashMap, so a caller that stores the result replaces every handler
     * at once instead of merging with old ones.
     */
    public static Map<String, IntegrationHandler> createHandler(InitializeContext initializeContext) {
        Map<String, IntegrationHandler> integrationHandlerMap = new HashMap<>();
        for (CdiProperties.Task task : initializeContext.getServerContext().getTask()) {
            // The task's configured mode string is mapped to the enum that the switch below uses.
            IntegrationMode im = IntegrationMode.getIntegrationMode(task.getIntegrationMode());
            switch (im) {
                case CLIENT_DATABASE:
                    // HashMap.put replaces an earlier entry, so with two tasks of the same name
                    // the later one in the task list wins.
                    integrationHandlerMap.put(task.getTaskName(), createClientDatabaseHandler(task.getTaskName(), initializeContext));
                    break;
                case CLIENT_FTP:
                    integrationHandlerMap.put(task.getTaskName(), createClientFtpHandler(task.getTaskName(), initializeContext));
                    break;
                case CLIENT_SFTP:
                    integrationHandlerMap.put(task.getTaskName(), createClientSftpHandler(task.getTaskName(), initializeContext));
                    break;
                case CLIENT_LOCAL:
                    integrationHandlerMap.put(task.getTaskName(), createClientLocalHandler(task.getTaskName(), initializeContext));
                    break;
                case CLIENT_API:
                    integrationHandlerMap.put(task.getTaskName(), createClientApiHandler(task.getTaskName(), initializeContext));
                    break;
                // Modes not handled above get no handler and are skipped without a log line.
                default:
                    break;
            }
        }
        return integrationHandlerMap;
    }


    /**
     * The only private helper; it is reached solely through createHandler.
     */
    private static IntegrationHandler createClientSftpHandler(String taskName, InitializeContext initializeContext) {
        return new ClientSftpHandlerImpl(taskName, initializeContext);
    }

    public static IntegrationHandler createClientDatabaseHandler(String taskName, InitializeContext initializeContext) {
        return new ClientDatabaseHandlerImpl(taskName, initializeContext);
    }

    public static IntegrationHandler createClientFtpHandler(String taskName, InitializeContext initializeContext) {
        return new ClientFtpHandlerImpl(taskName, initializeContext);
    }

    public static IntegrationHandler createClientLocalHandler(String taskName, InitializeContext initializeContext) {
        return new ClientLocalHandlerImpl(taskName, initializeContext);
    }

    /**
     * The API handler is built from the context alone; the task name is not passed to it.
     */
    public static IntegrationHandler createClientApiHandler(String taskName, InitializeContext initializeContext) {
        return new ClientApiHandlerImpl(initializeContext);
    }
}
