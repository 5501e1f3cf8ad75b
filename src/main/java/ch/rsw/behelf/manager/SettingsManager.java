/*
 * Wraps SharedPreferences to persist app state. app_settings holds settings, the install id, the
 * access code and per-code dates. app_behelfe holds whole behelf objects as Gson JSON keyed by
 * access code, app_ressource_pool the resource pool, app_cache news hints and system_settings the
 * image height. Every setter uses apply, so the next getter sees the value at once while the disk
 * write happens in the background. An absent behelf or pool is read as an empty string, which Gson
 * turns into null.
 */
package ch.rsw.behelf.manager;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import ch.rsw.behelf.model.Behelf;
import ch.rsw.behelf.model.NewsHint;
import ch.rsw.behelf.model.RessourcePool;
import ch.rsw.behelf.utils.StoredBehelf;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.UUID;

public class SettingsManager {

    private final Context context;

    public SettingsManager(Context context)
    {
        this.context = context;
    }


    /**
     * Generates an upper-case random UUID the first time it is asked and stores it, so later calls
     * return the same id until app data is cleared.
     */
    public String getInstallId(){
        SharedPreferences preferences = context.getSharedPreferences("app_settings", Context.MODE_PRIVATE);
        String uid = preferences.getString("install_id", "");

        if(TextUtils.isEmpty(uid))
        {
            uid = UUID.randomUUID().toString().toUpperCase();
            preferences.edit().putString("install_id", uid).apply();
        }

        return uid;
    }

    /**
     * Defaults to 0 when no version has been stored.
     */
    public int getDataVersion()
    {
        SharedPreferences preferences = context.getSharedPreferences("app_settings", Context.MODE_PRIVATE);
        return preferences.getInt("data_version", 0);
    }

    public void setDataVersion(int version)
    {
        SharedPreferences preferences = context.getSharedPreferences("app_settings", Context.MODE_PRIVATE);
        preferences.edit().putInt("data_version", version).apply();
    }

    public void setAccessCode(String code)
    {
        SharedPreferences preferences = context.getSharedPreferences("app_settings", Context.MODE_PRIVATE);
        preferences.edit().putString("acces_code", code).apply();
    }

    public String getAccessCode(){
        SharedPreferences preferences = context.getSharedPreferences("app_settings", Context.MODE_PRIVATE);
        return preferences.getString("acces_code", "");
    }

    /**
     * The key joins last_update_ with the access code, giving each code its own date; an unknown
     * code reads as an empty string.
     */
    public void setLastUpdate(String accessCode, String date)
    {
        SharedPreferences preferences = context.getSharedPreferences("app_settings", Context.MODE_PRIVATE);
        preferences.edit().putString("last_update_"+accessCode, date).apply();
    }

    public String getLastUpdate(String code)
    {
        SharedPreferences preferences = context.getSharedPreferences("app_settings", Context.MODE_PRIVATE);
        return preferences.getString("last_update_"+code, "");
    }

    /**
     * Keyed by behelf uid rather than access code. A null behelf is ignored on write and reads
     * back as an empty string.
     */
    public void setLastHeaderimgUpdate(Behelf behelf, String lastUpdate)
    {
        if(behelf != null) {
            SharedPreferences preferences = context.getSharedPreferences("app_settings", Context.MODE_PRIVATE);
            preferences.edit().putString("last_header_update_" + behelf.uid, lastUpdate).apply();
        }
    }

    public String getLastHeaderimgUpdate(Behelf behelf)
    {
        if(behelf != null) {
            SharedPreferences preferences = context.getSharedPreferences("app_settings", Context.MODE_PRIVATE);
            return preferences.getString("last_header_update_" + behelf.uid, "");
        }

        return "";
    }

    public void setBehelf(String code, Behelf behelf)
    {
        Gson gson = new Gson();
        String jsonBehelf = gson.toJson(behelf);

        SharedPreferences preferences = context.getSharedPreferences("app_behelfe", Context.MODE_PRIVATE);
        preferences.edit().putString(code, jsonBehelf).apply();
    }

    /**
     * Returns null when nothing is stored for the code, since Gson yields null for the empty
     * default.
     */
    public Behelf getBehelf(String code)
    {
        SharedPreferences preferences = context.getSharedPreferences("app_behelfe", Context.MODE_PRIVATE);
        String json = preferences.getString(code, "");

        Gson gson = new Gson();
        return gson.fromJson(json, Behelf.class);
    }

    /**
     * Removes only the JSON behelf; the entry in the stored behelf list is handled by
     * removeStoredBehelf.
     */
    public void deleteBehelf(String code)
    {
        SharedPreferences preferences = context.getSharedPreferences("app_behelfe", Context.MODE_PRIVATE);
        preferences.edit().remove(code).apply();
    }


    /**
     * The accessCode argument does not pick the key. Every code reads and writes the single
     * GLOBAL_RESSOURCE_POOL entry, so resources of all behelfe are tracked together.
     */
    public void setRessourcePool(String accessCode, RessourcePool pool)
    {
        Gson gson = new Gson();
        String json = gson.toJson(pool);

        SharedPreferences preferences = context.getSharedPreferences("app_ressource_pool", Context.MODE_PRIVATE);
        preferences.edit().putString("GLOBAL_RESSOURCE_POOL", json).apply();
    }

    /**
     * Returns null until a pool has been saved, which RessourceManager treats as nothing
     * downloaded yet.
     */
    public RessourcePool getRessourcePool(String accessCode)
    {
        SharedPreferences preferences = context.getSharedPreferences("app_ressource_pool", Context.MODE_PRIVATE);
        String json = preferences.getString("GLOBAL_RESSOURCE_POOL", "");

        Gson gson = new Gson();
        return gson.fromJson(json, RessourcePool.class);
    }


    /**
     * Replaces every existing entry that isSame matches, without stopping at the first, and
     * appends the new entry only when none matched. The whole list is then rewritten.
     */
    public void addStoredBehelf(String code, String title, String fach)
    {
        StoredBehelf newBehelf = new StoredBehelf(code, title, fach);

        ArrayList<StoredBehelf> behelfList = getStoredBehelfAll();

        boolean found = false;
        for(int i=0; i<behelfList.size();i++)
        {
            if(behelfList.get(i).isSame(newBehelf))
            {
                behelfList.set(i, newBehelf);
                found = true;
            }
        }

        if(!found)
        {
            behelfList.add(newBehelf);
        }

        setStoredBehelfList(behelfList);
    }

    public ArrayList<StoredBehelf> getStoredBehelfAll()
    {
        SharedPreferences preferences = context.getSharedPreferences("app_settings", Context.MODE_PRIVATE);
        String json = preferences.getString("stored_behelf", "[]"); //init as empty array

        Gson gson = new Gson();
        return gson.fromJson(json, new TypeToken<ArrayList<StoredBehelf>>(){}.getType());
    }

    public void setStoredBehelfList(ArrayList<StoredBehelf> behelfList)
    {
        Gson gson = new Gson();
        String jsonBehelf = gson.toJson(behelfList);

        SharedPreferences preferences = context.getSharedPreferences("app_settings", Context.MODE_PRIVATE);
        preferences.edit().putString("stored_behelf", jsonBehelf).apply();
    }

    /**
     * Keeps every entry whose accessCode differs from code and rewrites the list, so all entries
     * for that code go at once. A code not in the list just rewrites it unchanged.
     */
    public void removeStoredBehelf(String code)
    {
        ArrayList<StoredBehelf> newList = new ArrayList<>();

        for(StoredBehelf behelf : getStoredBehelfAll())
        {
            if(!TextUtils.equals(code, behelf.accessCode))
            {
                newList.add(behelf);
            }
        }

        setStoredBehelfList(newList);
    }


    /**
     * A null hint is stored as an empty string, which getNewHint reads back as null.
     */
    public void setNewsHint(NewsHint news)
    {
        String json = "";
        if(news != null) {
            Gson gson = new Gson();
            json = gson.toJson(news);
        }

        SharedPreferences preferences = context.getSharedPreferences("app_cache", Context.MODE_PRIVATE);
        preferences.edit().putString("news_hint", json).apply();
    }

    public NewsHint getNewHint()
    {
        SharedPreferences preferences = context.getSharedPreferences("app_cache", Context.MODE_PRIVATE);
        String json = preferences.getString("news_hint", "");

        if(TextUtils.isEmpty(json))
        {
            return null;
        }

        Gson gson = new Gson();
        return gson.fromJson(json, NewsHint.class);
    }

    /**
     * Returns 0 until a height has been saved.
     */
    public int getImgHeight() {
        SharedPreferences preferences = context.getSharedPreferences("system_settings", Context.MODE_PRIVATE);
        return preferences.getInt("title_height", 0);
    }

    public void setImgHeight(int h) {
        SharedPreferences preferences = context.getSharedPreferences("system_settings", Context.MODE_PRIVATE);
        preferences.edit().putInt("title_height", h).apply();
    }
}
