/*
 * Names the supported data file formats, each with an upper-case type suffix and a numeric code,
 * and picks a format either from a type string or from a file name.
 */
package com.calvirio.intsmart.enums;

public enum FileTypeEnum {
    CSV("CSV",1),
    XLS("XLS",2),
    XLSX("XLSX",3),
    TXT("TXT",4),
    FIXED("FIXEDLENGTH",5),
    XML("XML",6),
    ;


    FileTypeEnum(String type,int code) {
        this.type = type;
        this.code = code;
    }

    private String type;
    private int code;

    public String getType() {
        return type;
    }

    public int getCode() {
        return code;
    }

    public static FileTypeEnum fromType(String type){
        for (FileTypeEnum typeEnum:FileTypeEnum.values()){
            // Returns the first constant in declaration order whose type ends the argument. The
            // test is case-sensitive, and a null argument throws NullPointerException.
            if(type.endsWith(typeEnum.type)){
                return typeEnum;
            }
        }
        return null;
    }

    public boolean matchesFileName(String fileName) {
        if (fileName == null)
            return false;
        // 定长格式的文件不按文件名后缀判断
        if (this == FIXED) {
            return false;
        }
        // Upper-cases the name first, so "data.csv" matches CSV.
        return fileName.toUpperCase().endsWith(this.type);
    }
}
