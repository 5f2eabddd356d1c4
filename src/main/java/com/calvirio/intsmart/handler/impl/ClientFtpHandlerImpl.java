/*
 * Handles one FTP-sourced task: it downloads the task's files through the base class and passes
 * each to the base-class processing routine chosen by the configured file-get type. FromFile and
 * ToAllStores process files one by one on the calling thread, ByFileName downloads once and hands
 * each file to the handler's pool, and ByDir submits one download-and-process job per configured
 * store to that pool. Every mode sorts files by last-modified time, oldest first, and process()
 * returns null without waiting for pool jobs.
 */
package com.calvirio.intsmart.handler.impl;

import com.calvirio.intsmart.enums.GetStoreCodeTypeEnum;
import com.calvirio.cdi.core.GenericCdiServerContext;
import com.calvirio.cdi.properties.CdiProperties;
import com.calvirio.intsmart.centre.InitializeContext;
import com.calvirio.intsmart.handler.IntegrationHandler;
import com.calvirio.intsmart.service.ProcessFileService;
import com.calvirio.intsmart.service.impl.ProcessFileServiceImpl;

import java.io.File;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class ClientFtpHandlerImpl extends IntegrationHandler {
    private static final Logger log = LogManager.getLogger(ClientFtpHandlerImpl.class);

    private ProcessFileService processFileService;

    private GenericCdiServerContext serverContext;

    /**
     * Static, so thread names stay unique across all handler instances, e.g. the first handler's
     * threads take 0 and 1 and the next handler's threads continue from 2.
     */
    private static AtomicInteger SEQUENCE = new AtomicInteger(0);


    private ExecutorService executorService;


    private InitializeContext initializeContext;

    private String taskName;


    public ClientFtpHandlerImpl(String taskName, InitializeContext initializeContext) {
        this.initializeContext = initializeContext;
        this.taskName = taskName;
        this.processFileService = new ProcessFileServiceImpl(initializeContext);
        this.serverContext = initializeContext.getServerContext();
        // Each handler owns a fixed pool sized by the configured handler thread count.
        executorService = Executors.newFixedThreadPool(initializeContext.getHandlerThreadNum(), r -> new Thread(r, "ClientFtpHandlerImpl-" + SEQUENCE.getAndIncrement()));
    }


    @Override
    public List<File> process(String storeCode) {
        return null;
    }

    /**
     * 根据配置的文件获取方式分发处理
     */
    @Override
    public List<File> process() {
        // The configured type is compared with each enum's type in turn; an unmatched value only
        // logs a warning.
        if (serverContext.getTaskMap().get(taskName).getDatasource().getFileGetType() == GetStoreCodeTypeEnum.FromFile.getType()) {
            processFile();

        } else if (serverContext.getTaskMap().get(taskName).getDatasource().getFileGetType() == GetStoreCodeTypeEnum.ByDir.getType()) {
            // One pool job per configured store, each downloading and processing that store's own
            // directory.
            serverContext.getTaskServerStoreCodeMap().get(taskName).values().forEach(store -> executorService.execute(() -> processFileByDir(store.getStoreCode())));
        } else if (serverContext.getTaskMap().get(taskName).getDatasource().getFileGetType() == GetStoreCodeTypeEnum.ByFileName.getType()) {
            processFileByFileName();
        } else if (serverContext.getTaskMap().get(taskName).getDatasource().getFileGetType() == GetStoreCodeTypeEnum.ToAllStores.getType()) {
            processFileToAllStores();
        } else {
            log.warn("FileGetType is error:{}", serverContext.getTaskMap().get(taskName).getDatasource().getFileGetType());
        }
        // Returns right after dispatch; ByDir and ByFileName work may still be running on the
        // pool.
        return null;
    }

    /**
     * 从文件名中的获取storeCode，再进行处理
     */
    private void processFileByFileName() {
        List<File> fileList = downloadFiles(initializeContext, null, taskName);
        log.info(String.format("Total %s files have been downloaded from the target FTP! ",fileList.size()));
        //根据最后修改时间升序
        fileList.sort(Comparator.comparingLong(File::lastModified));
        for (File file : fileList) {
            // Files are submitted oldest first, but the pool can run several at once, so
            // completion order is not guaranteed.
            executorService.execute(() -> processFileByFileName(processFileService, file, serverContext, taskName));
        }
    }

    /**
     * 从文件目录获取storeCode，再进行处理
     */
    private void processFileByDir(String storeCode) {
        List<File> fileList = downloadFiles(initializeContext, storeCode, taskName);

        log.info("[ {} ] Total {} files have been downloaded from the target FTP! ", storeCode, fileList.size());
        //根据最后修改时间升序
        fileList.sort(Comparator.comparingLong(File::lastModified));
        for (File file : fileList) {
            // Within one store's job, files are processed sequentially in the sorted order.
            super.processFileByDir(processFileService, file, serverContext, storeCode,taskName);
        }


    }

    /**
     * 从文件中获取storeCode，再进行处理
     */
    private void processFile() {
        List<File> fileList = downloadFiles(initializeContext, null, taskName);
        log.info(String.format("Total %s files have been downloaded from the target FTP! ",fileList.size()));
        //根据最后修改时间升序
        fileList.sort(Comparator.comparingLong(File::lastModified));
        // Runs sequentially on the calling thread, so files are processed strictly oldest first.
        fileList.forEach(file -> super.processFile(processFileService, file, serverContext, taskName));

    }

    /**
     * 处理文件并发送到所有门店
     */
    public void processFileToAllStores() {
        List<File> fileList = downloadFiles(initializeContext, null, taskName);
        log.info(String.format("Total %s files have been downloaded from the target FTP! ", fileList.size()));
        //根据最后修改时间升序
        fileList.sort(Comparator.comparingLong(File::lastModified));
        for (File file : fileList) {
            // Each file is processed in turn on the calling thread, and the base-class routine
            // applies it to all stores.
            super.processFileToAllStores(processFileService, file, serverContext, taskName);
        }

    }
}
