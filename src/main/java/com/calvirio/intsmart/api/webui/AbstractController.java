/*
 * Base for web controllers that run each request as a validator followed by a routine, optionally
 * followed by a configuration reload and a write of the shared configuration to the cdi file. The
 * save helpers take a handler that builds a SaveProperties bundle and apply it to the
 * CdiProperties object held by the server context that InitializeContext exposes. Task and system
 * changes first stop matching scheduler jobs. The reload methods rebuild the server context, stop
 * the CDI server when its switch is on, rebuild the client handler executor, and start the server
 * again. Changes made by the save helpers stay in memory until writeProperties runs.
 */
package com.calvirio.intsmart.api.webui;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.calvirio.cdi.common.ReloadTypeEnum;
import com.calvirio.cdi.config.SpringBeanConfig;
import com.calvirio.cdi.properties.CdiProperties;
import com.calvirio.cdi.service.StoreService;
import com.calvirio.cdi.util.ReadConfig;
import com.calvirio.cdi.util.Utils;
import com.calvirio.intsmart.api.ShopWebApiResponse;
import com.calvirio.intsmart.api.vo.CdiSystemVo;
import com.calvirio.intsmart.api.vo.CertificateVo;
import com.calvirio.intsmart.centre.InitializeContext;
import com.calvirio.intsmart.configuration.IntegrationUrlProperties;
import com.calvirio.intsmart.configuration.IntsmartProperties;
import com.calvirio.intsmart.configuration.LoginProperties;
import com.calvirio.intsmart.enums.ShopWebApiResultCodeEnum;
import com.calvirio.intsmart.enums.TaskStatusEnum;
import com.calvirio.intsmart.exception.ApiException;
import com.calvirio.intsmart.executor.ClientHandlerExecutor;
import com.calvirio.intsmart.scheduler.JobExcuteScheduler;
import com.calvirio.intsmart.service.DatabaseLinkService;
import com.calvirio.intsmart.service.FieldService;
import com.calvirio.intsmart.service.PropertiesService;
import com.calvirio.intsmart.util.DBUtil;
import com.calvirio.intsmart.util.PropertiesUtil;

import java.io.File;
import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.configuration.ConfigurationException;
import org.apache.commons.configuration.PropertiesConfiguration;
import org.apache.ftpserver.FtpServerConfigurationException;
import org.apache.ftpserver.ftplet.FtpException;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.quartz.SchedulerException;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.core.io.ClassPathResource;

/**
 * Subclasses get every dependency below by field injection and reach the shared configuration only
 * through initializeContext.getServerContext().
 */
public abstract class AbstractController {
	
    private static final Logger log = LogManager.getLogger(AbstractController.class);

    @Autowired
    protected LoginProperties loginProperties;
    @Autowired
    protected InitializeContext initializeContext;
    @Autowired
    protected HttpServletRequest httpRequest;
    @Autowired
    protected HttpServletResponse httpResponse;

    @Autowired
    protected IntegrationUrlProperties integrationUrlProperties;
    
    /**
     * Bound from the cdi.workerNum property when the bean is created; the expression gives no
     * default value.
     */
    @Value("${cdi.workerNum}")
    protected int senderWorkerNum;

    @Autowired
    protected DatabaseLinkService databaseLinkService;
    @Autowired
    protected PropertiesService propertiesService;
    @Autowired
    protected FieldService fieldService;
    /**
     * Unlike the other fields this one has package access, so only subclasses in this package can
     * use it.
     */
    @Autowired
    StoreService storeService;
    @Autowired
    protected SpringBeanConfig springBeanConfig;

    @Autowired
    protected DBUtil dbUtil;

    @Autowired
    protected IntsmartProperties intsmartProperties;

    /**
     * api业务处理接口
     */
    public interface APIRoutine {
        /**
         * Produces the response body that handle returns; any exception it throws leaves handle
         * before any reload or write.
         */
        Object execute() throws Exception;
    }

    /**
     * api参数校验接口
     */
    public interface ArgumentsValidator {
        /**
         * Runs before the routine; throwing here means the routine never runs.
         */
        void validator() throws Exception;
    }

    /**
     * api操作属性文件处理接口
     */
    public interface PropertiesReload {
        /**
         * Called after the routine in the three-argument handle, and called a second time if field
         * mapping fails.
         */
        void reload() throws Exception;
    }


    /**
     * 属性
     */
    public interface SavePropertiesHandler {
        /**
         * Builds the bundle that one of the Save methods applies; exceptions propagate unchanged.
         */
        SaveProperties handle() throws Exception;
    }

    /**
     * Inner non-static class, so creating one needs an enclosing controller instance. Fields that
     * the chosen constructor does not set stay null, and each Save method reads only its own
     * fields: certificateVo, cdiSystemForm, taskForm with type, or taskName with type.
     */
    public class SaveProperties {
        private CdiSystemVo cdiSystemForm;
        private CertificateVo certificateVo;
        private CdiProperties.Task taskForm;
        private String taskName;
        private String type;

        public SaveProperties(CertificateVo certificateVo) {
            this.certificateVo = certificateVo;
        }

        public SaveProperties(CdiSystemVo cdiSystemForm) {
            this.cdiSystemForm = cdiSystemForm;
        }

        /**
         * For SaveTaskProperties with type "add".
         */
        public SaveProperties(CdiProperties.Task taskForm, String type) {
            this.taskForm = taskForm;
            this.type = type;
        }

        /**
         * For SaveTaskProperties with type "delete", where only the name is needed.
         */
        public SaveProperties(String taskName, String type) {
            this.taskName = taskName;
            this.type = type;
        }

        public SaveProperties(CdiSystemVo cdiSystemForm, CertificateVo certificateVo, CdiProperties.Task taskForm,
                              String taskName, String type) {
            this.cdiSystemForm = cdiSystemForm;
            this.certificateVo = certificateVo;
            this.taskForm = taskForm;
            this.taskName = taskName;
            this.type = type;
        }

        public CdiSystemVo getCdiSystemForm() {
            return cdiSystemForm;
        }

        public CertificateVo getCertificateVo() {
            return certificateVo;
        }

        public CdiProperties.Task getTaskForm() {
            return taskForm;
        }

        public String getTaskName() {
            return taskName;
        }

        public String getType() {
            return type;
        }
    }

    /**
     * api业务处理过程
     */
    protected Object handle(ArgumentsValidator validator, APIRoutine routine) throws Exception {
        return this.validatorAndRoutine(validator, routine);
    }

    /**
     * The steps run in this order: validate, routine, reload, then persist. Exceptions from the
     * validator or the routine propagate unmapped because they happen outside the try. FTP and IO
     * failures from the reload become I_FTP_PORT_IS_BIND, and the configuration file is not
     * written.
     */
    protected Object handle(ArgumentsValidator validator, APIRoutine routine,
                         PropertiesReload reload) throws Exception {
        Object result = this.validatorAndRoutine(validator, routine);
        try {
            reload.reload();
            this.writeProperties();
            return result;
        } catch (FtpServerConfigurationException | FtpException | IOException e) {
            log.error("ftp/sftp server create failed : {}", e.getMessage(), e);
            throw new ApiException(ShopWebApiResultCodeEnum.I_FTP_PORT_IS_BIND);
        } catch (IllegalStateException | IllegalArgumentException e) {
            log.error("Field mapping configuration failed: {}", e.getMessage(), e);
            // Rebuilds the configuration from the file named cdi beside length.properties and puts
            // it into the server context. This replaces the object the routine changed, and the
            // second reload then runs on it. If that reload throws, its exception escapes instead
            // of I_UPDATE_TASK_FAILED.
            String cdiNewProperties = ReadConfig
                    .read(new File(new PropertiesConfiguration("length.properties").getFile().getParent(), "cdi"));
            CdiProperties cdiPropertiesCopy = Utils.stringToItem(cdiNewProperties, CdiProperties.class);
            this.initializeContext.getServerContext().setCdiProperties(cdiPropertiesCopy);
            reload.reload();
            throw new ApiException(ShopWebApiResultCodeEnum.I_UPDATE_TASK_FAILED, e.getMessage());
        }

    }

    /**
     * api参数校验
     */
    private Object validatorAndRoutine(ArgumentsValidator validator, APIRoutine routine) throws Exception {
        validator.validator();
        return routine.execute();
    }

    /**
     * 处理证书
     */
    protected Object SaveCertificateProperties(SavePropertiesHandler handler)throws Exception {
            SaveProperties saveProperties = handler.handle();
            ClassPathResource cdiResource = new ClassPathResource("cdi");
            if ("ADD".equals(saveProperties.certificateVo.getType())) {
                try {
                    String path = cdiResource.getFile().getParentFile().getAbsolutePath();
                    // The file is named customerCode-originalFilename; for example, customer "C01"
                    // uploading "a.pem" gives "C01-a.pem".
                    File cert = fileInside(path, saveProperties.certificateVo.getCustomerCode() + "-"
                            + saveProperties.certificateVo.getCertificate().getOriginalFilename());
                    saveProperties.certificateVo.getCertificate().transferTo(cert);

                    try {
                        // Runs after the file is written, so a JSON failure here leaves the
                        // uploaded file on disk.
                        PropertiesUtil.setPropertiesMap(saveProperties.certificateVo, initializeContext.getServerContext().getCdiProperties());
                    } catch (JsonProcessingException e) {
                        log.error("parse cdiSystem data error ： {}", e.getMessage(), e);
                        throw new ApiException(ShopWebApiResultCodeEnum.I_UPLOAD_CERTIFICATE_FAILED);
                    }
                    return new ShopWebApiResponse(ShopWebApiResultCodeEnum.SUCCEED);
                } catch (IOException e) {
                    log.error(e.getMessage(), e);
                    throw new ApiException(ShopWebApiResultCodeEnum.I_UPLOAD_CERTIFICATE_FAILED);
                }
            } else if ("UPDATE".equals(saveProperties.certificateVo.getType())) {
                try {
                    PropertiesUtil.setPropertiesMap(saveProperties.certificateVo, initializeContext.getServerContext().getCdiProperties());
                } catch (Exception e) {
                    log.error(e.getMessage(), e);
                    throw new ApiException(ShopWebApiResultCodeEnum.I_UPDATE_CERTIFICATE_FAILED);
                }
                return new ShopWebApiResponse(ShopWebApiResultCodeEnum.SUCCEED);
            } else {
                // Delete branch: the file name is built from the stored certificate name rather
                // than an upload, and the map entry is removed before the file is touched.
                File cert ;
                try {
                    String path = cdiResource.getFile().getParentFile().getAbsolutePath();
                    cert = fileInside(path, saveProperties.certificateVo.getCustomerCode() + "-"
                            + saveProperties.certificateVo.getCertificateName());
                    initializeContext.getServerContext().getCdiProperties().getCdiSystem().getCertificateMap().remove(saveProperties.getCertificateVo().getCustomerCode());
                } catch (Exception e) {
                    log.error(e.getMessage(), e);
                    throw new ApiException(ShopWebApiResultCodeEnum.I_DELETE_CERTIFICATE_FAILED);
                }
                // A missing file still counts as success. A failed delete throws after the map
                // entry is already gone.
                if (cert.exists()) {
                    if (!cert.delete()) {
                        throw new ApiException(ShopWebApiResultCodeEnum.I_DELETE_CERTIFICATE_FAILED);
                    }
                }

                return new ShopWebApiResponse(ShopWebApiResultCodeEnum.SUCCEED);
            }
    }

    /**
     * Canonicalises both paths and accepts the name only if it resolves strictly below dir. With
     * dir /app/conf, the name "C01-/../../x" resolves to /app/x and is rejected. A name that
     * resolves to dir itself is also rejected. Path.startsWith compares whole name elements, so
     * /app/confX does not count as inside /app/conf.
     */
    private static File fileInside(String dir, String name) throws IOException {
        File base = new File(dir).getCanonicalFile();
        File file = new File(base, name).getCanonicalFile();
        if (file.equals(base) || !file.toPath().startsWith(base.toPath())) {
            throw new IOException("Invalid certificate file name: " + name);
        }
        return file;
    }

    /**
     * 处理系统配置
     */
    protected Object SaveCdiSystemProperties(SavePropertiesHandler handler) throws Exception {
        SaveProperties saveProperties = handler.handle();
        // Runs outside the try, so its exceptions propagate as they are instead of becoming
        // I_CHANGE_INTEGRATION_FAILED.
        Map<String, Object> map
                = PropertiesUtil.setPropertiesMap(saveProperties.cdiSystemForm, initializeContext.getServerContext().getCdiProperties());
        try {
            // Every task whose job reports the normal status is stopped before the file is
            // written. A task whose stop returns false stays running and is not marked, and the
            // loop goes on.
            for (CdiProperties.Task task : initializeContext.getServerContext().getCdiProperties().getTask()) {
                if (TaskStatusEnum.STATE_NORMAL.getName().equalsIgnoreCase(JobExcuteScheduler.getClientIntegrationJobStatus(task.getTaskName()))) {
                    if (JobExcuteScheduler.stopClientIntegrationJob(task.getTaskName())) {
                        PropertiesUtil.stopTask(task.getTaskName(), initializeContext.getServerContext());
                    }
                }
            }

            this.writeProperties();
            return map;
        } catch (Exception e) {
            log.error("The integration is running, stop failed by change integration : {}", e.getMessage(), e);
            throw new ApiException(ShopWebApiResultCodeEnum.I_CHANGE_INTEGRATION_FAILED);
        }
    }


    /**
     * 处理任务配置
     */
    protected Object SaveTaskProperties(SavePropertiesHandler handler) throws Exception {
        SaveProperties saveProperties = handler.handle();
        Map<String, Object> map = new LinkedHashMap<>();
        switch (saveProperties.type) {
            case "add":
                try {
                    map = PropertiesUtil.setPropertiesMap(saveProperties.taskForm, initializeContext.getServerContext().getCdiProperties());
                    // Runs only after setPropertiesMap succeeded, so the task's status flag is
                    // adjusted in the updated configuration.
                    addTask(saveProperties.taskForm);
                } catch (JsonProcessingException e) {
                    log.error("parse cdiSystem data error ： {}", e.getMessage(), e);
                    throw new ApiException(ShopWebApiResultCodeEnum.I_ADD_INTEGRATION_FAILED);
                }
                break;
            case "delete":
                deleteTask(map, saveProperties.taskName);
                break;
            default:
        }
        return map;
    }

    /**
     * When the job is running, every configured task with this name gets integrationStatus false,
     * whether or not the stop succeeded.
     */
    private void addTask(CdiProperties.Task taskForm) throws SchedulerException {
        if (TaskStatusEnum.STATE_NORMAL.getName().equalsIgnoreCase(JobExcuteScheduler.getClientIntegrationJobStatus(taskForm.getTaskName()))) {
            if (JobExcuteScheduler.stopClientIntegrationJob(taskForm.getTaskName())) {
                List<CdiProperties.Task> task = initializeContext.getServerContext().getCdiProperties().getTask();
                for (CdiProperties.Task c : task) {
                    if (c.getTaskName().equals(taskForm.getTaskName())) {
                        c.setIntegrationStatus(false);
                    }
                }
            } else {
                List<CdiProperties.Task> task = initializeContext.getServerContext().getCdiProperties().getTask();
                for (CdiProperties.Task c : task) {
                    if (c.getTaskName().equals(taskForm.getTaskName())) {
                        c.setIntegrationStatus(false);
                    }
                }
            }
        }

        // The status is queried again, so after a successful stop it reflects the new state. A job
        // with no status is also marked not integrating, and any other status leaves the flags
        // alone.
        if (TaskStatusEnum.STATE_NONE.getName().equalsIgnoreCase(JobExcuteScheduler.getClientIntegrationJobStatus(taskForm.getTaskName()))) {
            List<CdiProperties.Task> task = initializeContext.getServerContext().getCdiProperties().getTask();
            for (CdiProperties.Task c : task) {
                if (c.getTaskName().equals(taskForm.getTaskName())) {
                    c.setIntegrationStatus(false);
                }
            }
        }
    }

    /**
     * Fills the caller's map with what deletedPropertiesTask returns. The task must exist in
     * taskMap. A running job must stop first, or the delete fails. A job with no status is removed
     * without stopping. Any other status removes nothing, raises no error, and leaves the map
     * empty.
     */
    private void deleteTask(Map<String, Object> map, String taskName) {
        try {
            if (!initializeContext.getServerContext().getTaskMap().containsKey(taskName)) {
                log.warn("taskName : {} job is not exist", taskName);
                throw new ApiException(ShopWebApiResultCodeEnum.I_DELETE_INTEGRATION_TASK_FAILED);
            }

            if (TaskStatusEnum.STATE_NORMAL.getName().equalsIgnoreCase(JobExcuteScheduler.getClientIntegrationJobStatus(taskName))) {
                if (JobExcuteScheduler.stopClientIntegrationJob(taskName)) {
                    initializeContext.getServerContext().getTaskMap().get(taskName).setIntegrationStatus(false);
                    map.putAll(PropertiesUtil.deletedPropertiesTask(taskName, initializeContext.getServerContext().getCdiProperties()));
                } else {
                    throw new ApiException(ShopWebApiResultCodeEnum.I_DELETE_INTEGRATION_TASK_FAILED);
                }
            } else if (TaskStatusEnum.STATE_NONE.getName().equalsIgnoreCase(JobExcuteScheduler.getClientIntegrationJobStatus(taskName))) {
                initializeContext.getServerContext().getTaskMap().get(taskName).setIntegrationStatus(false);
                map.putAll(PropertiesUtil.deletedPropertiesTask(taskName, initializeContext.getServerContext().getCdiProperties()));
            }
        } catch (SchedulerException e) {
            log.error("The taskName {} job is running, stop failed ", taskName, e);
            throw new ApiException(ShopWebApiResultCodeEnum.I_DELETE_INTEGRATION_TASK_FAILED);
        } catch (JsonProcessingException e) {
            log.error("parse task data error : {}", e.getMessage(), e);
            throw new ApiException(ShopWebApiResultCodeEnum.I_CHANGE_INTEGRATION_FAILED);
        }

    }


    /**
     * 处理任务结构
     */
    protected void structureTask(CdiProperties.Task taskForm) throws Exception {
        // Delegates entirely to PropertiesService, which receives the task form unchanged.
        propertiesService.structureTaskDatasource(taskForm);
    }

    /**
     * 写入cdi配置文件
     */
    protected void writeProperties() throws Exception {
        try {
            // Serialises the whole in-memory configuration, so every unsaved change from earlier
            // helpers is written together.
            ReadConfig.write(Utils.toJson(initializeContext.getServerContext().getCdiProperties(), true));
        } catch (IOException | ConfigurationException e) {
            log.error("cdiSystem data write cdi file error : {}", e.getMessage(), e);
            throw new ApiException(ShopWebApiResultCodeEnum.I_CHANGE_INTEGRATION_FAILED);
        }
    }

    /**
     * 重载(系统重启或停止)
     */
    protected void reload(ReloadTypeEnum reloadTypeEnum, String taskName) throws Exception {
        // The context is reloaded first so the executor rebuild and server restart see the new
        // configuration. The server is stopped before the executor is rebuilt and started after
        // it, and only when the CDI switch is on after the reload.
        initializeContext.getServerContext().reload(initializeContext.getServerContext().getCdiProperties(), reloadTypeEnum, taskName);
        if (initializeContext.getServerContext().isCdiSwitch()) {
            initializeContext.getInitializeCDIServer().getCdiServer().stop();
        }
        ClientHandlerExecutor.reloadClientHandlerExecutor(initializeContext);
        if (initializeContext.getServerContext().isCdiSwitch()) {
            initializeContext.getInitializeCDIServer().start();
        }
    }

    /**
     * Always performs a SYSTEM reload with no task name, then adjusts the certificate client map.
     * "ADD" rebuilds the entry for the customer, "DELETE" removes it, and other types such as
     * "UPDATE" leave the map as the reload left it.
     */
    protected void reloadBean(String customerCode, String type) throws Exception {
        initializeContext.getServerContext().reload(initializeContext.getServerContext().getCdiProperties(), ReloadTypeEnum.SYSTEM, null);
        if ("ADD".equals(type)) {
            initializeContext.getServerContext().reloadCerClientWrapMap(customerCode);
        } else if ("DELETE".equals(type)) {
            initializeContext.getServerContext().getOkHttpsCertClientWrapMap().remove(customerCode);
        }
        // The same stop, rebuild and start sequence as reload, so the executor picks up the
        // changed certificate clients.
        if (initializeContext.getServerContext().isCdiSwitch()) {
            initializeContext.getInitializeCDIServer().getCdiServer().stop();
        }
        ClientHandlerExecutor.reloadClientHandlerExecutor(initializeContext);
        if (initializeContext.getServerContext().isCdiSwitch()) {
            initializeContext.getInitializeCDIServer().start();
        }
    }
}
