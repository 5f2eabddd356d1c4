/*
 * Walks a parsed Jackson tree depth first, printing each object key and scalar value and
 * collecting every key path into the static fields set; main runs it on an inline sample document.
 * Paths join keys with dots under the prefix the caller passes and leave out array positions. Keys
 * found in several array entries therefore collapse into one set entry. The set is shared by all
 * calls and never cleared, so each walk adds to whatever earlier walks left there.
 */
package com.calvirio.intsmart.util;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.util.HashSet;
import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class JsonStructureParsingUtils {

    private static final Logger log = LogManager.getLogger(JsonStructureParsingUtils.class);
    /**
     * Public, static and mutable: every getJsonFields call on any tree adds here, and printing it
     * shows HashSet order rather than document order.
     */
    public static final Set<String> fields=new HashSet<>();
    /**
     * Demo entry point that parses the sample, collects its paths under the root prefix "/" and
     * prints the resulting set.
     */
    public static void main(String[] args) throws IOException {
        // The data array in this sample holds two entries with the same keys, so the second entry
        // adds no new paths and shows how array elements share one prefix.
        String jsonString = "{\n" +
                "    \"source\": \"IG/initialload\",\n" +
                "    \"batchid\": 1679293631282,\n" +
                "    \"time\": \"2023-03-20T06:27:11.282Z\",\n" +
                "    \"data\": [\n" +
                "        {\n" +
                "            \"brand\": \"ACMESTORE\",\n" +
                "            \"brandLogo\": \"https://static.shop.example/dam/11894/9\",\n" +
                "            \"currency\": \"EUR\",\n" +
                "            \"ean\": \"8711247775812\",\n" +
                "            \"ecoCheque\": false,\n" +
                "            \"pricePackage\": false,\n" +
                "            \"segment\": \"18\",\n" +
                "            \"shelfLocations\": [\n" +
                "                {\n" +
                "                    \"shelfUid\": \"18.03-002001\",\n" +
                "                    \"showModelReference\": \"0\",\n" +
                "                    \"planogramid\": \"hdo345\"\n" +
                "                },\n" +
                "                {\n" +
                "                    \"shelfUid\": \"18.03-002002\",\n" +
                "                    \"showModelReference\": \"1\",\n" +
                "                    \"planogramid\": \"hdo345\"\n" +
                "                }\n" +
                "            ],\n" +
                "            \"subTitle\": \"350W TRIMMERS NL\",\n" +
                "            \"supplier\": \"EVDTI\",\n" +
                "            \"title\": \"SPOELEN VOOR 250W/\",\n" +
                "            \"usps\": \"8 meter draad\",\n" +
                "            \"useAdvicePrice\": \"false\",\n" +
                "            \"advicePrice\": 7.99,\n" +
                "            \"adviceUnitPrice\": 7.99,\n" +
                "            \"useLowestPrice30Days\": \"true\",\n" +
                "            \"lowestPrice30Days\": 5.15,\n" +
                "            \"lowestUnitPrice30Days\": 5.15,\n" +
                "            \"outOfStock\": false,\n" +
                "            \"customerReview\": {\n" +
                "                \"rating\": 4.9,\n" +
                "                \"reviewCount\": 9\n" +
                "            },\n" +
                "            \"description\": \"<p>De grastrimmerspoel beschikt over 8 meter draad en is gemakkelijk te verwisselen. Deze spoel is geschikt voor grastrimmers met typenummers: GT350T / GT252S / GT18T / GT-250N / GTI-253S / GTK-353S.</p>\",\n" +
                "            \"id\": \"456132\",\n" +
                "            \"multimedia\": {\n" +
                "                \"image\": \"https://static.shop.example/dam/27114/41\",\n" +
                "                \"picto\": \"https://static.shop.example/dam/27114/21\",\n" +
                "                \"url\": \"https://www.shop.example/p/B456132\"\n" +
                "            },\n" +
                "            \"name\": \"ACMESTORE grastrimspoel 8 meter draad\",\n" +
                "            \"regular\": {\n" +
                "                \"regular_price\": 7.89,\n" +
                "                \"unitPrice\": {\n" +
                "                    \"regular_unit_price\": 4.99,\n" +
                "                    \"unit\": \"liter\"\n" +
                "                }\n" +
                "            },\n" +
                "            \"promotion\": {\n" +
                "                \"promotion_price\": 7.89,\n" +
                "                \"unitPrice\": {\n" +
                "                    \"promotion_unit_price\": 4.99,\n" +
                "                    \"unit\": \"liter\"\n" +
                "                },\n" +
                "                \"label\": {\n" +
                "                    \"label_name\": \"25% Korting\",\n" +
                "                    \"imageUrl\": \"https://static.shop.example/dam/474486/150\"\n" +
                "                }\n" +
                "            }\n" +
                "        },\n" +
                "        {\n" +
                "            \"brand\": \"ACMESTORE\",\n" +
                "            \"brandLogo\": \"https://static.shop.example/dam/11894/9\",\n" +
                "            \"currency\": \"EUR\",\n" +
                "            \"ean\": \"8711247775812\",\n" +
                "            \"ecoCheque\": false,\n" +
                "            \"pricePackage\": false,\n" +
                "            \"segment\": \"18\",\n" +
                "            \"shelfLocations\": [\n" +
                "                {\n" +
                "                    \"shelfUid\": \"18.03-002001\",\n" +
                "                    \"showModelReference\": \"0\",\n" +
                "                    \"planogramid\": \"hdo345\"\n" +
                "                },\n" +
                "                {\n" +
                "                    \"shelfUid\": \"18.03-002002\",\n" +
                "                    \"showModelReference\": \"1\",\n" +
                "                    \"planogramid\": \"hdo345\"\n" +
                "                }\n" +
                "            ],\n" +
                "            \"subTitle\": \"350W TRIMMERS NL\",\n" +
                "            \"supplier\": \"EVDTI\",\n" +
                "            \"title\": \"SPOELEN VOOR 250W/\",\n" +
                "            \"usps\": \"8 meter draad\",\n" +
                "            \"useAdvicePrice\": \"false\",\n" +
                "            \"advicePrice\": 7.99,\n" +
                "            \"adviceUnitPrice\": 7.99,\n" +
                "            \"useLowestPrice30Days\": \"true\",\n" +
                "            \"lowestPrice30Days\": 5.15,\n" +
                "            \"lowestUnitPrice30Days\": 5.15,\n" +
                "            \"outOfStock\": false,\n" +
                "            \"customerReview\": {\n" +
                "                \"rating\": 4.9,\n" +
                "                \"reviewCount\": 9\n" +
                "            },\n" +
                "            \"description\": \"<p>De grastrimmerspoel beschikt over 8 meter draad en is gemakkelijk te verwisselen. Deze spoel is geschikt voor grastrimmers met typenummers: GT350T / GT252S / GT18T / GT-250N / GTI-253S / GTK-353S.</p>\",\n" +
                "            \"id\": \"456132\",\n" +
                "            \"multimedia\": {\n" +
                "                \"image\": \"https://static.shop.example/dam/27114/41\",\n" +
                "                \"picto\": \"https://static.shop.example/dam/27114/21\",\n" +
                "                \"url\": \"https://www.shop.example/p/B456132\"\n" +
                "            },\n" +
                "            \"name\": \"ACMESTORE grastrimspoel 8 meter draad\",\n" +
                "            \"regular\": {\n" +
                "                \"regular_price\": 7.89,\n" +
                "                \"unitPrice\": {\n" +
                "                    \"regular_unit_price\": 4.99,\n" +
                "                    \"unit\": \"liter\"\n" +
                "                }\n" +
                "            },\n" +
                "            \"promotion\": {\n" +
                "                \"promotion_price\": 7.89,\n" +
                "                \"unitPrice\": {\n" +
                "                    \"promotion_unit_price\": 4.99,\n" +
                "                    \"unit\": \"liter\"\n" +
                "                },\n" +
                "                \"label\": {\n" +
                "                    \"label_name\": \"25% Korting\",\n" +
                "                    \"imageUrl\": \"https://static.shop.example/dam/474486/150\"\n" +
                "                }\n" +
                "            }\n" +
                "        }\n" +
                "    ]\n" +
                "}";

        // readTree throws on malformed JSON, and main passes that on through its throws clause.
        JsonNode root = new ObjectMapper().readTree(jsonString);
        // With prefix "/", the top-level key source becomes "/.source" and the brand key inside
        // data becomes "/.data.brand".
        getJsonFields(root,"/");
        // Printed once after the whole walk, so it holds every distinct path from the sample
        // exactly once.
        System.out.println(fields);
    }

    /**
     *@Description : Get the field structure of the json string
     */
    public static void getJsonFields(JsonNode node,String fatherName ) {

        // Objects add one path per key and recurse into each value with that path as the new
        // prefix, arrays recurse into each element with their own prefix, and anything else is a
        // leaf whose text is printed. For example customerReview adds "/.data.customerReview" and
        // then rating adds "/.data.customerReview.rating".
        if (node.isObject()) {
            // Keys are visited in document order; an empty object adds nothing and prints nothing.
            node.fields().forEachRemaining(entry -> {
                // The dot is always inserted, even after the root prefix, so "/" yields names like
                // "/.source" rather than "/source".
                String name = fatherName + "." + entry.getKey();
                // Parent keys are added as well as leaves, so "/.data.shelfLocations" appears next
                // to "/.data.shelfLocations.shelfUid".
                fields.add(name);
                // Printed before recursing, so the value's own output follows on the next lines
                // beneath its key.
                System.out.println(name + ": ");
                getJsonFields(entry.getValue(), name);
            });
        } else if (node.isArray()) {
            // An array prints only an indented line, and its elements receive fatherName
            // unchanged, so no index enters the path and the same key from different elements is
            // stored once.
            System.out.println("    ");
            node.elements().forEachRemaining(element -> getJsonFields(element, fatherName));
        } else {
            // Leaves (strings, numbers, booleans, null) add nothing to fields; asText prints
            // strings without quotes, a number such as 4.9 as "4.9", and a JSON null as "null".
            System.out.println("    "+ node.asText());
        }

    }
}
