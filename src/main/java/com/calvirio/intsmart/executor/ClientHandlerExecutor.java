/*
 * Starts the configured FTP and SFTP upload servers and builds the map from task name to
 * integration handler, then runs one task's handler on request. Spring builds the single bean with
 * an InitializeContext, and construction creates the servers first and fills the handler map
 * second. Both servers and the map live in static fields, so reloadClientHandlerExecutor can stop
 * them and rebuild both from a new context without a new bean. pushAll looks up the handler by
 * task name and calls its no-argument process.
 */
package com.calvirio.intsmart.executor;

import com.calvirio.cdi.sftp.SftpServerWrap;
import com.calvirio.intsmart.centre.InitializeContext;
import com.calvirio.intsmart.factory.IntegrationHandlerFactory;
import com.calvirio.intsmart.handler.IntegrationHandler;
import com.calvirio.intsmart.handler.ServerHandler;
import com.calvirio.intsmart.listener.FileUploadedListener;
import com.calvirio.intsmart.listener.SftpUploadedListener;
import com.calvirio.intsmart.model.entity.FtpServerWrap;

import java.io.IOException;
import java.util.Map;

import org.apache.ftpserver.ftplet.FtpException;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class ClientHandlerExecutor {
    private static final Logger log = LogManager.getLogger(ClientHandlerExecutor.class);
    /**
     * Integration handlers keyed by task name
     */
    private static Map<String, IntegrationHandler> integrationHandlerMap;
    /**
     * ftp server
     */
    private static FtpServerWrap ftpServer;
    /**
     * sftp server
     */
    private static SftpServerWrap sftpServer;
    /**
     * initialization context
     */
    private InitializeContext initializeContext;

    /**
     * Constructor injection; an FtpException or IOException from starting a server escapes the
     * constructor, so the bean is not created.
     */
    @Autowired
    public ClientHandlerExecutor(InitializeContext initializeContext) throws FtpException, IOException {
        this.initializeContext = initializeContext;
        // Servers are started before the handler map is built, and the same order is kept on
        // reload.
        createServer(initializeContext);
        //database task or ftp task or file task
        integrationHandlerMap = IntegrationHandlerFactory.createHandler(initializeContext);
    }

    /**
     * Stops whatever servers the last build started, then repeats the constructor's two steps with
     * the new context; because the fields are static, every caller sees the new servers and
     * handlers.
     */
    public static void reloadClientHandlerExecutor(InitializeContext initializeContext) throws FtpException, IOException {
        // A server field stays null when that server type was never enabled, so each stop is
        // guarded.
        if (ftpServer != null) {
            ftpServer.stop();
        }
        if (sftpServer != null) {
            sftpServer.stop();
        }
        createServer(initializeContext);
        integrationHandlerMap = IntegrationHandlerFactory.createHandler(initializeContext);
    }

    private static void createServer(InitializeContext initializeContext) throws FtpException, IOException {
        // With a server count of zero no listener, ServerHandler or server is created in this
        // call.
        if (initializeContext.getServerContext().getServerNum() > 0) {
            //One processing thread per server, at most 4
            int threadsNum = Math.min(initializeContext.getServerContext().getServerNum(), 4);
            // One ServerHandler is shared by the FTP and SFTP listeners, so uploads from either
            // server reach the same handler; for example a count of 6 gives 4 threads and a count
            // of 2 gives 2.
            ServerHandler serverHandler = new ServerHandler(threadsNum, initializeContext);
            if (initializeContext.getServerContext().isFtpServer()) {
                // The listener passes files uploaded to the FTP server to the shared
                // serverHandler.
                FileUploadedListener listener = new FileUploadedListener(initializeContext.getServerContext(), serverHandler);
                ftpServer = new FtpServerWrap(initializeContext.getServerContext().getFtpCustomerServerAddress());
                // FTP accounts come from a users properties file path in the server context.
                ftpServer.start(initializeContext.getServerContext().getFtpCustomerUsersPropertiesFile(), listener);
            }
            if (initializeContext.getServerContext().isSftpServer()) {
                SftpUploadedListener listener = new SftpUploadedListener(initializeContext.getServerContext(), serverHandler);
                sftpServer = new SftpServerWrap(initializeContext.getServerContext().getSftpCustomerServerAddress());
                // SFTP accounts come from the user manager's properties and SFTP user list, not
                // from a file path.
                sftpServer.start(initializeContext.getServerContext().getUserManager().getUserProperties(),
                        listener, initializeContext.getServerContext().getUserManager().getSftpUsers());
            }
        }
    }

    public void pushAll(String taskName) {
        log.info("================================PROCESSING TASK : {}=====================================", taskName);
        // A task name with no entry, including a configured task whose mode the factory skipped,
        // produces only the two log lines.
        if (integrationHandlerMap.containsKey(taskName)) {
            IntegrationHandler handler = integrationHandlerMap.get(taskName);
            // The returned file list is not used here.
            handler.process();
        }
        log.info("================================PROCESS TASK : {} END=====================================", taskName);
    }
}
