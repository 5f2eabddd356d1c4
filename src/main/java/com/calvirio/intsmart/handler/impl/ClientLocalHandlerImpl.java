/*
 * Scans a task's local directory, or one store subdirectory under it, and hands each eligible file
 * to the inherited IntegrationHandler processing methods. process() reads the task's configured
 * fileGetType from the server context and picks one of four routes: the whole directory, per-store
 * subdirectories run on the handler's thread pool, store taken from the file name, or sent to all
 * stores. Every route applies the same selection: regular files only, an optional name prefix, and
 * oldest modification time first. Files touched within the last 30 seconds are left for a later
 * call.
 */
package com.calvirio.intsmart.handler.impl;

import com.calvirio.intsmart.enums.GetStoreCodeTypeEnum;
import com.calvirio.cdi.core.GenericCdiServerContext;
import com.calvirio.intsmart.centre.InitializeContext;
import com.calvirio.intsmart.handler.IntegrationHandler;
import com.calvirio.intsmart.service.ProcessFileService;
import com.calvirio.intsmart.service.impl.ProcessFileServiceImpl;

import java.io.File;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;

import org.apache.commons.lang.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * 从本地目录读取任务文件并进行处理的Handler。
 */
public class ClientLocalHandlerImpl extends IntegrationHandler {

    private static final Logger log = LogManager.getLogger(ClientLocalHandlerImpl.class);
    /**
     * Fixed pool sized by getHandlerThreadNum; the ByDir route in process() is the only code that
     * submits work to it.
     */
    private final ExecutorService executorService;
    /**
     * Static, so thread names keep numbering across every instance of this class instead of
     * restarting at 0 for each handler.
     */
    private static final AtomicInteger SEQUENCE = new AtomicInteger(0);
    private final GenericCdiServerContext serverContext;
    private final ProcessFileService processFileService;
    private final InitializeContext initializeContext;
    private final String taskName;

    public ClientLocalHandlerImpl(String taskName, InitializeContext initializeContext) {
        this.initializeContext = initializeContext;
        this.taskName = taskName;
        serverContext = initializeContext.getServerContext();
        processFileService = new ProcessFileServiceImpl(initializeContext);
        executorService = Executors.newFixedThreadPool(initializeContext.getHandlerThreadNum(),
                r -> new Thread(r, "ClientLocalHandlerImpl-" + SEQUENCE.getAndIncrement()));
    }

    /**
     * Handles one store's subdirectory synchronously on the calling thread, and always returns
     * null, so callers get no file list back.
     */
    @Override
    public List<File> process(String storeCode) {
        processFileByDir(storeCode);
        return null;
    }

    @Override
    public List<File> process() {
        // Each branch looks the task up again and dereferences it directly, so taskName must be
        // present in the task map. For ByDir, one pool job is queued per store in the task's store
        // map, and this method returns without waiting, so those stores may still be processing
        // after it returns.
        if (serverContext.getTaskMap().get(taskName).getDatasource().getFileGetType().intValue() == GetStoreCodeTypeEnum.FromFile.getType()) {
            // 获取文件的方式：按文件下载
            this.processFile();
        } else if (serverContext.getTaskMap().get(taskName).getDatasource().getFileGetType().intValue() == GetStoreCodeTypeEnum.ByDir.getType()) {
            // 获取文件的方式：按门店目录获取
            serverContext.getTaskServerStoreCodeMap().get(taskName).values().forEach(store -> executorService.execute(() -> processFileByDir(store.getStoreCode())));
        } else if (serverContext.getTaskMap().get(taskName).getDatasource().getFileGetType().intValue() == GetStoreCodeTypeEnum.ByFileName.getType()) {
            // 获取文件的方式：按文件名获取
            this.processFileByFileName();
        } else if (serverContext.getTaskMap().get(taskName).getDatasource().getFileGetType().intValue() == GetStoreCodeTypeEnum.ToAllStores.getType()) {
            // 获取文件的方式：下发到所有门店
            this.processFileToAllStores();
        } else {
            // An unknown type is only logged: no file is touched, and null is returned as in every
            // branch.
            log.warn("FileGetType is error:{}", serverContext.getTaskMap().get(taskName).getDatasource().getFileGetType());
        }
        return null;
    }

    // 处理任务本地目录下符合前缀的文件，按修改时间先后处理
    public void processFile() {
        // listFiles() is used directly here, unlike processFileByDir, so the task's local
        // directory is expected to exist and be readable.
        List<File> fileList = Arrays.stream(serverContext.getTaskLocalDirMap().get(taskName).listFiles()).filter(file -> {
            if (file.isDirectory()) return false;
            // A blank or null prefix accepts every regular file. Otherwise the name must start
            // with the prefix: for example, prefix ORD keeps ORD_01.csv and drops X_ORD.csv.
            if (StringUtils.isNotBlank(initializeContext.getServerContext().getTaskMap().get(taskName).getDatasource().getFilePrefix())) {
                return file.getName().startsWith(initializeContext.getServerContext().getTaskMap().get(taskName).getDatasource().getFilePrefix());
            }
            return true;
        }).sorted(Comparator.comparingLong(File::lastModified)).collect(Collectors.toList());
        // The logged count includes files that the age check below will still skip.
        log.info(String.format("[Task %s] Total %s files have been downloaded from the LocalDir! ", taskName, fileList.size()));
        for (File file : fileList) {
            // 检查文件修改时间，确保文件是稳定的（超过30秒）
            if (file.lastModified() <= (new Date().getTime() - (30 * 1000)) ) {
                // Runs only when lastModified is at least 30000 ms before now. A file written 10
                // seconds ago is skipped on this call and picked up by a later one once it has
                // aged.
                super.processFile(processFileService, file, serverContext, taskName);
            }
        }
    }


    // 处理门店子目录下符合前缀的文件，按修改时间先后处理
    public void processFileByDir(String storeCode) {
        // The store path is the task directory's path, then the separator, then storeCode; for
        // example, /in and S01 give /in/S01.
        File fileDir = new File(serverContext.getTaskLocalDirMap().get(taskName)+ File.separator +storeCode);
        // A missing or unreadable store directory makes listFiles() return null, which becomes an
        // empty array, so the store is logged with 0 files instead of failing.
        List<File> fileList = Arrays.stream(Objects.requireNonNullElse(fileDir.listFiles(), new File[0])).filter(file -> {
            if (file.isDirectory()) return false;
            if (StringUtils.isNotBlank(initializeContext.getServerContext().getTaskMap().get(taskName).getDatasource().getFilePrefix())) {
                return file.getName().startsWith(initializeContext.getServerContext().getTaskMap().get(taskName).getDatasource().getFilePrefix());
            }
            return true;
        }).sorted(Comparator.comparingLong(File::lastModified)).collect(Collectors.toList());
        log.info("[Task {} storeCode : {} ] Total {} files have been downloaded from the localDir! ", taskName, storeCode, fileList.size());
        for (File file : fileList) {
            // 检查文件修改时间，确保文件是稳定的（超过30秒）
            if (file.lastModified() <= (new Date().getTime() - (30 * 1000)) ) {
                // Same 30-second age rule as processFile; storeCode is forwarded along with the
                // file.
                super.processFileByDir(processFileService, file, serverContext, storeCode, taskName);
            }
        }
    }

    // 处理任务本地目录下符合前缀的文件，门店由文件名确定
    public void processFileByFileName() {
        // Same listing, prefix filter and oldest-first ordering as processFile; only the final
        // inherited call differs, and it receives no store code.
        List<File> fileList = Arrays.stream(serverContext.getTaskLocalDirMap().get(taskName).listFiles()).filter(file -> {
            if (file.isDirectory()) return false;
            if (StringUtils.isNotBlank(initializeContext.getServerContext().getTaskMap().get(taskName).getDatasource().getFilePrefix())) {
                return file.getName().startsWith(initializeContext.getServerContext().getTaskMap().get(taskName).getDatasource().getFilePrefix());
            }
            return true;
        }).sorted(Comparator.comparingLong(File::lastModified)).collect(Collectors.toList());
        log.info(String.format("[Task %s] Total %s files have been downloaded from the LocalDir! ", taskName, fileList.size()));
        for (File file : fileList) {
            // 检查文件修改时间，确保文件是稳定的（超过30秒）
            if (file.lastModified() <= (new Date().getTime() - (30 * 1000)) ) {
                super.processFileByFileName(processFileService, file, serverContext, taskName);
            }
        }
    }
    // 处理任务本地目录下符合前缀的文件，下发到所有门店
    public void processFileToAllStores() {
        // Same selection as processFile; each file old enough is passed once to the inherited
        // processFileToAllStores, which receives no store code.
        List<File> fileList = Arrays.stream(serverContext.getTaskLocalDirMap().get(taskName).listFiles()).filter(file -> {
            if (file.isDirectory()) return false;
            if (StringUtils.isNotBlank(initializeContext.getServerContext().getTaskMap().get(taskName).getDatasource().getFilePrefix())) {
                return file.getName().startsWith(initializeContext.getServerContext().getTaskMap().get(taskName).getDatasource().getFilePrefix());
            }
            return true;
        }).sorted(Comparator.comparingLong(File::lastModified)).collect(Collectors.toList());
        log.info(String.format("[Task %s] Total %s files have been downloaded from the LocalDir! ", taskName, fileList.size()));
        for (File file : fileList) {
            // 检查文件修改时间，确保文件是稳定的（超过30秒）
            if (file.lastModified() <= (new Date().getTime() - (30 * 1000)) ) {
                super.processFileToAllStores(processFileService, file, serverContext, taskName);
            }
        }
    }


}
