/*
 * Loads the field definitions for a server mode from a bundled properties-style resource and turns
 * each usable line into a Field. The mode name picks the resource, and the first two modes read
 * the same file.
 */
package com.calvirio.intsmart.service.impl;

import com.calvirio.cdi.core.ServerMode;
import com.calvirio.intsmart.model.entity.Field;
import com.calvirio.intsmart.service.FieldService;
import com.calvirio.intsmart.util.FileUtil;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.stereotype.Service;

@Service
public class FieldServiceImpl implements FieldService {

    private static final Logger log = LogManager.getLogger(FieldServiceImpl.class);


    @Override
    public List<Field> getAllField(String serverMode) {
        InputStream inputStream = null;


        // Mode names are compared exactly, including case.
        if (serverMode.equals(ServerMode.PRISMART.getName())) {
            inputStream = this.getClass().getResourceAsStream("/config/prismart-1.0.0-rc1.properties");
        } else if (serverMode.equals(ServerMode.SHOPWEB.getName())) {
            inputStream = this.getClass().getResourceAsStream("/config/prismart-1.0.0-rc1.properties");
        } else if (serverMode.equals(ServerMode.PRISMART220RC6.getName())) {
            inputStream = this.getClass().getResourceAsStream("/config/prismart-2.2.0-rc6.properties");
        }

        List<String> lines = FileUtil.readFile(inputStream, "UTF-8");
        List<Field> result = new ArrayList<>();
        for (String s : lines) {
            // Skips empty lines and any line that contains "#" anywhere, not only lines that start
            // with it.
            if (s != null && !"".equals(s) && !s.contains("#")) {
                // Each line has the form name=type|remark. For example, sku=string|item code gives
                // name sku, type string, remark "item code" and nameAndType "sku(string|item
                // code)".
                String key = s.split("=")[0];
                String value = s.split("=")[1];
                Field mf = new Field();
                mf.setName(key);
                String[] parts = value.split("\\|");
                mf.setType(parts[0]);
                mf.setNameAndType(String.format("%s(%s)", key, value));
                mf.setRemark(parts[1]);
                result.add(mf);
            }
        }
        return result;
    }
}
