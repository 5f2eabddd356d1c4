package com.calvirio.cdi.sftp;

import com.calvirio.cdi.listener.SftpFileUploadedListener;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.apache.sshd.common.file.virtualfs.VirtualFileSystemFactory;
import org.apache.sshd.server.SshServer;
import org.apache.sshd.server.forward.RejectAllForwardingFilter;
import org.apache.sshd.server.keyprovider.SimpleGeneratorHostKeyProvider;
import org.apache.sshd.server.subsystem.sftp.SftpSubsystemFactory;

/**
 * Embedded SFTP server (Apache SSHD) for the customers' uploads: password login for the SFTP users,
 * each user confined to its home directory.
 */
public class SftpServerWrap {
    private static final Logger log = LogManager.getLogger(SftpServerWrap.class);
    private static final String USER_PREFIX = "ftpserver.user.";
    private static final String HOST_KEY_FILE = "hostkey.ser";

    private final InetSocketAddress address;
    private SshServer server;

    public SftpServerWrap(InetSocketAddress address) {
        this.address = address;
        this.server = null;
    }

    /**
     * Start the SFTP server.
     *
     * @param userProperties Apache FtpServer style user properties: {@code ftpserver.user.<name>.userpassword}
     *                       (plain text) and {@code ftpserver.user.<name>.homedirectory}
     * @param listener       told about the SFTP events (the uploads)
     * @param sftpUsers      the users that may log in over SFTP
     */
    public synchronized void start(Properties userProperties, SftpFileUploadedListener listener, Set<String> sftpUsers) throws IOException {
        if (server != null && server.isStarted()) {
            throw new IllegalStateException("SftpServer is still running.");
        }
        Map<String, String> passwords = new HashMap<>();
        VirtualFileSystemFactory fileSystemFactory = new VirtualFileSystemFactory();
        Path keyDir = null;
        for (String user : sftpUsers == null ? Collections.<String>emptySet() : sftpUsers) {
            String password = userProperties.getProperty(USER_PREFIX + user + ".userpassword");
            String home = userProperties.getProperty(USER_PREFIX + user + ".homedirectory");
            if (password == null || password.isEmpty() || home == null || home.isEmpty()) {
                log.warn("SFTP user {} has no password or no home directory, it cannot log in", user);
                continue;
            }
            Path homeDir = Paths.get(home).toAbsolutePath().normalize();
            Files.createDirectories(homeDir);
            fileSystemFactory.setUserHomeDir(user, homeDir);
            passwords.put(user, password);
            // homes are <root>/sftp/<task>: the host key is kept in <root>
            if (keyDir == null && homeDir.getParent() != null && homeDir.getParent().getParent() != null) {
                keyDir = homeDir.getParent().getParent();
            }
        }
        SshServer sshd = SshServer.setUpDefaultServer();
        sshd.setHost(address.getHostString());
        sshd.setPort(address.getPort());
        // without a user home to place it by, the key lives in memory only
        sshd.setKeyPairProvider(keyDir == null ? new SimpleGeneratorHostKeyProvider()
                : new SimpleGeneratorHostKeyProvider(keyDir.resolve(HOST_KEY_FILE)));
        sshd.setPasswordAuthenticator((username, password, session) -> {
            String expected = passwords.get(username);
            return expected != null && password != null && MessageDigest.isEqual(
                    expected.getBytes(StandardCharsets.UTF_8), password.getBytes(StandardCharsets.UTF_8));
        });
        sshd.setFileSystemFactory(fileSystemFactory);
        sshd.setForwardingFilter(RejectAllForwardingFilter.INSTANCE);
        SftpSubsystemFactory sftpFactory = new SftpSubsystemFactory.Builder().build();
        if (listener != null) {
            sftpFactory.addSftpEventListener(listener);
        }
        sshd.setSubsystemFactories(Collections.singletonList(sftpFactory));
        sshd.start();
        server = sshd;
        log.info("SFTP server started on {}:{} for users {}", address.getHostString(), sshd.getPort(), passwords.keySet());
    }

    /**
     * stop the server if it is running
     */
    public synchronized void stop() throws IOException {
        if (server != null && server.isStarted()) {
            server.stop();
        }
        server = null;
    }
}
