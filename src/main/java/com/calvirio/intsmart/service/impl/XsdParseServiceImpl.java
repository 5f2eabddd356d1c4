/*
 * Builds a tree of XsdElement nodes from a parsed XML Schema DOM, then turns that tree into nested
 * maps or a flat list of slash-separated paths. traverseNodes must fill the tree first;
 * convertToMap and convertToPaths then read its name, children and attributes fields.
 */
package com.calvirio.intsmart.service.impl;

import com.calvirio.intsmart.model.entity.XsdElement;
import com.calvirio.intsmart.service.XsdParseService;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.springframework.stereotype.Service;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

@Service
public class XsdParseServiceImpl implements XsdParseService {

    @Override
    public void traverseNodes(Node node, XsdElement currentElement) {
        if (node.getNodeType() == Node.ELEMENT_NODE) {
            String localName = node.getLocalName();
            if ("element".equals(localName)) {
                Element element = (Element) node;
                String name = element.getAttribute("name");
                // An element with no name attribute is dropped along with all its descendants,
                // because the walk recurses only inside this branch.
                if (name != null && !name.isEmpty()) {
                    XsdElement newElement = new XsdElement(name, currentElement);
                    currentElement.addChild(newElement);

                    NodeList children = node.getChildNodes();
                    for (int i = 0; i < children.getLength(); i++) {
                        traverseNodes(children.item(i), newElement);
                    }
                }
            } else if ("attribute".equals(localName)) {
                Element attribute = (Element) node;
                String name = attribute.getAttribute("name");
                if (name != null && !name.isEmpty()) {
                    currentElement.addAttribute(name);
                }
            } else {
                // Process other elements if necessary
                NodeList children = node.getChildNodes();
                for (int i = 0; i < children.getLength(); i++) {
                    traverseNodes(children.item(i), currentElement);
                }
            }
        }
    }

    @Override
    public Map<String, Object> convertToMap(XsdElement element) {
        Map<String, Object> elementMap = new HashMap<>();
        Map<String, Object> childrenMap = new HashMap<>();

        // Each child's map is keyed by its name, so two children with the same name collapse to
        // the later one. A leaf with no children and no attributes yields an empty map.
        for (XsdElement child : element.children) {
            childrenMap.put(child.name, convertToMap(child));
        }

        if (!childrenMap.isEmpty()) {
            elementMap.put("children", childrenMap);
        }
        if (!element.attributes.isEmpty()) {
            elementMap.put("attributes", element.attributes);
        }

        return elementMap;
    }

    public void buildPaths(XsdElement element, String currentPath, List<String> paths) {
        if (element == null) {
            return;
        }

        // Example: a root named schema whose child order has attribute id. The root path /schema
        // is stripped to empty and skipped, then the child starts fresh as /order and adds
        // /order/@id.
        String path = currentPath.isEmpty() ? "/" + element.name : currentPath + "/" + element.name;
        // The lookahead removes only a whole leading schema segment, so /schemaType is kept.
        path = path.replaceFirst("^/schema(?=/|$)", "");

        if (StringUtils.isNotBlank(path)) {
            paths.add(path);
        }
        if (element.attributes != null) {
            for (String attribute : element.attributes) {
                String attributePath = path + "/@" + attribute;
                attributePath = attributePath.replaceFirst("^/schema(?=/|$)", "");
                if (StringUtils.isNotBlank(attributePath)) {
                    paths.add(attributePath);
                }
            }
        }
        for (XsdElement child : element.children) {
            buildPaths(child, path, paths);
        }
    }

    @Override
    public List<String> convertToPaths(XsdElement rootElement) {
        List<String> paths = new ArrayList<>();
        buildPaths(rootElement, "", paths);
        return paths;
    }
}
