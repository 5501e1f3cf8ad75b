/*
 * Writes info and error lines under the tag BEHELF. An exception whose message is null is not
 * logged at all.
 */
package ch.rsw.behelf.utils;

import android.util.Log;

public class Logger {
    public static void info(String info){
        Log.i("BEHELF", info);
    }

    public static void error(String error){
        Log.e("BEHELF", error);
    }

    public static void errorException(Exception e){
        if(e.getMessage() != null) {
            Log.e("BEHELF", e.getMessage());
            Log.e("BEHELF", Log.getStackTraceString(e));
        }
    }
}
