/*
 * Lists the ways a store code can be obtained, each with a fixed integer type code.
 */
package com.calvirio.intsmart.enums;

public enum GetStoreCodeTypeEnum {
    FromFile(1),
    ByDir(2),
    ByFileName(3),
    ToAllStores(4),
    ;
    private final int type;


    public int getType() {
        return type;
    }

    GetStoreCodeTypeEnum(int type) {
        this.type = type;
    }
}
