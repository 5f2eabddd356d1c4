/*
 * Spring builds this bean once through its constructor, which does the startup work in a fixed
 * order. It registers GlobalExceptionHandler and copies the injected collaborators. It reads
 * thread and timeout settings with defaults. When cdi.switch is true it configures FileLineSorter
 * and starts the CDI server, and it loads a draft-4 JSON schema. It then takes the server context,
 * hands itself to SqlProvider and may open a tray frame on Windows. The rest is accessors plus
 * value-style equals, hashCode and toString over all seventeen fields. The constructor leaves
 * serverHandler, ftpServer and sftpServer null; they change only through their setters.
 */
package com.calvirio.intsmart.centre;

import com.calvirio.cdi.core.FileLineSorter;
import com.calvirio.cdi.core.GenericCdiServerContext;
import com.calvirio.cdi.core.InitializeCdiServer;
import com.calvirio.cdi.core.IntegrateTask;
import com.calvirio.cdi.service.StoreService;
import com.calvirio.cdi.sftp.SftpServerWrap;
import com.calvirio.cdi.util.ReadConfig;
import com.calvirio.intsmart.configuration.DbProperties;
import com.calvirio.intsmart.configuration.PgpProperties;
import com.calvirio.intsmart.exception.GlobalExceptionHandler;
import com.calvirio.intsmart.handler.ServerHandler;
import com.calvirio.intsmart.mapper.IntSmartMapper;
import com.calvirio.intsmart.model.database.SqlProvider;
import com.calvirio.intsmart.model.entity.FtpServerWrap;
import com.calvirio.intsmart.tray.IntegrationFrame;
import com.networknt.schema.JsonSchema;
import com.networknt.schema.JsonSchemaFactory;
import com.networknt.schema.SpecVersion;

import java.io.File;

import javax.annotation.Resource;

import org.apache.commons.configuration.PropertiesConfiguration;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Configuration;
import org.springframework.core.env.Environment;
import org.springframework.scheduling.concurrent.ThreadPoolTaskExecutor;
import org.springframework.stereotype.Component;

/** 类描述： 初始化数据 */
@Component
@Configuration
public class InitializeContext {
  private static final Logger log = LogManager.getLogger(InitializeContext.class);
  /**
   * Read after the try block, so it is set even when the CDI start or the schema load failed.
   */
  private GenericCdiServerContext serverContext;
  private ServerHandler serverHandler;
  private FtpServerWrap ftpServer;
  private SftpServerWrap sftpServer;
  private InitializeCdiServer initializeCDIServer;
  private IntSmartMapper intSmartMapper;
  private IntegrateTask integrateTask;
  private DbProperties dbProperties;
  /**
   * Stays null when anything in the constructor's try block throws before the schema is assigned.
   */
  JsonSchema prismartschema;
  private StoreService storeService;
  /**
   * Boolean.parseBoolean yields false for a missing property. Only a case-insensitive "true" turns
   * the CDI server on.
   */
  private boolean cdiSwitch;
  /**
   * Defaults to 8 when handler.ThreadNum is absent.
   */
  private int handlerThreadNum;
  /**
   * Defaults to 10 when handler.TaskTimeOut is absent.
   */
  private int maximumTaskTimeOut;
  /**
   * Defaults to false when cdi.quote is absent. Spring injects this field after the constructor
   * returns, so it is still false while the constructor runs.
   */
  @Value("${cdi.quote:false}")
  private boolean quote;

  /**
   * Has no default, unlike quote, so the cdi.sync placeholder must resolve. It is a boxed Boolean
   * and is still null while the constructor runs.
   */
  @Value("${cdi.sync}")
  private Boolean integrationSync;

  /**
   * Picked by bean name, not by type. It is injected after construction, so it is null inside the
   * constructor.
   */
  @Resource(name = "databasePoolExecutor")
  private ThreadPoolTaskExecutor databasePoolExecutor;

  PgpProperties pgpProperties;

  @Autowired
  InitializeContext(
      InitializeCdiServer initializeCDIServer,
      IntSmartMapper intSmartMapper,
      IntegrateTask integrateTask,
      Environment environment,
      DbProperties dbProperties,
      PgpProperties pgpProperties)
      throws Exception {
    // Called before any of the startup steps below that can throw.
    GlobalExceptionHandler.register();
    this.initializeCDIServer = initializeCDIServer;
    // Captured once here, before start() runs. A store service the CDI server swaps in later is
    // not seen through this field.
    this.storeService = initializeCDIServer.getStoreService();
    this.intSmartMapper = intSmartMapper;
    this.integrateTask = integrateTask;
    this.dbProperties = dbProperties;
    this.pgpProperties = pgpProperties;
    // Environment.getProperty converts the text to Integer. A missing key gives the default, while
    // a non-numeric value throws outside the try block and aborts construction.
    this.handlerThreadNum =
        environment.getProperty("handler.ThreadNum", Integer.class, 8);
    this.maximumTaskTimeOut =
        environment.getProperty("handler.TaskTimeOut", Integer.class, 10);

    try {
      // Example: cdi.switch=TRUE enables the block below, while "yes" or a missing key skips it.
      cdiSwitch = Boolean.parseBoolean(environment.getProperty("cdi.switch"));
      if (cdiSwitch) {
        initializeCDIServer.setFtpMaxLogin(
            environment.getProperty("cdi.ftpMaxLogin", Integer.class, 10));
        // These FileLineSorter fields are static, so they apply process-wide. They are set before
        // start() so the server sees them: defaults 5 threads, 500 interval, 1000 lines per
        // fragment.
        FileLineSorter.sortThreadNum =
            environment.getProperty("cdi.sortThreadNum", Integer.class, 5);
        FileLineSorter.sortInterval = environment.getProperty("cdi.sortInterval", Long.class, 500L);
        FileLineSorter.FRAGMENT_LINES =
            environment.getProperty("cdi.fragmentLines", Integer.class, 1000);
        // Runs only after the FTP login limit and the sorter settings are in place.
        initializeCDIServer.start();
      }

      // The folder that holds length.properties is where jsonschema.json is read from, so the two
      // files must sit together.
      PropertiesConfiguration lengthProperties = new PropertiesConfiguration("length.properties");
      JsonSchemaFactory schemaFactory = JsonSchemaFactory.getInstance(SpecVersion.VersionFlag.V4);
      prismartschema =
          schemaFactory.getSchema(ReadConfig.read(new File(lengthProperties.getFile().getParent(), "jsonschema.json")));
    } catch (Exception e) {
      log.error("start cdi ftp failed : {}", e.getMessage(), e);
    }
    serverContext = initializeCDIServer.getServerContext();
    // SqlProvider gets this context while the @Value and @Resource fields are still unset. Through
    // the getters it sees quote false, integrationSync null and databasePoolExecutor null.
    new SqlProvider(this);
    // Needs both tray.switch=true and an os.name that begins with "windows" once lowercased. Other
    // systems never reach the frame.
    if (Boolean.parseBoolean(environment.getProperty("tray.switch"))
        && System.getProperty("os.name").toLowerCase().startsWith("windows")) {
      try {
        // Must be set before the frame is created, since AWT reads java.awt.headless when it first
        // starts up.
        System.setProperty("java.awt.headless", "false");
        new IntegrationFrame();
      } catch (Exception e) {
        // Frame failures are logged and startup goes on without the tray.
        log.error("logo init error with message {}", e + e.getMessage());
      }
    }
  }

  public GenericCdiServerContext getServerContext() {
    return this.serverContext;
  }

  /**
   * Null unless setServerHandler has been called, because the constructor never assigns it.
   */
  public ServerHandler getServerHandler() {
    return this.serverHandler;
  }

  public FtpServerWrap getFtpServer() {
    return this.ftpServer;
  }

  public SftpServerWrap getSftpServer() {
    return this.sftpServer;
  }

  public InitializeCdiServer getInitializeCDIServer() {
    return this.initializeCDIServer;
  }

  public IntSmartMapper getIntSmartMapper() {
    return this.intSmartMapper;
  }

  public IntegrateTask getIntegrateTask() {
    return this.integrateTask;
  }

  public DbProperties getDbProperties() {
    return this.dbProperties;
  }

  /**
   * Null when loading jsonschema.json failed during construction.
   */
  public JsonSchema getPrismartschema() {
    return this.prismartschema;
  }

  public StoreService getStoreService() {
    return this.storeService;
  }

  public boolean isCdiSwitch() {
    return this.cdiSwitch;
  }

  public int getHandlerThreadNum() {
    return this.handlerThreadNum;
  }

  public int getMaximumTaskTimeOut() {
    return this.maximumTaskTimeOut;
  }

  public boolean isQuote() {
    return this.quote;
  }

  /**
   * Boxed, so callers that unbox it must handle null.
   */
  public Boolean getIntegrationSync() {
    return this.integrationSync;
  }

  public ThreadPoolTaskExecutor getDatabasePoolExecutor() {
    return this.databasePoolExecutor;
  }

  public PgpProperties getPgpProperties() {
    return this.pgpProperties;
  }

  /**
   * The setters only overwrite fields. For example, setCdiSwitch does not start or stop the CDI
   * server, and they are not synchronized.
   */
  public void setServerContext(GenericCdiServerContext serverContext) {
    this.serverContext = serverContext;
  }

  public void setServerHandler(ServerHandler serverHandler) {
    this.serverHandler = serverHandler;
  }

  public void setFtpServer(FtpServerWrap ftpServer) {
    this.ftpServer = ftpServer;
  }

  public void setSftpServer(SftpServerWrap sftpServer) {
    this.sftpServer = sftpServer;
  }

  public void setInitializeCDIServer(InitializeCdiServer initializeCDIServer) {
    this.initializeCDIServer = initializeCDIServer;
  }

  public void setIntSmartMapper(IntSmartMapper intSmartMapper) {
    this.intSmartMapper = intSmartMapper;
  }

  public void setIntegrateTask(IntegrateTask integrateTask) {
    this.integrateTask = integrateTask;
  }

  public void setDbProperties(DbProperties dbProperties) {
    this.dbProperties = dbProperties;
  }

  public void setPrismartschema(JsonSchema prismartschema) {
    this.prismartschema = prismartschema;
  }

  public void setStoreService(StoreService storeService) {
    this.storeService = storeService;
  }

  public void setCdiSwitch(boolean cdiSwitch) {
    this.cdiSwitch = cdiSwitch;
  }

  public void setHandlerThreadNum(int handlerThreadNum) {
    this.handlerThreadNum = handlerThreadNum;
  }

  public void setMaximumTaskTimeOut(int maximumTaskTimeOut) {
    this.maximumTaskTimeOut = maximumTaskTimeOut;
  }

  public void setQuote(boolean quote) {
    this.quote = quote;
  }

  public void setIntegrationSync(Boolean integrationSync) {
    this.integrationSync = integrationSync;
  }

  public void setDatabasePoolExecutor(ThreadPoolTaskExecutor databasePoolExecutor) {
    this.databasePoolExecutor = databasePoolExecutor;
  }

  public void setPgpProperties(PgpProperties pgpProperties) {
    this.pgpProperties = pgpProperties;
  }

  /**
   * Two contexts are equal when all four primitives and all thirteen object fields match. Example:
   * identical collaborators but handlerThreadNum 8 against 16 return false at the thread-count
   * check.
   */
  @Override
  public boolean equals(Object o) {
    if (o == this) {
      return true;
    }
    if (!(o instanceof InitializeContext)) {
      return false;
    }
    InitializeContext other = (InitializeContext) o;
    // Asking the other object's canEqual keeps equality symmetric if a subclass overrides canEqual
    // to reject plain InitializeContext instances.
    if (!other.canEqual(this)) {
      return false;
    }
    if (isCdiSwitch() != other.isCdiSwitch()) {
      return false;
    }
    if (getHandlerThreadNum() != other.getHandlerThreadNum()) {
      return false;
    }
    if (getMaximumTaskTimeOut() != other.getMaximumTaskTimeOut()) {
      return false;
    }
    if (isQuote() != other.isQuote()) {
      return false;
    }
    // The same null-safe pattern repeats for each object field. Both null counts as equal, one
    // null does not, and otherwise equals decides.
    Object this$integrationSync = getIntegrationSync();
    Object other$integrationSync = other.getIntegrationSync();
    if (this$integrationSync == null
        ? other$integrationSync != null
        : !this$integrationSync.equals(other$integrationSync)) {
      return false;
    }
    Object this$serverContext = getServerContext();
    Object other$serverContext = other.getServerContext();
    if (this$serverContext == null
        ? other$serverContext != null
        : !this$serverContext.equals(other$serverContext)) {
      return false;
    }
    Object this$serverHandler = getServerHandler();
    Object other$serverHandler = other.getServerHandler();
    if (this$serverHandler == null
        ? other$serverHandler != null
        : !this$serverHandler.equals(other$serverHandler)) {
      return false;
    }
    Object this$ftpServer = getFtpServer();
    Object other$ftpServer = other.getFtpServer();
    if (this$ftpServer == null ? other$ftpServer != null : !this$ftpServer.equals(other$ftpServer)) {
      return false;
    }
    Object this$sftpServer = getSftpServer();
    Object other$sftpServer = other.getSftpServer();
    if (this$sftpServer == null
        ? other$sftpServer != null
        : !this$sftpServer.equals(other$sftpServer)) {
      return false;
    }
    Object this$initializeCDIServer = getInitializeCDIServer();
    Object other$initializeCDIServer = other.getInitializeCDIServer();
    if (this$initializeCDIServer == null
        ? other$initializeCDIServer != null
        : !this$initializeCDIServer.equals(other$initializeCDIServer)) {
      return false;
    }
    Object this$intSmartMapper = getIntSmartMapper();
    Object other$intSmartMapper = other.getIntSmartMapper();
    if (this$intSmartMapper == null
        ? other$intSmartMapper != null
        : !this$intSmartMapper.equals(other$intSmartMapper)) {
      return false;
    }
    Object this$integrateTask = getIntegrateTask();
    Object other$integrateTask = other.getIntegrateTask();
    if (this$integrateTask == null
        ? other$integrateTask != null
        : !this$integrateTask.equals(other$integrateTask)) {
      return false;
    }
    Object this$dbProperties = getDbProperties();
    Object other$dbProperties = other.getDbProperties();
    if (this$dbProperties == null
        ? other$dbProperties != null
        : !this$dbProperties.equals(other$dbProperties)) {
      return false;
    }
    Object this$prismartschema = getPrismartschema();
    Object other$prismartschema = other.getPrismartschema();
    if (this$prismartschema == null
        ? other$prismartschema != null
        : !this$prismartschema.equals(other$prismartschema)) {
      return false;
    }
    Object this$storeService = getStoreService();
    Object other$storeService = other.getStoreService();
    if (this$storeService == null
        ? other$storeService != null
        : !this$storeService.equals(other$storeService)) {
      return false;
    }
    Object this$databasePoolExecutor = getDatabasePoolExecutor();
    Object other$databasePoolExecutor = other.getDatabasePoolExecutor();
    if (this$databasePoolExecutor == null
        ? other$databasePoolExecutor != null
        : !this$databasePoolExecutor.equals(other$databasePoolExecutor)) {
      return false;
    }
    Object this$pgpProperties = getPgpProperties();
    Object other$pgpProperties = other.getPgpProperties();
    if (this$pgpProperties == null
        ? other$pgpProperties != null
        : !this$pgpProperties.equals(other$pgpProperties)) {
      return false;
    }
    return true;
  }

  /**
   * Subclasses that add state can override this to return false for base instances.
   */
  protected boolean canEqual(Object other) {
    return other instanceof InitializeContext;
  }

  /**
   * Hashes the same seventeen fields that equals compares, so equal objects get equal hashes. The
   * setters change the hash, so do not mutate an instance while it sits in a hash set or map.
   */
  @Override
  public int hashCode() {
    int PRIME = 59;
    int result = 1;
    // Booleans add 79 for true and 97 for false, and nulls add 43. Example: cdiSwitch true gives
    // 1*59+79=138, threads 8 give 138*59+8=8150, timeout 10 gives 8150*59+10=480860. Overflow
    // wraps silently.
    result = result * PRIME + (isCdiSwitch() ? 79 : 97);
    result = result * PRIME + getHandlerThreadNum();
    result = result * PRIME + getMaximumTaskTimeOut();
    result = result * PRIME + (isQuote() ? 79 : 97);
    Object $integrationSync = getIntegrationSync();
    result = result * PRIME + ($integrationSync == null ? 43 : $integrationSync.hashCode());
    Object $serverContext = getServerContext();
    result = result * PRIME + ($serverContext == null ? 43 : $serverContext.hashCode());
    Object $serverHandler = getServerHandler();
    result = result * PRIME + ($serverHandler == null ? 43 : $serverHandler.hashCode());
    Object $ftpServer = getFtpServer();
    result = result * PRIME + ($ftpServer == null ? 43 : $ftpServer.hashCode());
    Object $sftpServer = getSftpServer();
    result = result * PRIME + ($sftpServer == null ? 43 : $sftpServer.hashCode());
    Object $initializeCDIServer = getInitializeCDIServer();
    result = result * PRIME + ($initializeCDIServer == null ? 43 : $initializeCDIServer.hashCode());
    Object $intSmartMapper = getIntSmartMapper();
    result = result * PRIME + ($intSmartMapper == null ? 43 : $intSmartMapper.hashCode());
    Object $integrateTask = getIntegrateTask();
    result = result * PRIME + ($integrateTask == null ? 43 : $integrateTask.hashCode());
    Object $dbProperties = getDbProperties();
    result = result * PRIME + ($dbProperties == null ? 43 : $dbProperties.hashCode());
    Object $prismartschema = getPrismartschema();
    result = result * PRIME + ($prismartschema == null ? 43 : $prismartschema.hashCode());
    Object $storeService = getStoreService();
    result = result * PRIME + ($storeService == null ? 43 : $storeService.hashCode());
    Object $databasePoolExecutor = getDatabasePoolExecutor();
    result = result * PRIME + ($databasePoolExecutor == null ? 43 : $databasePoolExecutor.hashCode());
    Object $pgpProperties = getPgpProperties();
    result = result * PRIME + ($pgpProperties == null ? 43 : $pgpProperties.hashCode());
    return result;
  }

  /**
   * Calls toString on every collaborator through the getters, so the output length depends on how
   * those objects print themselves.
   */
  public String toString() {
    return "InitializeContext(serverContext="
        + getServerContext()
        + ", serverHandler="
        + getServerHandler()
        + ", ftpServer="
        + getFtpServer()
        + ", sftpServer="
        + getSftpServer()
        + ", initializeCDIServer="
        + getInitializeCDIServer()
        + ", intSmartMapper="
        + getIntSmartMapper()
        + ", integrateTask="
        + getIntegrateTask()
        + ", dbProperties="
        + getDbProperties()
        + ", prismartschema="
        + getPrismartschema()
        + ", storeService="
        + getStoreService()
        + ", cdiSwitch="
        + isCdiSwitch()
        + ", handlerThreadNum="
        + getHandlerThreadNum()
        + ", maximumTaskTimeOut="
        + getMaximumTaskTimeOut()
        + ", quote="
        + isQuote()
        + ", integrationSync="
        + getIntegrationSync()
        + ", databasePoolExecutor="
        + getDatabasePoolExecutor()
        + ", pgpProperties="
        + getPgpProperties()
        + ")";
  }
}
