/*
 * Shows the chapters of the current behelf, with tag search, chapter filters and a header image,
 * and keeps that content up to date. init loads the behelf from SessionManager into the inherited
 * behelf field, fills the list and sets up the tag autocomplete. loadBehelf rebuilds chapterList
 * in place, and the adapter reads from that same list. On every resume, checkOnlineForUpdate runs,
 * throttled to once an hour by updateTimeout. It updates the behelf and then its resources, and
 * sends the user to LoginActivity when there is no access code or the service rejects the code.
 */
package ch.rsw.behelf.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import ch.rsw.behelf.R;
import ch.rsw.behelf.adapter.ChapterAdapter;
import ch.rsw.behelf.manager.RessourceManager;
import ch.rsw.behelf.manager.SessionManager;
import ch.rsw.behelf.manager.SettingsManager;
import ch.rsw.behelf.model.Behelf;
import ch.rsw.behelf.model.Chapter;
import ch.rsw.behelf.model.ChapterFilter;
import ch.rsw.behelf.model.NewsHint;
import ch.rsw.behelf.model.Tag;
import ch.rsw.behelf.utils.Logger;
import ch.rsw.behelf.utils.UIUtils;

import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.List;

public class MainActivity extends BehelfBaseActivity {

    AutoCompleteTextView edtSearch;
    ImageButton btnReset;
    ListView listView;
    ImageView headerImg;
    /**
     * The adapter is built on the same chapterList instance, so loadBehelf must clear and refill
     * that list and then notify the adapter, not replace the list.
     */
    ChapterAdapter chapterAdapter;

    /**
     * Holds the tag picked from the search suggestions. It is passed to DetailActivity as JSON,
     * and is null whenever the full list or a filtered list is shown.
     */
    Tag currentTag;

    final SettingsManager settings = new SettingsManager(this);
    final SessionManager sessionManager = new SessionManager(this);

    ArrayList<Chapter> chapterList = new ArrayList<>();

    /**
     * Stays null until the options menu is created, which is why loadStyle checks it before use.
     */
    MenuItem kapitelfilter;

    /**
     * Holds a time in epoch milliseconds; no online check runs before it. The value 0 lets the
     * next check run at once.
     */
    long updateTimeout = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        findViewById(R.id.lin_container).requestFocus();

        edtSearch = findViewById(R.id.edtSearch);
        btnReset = findViewById(R.id.btn_reset);
        listView = findViewById(R.id.lstChapters);
        headerImg = findViewById(R.id.img_header);

        chapterAdapter = new ChapterAdapter(this, chapterList);
        listView.setAdapter(chapterAdapter);

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent,
                                    View view,
                                    int position,
                                    long id) {

                // The click position indexes chapterList directly, which is valid because the
                // adapter shows that exact list.
                final Chapter chapter = chapterList.get(position);

                String uid = chapter.uid;

                // The "all" row is the synthetic entry that loadBehelf appends after a filter.
                // Tapping it clears the tag and the search text and shows every chapter again.
                if ( TextUtils.equals(uid,"all")) {
                    currentTag = null;
                    edtSearch.setText("");
                    loadBehelf(null,null);
                    hideKeyboard();
                }
                else {

                    Intent intent = new Intent(MainActivity.this, DetailActivity.class);
                    intent.putExtra("chapterUID", uid);

                    if ( currentTag!=null ) {
                        // The tag is passed as a Gson JSON string, because an Intent extra cannot
                        // carry a Tag object directly.
                        String tag = new Gson().toJson(currentTag);
                        intent.putExtra("tag", tag);
                    }

                    startActivity(intent);
                }
            }

        });

        edtSearch.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                hideKeyboard();
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });

        btnReset.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                currentTag = null;
                edtSearch.setText("");
                loadBehelf(null,null);
                hideKeyboard();
            }
        });

        // A cached height is applied at once. If none is cached, the height is computed 500 ms
        // later as a quarter of the display width, e.g. 1080 px becomes 270, and then stored. If
        // that step throws, nothing is stored and the computation runs again on the next create.
        int height = settings.getImgHeight();

        if (height>0) {
            LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) headerImg.getLayoutParams();
            params.height = height;
            headerImg.setLayoutParams(params);
        }
        else {
            new Handler().postDelayed(new Runnable() {
                @Override public void run() {

                    try {
                        DisplayMetrics displayMetrics = new DisplayMetrics();

                        getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);

                        int tmpHeight = displayMetrics.widthPixels/4;

                        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) headerImg.getLayoutParams();
                        params.height = tmpHeight;
                        headerImg.setLayoutParams(params);

                        settings.setImgHeight(tmpHeight);
                    }
                    catch (Exception e) {
                        // Ignore
                    }
                }
            }, 500);
        }

        init();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        // The item ids 1 and 2 given here are the ones matched in onOptionsItemSelected.
        MenuItem itemInfoMenu = menu.add(Menu.NONE, 1, Menu.NONE, "Info");
        itemInfoMenu.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        itemInfoMenu.setIcon(R.drawable.outline_info_white_24);
        updateIconStyle(itemInfoMenu);

        kapitelfilter = menu.add(Menu.NONE, 2, Menu.NONE, "Kapitelfilter");
        kapitelfilter.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        kapitelfilter.setIcon(R.drawable.baseline_auto_stories_white_48);
        updateIconStyle(kapitelfilter);

        // The filter item is shown only when the behelf has at least one chapter filter. loadStyle
        // repeats this test so the item follows later changes to the behelf.
        if ( behelf!=null && behelf.chapterfilters!=null && behelf.chapterfilters.size()>0) {
            kapitelfilter.setVisible(true);
        }
        else {
            kapitelfilter.setVisible(false);
        }

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {

            case 1:
                Intent intent = new Intent(this, InfoActivity.class);
                // Request code 42 is the one recognised in onActivityResult.
                startActivityForResult(intent,42);
                return true;

            case 2:
                showChapterFilters(item);
                return true;

            default:
                break;
        }

        return false;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // init always runs again when returning from the info screen. A result code of 456 with
        // the action update_online resets updateTimeout, so needsUpdate lets an online check run
        // immediately.
        if ( requestCode==42) {
            init();

            if ( resultCode==456) {
                String action = data.getStringExtra("action");
                if ( TextUtils.equals(action,"update_online")) {
                    updateTimeout = 0;
                    checkOnlineForUpdate();
                }
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        checkOnlineForUpdate();

        checkForNews();

        loadStyle();
    }

    private void checkOnlineForUpdate() {

        // Without an access code, the else branch sends the user straight to login.
        if ( sessionManager.hasAccessCode() ) {

            final String accessCode = settings.getAccessCode();

            // needsUpdate both tests and re-arms the timeout. As a result, a failed update also
            // waits an hour unless the info screen resets the timeout.
            if (needsUpdate()) {
                Logger.info("[=== " + accessCode + " needs update ==]");

                sessionManager.updateBehelf(accessCode, new SessionManager.BehelfUpdate() {
                    @Override
                    public void onSuccess(boolean updated, Behelf behelf_) {
                        // The list and the news are reloaded only when the content actually
                        // changed.
                        if (updated) {
                            init();
                            checkForNews();
                        }

                        // Resources are fetched after every successful behelf call, whether or not
                        // the behelf changed.
                        sessionManager.updateRessources(accessCode, new SessionManager.RessourceUpdate() {
                            @Override
                            public void onSuccess(boolean done) {

                                // The download panel is hidden on success and on error, and shown
                                // again with each progress report.
                                View pan_download_progress = findViewById(R.id.pan_download_progress);
                                pan_download_progress.setVisibility(View.GONE);
                            }

                            @Override
                            public void onError(String message) {
                                View pan_download_progress = findViewById(R.id.pan_download_progress);
                                pan_download_progress.setVisibility(View.GONE);
                            }

                            @Override
                            public void onUpdateRessource(int percent) {
                                View pan_download_progress = findViewById(R.id.pan_download_progress);
                                pan_download_progress.setVisibility(View.VISIBLE);
                                TextView txt_download_progress = findViewById(R.id.txt_download_progress);
                                // The PERCENT placeholder is replaced with the reported value,
                                // e.g. 37 gives the text with "37" in its place.
                                txt_download_progress.setText(getString(R.string.txt_res_download_inprogress).replace("PERCENT", String.valueOf(percent)));

                            }

                            @Override
                            public void onMetaDone() {
                                // Restyles once the metadata is ready so that a newly downloaded
                                // header image is shown.
                                if (behelf!=null) {
                                    loadStyle();
                                }
                            }
                        });
                    }

                    @Override
                    public void onError(String code, String message) {

                        // Without the service the stored behelf stays readable.
                        if (TextUtils.equals(code, "webservice_error")) {
                            return;
                        }

                        // A rejected code is cleared before returning to login. With an empty
                        // message this happens at once; otherwise it happens only after the user
                        // confirms the message.
                        if (TextUtils.equals(code, "invalid_access_code")) {

                            if ( TextUtils.isEmpty(message)) {
                                settings.setAccessCode("");

                                Intent intent = new Intent(getApplicationContext(), LoginActivity.class);
                                startActivity(intent);
                                finish();
                            }
                            else {
                                UIUtils uiUtils = new UIUtils(MainActivity.this);
                                uiUtils.showMessage(message, new UIUtils.UIResult() {
                                    @Override
                                    public void onSuccess(Object result) {

                                        settings.setAccessCode("");

                                        Intent intent = new Intent(getApplicationContext(), LoginActivity.class);
                                        startActivity(intent);
                                        finish();
                                    }
                                });
                           }
                        }
                        else {
                            // Other errors also lead to login after a message, but here the stored
                            // access code is kept.
                            UIUtils uiUtils = new UIUtils(MainActivity.this);
                            uiUtils.showMessage(message, new UIUtils.UIResult() {
                                @Override
                                public void onSuccess(Object result) {

                                    Intent intent = new Intent(getApplicationContext(), LoginActivity.class);
                                    startActivity(intent);
                                    finish();
                                }
                            });
                        }
                    }
                });
            }
        }
        else {
            Intent intent = new Intent(this, LoginActivity.class);
            startActivity(intent);
            finish();
        }
    }

    /**
     * A pending hint is shown once and then cleared through setNewsHint(null). A hint with no
     * elements is neither shown nor cleared. The body lists each chapter with a bullet and each
     * subchapter indented below it, with a blank line after every chapter.
     */
    public void checkForNews() {

        NewsHint newsHint = settings.getNewHint();

        if ( newsHint!=null ) {
            List<NewsHint.NewsHintElement> news = newsHint.getElements();

            if ( news.size()>0) {
                StringBuilder sb = new StringBuilder();
                sb.append(getString(R.string.txt_news_dialog_body)+"\n\n");

                for (NewsHint.NewsHintElement nhe : news) {
                    sb.append("• "+nhe.chapter+"\n");

                    List<String> subChapters = nhe.getSubChapters();

                    for (String st : subChapters) {
                        sb.append("   · "+st+"\n");
                    }

                    sb.append("\n");
                }

                UIUtils uiUtils = new UIUtils(this);
                uiUtils.largeInfoDialog(getString(R.string.txt_news_dialog_title),sb.toString());
                settings.setNewsHint(null);
            }
        }
    }

    /**
     * With no current behelf, init returns early and leaves the list, the search field and the
     * style unchanged.
     */
    private void init() {
        behelf = sessionManager.getCurrentBehelf();
        if ( behelf==null ) {
            return;
        }

        edtSearch.setText("");

        loadBehelf(null,null);

        currentTag = null;

        ArrayList<Tag> tags = behelf.getAllTags();

        // The suggestions use each Tag's toString() text, the same text loadBehelf compares with
        // chapter titles.
        ArrayAdapter adapter = new ArrayAdapter(this, android.R.layout.simple_list_item_1, tags);
        edtSearch.setAdapter(adapter);

        edtSearch.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {

                // The item is read through the parent because the suggestion list is filtered, so
                // pos need not match its index in tags.
                currentTag = (Tag) parent.getItemAtPosition(pos);

                loadBehelf(currentTag,null);

                hideKeyboard();

                findViewById(R.id.lin_container).requestFocus();
            }
        });

        hideKeyboard();

        findViewById(R.id.lin_container).requestFocus();

        loadStyle();

        updateStyle(behelf.name);
    }

    /**
     * Works in three modes. With a tag, a chapter is included if its title equals the tag text or
     * if it has any of the tag's sections; the contains() checks add each chapter only once. With
     * a filter, only the chapters whose uid is listed are included, or all of them if the filter's
     * list is null. With neither, every chapter is included.
     */
    private void loadBehelf(Tag tag, ChapterFilter chapterFilter) {

        chapterList.clear();

        // Before the first download there is no behelf, so the list stays empty.
        for( Chapter c : behelf!=null ? behelf.getChapters() : new ArrayList<Chapter>()) {

            if ( tag!=null ) {
                if (TextUtils.equals(tag.toString(), c.title) && !chapterList.contains(c)) {
                    chapterList.add(c);
                }

                List<String> sections = tag.getSectionsUid();

                for (String sect : sections) {
                    if (c.hasSection(sect) && !chapterList.contains(c)) {
                        chapterList.add(c);
                    }
                }
            }
            else {
                if ( chapterFilter!=null ) {
                    // A chapter filter replaces any active tag search, so the tag and the search
                    // text are cleared.
                    currentTag = null;
                    edtSearch.setText("");

                    if (chapterFilter.chapters != null) {
                        // Chapters keep the behelf's order, not the order of the uids in the
                        // filter, because the outer loop runs over the behelf's chapters.
                        for (String uid : chapterFilter.chapters) {
                            if (TextUtils.equals(uid, c.uid)) {
                                chapterList.add(c);
                            }
                        }
                    }
                    else {
                        chapterList.add(c);
                    }
                }
                else {
                    chapterList.add(c);
                }
            }
        }


        // After a filter, the "all" row is appended as the last entry so the user can return to
        // the full list.
        if (chapterFilter!=null) {
            Chapter allChap = new Chapter();
            allChap.title = "Alles anzeigen";
            allChap.uid = "all";
            chapterList.add(allChap);
        }

        chapterAdapter.notifyDataSetChanged();
    }

    private void hideKeyboard() {

        // Uses the window token of the content root, so the keyboard closes whichever view has
        // focus.
        View view = findViewById(android.R.id.content);
        if (view != null) {
            InputMethodManager imm = (InputMethodManager) getSystemService(Activity.INPUT_METHOD_SERVICE);
            IBinder binder = view.getWindowToken();
            imm.hideSoftInputFromWindow(binder, 0);
        }
    }

    /**
     * For example, with updateTimeout at 0 and the current time T, this returns true and sets the
     * timeout to T plus 3,600,000 ms. Every call within the next hour then returns false.
     */
    private boolean needsUpdate() {

        if ( updateTimeout < System.currentTimeMillis() ) {
            updateTimeout = System.currentTimeMillis() + (1000*60*60);
            return true;
        }

        return false;
    }

    /**
     * The dialog lists the filter titles in list order, so the clicked index maps directly to
     * chapterfilters. When there are no filters, the menu item is hidden instead.
     */
    private void showChapterFilters(MenuItem item) {

        if ( behelf!=null && behelf.chapterfilters!=null && behelf.chapterfilters.size()>0 ) {

            AlertDialog.Builder builder = new AlertDialog.Builder(this);

            builder.setTitle(getString(R.string.txt_kapitelfilter));

            final CharSequence[] items = new CharSequence[behelf.chapterfilters.size()];

            int n = 0;
            for (ChapterFilter cf : behelf.chapterfilters) {
                items[n] = cf.title;
                n++;
            }

            builder.setItems(items, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    ChapterFilter chapterFilter = behelf.chapterfilters.get(which);
                    loadBehelf(null, chapterFilter);
                }
            });

            AlertDialog alertDialog = builder.create();
            alertDialog.show();
        }
        else {
            item.setVisible(false);
        }
    }

    private void loadStyle() {

        if ( kapitelfilter!=null ) {
            if ( behelf!=null && behelf.chapterfilters!=null && behelf.chapterfilters.size()>0) {
                kapitelfilter.setVisible(true);
            }
            else {
                kapitelfilter.setVisible(false);
            }
        }

        RessourceManager ressourceManager = new RessourceManager(this);
        // behelf may be null here. A null bitmap hides the header image view instead of leaving an
        // old image in place.
        Bitmap bmp = ressourceManager.getHeaderImg(behelf);

        if ( bmp!=null) {
            headerImg.setImageBitmap(bmp);
            headerImg.setVisibility(View.VISIBLE);
        }
        else {
            headerImg.setVisibility(View.GONE);
        }
    }
}
