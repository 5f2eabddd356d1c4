/*
 * Reads key/value settings from properties sources, edits an in-memory CdiProperties model and
 * returns it as an ordered map, and applies MVEL expressions to row maps. The setPropertiesMap
 * overloads, deletedPropertiesTask, startTask and stopTask change the CdiProperties object passed
 * in, or the one held by the server context. Each then round-trips it through JSON text into a
 * LinkedHashMap, so the caller gets both the changed object and a map keyed in serialized field
 * order. The MVEL helpers evaluate an expression with a row map as its variables and merge the
 * returned map back into that row.
 */
package com.calvirio.intsmart.util;

import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.calvirio.cdi.core.GenericCdiServerContext;
import com.calvirio.cdi.properties.CdiProperties;
import com.calvirio.intsmart.api.vo.CdiSystemVo;
import com.calvirio.intsmart.api.vo.CertificateVo;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.stream.Collectors;

import org.apache.commons.configuration.ConfigurationException;
import org.apache.commons.configuration.PropertiesConfiguration;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.mvel2.MVEL;
import org.springframework.beans.BeanUtils;

public class PropertiesUtil {

    private static final Logger log = LogManager.getLogger(PropertiesUtil.class);

    /**
     * Opens the configuration at filePath on every call; a missing key or a load failure both
     * yield defaultValue, and a found value is returned as its toString, so a list-valued property
     * comes back as its string form.
     */
    public static Object getProperty(String filePath, String key, String defaultValue) {
        String value = null;
        try {
            PropertiesConfiguration config = new PropertiesConfiguration(filePath);
            Object property = config.getProperty(key);
            value = property != null ? property.toString() : defaultValue;
        }catch (ConfigurationException e) {
            value = defaultValue;
        }

        return value;
    }

    /**
     * Returns the raw property object, or null when the key is absent, and logs a load failure
     * instead of substituting a default, returning null in that case.
     */
    public static Object getProperty(String filePath, String key) {
        Object value = null;
        try {
            PropertiesConfiguration config = new PropertiesConfiguration(filePath);
            value = config.getProperty(key);
        }catch (ConfigurationException e) {
            log.error(e.getMessage(), e);
        }

        return value;
    }

    /**
     * Copies every string key of the loaded Properties into a HashMap, so key order is not kept;
     * after a failed load the map holds whatever was read before the error.
     */
    public static Map<String, Object> getAllProperties(InputStream inputStream) {
        Properties prop = readFile(inputStream);
        Map<String, Object> map = new HashMap<String, Object>();
        for (String key : prop.stringPropertyNames()) {
            map.put(key, prop.getProperty(key));
        }

        return map;
    }

    /**
     * Closing the buffer also closes the caller's stream; load errors are logged and swallowed, so
     * a failed read looks like a short or empty file.
     */
    private static Properties readFile(InputStream inputStream) {
        Properties prop = new Properties();
        InputStream in = null;
        try {
            in = new BufferedInputStream(inputStream);
            prop.load(in);
        } catch (Exception e) {
            log.error(e.getMessage(), e);

        } finally {
            try {
                in.close();
            } catch (IOException e) {
                log.error(e.getMessage(), e);
            }

        }

        return prop;
    }


    /**
     * BeanUtils.copyProperties overwrites same-named properties, so the certificate map is saved
     * first and set back after the copy. Only the cdiSystem section is serialized and returned,
     * not the whole CdiProperties.
     */
    public static LinkedHashMap<String, Object> setPropertiesMap(CdiSystemVo form, CdiProperties cdiProperties) throws JsonProcessingException {
        Map<String, CdiProperties.Certificate> certificateMap = cdiProperties.getCdiSystem().getCertificateMap();
        BeanUtils.copyProperties(form, cdiProperties.getCdiSystem());
        cdiProperties.getCdiSystem().setCertificateMap(certificateMap);

        // Feature.OrderedField makes fastjson fill the map in the order keys appear in the JSON
        // text rather than in hash order.
        return JSONObject.parseObject(JsonUtils.toJsonString(cdiProperties.getCdiSystem()), LinkedHashMap.class, Feature.OrderedField);


    }

    /**
     * Stores the certificate under the form's customer code, creating the map when none exists; an
     * existing entry with that code is replaced by a fresh Certificate built only from the form.
     */
    public static LinkedHashMap<String, Object> setPropertiesMap(CertificateVo form, CdiProperties cdiProperties) throws JsonProcessingException {
        if (cdiProperties.getCdiSystem().getCertificateMap() == null) {
            Map<String, CdiProperties.Certificate> map = new HashMap<>();
            CdiProperties.Certificate certificate = new CdiProperties.Certificate();
            BeanUtils.copyProperties(form, certificate);
            map.put(form.getCustomerCode(), certificate);
            cdiProperties.getCdiSystem().setCertificateMap(map);
        } else {
            Map<String, CdiProperties.Certificate> certificateMap = cdiProperties.getCdiSystem().getCertificateMap();
            CdiProperties.Certificate certificate = new CdiProperties.Certificate();
            BeanUtils.copyProperties(form, certificate);
            certificateMap.put(form.getCustomerCode(), certificate);
        }
        return JSONObject.parseObject(JsonUtils.toJsonString(cdiProperties), LinkedHashMap.class, Feature.OrderedField);
    }

    /**
     * Updates every task whose name equals the form's, or appends a new task when none matches;
     * flag is an AtomicBoolean so the lambda can clear it on a match.
     */
    public static LinkedHashMap<String, Object> setPropertiesMap(CdiProperties.Task form, CdiProperties cdiProperties) throws JsonProcessingException {
        AtomicBoolean flag = new AtomicBoolean(true);
        cdiProperties.getTask().forEach(task -> {
            if (task.getTaskName().equals(form.getTaskName())) {
                // Builds a SQL prefix ending in "<column> =": with customer column shop_no,
                // "select * from goods" becomes "select * from goods where shop_no =", and "select
                // * from goods where a=1" becomes "select * from goods where a=1 and shop_no =".
                // The checks are case-insensitive substring tests, and SQL without "select" is
                // used as is.
                if ("client.database".equals(form.getIntegrationMode())){
                    // Collectors.toMap throws IllegalStateException if two fields share a calvirio
                    // name.
                    Map<String, String> fieldMap = form.getFields().stream().collect(Collectors.toMap(CdiProperties.Field::getCalvirio, CdiProperties.Field::getCustomer));
                    if (fieldMap.containsKey("storeCode")) {
                        String sqlCondition;
                        if (form.getDatasource().getDatabaseSql().trim().toLowerCase().contains("select")){
                            if (form.getDatasource().getDatabaseSql().trim().toLowerCase().contains("where")){
                                sqlCondition = String.format("%s and %s =",
                                        form.getDatasource().getDatabaseSql().trim(), fieldMap.get("storeCode"));
                            }else {
                                sqlCondition = String.format("%s where %s =",
                                        form.getDatasource().getDatabaseSql().trim(), fieldMap.get("storeCode"));
                            }
                        }else {
                            sqlCondition = form.getDatasource().getDatabaseSql().trim();
                        }
                        form.getDatasource().setDatabaseSqlCondition(sqlCondition);
                    }
                }

                // Runs after the condition is set on the form, so databaseSqlCondition reaches the
                // task; the copy is shallow, so the datasource object is shared.
                BeanUtils.copyProperties(form, task);
                flag.set(false);
            }
        });
        if (flag.get()) {
            CdiProperties.Task task = new CdiProperties.Task();
            if ("client.database".equals(form.getIntegrationMode())){
                Map<String, String> map = form.getFields().stream().collect(Collectors.toMap(CdiProperties.Field::getCalvirio, CdiProperties.Field::getCustomer));
                if (map.containsKey("storeCode")) {
                    String sqlCondition;
                    if (form.getDatasource().getDatabaseSql().trim().toLowerCase().contains("select")){
                        if (form.getDatasource().getDatabaseSql().trim().toLowerCase().contains("where")){
                            sqlCondition = String.format("%s and %s =",
                                    form.getDatasource().getDatabaseSql().trim(), map.get("storeCode"));
                        }else {
                            sqlCondition = String.format("%s where %s =",
                                    form.getDatasource().getDatabaseSql().trim(), map.get("storeCode"));
                        }
                    }else {
                        sqlCondition = form.getDatasource().getDatabaseSql().trim();
                    }
                    form.getDatasource().setDatabaseSqlCondition(sqlCondition);
                }

            }
            BeanUtils.copyProperties(form, task);
            cdiProperties.getTask().add(task);
        }
        return JSONObject.parseObject(JsonUtils.toJsonString(cdiProperties), LinkedHashMap.class, Feature.OrderedField);
    }

    /**
     * Removes every task with the given name; an unknown name leaves the list unchanged.
     */
    public static LinkedHashMap<String, Object> deletedPropertiesTask(String taskName, CdiProperties cdiProperties) throws JsonProcessingException {
        cdiProperties.getTask().removeIf(task -> task.getTaskName().equals(taskName));
        return JSONObject.parseObject(JsonUtils.toJsonString(cdiProperties), LinkedHashMap.class, Feature.OrderedField);
    }

    /**
     * Sets integrationStatus both on each matching model task and on the runtime entry in the
     * server context's task map, which must hold an entry for taskName.
     */
    public static LinkedHashMap<String, Object> startTask(String taskName, GenericCdiServerContext serverContext) throws JsonProcessingException {
        serverContext.getCdiProperties().getTask().forEach(task -> {
            if (task.getTaskName().equals(taskName)) {
                task.setIntegrationStatus(true);
            }
        });
        serverContext.getTaskMap().get(taskName).setIntegrationStatus(true);

        return JSONObject.parseObject(JsonUtils.toJsonString(serverContext.getCdiProperties()), LinkedHashMap.class, Feature.OrderedField);
    }

    /**
     * Mirror of startTask that clears integrationStatus in both places.
     */
    public static LinkedHashMap<String, Object> stopTask(String taskName, GenericCdiServerContext serverContext) throws JsonProcessingException {
        serverContext.getCdiProperties().getTask().forEach(task -> {
            if (task.getTaskName().equals(taskName)) {
                task.setIntegrationStatus(false);
            }
        });
        serverContext.getTaskMap().get(taskName).setIntegrationStatus(false);

        return JSONObject.parseObject(JsonUtils.toJsonString(serverContext.getCdiProperties()), LinkedHashMap.class, Feature.OrderedField);
    }

    /**
     * Keeps input order; for "a:b:c" only b is stored, a repeated key overwrites the earlier
     * value, and an element without a colon throws ArrayIndexOutOfBoundsException.
     */
    public static Map<String, String> parseStringMap(String[] elements) {
        Map<String, String> map = new LinkedHashMap<String, String>();
        if (elements == null || elements.length == 0) return map;
        for (String e : elements) {
            String[] sps = e.split(":");
            map.put(sps[0], sps[1]);
        }
        return map;
    }

    /**
     * Rows are changed in place and the same list is returned. The expression must return a
     * HashMap; an evaluation error, a null or another result type is logged and that row is left
     * unchanged while the loop continues.
     */
    public static List<HashMap<String, Object>> mvelProcessList(
            String expression, List<HashMap<String, Object>> goodsList) {
        for (HashMap<String, Object> map : goodsList) {
            try {
                HashMap<String, Object> result = (HashMap<String, Object>) MVEL.eval(expression, map);
                map.putAll(result);
            } catch (Exception e) {
                log.error("oldMap : {}", map);
                log.error("MVEL process data error：", e);
            }
        }
        return goodsList;
    }

    public static Map<String, Object> mvelProcess(
            String expression, Map<String, Object> map) {
        try {
            HashMap<String, Object> result = (HashMap<String, Object>) MVEL.eval(expression, map);
            // A false value anywhere in the result aborts the merge: the exception is caught
            // below, logged, and the map is returned without the result's entries.
            if (result.containsValue(false)) {
                throw new Exception("please judge the price field is or not empty in the mvel");
            }
            map.putAll(result);
        } catch (Exception e) {
            log.error("oldMap : {}", map);
            log.error("MVEL process data error：{}", e.getMessage(), e);
        }
        return map;
    }

    /**
     * Accepts kilogram spellings ignoring case and surrounding whitespace, including Chinese forms
     * for kilogram and 1000 grams; " KG " gives true, while "g" or null gives false.
     */
    public static boolean isKg(Object obj) {
        if (obj != null) {
            String unit = obj.toString().trim();
            return unit.equalsIgnoreCase("kg") || unit.equalsIgnoreCase("KG") || unit.equalsIgnoreCase("1kg") || unit.equalsIgnoreCase("1KG")
                    || unit.equalsIgnoreCase("1000g") || unit.equalsIgnoreCase("1000克") || unit.equalsIgnoreCase("千克") || unit.equalsIgnoreCase("公斤");
        }
        return false;
    }

    /**
     * Runs testMvelProcessList on a one-row sample list.
     */
    public static void main(String[] args) {
        HashMap<String, Object> row = new HashMap<String, Object>();
        row.put("date", "2025-02-13T14:23:15");
        List<HashMap<String, Object>> list = new ArrayList<>();
        list.add(row);
        String expression = " p1 = p1.replace(\"1\", \"\");\nprice_1 = p1;\nreturn [\"p1\":p1,\"price_1\":price_1];";
        testMvelProcessList(expression, list);
    }

    /**
     * Same per-row evaluation and merge as mvelProcessList, but logs each row before and after and
     * returns nothing.
     */
    public static void testMvelProcessList(
            String expression, List<HashMap<String, Object>> goodsList) {
        for (HashMap<String, Object> map : goodsList) {
            try {
                log.info("oldMap : {}", map);
                HashMap<String, Object> result = (HashMap<String, Object>) MVEL.eval(expression, map);
                map.putAll(result);
                log.info("newMap : {}", map);
            } catch (Exception e) {
                log.error("newMap : {}", map);
                log.error("MVEL process data error：", e);
            }

        }
    }

}
