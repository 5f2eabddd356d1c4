/*
 * Describes one uploaded file: the constructor resolves where it lands on disk, choosing between
 * the FTP and SFTP layouts by server type, and also records the uploading user, task name and
 * store code. After construction everything except the path is plain get and set.
 */
package com.calvirio.intsmart.model.entity;

import com.calvirio.cdi.core.PathHelper;
import com.calvirio.intsmart.enums.ServerTypeEnum;

import java.io.File;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CustomerUploadFile {
    private static final Logger logger = LoggerFactory.getLogger(CustomerUploadFile.class);

    // absoluteFile :这是真正的写文件
    private File absoluteFile;
    private String userName;

    private String taskName;

    private String storeCode;

    /**
     * @param workingDir getWorkingDirectory()
     */
    public CustomerUploadFile(String userName, String workingDir, String fileName, File rootDir, String taskName,
                              String storeCode, ServerTypeEnum typeEnum) {
        // A null typeEnum throws NullPointerException here; a type other than FTP or SFTP leaves
        // absoluteFile null.
        if (typeEnum.equals(ServerTypeEnum.FTP)) {
            this.absoluteFile = PathHelper.getUserUploadedFile(rootDir,
                    userName, workingDir, fileName);
        } else if (typeEnum.equals(ServerTypeEnum.SFTP)) {
            this.absoluteFile = PathHelper.getUserUploadedSftpFile(rootDir,
                    userName, workingDir, fileName);
        }

        this.setUserName(userName);
        this.taskName = taskName;
        this.storeCode = storeCode;
    }

    /**
     * May return null when the constructor was given a server type other than FTP or SFTP.
     */
    public File getAbsoluteFile() {
        return absoluteFile;
    }

    public void setAbsoluteFile(File absoluteFile) {
        this.absoluteFile = absoluteFile;
    }

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public void setTaskName(String taskName) {
        this.taskName = taskName;
    }

    public String getTaskName() {
        return taskName;
    }

    public void setStoreCode(String storeCode) {
        this.storeCode = storeCode;
    }

    public String getStoreCode() {
        return storeCode;
    }
}
