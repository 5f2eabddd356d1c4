package com.calvirio.cdi.ftp;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.net.ftp.FTP;
import org.apache.commons.net.ftp.FTPClient;
import org.apache.commons.net.ftp.FTPFile;
import org.apache.commons.net.ftp.FTPReply;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * FTP client (commons-net) used to pull files from a customer's FTP server.
 */
public class FtpClientWrap {
    private static final Logger log = LogManager.getLogger(FtpClientWrap.class);
    private static final int CONNECT_TIMEOUT_MILLIS = 30_000;
    private static final Duration DATA_TIMEOUT = Duration.ofMinutes(2);

    private final FTPClient ftpClient = new FTPClient();
    /**
     * the directory last changed into, listed as the current directory by {@link #getFileList(String)}
     */
    private String workingDirectory;

    public FtpClientWrap() {
        ftpClient.setConnectTimeout(CONNECT_TIMEOUT_MILLIS);
        ftpClient.setDataTimeout(DATA_TIMEOUT);
    }

    /**
     * connect and log in (control encoding = charset), then use passive mode
     *
     * @throws IOException when the server refuses the connection or the login
     */
    public void connectServer(String host, int port, String user, String pass, String charset) throws IOException {
        if (charset != null && !charset.isEmpty()) {
            ftpClient.setControlEncoding(charset);
        }
        try {
            ftpClient.connect(host, port);
            if (!FTPReply.isPositiveCompletion(ftpClient.getReplyCode())) {
                throw new IOException("FTP server " + host + ":" + port + " refused connection: " + ftpClient.getReplyString());
            }
            if (!ftpClient.login(user, pass)) {
                throw new IOException("FTP login to " + host + ":" + port + " as " + user + " failed: " + ftpClient.getReplyString());
            }
            ftpClient.enterLocalPassiveMode();
        } catch (IOException e) {
            disconnectQuietly();
            throw e;
        }
    }

    /**
     * transfer files as binary
     */
    public void setFileTypeToBinary() throws IOException {
        if (!ftpClient.setFileType(FTP.BINARY_FILE_TYPE)) {
            throw new IOException("FTP set binary file type failed: " + ftpClient.getReplyString());
        }
    }

    /**
     * @return whether the server changed into dir
     */
    public boolean changeWorkingDirectory(String dir) throws IOException {
        boolean changed = ftpClient.changeWorkingDirectory(dir);
        if (changed) {
            workingDirectory = dir;
        } else {
            log.warn("FTP change working directory to {} failed: {}", dir, ftpClient.getReplyString());
        }
        return changed;
    }

    /**
     * @return the names of the plain files in dir (the current directory when dir is the one last changed into)
     */
    public List<String> getFileList(String dir) throws IOException {
        FTPFile[] files = dir != null && dir.equals(workingDirectory) ? ftpClient.listFiles() : ftpClient.listFiles(dir);
        List<String> names = new ArrayList<>();
        for (FTPFile file : files) {
            if (file != null && file.isFile()) {
                String name = file.getName();
                names.add(name.substring(name.lastIndexOf('/') + 1));
            }
        }
        return names;
    }

    /**
     * download a file of the working directory to localAbsPath, creating its directory; a failed download leaves no local file
     *
     * @return whether the file was downloaded
     */
    public boolean downloadFile(String name, String localAbsPath) throws IOException {
        File localFile = new File(localAbsPath);
        File parent = localFile.getAbsoluteFile().getParentFile();
        if (parent != null && !parent.isDirectory() && !parent.mkdirs()) {
            throw new IOException("cannot create directory " + parent);
        }
        boolean downloaded = false;
        try (OutputStream out = new BufferedOutputStream(new FileOutputStream(localFile))) {
            downloaded = ftpClient.retrieveFile(name, out);
        } finally {
            if (!downloaded && localFile.exists() && !localFile.delete()) {
                log.warn("cannot delete partly downloaded file {}", localFile);
            }
        }
        if (!downloaded) {
            log.warn("FTP download {} failed: {}", name, ftpClient.getReplyString());
        }
        return downloaded;
    }

    /**
     * @return whether the server deleted the file
     */
    public boolean deleteFile(String name) throws IOException {
        return ftpClient.deleteFile(name);
    }

    /**
     * log out and disconnect, when connected
     */
    public void closeServer() throws IOException {
        if (ftpClient.isConnected()) {
            try {
                ftpClient.logout();
            } finally {
                ftpClient.disconnect();
            }
        }
    }

    private void disconnectQuietly() {
        if (ftpClient.isConnected()) {
            try {
                ftpClient.disconnect();
            } catch (IOException e) {
                log.debug("FTP disconnect failed", e);
            }
        }
    }
}
