/*
 * FTP upload hook that turns each finished STOR into work for the server handler. The FTP user
 * name doubles as the task name and selects the task's datasource settings. When the task takes
 * store codes from file names, an upload whose code isn't configured for that task is deleted.
 * Accepted files get a timestamped backup copy in the task's backup folder and are then submitted.
 */
package com.calvirio.intsmart.listener;

import com.calvirio.intsmart.enums.GetStoreCodeTypeEnum;
import com.calvirio.cdi.core.GenericCdiServerContext;
import com.calvirio.cdi.core.PathHelper;
import com.calvirio.cdi.ftp.FtpEventListener;
import com.calvirio.cdi.util.Utils;
import com.calvirio.intsmart.enums.ServerTypeEnum;
import com.calvirio.intsmart.handler.ServerHandler;
import com.calvirio.intsmart.model.entity.CustomerUploadFile;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.apache.ftpserver.ftplet.FtpRequest;
import org.apache.ftpserver.ftplet.FtpSession;
import org.apache.ftpserver.ftplet.FtpletResult;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * description: FTP文件上传监听器
 **/
public class FileUploadedListener extends FtpEventListener {
    private static final Logger log = LogManager.getLogger(FileUploadedListener.class);
    private ServerHandler processor;
    private GenericCdiServerContext serverContext;
    /**
     * SimpleDateFormat isn't thread-safe, so each thread gets its own formatter for backup names.
     */
    private static ThreadLocal<SimpleDateFormat> bakDateFormat = ThreadLocal.withInitial(() -> new SimpleDateFormat("yyyyMMddHHmmssSSS"));

    public FileUploadedListener(GenericCdiServerContext serverContext, ServerHandler processor) {
        this.serverContext = serverContext;
        this.processor = processor;
    }

    @Override
    public FtpletResult onUploadEnd(FtpSession session, FtpRequest request) {
        // Only STOR completions are processed; any other command ends here without touching files.
        if (!"STOR".equalsIgnoreCase(request.getCommand())) {
            log.warn("-- On Upload End received non-STOR event.");
            return null;
        }
        String userName = session.getUser().getName();
        try {
            String workingDir = session.getFileSystemView().getWorkingDirectory().getAbsolutePath();
            String fileName = request.getArgument();
            CustomerUploadFile customerUploadFile;
            //把Store在serverTransform中没有配置的地方去掉
            String taskName = userName;
            String storeCode = null;
            // An unknown user gives a null task here, and the resulting exception is logged by the
            // catch below, leaving the upload where it is.
            Integer fileGetType = serverContext.getTaskMap().get(taskName).getDatasource().getFileGetType();


            if (fileGetType == GetStoreCodeTypeEnum.ByFileName.getType()) {
                //通过文件名获取storecode
                storeCode = processor.getStoreCodeByPattern(fileName, serverContext.getTaskMap().get(taskName).getDatasource().getFilePattern());

                // The store code must be a key in the task's server-transform store-code map.
                // Otherwise the uploaded file is deleted and DEFAULT returned, so the FTP session
                // carries on.
                if (!serverContext.getTaskServerTransformStoreCodeMap().get(taskName).containsKey(storeCode)) {
                    log.info("Store " + storeCode + " is not configured");
                    File absoluteFile = PathHelper.getUserUploadedFile(serverContext.getRootDir(), userName, workingDir, fileName);
                    absoluteFile.delete();
                    return FtpletResult.DEFAULT;
                }
            }


            customerUploadFile = new CustomerUploadFile(userName, workingDir, fileName, serverContext.getRootDir(), taskName, storeCode, ServerTypeEnum.FTP);
            // getName strips any directory part of the STOR argument, e.g. "in/orders.csv" gives
            // "orders.csv". The backup then lands at <backupDir>/<task>/<timestamp>-orders.csv.
            String backupFileName = new File(fileName).getName();
            // The backup copy has no guard of its own: if it fails, the catch below logs the error
            // and the file is never submitted.
            File target = new File(serverContext.getBackupDir() + File.separator + taskName + File.separator + bakDateFormat.get().format(new Date()) + "-" + backupFileName);
            //硬拷贝给备份目录
            Utils.copyFile(customerUploadFile.getAbsoluteFile(), target);
            log.info(String.format("User %s received task %s uploaded file: %s", userName, taskName, customerUploadFile.getAbsoluteFile().getAbsolutePath()));
            //任务开始执行
            processor.submit(customerUploadFile);
        } catch (Exception e) {
            log.error(String.format("process user %s uploaded file error.", userName), e);
        }
        // DEFAULT is returned for processed, rejected and failed uploads alike, so the FTP server
        // continues its normal handling.
        return FtpletResult.DEFAULT;
    }
}
