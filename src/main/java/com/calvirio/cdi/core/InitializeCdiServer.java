/*
 * Spring component that reads the cdi file from the config directory at construction, parses it
 * into CdiProperties and builds the single GenericCdiServerContext, so a file that can't be read
 * or parsed fails the bean. start and stop then manage a CdiServer whose sender threads work
 * through IntegrateTask.
 */
package com.calvirio.cdi.core;

import com.calvirio.cdi.properties.CdiProperties;
import com.calvirio.cdi.service.StoreService;
import com.calvirio.cdi.util.ReadConfig;
import com.calvirio.cdi.util.Utils;

import java.io.File;

import javax.annotation.PreDestroy;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Component;

/**
 * Reads the cdi file of the config directory, builds the server context and starts the CDI server.
 */
@Component
public class InitializeCdiServer {
    private static final Logger log = LogManager.getLogger(InitializeCdiServer.class);

    private final GenericCdiServerContext serverContext;
    private final StoreService storeService;
    private final IntegrateTask integrateTask;
    private CdiServer cdiServer;

    /**
     * IntegrateTask is injected lazily because IntegrateTask itself autowires this component, and
     * the lazy proxy lets both beans be created.
     */
    @Autowired
    public InitializeCdiServer(StoreService storeService, @Lazy IntegrateTask integrateTask,
                               @Value("${cdi.rootDir:data}") String rootDir,
                               @Value("${cdi.switch:false}") boolean cdiSwitch) throws Exception {
        this.storeService = storeService;
        this.integrateTask = integrateTask;
        File configDir = ReadConfig.getConfigDir();
        CdiProperties cdiProperties = Utils.stringToItem(
                ReadConfig.read(new File(configDir, ReadConfig.CDI_FILE_NAME)), CdiProperties.class);
        this.serverContext = new GenericCdiServerContext(cdiProperties, new File(rootDir), configDir, cdiSwitch);
        log.info("CDI config {} loaded, root directory {}", new File(configDir, ReadConfig.CDI_FILE_NAME), serverContext.getRootDir());
    }

    /**
     * Starts the CDI server, whose sender threads send what was queued.
     */
    public synchronized void start() {
        // A new server is made only if none exists or the old one no longer runs, so repeated
        // calls don't start a second set of sender threads.
        if (cdiServer == null || !cdiServer.isRunning()) {
            // The worker count is read from senderWorkerNum in the current system config at the
            // moment start is called.
            cdiServer = new CdiServer(serverContext.getCdiSystem().getSenderWorkerNum(), integrateTask);
            cdiServer.start();
        }
    }

    /**
     * Ends the sender threads when the application context closes.
     */
    @PreDestroy
    public synchronized void stop() {
        // Nothing to stop if start was never called.
        if (cdiServer != null) {
            cdiServer.stop();
        }
    }

    /**
     * Takes effect the next time the FTP users file is written.
     */
    public void setFtpMaxLogin(int ftpMaxLogin) {
        serverContext.setFtpMaxLogin(ftpMaxLogin);
    }

    public GenericCdiServerContext getServerContext() {
        return serverContext;
    }

    public StoreService getStoreService() {
        return storeService;
    }

    public CdiServer getCdiServer() {
        return cdiServer;
    }
}
