/*
 * Turns a task's input file into store-tagged item maps and hands them, in batches, to the
 * integrate task held on the shared context. formatFile first decrypts a .pgp input if needed,
 * then picks a reader by the configured file type: Excel, XML, fixed-length, quoted CSV or plain
 * delimited text. Each reader collects rows in chunks of GlobalVariables.PROCESS_MAX_LINE, or
 * PROCESS_MAX_ITEMS elements for XML, and pushes each chunk through processLines or flushItems;
 * only the last call gets end=true. Rows become maps through formatItem (split columns) or
 * processElement plus createItemFromElement (XML), which check the sku and store code, convert
 * prices and dates, and run the optional MVEL script and kg conversion. The store code mode
 * decides whether items go to one store, to every configured store, or to the store named in each
 * row.
 */
package com.calvirio.intsmart.service.impl;

import com.calvirio.intsmart.enums.GetStoreCodeTypeEnum;
import com.calvirio.cdi.core.GenericCdiServerContext;
import com.calvirio.cdi.properties.CdiProperties;
import com.calvirio.intsmart.centre.InitializeContext;
import com.calvirio.intsmart.enums.FileTypeEnum;
import com.calvirio.intsmart.model.common.GlobalVariables;
import com.calvirio.intsmart.model.common.RegexDictionary;
import com.calvirio.intsmart.model.database.DynamicDataSource;
import com.calvirio.intsmart.pgpFileProcess.pgpDecryption;
import com.calvirio.intsmart.service.ProcessFileService;
import com.calvirio.intsmart.util.FileUtil;
import com.calvirio.intsmart.util.PropertiesUtil;
import com.calvirio.intsmart.util.StringUtil;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.UnsupportedEncodingException;
import java.math.BigDecimal;
import java.nio.charset.Charset;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Pattern;

import org.apache.commons.csv.CSVFormat;
import org.apache.commons.csv.CSVRecord;
import org.apache.commons.io.input.BOMInputStream;
import org.apache.commons.lang.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.dom4j.Attribute;
import org.dom4j.DocumentException;
import org.dom4j.Element;
import org.dom4j.ElementHandler;
import org.dom4j.ElementPath;
import org.dom4j.io.SAXReader;
import org.springframework.beans.factory.annotation.Value;
import org.xml.sax.SAXException;

import resolve.main.ResolveFile;

/**
 * The only working state kept on the instance is fieldsMap, which processLines writes and
 * formatItem reads. All other working data lives in locals that the methods pass to each other.
 */
public class ProcessFileServiceImpl implements ProcessFileService {

    private static final Logger log = LogManager.getLogger(ProcessFileServiceImpl.class);
    /**
     * Defaults to false when the property is absent. When true, processPlainText passes each line
     * through StringUtil.filter before splitting it; the other readers ignore this flag.
     */
    @Value("${filterChar:false}")
    private boolean filterChar;

    /**
     * SimpleDateFormat is not thread-safe, so each thread gets its own instance. The pattern runs
     * down to milliseconds, so batch ids for the same task differ unless two files start in the
     * same millisecond.
     */
    static ThreadLocal<SimpleDateFormat> batchDateFormat = ThreadLocal.withInitial(() -> new SimpleDateFormat("yyyyMMddHHmmssSSS"));

    private final GenericCdiServerContext cdiServerContext;

    private final InitializeContext initializeContext;
    /**
     * Maps a customer field name to a 1-based column number held as text, parsed from the task's
     * fieldMap setting. It is null until processLines first runs, and formatItem depends on it
     * having been set.
     */
    Map<String, String> fieldsMap = null;

    /**
     * Captures the server context once. Later code reaches task settings both through this field
     * and through initializeContext.getServerContext().
     */
    public ProcessFileServiceImpl(InitializeContext initializeContext) {
        this.cdiServerContext = initializeContext.getServerContext();
        this.initializeContext = initializeContext;
    }

    @Override
    public void formatFile(File file, String fileType, final String storeCode, String taskName,GetStoreCodeTypeEnum getStoreType) {
        // Any nonzero skipFirstLine value means that exactly one header line is skipped; the
        // readers never treat the value as a count.
        final int skipFirstLine = cdiServerContext.getTaskMap().get(taskName).getDatasource().getSkipFirstLine();
        final boolean skipHeader = skipFirstLine != 0;
        String charset = initializeContext.getServerContext().getTaskMap().get(taskName).getDatasource().getFileCharset();
        // The two %s slots stay in the id and are filled per store by String.format(batchId,
        // customerStoreCode, storeCode). For example, task T with customer code C1 and store S1
        // yields T-C1-S1- followed by the timestamp.
        String batchId = taskName + "-%s-%s-" + batchDateFormat.get().format(new Date());
        boolean deleteDecryptedFile = false;
        // This is taken before decryption, so every type check below sees the encrypted name, such
        // as ITEMS.CSV.PGP, not the decrypted one.
        String fileNameUpper = file.getName().toUpperCase();
        // step 1 : decrypt pgp file
        if (fileNameUpper.endsWith(".PGP")) {
            try {
                // The output goes next to the input, named decrypted_ plus the input name without
                // its last extension, so items.csv.pgp becomes decrypted_items.csv. From here on,
                // file points at the decrypted copy.
                file = pgpDecryption.decryptFile(file.getPath(), initializeContext.getPgpProperties().getSecretKeyFileName(),
                        file.getParent() + File.separator + "decrypted_" + file.getName().substring(0, file.getName().lastIndexOf('.')),
                        initializeContext.getPgpProperties().getSecretPass().toCharArray());
                // This is set only after a successful decryption, so at the end only the decrypted
                // copy is backed up and deleted, never a plain input file.
                deleteDecryptedFile = true;
            } catch (Exception e) {
                log.error("Task {} failed to decrypt file {}, with message {}", taskName, file.getName(), e.getMessage(), e);
                // A failed decryption ends the call before any reading and before the backup step.
                return;
            }
        }
        // step 2 : process file
        FileTypeEnum fileTypeEnum = FileTypeEnum.fromType(fileType.toUpperCase());

        // When the file name fits the configured type, XLS/XLSX and XML get their own readers and
        // every other matching type uses the delimited text reader. A mismatch falls through to
        // the second switch, which still reads FIXED, TXT and CSV files unless the name ends in an
        // Excel or XML extension.
        if (fileTypeEnum.matchesFileName(fileNameUpper)) {
            switch (fileTypeEnum) {
                case XLSX:
                case XLS:
                    log.info("Task {} starts to process file `{}` for store `{}` in XLS/XLSX file processing mode", taskName, file.getName(), storeCode);
                    processExcelFile(file, taskName, skipHeader, batchId, storeCode, getStoreType);
                    log.info("Task {} finishes processing file `{}` for store `{}` in XLS/XLSX file processing mode", taskName, file.getName(), storeCode);
                    break;
                case XML:
                    log.info("Task {} starts to process file `{}` for store `{}` in XML file processing mode", taskName, file.getName(), storeCode);
                    processXmlFile(file, taskName, batchId, storeCode, getStoreType);
                    log.info("Task {} finishes processing file `{}` for store `{}` in XML file processing mode", taskName, file.getName(), storeCode);
                    break;
                default:
                    log.info("Task {} starts to process file `{}` for store `{}` in default txt file processing mode", taskName, file.getName(), storeCode);
                    // The task's customFileSplit setting is the column delimiter for both the
                    // plain reader and the quoted reader.
                    processTxtFile(file, charset, taskName, skipHeader, batchId, storeCode, cdiServerContext.getTaskMap().get(taskName).getDatasource().getCustomFileSplit(), getStoreType);
                    log.info("Task {} finishes processing file `{}` for store `{}` in default txt file processing mode", taskName, file.getName(), storeCode);
                    break;
            }
        } else {
            switch (fileTypeEnum) {
                case FIXED:
                    if (fileNameUpper.endsWith(FileTypeEnum.XLSX.getType())
                            || fileNameUpper.endsWith(FileTypeEnum.XLS.getType())
                            || fileNameUpper.endsWith(FileTypeEnum.XML.getType())) {
                        log.warn("Task {} failed to execute: select file type {} cannot support input file type such as XML/XLS/XLSX", taskName, fileType);
                    } else {
                        log.info("Task {} starts to process file `{}` for store `{}` in FIXED LENGTH file processing mode", taskName, file.getName(), storeCode);
                        // The task's field list supplies the start and end positions, and
                        // fileColumnNum supplies the exact line length a row must have before it
                        // is cut into fields.
                        processFixedLengthFile(file, charset, initializeContext.getServerContext().getTaskMap().get(taskName).getFields(), initializeContext.getServerContext().getTaskMap().get(taskName).getDatasource().getFileColumnNum(), taskName, batchId, storeCode, getStoreType);
                        log.info("Task {} finishes processing file `{}` for store `{}` in FIXED LENGTH file processing mode", taskName, file.getName(), storeCode);
                    }
                    break;
                case TXT:
                case CSV:
                    if (fileNameUpper.endsWith(FileTypeEnum.XLSX.getType())
                            || fileNameUpper.endsWith(FileTypeEnum.XLS.getType())
                            || fileNameUpper.endsWith(FileTypeEnum.XML.getType())) {
                        log.warn("Task {} failed to execute: select file type {} cannot support input file type such as XML/XLS/XLSX", taskName, fileType);
                    } else {
                        log.info("Task {} starts to process file `{}` for store `{}` in default txt file processing mode", taskName, file.getName(), storeCode);
                        processTxtFile(file, charset, taskName, skipHeader, batchId, storeCode, cdiServerContext.getTaskMap().get(taskName).getDatasource().getCustomFileSplit(), getStoreType);
                        log.info("Task {} finishes processing file `{}` for store `{}` in default txt file processing mode", taskName, file.getName(), storeCode);
                    }
                    break;
                // Any other configured type whose name did not match is only logged; the file is
                // not read.
                default:
                    log.info("No matched selected file mode: task {} starts to process file `{}` for store `{}` in default txt file processing mode", taskName, file.getName(), storeCode);
                    break;
            }
        }
        // Back up and delete the decrypted file
        if (deleteDecryptedFile) {
            // The backup name puts the current milliseconds in front of the decrypted name, under
            // backupDir/taskName, so repeated runs on the same file get different names. The
            // decrypted file is removed only after the copy is made.
            File backFile = new File(initializeContext.getServerContext().getBackupDir()
                    + File.separator
                    + taskName + File.separator + System.currentTimeMillis() + file.getName());
            log.info("[Task {}] backup [{}] to [{}]",taskName, file.getAbsolutePath(), backFile.getAbsolutePath());
            FileUtil.backupFile(file, backFile);
            file.delete();
            log.info("Original pgp file and decrypted file have all been deleted");
        }
    }

    /**
     * Converts one chunk of split rows into item maps, sends them to the integrate task and
     * returns how many rows were rejected. lineNum is the file line of the chunk's first row and
     * advances per row, so warnings name the right line. end marks the final chunk and is passed
     * on to the integrate calls. storeDataMap belongs to the calling reader and is reused across
     * chunks.
     */
    private int processLines(List<String[]> fileLines, String taskName, String fileName, int lineNum, String batchId, String storeCode,
                            boolean end, Map<String, List<Map<String, Object>>> storeDataMap,GetStoreCodeTypeEnum storeType) {
        List<Map<String, Object>> totalList = new ArrayList<>();
        int errorNum = 0;
        // A null chunk counts as zero errors and sends nothing.
        if (fileLines == null) {
            log.error("Task {} the file : [ {} ] read error", taskName, fileName);
            return 0;
        }
        try {
            // The field map is parsed again for every chunk from the comma-separated fieldMap
            // setting. If parsing fails, the whole chunk is counted as illegal and nothing is
            // sent.
            String[] elements = cdiServerContext.getTaskMap().get(taskName).getFieldMap().split(",");
            fieldsMap = PropertiesUtil.parseStringMap(elements);
        } catch (Exception e) {
            log.error("Task {} get configure file error：{}", taskName, e.getMessage() + e);
            return fileLines.size();
        }
        for (String[] line : fileLines) {
            // A row must have exactly one value per mapped column; with three mapped fields, a row
            // of two or four values is rejected. Fixed-length lines of the wrong width arrive here
            // as empty arrays and fail this test whenever any field is mapped.
            if (line.length != fieldsMap.size()) {
                log.warn("Task {} find an illegal line, the line number is : {}", taskName, lineNum);
                errorNum++;
                lineNum++;
                continue;
            }
            Map<String, Object> map = this.formatItem(line, lineNum, storeCode, taskName,storeType);
            if (map != null) {
                // In FromFile mode, rows are grouped by the store code that formatItem wrote into
                // the map. The other modes keep one flat list.
                if(storeType.equals(GetStoreCodeTypeEnum.FromFile)) {
                    String calvirioStoreCode = map.get("storeCode").toString();
                    if (!storeDataMap.containsKey(calvirioStoreCode)) {
                        List<Map<String, Object>> listMap = new ArrayList<>();
                        listMap.add(map);
                        storeDataMap.put(calvirioStoreCode, listMap);
                    } else {
                        storeDataMap.get(calvirioStoreCode).add(map);
                    }
                }else {
                    totalList.add(map);
                }
            } else {
                errorNum++;
            }
            lineNum++;
        }
        // Selects the defaultDataSource key before any integrate call is made.
        DynamicDataSource.setDataSource("defaultDataSource");
        // ToAllStores sends the same list once per configured store of the task, overwriting
        // customerStoreCode and storeCode on every map before each send. A store without a
        // calvirio code uses its plain store code.
        if(GetStoreCodeTypeEnum.ToAllStores.equals(storeType)) {
            for (Map.Entry<String, CdiProperties.Store> entry : initializeContext.getServerContext()
                    .getTaskServerStoreCodeMap().get(taskName).entrySet()) {
                String currentStoreCode = StringUtils.isNotBlank(entry.getValue().getCalvirioStoreCode()) ? entry.getValue().getCalvirioStoreCode() : entry.getValue().getStoreCode();
                String customerStoreCode = entry.getValue().getCustomerCode();
                totalList.forEach(map -> {
                    map.put("customerStoreCode", customerStoreCode);
                    map.put("storeCode", currentStoreCode);
                });
                log.info("Task {} storeCode {} write {} items to data file {}", taskName, currentStoreCode, totalList.size(), String.format(batchId, customerStoreCode, currentStoreCode));
                // getIntegrationSync chooses between the synchronous path and the multi-list
                // integrate path. Both receive the per-store batch id and the end flag.
                if (initializeContext.getIntegrationSync()) {
                    initializeContext.getIntegrateTask().integrateListSync(totalList, taskName,
                            currentStoreCode, customerStoreCode, null, String.format(batchId, customerStoreCode, currentStoreCode), end);
                } else {
                    initializeContext.getIntegrateTask().integrateMultiList(totalList, taskName,
                            currentStoreCode, customerStoreCode, String.format(batchId, customerStoreCode, currentStoreCode), end);
                }
            }
        }else if (GetStoreCodeTypeEnum.FromFile.equals(storeType)) {
            // Keys stay in storeDataMap after each chunk, because only the lists are cleared
            // below. A store met in an earlier chunk therefore gets a call in every later chunk,
            // possibly with an empty list, including the final end=true call.
            if(!storeDataMap.isEmpty()) {
                for(Map.Entry<String, List<Map<String, Object>>> entry : storeDataMap.entrySet()) {
                    // The group key is already the translated calvirio code that formatItem set,
                    // so it is looked up in the store map directly.
                    String customerStoreCode = cdiServerContext.getTaskServerStoreCodeMap().get(taskName).get(entry.getKey()).getCustomerCode();
                    log.info("Task {} storeCode {} write {} items to data file {}", taskName, entry.getKey(), entry.getValue().size(), String.format(batchId,customerStoreCode, entry.getKey()));
                    if (initializeContext.getIntegrationSync()) {
                        initializeContext.getIntegrateTask().integrateListSync(entry.getValue(), taskName, entry.getKey(), customerStoreCode, null, String.format(batchId, customerStoreCode, entry.getKey()), end);
                    } else {
                        initializeContext.getIntegrateTask().integrateMultiList(entry.getValue(), taskName, entry.getKey(), customerStoreCode, String.format(batchId,customerStoreCode, entry.getKey()), end);
                    }
                }
            }
        } else {
            // In single-store mode, the passed code is translated through the transform map when
            // that map has a nonblank entry for it; for example, S1 mapped to S9 is sent under S9.
            // Otherwise the code is used as it is.
            String calvirioStoreCode = storeCode;
            if (cdiServerContext.getTaskServerTransformStoreCodeMap().get(taskName).containsKey(storeCode) && StringUtils.isNotBlank(cdiServerContext.getTaskServerTransformStoreCodeMap().get(taskName).get(storeCode))) {
                calvirioStoreCode = cdiServerContext.getTaskServerTransformStoreCodeMap().get(taskName).get(storeCode);
            }
            String customerStoreCode = initializeContext.getServerContext().getTaskServerStoreCodeMap().get(taskName).get(calvirioStoreCode).getCustomerCode();
            log.info("Task {} storeCode {} write {} items to data file {}", taskName,storeCode, totalList.size(), String.format(batchId,customerStoreCode, calvirioStoreCode));
            if (initializeContext.getIntegrationSync()) {
                initializeContext.getIntegrateTask().integrateListSync(totalList, taskName, calvirioStoreCode, customerStoreCode, null, String.format(batchId,customerStoreCode, calvirioStoreCode), end);
            } else {
                initializeContext.getIntegrateTask().integrateMultiList(totalList, taskName, calvirioStoreCode, customerStoreCode, String.format(batchId,customerStoreCode, calvirioStoreCode), end);
            }
        }
        // Clearing the lists in place lets the caller keep reusing storeDataMap across chunks.
        storeDataMap.forEach((k, v) -> v.clear());
        totalList.clear();
        return errorNum;
    }

    /**
     * Builds one item map from a split row, keyed by customer field names in the iteration order
     * of the task's field name map. Returns null when the row must be rejected: no sku, an unknown
     * store, or a blank customer code. Needs fieldsMap from processLines, and a field missing from
     * fieldsMap is kept as an empty string. Column numbers are 1-based, so a mapping of sku to 2
     * reads line[1].
     */
    @Override
    public Map<String, Object> formatItem(String[] line, int lineNum, String storeCode, String taskName,GetStoreCodeTypeEnum storeType) {
        Map<String, Object> map = new LinkedHashMap<>();
        String storeCodeField = "";
        String skuField = "";
        for (CdiProperties.Field field : cdiServerContext.getTaskServerFieldsNameMap().get(taskName).values()) {
            String customFieldName = field.getCustomer();
            if (fieldsMap.containsKey(customFieldName)) {
                int i = Integer.parseInt(fieldsMap.get(customFieldName)) - 1;
                String value = line[i] == null ? "" : line[i].trim();
                map.put(customFieldName, value);
                // Remembers which customer column carries the store code and which carries the
                // sku, for the checks after the loop.
                if(field.getCalvirio().equals("storeCode")) {
                    storeCodeField = customFieldName;
                }
                if(field.getCalvirio().equals("sku")) {
                    skuField = customFieldName;
                }
                // A price field is one whose calvirio name matches priceFieldsKey. It becomes a
                // BigDecimal when its text matches priceFieldsValue; a non-matching value removes
                // the key from the map, and an empty value stays an empty string.
                if (field.getCalvirio().matches(RegexDictionary.priceFieldsKey)) {
                    if (!value.isEmpty() && !value.matches(RegexDictionary.priceFieldsValue)) {
                        map.remove(customFieldName);
                        log.info("[Task {}] find an illegal {} field , the line number is {}", taskName, customFieldName, lineNum);
                    } else if (!value.isEmpty()) {
                        map.put(customFieldName, new BigDecimal(value));
                    }else {
                        map.put(customFieldName, value);
                    }
                }
                // A field with a configured date format is replaced by epoch milliseconds, or by
                // null when it is blank or cannot be parsed.
                if (initializeContext.getServerContext().getTaskFieldsDateFormat().get(taskName).containsKey(customFieldName)) {
                    dateConvert(map, customFieldName, initializeContext.getServerContext().getTaskFieldsDateFormat().get(taskName).get(customFieldName));
                }
            } else {
                map.put(customFieldName, "");
            }
        }
        // A null or empty sku rejects the row, and processLines counts it as an error.
        if(map.get(skuField) == null || "".equals(map.get(skuField))) {
            log.warn("[Task {}] this data has no sku, the line number is {}", taskName, lineNum);
            return null;
        }
        // Only FromFile mode with no passed store code reads the code from the row itself, and a
        // code missing from the task's transform map rejects the row. The reassigned storeCode is
        // local to this call.
        if(storeCode == null && storeType.equals(GetStoreCodeTypeEnum.FromFile)){
            storeCode = map.get(storeCodeField).toString();
            if(!cdiServerContext.getTaskServerTransformStoreCodeMap().get(taskName).containsKey(storeCode)) {
                log.warn("[Task {}] this storeCode of data is not configured, the line number is {}", taskName, lineNum);
                return null;
            }
        }
        // ToAllStores leaves the store fields unset here, because processLines stamps them per
        // store later. The other modes translate the code, look up the customer code and reject
        // the row when that code is blank.
        if (!GetStoreCodeTypeEnum.ToAllStores.equals(storeType)) {
            String calvirioStoreCode = storeCode;
            if (cdiServerContext.getTaskServerTransformStoreCodeMap().get(taskName).containsKey(storeCode) && StringUtils.isNotBlank(cdiServerContext.getTaskServerTransformStoreCodeMap().get(taskName).get(storeCode))) {
                calvirioStoreCode = cdiServerContext.getTaskServerTransformStoreCodeMap().get(taskName).get(storeCode);
            }
            String customerStoreCode = cdiServerContext.getTaskServerStoreCodeMap().get(taskName).get(calvirioStoreCode).getCustomerCode();
            if (StringUtils.isBlank(customerStoreCode)) {
                log.info(String.format("[Task %s] this data has no storeCode, the line number is %s", taskName, lineNum));
                return null;
            }
            map.put("customerStoreCode", customerStoreCode);
            map.put("storeCode", calvirioStoreCode);
        }
        // A nonblank MVEL script runs against the finished map after the store codes are set, so
        // it can read and change them.
        if(cdiServerContext.getTaskMap().get(taskName).getMvel() != null && !"".equals(cdiServerContext.getTaskMap().get(taskName).getMvel())) {
           PropertiesUtil.mvelProcess(cdiServerContext.getTaskMap().get(taskName).getMvel(), map);
        }
        // Kg conversion: when PropertiesUtil.isKg accepts the unit value, the unit becomes 500g
        // and each listed field is halved and stored as two-decimal text in the default locale.
        // For example, 7 becomes 3.50 and 12.5 becomes 6.25. A value that does not parse is logged
        // and left unchanged.
        if(cdiServerContext.getTaskMap().get(taskName).getConvert().isConvertSwitch()){
            if (PropertiesUtil.isKg(map.get(cdiServerContext.getTaskMap().get(taskName).getConvert().getUnitField()))) {
                map.put(cdiServerContext.getTaskServerFieldsNameMap().get(taskName).get(cdiServerContext.getTaskMap().get(taskName).getConvert().getUnitField()).getCustomer(), "500g");
                for (String convertFieldName : cdiServerContext.getTaskMap().get(taskName).getConvert().getConvertFields()) {
                    String convertFieldValue = map.get(cdiServerContext.getTaskServerFieldsNameMap().get(taskName).get(convertFieldName).getCustomer()).toString();
                    try {
                        double value = Double.parseDouble(convertFieldValue) / 2;
                        map.put(cdiServerContext.getTaskServerFieldsNameMap().get(taskName).get(convertFieldName).getCustomer(), String.format("%.2f", value));
                    } catch (Exception e) {
                        log.error("unit format error ,{} : {}, with message {}", convertFieldName, convertFieldValue, e + e.getMessage());
                    }
                }
            }
        }
        return map;
    }

    /**
     * Replaces map[key] with the parsed time in epoch milliseconds. A blank value, a value that is
     * not a String, or a parse failure leaves null there instead.
     */
    private void dateConvert(Map<String, Object> map, String key, SimpleDateFormat dateFormat) {
        try {
            if (StringUtils.isNotBlank((String) map.get(key))) {
                map.put(key, dateFormat.parse(map.get(key).toString()).getTime());
            } else {
                map.put(key, null);
            }
        } catch (Exception e) {
            map.put(key, null);
            log.error("dateFormat parse {} failed : {}", key, e);
        }
    }

    /**
     * Reads the file line by line, skipping a leading byte order mark, and cuts each line of
     * exactly length characters into fields by their 1-based inclusive start and end positions.
     * For example, start 3 and end 5 take substring(2, 5), which is characters three to five.
     * Lines of any other length are still passed on as empty arrays, so processLines counts them
     * as illegal. No header line is skipped in this mode.
     */
    private void processFixedLengthFile(File file, String charset, List<CdiProperties.Field> fields, Integer length, String taskName, String batchId, String storeCode,GetStoreCodeTypeEnum storeType) {
        Map<String, List<Map<String, Object>>> storeDataMap = new HashMap<>();
        int illegalCount = 0;
        List<String[]> resultList = new ArrayList<>();
        FileInputStream fileIs = null;
        BOMInputStream bomIs = null;
        try {
            fileIs = new FileInputStream(file);
            bomIs = new BOMInputStream(fileIs);
        } catch (FileNotFoundException e) {
            log.warn(String.format("can't find this file: %s", file.getAbsoluteFile()) + e);
        }
        String line = "";
        int lineNum = 1;
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(bomIs, charset), 50 * 1024 * 1024)) {
            while ((line = reader.readLine()) != null) {
                List<String> currentList = new ArrayList<>();
                if (line.length() == length) {
                    for (CdiProperties.Field field : fields) {
                        currentList.add(line.substring(field.getStartPosition() - 1, field.getEndPosition()));
                    }
                }
                resultList.add(currentList.toArray(new String[0]));
                // Each full chunk is sent with end=false. The call after the loop sends the
                // remainder, possibly empty, with end=true, so the last call for a fully read file
                // carries the end flag.
                if (resultList.size() == GlobalVariables.PROCESS_MAX_LINE) {
                    illegalCount += processLines(resultList, taskName, file.getName(), lineNum - resultList.size(), batchId, storeCode, false, storeDataMap, storeType);
                    resultList.clear();
                }
                lineNum++;
            }
            illegalCount += processLines(resultList, taskName, file.getName(), lineNum - resultList.size(), batchId, storeCode, true, storeDataMap, storeType);
        } catch (UnsupportedEncodingException e) {
            log.error("UnsupportedEncodingException" + e.getMessage(), e);
        } catch (IOException e) {
            log.error("IOException" + e.getMessage(), e);
        } catch (Exception e) {
            log.error("Exception" + e.getMessage(), e);
        }
        log.info("[Task {}] file {} process finished, total {} lines, {} illegal lines", taskName, file.getName(), lineNum, illegalCount);
    }

    /**
     * initializeContext.isQuote() chooses the quote-aware CSV parser over plain splitting; both
     * receive the same arguments.
     */
    private void processTxtFile(File file, String charset, String taskName, boolean skipHeader, String batchId, String storeCode, String delimiter, GetStoreCodeTypeEnum storeType) {
        if (initializeContext.isQuote()) {
            processQuotedCSV(file, charset, taskName, skipHeader, batchId, storeCode, delimiter, storeType);
        } else {
            processPlainText(file, charset, taskName, skipHeader, batchId, storeCode, delimiter, storeType);
        }
    }

    private void processQuotedCSV(File file, String charset, String taskName, boolean skipHeader, String batchId, String storeCode, String delimiter, GetStoreCodeTypeEnum storeType) {
        Map<String, List<Map<String, Object>>> storeDataMap = new HashMap<>();
        int lineNumber = 0;
        int illegalCount = 0;
        List<String[]> fileLines = new ArrayList<>();
        if (skipHeader) {
            lineNumber++;
        }

        CSVFormat csvFormat = CSVFormat.Builder.create()
                .setSkipHeaderRecord(skipHeader)
                .setDelimiter(delimiter)
                .setQuote('"')
                .build();
        // The charset is looked up by name inside the try, so an unknown name is caught and logged
        // like a read error.
        try (Reader reader = new FileReader(file, Charset.forName(charset))) {
            for (CSVRecord record : csvFormat.parse(reader)) {
                // No header is configured on the format, so the header record is skipped here
                if (skipHeader && record.getRecordNumber() == 1) {
                    continue;
                }
                fileLines.add(record.values());
                lineNumber++;
                if (fileLines.size() == GlobalVariables.PROCESS_MAX_LINE) {
                    illegalCount += processLines(fileLines, taskName, file.getName(), lineNumber - fileLines.size() + 1, batchId, storeCode, false, storeDataMap, storeType);
                    fileLines.clear();
                }
            }
            // With a header configured, lineNumber is already 1, so an empty file still makes one
            // end=true call with an empty chunk. Without a header and with no records, no call is
            // made.
            if (lineNumber > 0) {
                illegalCount += processLines(fileLines, taskName, file.getName(), lineNumber - fileLines.size() + 1, batchId, storeCode, true, storeDataMap, storeType);
            }
        } catch (Exception e) {
            log.error("Task {} read file {} error, with message {}", taskName, file.getName(), e.getMessage(), e);
        }
        log.info("Task {} processed file {} finished, total {} lines, {} illegal lines", taskName, file.getName(), lineNumber, illegalCount);
    }

    /**
     * Splits each line on the literal delimiter; Pattern.quote keeps characters such as | or .
     * from acting as regex. The -1 limit keeps trailing empty fields, so a|b|| gives four values
     * rather than two, and the column count check in processLines sees the real width.
     */
    private void processPlainText(File file, String charset, String taskName, boolean skipHeader, String batchId, String storeCode, String delimiter,GetStoreCodeTypeEnum storeType) {
        Map<String, List<Map<String, Object>>> storeDataMap = new HashMap<>();
        int lineNumber = 0;
        int illegalCount = 0;
        List<String[]> fileLines = new ArrayList<>();
        try (BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(new FileInputStream(file), Charset.forName(charset)))) {
            // The header line is read and discarded but still counted, so the reported line
            // numbers stay equal to file line numbers.
            if (skipHeader) {
                bufferedReader.readLine(); // Skip header
                lineNumber++;
            }
            String line;
            while ((line = bufferedReader.readLine()) != null) {
                lineNumber++;
                if(filterChar) {
                    line = StringUtil.filter(line);
                }
                fileLines.add(line.split(Pattern.quote(delimiter),-1));
                if (fileLines.size() == GlobalVariables.PROCESS_MAX_LINE) {
                    illegalCount += processLines(fileLines, taskName, file.getName(), lineNumber - fileLines.size() + 1, batchId, storeCode, false, storeDataMap, storeType);
                    fileLines.clear();
                }
            }

            // An empty file without a header sends nothing; with a header, it sends one empty
            // chunk with end=true.
            if (lineNumber > 0) {
                illegalCount += processLines(fileLines, taskName, file.getName(), lineNumber - fileLines.size() + 1, batchId, storeCode, true, storeDataMap, storeType);
            }
        } catch (Exception e) {
            log.error("Task {} read file {} error, with message {}", taskName, file.getName(), e.getMessage(), e);
        }
        log.info("Task {} processed file {} finished, total {} lines, {} illegal lines", taskName, file.getName(), lineNumber, illegalCount);
    }

    /**
     * Reads windows of PROCESS_MAX_LINE rows, passing lineNum as the starting row (1 when a header
     * is skipped), and stops after the first short window. If the row count is an exact multiple
     * of the window size, the last read returns zero rows, and that empty chunk is the one sent
     * with end=true. An IOException stops reading, and any window not yet sent gets no end=true
     * call.
     */
    private void processExcelFile(File file, String taskName, boolean skip, String batchId, String storeCode,GetStoreCodeTypeEnum storeType) {
        Map<String, List<Map<String, Object>>> storeDataMap = new HashMap<>();
        int illegalCount = 0;
        boolean hasMoreLines = true;
        int lineNum = skip ? 1 : 0;
        while (hasMoreLines) {
            try {
                List<String[]> fileLines = ResolveFile.ReadExcel(file.getPath(), 0, lineNum, GlobalVariables.PROCESS_MAX_LINE);
                if (fileLines.size() < GlobalVariables.PROCESS_MAX_LINE) {
                    hasMoreLines = false;
                }
                illegalCount += processLines(fileLines, taskName, file.getName(), lineNum, batchId, storeCode, !hasMoreLines, storeDataMap, storeType);
                // lineNum advances by the rows read, so the closing log reports the data rows plus
                // any skipped header.
                lineNum += fileLines.size();
            } catch (IOException e) {
                log.error("read Excel [{}] failed, error msg : {}", file.getName(), e.getMessage(), e);
                hasMoreLines = false;
            }
        }
        log.info("[Task {}] file {} process finished, total {} lines, {} illegal lines", taskName, file.getName(), lineNum, illegalCount);
    }


    /**
     * The task's itemLevel setting is the dom4j element path whose matching elements become items.
     */
    private void processXmlFile(File file, String taskName, String batchId, String storeCode,GetStoreCodeTypeEnum storeType) {
        List<Map<String, Object>> items = new ArrayList<>();
        processAndUploadXmlFile(items, file, cdiServerContext.getTaskMap().get(taskName).getItemLevel(), taskName, storeCode, batchId, storeType, cdiServerContext);
    }

    /**
     * Streams the XML with dom4j's SAXReader. The handler runs as each element at elementPath
     * closes, turns it into an item and detaches it, so finished items are not kept in the
     * document tree. Every PROCESS_MAX_ITEMS handled elements, counted whether or not they
     * produced an item, the collected items are flushed with end=false. After parsing, a final
     * end=true flush follows only if at least one element was seen.
     */
    public void processAndUploadXmlFile(List<Map<String, Object>> items, File file, String elementPath, String taskName, String storeCode, String batchId,GetStoreCodeTypeEnum storeType, GenericCdiServerContext cdiServerContext) {
        log.info("[Task {}] storeCode {} file {} process initiates", taskName, storeCode, file.getName());
        long start = System.currentTimeMillis();
        SAXReader reader = new SAXReader();
        // Do not resolve external entities or external DTDs
        try {
            reader.setFeature("http://xml.org/sax/features/external-general-entities", false);
            reader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            reader.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
        } catch (SAXException e) {
            log.warn("[Task {}] failed to disable external entities: {}", taskName, e.getMessage());
        }
        // An AtomicInteger is used because the anonymous handler cannot change a local int. It
        // also supplies the item number in createItemFromElement's log lines.
        AtomicInteger currentCount = new AtomicInteger(0);
        Map<String, List<Map<String, Object>>> storeDataMap = new HashMap<>();
        // Register a handler to process specific elements
        reader.addHandler(elementPath, new ElementHandler() {
            @Override
            public void onStart(ElementPath path) {
                // No additional processing needed here
            }

            @Override
            public void onEnd(ElementPath path) {
                Element martElement = path.getCurrent();
                Map<String, Object> martMap = processElement(martElement);
                // createItemFromElement returns null for a rejected element, which is then only
                // detached and counted.
                Map<String, Object> item = createItemFromElement(martMap, taskName, storeCode, storeType, cdiServerContext, currentCount);
                if (item != null) {
                    // FromFile items are grouped by the translated store code, in the same way as
                    // in processLines.
                    if (storeType.equals(GetStoreCodeTypeEnum.FromFile)) {
                        String calvirioStoreCode = item.get("storeCode").toString();
                        if (!storeDataMap.containsKey(calvirioStoreCode)) {
                            List<Map<String, Object>> listMap = new ArrayList<>();
                            listMap.add(item);
                            storeDataMap.put(calvirioStoreCode, listMap);
                        } else {
                            storeDataMap.get(calvirioStoreCode).add(item);
                        }
                    } else {
                        items.add(item);
                    }
                }
                // Detaching drops the finished element from its parent, so memory does not grow
                // with the length of the file.
                martElement.detach();
                currentCount.getAndIncrement();
                // With a limit of N, the Nth, 2Nth and later elements each trigger a flush. If the
                // total is an exact multiple of N, the final flush sends an empty list with
                // end=true.
                if (currentCount.get() % GlobalVariables.PROCESS_MAX_ITEMS == 0) {
                    flushItems(items, taskName, storeCode, batchId, false, storeType, storeDataMap, cdiServerContext);
                }
            }
        });

        try {
            reader.read(file.getAbsolutePath());
        } catch (DocumentException e) {
            log.error("Error processing XML file. Task Name: {}, Store Code: {}, Batch ID: {}, File Name: {}, Error Details: {}",
                    taskName, storeCode, batchId, file.getName(), e.getMessage(), e);
            // A parse error returns before the final flush, so no end=true call is made, though
            // chunks already flushed have been sent.
            return;
        }

        if (currentCount.get() > 0) {
            flushItems(items, taskName, storeCode, batchId, true, storeType, storeDataMap, cdiServerContext);
        }
        long end = System.currentTimeMillis();
        // currentCount is the number of matched elements here, rejected ones included.
        log.info("Task {} storeCode {} processed {} items to data file {} in {} ms", taskName, storeCode, currentCount, file.getName(), end - start);
    }


    // Method to process an XML element and its child elements recursively, and collect all elements into a single Map
    public Map<String, Object> processElement(Element element) {
        // Attributes are stored as name to value, each child element as its own nested map under
        // its name, and the trimmed text of a childless element under the element's own name. For
        // example, <item id="7"><sku>A1</sku></item> yields {id=7, sku={sku=A1}}. A child name
        // seen twice turns the entry into a list, so two <tag> children give
        // tag=[{tag=x},{tag=y}].
        Map<String, Object> elementMap = new LinkedHashMap<>();

        // Process attributes
        for (Attribute attribute : element.attributes()) {
            // Attributes go in first, so a later child with the same name as an attribute turns
            // that entry into a list holding both.
            elementMap.put(attribute.getName(), attribute.getValue());
        }

        // Process child elements
        if (!element.elements().isEmpty()) {
            Iterator<Element> it = element.elementIterator();
            while (it.hasNext()) {
                Element childElement = it.next();
                Map<String, Object> childElementMap = processElement(childElement);
                // If the element name already exists, store it as a list
                if (elementMap.containsKey(childElement.getName())) {
                    Object existingEntry = elementMap.get(childElement.getName());
                    if (existingEntry instanceof List) {
                        ((List<Object>) existingEntry).add(childElementMap);
                    } else {
                        List<Object> list = new ArrayList<>();
                        list.add(existingEntry);
                        list.add(childElementMap);
                        elementMap.put(childElement.getName(), list);
                    }
                } else {
                    elementMap.put(childElement.getName(), childElementMap);
                }
            }
        } else {
            // If no child elements, add the element's text to the map
            if (!element.getTextTrim().isEmpty()) {
                // A childless element whose text is only whitespace adds nothing, so its map is
                // empty or holds only its attributes.
                String textContent = element.getTextTrim();
                if (!textContent.isEmpty()) {
                    elementMap.put(element.getName(), textContent);
                }
            }
        }

        return elementMap;
    }

    public Object getValueFromPath(Map<String, Object> elementMap, String elementPath) {
        String[] parts = elementPath.split("/");
        Object currentValue = elementMap;
        for (String part : parts) {
            if (part.startsWith("@")) {
                // It's an attribute, get the attribute value
                String attributeName = part.substring(1);
                if (((Map<?, ?>) currentValue).containsKey(attributeName)) {
                    currentValue = ((Map<?, ?>) currentValue).get(attributeName);
                } else {
                    currentValue = null;
                }
                break;
            } else {
                // It's an element, get the child value
                if (currentValue instanceof Map) {
                    if (((Map<?, ?>) currentValue).containsKey(part)) {
                        currentValue = ((Map<?, ?>) currentValue).get(part);
                    } else {
                        currentValue = null;
                        break;
                    }
                } else {
                    break;
                }
            }
        }
        return currentValue;
    }

    /**
     * XML counterpart of formatItem. Each configured customer field name is a path resolved
     * against the element's map, and an element's text is read from the nested map under the
     * path's last segment, so detail/name resolves to {name=X} and yields X. Unlike formatItem, a
     * bad price becomes a null entry rather than being removed, and the item is a HashMap, so
     * field order is not kept. The logged item number is currentCount, the number of elements
     * handled before this one.
     */
    private Map<String, Object> createItemFromElement(Map<String, Object> martMap, String taskName, String storeCode, GetStoreCodeTypeEnum storeType, GenericCdiServerContext cdiServerContext, AtomicInteger currentCount) {
        Map<String, Object> item = new HashMap<>();
        String storeCodeField = "";
        String skuField = "";
        for (CdiProperties.Field field : cdiServerContext.getTaskServerFieldsNameMap().get(taskName).values()) {
            String customFieldName = field.getCustomer();
            Object valueFromPath = getValueFromPath(martMap, customFieldName);
            // A path that resolves to nothing leaves the field as an empty string.
            String value = "";
            if (valueFromPath != null) {
                if (customFieldName.contains("/")) {
                    String afterSlash = customFieldName.substring(customFieldName.lastIndexOf("/") + 1);
                    if (afterSlash.startsWith("@")) {
                        value = valueFromPath.toString();
                    } else {
                        // Element text is stored under the element's own name
                        Map<String, String> elementMap = (Map<String, String>) valueFromPath;
                        if(elementMap.get(afterSlash)!=null&&!elementMap.get(afterSlash).isEmpty()) {
                            value = elementMap.get(afterSlash);
                        }
                    }
                } else {
                    if(customFieldName.startsWith("@")){
                        value = valueFromPath.toString();
                    }else{
                        // A path without a slash names a direct child of the element, whose map
                        // keeps its text under the same name.
                        Map<String, String> elementMap = (Map<String, String>) valueFromPath;
                        if(elementMap.get(customFieldName)!=null&&!elementMap.get(customFieldName).isEmpty()) {
                            value = elementMap.get(customFieldName);
                        }
                    }
                }
            }
            item.put(customFieldName, value);
            if (field.getCalvirio().equals("storeCode")) {
                storeCodeField=customFieldName;
            }
            if (field.getCalvirio().equals("sku")) {
                skuField=customFieldName;
            }
            if (field.getCalvirio().matches(RegexDictionary.priceFieldsKey)) {
                if (!value.isEmpty() && !value.matches(RegexDictionary.priceFieldsValue)) {
                    item.put(customFieldName, null);
                    log.info("[Task {}] find an illegal {} field , the item number is {}", taskName, customFieldName, currentCount);
                } else if (!value.isEmpty()) {
                    item.put(customFieldName, new BigDecimal(value));
                }else {
                    item.put(customFieldName, value);
                }
            }
            if (initializeContext.getServerContext().getTaskFieldsDateFormat().get(taskName).containsKey(customFieldName)) {
                dateConvert(item, customFieldName, initializeContext.getServerContext().getTaskFieldsDateFormat().get(taskName).get(customFieldName));
            }
        }

        if(item.get(skuField) == null || "".equals(item.get(skuField))){
            log.warn("[Task {}] this data has no sku, the item number is {}", taskName, currentCount);
            return null;
        }

        // Store handling follows formatItem. FromFile items need a code that the transform map
        // knows, and ToAllStores items get their store fields later in flushItems.
        if(storeCode == null && storeType.equals(GetStoreCodeTypeEnum.FromFile)){
            storeCode = item.get(storeCodeField).toString();
            if(!cdiServerContext.getTaskServerTransformStoreCodeMap().get(taskName).containsKey(storeCode)){
                log.warn("[Task {}] this storeCode of data is not configured, the item number is {}", taskName, currentCount);
                return null;
            }
        }
        if (!GetStoreCodeTypeEnum.ToAllStores.equals(storeType)) {
            String calvirioStoreCode = storeCode;
            if (cdiServerContext.getTaskServerTransformStoreCodeMap().get(taskName).containsKey(storeCode) && StringUtils.isNotBlank(cdiServerContext.getTaskServerTransformStoreCodeMap().get(taskName).get(storeCode))) {
                calvirioStoreCode = cdiServerContext.getTaskServerTransformStoreCodeMap().get(taskName).get(storeCode);
            }
            String customerStoreCode = cdiServerContext.getTaskServerStoreCodeMap().get(taskName).get(calvirioStoreCode).getCustomerCode();
            if (StringUtils.isBlank(customerStoreCode)) {
                log.info(String.format("[Task %s] this data has no storeCode, the item number is %s", taskName, currentCount));
                return null;
            }
            item.put("customerStoreCode", customerStoreCode);
            item.put("storeCode", calvirioStoreCode);
        }
        if(cdiServerContext.getTaskMap().get(taskName).getMvel() != null && !"".equals(cdiServerContext.getTaskMap().get(taskName).getMvel())) {
            PropertiesUtil.mvelProcess(cdiServerContext.getTaskMap().get(taskName).getMvel(), item);
        }
        if (cdiServerContext.getTaskMap().get(taskName).getConvert().isConvertSwitch()) {
            // The unit check reads the convert settings through initializeContext's server
            // context; the other lookups use the cdiServerContext parameter.
            if (PropertiesUtil.isKg(item.get(initializeContext.getServerContext().getTaskMap().get(taskName).getConvert().getUnitField()))) {
                item.put(cdiServerContext.getTaskServerFieldsNameMap().get(taskName).get(cdiServerContext.getTaskMap().get(taskName).getConvert().getUnitField()).getCustomer(), "500g");
                for (String convertFieldName : cdiServerContext.getTaskMap().get(taskName).getConvert().getConvertFields()) {
                    String convertFieldValue = item.get(cdiServerContext.getTaskServerFieldsNameMap().get(taskName).get(convertFieldName).getCustomer()).toString();
                    try {
                        double value = Double.parseDouble(convertFieldValue) / 2;
                        item.put(cdiServerContext.getTaskServerFieldsNameMap().get(taskName).get(convertFieldName).getCustomer(), String.format("%.2f", value));
                    } catch (Exception e) {
                        log.error("unit format error ,{} : {}, with message {}", convertFieldName, convertFieldValue, e + e.getMessage());
                    }
                }
            }
        }
        return item;
    }

    /**
     * Sends the XML items collected so far in the same three store modes as processLines, then
     * empties items and the per-store lists so collection can continue. The storeDataMap keys
     * remain, so later flushes call again for stores seen earlier. Here each send is logged after
     * the integrate call, not before it.
     */
    private void flushItems(List<Map<String, Object>> items, String taskName, String storeCode, String batchId, boolean end, GetStoreCodeTypeEnum storeType, Map<String, List<Map<String, Object>>> storeDataMap, GenericCdiServerContext cdiServerContext) {
        // Every configured store receives the same item maps, restamped with that store's codes
        // just before its send.
        if (GetStoreCodeTypeEnum.ToAllStores.equals(storeType)) {
            for (Map.Entry<String, CdiProperties.Store> entry : initializeContext.getServerContext().getTaskServerStoreCodeMap().get(taskName).entrySet()) {
                String currentStoreCode = StringUtils.isNotBlank(entry.getValue().getCalvirioStoreCode()) ? entry.getValue().getCalvirioStoreCode() : entry.getValue().getStoreCode();
                String customerStoreCode = entry.getValue().getCustomerCode();
                items.forEach(map -> {
                    map.put("customerStoreCode", customerStoreCode);
                    map.put("storeCode", currentStoreCode);
                });
                String formattedBatchId = String.format(batchId, customerStoreCode, currentStoreCode);
                if (initializeContext.getIntegrationSync()) {
                    initializeContext.getIntegrateTask().integrateListSync(items, taskName, currentStoreCode, customerStoreCode, null, formattedBatchId, end);
                } else {
                    initializeContext.getIntegrateTask().integrateMultiList(items, taskName, currentStoreCode, customerStoreCode, formattedBatchId, end);
                }
                log.info("Task {} storeCode {} write {} items to data file {}", taskName, currentStoreCode, items.size(), formattedBatchId);
            }
        } else if (GetStoreCodeTypeEnum.FromFile.equals(storeType)) {
            if(!storeDataMap.isEmpty()) {
                for(Map.Entry<String, List<Map<String, Object>>> entry : storeDataMap.entrySet()){
                    String customerStoreCode = cdiServerContext.getTaskServerStoreCodeMap().get(taskName).get(entry.getKey()).getCustomerCode();
                    String formattedBatchId = String.format(batchId, customerStoreCode, entry.getKey());
                    if (initializeContext.getIntegrationSync()) {
                        initializeContext.getIntegrateTask().integrateListSync(entry.getValue(), taskName, entry.getKey(), customerStoreCode, null, formattedBatchId, end);
                    } else {
                        initializeContext.getIntegrateTask().integrateMultiList(entry.getValue(), taskName, entry.getKey(), customerStoreCode, formattedBatchId,end);
                    }
                    log.info("Task {} storeCode {} write {} items to data file {}", taskName, entry.getKey(), entry.getValue().size(), formattedBatchId);
                }
            }
        } else {
            // For a single store, the passed code is translated through the transform map when a
            // nonblank entry exists for it.
            String calvirioStoreCode = storeCode;
            if (cdiServerContext.getTaskServerTransformStoreCodeMap().get(taskName).containsKey(storeCode) && StringUtils.isNotBlank(cdiServerContext.getTaskServerTransformStoreCodeMap().get(taskName).get(storeCode))) {
                calvirioStoreCode = cdiServerContext.getTaskServerTransformStoreCodeMap().get(taskName).get(storeCode);
            }
            String customerStoreCode = initializeContext.getServerContext().getTaskServerStoreCodeMap().get(taskName).get(calvirioStoreCode).getCustomerCode();
            String formattedBatchId = String.format(batchId, customerStoreCode, calvirioStoreCode);
            if (initializeContext.getIntegrationSync()) {
                initializeContext.getIntegrateTask().integrateListSync(items, taskName, calvirioStoreCode, customerStoreCode, null, formattedBatchId, end);
            } else {
                initializeContext.getIntegrateTask().integrateMultiList(items, taskName, calvirioStoreCode, customerStoreCode, formattedBatchId, end);
            }
            log.info("Task {} storeCode {} write {} items to data file {}", taskName, storeCode, items.size(), formattedBatchId);
        }

        // Clearing the lists rather than replacing them keeps the same list objects that the
        // handler keeps adding to.
        storeDataMap.forEach((k, v) -> v.clear());
        items.clear();
    }
}
