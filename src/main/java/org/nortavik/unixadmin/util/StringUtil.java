/*
 * String helpers for terminal input diffs and exception messages.
 */
package org.nortavik.unixadmin.util;

import com.bugsense.trace.BugSenseHandler;

public class StringUtil {

    /**
     * Returns the tail by which the longer string exceeds the shorter, e.g. "ls" and "ls -l" give
     * " -l"; null for null, empty or equal-length input.
     */
    public static String difference(String previous, String current){
        String result = null;
        if(previous == null || current == null || previous.length() == 0 || current.length() == 0){
            return result;
        }
        if(previous.length() > current.length()){
            result = previous.substring(current.length());
        } else if(current.length() > previous.length()){
            result = current.substring(previous.length());
        }
        return result;
    }

    /**
     * Keeps what follows the first colon, e.g. "X: refused" gives " refused".
     */
    public static String getMainInfoFromException(String exception){
        if(exception.contains(":")){
            try {
                exception = exception.substring(exception.indexOf(":")+1, exception.length());
            } catch (Exception e1) {
                BugSenseHandler.sendExceptionMessage("StringUtil", exception, e1);
            }
        }
        return exception;
    }

}
