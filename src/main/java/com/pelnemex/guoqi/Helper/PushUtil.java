/*
 * Holds one static check that treats null and blank strings as empty.
 */
package com.pelnemex.guoqi.Helper;

public class PushUtil {

    // 空字符串或只有空白都算空
    public static boolean isEmpty(String s) {
        return s == null || s.trim().length() == 0;
    }
}
