/*
 * Pulls rows for one configured task from a client database and forwards them to the CDI
 * integration task, either per store or as one batch copied to every configured store. process()
 * first builds a Druid pool for the task in the static DynamicDataSource map when none exists or
 * its connection settings differ from the configuration, then hands the updated map to the Spring
 * "dataSource" bean. It then either runs one all-store query on the calling thread, or, when the
 * task's field map has a "storeCode" entry, submits one selectData per configured store to the
 * shared database executor and waits on each future with the configured timeout in minutes.
 * selectData switches the routing key to the task, queries whole or page by page, reformats and
 * groups each row through formatItem and dateConvert, and calls sendData, which switches the key
 * to "defaultDataSource" before handing the items over. DynamicDataSource.clear() runs at the end
 * of every run that got past datasource setup.
 */
package com.calvirio.intsmart.handler.impl;

import com.alibaba.druid.pool.DruidDataSource;
import com.github.pagehelper.PageHelper;
import com.calvirio.cdi.properties.CdiProperties;
import com.calvirio.cdi.util.AESUtils;
import com.calvirio.intsmart.centre.InitializeContext;
import com.calvirio.intsmart.handler.IntegrationHandler;
import com.calvirio.intsmart.model.database.DynamicDataSource;
import com.calvirio.intsmart.util.PropertiesUtil;
import com.calvirio.intsmart.util.SpringUtils;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import org.apache.commons.lang.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class ClientDatabaseHandlerImpl extends IntegrationHandler {

    private static final Logger log = LogManager.getLogger(ClientDatabaseHandlerImpl.class);

    private InitializeContext initializeContext;
    /**
     * Key for every lookup in the server context maps and in DynamicDataSource.dataSourcesMap, so
     * one handler instance serves exactly one task.
     */
    private String taskName;


    public ClientDatabaseHandlerImpl(String taskName, InitializeContext initializeContext) {
        this.taskName = taskName;
        this.initializeContext = initializeContext;
    }


    @Override
    public List<File> process(String storeCode) {
        return null;
    }



    @Override
    public synchronized List<File> process() {
        try {
            // Short-circuit order matters: compareDbUrl reads the existing pool from the map, so
            // it is only reached once containsKey has confirmed an entry for this task.
            if (!DynamicDataSource.dataSourcesMap.containsKey(taskName) || !compareDbUrl()) {
                //数据源配置初始化
                DruidDataSource druidDataSource = new DruidDataSource();
                druidDataSource.setDriverClassName(initializeContext.getServerContext().getTaskMap().get(taskName).getDatasource().getDatabaseDriver());
                druidDataSource.setUrl(initializeContext.getServerContext().getTaskMap().get(taskName).getDatasource().getDatabaseUrl());
                druidDataSource.setUsername(initializeContext.getServerContext().getTaskMap().get(taskName).getDatasource().getDatabaseUsername());
                // The configured password is stored encrypted and is decrypted before it reaches
                // the pool; compareDbUrl compares against this decrypted value.
                druidDataSource.setPassword(AESUtils.decrypt(initializeContext.getServerContext().getTaskMap().get(taskName).getDatasource().getDatabasePassword()));
                DynamicDataSource.setProperties(druidDataSource, initializeContext.getServerContext().getTaskMap().get(taskName).getDatasource().getDatabaseType(), initializeContext.getDbProperties());
                // put returns the pool previously held for this task, or null on the first build,
                // so the old pool can be closed below.
                Object oldDataSource = DynamicDataSource.dataSourcesMap.put(taskName, druidDataSource);

                //数据源重新配置
                DynamicDataSource dynamicDataSource = (DynamicDataSource) SpringUtils.getBean("dataSource");
                // The bean gets the whole shared map again and afterPropertiesSet re-reads it, so
                // queries routed to this task's key reach the new pool.
                dynamicDataSource.setTargetDataSources(DynamicDataSource.dataSourcesMap);
                dynamicDataSource.afterPropertiesSet();
                // The old pool is closed only after the bean has been given the new map, so
                // routing no longer points at it when it shuts down.
                if (oldDataSource != null) {
                    ((DruidDataSource) oldDataSource).close();
                }
            }
        }catch (Exception e) {
            log.error("Error occurs during configuring datasource for task {}, error msg: {}", taskName, e.getMessage(), e);
            // A setup failure ends the run before any query and skips the clear() at the end.
            return null;
        }

        log.info("========================== [Task {}] begin query data ===============================", taskName);

        Map<String, CdiProperties.Store> storeCodeMap = initializeContext.getServerContext().getTaskServerStoreCodeMap().get(taskName);
        try {
            List<Future<String>> results = new ArrayList<>();
            // No "storeCode" field mapping means rows cannot be grouped by store, so one
            // unfiltered query is made and its result is sent to every configured store.
            boolean isAllStore = !initializeContext.getServerContext().getTaskServerFieldsNameMap().get(taskName).containsKey("storeCode");
            if (isAllStore) {
                log.info("[Task {}] prepare to connect database... ", taskName);
                // Runs on the calling thread; the two "all-store" strings only appear in logs,
                // because with all=true selectData queries without a store condition.
                selectData(taskName, "all-store", "all-store", true);
            }else {
                for (Map.Entry<String, CdiProperties.Store> entry : storeCodeMap.entrySet()) {
                    // Each store's query runs on the shared database executor; isAllStore is false
                    // here, so selectData filters by the store's own code and groups rows by
                    // store.
                    results.add(initializeContext.getDatabasePoolExecutor().submit(() -> {
                        log.info("[Task {}] prepare to connect database... ", taskName);
                        selectData(taskName, entry.getValue().getStoreCode(), entry.getValue().getCalvirioStoreCode(), isAllStore);
                        return entry.getValue().getStoreCode();
                    }));
                }
                for (Future<String> stringFuture : results) {
                    try {
                        // Futures are awaited one after another, each with the full timeout, so
                        // total waiting can exceed it: with a 10-minute timeout and three stalled
                        // stores the loop can wait up to about 30 minutes.
                        stringFuture.get(initializeContext.getMaximumTaskTimeOut(), TimeUnit.MINUTES);
                    } catch (Throwable e) {
                        // Throwable covers the timeout, an exception thrown inside selectData, and
                        // interruption of this thread; each is logged and the loop moves on to the
                        // next store.
                        log.error("Failed to obtain execution result for task {}, error msg : {}", taskName, e.getMessage(), e);
                        //取消超时未完成的线程
                        if (!stringFuture.isCancelled() && !stringFuture.isDone()) {
                            // cancel(true) interrupts the worker still running this store's query;
                            // futures already finished are left untouched.
                            stringFuture.cancel(true);
                            log.warn("Task [{}] cancelled due to timeout.", taskName);
                        }
                    }
                }
            }
        } catch (Throwable e){
            log.error("database integration error, error msg : {}", e.getMessage(), e);
        }
        // Reached even when the query block failed, because the catch above only logs.
        DynamicDataSource.clear();
        return null;
    }


    /**
     * Hands one store's rows to the integration task; runs on executor threads in per-store mode,
     * and once per configured store in all-store mode.
     */
    private void sendData( List<Map<String,Object>> items, String storeCode, String customerStoreCode) {
        log.info("[Task {} storeCode : {} ] Total {} items Sending CDI",this.taskName,storeCode,items.size());
        //发送数据到通用CDI
        SimpleDateFormat batchDateFormat = new SimpleDateFormat("yyyyMMddHHmmssSSS");
        // The two %s slots are filled later with customer store code then store code, e.g. task
        // "t1", customer "C9", store "S1" gives "t1-C9-S1-" followed by the 17-digit timestamp.
        String batchId = this.taskName + "-" + "%s" + "-" + "%s" + "-" + batchDateFormat.format(new Date());
        // With the CDI switch off nothing is sent; only the log line above is written.
        if (initializeContext.isCdiSwitch()){
            // Routing moves off the client database before integration, so any database access
            // made while integrating goes to the default source.
            DynamicDataSource.setDataSource("defaultDataSource");
            if (initializeContext.getIntegrationSync()){
                // Only the synchronous variant receives the batch id and the trailing true flag;
                // the asynchronous call gets neither.
                initializeContext.getIntegrateTask().integrateListSync(items, this.taskName, storeCode, customerStoreCode, null, String.format(batchId,customerStoreCode,storeCode), true);
            }else {
                initializeContext.getIntegrateTask().integrateList(items, this.taskName, storeCode, customerStoreCode, null);
            }
            log.info("[Task {} storeCode : {} ] Sending data to Generic CDI complete",this.taskName,storeCode);
        }
    }


    /**
     * @param all        : true > query all data by config, false > query all data by the store
     **/
    private void selectData(String taskName, String cuStoreCode, String hsStoreCode, boolean all){

        // Points routing at this task's pool so the mapper queries below run against the client
        // database.
        DynamicDataSource.setDataSource(taskName);
        List<Map<String, Object>> totalList;
        try {
            // A blank limit means one unpaged query; any other value must parse as an int page
            // size, otherwise parseInt throws, the catch below logs it and nothing is sent.
            if (StringUtils.isBlank(initializeContext.getServerContext().getTaskMap().get(taskName).getDatasource().getDatabaseLimit())){
                //全量查表
                if (all){
                    totalList = initializeContext.getIntSmartMapper().selectAllData(taskName);
                    // A null result is treated as a failed query; the thrown exception lands in
                    // the catch below, so nothing is sent for this call.
                    if (totalList == null){
                        log.info("[Task {}] query from database finished, execution failed.", taskName);
                        throw new RuntimeException();
                    }
                    log.info("[Task {}] query from database finished, total {} goods.", taskName, totalList.size());
                }else {
                    totalList = initializeContext.getIntSmartMapper().selectDataByCondition(taskName, cuStoreCode);
                    if (totalList == null){
                        log.info("[Task {}] store {} query from database finished, execution failed.",taskName,hsStoreCode);
                        throw new RuntimeException();
                    }
                    log.info("[Task {}] store {} query from database finished, total {} goods.",taskName, hsStoreCode, totalList.size());
                }
            }else {
                //分页查询
                String limit = initializeContext.getServerContext().getTaskMap().get(taskName).getDatasource().getDatabaseLimit();
                List<Map<String, Object>> list = new ArrayList<>();
                boolean hasMorePages = true;
                // PageHelper page numbers start at 1.
                int begin = 1;
                log.info("[Task {}] begin paging query from database...",taskName);
                while (hasMorePages){
                    // startPage affects only the next mapper query, so it is set again right
                    // before each page's query.
                    PageHelper.startPage(begin, Integer.parseInt(limit));
                    List<Map<String,Object>> limitList;
                    if (all){
                        limitList = initializeContext.getIntSmartMapper().selectAllData(taskName);
                    }else {
                        limitList = initializeContext.getIntSmartMapper().selectDataByCondition(taskName, cuStoreCode);
                    }
                    // 判断是否到达尾页
                    if (limitList.size() < Integer.parseInt(limit)) {
                        hasMorePages = false;
                    }
                    begin++;
                    log.info("[Task {}] paging query [{}], goods num {} ",taskName, begin, limitList.size());
                    list.addAll(limitList);
                }
                totalList = list;
                log.info("[Task {}] query from database finished, total {} goods.",taskName, totalList.size());
            }

        } catch (Exception e) {
            log.error("Error occurs during database query for task {}, error msg: {}", taskName, e.getMessage(), e);
            return;
        }
        log.info("[Task {}] store {} begin to process items...",taskName, hsStoreCode);
        //key为内部门店号  List<Map<String,Object>>：该门店下的sku信息list
        Map<String, List<Map<String, Object>>> storeItemsList = new LinkedHashMap<>();
        try {

            Iterator<Map<String, Object>> it = totalList.iterator();
            while(it.hasNext()) {
                Map<String,Object> map = it.next();

                // Rows without a value in the column mapped from "sku" are removed from totalList
                // through the iterator, so they are excluded from the all-store send as well.
                if (map.get(initializeContext.getServerContext().getTaskServerFieldsNameMap().get(taskName).get("sku").getCustomer()) != null){
                    //数据格式转化并加入到storeItemsList
                    formatItem(map, storeItemsList, !all);

                }else {
                    log.warn("This data has no sku, data is {}", map);
                    it.remove();
                }
            }
        } catch (Exception e) {
            // One failing row aborts the whole send for this call, including rows already
            // formatted.
            log.error("[Task {}] process items failed, error msg: {}", taskName, e.getMessage(), e);
            return;
        }

        if (all){
            log.info("[Task {}] begin send {} items to all store",taskName,totalList.size());
            if (!totalList.isEmpty()){
                Map<String, CdiProperties.Store> storeCodeMap = initializeContext.getServerContext().getTaskServerStoreCodeMap().get(this.taskName);
                // Keys of the configured store map are the internal store codes; the same row maps
                // are stamped with each store's codes in turn before that store's send.
                storeCodeMap.forEach((calvirioStoreCode, store) -> {
                    totalList.forEach((item) -> {
                        item.put("storeCode",calvirioStoreCode);
                        item.put("customerStoreCode", store.getCustomerCode());
                    });
                    // A failed send for one store is logged and the remaining stores are still
                    // sent.
                    try {
                        sendData(totalList, calvirioStoreCode, store.getCustomerCode());
                    }catch (Exception e){
                        log.error("[Task {} storeCode: {}, Sending data to Generic CDI failed, error msg: {}", this.taskName, calvirioStoreCode, e.getMessage(), e);
                    }
                });
            }
        }else {
            log.info("[Task {}] begin send items to store {}",taskName,storeItemsList.keySet());
            storeItemsList.forEach((calvirioStoreCode,itemsList) -> {
                try {
                    // The customer code is looked up by the internal store code that formatItem
                    // stored as the group key.
                    sendData(itemsList, calvirioStoreCode, initializeContext.getServerContext().getTaskServerStoreCodeMap().get(this.taskName).get(calvirioStoreCode).getCustomerCode());
                }catch (Exception e){
                    log.error("[Task {} storeCode: {}, Sending data to Generic CDI failed, error msg: {}", this.taskName, calvirioStoreCode, e.getMessage(), e);
                }
            });
        }
    }



    /**
     * @param map                  :  the data mapping
     * @param storeItemsList       :  the store items mapping
     * @param distinguishStoreFlag :  whether to group the items by store
     *                      format the data(日期格式化，单位转化，为null处理)
     **/
    private void formatItem(Map<String, Object> map, Map<String, List<Map<String, Object>>> storeItemsList, boolean distinguishStoreFlag) {
        map.remove("PAGE_ROW_NUMBER"); //分页插件会新加ROW_ID和PAGE_ROW_NUMBER字段，需要删除
        map.remove("ROW_ID");

        // The optional MVEL script runs before date and unit conversion, so those steps see any
        // values it changed.
        if (StringUtils.isNotBlank(initializeContext.getServerContext().getTaskMap().get(taskName).getMvel())){
            PropertiesUtil.mvelProcess(initializeContext.getServerContext().getTaskMap().get(taskName).getMvel(), map);
        }

        //时间转化
        for (String key : map.keySet()) {
            // Only keys with a configured date format are converted; dateConvert replaces values
            // of existing keys only, which does not structurally modify the map, so it can run
            // while keySet is being iterated.
            if (initializeContext.getServerContext().getTaskFieldsDateFormat().get(taskName).containsKey(key)) {
                //默认保留精度为毫秒
                dateConvert(map, key, initializeContext.getServerContext().getTaskFieldsDateFormat().get(taskName).get(key));
            }
        }


        //将kg单位转化为500g
        if (initializeContext.getServerContext().getTaskMap().get(taskName).getConvert().isConvertSwitch()){
            // When the unit value counts as kilograms, the mapped unit column is rewritten to
            // "500g" and each listed field is halved to match.
            if (PropertiesUtil.isKg(map.get(initializeContext.getServerContext().getTaskMap().get(taskName).getConvert().getUnitField()))){
                map.put(initializeContext.getServerContext().getTaskServerFieldsNameMap().get(taskName).get(
                        initializeContext.getServerContext().getTaskMap().get(taskName).getConvert().getUnitField()).getCustomer(), "500g");
                for (String convertFieldName : initializeContext.getServerContext().getTaskMap().get(taskName).getConvert().getConvertFields()) {
                    if (map.get(initializeContext.getServerContext().getTaskServerFieldsNameMap().get(taskName).get(convertFieldName)
                            .getCustomer()) != null) {
                        String convertFieldValue = map.get(initializeContext.getServerContext().getTaskServerFieldsNameMap().get(taskName).get(convertFieldName).getCustomer()).toString();
                        try {
                            // Halved values are stored as two-decimal strings, e.g. "12.5" becomes
                            // "6.25" and "3" becomes "1.50"; a value that does not parse is logged
                            // and left as it was.
                            double value = Double.parseDouble(convertFieldValue);
                            map.put(initializeContext.getServerContext().getTaskServerFieldsNameMap().get(taskName).get(convertFieldName).getCustomer(),
                                    String.format("%.2f", (value / 2)));
                        } catch (Exception e) {
                            log.error("unit format error ,{} : {}, with message {}", convertFieldName, convertFieldValue, e + e.getMessage());
                        }
                    }

                }
            }
        }


        // 转到对应物物理门店Code下，如果不加这个参数，把数据做为一批发送
        if (distinguishStoreFlag){
            //判断storeCode是否存在
            if (map.get(initializeContext.getServerContext().getTaskServerFieldsNameMap().get(taskName).get("storeCode").getCustomer()) != null){
                // The raw store code as it appears in the client row, before any transform.
                String storeCode = map.get(initializeContext.getServerContext().getTaskServerFieldsNameMap().get(taskName).get("storeCode").getCustomer()).toString();
                //判断storeCode是否在来源数据与配置文件的转换范围里
                if (initializeContext.getServerContext().getTaskServerTransformStoreCodeMap().get(taskName).containsKey(storeCode)){
                    //对需要转换的storeCode进行转化
                    if (StringUtils.isNotBlank(initializeContext.getServerContext().getTaskServerTransformStoreCodeMap().get(taskName).get(storeCode))){
                        storeCode = initializeContext.getServerContext().getTaskServerTransformStoreCodeMap().get(taskName).get(storeCode);
                    }
                    String customerStoreCode = initializeContext.getServerContext().getTaskServerStoreCodeMap().get(taskName).get(storeCode).getCustomerCode();
                    // 将customerStoreCode加入到map中
                    map.put("customerStoreCode",customerStoreCode);
                    //替换List中的storeCode为真正的内部物理门店号
                    map.put("storeCode",storeCode);
                    // The first row for a store creates its list; later rows for the same store
                    // are appended in row order.
                    if (!storeItemsList.containsKey(storeCode)){
                        List<Map<String,Object>> list = new ArrayList<>();
                        list.add(map);
                        storeItemsList.put(storeCode, list);
                    }else {
                        storeItemsList.get(storeCode).add(map);
                    }
                }else{
                    log.warn("[Task {}] storeCode {} not config in integration", taskName, storeCode);
                }
            }else {
                log.warn("[Task {}] storeCode is null for sku {}", taskName, map.get(initializeContext.getServerContext().getTaskServerFieldsNameMap().get(taskName).get("sku").getCustomer()));
            }
        }
    }


    /**
     * @param map        :  save data
     * @param key        :  key of map
     * @param dateFormat :  dateFormat
     **/
    private void dateConvert(Map<String, Object> map, String key, SimpleDateFormat dateFormat) {
        try {
            // Date values, including subclasses such as java.sql.Timestamp, become epoch
            // milliseconds.
            if (map.get(key) instanceof Date) {
                map.put(key, ((Date) map.get(key)).getTime());
            } else if (StringUtils.isNotBlank((String) map.get(key))) {
                // The string is parsed with the task's configured pattern for this field and
                // stored as epoch milliseconds; a parse failure also ends up as null.
                map.put(key, dateFormat.parse(map.get(key).toString()).getTime());
            }else {
                map.put(key, null);
            }
        } catch (Exception e) {
            map.put(key, null);
            log.error("dateFormat parse {} failed : {}", key, e);
        }
    }

    /**
     * 判断已缓存的数据源连接信息是否与当前配置一致
     **/
    private boolean compareDbUrl() {
        // Returns true when the cached pool can be reused. With both username and password
        // configured, the trimmed URL, the username and the decrypted password must all match the
        // cached pool; otherwise only the trimmed URL is compared. The caller guarantees a pool
        // exists for taskName.
        if (StringUtils.isNotBlank(initializeContext.getServerContext().getTaskMap().get(taskName).getDatasource().getDatabaseUsername())
                && StringUtils.isNotBlank(initializeContext.getServerContext().getTaskMap().get(taskName).getDatasource().getDatabasePassword())) {
            return initializeContext.getServerContext().getTaskMap().get(taskName).getDatasource().getDatabaseUrl().trim().equals(((DruidDataSource) DynamicDataSource.dataSourcesMap.get(taskName)).getUrl())
                    && initializeContext.getServerContext().getTaskMap().get(taskName).getDatasource().getDatabaseUsername().equals(((DruidDataSource) DynamicDataSource.dataSourcesMap.get(taskName)).getUsername())
                    && AESUtils.decrypt(initializeContext.getServerContext().getTaskMap().get(taskName).getDatasource().getDatabasePassword()).equals(((DruidDataSource) DynamicDataSource.dataSourcesMap.get(taskName)).getPassword());

        } else {
            return initializeContext.getServerContext().getTaskMap().get(taskName).getDatasource().getDatabaseUrl().trim().equals(((DruidDataSource) DynamicDataSource.dataSourcesMap.get(taskName)).getUrl());
        }
    }



}
