/*
 * Holds one configuration record as a mutable bean of 43 String settings and three lists of
 * string-to-string maps. The values are read and written only through plain getters and setters,
 * which neither parse nor validate. Each String setting starts as the empty string, and each list
 * starts as null. equals, hashCode and toString all read the fields through the getters in the
 * same declaration order, so a field that is added, removed or renamed must be changed in all
 * three and in its accessors. equals consults canEqual on the other object, so a subclass can
 * narrow what it will be equal to.
 */
package com.calvirio.intsmart.api.vo;

import java.io.Serializable;
import java.util.List;
import java.util.Map;

/**
 * Has only the implicit no-argument constructor, so every instance starts from the field
 * initialisers below and is filled in afterwards by setters. It implements Serializable and has no
 * transient fields, so every setting, including the list contents, is written when an instance is
 * serialized.
 */
public class ConfigVo implements Serializable {

  /**
   * Starts as null, not as an empty list, unlike the String settings, so a reader must check for
   * null before iterating. Each element is a map of string keys to string values, and this class
   * fixes no particular keys.
   */
  private List<Map<String, String>> serverModeUrlList;

  /**
   * Like every String setting here, starts as the empty string, so the getter returns "" rather
   * than null until a setter runs. Storing null later is allowed and makes the instance unequal to
   * a default one: equals treats null and "" as different, and hashCode adds 43 for null but 0 for
   * "".
   */
  private String certificateName = "";

  private String keyPass = "";

  private String storePass = "";

  /**
   * Kept as text like the other settings, and this class never converts it to a number, so a value
   * such as "30" or "abc" is stored and compared exactly as given.
   */
  private String timeout = "";

  /**
   * Held as text, so equals compares it character by character: "7" against "07" makes two
   * otherwise identical configurations unequal.
   */
  private String dataFileKeepingDays = "";

  private String customerTag = "";

  private String dataSource = "";

  private String databaseType = "";

  /**
   * Any string can be stored here, because no set of allowed values is enforced by this class;
   * equality is still exact and case-sensitive.
   */
  private String connectMethod = "";

  private String integrationType = "";

  private String dbIp = "";

  private String dbPort = "";

  private String dbName = "";

  private String dbUsername = "";

  private String dbPassword = "";

  /**
   * Stored verbatim, so a difference in whitespace or letter case alone makes two instances
   * unequal and usually gives them different hash codes.
   */
  private String sql = "";

  private String dbPage = "";

  /**
   * Plain text only; nothing here builds a formatter from it, so an unusable pattern is not
   * detected when it is set.
   */
  private String dateFormat = "";

  private String ftpCustomerServerIp = "";

  private String ftpCustomerServerHost = "";

  private String ftpCustomerServerPort = "";

  private String ftpClientHost = "";

  private String ftpClientPort = "";

  private String ftpClientUsername = "";

  private String ftpClientPassword = "";

  private String ftpClientPath = "";

  private String localDir = "";

  private String uploadAddress = "";

  private String downloadAddress = "";

  private String fileExtension = "";

  /**
   * Held as a String rather than as a java.nio.charset.Charset, so any text is accepted without
   * lookup or error when it is set.
   */
  private String charset = "";

  private String customFileSplit = "";

  private String filePrefix = "";

  /**
   * Still a String, so "true", "TRUE" and "1" are three distinct values to equals and hashCode.
   */
  private String skipFirstLine = "";

  private String ftpServerPort = "";

  /**
   * Second of the map lists, also null by default. equals compares it with List.equals, which is
   * order-sensitive, so the same maps in a different order make two instances unequal.
   */
  private List<Map<String, String>> fieldsList;

  private String expression = "";

  /**
   * Third map list, null by default. A null list and an empty list are unequal here: a null side
   * matches only null, and an empty side calls List.equals, which returns false for null.
   */
  private List<Map<String, String>> storeCodeList;

  private String dayOrCycle = "";

  private String executeCycle = "";

  private String fileFirstRow = "";

  private String fileColumnNum = "";

  private String filePattern = "";

  private String fileGetType = "";

  /**
   * Last field in declaration order. equals, hashCode and toString all end with it, so a field
   * added after it must also be appended to each of those three methods.
   */
  private String heartBeatSendTime = "";


  /**
   * Returns the stored list itself, so a caller that adds or removes maps through it also changes
   * this object's equality and hash code.
   */
  public List<Map<String, String>> getServerModeUrlList() {
    return this.serverModeUrlList;
  }

  public String getCertificateName() {
    return this.certificateName;
  }

  public String getKeyPass() {
    return this.keyPass;
  }

  public String getStorePass() {
    return this.storePass;
  }

  public String getTimeout() {
    return this.timeout;
  }

  public String getDataFileKeepingDays() {
    return this.dataFileKeepingDays;
  }

  public String getCustomerTag() {
    return this.customerTag;
  }

  public String getDataSource() {
    return this.dataSource;
  }

  public String getDatabaseType() {
    return this.databaseType;
  }

  public String getConnectMethod() {
    return this.connectMethod;
  }

  public String getIntegrationType() {
    return this.integrationType;
  }

  public String getDbIp() {
    return this.dbIp;
  }

  public String getDbPort() {
    return this.dbPort;
  }

  public String getDbName() {
    return this.dbName;
  }

  public String getDbUsername() {
    return this.dbUsername;
  }

  public String getDbPassword() {
    return this.dbPassword;
  }

  public String getSql() {
    return this.sql;
  }

  public String getDbPage() {
    return this.dbPage;
  }

  public String getDateFormat() {
    return this.dateFormat;
  }

  public String getFtpCustomerServerIp() {
    return this.ftpCustomerServerIp;
  }

  public String getFtpCustomerServerHost() {
    return this.ftpCustomerServerHost;
  }

  public String getFtpCustomerServerPort() {
    return this.ftpCustomerServerPort;
  }

  public String getFtpClientHost() {
    return this.ftpClientHost;
  }

  public String getFtpClientPort() {
    return this.ftpClientPort;
  }

  public String getFtpClientUsername() {
    return this.ftpClientUsername;
  }

  public String getFtpClientPassword() {
    return this.ftpClientPassword;
  }

  public String getFtpClientPath() {
    return this.ftpClientPath;
  }

  public String getLocalDir() {
    return this.localDir;
  }

  public String getUploadAddress() {
    return this.uploadAddress;
  }

  public String getDownloadAddress() {
    return this.downloadAddress;
  }

  public String getFileExtension() {
    return this.fileExtension;
  }

  public String getCharset() {
    return this.charset;
  }

  public String getCustomFileSplit() {
    return this.customFileSplit;
  }

  public String getFilePrefix() {
    return this.filePrefix;
  }

  public String getSkipFirstLine() {
    return this.skipFirstLine;
  }

  public String getFtpServerPort() {
    return this.ftpServerPort;
  }

  /**
   * Same live-list behaviour as getServerModeUrlList, and returns null until setFieldsList has
   * stored a list.
   */
  public List<Map<String, String>> getFieldsList() {
    return this.fieldsList;
  }

  public String getExpression() {
    return this.expression;
  }

  /**
   * Returns the stored list object or null, exactly as last set.
   */
  public List<Map<String, String>> getStoreCodeList() {
    return this.storeCodeList;
  }

  public String getDayOrCycle() {
    return this.dayOrCycle;
  }

  public String getExecuteCycle() {
    return this.executeCycle;
  }

  public String getFileFirstRow() {
    return this.fileFirstRow;
  }

  public String getFileColumnNum() {
    return this.fileColumnNum;
  }

  public String getFilePattern() {
    return this.filePattern;
  }

  public String getFileGetType() {
    return this.fileGetType;
  }

  /**
   * Like every String getter here, returns "" on a fresh instance and null only if null was passed
   * to the matching setter.
   */
  public String getHeartBeatSendTime() {
    return this.heartBeatSendTime;
  }

  /**
   * Keeps the caller's list object by plain assignment, so later changes made through the caller's
   * reference show up here. Passing null returns the field to its initial state.
   */
  public void setServerModeUrlList(List<Map<String, String>> serverModeUrlList) {
    this.serverModeUrlList = serverModeUrlList;
  }

  /**
   * Accepts null and stores it as given. No setter here turns null back into the empty-string
   * default, so after setCertificateName(null) the getter returns null.
   */
  public void setCertificateName(String certificateName) {
    this.certificateName = certificateName;
  }

  public void setKeyPass(String keyPass) {
    this.keyPass = keyPass;
  }

  public void setStorePass(String storePass) {
    this.storePass = storePass;
  }

  public void setTimeout(String timeout) {
    this.timeout = timeout;
  }

  public void setDataFileKeepingDays(String dataFileKeepingDays) {
    this.dataFileKeepingDays = dataFileKeepingDays;
  }

  public void setCustomerTag(String customerTag) {
    this.customerTag = customerTag;
  }

  public void setDataSource(String dataSource) {
    this.dataSource = dataSource;
  }

  public void setDatabaseType(String databaseType) {
    this.databaseType = databaseType;
  }

  public void setConnectMethod(String connectMethod) {
    this.connectMethod = connectMethod;
  }

  public void setIntegrationType(String integrationType) {
    this.integrationType = integrationType;
  }

  public void setDbIp(String dbIp) {
    this.dbIp = dbIp;
  }

  public void setDbPort(String dbPort) {
    this.dbPort = dbPort;
  }

  public void setDbName(String dbName) {
    this.dbName = dbName;
  }

  public void setDbUsername(String dbUsername) {
    this.dbUsername = dbUsername;
  }

  public void setDbPassword(String dbPassword) {
    this.dbPassword = dbPassword;
  }

  public void setSql(String sql) {
    this.sql = sql;
  }

  public void setDbPage(String dbPage) {
    this.dbPage = dbPage;
  }

  public void setDateFormat(String dateFormat) {
    this.dateFormat = dateFormat;
  }

  public void setFtpCustomerServerIp(String ftpCustomerServerIp) {
    this.ftpCustomerServerIp = ftpCustomerServerIp;
  }

  public void setFtpCustomerServerHost(String ftpCustomerServerHost) {
    this.ftpCustomerServerHost = ftpCustomerServerHost;
  }

  public void setFtpCustomerServerPort(String ftpCustomerServerPort) {
    this.ftpCustomerServerPort = ftpCustomerServerPort;
  }

  public void setFtpClientHost(String ftpClientHost) {
    this.ftpClientHost = ftpClientHost;
  }

  public void setFtpClientPort(String ftpClientPort) {
    this.ftpClientPort = ftpClientPort;
  }

  public void setFtpClientUsername(String ftpClientUsername) {
    this.ftpClientUsername = ftpClientUsername;
  }

  public void setFtpClientPassword(String ftpClientPassword) {
    this.ftpClientPassword = ftpClientPassword;
  }

  public void setFtpClientPath(String ftpClientPath) {
    this.ftpClientPath = ftpClientPath;
  }

  public void setLocalDir(String localDir) {
    this.localDir = localDir;
  }

  public void setUploadAddress(String uploadAddress) {
    this.uploadAddress = uploadAddress;
  }

  public void setDownloadAddress(String downloadAddress) {
    this.downloadAddress = downloadAddress;
  }

  public void setFileExtension(String fileExtension) {
    this.fileExtension = fileExtension;
  }

  public void setCharset(String charset) {
    this.charset = charset;
  }

  public void setCustomFileSplit(String customFileSplit) {
    this.customFileSplit = customFileSplit;
  }

  public void setFilePrefix(String filePrefix) {
    this.filePrefix = filePrefix;
  }

  public void setSkipFirstLine(String skipFirstLine) {
    this.skipFirstLine = skipFirstLine;
  }

  public void setFtpServerPort(String ftpServerPort) {
    this.ftpServerPort = ftpServerPort;
  }

  /**
   * Assigns the reference as passed, like the other two list setters, so the list is shared with
   * the caller.
   */
  public void setFieldsList(List<Map<String, String>> fieldsList) {
    this.fieldsList = fieldsList;
  }

  public void setExpression(String expression) {
    this.expression = expression;
  }

  /**
   * A later setStoreCodeList call replaces the whole reference and does not merge with the
   * previous list.
   */
  public void setStoreCodeList(List<Map<String, String>> storeCodeList) {
    this.storeCodeList = storeCodeList;
  }

  public void setDayOrCycle(String dayOrCycle) {
    this.dayOrCycle = dayOrCycle;
  }

  public void setExecuteCycle(String executeCycle) {
    this.executeCycle = executeCycle;
  }

  public void setFileFirstRow(String fileFirstRow) {
    this.fileFirstRow = fileFirstRow;
  }

  public void setFileColumnNum(String fileColumnNum) {
    this.fileColumnNum = fileColumnNum;
  }

  public void setFilePattern(String filePattern) {
    this.filePattern = filePattern;
  }

  public void setFileGetType(String fileGetType) {
    this.fileGetType = fileGetType;
  }

  /**
   * No setter checks or trims its argument, so the value passed is exactly what equals, hashCode
   * and toString later see.
   */
  public void setHeartBeatSendTime(String heartBeatSendTime) {
    this.heartBeatSendTime = heartBeatSendTime;
  }

  /**
   * Compares all 46 fields in declaration order through the getters and stops at the first
   * mismatch. Two field values match when both are null or when the first one's equals accepts the
   * second. Strings compare case-sensitively, and lists compare through List.equals, which checks
   * maps entry by entry in list position.
   */
  public boolean equals(Object o) {
    // Identity shortcut: an instance equals itself without any field being read.
    if (o == this) {
      return true;
    }
    // instanceof is false for null, so equals(null) returns false here rather than throwing, as it
    // does for any object that is not a ConfigVo.
    if (!(o instanceof ConfigVo)) {
      return false;
    }
    ConfigVo other = (ConfigVo)o;
    // Asks the other object whether it accepts this one. For two plain ConfigVo objects this check
    // passes; when the argument is a subclass instance whose canEqual rejects plain ConfigVo
    // objects, this method returns false even if every field matches.
    if (!other.canEqual(this)) {
      return false;
    }
    // Each pair of getter results is read into Object locals. The ternary below is the null-safe
    // test: a null value on this side matches only a null value on the other side.
    Object this$serverModeUrlList = getServerModeUrlList(), other$serverModeUrlList = other.getServerModeUrlList();
    if ((this$serverModeUrlList == null) ? (other$serverModeUrlList != null) : !this$serverModeUrlList.equals(other$serverModeUrlList)) {
      return false;
    }
    Object this$certificateName = getCertificateName(), other$certificateName = other.getCertificateName();
    // Worked case: "" against "" gives !true, which is false, so the method moves on. "" against
    // null calls "".equals(null), which is false, so the method returns false.
    if ((this$certificateName == null) ? (other$certificateName != null) : !this$certificateName.equals(other$certificateName)) {
      return false;
    }
    Object this$keyPass = getKeyPass(), other$keyPass = other.getKeyPass();
    if ((this$keyPass == null) ? (other$keyPass != null) : !this$keyPass.equals(other$keyPass)) {
      return false;
    }
    Object this$storePass = getStorePass(), other$storePass = other.getStorePass();
    if ((this$storePass == null) ? (other$storePass != null) : !this$storePass.equals(other$storePass)) {
      return false;
    }
    Object this$timeout = getTimeout(), other$timeout = other.getTimeout();
    if ((this$timeout == null) ? (other$timeout != null) : !this$timeout.equals(other$timeout)) {
      return false;
    }
    Object this$dataFileKeepingDays = getDataFileKeepingDays(), other$dataFileKeepingDays = other.getDataFileKeepingDays();
    if ((this$dataFileKeepingDays == null) ? (other$dataFileKeepingDays != null) : !this$dataFileKeepingDays.equals(other$dataFileKeepingDays)) {
      return false;
    }
    Object this$customerTag = getCustomerTag(), other$customerTag = other.getCustomerTag();
    if ((this$customerTag == null) ? (other$customerTag != null) : !this$customerTag.equals(other$customerTag)) {
      return false;
    }
    Object this$dataSource = getDataSource(), other$dataSource = other.getDataSource();
    if ((this$dataSource == null) ? (other$dataSource != null) : !this$dataSource.equals(other$dataSource)) {
      return false;
    }
    Object this$databaseType = getDatabaseType(), other$databaseType = other.getDatabaseType();
    if ((this$databaseType == null) ? (other$databaseType != null) : !this$databaseType.equals(other$databaseType)) {
      return false;
    }
    Object this$connectMethod = getConnectMethod(), other$connectMethod = other.getConnectMethod();
    if ((this$connectMethod == null) ? (other$connectMethod != null) : !this$connectMethod.equals(other$connectMethod)) {
      return false;
    }
    Object this$integrationType = getIntegrationType(), other$integrationType = other.getIntegrationType();
    if ((this$integrationType == null) ? (other$integrationType != null) : !this$integrationType.equals(other$integrationType)) {
      return false;
    }
    Object this$dbIp = getDbIp(), other$dbIp = other.getDbIp();
    if ((this$dbIp == null) ? (other$dbIp != null) : !this$dbIp.equals(other$dbIp)) {
      return false;
    }
    Object this$dbPort = getDbPort(), other$dbPort = other.getDbPort();
    if ((this$dbPort == null) ? (other$dbPort != null) : !this$dbPort.equals(other$dbPort)) {
      return false;
    }
    Object this$dbName = getDbName(), other$dbName = other.getDbName();
    if ((this$dbName == null) ? (other$dbName != null) : !this$dbName.equals(other$dbName)) {
      return false;
    }
    Object this$dbUsername = getDbUsername(), other$dbUsername = other.getDbUsername();
    if ((this$dbUsername == null) ? (other$dbUsername != null) : !this$dbUsername.equals(other$dbUsername)) {
      return false;
    }
    Object this$dbPassword = getDbPassword(), other$dbPassword = other.getDbPassword();
    if ((this$dbPassword == null) ? (other$dbPassword != null) : !this$dbPassword.equals(other$dbPassword)) {
      return false;
    }
    Object this$sql = getSql(), other$sql = other.getSql();
    if ((this$sql == null) ? (other$sql != null) : !this$sql.equals(other$sql)) {
      return false;
    }
    Object this$dbPage = getDbPage(), other$dbPage = other.getDbPage();
    if ((this$dbPage == null) ? (other$dbPage != null) : !this$dbPage.equals(other$dbPage)) {
      return false;
    }
    Object this$dateFormat = getDateFormat(), other$dateFormat = other.getDateFormat();
    if ((this$dateFormat == null) ? (other$dateFormat != null) : !this$dateFormat.equals(other$dateFormat)) {
      return false;
    }
    Object this$ftpCustomerServerIp = getFtpCustomerServerIp(), other$ftpCustomerServerIp = other.getFtpCustomerServerIp();
    if ((this$ftpCustomerServerIp == null) ? (other$ftpCustomerServerIp != null) : !this$ftpCustomerServerIp.equals(other$ftpCustomerServerIp)) {
      return false;
    }
    Object this$ftpCustomerServerHost = getFtpCustomerServerHost(), other$ftpCustomerServerHost = other.getFtpCustomerServerHost();
    if ((this$ftpCustomerServerHost == null) ? (other$ftpCustomerServerHost != null) : !this$ftpCustomerServerHost.equals(other$ftpCustomerServerHost)) {
      return false;
    }
    Object this$ftpCustomerServerPort = getFtpCustomerServerPort(), other$ftpCustomerServerPort = other.getFtpCustomerServerPort();
    if ((this$ftpCustomerServerPort == null) ? (other$ftpCustomerServerPort != null) : !this$ftpCustomerServerPort.equals(other$ftpCustomerServerPort)) {
      return false;
    }
    Object this$ftpClientHost = getFtpClientHost(), other$ftpClientHost = other.getFtpClientHost();
    if ((this$ftpClientHost == null) ? (other$ftpClientHost != null) : !this$ftpClientHost.equals(other$ftpClientHost)) {
      return false;
    }
    Object this$ftpClientPort = getFtpClientPort(), other$ftpClientPort = other.getFtpClientPort();
    if ((this$ftpClientPort == null) ? (other$ftpClientPort != null) : !this$ftpClientPort.equals(other$ftpClientPort)) {
      return false;
    }
    Object this$ftpClientUsername = getFtpClientUsername(), other$ftpClientUsername = other.getFtpClientUsername();
    if ((this$ftpClientUsername == null) ? (other$ftpClientUsername != null) : !this$ftpClientUsername.equals(other$ftpClientUsername)) {
      return false;
    }
    Object this$ftpClientPassword = getFtpClientPassword(), other$ftpClientPassword = other.getFtpClientPassword();
    if ((this$ftpClientPassword == null) ? (other$ftpClientPassword != null) : !this$ftpClientPassword.equals(other$ftpClientPassword)) {
      return false;
    }
    Object this$ftpClientPath = getFtpClientPath(), other$ftpClientPath = other.getFtpClientPath();
    if ((this$ftpClientPath == null) ? (other$ftpClientPath != null) : !this$ftpClientPath.equals(other$ftpClientPath)) {
      return false;
    }
    Object this$localDir = getLocalDir(), other$localDir = other.getLocalDir();
    if ((this$localDir == null) ? (other$localDir != null) : !this$localDir.equals(other$localDir)) {
      return false;
    }
    Object this$uploadAddress = getUploadAddress(), other$uploadAddress = other.getUploadAddress();
    if ((this$uploadAddress == null) ? (other$uploadAddress != null) : !this$uploadAddress.equals(other$uploadAddress)) {
      return false;
    }
    Object this$downloadAddress = getDownloadAddress(), other$downloadAddress = other.getDownloadAddress();
    if ((this$downloadAddress == null) ? (other$downloadAddress != null) : !this$downloadAddress.equals(other$downloadAddress)) {
      return false;
    }
    Object this$fileExtension = getFileExtension(), other$fileExtension = other.getFileExtension();
    if ((this$fileExtension == null) ? (other$fileExtension != null) : !this$fileExtension.equals(other$fileExtension)) {
      return false;
    }
    Object this$charset = getCharset(), other$charset = other.getCharset();
    if ((this$charset == null) ? (other$charset != null) : !this$charset.equals(other$charset)) {
      return false;
    }
    Object this$customFileSplit = getCustomFileSplit(), other$customFileSplit = other.getCustomFileSplit();
    if ((this$customFileSplit == null) ? (other$customFileSplit != null) : !this$customFileSplit.equals(other$customFileSplit)) {
      return false;
    }
    Object this$filePrefix = getFilePrefix(), other$filePrefix = other.getFilePrefix();
    if ((this$filePrefix == null) ? (other$filePrefix != null) : !this$filePrefix.equals(other$filePrefix)) {
      return false;
    }
    Object this$skipFirstLine = getSkipFirstLine(), other$skipFirstLine = other.getSkipFirstLine();
    if ((this$skipFirstLine == null) ? (other$skipFirstLine != null) : !this$skipFirstLine.equals(other$skipFirstLine)) {
      return false;
    }
    Object this$ftpServerPort = getFtpServerPort(), other$ftpServerPort = other.getFtpServerPort();
    if ((this$ftpServerPort == null) ? (other$ftpServerPort != null) : !this$ftpServerPort.equals(other$ftpServerPort)) {
      return false;
    }
    Object this$fieldsList = getFieldsList(), other$fieldsList = other.getFieldsList();
    // Positional list comparison: [{a=1}, {b=2}] against [{b=2}, {a=1}] fails here even though
    // both lists hold the same maps.
    if ((this$fieldsList == null) ? (other$fieldsList != null) : !this$fieldsList.equals(other$fieldsList)) {
      return false;
    }
    Object this$expression = getExpression(), other$expression = other.getExpression();
    if ((this$expression == null) ? (other$expression != null) : !this$expression.equals(other$expression)) {
      return false;
    }
    Object this$storeCodeList = getStoreCodeList(), other$storeCodeList = other.getStoreCodeList();
    if ((this$storeCodeList == null) ? (other$storeCodeList != null) : !this$storeCodeList.equals(other$storeCodeList)) {
      return false;
    }
    Object this$dayOrCycle = getDayOrCycle(), other$dayOrCycle = other.getDayOrCycle();
    if ((this$dayOrCycle == null) ? (other$dayOrCycle != null) : !this$dayOrCycle.equals(other$dayOrCycle)) {
      return false;
    }
    Object this$executeCycle = getExecuteCycle(), other$executeCycle = other.getExecuteCycle();
    if ((this$executeCycle == null) ? (other$executeCycle != null) : !this$executeCycle.equals(other$executeCycle)) {
      return false;
    }
    Object this$fileFirstRow = getFileFirstRow(), other$fileFirstRow = other.getFileFirstRow();
    if ((this$fileFirstRow == null) ? (other$fileFirstRow != null) : !this$fileFirstRow.equals(other$fileFirstRow)) {
      return false;
    }
    Object this$fileColumnNum = getFileColumnNum(), other$fileColumnNum = other.getFileColumnNum();
    if ((this$fileColumnNum == null) ? (other$fileColumnNum != null) : !this$fileColumnNum.equals(other$fileColumnNum)) {
      return false;
    }
    Object this$filePattern = getFilePattern(), other$filePattern = other.getFilePattern();
    if ((this$filePattern == null) ? (other$filePattern != null) : !this$filePattern.equals(other$filePattern)) {
      return false;
    }
    Object this$fileGetType = getFileGetType(), other$fileGetType = other.getFileGetType();
    if ((this$fileGetType == null) ? (other$fileGetType != null) : !this$fileGetType.equals(other$fileGetType)) {
      return false;
    }
    Object this$heartBeatSendTime = getHeartBeatSendTime(), other$heartBeatSendTime = other.getHeartBeatSendTime();
    // The last field folds its test into the return value, which is true exactly when
    // heartBeatSendTime matches. Reaching this line already means every earlier field matched.
    return !((this$heartBeatSendTime == null) ? (other$heartBeatSendTime != null) : !this$heartBeatSendTime.equals(other$heartBeatSendTime));
  }

  /**
   * Returns true for any ConfigVo, including subclass instances, and false for null. It is
   * protected so that a subclass can override it to narrow which objects it will be equal to.
   */
  protected boolean canEqual(Object other) {
    return other instanceof ConfigVo;
  }

  /**
   * Combines the hash of every field in the same order that equals compares them, so equal
   * instances always produce equal results, as hash-based collections require. Because the fields
   * and list contents can change after insertion, an instance used as a HashMap key or HashSet
   * element must not be modified while stored, or lookups will search the wrong bucket.
   */
  public int hashCode() {
    // Multiplier applied before each field's term is added. Integer arithmetic overflows and wraps
    // silently, which is expected for a hash value.
    int PRIME = 59;
    int result = 1;
    Object $serverModeUrlList = getServerModeUrlList();
    // A null field adds 43 instead of calling hashCode. For a default instance this first step
    // gives 1 * 59 + 43 = 102, because serverModeUrlList starts null.
    result = result * PRIME + (($serverModeUrlList == null) ? 43 : $serverModeUrlList.hashCode());
    Object $certificateName = getCertificateName();
    // Continuing the default case: certificateName is "", whose String hash is 0, so result
    // becomes 102 * 59 + 0 = 6018. Multiplying at every step keeps field position significant, so
    // swapping two values between fields usually changes the hash.
    result = result * PRIME + (($certificateName == null) ? 43 : $certificateName.hashCode());
    Object $keyPass = getKeyPass();
    result = result * PRIME + (($keyPass == null) ? 43 : $keyPass.hashCode());
    Object $storePass = getStorePass();
    result = result * PRIME + (($storePass == null) ? 43 : $storePass.hashCode());
    Object $timeout = getTimeout();
    result = result * PRIME + (($timeout == null) ? 43 : $timeout.hashCode());
    Object $dataFileKeepingDays = getDataFileKeepingDays();
    result = result * PRIME + (($dataFileKeepingDays == null) ? 43 : $dataFileKeepingDays.hashCode());
    Object $customerTag = getCustomerTag();
    result = result * PRIME + (($customerTag == null) ? 43 : $customerTag.hashCode());
    Object $dataSource = getDataSource();
    result = result * PRIME + (($dataSource == null) ? 43 : $dataSource.hashCode());
    Object $databaseType = getDatabaseType();
    result = result * PRIME + (($databaseType == null) ? 43 : $databaseType.hashCode());
    Object $connectMethod = getConnectMethod();
    result = result * PRIME + (($connectMethod == null) ? 43 : $connectMethod.hashCode());
    Object $integrationType = getIntegrationType();
    result = result * PRIME + (($integrationType == null) ? 43 : $integrationType.hashCode());
    Object $dbIp = getDbIp();
    result = result * PRIME + (($dbIp == null) ? 43 : $dbIp.hashCode());
    Object $dbPort = getDbPort();
    result = result * PRIME + (($dbPort == null) ? 43 : $dbPort.hashCode());
    Object $dbName = getDbName();
    result = result * PRIME + (($dbName == null) ? 43 : $dbName.hashCode());
    Object $dbUsername = getDbUsername();
    result = result * PRIME + (($dbUsername == null) ? 43 : $dbUsername.hashCode());
    Object $dbPassword = getDbPassword();
    result = result * PRIME + (($dbPassword == null) ? 43 : $dbPassword.hashCode());
    Object $sql = getSql();
    result = result * PRIME + (($sql == null) ? 43 : $sql.hashCode());
    Object $dbPage = getDbPage();
    result = result * PRIME + (($dbPage == null) ? 43 : $dbPage.hashCode());
    Object $dateFormat = getDateFormat();
    result = result * PRIME + (($dateFormat == null) ? 43 : $dateFormat.hashCode());
    Object $ftpCustomerServerIp = getFtpCustomerServerIp();
    result = result * PRIME + (($ftpCustomerServerIp == null) ? 43 : $ftpCustomerServerIp.hashCode());
    Object $ftpCustomerServerHost = getFtpCustomerServerHost();
    result = result * PRIME + (($ftpCustomerServerHost == null) ? 43 : $ftpCustomerServerHost.hashCode());
    Object $ftpCustomerServerPort = getFtpCustomerServerPort();
    result = result * PRIME + (($ftpCustomerServerPort == null) ? 43 : $ftpCustomerServerPort.hashCode());
    Object $ftpClientHost = getFtpClientHost();
    result = result * PRIME + (($ftpClientHost == null) ? 43 : $ftpClientHost.hashCode());
    Object $ftpClientPort = getFtpClientPort();
    result = result * PRIME + (($ftpClientPort == null) ? 43 : $ftpClientPort.hashCode());
    Object $ftpClientUsername = getFtpClientUsername();
    result = result * PRIME + (($ftpClientUsername == null) ? 43 : $ftpClientUsername.hashCode());
    Object $ftpClientPassword = getFtpClientPassword();
    result = result * PRIME + (($ftpClientPassword == null) ? 43 : $ftpClientPassword.hashCode());
    Object $ftpClientPath = getFtpClientPath();
    result = result * PRIME + (($ftpClientPath == null) ? 43 : $ftpClientPath.hashCode());
    Object $localDir = getLocalDir();
    result = result * PRIME + (($localDir == null) ? 43 : $localDir.hashCode());
    Object $uploadAddress = getUploadAddress();
    result = result * PRIME + (($uploadAddress == null) ? 43 : $uploadAddress.hashCode());
    Object $downloadAddress = getDownloadAddress();
    result = result * PRIME + (($downloadAddress == null) ? 43 : $downloadAddress.hashCode());
    Object $fileExtension = getFileExtension();
    result = result * PRIME + (($fileExtension == null) ? 43 : $fileExtension.hashCode());
    Object $charset = getCharset();
    result = result * PRIME + (($charset == null) ? 43 : $charset.hashCode());
    Object $customFileSplit = getCustomFileSplit();
    result = result * PRIME + (($customFileSplit == null) ? 43 : $customFileSplit.hashCode());
    Object $filePrefix = getFilePrefix();
    result = result * PRIME + (($filePrefix == null) ? 43 : $filePrefix.hashCode());
    Object $skipFirstLine = getSkipFirstLine();
    result = result * PRIME + (($skipFirstLine == null) ? 43 : $skipFirstLine.hashCode());
    Object $ftpServerPort = getFtpServerPort();
    result = result * PRIME + (($ftpServerPort == null) ? 43 : $ftpServerPort.hashCode());
    Object $fieldsList = getFieldsList();
    // A list's hash is built from its elements in order, and each map's hash from its entries, so
    // any change to a stored map changes this term.
    result = result * PRIME + (($fieldsList == null) ? 43 : $fieldsList.hashCode());
    Object $expression = getExpression();
    result = result * PRIME + (($expression == null) ? 43 : $expression.hashCode());
    Object $storeCodeList = getStoreCodeList();
    result = result * PRIME + (($storeCodeList == null) ? 43 : $storeCodeList.hashCode());
    Object $dayOrCycle = getDayOrCycle();
    result = result * PRIME + (($dayOrCycle == null) ? 43 : $dayOrCycle.hashCode());
    Object $executeCycle = getExecuteCycle();
    result = result * PRIME + (($executeCycle == null) ? 43 : $executeCycle.hashCode());
    Object $fileFirstRow = getFileFirstRow();
    result = result * PRIME + (($fileFirstRow == null) ? 43 : $fileFirstRow.hashCode());
    Object $fileColumnNum = getFileColumnNum();
    result = result * PRIME + (($fileColumnNum == null) ? 43 : $fileColumnNum.hashCode());
    Object $filePattern = getFilePattern();
    result = result * PRIME + (($filePattern == null) ? 43 : $filePattern.hashCode());
    Object $fileGetType = getFileGetType();
    result = result * PRIME + (($fileGetType == null) ? 43 : $fileGetType.hashCode());
    Object $heartBeatSendTime = getHeartBeatSendTime();
    // The last field's term is returned directly, so the result is the seed of 1 followed by 46
    // multiply-and-add steps.
    return result * PRIME + (($heartBeatSendTime == null) ? 43 : $heartBeatSendTime.hashCode());
  }

  /**
   * Builds a text form of the pattern ConfigVo(name=value, ...) that lists every field in
   * declaration order, matching the order used by equals and hashCode.
   */
  public String toString() {
    // String concatenation renders a null field as the word null and an empty one as nothing after
    // the equals sign, as in "certificateName=, ". Lists print through their own toString, such as
    // [{k=v}].
    return "ConfigVo(serverModeUrlList=" + getServerModeUrlList() + ", certificateName=" + getCertificateName() + ", keyPass=" + getKeyPass() + ", storePass=" + getStorePass() + ", timeout=" + getTimeout() + ", dataFileKeepingDays=" + getDataFileKeepingDays() + ", customerTag=" + getCustomerTag() + ", dataSource=" + getDataSource() + ", databaseType=" + getDatabaseType() + ", connectMethod=" + getConnectMethod() + ", integrationType=" + getIntegrationType() + ", dbIp=" + getDbIp() + ", dbPort=" + getDbPort() + ", dbName=" + getDbName() + ", dbUsername=" + getDbUsername() + ", dbPassword=" + getDbPassword() + ", sql=" + getSql() + ", dbPage=" + getDbPage() + ", dateFormat=" + getDateFormat() + ", ftpCustomerServerIp=" + getFtpCustomerServerIp() + ", ftpCustomerServerHost=" + getFtpCustomerServerHost() + ", ftpCustomerServerPort=" + getFtpCustomerServerPort() + ", ftpClientHost=" + getFtpClientHost() + ", ftpClientPort=" + getFtpClientPort() + ", ftpClientUsername=" + getFtpClientUsername() + ", ftpClientPassword=" + getFtpClientPassword() + ", ftpClientPath=" + getFtpClientPath() + ", localDir=" + getLocalDir() + ", uploadAddress=" + getUploadAddress() + ", downloadAddress=" + getDownloadAddress() + ", fileExtension=" + getFileExtension() + ", charset=" + getCharset() + ", customFileSplit=" + getCustomFileSplit() + ", filePrefix=" + getFilePrefix() + ", skipFirstLine=" + getSkipFirstLine() + ", ftpServerPort=" + getFtpServerPort() + ", fieldsList=" + getFieldsList() + ", expression=" + getExpression() + ", storeCodeList=" + getStoreCodeList() + ", dayOrCycle=" + getDayOrCycle() + ", executeCycle=" + getExecuteCycle() + ", fileFirstRow=" + getFileFirstRow() + ", fileColumnNum=" + getFileColumnNum() + ", filePattern=" + getFilePattern() + ", fileGetType=" + getFileGetType() + ", heartBeatSendTime=" + getHeartBeatSendTime() + ")";
  }
}
