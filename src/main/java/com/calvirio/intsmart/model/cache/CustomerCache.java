/*
 * Process-wide state held in static fields: one ConfigVo and two maps from string keys to Field
 * lists.
 */
package com.calvirio.intsmart.model.cache;

import com.calvirio.intsmart.api.vo.ConfigVo;
import com.calvirio.intsmart.model.entity.Field;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import lombok.Data;

@Data
public class CustomerCache {

    public static ConfigVo configVo = new ConfigVo();

    public static final Map<String, List<Field>> customerMap = new HashMap<>();

    public static final Map<String, List<Field>> shopWebMap = new HashMap<>();
}
