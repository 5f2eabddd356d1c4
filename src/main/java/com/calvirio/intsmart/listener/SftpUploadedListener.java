/*
 * SFTP counterpart of the FTP upload hook, run when a client closes a file handle. The session
 * user name serves as the task name. For tasks that take store codes from file names, files with
 * an unconfigured store code are deleted. Every other file gets a timestamped backup copy and is
 * submitted to the server handler.
 */
package com.calvirio.intsmart.listener;

import com.calvirio.cdi.core.GenericCdiServerContext;
import com.calvirio.cdi.listener.SftpFileUploadedListener;
import com.calvirio.cdi.util.Utils;
import com.calvirio.intsmart.enums.GetStoreCodeTypeEnum;
import com.calvirio.intsmart.enums.ServerTypeEnum;
import com.calvirio.intsmart.handler.ServerHandler;
import com.calvirio.intsmart.model.entity.CustomerUploadFile;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.apache.sshd.server.session.ServerSession;
import org.apache.sshd.server.subsystem.sftp.Handle;

/**
 * description:  SFTP文件上传监听器
 **/
public class SftpUploadedListener extends SftpFileUploadedListener {

  private static final Logger log = LogManager.getLogger(SftpUploadedListener.class);
  private ServerHandler processor;
  private GenericCdiServerContext serverContext;
  /**
   * SimpleDateFormat isn't thread-safe, so each thread keeps its own formatter for backup names.
   */
  private static ThreadLocal<SimpleDateFormat> bakDateFormat = ThreadLocal.withInitial(() -> new SimpleDateFormat("yyyyMMddHHmmssSSS"));


  public SftpUploadedListener(GenericCdiServerContext serverContext, ServerHandler processor) {
    this.serverContext = serverContext;
    this.processor = processor;
  }

  @Override
  public void close(ServerSession session, String remoteHandle, Handle localHandle) {
    // Only the last path element is kept as the file name, e.g. /sftp/taskA/in/orders.csv gives
    // orders.csv. The parent directory is passed separately when the upload is built.
    Object fileObject = localHandle.getFile().getFileName();
    String userName = session.getUsername();
    try {
      if (fileObject != null) {
        String fileName = fileObject.toString();
        CustomerUploadFile customerUploadFile;
        //把Store在serverTransform中没有配置的地方去掉
        String taskName = userName;
        String storeCode = null;
        Integer fileGetType = serverContext.getTaskMap().get(taskName).getDatasource().getFileGetType();


        if (fileGetType == GetStoreCodeTypeEnum.ByFileName.getType()) {
          //通过文件名获取storecode
          storeCode = processor.getStoreCodeByPattern(fileName, serverContext.getTaskMap().get(taskName).getDatasource().getFilePattern());

          // A code missing from the task's store-code map rejects the file. A failed delete is
          // only logged at info level before returning.
          if (!serverContext.getTaskServerTransformStoreCodeMap().get(taskName).containsKey(storeCode)) {
            log.info("Store " + storeCode + " is not configured");

            if (!localHandle.getFile().toFile().delete()) {
              log.info("Task [{}] delete file [{}] error", taskName, fileName);
            }
            return;
          }
        }

        //构建文件
        customerUploadFile = new CustomerUploadFile(userName, localHandle.getFile().getParent().toString(), fileName, serverContext.getRootDir(), userName, storeCode, ServerTypeEnum.SFTP);
        // The user name serves as the backup folder: <backupDir>/<user>/<timestamp>-<fileName>.
        File target = new File(serverContext.getBackupDir() + File.separator + userName + File.separator + bakDateFormat.get().format(new Date()) + "-" + fileName);
        //备份失败只记录警告，继续处理
        try {
          //硬拷贝给备份目录
          Utils.copyFile(customerUploadFile.getAbsoluteFile(), target);
        } catch (IOException e) {
          // Only IOException is caught here; any other exception from the copy reaches the outer
          // catch and skips submission.
          log.warn("backup file failed with IOException: " + target);
        }

        log.info(String.format("Task %s received customer uploaded file: %s", userName, customerUploadFile.getAbsoluteFile().getAbsolutePath()));
        //任务开始执行
        processor.submit(customerUploadFile);
      }
    } catch (Exception e) {
      // Any failure, including an unknown task name whose map lookup yields null, is logged at
      // info level with its stack trace, and the close callback returns normally.
      log.info(e.getMessage(), e);
    }

  }
}
