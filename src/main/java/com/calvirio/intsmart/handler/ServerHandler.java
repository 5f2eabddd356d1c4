/*
 * Processes uploaded customer files on a fixed pool of worker threads, one task-and-store key at a
 * time. submit adds each file to a deque keyed by task name plus store code, hashes that key to
 * one worker, and appends the key to that worker's deque at most once; the shared lock makes that
 * check-then-add atomic. Each worker blocks for a key, drains up to the configured sender worker
 * number of files for it, then puts the key back on its own deque so other keys get a turn. A key
 * always hashes to the same worker, so files with one key are handled by one thread in arrival
 * order.
 */
package com.calvirio.intsmart.handler;

import com.calvirio.intsmart.enums.GetStoreCodeTypeEnum;
import com.calvirio.cdi.core.GenericCdiServerContext;
import com.calvirio.intsmart.centre.InitializeContext;
import com.calvirio.intsmart.enums.FileTypeEnum;
import com.calvirio.intsmart.model.entity.CustomerUploadFile;
import com.calvirio.intsmart.model.entity.Duration;
import com.calvirio.intsmart.service.ProcessFileService;
import com.calvirio.intsmart.service.impl.ProcessFileServiceImpl;

import java.io.File;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class ServerHandler {

    private static final Logger log = LogManager.getLogger(ServerHandler.class);

    private InitializeContext initializeContext;

    private ProcessFileService processFileService;

    private GenericCdiServerContext serverContext;

    private Lock lock;

    private Processor processors[];

    private int workers;

    /**
     * Files waiting per key. Keys are added under the lock and never removed, so once a key sits
     * in a worker deque, its file deque exists.
     */
    Map<String, LinkedBlockingDeque<CustomerUploadFile>> taskQueue = new ConcurrentHashMap<>();

    /**
     * One deque of pending keys per worker index. It is filled only in the constructor; later code
     * only reads it.
     */
    Map<Integer, LinkedBlockingDeque<String>> processerQueue = new HashMap<>();

    /**
     * threadsNum must be positive; with zero, the modulo in submit throws ArithmeticException.
     * Each index gets its key deque before any Processor starts, because a started thread
     * immediately takes from its own deque.
     */
    public ServerHandler(int threadsNum, InitializeContext initializeContext) {
        log.info("serverHandler threadsNum :" + threadsNum);
        this.initializeContext = initializeContext;
        this.serverContext = this.initializeContext.getServerContext();

        this.workers = threadsNum;
        processFileService = new ProcessFileServiceImpl(initializeContext);
        lock = new ReentrantLock();

        for (int i = 0; i < threadsNum; i++) {
            processerQueue.put(i, new LinkedBlockingDeque<>());
        }
        this.processors = new Processor[threadsNum];
        for (int i = 0; i < threadsNum; i++) {
            processors[i] = new Processor(i);
        }


    }

    public void submit(CustomerUploadFile uploadedFile) {
        String storeCode = uploadedFile.getStoreCode();
        String taskName = uploadedFile.getTaskName();
        String queueID = taskName + storeCode;

        lock.lock();
        try {
            if (taskQueue.containsKey(queueID)) {
                taskQueue.get(queueID).add(uploadedFile);
            } else {
                LinkedBlockingDeque<CustomerUploadFile> fileQueue = new LinkedBlockingDeque<>();
                fileQueue.add(uploadedFile);
                taskQueue.put(queueID, fileQueue);
            }

            // The remainder of a negative hash is negative, so abs maps it into 0..workers-1; e.g.
            // hash -7 with 4 workers gives -3, so worker 3.
            Integer workerNum = Math.abs(queueID.hashCode() % this.workers);
            // Keeps the key at most once per worker deque; a key already waiting picks up this
            // file when it is drained.
            if (!checkKeyFromQueue(processerQueue.get(workerNum), queueID)){
                processerQueue.get(workerNum).add(queueID);
            }
        } finally {
            lock.unlock();
        }
    }

    /**
     * Reacquiring the ReentrantLock is allowed when the caller already holds it, as submit and run
     * do.
     */
    private boolean checkKeyFromQueue(LinkedBlockingDeque<String> queue, String key){
        lock.lock();
        try {
            return queue.contains(key);
        } finally {
            lock.unlock();
        }
    }


    private class Processor implements Runnable {
        private Thread thread;

        public Processor(int num) {
            thread = new Thread(this, "customerUploadedFileProcessor-" + num);
            thread.start();
        }

        @Override
        public void run() {
            // Recovers the worker index from the thread name set in the constructor; e.g.
            // customerUploadedFileProcessor-2 gives 2.
            Integer workerNum = Thread.currentThread().getName().split("-")[1] == null ? 0 : Integer.parseInt(Thread.currentThread().getName().split("-")[1]);
            while (true) {
                try {
                    // Blocks until submit, or an earlier drain, queues a key for this worker.
                    String queueID = processerQueue.get(workerNum).take();
                    if (taskQueue.get(queueID).size()>0){
                        int sum = 0;
                        while (true) {
                            // Caps the files handled per turn. With a limit of 5, after five files
                            // the key goes to the tail of this worker's deque, so keys already
                            // waiting behind it are served first.
                            if (sum >= serverContext.getCdiSystem().getSenderWorkerNum()) {
                                //超出则压回本线程对应队列，稍后继续处理
                                log.info(String.format("worker %s take file from %s greater than or equal to %s",workerNum,queueID,serverContext.getCdiSystem().getSenderWorkerNum()));
                                lock.lock();
                                try {
                                    if (!checkKeyFromQueue(processerQueue.get(workerNum), queueID)){
                                        processerQueue.get(workerNum).add(queueID);
                                        log.info(String.format("worker %s add a task: %s",workerNum,queueID));
                                    }
                                } finally {
                                    lock.unlock();
                                }
                                break;
                            }
                            // Waits up to two seconds for another file. On timeout the key leaves
                            // this worker's deque until the next submit for it adds the key again.
                            CustomerUploadFile uploadFile = taskQueue.get(queueID).poll(2000L, TimeUnit.MILLISECONDS);
                            if (uploadFile != null){
                                try {
                                    // A failing file is logged and skipped, so the key's remaining
                                    // files still run.
                                    process(uploadFile);
                                } catch (Exception e) {
                                    log.error("Process uploaded file error.", e);
                                }
                            }else{
                                break;
                            }
                            sum++;
                        }
                    }
                } catch (Exception e) {
                    // Catches errors from the outer steps, so the worker thread keeps looping
                    // instead of ending.
                    log.error("Process uploaded file error.", e);
                }
            }
        }

        private void process(CustomerUploadFile uploadFile) {
            log.info(String.format("================================%s FILE %s PROCESSING=====================================", uploadFile.getTaskName(), uploadFile.getAbsoluteFile().getName()));
            Duration duration = new Duration();
            String taskName = uploadFile.getTaskName();
            // A file is accepted when its upper-cased name starts with the configured prefix (a
            // blank prefix matches any name). It must also either end with the configured
            // extension, or the configured extension must be the FIXED type.
            if (uploadFile.getAbsoluteFile().getName().toUpperCase().startsWith(StringUtils.isNotBlank(initializeContext.getServerContext().getTaskMap().get(taskName).getDatasource().getFilePrefix()) ? initializeContext.getServerContext().getTaskMap().get(taskName).getDatasource().getFilePrefix().toUpperCase() : "")
                    && (uploadFile.getAbsoluteFile().getName().toUpperCase().endsWith(serverContext.getTaskMap().get(taskName).getDatasource().getFileExtension().toUpperCase()) ||
                    serverContext.getTaskMap().get(taskName).getDatasource().getFileExtension().equals(FileTypeEnum.FIXED.getType()))) {
                File file = uploadFile.getAbsoluteFile();
                // ToAllStores formats the same file once per key of the task's store-code
                // transform map, passing each key as the store code.
                if (serverContext.getTaskMap().get(taskName).getDatasource().getFileGetType() == GetStoreCodeTypeEnum.ToAllStores.getType()) {
                    serverContext.getTaskServerTransformStoreCodeMap().get(taskName).forEach((k, v) -> {
                        // The configured extension decides FIXED or XML. Otherwise the file-name
                        // suffix picks XLS, then XLSX, with TXT as the fallback.
                        if (serverContext.getTaskMap().get(taskName).getDatasource().getFileExtension().equals(FileTypeEnum.FIXED.getType())) {
                            processFileService.formatFile(file, FileTypeEnum.FIXED.getType(), k, taskName, GetStoreCodeTypeEnum.ToAllStores);
                        } else if (serverContext.getTaskMap().get(taskName).getDatasource().getFileExtension().equals(FileTypeEnum.XML.getType())) {
                            processFileService.formatFile(file, FileTypeEnum.XML.getType(), k, taskName, GetStoreCodeTypeEnum.ToAllStores);
                        } else if (file.getName().toUpperCase().endsWith(FileTypeEnum.XLS.getType())) {
                            processFileService.formatFile(file, FileTypeEnum.XLS.getType(), k, taskName, GetStoreCodeTypeEnum.ToAllStores);
                        } else if (file.getName().toUpperCase().endsWith(FileTypeEnum.XLSX.getType())) {
                            processFileService.formatFile(file, FileTypeEnum.XLSX.getType(), k, taskName, GetStoreCodeTypeEnum.ToAllStores);
                        } else {
                            processFileService.formatFile(file, FileTypeEnum.TXT.getType(), k, taskName, GetStoreCodeTypeEnum.ToAllStores);
                        }
                    });
                } else {
                    // Any get type other than FromFile is treated as ByFileName.
                    GetStoreCodeTypeEnum storeCodeType = serverContext.getTaskMap().get(taskName).getDatasource().getFileGetType() == GetStoreCodeTypeEnum.FromFile.getType() ? GetStoreCodeTypeEnum.FromFile : GetStoreCodeTypeEnum.ByFileName;
                    if (serverContext.getTaskMap().get(taskName).getDatasource().getFileExtension().equals(FileTypeEnum.FIXED.getType())) {
                        processFileService.formatFile(file, FileTypeEnum.FIXED.getType(), uploadFile.getStoreCode(), taskName, storeCodeType);
                    } else if (serverContext.getTaskMap().get(taskName).getDatasource().getFileExtension().equals(FileTypeEnum.XML.getType())) {
                        processFileService.formatFile(file, FileTypeEnum.XML.getType(), uploadFile.getStoreCode(), taskName, storeCodeType);
                    } else if (file.getName().toUpperCase().endsWith(FileTypeEnum.XLS.getType())) {
                        processFileService.formatFile(file, FileTypeEnum.XLS.getType(), uploadFile.getStoreCode(), taskName, storeCodeType);
                    } else if (file.getName().toUpperCase().endsWith(FileTypeEnum.XLSX.getType())) {
                        processFileService.formatFile(file, FileTypeEnum.XLSX.getType(), uploadFile.getStoreCode(), taskName, storeCodeType);
                    } else {
                        processFileService.formatFile(file, FileTypeEnum.TXT.getType(), uploadFile.getStoreCode(), taskName, storeCodeType);
                    }
                }
                // The elapsed time comes from the Duration created at the start of this method.
                log.info("Task {} process file {} complete time consuming {}ms", uploadFile.getTaskName(), uploadFile.getAbsoluteFile().getName(), duration.getTotal());
                file.delete();
            } else {
                log.info("Task {} process file {} type invalid ", uploadFile.getTaskName(), uploadFile.getAbsoluteFile().getName());
            }
            // Runs for valid and rejected files alike, so a file whose name fails the check is
            // removed without being formatted.
            uploadFile.getAbsoluteFile().delete();
        }

    }

    /**
     * Returns the first substring of fileName that the regex format matches, or null. For example,
     * the name S001_sales.txt with format S\d{3} gives S001. The pattern is compiled again on
     * every call.
     */
    public String getStoreCodeByPattern(String fileName, String format) {
        Pattern pattern = Pattern.compile(format);
        Matcher matcher = pattern.matcher(fileName);
        if (matcher.find()) {
            return matcher.group();
        }
        return null;
    }
}
