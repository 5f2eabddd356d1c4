/*
 * Downloads a task's files from SFTP through the inherited downloadSftpFiles and feeds them,
 * oldest modification time first, to the inherited IntegrationHandler processing methods.
 * process() chooses the route from the task's fileGetType. FromFile and ToAllStores run on the
 * calling thread, and ByDir queues one download-and-process job per store and waits for all of
 * them. ByFileName downloads on the caller but processes each file on the pool without waiting.
 * Unlike the local handler, there is no file-age check.
 */
package com.calvirio.intsmart.handler.impl;

import com.calvirio.intsmart.enums.GetStoreCodeTypeEnum;
import com.calvirio.cdi.core.GenericCdiServerContext;
import com.calvirio.intsmart.centre.InitializeContext;
import com.calvirio.intsmart.handler.IntegrationHandler;
import com.calvirio.intsmart.service.ProcessFileService;
import com.calvirio.intsmart.service.impl.ProcessFileServiceImpl;

import java.io.File;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * 从SFTP拉取任务文件到本地并进行处理的Handler。
 */
public class ClientSftpHandlerImpl extends IntegrationHandler {
    private static final Logger log = LogManager.getLogger(ClientSftpHandlerImpl.class);
    private ProcessFileService processFileService;
    private GenericCdiServerContext serverContext;
    /**
     * Static, so pool thread names keep numbering across all instances of this handler.
     */
    private static AtomicInteger SEQUENCE = new AtomicInteger(0);
    private ExecutorService executorService;
    private InitializeContext initializeContext;
    private String taskName;

    public ClientSftpHandlerImpl(String taskName, InitializeContext initializeContext) {
        this.initializeContext = initializeContext;
        this.taskName = taskName;
        this.processFileService = new ProcessFileServiceImpl(initializeContext);
        this.serverContext = initializeContext.getServerContext();
        this.executorService = Executors.newFixedThreadPool(initializeContext.getHandlerThreadNum(), r -> new Thread(r, "ClientSftpHandlerImpl-" + SEQUENCE.getAndIncrement()));
    }


    /**
     * Does nothing for a single store and returns null.
     */
    @Override
    public List<File> process(String storeCode) {
        return null;
    }

    @Override
    public List<File> process() {
        // Only the ByDir branch adds futures, so for the other branches the wait loop below has
        // nothing to do.
        List<Future<?>> futures = new ArrayList<>();
        if (serverContext.getTaskMap().get(taskName).getDatasource().getFileGetType().intValue() == GetStoreCodeTypeEnum.FromFile.getType()) {
            // 获取文件的方式：按文件下载
            this.processFile();
        } else if (serverContext.getTaskMap().get(taskName).getDatasource().getFileGetType().intValue() == GetStoreCodeTypeEnum.ByDir.getType()) {
            // 获取文件的方式：按门店目录下载
            serverContext.getTaskServerStoreCodeMap().get(taskName).values().forEach(store -> {
                Future<?> future = executorService.submit(() -> processFileByDir(store.getStoreCode()));
                futures.add(future);
            });
        } else if (serverContext.getTaskMap().get(taskName).getDatasource().getFileGetType().intValue() == GetStoreCodeTypeEnum.ByFileName.getType()) {
            // 获取文件的方式：按文件名获取
            this.processFileByFileName();
        }else if (serverContext.getTaskMap().get(taskName).getDatasource().getFileGetType().intValue() == GetStoreCodeTypeEnum.ToAllStores.getType()) {
            // 获取文件的方式：下发到所有门店
            this.processFileToAllStores();
        } else {
            log.warn("FileGetType is error:{}", serverContext.getTaskMap().get(taskName).getDatasource().getFileGetType());
        }
        for (Future<?> future : futures) {
            try {
                // Waits on each store job in submission order, so process() returns only after
                // every store has finished or failed.
                future.get();  // 会阻塞，直到任务完成
            } catch (InterruptedException e) {
                // Restores the interrupt flag so callers can see it; the loop still continues with
                // the remaining futures.
                Thread.currentThread().interrupt();
                log.error("Task execution interrupted or failed {}", e.getMessage(), e);
            } catch (ExecutionException e) {
                // A store job that threw is logged, and the remaining stores are still awaited.
                log.error("Task execution interrupted or failed {}", e.getMessage(), e);
            }
        }

        return null;
    }

    private void processFileByFileName() {
        // Called with a null store code, whereas processFileByDir passes the store's code.
        List<File> fileList = downloadSftpFiles(initializeContext, null, taskName);
        log.info(String.format("Total %s files have been downloaded from the target SFTP! ", fileList.size()));
        // 按修改时间排序，先处理较早的文件
        fileList.sort(Comparator.comparingLong(File::lastModified));
        for (File file : fileList) {
            // This resolves to the inherited four-argument method, not this no-argument one. Files
            // are queued oldest first but run in parallel, so completion order is not guaranteed,
            // and no future is kept, so process() does not wait for them.
            executorService.execute(() -> processFileByFileName(processFileService, file, serverContext, taskName));
        }
    }


    private void processFileByDir(String storeCode) {
        // Runs on a pool thread, one per store. The returned list is sorted in place, so it must
        // be mutable.
        List<File> fileList = downloadSftpFiles(initializeContext, storeCode, taskName);
        log.info("[ {} ] Total {} files have been downloaded from the target SFTP! ", storeCode, fileList.size());
        // 按修改时间排序，先处理较早的文件
        fileList.sort(Comparator.comparingLong(File::lastModified));
        for (File file : fileList) {
            // One store's files are processed one after another on this same thread, oldest first.
            super.processFileByDir(processFileService, file, serverContext, storeCode, taskName);
        }
    }

    private void processFile() {
        List<File> fileList = downloadSftpFiles(initializeContext, null, taskName);
        log.info(String.format("Total %s files have been downloaded from the target SFTP! ", fileList.size()));
        // 按修改时间排序，先处理较早的文件
        fileList.sort(Comparator.comparingLong(File::lastModified));
        // Processed sequentially on the calling thread, so process() returns only after every file
        // has been handled.
        fileList.forEach(file -> super.processFile(processFileService, file, serverContext, taskName));
    }

    public void processFileToAllStores() {
        List<File> fileList = downloadSftpFiles(initializeContext, null, taskName);
        log.info(String.format("Total %s files have been downloaded from the target FTP! ", fileList.size()));
        // Sorted oldest first, then each file is processed sequentially on the calling thread.
        fileList.sort(Comparator.comparingLong(File::lastModified));
        for (File file : fileList) {
            super.processFileToAllStores(processFileService, file, serverContext, taskName);
        }
    }
}
