/*
 * Pulls files from a remote SFTP server over Apache SSHD. connect() builds the SshClient, its
 * session and the SftpClient in that order and keeps them in fields; batchDownLoadFile() needs a
 * prior successful connect() and uses that one SFTP channel for listing, reading and removing.
 * disconnect() closes the three in reverse order and nulls each field, so a later connect() starts
 * afresh. A file that fails to copy is logged and skipped rather than ending the batch.
 */
package com.calvirio.cdi.sftp;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.apache.sshd.client.SshClient;
import org.apache.sshd.client.keyverifier.AcceptAllServerKeyVerifier;
import org.apache.sshd.client.session.ClientSession;
import org.apache.sshd.client.subsystem.sftp.SftpClient;
import org.apache.sshd.client.subsystem.sftp.SftpClientFactory;

/**
 * SFTP client (Apache SSHD) used to pull files from a customer's SFTP server: password login, any server key accepted.
 */
public class SftpClientWrap {
    private static final Logger log = LogManager.getLogger(SftpClientWrap.class);
    private static final long TIMEOUT_MILLIS = 30_000L;

    private final String host;
    private final int port;
    private final String user;
    private final String pass;
    private SshClient client;
    private ClientSession session;
    private SftpClient sftpClient;

    public SftpClientWrap(String host, int port, String user, String pass) {
        this.host = host;
        this.port = port;
        this.user = user;
        this.pass = pass;
    }

    /**
     * connect and authenticate by password, then open the SFTP channel
     */
    public void connect() throws IOException {
        try {
            client = SshClient.setUpDefaultClient();
            client.setServerKeyVerifier(AcceptAllServerKeyVerifier.INSTANCE);
            client.start();
            // Each verify waits up to 30 seconds, for the connect here and for authentication
            // below, and throws when it fails or times out, which the catch turns into a full
            // disconnect.
            session = client.connect(user, host, port).verify(TIMEOUT_MILLIS).getSession();
            session.addPasswordIdentity(pass);
            session.auth().verify(TIMEOUT_MILLIS);
            sftpClient = SftpClientFactory.instance().createSftpClient(session);
        } catch (IOException | RuntimeException e) {
            // Releases whatever was opened before the failure, so a failed connect leaves no
            // started client or open session behind.
            disconnect();
            throw e;
        }
    }

    /**
     * Download the regular files of remotePath whose names start with prefix and end with extension (ignoring case)
     * into localPath, which is created. A file that fails to download is logged and skipped.
     *
     * @param delete delete each downloaded file on the server
     * @return the names of the downloaded files
     */
    public List<String> batchDownLoadFile(String remotePath, String localPath, String prefix, String extension, boolean delete) throws IOException {
        // Without a successful connect() the SFTP channel is null.
        if (sftpClient == null) {
            throw new IOException("SFTP client is not connected to " + host + ":" + port);
        }
        // "/in/" becomes "/in", so joined paths get a single slash.
        String remoteDir = trimTrailingSlash(remotePath);
        // Upper-casing both sides with Locale.ROOT makes the match case-insensitive and
        // independent of the default locale; a null prefix or extension becomes "", which every
        // name starts and ends with.
        String upperPrefix = prefix == null ? "" : prefix.toUpperCase(Locale.ROOT);
        String upperExtension = extension == null ? "" : extension.toUpperCase(Locale.ROOT);
        List<SftpClient.DirEntry> entries = new ArrayList<>();
        // The listing is collected in full and the directory handle closed by try-with-resources
        // before any file is read or removed.
        try (SftpClient.CloseableHandle dir = sftpClient.openDir(remoteDir)) {
            // readDir returns one batch of entries per call and null once the listing is
            // exhausted.
            for (List<SftpClient.DirEntry> batch = sftpClient.readDir(dir); batch != null; batch = sftpClient.readDir(dir)) {
                for (SftpClient.DirEntry entry : batch) {
                    String name = entry.getFilename();
                    String upperName = name.toUpperCase(Locale.ROOT);
                    // Example: prefix "sale" and extension ".csv" match "Sales_01.CSV";
                    // isPlainName drops names such as ".." or "a/b", so localDir.resolve(name)
                    // stays inside localDir.
                    if (entry.getAttributes().isRegularFile() && isPlainName(name)
                            && upperName.startsWith(upperPrefix) && upperName.endsWith(upperExtension)) {
                        entries.add(entry);
                    }
                }
            }
        }
        Path localDir = Paths.get(localPath);
        Files.createDirectories(localDir);
        List<String> names = new ArrayList<>();
        for (SftpClient.DirEntry entry : entries) {
            String name = entry.getFilename();
            // remoteDir ends with "/" only when it is the root, giving "/a.csv" rather than
            // "//a.csv".
            String remoteFile = remoteDir.endsWith("/") ? remoteDir + name : remoteDir + "/" + name;
            Path localFile = localDir.resolve(name);
            try (InputStream in = sftpClient.read(remoteFile)) {
                // A local file of the same name, say from an earlier run, is overwritten.
                Files.copy(in, localFile, StandardCopyOption.REPLACE_EXISTING);
            } catch (IOException e) {
                log.error("SFTP download {} from {}:{} failed: {}", remoteFile, host, port, e.toString());
                // Drops a partly written copy so only complete files stay in localDir; the remote
                // file is left alone and is not in the returned names.
                Files.deleteIfExists(localFile);
                continue;
            }
            // Copies the server's modification time onto the local file when the server sent one.
            if (entry.getAttributes().getModifyTime() != null) {
                Files.setLastModifiedTime(localFile, entry.getAttributes().getModifyTime());
            }
            // A name counts as downloaded once its copy succeeds, even if the remote delete below
            // fails.
            names.add(name);
            if (delete) {
                try {
                    sftpClient.remove(remoteFile);
                } catch (IOException e) {
                    // A failed delete is only logged; the file stays on the server, so a later
                    // call downloads it again.
                    log.warn("SFTP delete {} on {}:{} failed: {}", remoteFile, host, port, e.toString());
                }
            }
        }
        return names;
    }

    /**
     * close the SFTP channel, the session and the client; safe to call when not connected
     */
    public void disconnect() {
        // Each resource is closed only when set and then nulled, so a second call, or one after a
        // connect that failed halfway, does nothing more.
        if (sftpClient != null) {
            try {
                sftpClient.close();
            } catch (IOException e) {
                log.debug("SFTP client close failed", e);
            }
            sftpClient = null;
        }
        if (session != null) {
            try {
                session.close();
            } catch (IOException e) {
                log.debug("SFTP session close failed", e);
            }
            session = null;
        }
        if (client != null) {
            client.stop();
            client = null;
        }
    }

    /**
     * "dir/" becomes "dir", "/" stays, "" becomes "."
     */
    private static String trimTrailingSlash(String path) {
        String dir = path == null ? "" : path;
        // Stops at length 1, so "/" and "///" both end as "/".
        while (dir.length() > 1 && dir.endsWith("/")) {
            dir = dir.substring(0, dir.length() - 1);
        }
        // An empty or null path becomes ".", the server's current directory.
        return dir.isEmpty() ? "." : dir;
    }

    /**
     * a name that stays inside the local directory
     */
    private static boolean isPlainName(String name) {
        // Rejects empty names, "." and "..", and any name holding a slash or backslash.
        return !name.isEmpty() && !".".equals(name) && !"..".equals(name)
                && name.indexOf('/') < 0 && name.indexOf('\\') < 0;
    }
}
