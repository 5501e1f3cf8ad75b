/*
 * Small helpers that save a stream to a cache file, parse dd.MM.yyyy HH:mm:ss dates, check a
 * date's year and test phone-number strings.
 */
package ch.rsw.behelf.utils;

import android.content.Context;
import android.text.TextUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

public class Utils {
    public static File streamToFile(InputStream inputStream, Context context){
        File retFile = null;
        try {
            // Every call writes the same cache file, so a File returned earlier gets overwritten.
            // The input stream is left open.
            retFile = new File(context.getCacheDir(), "tmp.jpg");
            try (OutputStream out = new FileOutputStream(retFile)){
                byte[] buffer = new byte[4 * 1024];
                int length;
                while ((length = inputStream.read(buffer)) != -1) {
                    out.write(buffer, 0, length);
                }
                out.flush();
            }
        }catch (Exception e){
            Logger.errorException(e);
            retFile = null;
        }
        return retFile;
    }
    
    public static Date stringDateToDate(String dateString){
        try {
            DateFormat sdf = new SimpleDateFormat("dd.MM.yyyy HH:mm:ss");
            return sdf.parse(dateString);
        } catch (ParseException e) {
            // Unparseable text yields the epoch, which validDate then rejects because its year is
            // before 2000.
            return new Date(0);
        }
    }

    public static boolean validDate(Date date){
        if(date == null) return false;
        Calendar cal = new GregorianCalendar();
        cal.setTime(date);
        return (cal.get(Calendar.YEAR) >= 2000);
    }

    /**
     * Spaces are removed before the digit test, so "12 34 56" passes while "+41 12" fails on the
     * plus sign.
     */
    public static boolean isPhoneNr (String str){
        if(TextUtils.isEmpty(str)) return false;
        return TextUtils.isDigitsOnly(str.replace(" ", ""));
    }
}
