/*
 * Declares how to format a whole file of a given type, and how to turn one split line and its line
 * number into a field map, for a store, task and store-code lookup type.
 */
package com.calvirio.intsmart.service;

import com.calvirio.intsmart.enums.GetStoreCodeTypeEnum;

import java.io.File;
import java.util.Map;

public interface ProcessFileService {

    void formatFile(File file, String fileType, String storeCode,
                    String taskName, GetStoreCodeTypeEnum getStoreType);

    Map<String, Object> formatItem(String[] line, int lineNum, String storeCode,
                                   String taskName, GetStoreCodeTypeEnum storeType);

}
