/*
 * Declares how to get the list of field definitions for a server mode.
 */
package com.calvirio.intsmart.service;

import com.calvirio.intsmart.model.entity.Field;

import java.util.List;

public interface FieldService {

    List<Field> getAllField(String serverMode);


}
