package com.calvirio.intsmart.util;

import com.fasterxml.jackson.databind.JsonNode;
import com.github.fge.jackson.JsonLoader;
import com.networknt.schema.JsonSchema;
import com.networknt.schema.ValidationMessage;

import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * JSON Data Structure Validation Tool
 **/
public class JsonSchemaUtil {
    private static final Logger log = LogManager.getLogger(JsonSchemaUtil.class);

    /**
     *@Description : Convert json string to json object
     */
    public static JsonNode strToJsonNode(String jsonStr) {
        // Returns null for text that cannot be parsed; the error is logged, not thrown.
        JsonNode jsonNode = null;
        try {
            jsonNode = JsonLoader.fromString(jsonStr);
        } catch (IOException e) {
            log.error(e.getMessage(), e);
        }
        return jsonNode;
    }

    /**
     *@Description : Check if the results meet the requirements, and return the results that failed the check.
     *Only return the index and failure reasons of invalid data.
     */
    @SuppressWarnings("unchecked")
    public static Map<Integer, Map<String, Object>>getPrismartProcessingReport(JsonNode jsonNode, JsonSchema prismartschema) throws Exception {
        // Keyed by item index in the order each index first fails. Each value holds a single
        // "failedMsg" list collecting every message for that item.
        final Map<Integer, Map<String, Object>> map = new LinkedHashMap<Integer, Map<String, Object>>();
        final Set<ValidationMessage> validationMessages = prismartschema.validate(jsonNode);
        validationMessages.forEach(validationMessage -> {
            final String message = validationMessage.getMessage();
            // The index is taken from the message text. For "$.items[3].price: ..." the digits
            // between "items[" and the next "]" give 3.
            final int start = message.indexOf("items[");
            // a message outside the items array is a failure of each item
            final List<Integer> indexes = new ArrayList<Integer>();
            if (start < 0) {
                // Assigns 0..n-1, one per element of items, because indexes.size() grows with each
                // add. Without an items array no index is added, and the message is dropped.
                jsonNode.path("items").forEach(item -> indexes.add(indexes.size()));
            } else {
                indexes.add(Integer.parseInt(message.substring(start+"items".length()+1, message.indexOf("]", start))));
            }
            for (int index : indexes) {
                if(map.containsKey(index)){
                    ((List<String>) map.get(index).get("failedMsg")).add(message);
                }else{
                    final Map<String, Object> msg = new LinkedHashMap<String, Object>();
                    final List<String> errorMsg = new ArrayList<String>();
                    errorMsg.add(message);
                    msg.put("failedMsg", errorMsg);
                    map.put(index, msg);
                }
            }
        });
        return map;
    }
}
