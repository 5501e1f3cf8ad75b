/*
 * Tests the chapter detail screen end to end. Each test logs in with an access code through the
 * inherited host, opens the main list, taps the first chapter and opens DetailActivity with the
 * intent the list produced. Assertions read only the direct children of the section container, so
 * they see section titles, row texts and the image. The served sample data decides the expected
 * titles, texts and image sizes.
 */
package ch.rsw.behelf.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import ch.rsw.behelf.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class DetailActivityTest extends ServiceHost {

    @Test
    public void aTappedChapterShowsItsSectionsAndRows() throws Exception {
        // A null tag opens the chapter without filtering, so every section and row is expected.
        DetailActivity detail = openChapter(openMain(login("FEUER123")), null);

        assertEquals("Brandbekämpfung", detail.getSupportActionBar().getTitle().toString());
        List<String> texts = texts(detail);
        assertTrue(texts.toString(), texts.contains("Löschangriff") && texts.contains("Atemschutz")
                && texts.contains("Merkblatt Atemschutz"));
        assertTrue(texts.contains("Wasserversorgung ab Hydrant aufbauen, dann Angriff vorbereiten."));
        // Reads the size of the bitmap actually decoded into the first image view among the
        // container's children.
        assertEquals(200, ((BitmapDrawable) image(detail).getDrawable()).getBitmap().getWidth());
    }

    @Test
    public void withATagOnlyTheTaggedSectionsShowUnlessItMatchedTheChapterTitle() throws Exception {
        MainActivity main = openMain(login("FEUER123"));
        List<String> tagged = texts(openChapter(main, "Feuer"));
        assertTrue(tagged.contains("Löschangriff"));
        assertFalse(tagged.contains("Atemschutz"));

        // This second pick shows every section, which is the case where the tag holds none of this
        // chapter's sections.
        List<String> byTitle = texts(openChapter(main, "Brandbekämpfung"));
        assertTrue(byTitle.contains("Löschangriff") && byTitle.contains("Atemschutz"));
    }

    @Test
    public void tappingThePictureShowsItTitledByTheRow() throws Exception {
        DetailActivity detail = openChapter(openMain(login("FEUER123")), null);
        // Under Robolectric the click only records the started intent, so the test opens
        // ShowImageActivity itself with that intent.
        image(detail).performClick();

        Intent intent = shadowOf(detail).getNextStartedActivity();
        assertEquals("hydrant.png", intent.getStringExtra("imageName"));
        ShowImageActivity show = open(ShowImageActivity.class, intent);
        assertEquals("Hydrant", show.getTitle().toString());
        ImageView img = show.findViewById(R.id.img_show_image);
        assertEquals(200, ((BitmapDrawable) img.getDrawable()).getBitmap().getHeight());
    }

    @Test
    public void tappingThePdfRowShowsTheStoredFile() throws Exception {
        DetailActivity detail = openChapter(openMain(login("FEUER123")), null);
        // Clicks every child whose text equals the PDF row's name, which fires the listener that
        // DetailActivity attached for that row.
        for (View view : views(detail)) {
            if (view instanceof TextView && ((TextView) view).getText().toString().equals("Merkblatt Atemschutz")) {
                view.performClick();
            }
        }

        Intent intent = shadowOf(detail).getNextStartedActivity();
        // The started intent carries an absolute path under the app's files directory, so the PDF
        // is expected as a stored file.
        assertEquals(new File(detail.getFilesDir(), "merkblatt.pdf").getAbsolutePath(), intent.getStringExtra("pdf"));
        ShowPDFActivity show = open(ShowPDFActivity.class, intent);
        assertEquals("Merkblatt Atemschutz", show.getTitle().toString());
        assertNotNull(show.findViewById(R.id.pdfView));
    }

    /** Picks the tag (if any) and taps the first chapter in the list. */
    private static DetailActivity openChapter(MainActivity main, String tag) {
        if (tag != null) {
            MainActivityTest.pickTag(main, tag);
        }
        ListView list = main.findViewById(R.id.lstChapters);
        // Clicks position 0 without a view; the assertion below requires "c1" to be the first
        // listed chapter both with and without a tag.
        list.performItemClick(null, 0, 0);

        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals("c1", intent.getStringExtra("chapterUID"));
        // open comes from the inherited host and builds the given activity class from this intent.
        return open(DetailActivity.class, intent);
    }

    /**
     * Returns null when the container holds no ImageView, and callers dereference the result
     * directly.
     */
    private static ImageView image(DetailActivity detail) {
        for (View view : views(detail)) {
            if (view instanceof ImageView) {
                return (ImageView) view;
            }
        }
        return null;
    }

    /**
     * Collects only direct children, which is enough because DetailActivity adds every view
     * straight into lin_sections.
     */
    private static List<View> views(DetailActivity detail) {
        ViewGroup sections = detail.findViewById(R.id.lin_sections);
        List<View> views = new ArrayList<>();
        for (int i = 0; i < sections.getChildCount(); i++) {
            views.add(sections.getChildAt(i));
        }
        return views;
    }

    private static List<String> texts(DetailActivity detail) {
        List<String> texts = new ArrayList<>();
        for (View view : views(detail)) {
            if (view instanceof TextView) {
                texts.add(((TextView) view).getText().toString());
            }
        }
        return texts;
    }
}
