/*
 * A tree node with a name, a parent link, child nodes and attribute strings; addChild does not set
 * the child's parent, which comes only from its constructor.
 */
package com.calvirio.intsmart.model.entity;

import java.util.ArrayList;
import java.util.List;

public class XsdElement {

    public String name;

    /**
     * Package-private, unlike the other fields, so only code in this package reads the parent
     * link.
     */
    XsdElement parent;

    public List<XsdElement> children;

    public List<String> attributes;

    public XsdElement(String name, XsdElement parent) {
        this.name = name;
        this.parent = parent;
        this.children = new ArrayList<>();
        this.attributes = new ArrayList<>();
    }

    public void addChild(XsdElement child) {
        children.add(child);
    }

    public void addAttribute(String attribute) {
        attributes.add(attribute);
    }

}
