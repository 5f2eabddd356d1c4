package com.calvirio.intsmart.model.entity;

import lombok.Data;

/**
 * A Calvirio field: name, type and remark.
 */
@Data
public class Field {

    private String name;

    private String type;

    private String nameAndType;

    private String remark;
}
