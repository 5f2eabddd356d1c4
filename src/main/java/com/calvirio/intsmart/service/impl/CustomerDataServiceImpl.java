/*
 * Takes batches of customer item records, checks and normalises them, and forwards them to one or
 * more configured integration servers. The map-based processData hands the items straight to
 * IntegrateTask. The JSON-string variant parses the batch and rejects it if the batch number,
 * store codes or items are missing or if it has too many items. It then renames fields and
 * converts date and time values using the task's field mapping, checks the batch against the JSON
 * schema held by InitializeContext, drops failing items, and posts the rest to the task's server
 * URLs. Failures come back as ShopWebApiResponse objects built by the static fail helpers.
 */
package com.calvirio.intsmart.service.impl;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.calvirio.cdi.core.IntegrateTask;
import com.calvirio.cdi.properties.CdiProperties;
import com.calvirio.intsmart.api.ShopWebApiResponse;
import com.calvirio.intsmart.centre.InitializeContext;
import com.calvirio.intsmart.enums.ShopWebApiResultCodeEnum;
import com.calvirio.intsmart.service.CustomerDataService;
import com.calvirio.intsmart.util.CommandUtil;
import com.calvirio.intsmart.util.JsonSchemaUtil;
import com.calvirio.intsmart.util.PrismartSender;

import java.net.ConnectException;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang3.time.DateUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;

@Service
public class CustomerDataServiceImpl implements CustomerDataService {
    private static final Logger log = LogManager.getLogger(CustomerDataServiceImpl.class);
    /**
     * Matches a whole string of zero or more ASCII digits, so an empty string also counts as
     * numeric in isNum.
     */
    private static Pattern pattern = Pattern.compile("[0-9]*");

    /**
     * Receives the item list from the map-based processData.
     */
    @Autowired
    IntegrateTask integrateTask;


    /**
     * Supplies the JSON schema, including its maxItems limit, plus the per-task field mappings and
     * per-task server URL configuration used by the string-based processData.
     */
    @Autowired
    InitializeContext initializeContext;

    @Value("${cdi.switch}")
    boolean cdiSwitch;

    /**
     * Posts a serialised batch to a URL and returns the raw response body. Its ConnectException is
     * handled apart from other send errors below.
     */
    @Autowired
    PrismartSender prismartSender;

    /**
     * Reads storeCode, customerStoreCode and items from the map and passes them to IntegrateTask
     * under the label "api", with a null last argument. Nothing here checks the values first.
     */
    @Override
    public void processData(Map<String, Object> data) {
        List<Map<String, Object>> items = new ArrayList<>();
        String storeCode = (String)data.get("storeCode");
        String customerCode = (String)data.get("customerStoreCode");
        items = (List<Map<String, Object>>)data.get("items");

        log.info("send prismart");
        integrateTask.integrateList(items, "api", storeCode, customerCode, null);
    }

    /**
     * Parses the JSON batch and returns one of four things: a failure response, a map listing
     * every schema failure, the single server's raw response string, or a list of per-server
     * result maps. The task name selects both the field mapping and the server URLs.
     */
    @Override
    public Object processData(String batchItems, String task) throws Exception {
        String url = "";
        Map<String, Object> map = JSONObject.parseObject(batchItems);
        String customerCode = (String) map.get("customerStoreCode");
        String storeCode = (String) map.get("storeCode");
        String batchId = (String) map.get("batchNo");
        String backUrl = (String) map.get("callbackUrl");
        // The checks run in this order, so a batch missing both batchNo and its store codes
        // reports cdi_illegal_arguments, not cdi_store_not_null.
        if (batchId == null) {
            return fail(ShopWebApiResultCodeEnum.cdi_illegal_arguments);
        }

        // isBlank counts null, empty and whitespace-only values as blank, so a storeCode of "  "
        // fails here just like a missing one.
        if (StringUtils.isBlank(customerCode) || StringUtils.isBlank(storeCode)) {
            return fail(ShopWebApiResultCodeEnum.cdi_store_not_null);
        }

        // Only the presence of the key is checked here, not the type or contents of its value.
        if (!map.containsKey("items")) {
            return fail(ShopWebApiResultCodeEnum.cdi_illegal_arguments);
        }

        List<Map<String, Object>> items = null;
        try {
            items = (List<Map<String, Object>>) map.get("items");
        } catch (Exception e) {
            log.error(e.getMessage(), e);
            return fail(ShopWebApiResultCodeEnum.cdi_illegal_arguments);
        }

        // Keeps the original item count. The items list is later replaced and pruned, and the
        // all-failed test below compares against this number.
        int requestSize = items.size();
        // The limit is read from the schema's properties.items.maxItems node on every call. For
        // example, with maxItems 500 a batch of 501 items is rejected before any conversion or
        // validation.
        int max = initializeContext.getPrismartschema().getSchemaNode().get("properties")
                .get("items").get("maxItems").asInt();
        if (requestSize > max) {
            return fail(ShopWebApiResultCodeEnum.cdi_illegal_integration_data,
                    "The number of batches cannot exceed %s", max);
        }

        // This start time covers both the schema validation log and the overall validation log
        // that follows.
        long begin = System.currentTimeMillis();
        boolean successAll = true;

        // Collects the per-item error maps that are returned when every item fails schema
        // validation.
        List<Map<String, Object>> failedDataList = new ArrayList<>();

        // map customer field names to Calvirio field names and convert dates and times
        items = convertFieldsAndDateTime(items, initializeContext.getServerContext().getTaskCustomerPrismartFieldsMap().get(task));
        // Writes the converted list back into the request map, so the schema check and the
        // outgoing request both see renamed fields and converted values.
        map.put("items", items);
        // An empty batch skips schema validation and goes straight to sending.
        if (requestSize > 0) {
            Map<Integer, Map<String, Object>> errors = null;
            // Validates the whole request map, re-serialised to JSON. The loop below relies on
            // errors being keyed by each item's index in the items array.
            errors = JsonSchemaUtil.getPrismartProcessingReport(JsonSchemaUtil.strToJsonNode(JSONObject.toJSONString(map)), initializeContext.getPrismartschema());
            log.info("jsonSchema validate expend time : {}", System.currentTimeMillis() - begin);
            if (errors.size() > 0) {
                log.warn("org : {} has {} article validate failed, request : {}, errorTxt : {}",
                        customerCode, errors.size(), batchItems, errors);
                // Removing through the iterator keeps i counting original positions, which match
                // the error keys. For example, errors at 1 and 3 in a four-item list remove those
                // two items and leave items 0 and 2.
                int i = 0;
                Iterator<Map<String, Object>> iterator = items.iterator();
                while (iterator.hasNext()) {
                    Map<String, Object> tmp = iterator.next();
                    if (errors.containsKey(i)) {
                        // Copies the failing item's sku into its error entry so the caller can
                        // tell which item failed, then gives CommandUtil the index, the item and
                        // that error entry.
                        errors.get(i).put("sku", tmp.get("sku"));
                        CommandUtil.command(i, tmp, errors.get(i));
                        iterator.remove();
                    }
                    i++;
                }
            }
            // A partial failure only sets successAll to false, and the valid remainder is still
            // sent. Only when every item failed is a verification-failed map with all the error
            // entries returned without sending.
            if (errors.size() > 0) {
                failedDataList.addAll(errors.values());
                // This works because each index has at most one error entry. For example, three
                // errors in a three-item batch end here, while two errors out of three fall
                // through.
                if (errors.size() == requestSize) {
                    Map<String, Object> resultMap = new LinkedHashMap<>();
                    resultMap.put("resultCode", ShopWebApiResultCodeEnum.cdi_data_verification_failed.getCode());
                    resultMap.put("message", ShopWebApiResultCodeEnum.cdi_data_verification_failed.getMessage());
                    resultMap.put("data", failedDataList);
                    log.warn("All Data verification failed, org : {}, terminal is {}, request : {}",
                            customerCode, storeCode, batchItems);
                    return resultMap;
                }
                successAll = false;
            }
        }
        log.info("org : {} terminal : {}, batchNo : {}, batchSize : {} validate complete expend time : {}ms",
                customerCode, storeCode, batchId, items.size(), System.currentTimeMillis() - begin);

        //常规的 只发一个server端的网址
        CdiProperties.Task taskConfig = initializeContext.getServerContext().getTaskMap().get(task);
        // With exactly one server URL, the batch goes to that integrationUrl unchanged and the raw
        // response string is returned to the caller.
        if (taskConfig.getServerUrls().size() == 1) {
            url = taskConfig.getServerUrls().get(0).getIntegrationUrl();
            String prismartResponse = "";
            // The map now holds only the converted items that passed validation, so only those are
            // sent.
            String data = JSON.toJSONString(map);
            try {
                log.debug("customerCode : {}, storeCode : {}, data : {}", customerCode, storeCode, data);
                prismartResponse  = prismartSender.sendPrismart(url, customerCode, data);
            } catch (ConnectException ce) {
                // prismart server cannot access
                log.warn(String.format("send batch data to %s server failed due to cannot connect server.", storeCode), ce);
                // Both connection failures and other send errors return the CDI_FAILED response
                // serialised as a JSON string, unlike the earlier failures, which return the
                // response object itself.
                return JSON.toJSONString(fail(ShopWebApiResultCodeEnum.CDI_FAILED));
            } catch (Exception e) {
                log.warn(String.format("send batch data to %s server failed.", storeCode), e);
                return JSON.toJSONString(fail(ShopWebApiResultCodeEnum.CDI_FAILED));
            }
            //解析事先的结果
            try {
                // The response is parsed only to pick a log message. Each branch of the chain
                // below falls through to returning the raw response unchanged.
                Map<String,Object> responseMap  = JSONObject.parseObject(prismartResponse);
                Integer resultCode = (Integer)responseMap.get("resultCode");
                // Either SUCCEED's code or 0 counts as success. The "Nonexistent store" message
                // test is reached only for codes that match none of the earlier checks.
                if(resultCode.equals(ShopWebApiResultCodeEnum.SUCCEED.getCode())
                        || resultCode.equals(0)){
                    //success !
                    log.info("send batch data to " + storeCode + " server succeed, batchId=" + batchId);
                }else if(resultCode.equals(3)){
                    log.error("{}.{} : {}",customerCode,storeCode,prismartResponse);
                }else if(resultCode.equals(ShopWebApiResultCodeEnum.ILLEGAL_ARGUMENTS.getCode())){
                    log.error(storeCode + " server reject to receive batch data, reason: "
                            + prismartResponse + " data: " + data);
                }else if(responseMap.get("message").toString().contains("Nonexistent store")){
                    log.error("{} server reject to receive batch data, reason: {}",
                            storeCode, prismartResponse);
                }else{
                    log.error("{} server reject to receive batch data, reason: {}, data: {}",
                            storeCode,prismartResponse,data);
                }
            } catch (Exception e) {
                // Any exception while parsing or inspecting the response lands here, and the
                // caller gets CDI_FAILED instead of the raw body.
                log.error("response returned by " + storeCode + " server is exceptional: " + prismartResponse, e);
                return JSON.toJSONString(fail(ShopWebApiResultCodeEnum.CDI_FAILED));
            }
            return prismartResponse;
        }else if(taskConfig.getServerUrls().size() > 1){
            //一对多的映射 每个server的网址后面拼接 customerCode 和 storeCode
            List<Map<String,Object>> responseList = new ArrayList<>();
            // With several server URLs, each one gets the same batch. Send failures are logged and
            // recorded in that URL's entry, and the loop still moves on to the next URL.
            for(CdiProperties.ServerUrl serverUrl:taskConfig.getServerUrls()){
                url = serverUrl.getIntegrationUrl();
                Map<String,Object> response = new LinkedHashMap<>();
                // The entry records the base URL before the store path is added. For example, base
                // /api with customer C1 and store S1 is sent to /api/C1/S1 but listed as /api.
                response.put("url",url);
                url = url + "/" + customerCode + "/" + storeCode;
                String prismartResponse = "";
                String data = JSON.toJSONString(map);
                try {
                    log.debug("customerCode : {}, storeCode : {}, data : {}", customerCode, storeCode, data);
                    prismartResponse  = prismartSender.sendPrismart(url, customerCode, data);
                } catch (ConnectException ce) {
                    // prismart server cannot access
                    log.warn(String.format("send batch data to %s server failed due to cannot connect server.", storeCode), ce);
                } catch (Exception e) {
                    log.warn(String.format("send batch data to %s server failed.", storeCode), e);
                }
                // Holds the raw body, or an empty string when the send failed. It is replaced
                // below by the parsed map when parsing succeeds.
                response.put("result",prismartResponse);
                //解析事先的结果
                try {
                    Map<String,Object> responseMap  = JSONObject.parseObject(prismartResponse);
                    Integer resultCode = (Integer)responseMap.get("resultCode");
                    if(resultCode.equals(ShopWebApiResultCodeEnum.SUCCEED.getCode())
                            || resultCode.equals(0)){
                        //success !
                        log.info("send batch data to " + storeCode + " server succeed, batchId=" + batchId);
                    }else if(resultCode.equals(3)){
                        log.error("{}.{} : {}",customerCode,storeCode,prismartResponse);
                    }else if(resultCode.equals(ShopWebApiResultCodeEnum.ILLEGAL_ARGUMENTS.getCode())){
                        log.error(storeCode + " server reject to receive batch data, reason: "
                                + prismartResponse + " data: " + data);
                    }else if(responseMap.get("message").toString().contains("Nonexistent store")){
                        log.error(storeCode + " server reject to receive batch data, reason: "
                                + prismartResponse);
                    }else{
                        log.error(storeCode + " server reject to receive batch data, reason: "
                                + prismartResponse + " data: " + data);
                    }
                    // Swaps the raw string for the parsed map, so a response that parses shows up
                    // as structured data in the returned list.
                    response.put("result",responseMap);
                } catch (Exception e) {
                    log.error("response returned by " + storeCode + " server is exceptional: " + prismartResponse, e);
                    // On a parsing failure the entry keeps the raw string under result and gains a
                    // CDI_FAILED response under message.
                    response.put("message",fail(ShopWebApiResultCodeEnum.CDI_FAILED));
                }
                // One entry per configured URL, added in configuration order.
                responseList.add(response);
            }
            return responseList;
        }else{
            // An empty server URL list gives cdi_api_does_not_exist.
            return fail(ShopWebApiResultCodeEnum.cdi_api_does_not_exist);
        }
    }

    private List<Map<String, Object>> convertFieldsNames(List<Map<String, Object>> goodList) {
        List<Map<String, Object>> list = new ArrayList<>();
        for (Map<String, Object> src: goodList) {
            Map<String, Object> dst = new LinkedHashMap<>();
            initializeContext.getServerContext().getTaskServerFieldsNameMap().get("").forEach((calvirioName, field) -> {
                dst.put(calvirioName, src.get(field));
            });
            list.add(dst);
        }
        return list;
    }




    /**
     * Builds the failure response for resultCode, then replaces its message with the formatted
     * text. For example, ("The number of batches cannot exceed %s", 500) gives "The number of
     * batches cannot exceed 500".
     */
    public static ShopWebApiResponse fail(ShopWebApiResultCodeEnum resultCode, String format, Object ... args) {
        ShopWebApiResponse response = fail(resultCode);
        response.setMessage(String.format(format, args));
        return response;
    }

    /**
     * Wraps the result code in a new ShopWebApiResponse, with no extra message.
     */
    public static ShopWebApiResponse fail(ShopWebApiResultCodeEnum resultCode) {
        return new ShopWebApiResponse(resultCode);
    }

    /**
     * Built the same way as fail, so only the result code passed in tells success and failure
     * apart.
     */
    public static ShopWebApiResponse success(ShopWebApiResultCodeEnum resultCode) {
        return new ShopWebApiResponse(resultCode);
    }

    /**
     * Unlike the formatted fail, this puts the formatted text into data and leaves the message
     * from the result code as it is.
     */
    public static ShopWebApiResponse success(ShopWebApiResultCodeEnum resultCode, String format, Object ... args) {
        ShopWebApiResponse response = success(resultCode);
        response.setData(String.format(format, args));
        return response;
    }

    private void convertDateTime(List<Map<String, Object>> items) {
        long begin = System.currentTimeMillis();
        for (Map<String, Object> item: items) {
            for (Map.Entry<String, Object> entry: item.entrySet()) {
                if (entry.getValue() != null) {
                    if (entry.getKey().contains("Date")) {
                        if (entry.getValue().toString().contains("T")) {
                            try {
                                long convertDate = DateUtils.parseDate(entry.getValue().toString().trim(),
                                        "yyyy-MM-dd'T'HH:mm:ss", "yyyy-MM-dd'T'HH:mm:ss.SSS").getTime();
                                entry.setValue(convertDate);
                            } catch (ParseException e) {
                                log.error("parse the date error, the data is : {}, {}", item, e.getMessage(), e);
                            }
                        }
                    } else if (entry.getKey().contains("Time")) {
                        if (entry.getValue().toString().contains(":")) {
                            try {
                                long convertDate = DateUtils.parseDate("1970-01-01 " + entry.getValue().toString().trim(),
                                        "yyyy-MM-dd HH:mm:ss").getTime();
                                entry.setValue(convertDate);
                            } catch (ParseException e) {
                                log.error("parse the time error, the data is : {}, {}", item, e.getMessage(), e);
                            }
                        }
                    } else {
                        try {
                            entry.setValue(String.valueOf(entry.getValue()));
                        } catch (Exception e) {
                            log.error("parse other value error, the data is : {}, {}", item, e.getMessage(), e);
                        }
                    }
                }
            }
        }
        log.info("convert date and time coast {}ms time", System.currentTimeMillis() - begin);
    }

    /**
     * 对传递进来的原始数据根据映射转换为hanshow字段
     * 映射到的字段名含有Date或Time时对其值进行时间转换
     * 对于没有在映射中给出的字段
     * 如果字段名含有Date或Time并且其值是数字 那么不对其进行转换
     * 其他的数据则直接转为String类型
     * @param items
     * @param mapping
     */
    private List<Map<String, Object>> convertFieldsAndDateTime(List<Map<String, Object>> items,
                                                 Map<String, CdiProperties.Field> mapping) {
        // Builds new maps and never writes into the input items. Entries whose value is null are
        // left out of the output entirely.
        long begin = System.currentTimeMillis();
        List<Map<String, Object>> convertList = new ArrayList<>();
        for (Map<String, Object> item: items) {
            // A HashMap, so the output field order does not follow the input order.
            Map<String, Object> tmpMap = new HashMap<>();
            for (Map.Entry<String, Object> entry: item.entrySet()) {
                if (entry.getValue() != null) {
                    // A mapped key is renamed to the mapping's target name, and the Date and Time
                    // tests look at that target name, not the source key.
                    if (mapping.containsKey(entry.getKey())) {
                        if (mapping.get(entry.getKey()).getCalvirio().contains("Date")) {
                            // Only values containing "T" are parsed, in the two ISO-like patterns,
                            // into milliseconds since the epoch in the JVM default time zone.
                            // Values without a "T" are copied unchanged.
                            if (entry.getValue().toString().contains("T")) {
                                try {
                                    long convertDate = DateUtils.parseDate(entry.getValue().toString().trim(),
                                            "yyyy-MM-dd'T'HH:mm:ss", "yyyy-MM-dd'T'HH:mm:ss.SSS").getTime();
                                    tmpMap.put(mapping.get(entry.getKey()).getCalvirio(), convertDate);
                                } catch (ParseException e) {
                                    log.error("parse the date error, the data is : {}, {}", item, e.getMessage(), e);
                                }
                            } else {
                                tmpMap.put(mapping.get(entry.getKey()).getCalvirio(), entry.getValue());
                            }
                        } else if (mapping.get(entry.getKey()).getCalvirio().contains("Time")) {
                            // A value containing ":" is read as a time of day on 1970-01-01 in the
                            // default zone. For example, "08:30:00" becomes 30,600,000 ms when
                            // that zone is UTC.
                            if (entry.getValue().toString().contains(":")) {
                                try {
                                    tmpMap.put(mapping.get(entry.getKey()).getCalvirio(),
                                            DateUtils.parseDate("1970-01-01 " + entry.getValue().toString().trim(),
                                                    "yyyy-MM-dd HH:mm:ss").getTime());
                                } catch (ParseException e) {
                                    log.error("parse the time error, the data is : {}, {}", item, e.getMessage(), e);
                                }
                            } else {
                                tmpMap.put(mapping.get(entry.getKey()).getCalvirio(), entry.getValue());
                            }
                        } else {
                            // Other mapped fields are stored as strings, so the number 12 becomes
                            // "12".
                            try {
                                tmpMap.put(mapping.get(entry.getKey()).getCalvirio(), String.valueOf(entry.getValue()));
                            } catch (Exception e) {
                                log.error("parse other value error, the data is : {}, {}", item, e.getMessage(), e);
                            }
                        }
                    } else {
                        // Unmapped keys keep their names. If the key contains Date or Time and the
                        // value is all digits, the value keeps its original type, so 1600000000000
                        // stays a number. Everything else becomes a string.
                        if ((entry.getKey().contains("Date") || entry.getKey().contains("Time")) && isNum(entry.getValue().toString())) {
                                tmpMap.put(entry.getKey(), entry.getValue());
                        } else {
                            tmpMap.put(entry.getKey(), String.valueOf(entry.getValue()));
                        }
                    }
                }
            }
            convertList.add(tmpMap);
        }
        log.info("convert date and time coast {}ms time", System.currentTimeMillis() - begin);
        return convertList;
    }

    /**
     * Tests the whole string against the digits pattern, so "123" is true while "12.5" and "-1"
     * are false.
     */
    public static boolean isNum(String value) {
        return pattern.matcher(value).matches();
    }
}
