/*
 * Shared constants and a little mutable static state: exact string keys used for data lookups,
 * command names, two limits of 5000, and per-task timing values read and written through public
 * static fields.
 */
package com.calvirio.intsmart.model.common;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

public class GlobalVariables {

    /**
     * Plain string keys; map lookups with them are case-sensitive, so the spelling here must match
     * the data exactly.
     */
    public static final String STORE_CODE = "storeCode";

    public static final String SKU = "sku";

    public static final String CUSTOMER_STORE_CODE = "customerStoreCode";

    public static final String ITEMS = "items";

    public static final String BATCH_NO = "batchNo";

    public static final String CALL_BACK_URL = "callbackUrl";

    public static final String PROMO_DATE_FROM = "promoDateFrom";

    public static final String PROMO_DATE_TO = "promoDateTo";

    public static final String PROMO_TIME_FROM = "promoTimeFrom";

    public static final String PROMO_TIME_TO = "promoTimeTo";

    public static final String VIP_DATE_FROM = "vipDateFrom";

    public static final String VIP_DATE_TO = "vipDateTo";

    public static final String VIP_TIME_FROM = "vipTimeFrom";

    public static final String VIP_TIME_TO = "vipTimeTo";

    public static final String IIS_COMMAND = "IIS_COMMAND";

    /**
     * Command names; only those placed in commandList below count as members of that list.
     */
    public static final String CUTPAGE_FLASHLIGHTS = "CUTPAGE_FLASHLIGHTS";

    public static final String REFRESH = "REFRESH";

    public static final String UNBIND_DELETE_GOODS = "UNBIND_DELETE_GOODS";

    public static final String UNBIND_GOODS = "UNBIND_GOODS";

    public static final String UNBIND_ESLID = "UNBIND_ESLID";

    public static final String UPDATE = "UPDATE";

    public static final String BIND = "BIND";

    public static final String COMPLETE_UPDATE = "COMPLETE_UPDATE";

    public static final String INCLUDE_NULL_UPDATE = "INCLUDE_NULL_UPDATE";

    public static final String UPDATE_EAN = "UPDATE_EAN";

    public static final String UNBIND_DELETE_GOODS_RETAIN_EAN = "UNBIND_DELETE_GOODS_RETAIN_EAN";

    public static final String BACKUP_COMPLETE_UPDATE = "BACKUP_COMPLETE_UPDATE";

    public static final String EAN_ADD = "EAN_ADD";

    public static final String EAN_DELETE = "EAN_DELETE";

    public static final int PROCESS_MAX_LINE = 5000;

    public static final int PROCESS_MAX_ITEMS = 5000;

    /**
     * Fixed-size list from Arrays.asList, so add or remove throws UnsupportedOperationException.
     * REFRESH, INCLUDE_NULL_UPDATE, UNBIND_DELETE_GOODS_RETAIN_EAN, BACKUP_COMPLETE_UPDATE and
     * IIS_COMMAND are not in it, so a contains check against this list returns false for them.
     */
    public static final List<String> commandList = Arrays.asList(CUTPAGE_FLASHLIGHTS, UNBIND_DELETE_GOODS, UNBIND_GOODS, UNBIND_ESLID, UPDATE, BIND, COMPLETE_UPDATE, UPDATE_EAN, EAN_ADD, EAN_DELETE);

    /**
     * ConcurrentHashMap lets several threads put and read entries without extra locking; the field
     * itself is non-final, so reassigning it swaps the whole map for every reader.
     */
    public static ConcurrentHashMap<String, Long> taskNameToStatusUpdatedTime = new ConcurrentHashMap<>();

    /**
     * Defaults to 60; non-final, so it can be changed at runtime for the whole process.
     */
    public static int singleExecutionMinTimeIntervalInSeconds = 60;

}
