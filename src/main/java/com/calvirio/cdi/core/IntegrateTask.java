/*
 * Turns incoming item lists into batches for the server. Each list is first renamed from customer
 * field names to the task's field names. It is then queued in memory, sent at once in the caller's
 * thread, or appended to a per-batch JSON-lines file that is queued when the caller marks the end.
 * Sender threads drain the queue through sendNext. send splits a batch into chunks of at most
 * maxNumPerPost items, posts each chunk to every server URL of the task and records one history
 * row per chunk and URL, whether or not the post succeeded.
 */
package com.calvirio.cdi.core;

import com.calvirio.cdi.properties.CdiProperties;
import com.calvirio.cdi.service.StoreService;
import com.calvirio.cdi.util.Utils;
import com.calvirio.intsmart.model.common.GlobalVariables;
import com.calvirio.intsmart.util.PrismartSender;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.apache.commons.lang.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Component;

/**
 * Where every pull and upload ends: renames the items to the task's Calvirio fields and sends them, in batches
 * of at most maxNumPerPost items, to each server URL of the task, recording each batch in integration_history.
 */
@Component
public class IntegrateTask {
    private static final Logger log = LogManager.getLogger(IntegrateTask.class);

    /**
     * Unbounded and shared by the sender threads: integrateList and integrateMultiList add to it,
     * and sendNext takes from it.
     */
    private final BlockingQueue<Batch> queue = new LinkedBlockingQueue<>();

    @Autowired
    private InitializeCdiServer initializeCdiServer;

    @Autowired
    private StoreService storeService;

    @Lazy
    @Autowired
    private PrismartSender prismartSender;

    /**
     * Queues the items for the sender threads of the CDI server.
     */
    public void integrateList(List<Map<String, Object>> items, String taskName, String storeCode, String customerStoreCode, String batchId) {
        if (items == null || items.isEmpty()) {
            return;
        }
        // A blank batch id is generated as task-customerStore-store-time, for example T-C1-S1-
        // followed by the 17-digit yyyyMMddHHmmssSSS time.
        if (StringUtils.isBlank(batchId)) {
            batchId = String.format("%s-%s-%s-%s", taskName, customerStoreCode, storeCode, new SimpleDateFormat("yyyyMMddHHmmssSSS").format(new Date()));
        }
        // Renaming runs in the caller's thread into new maps, so later changes to the caller's
        // item maps don't reach the queued batch.
        queue.add(new Batch(taskName, storeCode, customerStoreCode, batchId, null, rename(items, taskName), null));
    }

    /**
     * Sends the items in the caller's thread.
     */
    public void integrateListSync(List<Map<String, Object>> items, String taskName, String storeCode, String customerStoreCode,
                                  String callbackUrl, String batchId, boolean end) {
        if (items == null || items.isEmpty()) {
            return;
        }
        // Unlike integrateList, the batch id is taken as given, and callbackUrl overrides each
        // server URL's own callback.
        send(new Batch(taskName, storeCode, customerStoreCode, batchId, callbackUrl, rename(items, taskName), null));
    }

    /**
     * Appends the items to the data file of the batch id; at the end, queues that file for the sender threads.
     */
    public synchronized void integrateMultiList(List<Map<String, Object>> items, String taskName, String storeCode,
                                                String customerStoreCode, String batchId, boolean end) {
        // One file per batch id under <root>/msg_file; the method is synchronized so two calls
        // with the same id can't interleave their lines.
        File dataFile = new File(initializeCdiServer.getServerContext().getRootDir(), "msg_file" + File.separator + batchId);
        try {
            if (items != null && !items.isEmpty()) {
                // CREATE plus APPEND: the first call creates the file and later calls with the
                // same id add to it, one JSON item per line.
                try (BufferedWriter writer = Files.newBufferedWriter(dataFile.toPath(), StandardCharsets.UTF_8,
                        StandardOpenOption.CREATE, StandardOpenOption.APPEND)) {
                    for (Map<String, Object> item : rename(items, taskName)) {
                        writer.write(Utils.toJson(item, false));
                        writer.newLine();
                    }
                }
            }
        } catch (IOException e) {
            // A write failure is only logged; when end is set, whatever the file already holds is
            // still queued.
            log.error("Task {} write data file {} failed : {}", taskName, dataFile, e.getMessage(), e);
        }
        // Queued only when end is set and the file exists, so an id that never received items
        // sends nothing.
        if (end && dataFile.exists()) {
            queue.add(new Batch(taskName, storeCode, customerStoreCode, batchId, null, null, dataFile));
        }
    }

    /**
     * Sends the next queued batch, waiting a second at most for one.
     */
    void sendNext() throws InterruptedException {
        // Returns without sending after one second with nothing queued, so the calling loop runs
        // again.
        Batch batch = queue.poll(1, TimeUnit.SECONDS);
        if (batch != null) {
            send(batch);
        }
    }

    private void send(Batch batch) {
        // Clamped to at least 1 so that a zero or negative setting can't stall the chunk loop.
        int maxNumPerPost = Math.max(initializeCdiServer.getServerContext().getCdiSystem().getMaxNumPerPost(), 1);
        int batchNum = 0;
        if (batch.dataFile == null) {
            // Chunks are subList views; for example, 250 items with maxNumPerPost 100 become
            // chunks 1 to 3 of 100, 100 and 50 items.
            for (int from = 0; from < batch.items.size(); from += maxNumPerPost) {
                sendBatch(batch, ++batchNum, batch.items.subList(from, Math.min(from + maxNumPerPost, batch.items.size())));
            }
            return;
        }
        try (BufferedReader reader = Files.newBufferedReader(batch.dataFile.toPath(), StandardCharsets.UTF_8)) {
            List<Map<String, Object>> items = new ArrayList<>();
            String line;
            // Reads one JSON item per line and sends each chunk as soon as it is full, so at most
            // maxNumPerPost items are held at once.
            while ((line = reader.readLine()) != null) {
                items.add(Utils.stringToItem(line, LinkedHashMap.class));
                if (items.size() == maxNumPerPost) {
                    sendBatch(batch, ++batchNum, items);
                    items.clear();
                }
            }
            // Sends the last partial chunk; for example, 230 lines at 100 per post give chunks of
            // 100, 100 and 30.
            if (!items.isEmpty()) {
                sendBatch(batch, ++batchNum, items);
            }
        } catch (IOException e) {
            log.error("Task {} read data file {} failed : {}", batch.taskName, batch.dataFile, e.getMessage(), e);
        }
        // A failed delete is only logged, and the file stays in msg_file.
        if (!batch.dataFile.delete()) {
            log.warn("Task {} delete data file {} failed", batch.taskName, batch.dataFile);
        }
    }

    private void sendBatch(Batch batch, int batchNum, List<Map<String, Object>> items) {
        // The task is looked up at send time, so a task removed by a reload after its items were
        // queued gets this error and its items are dropped.
        CdiProperties.Task task = initializeCdiServer.getServerContext().getTaskMap().get(batch.taskName);
        if (task == null) {
            log.error("Task {} is not configured, {} items are not sent", batch.taskName, items.size());
            return;
        }
        // Chunk numbers start at 1, so batch id B gives B-1, B-2 and so on, and every server URL
        // gets the same number for a chunk.
        String batchNo = batch.batchId + "-" + batchNum;
        for (CdiProperties.ServerUrl serverUrl : task.getServerUrls()) {
            Map<String, Object> message = new LinkedHashMap<>();
            message.put(GlobalVariables.STORE_CODE, batch.storeCode);
            message.put(GlobalVariables.CUSTOMER_STORE_CODE, batch.customerStoreCode);
            message.put(GlobalVariables.BATCH_NO, batchNo);
            // A callback passed to integrateListSync wins over the URL's own callback.
            message.put(GlobalVariables.CALL_BACK_URL, batch.callbackUrl != null ? batch.callbackUrl : serverUrl.getCallbackUrl());
            message.put(GlobalVariables.ITEMS, items);
            // Posted to <integrationUrl>/<customerStoreCode>/<storeCode>.
            String url = serverUrl.getIntegrationUrl() + "/" + batch.customerStoreCode + "/" + batch.storeCode;
            Integer resultCode = null;
            try {
                String response = prismartSender.sendPrismart(url, batch.customerStoreCode, Utils.toJson(message, false));
                // resultCode stays null if the post or the parsing fails or the response has no
                // resultCode; a non-integer value throws ClassCastException, which the catch below
                // handles.
                resultCode = (Integer) Utils.stringToItem(response, Map.class).get("resultCode");
                log.info("Task {} send batch {} of {} items to {} : {}", batch.taskName, batchNo, items.size(), url, response);
            } catch (Exception e) {
                log.error("Task {} send batch {} to {} failed : {}", batch.taskName, batchNo, url, e.getMessage(), e);
            }
            // Recorded per URL for success and failure alike, with a null resultCode when no
            // result came back.
            storeService.saveHistory(batch.taskName, batch.storeCode, batch.customerStoreCode, batchNo, items.size(), resultCode);
        }
    }

    /**
     * Renames the customer's fields to the task's Calvirio names; keys already set and unmapped keys are kept.
     */
    private List<Map<String, Object>> rename(List<Map<String, Object>> items, String taskName) {
        // A task with no mapped fields gets each item copied unchanged.
        Map<String, CdiProperties.Field> mapping = initializeCdiServer.getServerContext().getTaskCustomerPrismartFieldsMap()
                .getOrDefault(taskName, Collections.emptyMap());
        List<Map<String, Object>> renamed = new ArrayList<>(items.size());
        for (Map<String, Object> item : items) {
            Map<String, Object> target = new LinkedHashMap<>();
            // Unmapped keys are copied first and mapped ones are added with putIfAbsent, so an
            // existing key wins: for {cost:5, price:7} with cost mapped to price, the result is
            // {price:7}. When two customer keys map to the same name, the first in item order
            // wins.
            item.forEach((key, value) -> {
                if (!mapping.containsKey(key)) {
                    target.put(key, value);
                }
            });
            item.forEach((key, value) -> {
                if (mapping.containsKey(key)) {
                    target.putIfAbsent(mapping.get(key).getCalvirio(), value);
                }
            });
            renamed.add(target);
        }
        return renamed;
    }

    /**
     * Items, or a data file of items, for one store of a task.
     */
    private static class Batch {
        /**
         * Exactly one of items and dataFile is set, and callbackUrl is set only by
         * integrateListSync.
         */
        private final String taskName;
        private final String storeCode;
        private final String customerStoreCode;
        private final String batchId;
        private final String callbackUrl;
        private final List<Map<String, Object>> items;
        private final File dataFile;

        Batch(String taskName, String storeCode, String customerStoreCode, String batchId, String callbackUrl,
              List<Map<String, Object>> items, File dataFile) {
            this.taskName = taskName;
            this.storeCode = storeCode;
            this.customerStoreCode = customerStoreCode;
            this.batchId = batchId;
            this.callbackUrl = callbackUrl;
            this.items = items;
            this.dataFile = dataFile;
        }
    }
}
