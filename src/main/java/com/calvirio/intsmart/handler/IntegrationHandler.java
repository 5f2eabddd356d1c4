/*
 * Base class for task handlers that pull files from a remote FTP or SFTP source into the task's
 * local directory, then run each file through ProcessFileService, back it up and delete it. Both
 * download methods read the task's datasource settings from the context by task name, decrypt the
 * stored password, keep only names with the configured prefix and extension, and return the local
 * files. The four processFile variants differ only in how a store code is given (none, from the
 * caller's directory, parsed from the file name, or all stores) and pass the matching
 * GetStoreCodeTypeEnum on. Subclasses implement both process methods.
 */
package com.calvirio.intsmart.handler;

import com.calvirio.intsmart.enums.GetStoreCodeTypeEnum;
import com.calvirio.cdi.core.GenericCdiServerContext;
import com.calvirio.cdi.ftp.FtpClientWrap;
import com.calvirio.cdi.sftp.SftpClientWrap;
import com.calvirio.cdi.util.AESUtils;
import com.calvirio.intsmart.centre.InitializeContext;
import com.calvirio.intsmart.service.ProcessFileService;
import com.calvirio.intsmart.util.FileUtil;

import java.io.File;
import java.io.IOException;
import java.net.SocketException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public abstract class IntegrationHandler {
    private static final Logger log = LogManager.getLogger(IntegrationHandler.class);

    /**
     * Per-store processing; the no-argument form below is what ClientHandlerExecutor.pushAll
     * calls.
     */
    public abstract List<File> process(String storeCode);

    public abstract List<File> process();

    /**
     * To download files from other ftp, only classes with ftp client tasks need to override this.
     *
     * @return File list
     */
    public List<File> downloadFiles() {
        // The default is null rather than an empty list, so a caller must check for null on
        // handlers that do not override this.
        return null;
    }

    /**
     * Download common methods
     */
    public List<File> downloadFiles(InitializeContext initializeContext, String storeCode, String taskName) {
        // The client is only created here; nothing connects until connectServer below.
        FtpClientWrap ftpClient = new FtpClientWrap();
        List<File> fileList = new ArrayList<>();
        String ftpClientHost = initializeContext.getServerContext().getTaskMap().get(taskName).getDatasource().getFtpClientHost();
        int ftpClientPort = initializeContext.getServerContext().getTaskMap().get(taskName).getDatasource().getFtpClientPort();
        String ftpClientUsername = initializeContext.getServerContext().getTaskMap().get(taskName).getDatasource().getFtpClientUsername();
        // The password is stored encrypted in the task datasource and decrypted with AESUtils
        // before login.
        String ftpClientPassword = AESUtils.decrypt(initializeContext.getServerContext().getTaskMap().get(taskName).getDatasource().getFtpClientPassword());
        // A store code becomes a subdirectory of the remote path, e.g. "/in" with store "S01"
        // gives "/in/S01"; a null store code uses the base path.
        String ftpClientPath = initializeContext.getServerContext().getTaskMap().get(taskName).getDatasource().getFtpClientPath() + (storeCode == null ? "" : "/" + storeCode);
        // A blank prefix becomes "", and since every name starts with "", the prefix test below
        // then passes for all files.
        String prefix = StringUtils.isNotBlank(initializeContext.getServerContext().getTaskMap().get(taskName).getDatasource().getFilePrefix()) ? initializeContext.getServerContext().getTaskMap().get(taskName).getDatasource().getFilePrefix() : "";
        String extension = initializeContext.getServerContext().getTaskMap().get(taskName).getDatasource().getFileExtension();
        // An empty or null host returns an empty list without any connection attempt.
        if ("".equals(ftpClientHost) || ftpClientHost == null) {
            log.error("ftpClientHost is null");
            return new ArrayList<>();
        }
        try {
            // The control connection uses the charset from the system settings.
            ftpClient.connectServer(ftpClientHost, ftpClientPort, ftpClientUsername, ftpClientPassword, initializeContext.getServerContext().getCdiSystem().getCharset());
            log.info("create ftpClient, the host is : [{}], the port is : [{}]", ftpClientHost, ftpClientPort);
            // Binary mode keeps file bytes unchanged during transfer instead of converting line
            // endings.
            ftpClient.setFileTypeToBinary();
            ftpClient.changeWorkingDirectory(ftpClientPath);
            List<String> fileNameList = ftpClient.getFileList(ftpClientPath);
            if (!fileNameList.isEmpty()) {
                fileNameList.forEach(fileName -> {
                    // The match ignores case: with prefix "sale" and extension ".csv",
                    // "SALE_01.CSV" is kept and "sale_01.txt" is skipped.
                    if (fileName.toUpperCase().startsWith(prefix.toUpperCase()) && fileName.toUpperCase().endsWith(extension.toUpperCase())) {
                        // The local target mirrors the remote layout: the task's local directory
                        // plus the store code subdirectory when one is given.
                        File localDir = new File(initializeContext.getServerContext().getTaskLocalDirMap().get(taskName) + (storeCode == null ? "" : "/" + storeCode));
                        File file = new File(localDir, fileName);
                        // A name such as "../x.csv" resolves outside localDir and is skipped
                        // before any download.
                        if (!isInsideDirectory(localDir, file)) {
                            log.warn("Store {} skip ftp file {}, it does not resolve inside {}", storeCode, fileName, localDir.getPath());
                            return;
                        }
                        try {
                            boolean result = ftpClient.downloadFile(fileName, file.getAbsolutePath());
                            if (result) {
                                // The remote file is deleted only after a successful download, so
                                // a failed download leaves it on the server for a later run.
                                fileList.add(file);
                                //After the download is successful, delete the ftp file.
                                if (ftpClient.deleteFile(fileName)) {
                                    log.info("Store {} delele ftp file {} succeed", storeCode, fileName);
                                }
                            }
                        } catch (IOException e1) {
                            // A failure on one file is logged and the loop goes on to the next
                            // name.
                            log.error("Downloading files from target FTP has failed! " + e1);
                        }
                    }
                });
            }
            ftpClient.closeServer();
        } catch (SocketException e) {
            // SocketException is a subclass of IOException, so it has to be caught first to get
            // its own message.
            log.error("Creating the target FTP connection failed! " + e, e);
        } catch (IOException e) {
            log.error("Login target FTP has failed! " + e, e);
        }
        // Holds only the files downloaded before any failure, so it can be partial or empty.
        return fileList;
    }

    private static boolean isInsideDirectory(File dir, File file) {
        try {
            // Canonical paths resolve "." and ".." segments: base /data/t and file
            // /data/t/../x.csv give /data/x.csv, which is not under the base and returns false.
            Path base = dir.getCanonicalFile().toPath();
            Path target = file.getCanonicalFile().toPath();
            // Path.startsWith compares whole name elements, so /data/t2/a.csv is not inside
            // /data/t; a file equal to the directory itself is refused too.
            return target.startsWith(base) && !target.equals(base);
        } catch (IOException e) {
            // When a canonical path cannot be built, the file is treated as outside and skipped.
            return false;
        }
    }

    /**
     * Common methods for downloading sftp files
     */
    public List<File> downloadSftpFiles(InitializeContext initializeContext, String storeCode, String taskName) {
        List<File> fileList = new ArrayList<>();
        String sftpClientHost = initializeContext.getServerContext().getTaskMap().get(taskName).getDatasource().getSftpClientHost();
        int sftpClientPort = initializeContext.getServerContext().getTaskMap().get(taskName).getDatasource().getSftpClientPort();
        String sftpClientUsername = initializeContext.getServerContext().getTaskMap().get(taskName).getDatasource().getSftpClientUsername();
        String sftpClientPassword = AESUtils.decrypt(initializeContext.getServerContext().getTaskMap().get(taskName).getDatasource().getSftpClientPassword());
        String prefix = StringUtils.isNotBlank(initializeContext.getServerContext().getTaskMap().get(taskName).getDatasource().getFilePrefix()) ? initializeContext.getServerContext().getTaskMap().get(taskName).getDatasource().getFilePrefix() : "";
        String extension = initializeContext.getServerContext().getTaskMap().get(taskName).getDatasource().getFileExtension();
        if ("".equals(sftpClientHost) || sftpClientHost == null) {
            log.error("ftpClientHost is null");
            return new ArrayList<>();
        }
        SftpClientWrap sftpClient = new SftpClientWrap(sftpClientHost, sftpClientPort, sftpClientUsername, sftpClientPassword);
        try {
            sftpClient.connect();
            log.info("create sftpClient, the host is : [{}], the port is : [{}]", sftpClientHost, sftpClientPort);
            // The remote path gets the store code plus a trailing "/", e.g. "/out/" and "S01" give
            // "/out/S01/", while the local path adds the store code with the platform separator.
            String remotePath = initializeContext.getServerContext().getTaskMap().get(taskName).getDatasource().getSftpClientPath() + (storeCode == null ? "" : storeCode + "/");
            String localPath = initializeContext.getServerContext().getTaskLocalDirMap().get(taskName) + (storeCode == null ? "" : File.separator + storeCode);
            // The returned names are resolved against localPath below to build the result.
            List<String> fileNameList = sftpClient.batchDownLoadFile(remotePath, localPath, prefix, extension, true);
            if (!fileNameList.isEmpty()) {
                fileNameList.forEach(fileName -> {
                    File file = new File(localPath + File.separator + fileName);
                    fileList.add(file);
                });
            }
        } catch (Exception e) {
            // Any failure, from connecting to downloading, is logged with host and port only; the
            // list is still empty here because it is filled only after the batch download returns.
            log.error("create sftpClient failed, the host is : [{}], the port is : [{}]", sftpClientHost, sftpClientPort);
        } finally {
            // Runs on both success and failure, so the session is closed either way.
            sftpClient.disconnect();
        }
        return fileList;
    }

    /**
     * According to the file name naming rules, the format matching is obtained.
     *
     * @param fileName String
     * @param format   String. here it is file regex format
     * @return storeCode, or null if the name does not match
     */
    public String getStoreCodeByPattern(String fileName, String format) {
        // The pattern is compiled on every call, and find() returns the first matching substring
        // instead of requiring the whole name to match: "STORE_A12_sales.csv" with "A\\d+" gives
        // "A12".
        Pattern pattern = Pattern.compile(format);
        Matcher matcher = pattern.matcher(fileName);
        if (matcher.find()) {
            return matcher.group();
        }
        return null;
    }

    /**
     * Process the uploaded files and backup(deleted) the original files after processing
     */
    public void processFile(ProcessFileService processFileService, File file, GenericCdiServerContext serverContext, String taskName) {
        // No store code is passed; FromFile leaves the store code for the processing service to
        // work out.
        judgeFileTypeAndFormatFile(processFileService, file, null, taskName, serverContext.getTaskMap().get(taskName).getDatasource().getFileExtension(), GetStoreCodeTypeEnum.FromFile);
        // Backup runs before deletion so the original still exists when it is copied; if
        // formatFile throws, neither step runs and the file stays.
        backupFile(file, serverContext, taskName);
        file.delete();
    }

    /**
     * Process files and backup(delete) the original files after processing files, which are saved in different directories according to storeCode
     *
     * @param file File
     */
    public void processFileByDir(ProcessFileService processFileService, File file, GenericCdiServerContext serverContext, String storeCode, String taskName) {
        // The caller supplies the store code, typically from the directory the file was found in.
        judgeFileTypeAndFormatFile(processFileService, file, storeCode, taskName, serverContext.getTaskMap().get(taskName).getDatasource().getFileExtension(), GetStoreCodeTypeEnum.ByDir);
        backupFile(file, serverContext, taskName);
        file.delete();
    }

    /**
     * Process a file for the storeCode parsed from its name, then backup(delete) the original file.
     * If no storeCode is parsed or it is not configured for the task, the file is left untouched.
     */
    public void processFileByFileName(ProcessFileService processFileService, File file, GenericCdiServerContext serverContext, String taskName) {
        String storeCode = getStoreCodeByPattern(file.getName(), serverContext.getTaskMap().get(taskName).getDatasource().getFilePattern());
        // The parsed store code must be a key in the task's store-code map; otherwise the method
        // returns early and the file is neither processed, backed up nor deleted.
        if (storeCode == null || !serverContext.getTaskServerTransformStoreCodeMap().get(taskName).containsKey(storeCode)) {
            log.warn("[ {} ] This file storeCode is not configured Task {} : storeCode {}", file.getName(), taskName, storeCode);
            return;
        }
        judgeFileTypeAndFormatFile(processFileService, file, storeCode, taskName, serverContext.getTaskMap().get(taskName).getDatasource().getFileExtension(), GetStoreCodeTypeEnum.ByFileName);
        backupFile(file, serverContext, taskName);
        file.delete();
    }

    /**
     * process all files to AllStores.
     */
    public void processFileToAllStores(ProcessFileService processFileService, File file, GenericCdiServerContext serverContext, String taskName) {
        // No store code is passed, and ToAllStores tells the service to apply the file to every
        // store.
        judgeFileTypeAndFormatFile(processFileService, file, null, taskName, serverContext.getTaskMap().get(taskName).getDatasource().getFileExtension(), GetStoreCodeTypeEnum.ToAllStores);
        backupFile(file, serverContext, taskName);
        file.delete();
    }

    /**
     * @param processFileService {@link ProcessFileService} process file for different format
     * @param file               Original file
     * @param selectFileType     The file type (extension) configured for the task
     */
    private void judgeFileTypeAndFormatFile(ProcessFileService processFileService, File file, String storeCode, String taskName, String selectFileType, GetStoreCodeTypeEnum storeType) {
        // Only delegates; the task's configured extension is passed as the file type.
        processFileService.formatFile(file, selectFileType, storeCode, taskName, storeType);
    }

    /**
     * @param file File, the original file
     */
    private void backupFile(File file, GenericCdiServerContext serverContext, String taskName) {
        //  backup file: backupDir/taskName/currentTimeMillis + file.name
        File backFile = new File(serverContext.getBackupDir() + File.separator + taskName + File.separator + System.currentTimeMillis() + file.getName());
        // The millisecond prefix keeps repeated backups of the same file name apart unless two
        // happen within the same millisecond.
        log.info("[Task {}] backup [{}] to [{}]", taskName, file.getAbsolutePath(), backFile.getAbsolutePath());
        // The caller deletes the original after this returns.
        FileUtil.backupFile(file, backFile);
    }
}
