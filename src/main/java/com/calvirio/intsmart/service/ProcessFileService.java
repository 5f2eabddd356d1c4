package com.calvirio.intsmart.service;

import com.calvirio.intsmart.enums.GetStoreCodeTypeEnum;

import java.io.File;
import java.util.Map;

public interface ProcessFileService {

    void formatFile(File file, String customerCode, String storeCode,
                    String taskName, GetStoreCodeTypeEnum type);

    Map<String, Object> formatItem(String[] properties, int value, String customerCode,
                                   String storeCode, GetStoreCodeTypeEnum type);

}
