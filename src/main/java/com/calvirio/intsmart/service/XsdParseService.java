/*
 * Declares how to walk a DOM node tree into an XsdElement hierarchy under a parent, then render
 * that tree as a map or a list of paths.
 */
package com.calvirio.intsmart.service;

import com.calvirio.intsmart.model.entity.XsdElement;

import java.util.List;
import java.util.Map;

import org.w3c.dom.Node;

public interface XsdParseService {

    void traverseNodes(Node node, XsdElement parent);

    Map<String,Object> convertToMap(XsdElement root);

    List<String> convertToPaths(XsdElement root);

}
