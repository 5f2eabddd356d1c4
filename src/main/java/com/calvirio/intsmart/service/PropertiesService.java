package com.calvirio.intsmart.service;

import com.calvirio.cdi.properties.CdiProperties;

/**
 * @description An interface about prop service. Dealing with prop.
 */
public interface PropertiesService {

    /**
     * Structures the datasource of a task that reads from a client database.
     * @param taskForm
     */
    void structureTaskDatasource(CdiProperties.Task taskForm);

}
