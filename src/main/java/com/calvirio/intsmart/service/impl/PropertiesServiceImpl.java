package com.calvirio.intsmart.service.impl;

import com.calvirio.cdi.core.IntegrationMode;
import com.calvirio.cdi.properties.CdiProperties;
import com.calvirio.intsmart.service.PropertiesService;
import com.calvirio.intsmart.util.DBUtil;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * @description Implementation class.
 */
@Service
public class PropertiesServiceImpl implements PropertiesService {

    @Autowired
    private DBUtil dbUtil;

    /**
     * Structures the datasource of a task that reads from a client database.
     *
     * @param taskForm
     */
    @Override
    public void structureTaskDatasource(CdiProperties.Task taskForm) {
        // Only client database tasks have a datasource to structure.
        if (IntegrationMode.CLIENT_DATABASE.getName().equalsIgnoreCase(taskForm.getIntegrationMode())) {
            // The mode comparison ignores case, and a null mode does not match, so the task is
            // left as it is.
            dbUtil.structureTaskDatasource(taskForm);
        }
    }
}
