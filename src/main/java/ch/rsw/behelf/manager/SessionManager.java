/*
 * Talks to the behelf web service on behalf of one Activity: checking an access code, refreshing
 * the stored behelf when the server reports a newer last_update, and downloading header images and
 * resource files. Each network job runs on its own new thread and reports back through listener
 * interfaces by posting to the Activity's UI thread. Two AtomicBoolean flags allow at most one
 * behelf refresh and one resource refresh at a time per instance. A call made while one is active
 * just returns without calling its listener. updateRessources works from the behelf that
 * updateBehelf stored, so it has nothing to work on until a behelf has been saved for the code.
 */
package ch.rsw.behelf.manager;

import android.app.Activity;
import android.os.Build;
import android.text.TextUtils;

import ch.rsw.behelf.model.Behelf;
import ch.rsw.behelf.model.Chapter;
import ch.rsw.behelf.model.NewsHint;
import ch.rsw.behelf.model.RequestBehelf;
import ch.rsw.behelf.model.Ressource;
import ch.rsw.behelf.model.Section;
import ch.rsw.behelf.model.WebBehelfResult;
import ch.rsw.behelf.model.WebResult;
import ch.rsw.behelf.utils.HttpUtils;
import ch.rsw.behelf.utils.Logger;
import ch.rsw.behelf.utils.Utils;

import com.google.gson.Gson;
import com.google.gson.JsonObject;

import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

public class SessionManager {

    // The system property "behelf.endpoint" points the app at another service.
    private final String serviceEndpoint = System.getProperty("behelf.endpoint", "https://appservice.example/v1/");

    private final Activity context;
    private final SettingsManager settingsManager;
    private int current = 1;

    /**
     * Set with compareAndSet before a worker thread starts and cleared by that thread when it
     * ends, so overlapping calls on this instance are dropped rather than queued.
     */
    AtomicBoolean behelfUpdating = new AtomicBoolean(false);
    AtomicBoolean ressourcesUpdating = new AtomicBoolean(false);
    /**
     * Set by the resource worker thread when a download throws, and reset at the start of each
     * updateRessources call.
     */
    boolean hasInvalidImages = false;


    public SessionManager(Activity context)
    {
        this.context = context;
        this.settingsManager = new SettingsManager(context);
    }

    public boolean hasAccessCode()
    {
        return !TextUtils.isEmpty(this.settingsManager.getAccessCode());
    }

    public Behelf getCurrentBehelf()
    {
        String accessCode = this.settingsManager.getAccessCode();
        return this.settingsManager.getBehelf(accessCode);
    }

    /**
     * Sends check_access_code and reports on the UI thread. The listener gets onSuccess with the
     * same code when the service reports success, otherwise onError with the service's result and
     * message. If the request or parsing throws, it gets webservice_error with an empty message.
     */
    public void checkAccessCode(String code, CheckAccessCodeResult resultListener)
    {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    JsonObject request = new JsonObject();
                    request.addProperty("cmd", "check_access_code");
                    request.addProperty("access_code", code);
                    String body = request.toString();
                    String response = HttpUtils.POST(serviceEndpoint, body);
                    Logger.info("check_access_code: "+response);

                    WebResult result = WebResult.parse(response, WebResult.class);
                    if(result.success())
                    {
                        context.runOnUiThread(new Runnable() { @Override public void run() { resultListener.onSuccess(code); } });
                    }
                    else
                    {
                        context.runOnUiThread(new Runnable() { @Override public void run() { resultListener.onError(result.result, result.message); } });
                    }
                }
                catch (Exception ex)
                {
                    Logger.errorException(ex);
                    context.runOnUiThread(new Runnable() { @Override public void run() { resultListener.onError("webservice_error", ""); } });
                }
            }
        }).start();
    }


    /**
     * Asks check_access_code for the server's last_update and fetches the full behelf with
     * get_behelf only when that date is newer than the stored one, or when either date is
     * unusable. On success, the new behelf is compared with the old one for news hints and then
     * stored together with the date. The listener gets onSuccess(didUpdate, behelf), where behelf
     * is null when no download was needed.
     */
    public void updateBehelf(String code, BehelfUpdate updateListener)
    {
        Logger.info("[Check behelf for update]");

        if(!behelfUpdating.compareAndSet(false, true)) {
            Logger.info("Behelf already updating.");
            return;
        }

       new Thread(new Runnable() {
            Behelf behelf = null;
            @Override
            public void run() {
                try {

                    JsonObject request = new JsonObject();
                    request.addProperty("cmd", "check_access_code");
                    request.addProperty("access_code", code);
                    String body = request.toString();
                    String response = HttpUtils.POST(serviceEndpoint, body);

                    WebResult result = WebResult.parse(response, WebResult.class);
                    if(result.isResponseValid()) {
                        if (result.success()) {

                            boolean needsUpdate = false;

                            String lastUpdate = settingsManager.getLastUpdate(code);
                            Date lastUpdateDate = Utils.stringDateToDate(lastUpdate);
                            Date remoteUpdate = Utils.stringDateToDate(result.last_update);

                            // If either date is not valid per Utils.validDate, a download is
                            // forced. With two valid dates, equal ones skip it and only a strictly
                            // earlier local date triggers it.
                            if (!Utils.validDate(lastUpdateDate) || !Utils.validDate(remoteUpdate)) {
                                needsUpdate = true;
                            }
                            else if (lastUpdateDate.before(remoteUpdate)) {
                                needsUpdate = true;
                            }


                            if (needsUpdate) {
                                Logger.info("New version found. Update Behelf...");

                                RequestBehelf req = new RequestBehelf();
                                req.cmd = "get_behelf";
                                req.access_code = code;
                                req.install_id = settingsManager.getInstallId();
                                req.os_version = String.valueOf(android.os.Build.VERSION.SDK_INT);

                                // Name of the VERSION_CODES constant whose value is the current SDK level
                                String versionCode = "";
                                // Takes the name of a static field whose value equals the running
                                // SDK level. If several match, the last one returned by getFields
                                // wins, and the string stays empty when none does.
                                for (Field field : Build.VERSION_CODES.class.getFields()) {
                                    if (Modifier.isStatic(field.getModifiers()) && field.getInt(null) == android.os.Build.VERSION.SDK_INT) {
                                        versionCode = field.getName();
                                    }
                                }

                                // Device description sent to the service: manufacturer, model,
                                // release string and that constant name, separated by spaces.
                                req.os_model = android.os.Build.MANUFACTURER+" "+android.os.Build.MODEL+" "+android.os.Build.VERSION.RELEASE+" "+versionCode;

                                Gson gson = new Gson();
                                String jsonBehelf = gson.toJson(req);
                                String behelfResponseJson = HttpUtils.POST(serviceEndpoint, jsonBehelf);

                                WebBehelfResult behelfResult = WebResult.parse(behelfResponseJson, WebBehelfResult.class);
                                if (behelfResult.isResponseValid() && behelfResult.success()) {
                                    // Must run before setBehelf, because findNewStuff reads the
                                    // stored behelf as the old version to compare against.
                                    findNewStuff(code, behelfResult.behelf);
                                    // The date saved is the one from the first check_access_code
                                    // response, not a value from get_behelf.
                                    settingsManager.setLastUpdate(code, result.last_update);
                                    settingsManager.setBehelf(code, behelfResult.behelf);
                                    behelf = behelfResult.behelf;
                                    Logger.info("  Done.");
                                }
                                else{
                                    // The catch below reports this as "webservice_error".
                                    throw new Exception("behelf not valid after get_behelf");
                                }
                            }
                            else{
                                Logger.info("Behelf ready. No update needed");
                            }

                            final boolean didUpdate = needsUpdate;
                            context.runOnUiThread(new Runnable() { @Override public void run() { updateListener.onSuccess(didUpdate, behelf); } });
                        }
                        else {
                            // Only the invalid_access_code result drops the code from the stored
                            // behelf list; other failures leave stored data untouched.
                            if(TextUtils.equals(result.getResult(), "invalid_access_code"))
                            {
                                settingsManager.removeStoredBehelf(code);
                            }
                            context.runOnUiThread(new Runnable() { @Override public void run() { updateListener.onError(result.result, result.message); } });
                        }
                    }
                    else {
                        context.runOnUiThread(new Runnable() { @Override public void run() { updateListener.onError(result.result, result.message); } });
                    }
                }
                catch (Exception ex)
                {
                    Logger.errorException(ex);
                    context.runOnUiThread(new Runnable() { @Override public void run() { updateListener.onError("webservice_error", ""); } });
                }

                // Reached after both success and caught exceptions, which lets the next
                // updateBehelf call start.
                behelfUpdating.set(false);
            }
        }).start();
    }

    /**
     * Notes chapters whose uid is absent from the stored behelf, and new section uids inside
     * chapters that were already there. Removed items are not noted, and a new chapter gives one
     * chapter hint without listing its sections. With no stored behelf nothing is compared and the
     * saved hint is left unchanged. Otherwise the result replaces the saved hint, even when it
     * lists nothing.
     */
    public void findNewStuff(String code, Behelf newBehelf)
    {
        try {
            NewsHint hints = new NewsHint();
            Behelf oldBehelf = settingsManager.getBehelf(code);

            if(oldBehelf == null)
            {
                return;
            }

            for(Chapter chapter : newBehelf.getChapters())
            {
                Chapter savedchapter = oldBehelf.findChapterByUID(chapter.uid);
                if(savedchapter == null)
                {
                    hints.addChapter(chapter.title);
                }
                else
                {
                    for (Section section : chapter.getSections())
                    {
                        if(savedchapter.findSectionByUID(section.uid) == null)
                        {
                            hints.addSection(chapter.title, section.title);
                        }
                    }
                }
            }

            settingsManager.setNewsHint(hints);
        }
        catch (Exception ex){
            Logger.errorException(ex);
        }
    }

    public boolean getHasInvalidImages()
    {
        return hasInvalidImages;
    }

    /**
     * Resets hasInvalidImages before checking the running flag. Then, on a worker thread, it loads
     * the stored behelf for code, refreshes the header image and downloads every resource that
     * RessourceManager reports as outdated.
     */
    public void updateRessources(String code, RessourceUpdate updateListener)
    {
        Logger.info("[Check ressources]");
        hasInvalidImages = false;

        if(!ressourcesUpdating.compareAndSet(false, true)) {
            Logger.info("Ressources already updating.");
            return;
        }

        new Thread(new Runnable() {

            @Override
            public void run() {
                try {
                    // The inner try makes sure the flag is cleared even when updateMeta or
                    // updateRessourceFiles throws, for example on a null behelf.
                    try {
                        Behelf behelf = settingsManager.getBehelf(code);
                        updateMeta(behelf, updateListener);
                        updateRessourceFiles(behelf, updateListener);
                    }
                    catch (Exception ex){
                        Logger.errorException(ex);
                        // Every failure here reaches the listener with an empty message, and
                        // updateRessourceFiles is skipped when updateMeta throws.
                        context.runOnUiThread(new Runnable() { @Override public void run() { updateListener.onError(""); } });
                    }
                    ressourcesUpdating.set(false);
                }
                catch (Exception ex){
                    Logger.errorException(ex);
                }
            }
        }).start();
    }

    /**
     * Deletes the stored header and clears its recorded date when headerimg or headerimg_update is
     * missing or empty. Otherwise it downloads the image only if headerimg_update parses as a date
     * and differs from the date recorded for this behelf's uid. onMetaDone is posted only on that
     * download path, whether or not the download worked; the early returns post nothing.
     */
    private void updateMeta(Behelf behelf, RessourceUpdate updateListener) {
        if(behelf.meta == null)
        {
            return;
        }

        boolean useTitle = (behelf.meta.headerimg != null && !TextUtils.isEmpty(behelf.meta.headerimg) && behelf.meta.headerimg_update != null && !TextUtils.isEmpty(behelf.meta.headerimg_update));
        RessourceManager manager = new RessourceManager(context);

        //Remove old title picture
        if(!useTitle )
        {
            manager.updateHeaderImg(behelf, null);
            settingsManager.setLastHeaderimgUpdate(behelf, "");
            return;
        }
        else
        {
            if(Utils.stringDateToDate(behelf.meta.headerimg_update) == null)
            {
                return;
            }

            String lastUpdate = settingsManager.getLastHeaderimgUpdate(behelf);
            if(TextUtils.equals(lastUpdate, behelf.meta.headerimg_update))
            {
                return;
            }

            String header_id = behelf.meta.headerimg;
            try {
                // The update date is recorded only when the written file decodes as a bitmap, so
                // an undecodable or failed download is fetched again on the next run.
                InputStream requestStream = HttpUtils.POST_STREAM(serviceEndpoint, "{ \"cmd\": \"get_ressource\", \"behelf_uid\": \"" + behelf.uid + "\", \"name\": \"" + header_id + "\"  }");
                manager.updateHeaderImg(behelf, requestStream);

                if(manager.getHeaderImg(behelf) != null) {
                    settingsManager.setLastHeaderimgUpdate(behelf, behelf.meta.headerimg_update);
                }
                else
                {
                    Logger.error("Invalid image for header");
                }
            }
            catch (Exception ex)
            {
                Logger.error("Error loading header image. [" + behelf.meta.headerimg + "]");
                Logger.errorException(ex);
            }

            context.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    updateListener.onMetaDone();
                }
            });

        }
    }

    /**
     * Collects the resources whose stored version is outdated and downloads them one at a time
     * with the get_ressource command, posting progress before each one. A failing item does not
     * stop the loop, and onSuccess(true) is posted at the end in every case that gets there.
     */
    private void updateRessourceFiles(Behelf behelf, RessourceUpdate updateListener)
    {
        long time = 0;

        ArrayList<Ressource> list = behelf.getAllRessources();
        List<Ressource> update = new ArrayList<Ressource>();

        RessourceManager manager = new RessourceManager(context);

        for(Ressource ressource : list)
        {
            if(manager.needsUpdate(ressource))
            {
                update.add(ressource);
            }
        }


        if(update.size() > 0) {
            Logger.info("Start ressource update...");
            for (int i = 0; i < update.size(); i++)
            {
                try {

                    if(updateListener != null)
                    {
                        // Progress is an integer percent of the item count, posted before each
                        // download. With 3 items the listener sees 33, 66 and 100, the last
                        // arriving before the third file is fetched.
                        final int fi = i+1;
                        final int fj = update.size();

                        context.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                updateListener.onUpdateRessource(fi * 100 / fj);
                            }
                        });
                    }

                    Ressource r = update.get(i);

                    long now = System.currentTimeMillis();

                    String body = "{ \"cmd\": \"get_ressource\", \"behelf_uid\": \"" + behelf.uid + "\", \"name\": \"" + r.src + "\"  }";

                    InputStream requestStream = HttpUtils.POST_STREAM(serviceEndpoint, body);
                    // updateRessource catches and logs its own errors, so only exceptions thrown
                    // before it, such as from POST_STREAM, reach the catch below and set
                    // hasInvalidImages.
                    manager.updateRessource(requestStream, r);

                    long sum = System.currentTimeMillis() - now;
                    Logger.info("  Download ["+r.src+"] in ["+sum+"ms]");

                    time += sum;
                } catch (Exception e) {
                    Logger.errorException(e);
                    hasInvalidImages = true;
                }
            }
        }
        else
        {
            Logger.info("Ressources ready. No update needed.");
        }

        if(time > 0)
        {
            String res = "Ressources total time: [" + time + "ms]";
            Logger.info(res);
        }

        context.runOnUiThread(new Runnable() { @Override public void run() { updateListener.onSuccess(true); } });
    }

    /**
     * Results of updateBehelf, delivered on the UI thread. onError receives the service's result
     * code and message, or webservice_error with an empty message.
     */
    public interface BehelfUpdate{
        void onSuccess(boolean didUpdate, Behelf behelf);
        void onError(String code, String msg);
    }

    public interface CheckAccessCodeResult{
        void onSuccess(String code);
        void onError(String code, String msg);
    }

    /**
     * Results of updateRessources on the UI thread. onUpdateRessource carries an integer percent
     * up to 100, onMetaDone follows a header download attempt, and onSuccess is called with true
     * once the file pass finishes.
     */
    public interface RessourceUpdate{
        void onSuccess(boolean apply);
        void onMetaDone();
        void onUpdateRessource(int percent);
        void onError(String msg);
    }
}
