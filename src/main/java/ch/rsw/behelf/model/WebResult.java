/*
 * Common response envelope whose fields Gson fills; parse marks the object valid once Gson returns
 * one.
 */
package ch.rsw.behelf.model;

import android.text.TextUtils;

import com.google.gson.Gson;

public class WebResult {
    public String result = "";
    public String last_update = "";
    public String message = "";
    public boolean validResponse = false;

    /**
     * Only the exact string ok counts as success; OK or null do not.
     */
    public boolean success(){
        return TextUtils.equals(this.result, "ok");
    }

    public String getResult(){
        return this.result;
    }

    public void setResponseValid(boolean validResponse){
        this.validResponse = validResponse;
    }

    public boolean isResponseValid(){
        return this.validResponse;
    }

    public boolean resultIs(String str){
        return TextUtils.equals(this.result, str);
    }

    /**
     * classType must extend WebResult and have a no-arg constructor. Null or empty input throws
     * IllegalAccessException. If Gson yields null, a fresh instance is returned with validResponse
     * still false.
     */
    static public <T> T parse(String jsonString, Class<T> classType) throws InstantiationException, IllegalAccessException {

        if(jsonString == null || TextUtils.isEmpty(jsonString)){
            throw new IllegalAccessException("json is null or empty");
        }

        Gson gson = new Gson();
        T result = gson.fromJson(jsonString, classType);

        if(result != null){
            ((WebResult)result).setResponseValid(true);
        }else {
            result = classType.newInstance();
        }

        return result;
    }



}
