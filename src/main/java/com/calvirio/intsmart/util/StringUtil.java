/*
 * Strips control characters from strings, keeping tab.
 */
package com.calvirio.intsmart.util;

public class StringUtil {

    /**
     * drop the control characters other than tab
     */
    public static String filter(String str) {
        if (str == null) {
            return null;
        }
        StringBuilder sb = new StringBuilder(str.length());
        for (int i = 0; i < str.length(); i++) {
            char c = str.charAt(i);
            // Line feeds and carriage returns are dropped too, so a\tb\r\n becomes a\tb.
            if (c == '\t' || !Character.isISOControl(c)) {
                sb.append(c);
            }
        }
        return sb.toString();
    }
}
