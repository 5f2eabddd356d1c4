/*
 * Holds the state the integration core derives from its config and rebuilds it as one unit. The
 * constructor fixes the root directory, creates its working subfolders and calls reload. reload
 * walks the tasks once and builds the per-task lookup maps: stores, fields by either name, date
 * formats and local directories. It also builds the FTP/SFTP upload users, assigns all of these to
 * the fields and recreates the http senders. Because reload builds new maps rather than changing
 * the old ones, a map a caller fetched earlier keeps the previous config, while the certificate
 * senders live in one concurrent map that reload clears and refills.
 */
package com.calvirio.cdi.core;

import com.calvirio.cdi.common.ReloadTypeEnum;
import com.calvirio.cdi.properties.CdiProperties;
import com.calvirio.cdi.util.AESUtils;
import com.calvirio.cdi.util.OkHttpClientWrap;
import com.calvirio.cdi.util.OkHttpsCertClientWrap;
import com.calvirio.cdi.util.OkHttpsClientWrap;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.security.GeneralSecurityException;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.lang.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * What the integration core knows of its config: the tasks with their stores and fields, the working
 * directories, the upload servers and their users, and the http senders.
 */
public class GenericCdiServerContext {
    private static final Logger log = LogManager.getLogger(GenericCdiServerContext.class);

    /**
     * Prefix of the per-user keys, for example ftpserver.user.<task>.userpassword and
     * ftpserver.user.<task>.homedirectory.
     */
    private static final String USER_PREFIX = "ftpserver.user.";

    /**
     * Replaced by every reload and by setCdiProperties; the server addresses, the timeout and the
     * certificate lookups read it on each call.
     */
    private CdiProperties cdiProperties;
    private final File rootDir;
    private final File configDir;
    private final boolean cdiSwitch;
    private final File backupDir;
    private final File temporaryDir;
    private final File logDir;
    /**
     * Max logins per FTP user written to the users file; it stays 10 until setFtpMaxLogin is
     * called.
     */
    private int ftpMaxLogin = 10;

    /**
     * Task name to task, in config order; a later task with the same name replaces the earlier one
     * but keeps its position in iteration.
     */
    private Map<String, CdiProperties.Task> taskMap;
    /**
     * Task name, then the store's mapped code (or its own storeCode when the mapped one is blank),
     * to the store.
     */
    private Map<String, Map<String, CdiProperties.Store>> taskServerStoreCodeMap;
    /**
     * Task name, then the customer's store code, to the mapped store code, or to an empty string
     * when none is set.
     */
    private Map<String, Map<String, String>> taskServerTransformStoreCodeMap;
    private Map<String, Map<String, CdiProperties.Field>> taskServerFieldsNameMap;
    /**
     * Task name, then the customer's field name, to the field; IntegrateTask.rename reads it to
     * rename incoming items.
     */
    private Map<String, Map<String, CdiProperties.Field>> taskCustomerPrismartFieldsMap;
    /**
     * Task name, then the customer's field name, to a parser; only fields with a non-blank
     * dateFormat have an entry.
     */
    private Map<String, Map<String, SimpleDateFormat>> taskFieldsDateFormat;
    private Map<String, File> taskLocalDirMap;
    /**
     * Names of the server.ftp tasks, each of which is also an FTP user.
     */
    private List<String> ftpUsers;
    private UserManager userManager;
    private OkHttpClientWrap okHttpClientWrap;
    private OkHttpsClientWrap okHttpsClientWrap;
    /**
     * Customer code to an https sender that carries that customer's client certificate; it is
     * final and concurrent because reload and reloadCerClientWrapMap change it in place.
     */
    private final Map<String, OkHttpsCertClientWrap> okHttpsCertClientWrapMap = new ConcurrentHashMap<>();

    /**
     * @param rootDir   where the working directories are made
     * @param configDir where the customers' certificates are
     */
    public GenericCdiServerContext(CdiProperties cdiProperties, File rootDir, File configDir, boolean cdiSwitch)
            throws GeneralSecurityException {
        // Made absolute once, so every directory and user home derived from it is absolute too.
        this.rootDir = rootDir.getAbsoluteFile();
        this.configDir = configDir;
        this.cdiSwitch = cdiSwitch;
        this.backupDir = new File(this.rootDir, "backup");
        this.temporaryDir = new File(this.rootDir, "temp");
        this.logDir = new File(this.rootDir, "log");
        // Creates the working folders up front; mkdirs returns false when a folder already exists,
        // and that result is ignored.
        for (String dir : new String[] {"backup", "temp", "log", "ftp", "sftp", "msg", "msg_file"}) {
            new File(this.rootDir, dir).mkdirs();
        }
        // The first load; a GeneralSecurityException from reload propagates and no context is
        // built.
        reload(cdiProperties, ReloadTypeEnum.SYSTEM, null);
    }

    /**
     * Rebuilds everything from the properties.
     */
    public synchronized void reload(CdiProperties cdiProperties, ReloadTypeEnum reloadType, String taskName)
            throws GeneralSecurityException {
        log.info("Reload server context ({}{})", reloadType, taskName == null ? "" : ", task " + taskName);
        this.cdiProperties = cdiProperties;
        // Everything is built in locals and assigned only after the loop, so if a task fails
        // partway, the lookup maps and senders keep their previous values.
        Map<String, CdiProperties.Task> tasks = new LinkedHashMap<>();
        Map<String, Map<String, CdiProperties.Store>> storeCodes = new HashMap<>();
        Map<String, Map<String, String>> transformStoreCodes = new HashMap<>();
        Map<String, Map<String, CdiProperties.Field>> fieldsNames = new HashMap<>();
        Map<String, Map<String, CdiProperties.Field>> customerFields = new HashMap<>();
        Map<String, Map<String, SimpleDateFormat>> dateFormats = new HashMap<>();
        Map<String, File> localDirs = new HashMap<>();
        Properties userProperties = new Properties();
        Set<String> sftpUsers = new LinkedHashSet<>();
        List<String> ftpUserNames = new ArrayList<>();
        for (CdiProperties.Task task : cdiProperties.getTask()) {
            String name = task.getTaskName();
            tasks.put(name, task);
            Map<String, CdiProperties.Store> stores = new LinkedHashMap<>();
            Map<String, String> transform = new LinkedHashMap<>();
            for (CdiProperties.Store store : task.getStores()) {
                // For example, storeCode A1 with a blank mapped code is keyed A1, and with the
                // mapped code S9 it is keyed S9; two stores that end on the same key leave only
                // the later one.
                String calvirioStoreCode = StringUtils.isNotBlank(store.getCalvirioStoreCode()) ? store.getCalvirioStoreCode() : store.getStoreCode();
                stores.put(calvirioStoreCode, store);
                // An empty string instead of null for an unset mapping, so a lookup can tell a
                // known store without a mapping (empty) from an unknown store (null).
                transform.put(store.getStoreCode(), StringUtils.defaultString(store.getCalvirioStoreCode()));
            }
            storeCodes.put(name, stores);
            transformStoreCodes.put(name, transform);
            Map<String, CdiProperties.Field> byCalvirio = new LinkedHashMap<>();
            Map<String, CdiProperties.Field> byCustomer = new LinkedHashMap<>();
            Map<String, SimpleDateFormat> formats = new HashMap<>();
            for (CdiProperties.Field field : task.getFields()) {
                // A duplicate field name on either side keeps the later field under that key.
                byCalvirio.put(field.getCalvirio(), field);
                byCustomer.put(field.getCustomer(), field);
                if (StringUtils.isNotBlank(field.getDateFormat())) {
                    formats.put(field.getCustomer(), new SimpleDateFormat(field.getDateFormat()) {
                        // one format per field, shared by the handler threads (one per store)
                        @Override
                        public synchronized Date parse(String text, ParsePosition pos) {
                            return super.parse(text, pos);
                        }
                    });
                }
            }
            fieldsNames.put(name, byCalvirio);
            customerFields.put(name, byCustomer);
            dateFormats.put(name, formats);

            // Null when the mode name is unknown or missing; such a task is neither local nor an
            // upload server, so it gets a temp folder and no user.
            IntegrationMode mode = IntegrationMode.getIntegrationMode(task.getIntegrationMode());
            // Only client.local with a non-blank localDir uses that directory as given, and
            // getDatasource is reached only in that mode; every other case gets
            // <root>/temp/<task>.
            File localDir = mode == IntegrationMode.CLIENT_LOCAL && StringUtils.isNotBlank(task.getDatasource().getLocalDir())
                    ? new File(task.getDatasource().getLocalDir()) : new File(temporaryDir, name);
            localDir.mkdirs();
            localDirs.put(name, localDir);
            // Each server.ftp or server.sftp task becomes an upload user named after the task,
            // with home <root>/ftp/<task> or <root>/sftp/<task>, the same layout PathHelper
            // resolves uploads against.
            if (mode == IntegrationMode.SERVER_FTP || mode == IntegrationMode.SERVER_SFTP) {
                boolean ftp = mode == IntegrationMode.SERVER_FTP;
                File home = new File(rootDir, (ftp ? "ftp" : "sftp") + File.separator + name);
                // The stored password is decrypted; a null result is stored as an empty string
                // because Properties.setProperty rejects null values.
                userProperties.setProperty(USER_PREFIX + name + ".userpassword",
                        StringUtils.defaultString(AESUtils.decrypt(task.getDatasource().getFtpClientPassword())));
                userProperties.setProperty(USER_PREFIX + name + ".homedirectory", home.getAbsolutePath());
                if (ftp) {
                    // FTP names go to the list and SFTP names go to the set handed to UserManager,
                    // while both kinds share userProperties.
                    ftpUserNames.add(name);
                } else {
                    sftpUsers.add(name);
                }
            }
        }
        this.taskMap = tasks;
        this.taskServerStoreCodeMap = storeCodes;
        this.taskServerTransformStoreCodeMap = transformStoreCodes;
        this.taskServerFieldsNameMap = fieldsNames;
        this.taskCustomerPrismartFieldsMap = customerFields;
        this.taskFieldsDateFormat = dateFormats;
        this.taskLocalDirMap = localDirs;
        this.ftpUsers = ftpUserNames;
        this.userManager = new UserManager(userProperties, sftpUsers);

        // One timeout from the system config serves the plain, the https and every per-certificate
        // sender.
        int timeout = cdiProperties.getCdiSystem().getTimeout();
        this.okHttpClientWrap = new OkHttpClientWrap(timeout);
        this.okHttpsClientWrap = new OkHttpsClientWrap(timeout);
        // Cleared before refilling, so a customer dropped from the certificate map loses its
        // sender.
        okHttpsCertClientWrapMap.clear();
        cdiProperties.getCdiSystem().getCertificateMap().keySet().forEach(this::reloadCerClientWrapMap);
    }

    /**
     * (Re)builds the https sender with the client certificate of a customer, from the config directory.
     */
    public void reloadCerClientWrapMap(String customerCode) {
        // Reads the current cdiProperties, so a changed certificate is picked up only after reload
        // or setCdiProperties; a customer code no longer in the map has its sender removed.
        CdiProperties.Certificate certificate = cdiProperties.getCdiSystem().getCertificateMap().get(customerCode);
        if (certificate == null) {
            okHttpsCertClientWrapMap.remove(customerCode);
            return;
        }
        // The key store file is <customerCode>-<certificateName> in the config directory; for
        // example, customer C01 with certificate client.p12 gives C01-client.p12.
        File keyStore = new File(configDir, customerCode + "-" + certificate.getCertificateName());
        try {
            okHttpsCertClientWrapMap.put(customerCode,
                    new OkHttpsCertClientWrap(keyStore, certificate.getPassword(), cdiProperties.getCdiSystem().getTimeout()));
        } catch (Exception e) {
            log.error("Load certificate {} of customer {} failed : {}", keyStore, customerCode, e.getMessage(), e);
        }
    }

    /**
     * True when at least one server.ftp task is configured.
     */
    public boolean isFtpServer() {
        return !ftpUsers.isEmpty();
    }

    public boolean isSftpServer() {
        return !userManager.getSftpUsers().isEmpty();
    }

    /**
     * @return the number of upload tasks
     */
    public int getServerNum() {
        // For example, two server.ftp tasks and one server.sftp task give 3.
        return ftpUsers.size() + userManager.getSftpUsers().size();
    }

    public InetSocketAddress getFtpCustomerServerAddress() {
        return new InetSocketAddress(cdiProperties.getCdiSystem().getFtpServerHost(), cdiProperties.getCdiSystem().getFtpServerPort());
    }

    public InetSocketAddress getSftpCustomerServerAddress() {
        return new InetSocketAddress(cdiProperties.getCdiSystem().getSftpServerHost(), cdiProperties.getCdiSystem().getSftpServerPort());
    }

    /**
     * Writes the users file of the FTP server: one user per server.ftp task.
     */
    public File getFtpCustomerUsersPropertiesFile() throws IOException {
        Properties properties = new Properties();
        for (String user : ftpUsers) {
            // Password and home are copied from userProperties, which reload filled for FTP and
            // SFTP users alike; only FTP names are copied here.
            for (String key : new String[] {"userpassword", "homedirectory"}) {
                properties.setProperty(USER_PREFIX + user + "." + key, userManager.getUserProperties().getProperty(USER_PREFIX + user + "." + key));
            }
            properties.setProperty(USER_PREFIX + user + ".enableflag", "true");
            properties.setProperty(USER_PREFIX + user + ".writepermission", "true");
            properties.setProperty(USER_PREFIX + user + ".maxloginnumber", String.valueOf(ftpMaxLogin));
            properties.setProperty(USER_PREFIX + user + ".idletime", "0");
        }
        // Written to <root>/ftp-users.properties on every call, replacing the previous content.
        File file = new File(rootDir, "ftp-users.properties");
        try (OutputStream out = new FileOutputStream(file)) {
            properties.store(out, "FTP users: one per server.ftp task");
        }
        return file;
    }

    /**
     * The users of the upload servers: FtpServer-style properties (password, home) and the names of the SFTP users.
     */
    public static class UserManager {
        /**
         * Holds the password and home keys of every upload user, both FTP and SFTP.
         */
        private final Properties userProperties;
        private final Set<String> sftpUsers;

        public UserManager(Properties userProperties, Set<String> sftpUsers) {
            this.userProperties = userProperties;
            this.sftpUsers = sftpUsers;
        }

        public Properties getUserProperties() {
            return userProperties;
        }

        public Set<String> getSftpUsers() {
            return sftpUsers;
        }
    }

    public UserManager getUserManager() {
        return userManager;
    }

    public void setFtpMaxLogin(int ftpMaxLogin) {
        this.ftpMaxLogin = ftpMaxLogin;
    }

    /**
     * Iterates in config order; the view belongs to the map of the reload it was taken from.
     */
    public Iterable<CdiProperties.Task> getTask() {
        return taskMap.values();
    }

    public Map<String, CdiProperties.Task> getTaskMap() {
        return taskMap;
    }

    public Map<String, Map<String, CdiProperties.Store>> getTaskServerStoreCodeMap() {
        return taskServerStoreCodeMap;
    }

    public Map<String, Map<String, String>> getTaskServerTransformStoreCodeMap() {
        return taskServerTransformStoreCodeMap;
    }

    public Map<String, Map<String, CdiProperties.Field>> getTaskServerFieldsNameMap() {
        return taskServerFieldsNameMap;
    }

    public Map<String, Map<String, CdiProperties.Field>> getTaskCustomerPrismartFieldsMap() {
        return taskCustomerPrismartFieldsMap;
    }

    public Map<String, Map<String, SimpleDateFormat>> getTaskFieldsDateFormat() {
        return taskFieldsDateFormat;
    }

    public Map<String, File> getTaskLocalDirMap() {
        return taskLocalDirMap;
    }

    public CdiProperties getCdiProperties() {
        return cdiProperties;
    }

    /**
     * Replaces only the properties; the task maps and senders stay as the last reload built them.
     */
    public void setCdiProperties(CdiProperties cdiProperties) {
        this.cdiProperties = cdiProperties;
    }

    public CdiProperties.CdiSystem getCdiSystem() {
        return cdiProperties.getCdiSystem();
    }

    public boolean isCdiSwitch() {
        return cdiSwitch;
    }

    public File getRootDir() {
        return rootDir;
    }

    public File getBackupDir() {
        return backupDir;
    }

    public File getTemporaryDir() {
        return temporaryDir;
    }

    public File getLogDir() {
        return logDir;
    }

    public OkHttpClientWrap getOkHttpClientWrap() {
        return okHttpClientWrap;
    }

    public OkHttpsClientWrap getOkHttpsClientWrap() {
        return okHttpsClientWrap;
    }

    /**
     * The live concurrent map, which reload and reloadCerClientWrapMap change in place.
     */
    public Map<String, OkHttpsCertClientWrap> getOkHttpsCertClientWrapMap() {
        return okHttpsCertClientWrapMap;
    }
}
