/*
 * Wraps an Apache FtpServer bound to one socket address. start loads users from a properties file
 * with clear-text passwords, makes sure each user's home directory exists and can be written, then
 * registers one listener and one Ftplet and starts the server. stop shuts it down and drops the
 * instance, so a later start builds a new one. Both methods are synchronized on the wrapper, so a
 * start and a stop cannot interleave.
 */
package com.calvirio.intsmart.model.entity;

import com.calvirio.cdi.ftp.FtpEventListener;

import java.io.File;
import java.net.InetSocketAddress;
import java.util.HashMap;
import java.util.Map;

import org.apache.ftpserver.FtpServer;
import org.apache.ftpserver.FtpServerFactory;
import org.apache.ftpserver.ftplet.FtpException;
import org.apache.ftpserver.ftplet.Ftplet;
import org.apache.ftpserver.ftplet.User;
import org.apache.ftpserver.ftplet.UserManager;
import org.apache.ftpserver.listener.ListenerFactory;
import org.apache.ftpserver.usermanager.ClearTextPasswordEncryptor;
import org.apache.ftpserver.usermanager.PropertiesUserManagerFactory;

public class FtpServerWrap {

    private InetSocketAddress address;
    /**
     * Null before the first start and after stop; start refuses to run while it holds a server
     * that is not stopped.
     */
    private FtpServer server;

    public FtpServerWrap(InetSocketAddress address) {
        this.address = address;
        this.server = null;
    }

    /**
     * 遍历所有的用户并创建各自的主目录，确保主目录存在且有权限
     */
    private void prepareUserHome(UserManager userManager) throws FtpException {
        // Checks every user in order; the first failing home aborts the whole start, before any
        // server is created.
        String[] users = userManager.getAllUserNames();
        for (String username : users) {
            User user = userManager.getUserByName(username);
            // A relative home path resolves against the process working directory.
            File home = new File(user.getHomeDirectory());
            // Example: a home that exists as a plain file fails the isDirectory check; one that is
            // missing gets created, and fails only if mkdirs returns false.
            if (home.exists()) {
                if (!home.isDirectory()) {
                    throw new FtpException(String.format("home directory " +
                            "%s of user %s exists, but not a directory.", home, username));
                }
                if (!home.canWrite()) {
                    throw new FtpException(String.format("home directory " +
                            "%s of user %s exists, but hasn't write permission.", home, username));
                }
            } else if (!home.mkdirs()) {
                throw new FtpException(String.format("home directory " +
                        "%s of user %s isn't exists, but no permission to create it.", home, username));
            }
        }
    }

    /**
     * 启动 Ftp Server.
     *
     * @param propsFile     Ftp 用户信息
     */
    public synchronized void start(File propsFile, FtpEventListener eventListener)
            throws FtpException {
        // A stopped server is allowed here, so start works again after stop or after the server
        // stops on its own.
        if (server != null && !server.isStopped()) {
            throw new IllegalStateException("FtpServer is still running.");
        }

        FtpServerFactory serverFactory = new FtpServerFactory();
        PropertiesUserManagerFactory userManagerFactory = new PropertiesUserManagerFactory();
        // The properties file's passwords are compared as written, with no hashing.
        userManagerFactory.setPasswordEncryptor(new ClearTextPasswordEncryptor());
        userManagerFactory.setFile(propsFile);
        UserManager userManager = userManagerFactory.createUserManager();
        // Runs before the listener and server are built, so a bad home leaves the server field
        // unchanged.
        prepareUserHome(userManager);
        serverFactory.setUserManager(userManager);
        ListenerFactory listenerFactory = new ListenerFactory();
        // getAddress returns null for an unresolved InetSocketAddress, and this call would then
        // throw NullPointerException.
        String addr = address.getAddress().getHostAddress();
        listenerFactory.setServerAddress(addr);
        // 设置端口号
        listenerFactory.setPort(address.getPort());
        // 待所需的一些配置修改完成后，设置FtpServerFactory的监听器
        serverFactory.addListener("default", listenerFactory.createListener());
        // 设置自定义的FTP事件监听

        Map<String, Ftplet> ftplets = new HashMap<>();
        // Without a caller-supplied listener a default FtpEventListener is used, so the Ftplet map
        // always holds exactly one entry.
        if (eventListener == null) {
            eventListener = new FtpEventListener();
        }
        ftplets.put("ftpEventListener", eventListener);
        serverFactory.setFtplets(ftplets);

        server = serverFactory.createServer();
        server.start();
    }

    /**
     * Safe to call repeatedly; the field is always reset to null, so the next start creates a new
     * server.
     */
    public synchronized void stop() throws FtpException {
        if (server != null && !server.isStopped()) {
            server.stop();
        }
        server = null;
    }

}
