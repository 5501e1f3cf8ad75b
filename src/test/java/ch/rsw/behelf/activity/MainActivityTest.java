/*
 * Tests the chapter list screen against the sample behelf served by the inherited host. It covers
 * chapter styling and meta colours, tag and chapter-filter selection, the info round trip,
 * downloads and news, and a code that is no longer valid. Several tests change the served JSON
 * with editBehelf around the login, then build a fresh MainActivity to pick up the change. Colours
 * of the action bar and the filter icon are checked by drawing them into bitmaps and reading
 * single pixels, which relies on the class's native graphics mode. Background work is awaited with
 * waitFor or by idling the main looper.
 */
package ch.rsw.behelf.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import ch.rsw.behelf.R;
import ch.rsw.behelf.manager.SettingsManager;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MainActivityTest extends ServiceHost {

    @Test
    public void chaptersShowInTheirStyleAndTheTitleInTheMetaColours() throws Exception {
        MainActivity main = openMain(login("FEUER123"));
        ListView list = main.findViewById(R.id.lstChapters);
        // The sample has three chapters. Index 0 carries its own colours; index 1 falls back to
        // the chapterbg resource and black text.
        assertEquals(3, list.getCount());

        View styled = list.getAdapter().getView(0, null, list);
        assertEquals(Color.parseColor("#C62828"), ((ColorDrawable) styled.getBackground()).getColor());
        assertEquals(Color.WHITE, ((TextView) styled.findViewById(R.id.txtTitle)).getCurrentTextColor());
        View plain = list.getAdapter().getView(1, null, list);
        assertEquals(main.getColor(R.color.chapterbg), ((ColorDrawable) plain.getBackground()).getColor());
        assertEquals(Color.BLACK, ((TextView) plain.findViewById(R.id.txtTitle)).getCurrentTextColor());

        CharSequence title = main.getSupportActionBar().getTitle();
        assertEquals("Einsatzbehelf Feuerwehr", title.toString());
        // The title is a Spanned only when meta sets a title colour, and its first
        // ForegroundColorSpan holds that colour, as applied by updateStyle.
        ForegroundColorSpan span = ((Spanned) title).getSpans(0, title.length(), ForegroundColorSpan.class)[0];
        assertEquals(Color.parseColor("#FFD54F"), span.getForegroundColor());
        assertEquals(Color.parseColor("#8B0000"), actionBarColour(main));
        // updateIconStyle tints the filter icon, so its centre pixel equals the title colour.
        assertEquals(Color.parseColor("#FFD54F"), centre(main.kapitelfilter.getIcon()));
    }

    @Test
    public void withoutMetaTheTitleKeepsTheThemeColours() throws Exception {
        // Meta is removed before login, so the stored behelf has none. updateStyle then returns
        // before colouring, and the icon keeps its untinted white.
        editBehelf(behelf -> behelf.remove("meta"));
        MainActivity main = openMain(login("FEUER123"));

        CharSequence title = main.getSupportActionBar().getTitle();
        assertEquals("Einsatzbehelf Feuerwehr", title.toString());
        assertFalse(title instanceof Spanned);
        assertNotEquals(Color.parseColor("#8B0000"), actionBarColour(main));
        assertEquals(Color.WHITE, centre(main.kapitelfilter.getIcon()));
    }

    @Test
    public void aTagListsItsChaptersAndResetListsAll() throws Exception {
        MainActivity main = openMain(login("FEUER123"));
        ListView list = main.findViewById(R.id.lstChapters);

        // Each pick replaces the earlier filter instead of narrowing it: "Funk" after "Feuer"
        // still yields one chapter, not zero.
        pickTag(main, "Feuer");
        assertEquals(1, list.getCount());
        assertEquals("Brandbekämpfung", title(list, 0));

        pickTag(main, "Funk");
        assertEquals(1, list.getCount());
        assertEquals("Funk", title(list, 0));

        main.findViewById(R.id.btn_reset).performClick();
        assertEquals(3, list.getCount());
    }

    @Test
    public void aChapterFilterListsItsChaptersAndShowAllListsAll() throws Exception {
        MainActivity main = openMain(login("FEUER123"));
        ListView list = main.findViewById(R.id.lstChapters);
        assertTrue(main.kapitelfilter.isVisible());

        // Menu item 2 is the chapter-filter item, and its dialog lists the filters by name.
        shadowOf(main).clickMenuItem(2);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Einsatz", dialog.getListView().getAdapter().getItem(0).toString());
        shadowOf(dialog).clickOnItem(0);

        // The filtered list still has three rows, the last being an "Alles anzeigen" entry;
        // tapping that entry restores the full list, whose third chapter is "Funk".
        assertEquals(3, list.getCount());
        assertEquals("Technische Hilfe", title(list, 1));
        assertEquals("Alles anzeigen", title(list, 2));
        list.performItemClick(null, 2, 2);
        assertEquals(3, list.getCount());
        assertEquals("Funk", title(list, 2));
    }

    @Test
    public void withoutChapterFiltersTheFilterItemIsHidden() throws Exception {
        // With no chapterfilters in the served data, the filter menu item is hidden.
        editBehelf(behelf -> behelf.remove("chapterfilters"));
        MainActivity main = openMain(login("FEUER123"));

        assertFalse(main.kapitelfilter.isVisible());
    }

    @Test
    public void infoShowsTheBehelfAndUpdateOnlineUpdatesAtOnce() throws Exception {
        MainActivity main = openMain(login("FEUER123"));
        // Menu item 1 starts InfoActivity for a result with request code 42.
        shadowOf(main).clickMenuItem(1);
        ShadowActivity.IntentForResult forResult = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(42, forResult.requestCode);

        InfoActivity info = open(InfoActivity.class, forResult.intent);
        assertEquals("Einsatzbehelf Feuerwehr", text(info, R.id.txt_info_name));
        assertEquals("Gruppe: Mannschaft", text(info, R.id.txt_info_group));
        assertEquals("Letzte Aktualisierung: 01.12.2026 08:00:00", text(info, R.id.txt_info_last_update));

        // The new chapter is added on the server before the button is pressed, so the update
        // triggered by the returned result has something new to load.
        addChapter();
        info.findViewById(R.id.btn_update_online).performClick();
        assertTrue(info.isFinishing());
        assertEquals(456, shadowOf(info).getResultCode());
        // Robolectric does not deliver activity results by itself, so receiveResult passes
        // InfoActivity's result intent to MainActivity.
        shadowOf(main).receiveResult(forResult.intent, 456, shadowOf(info).getResultIntent());

        ListView list = main.findViewById(R.id.lstChapters);
        // The update runs in the background. The list grows from three to four rows, with the new
        // chapter last.
        waitFor(() -> list.getCount() == 4);
        assertEquals("Gefahrstoffe", title(list, 3));
    }

    @Test
    public void aNewerBehelfIsDownloadedOnResumeAndItsNewsShowOnce() throws Exception {
        // Logging in stores the original behelf. Afterwards the served copy gains chapter c4, a
        // newer lastUpdate and a section "Ölspur" in the second chapter.
        openMain(login("FEUER123"));
        addChapter();
        editBehelf(behelf -> {
            JsonObject section = new JsonObject();
            section.addProperty("uid", "s6");
            section.addProperty("title", "Ölspur");
            behelf.getAsJsonArray("chapters").get(1).getAsJsonObject().getAsJsonArray("sections").add(section);
        });

        // A fresh activity loads the newer copy and reports the news: a new chapter as a bullet, a
        // new section indented under its chapter, and no mention of unchanged chapters.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        AlertDialog news = waitFor(ShadowAlertDialog::getLatestAlertDialog);
        String message = shadowOf(news).getMessage().toString();
        assertEquals(main.getString(R.string.txt_news_dialog_title), shadowOf(news).getTitle().toString());
        assertTrue(message, message.contains("• Gefahrstoffe") && message.contains("• Technische Hilfe\n   · Ölspur"));
        assertFalse(message.contains("Brandbekämpfung"));
        assertEquals(4, ((ListView) main.findViewById(R.id.lstChapters)).getCount());

        // A second checkForNews call opens no second dialog, so the same news is shown only once.
        main.checkForNews();
        assertEquals(1, ShadowDialog.getShownDialogs().size());
    }

    @Test
    public void aBehelfThatHadNoChaptersListsAllItsNewChaptersAsNews() throws Exception {
        // The chapters array is removed before login and put back afterwards with a newer
        // lastUpdate; the one-element array carries it out of the lambda.
        JsonArray[] chapters = new JsonArray[1];
        editBehelf(behelf -> chapters[0] = behelf.remove("chapters").getAsJsonArray());
        login("FEUER123");
        editBehelf(behelf -> {
            behelf.add("chapters", chapters[0]);
            behelf.addProperty("lastUpdate", "02.12.2026 08:00:00");
        });

        Robolectric.buildActivity(MainActivity.class).setup();
        AlertDialog news = waitFor(ShadowAlertDialog::getLatestAlertDialog);
        String message = shadowOf(news).getMessage().toString();
        // With no stored chapters to compare against, every chapter of the new copy counts as
        // news.
        assertTrue(message, message.contains("• Brandbekämpfung") && message.contains("• Funk"));
    }

    @Test
    public void withTheServiceDownResetBeforeTheFirstDownloadKeepsTheScreen() throws Exception {
        // Only the access code is stored, with no behelf, and the service is down, so the activity
        // starts with nothing to show.
        service.stop();
        SettingsManager settings = new SettingsManager(Robolectric.buildActivity(LoginActivity.class).get());
        settings.setAccessCode("FEUER123");

        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.btn_reset).performClick();
        // The sleep gives the failing background request time to finish before the main looper
        // runs the work it queued.
        Thread.sleep(500);
        shadowOf(Looper.getMainLooper()).idle();

        // After reset the list stays empty, no dialog appears and the screen is not left.
        assertEquals(0, ((ListView) main.findViewById(R.id.lstChapters)).getCount());
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        assertNull(shadowOf(main).getNextStartedActivity());
        service.start();
    }

    @Test
    public void resourcesAndTheHeaderAreDownloadedWithProgress() throws Exception {
        MainActivity main = openMain(login("FEUER123"));

        // Progress reaches 100 before the panel is hidden, and each downloaded file must be
        // non-empty in the app's files directory.
        assertTrue(text(main, R.id.txt_download_progress).contains("100"));
        assertEquals(View.GONE, main.findViewById(R.id.pan_download_progress).getVisibility());
        for (String name : new String[] {"hydrant.png", "merkblatt.pdf", "HEADER_fw-muster"}) {
            assertTrue(name, new File(main.getFilesDir(), name).length() > 0);
        }
    }

    @Test
    public void theHeaderImageShowsAQuarterOfTheScreenWidthHigh() throws Exception {
        MainActivity main = openMain(login("FEUER123"));
        ImageView header = main.findViewById(R.id.img_header);
        // The header becomes visible asynchronously; idleFor then advances the main looper clock
        // by 500 ms so that delayed posted work runs.
        waitFor(() -> header.getVisibility() == View.VISIBLE);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));

        assertEquals(320, header.getDrawable().getIntrinsicWidth());
        // The header height is a quarter of the display width in pixels, using integer division: a
        // 1080-pixel wide display gives 270.
        assertEquals(main.getResources().getDisplayMetrics().widthPixels / 4, header.getLayoutParams().height);
    }

    @Test
    public void aCodeRemovedFromTheServiceReturnsToLoginWithTheCodeCleared() throws Exception {
        openMain(login("FEUER123"));
        // The first user group is removed from the served data, so on the next start the stored
        // code is no longer valid.
        editBehelf(behelf -> behelf.getAsJsonArray("usergroups").remove(0));

        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        AlertDialog message = waitFor(ShadowAlertDialog::getLatestAlertDialog);
        // Confirming the dialog must clear the code and all stored behelfs and return to
        // LoginActivity.
        message.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(LoginActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        SettingsManager settings = new SettingsManager(main);
        assertEquals("", settings.getAccessCode());
        assertTrue(settings.getStoredBehelfAll().isEmpty());
    }

    /**
     * lastUpdate is raised together with adding chapter c4, so the served copy is newer than the
     * stored one.
     */
    private void addChapter() throws Exception {
        editBehelf(behelf -> {
            behelf.addProperty("lastUpdate", "02.12.2026 08:00:00");
            JsonObject chapter = new JsonObject();
            chapter.addProperty("uid", "c4");
            chapter.addProperty("title", "Gefahrstoffe");
            chapter.add("sections", new JsonArray());
            behelf.getAsJsonArray("chapters").add(chapter);
        });
    }

    /**
     * Finds the tag by its adapter text and calls the search field's item-click listener with a
     * throwaway ListView that holds the same adapter, in place of the dropdown popup. A tag that
     * is not found does nothing, and duplicate entries are each clicked.
     */
    static void pickTag(MainActivity main, String tag) {
        AutoCompleteTextView search = main.findViewById(R.id.edtSearch);
        ListAdapter tags = search.getAdapter();
        ListView popup = new ListView(main);
        popup.setAdapter(tags);
        for (int i = 0; i < tags.getCount(); i++) {
            if (tags.getItem(i).toString().equals(tag)) {
                search.getOnItemClickListener().onItemClick(popup, null, i, i);
            }
        }
    }

    /**
     * Builds a fresh row view for the position, so it reads the adapter's data rather than what is
     * on screen.
     */
    private static String title(ListView list, int position) {
        return ((TextView) list.getAdapter().getView(position, null, list).findViewById(R.id.txtTitle)).getText().toString();
    }

    static String text(android.app.Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * Draws the laid-out action bar container and samples pixel (2,2), near its top-left corner,
     * as the bar's background colour.
     */
    private static int actionBarColour(MainActivity main) {
        View bar = main.findViewById(androidx.appcompat.R.id.action_bar_container);
        Bitmap bitmap = Bitmap.createBitmap(bar.getWidth(), bar.getHeight(), Bitmap.Config.ARGB_8888);
        bar.draw(new Canvas(bitmap));
        return bitmap.getPixel(2, 2);
    }

    /**
     * Draws the icon into a 48 by 48 bitmap and samples the centre pixel (24,24).
     */
    private static int centre(Drawable icon) {
        Bitmap bitmap = Bitmap.createBitmap(48, 48, Bitmap.Config.ARGB_8888);
        icon.setBounds(0, 0, 48, 48);
        icon.draw(new Canvas(bitmap));
        return bitmap.getPixel(24, 24);
    }
}
