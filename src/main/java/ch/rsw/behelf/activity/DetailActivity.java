/*
 * Builds the chapter's detail screen once, at creation, by appending views straight into one
 * vertical container: a bold title for each section, then one view per row. The behelf comes from
 * the session manager and the chapter from the intent. If either is absent, the screen stays empty
 * and has no title. Rows are handled by kind. PDF rows become tappable labels that pass the row to
 * the PDF manager. Resource rows become images that open the image screen when tapped. All other
 * rows are plain text.
 */
package ch.rsw.behelf.activity;

import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import ch.rsw.behelf.R;
import ch.rsw.behelf.manager.PDFManager;
import ch.rsw.behelf.manager.RessourceManager;
import ch.rsw.behelf.manager.SessionManager;
import ch.rsw.behelf.model.Chapter;
import ch.rsw.behelf.model.Row;
import ch.rsw.behelf.model.Section;
import ch.rsw.behelf.model.Tag;
import ch.rsw.behelf.utils.BitmapUtils;
import ch.rsw.behelf.utils.Logger;

import com.google.gson.Gson;

import java.io.InputStream;

/**
 * Sections and rows of the chapter in the "chapterUID" extra. With the "tag" extra (a Tag as
 * JSON) only the tagged sections show, or all of them when the tag holds none of this chapter.
 */
public class DetailActivity extends BehelfBaseActivity {

    final SessionManager sessionManager = new SessionManager(this);
    final RessourceManager ressourceManager = new RessourceManager(this);

    LinearLayout linSections;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_detail);

        linSections = findViewById(R.id.lin_sections);

        // The inherited field must be set before updateStyle runs, because updateStyle reads the
        // field's meta for the title colours.
        behelf = sessionManager.getCurrentBehelf();
        if ( behelf==null ) {
            return;
        }

        Chapter chapter = behelf.findChapterByUID(getIntent().getStringExtra("chapterUID"));
        if ( chapter==null ) {
            return;
        }

        updateStyle(chapter.title);

        String tagJson = getIntent().getStringExtra("tag");
        Tag tag = tagJson!=null ? new Gson().fromJson(tagJson, Tag.class) : null;

        // The |= keeps the flag true once any section matches, and the loop never stops early; a
        // tag matching only s1 of sections s1 and s2 still sets it.
        boolean tagInChapter = false;
        if ( tag!=null ) {
            for (Section section : chapter.getSections()) {
                tagInChapter |= tag.hasSection(section.uid);
            }
        }

        for (Section section : chapter.getSections()) {
            // tag cannot be null here, since tagInChapter only becomes true after a tag has been
            // parsed.
            if ( tagInChapter && !tag.hasSection(section.uid)) {
                continue;
            }

            TextView title = addText(section.title);
            title.setTypeface(Typeface.DEFAULT_BOLD);
            title.setTextSize(20);

            for (Row row : section.getRows()) {
                if ( row.isPDF() ) {
                    // The anonymous listener captures the loop's row, which the enhanced for makes
                    // effectively final for each iteration.
                    addText(row.name).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            new PDFManager(DetailActivity.this).openPDF(row.src, row.name);
                        }
                    });
                }
                else if ( row.isRessource() ) {
                    addImage(row);
                }
                else {
                    addText(row.text);
                }
            }
        }
    }

    /**
     * Views are appended in call order, so the container's children follow the order in which
     * sections and rows are visited; the padding is in pixels.
     */
    private TextView addText(String text) {
        TextView txt = new TextView(this);
        txt.setText(text);
        txt.setPadding(0, 8, 0, 8);
        linSections.addView(txt);
        return txt;
    }

    /**
     * A resource not downloaded yet leaves the image empty.
     */
    private void addImage(Row row) {
        ImageView img = new ImageView(this);
        img.setAdjustViewBounds(true);
        // The view is added before the stream is looked up, so a missing resource still takes a
        // slot in the list.
        linSections.addView(img);

        InputStream ins = ressourceManager.getRessourceStream(row.src);
        if ( ins==null ) {
            return;
        }

        // A decode failure is only logged, and the click listener below is still attached, so the
        // image screen can open from an empty image.
        try {
            img.setImageBitmap(BitmapUtils.decodeSampledBitmapFromResource(ins, row.width, row.height));
        }
        catch (Exception e) {
            Logger.errorException(e);
        }

        img.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(DetailActivity.this, ShowImageActivity.class);
                intent.putExtra("imageName", row.src);
                intent.putExtra("title", row.name);
                startActivity(intent);
            }
        });
    }
}
