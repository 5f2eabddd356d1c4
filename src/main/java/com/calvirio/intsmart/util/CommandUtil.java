/*
 * Checks one item of an items array for the keys its IIS_COMMAND needs, and records at most one
 * error message in the failedMsg list held by errorMsg.
 */
package com.calvirio.intsmart.util;

import com.calvirio.intsmart.model.common.GlobalVariables;

import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;

public class CommandUtil {

    public static void command(Integer index, Map<String, Object> item, Map<String, Object> errorMsg) {
        // errorMsg must already map failedMsg to a modifiable list of strings. The next line drops
        // every earlier message containing "is required" or "IIS_COMMAND", whatever item index it
        // names.
        List<String> msgList = (List<String>) errorMsg.get("failedMsg");
        msgList.removeIf(msg -> msg.contains("is required") || msg.contains("IIS_COMMAND"));
        // The branches are tried in order and the first match wins. Commands compare
        // case-insensitively, and presence is tested with containsKey, so a key mapped to null
        // still counts. Example: index 2 with IIS_COMMAND bind and only sku gives
        // "$.items[2].IIS_COMMAND: bind. sku and eslId is missing but it is required".
        if (item.get("IIS_COMMAND") != null && "CUTPAGE_FLASHLIGHTS".equalsIgnoreCase(item.get("IIS_COMMAND").toString()) && !item.containsKey("sku") && !item.containsKey("eslId")) {
            msgList.add("$.items[" + index + "].IIS_COMMAND: " + item.get("IIS_COMMAND") + ". sku or eslId is missing but it is required");
        } else if (item.get("IIS_COMMAND") != null && ("UNBIND_DELETE_GOODS".equalsIgnoreCase(item.get("IIS_COMMAND").toString()) || "UNBIND_GOODS".equalsIgnoreCase(item.get("IIS_COMMAND").toString()) || "UPDATE".equalsIgnoreCase(item.get("IIS_COMMAND").toString()) || "COMPLETE_UPDATE".equalsIgnoreCase(item.get("IIS_COMMAND").toString())) && !item.containsKey("sku")) {
            msgList.add("$.items[" + index + "].IIS_COMMAND: " + item.get("IIS_COMMAND") + ". sku is missing but it is required");
        } else if (item.get("IIS_COMMAND") != null && "BIND".equalsIgnoreCase(item.get("IIS_COMMAND").toString()) && !(item.containsKey("sku") && item.containsKey("eslId"))) {
            msgList.add("$.items[" + index + "].IIS_COMMAND: " + item.get("IIS_COMMAND") + ". sku and eslId is missing but it is required");
        } else if (item.get("IIS_COMMAND") != null && "UNBIND_ESLID".equalsIgnoreCase(item.get("IIS_COMMAND").toString()) && !item.containsKey("eslId")) {
            msgList.add("$.items[" + index + "].IIS_COMMAND: " + item.get("IIS_COMMAND") + ". eslId is missing but it is required");
        } else if (item.get("IIS_COMMAND") != null && ("EAN_DELETE".equalsIgnoreCase(item.get("IIS_COMMAND").toString()) || "EAN_ADD".equalsIgnoreCase(item.get("IIS_COMMAND").toString()) || "UPDATE_EAN".equalsIgnoreCase(item.get("IIS_COMMAND").toString())) && !(item.containsKey("sku") && item.containsKey("ean"))) {
            msgList.add("$.items[" + index + "].IIS_COMMAND: " + item.get("IIS_COMMAND") + ". sku and ean is missing but it is required");
        } else if ((item.containsKey("IIS_COMMAND") && item.get("IIS_COMMAND") != null && !StringUtils.isBlank(item.get("IIS_COMMAND").toString())) || item.containsKey("sku")) {
            if (item.get("IIS_COMMAND") != null && !GlobalVariables.commandList.contains(item.get("IIS_COMMAND").toString().toUpperCase())) {
                msgList.add("$.items[" + index + "].IIS_COMMAND: " + item.get("IIS_COMMAND") + " is not support");
            }
        } else {
            // Here the command is absent, null or blank, and there is no sku key.
            msgList.add("$.items[" + index + "]. sku is missing but it is required");

        }

    }
}
