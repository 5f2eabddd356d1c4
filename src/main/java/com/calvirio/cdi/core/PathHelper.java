package com.calvirio.cdi.core;

import java.io.File;
import java.util.ArrayDeque;
import java.util.Deque;

/**
 * Maps a file uploaded to the embedded FTP/SFTP servers to its real location under the root directory.
 * The user homes are {@code <root>/ftp/<user>} and {@code <root>/sftp/<user>}.
 */
public final class PathHelper {

    private static final String FTP_DIR = "ftp";
    private static final String SFTP_DIR = "sftp";

    private PathHelper() {
    }

    /**
     * the file a user uploaded over FTP: {@code <rootDir>/ftp/<user>/<workingDir>/<fileName>}
     *
     * @param workingDir the session's virtual working directory, such as "/" or "/sub"
     * @param fileName   the name as uploaded; a path starting with "/" is taken from the user's home
     */
    public static File getUserUploadedFile(File rootDir, String user, String workingDir, String fileName) {
        return resolve(new File(rootDir, FTP_DIR), user, workingDir, fileName);
    }

    /**
     * the file a user uploaded over SFTP: {@code <rootDir>/sftp/<user>/<workingDir>/<fileName>}
     *
     * @param workingDir the virtual directory of the file, such as "/" or "/sub"
     */
    public static File getUserUploadedSftpFile(File rootDir, String user, String workingDir, String fileName) {
        return resolve(new File(rootDir, SFTP_DIR), user, workingDir, fileName);
    }

    /**
     * resolve a virtual path inside the user's home as the servers do: "." and ".." are collapsed and never leave the home
     */
    private static File resolve(File serverDir, String user, String workingDir, String fileName) {
        String name = fileName == null ? "" : fileName.replace('\\', '/');
        String dir = workingDir == null ? "" : workingDir.replace('\\', '/');
        String virtualPath = name.startsWith("/") ? name : dir + "/" + name;
        Deque<String> parts = new ArrayDeque<>();
        for (String part : virtualPath.split("/")) {
            if (part.isEmpty() || ".".equals(part)) {
                continue;
            }
            if ("..".equals(part)) {
                parts.pollLast();
            } else {
                parts.addLast(part);
            }
        }
        File file = new File(serverDir, user);
        for (String part : parts) {
            file = new File(file, part);
        }
        return file;
    }
}
