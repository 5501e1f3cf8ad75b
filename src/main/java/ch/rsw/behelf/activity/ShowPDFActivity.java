/*
 * Opens the PDF file whose path arrives in the pdf extra and uses the title extra as the screen
 * title.
 */
package ch.rsw.behelf.activity;

import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import ch.rsw.behelf.R;

import com.github.barteksc.pdfviewer.PDFView;

import java.io.File;

public class ShowPDFActivity extends AppCompatActivity {

    PDFView pdfView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_show_p_d_f);

        Intent intent = getIntent();

        String pdfPath = intent.getStringExtra("pdf");
        String title = intent.getStringExtra("title");

        setTitle(title);

        pdfView = findViewById(R.id.pdfView);

        File file = new File(pdfPath);

        // Pages scroll vertically, starting at the first page, with double-tap zoom, no password
        // and no scroll handle.
        pdfView.fromFile(file)
                .enableSwipe(true) // allows to block changing pages using swipe
                .swipeHorizontal(false)
                .enableDoubletap(true)
                .defaultPage(0)
                .password(null)
                .scrollHandle(null)
                .enableAntialiasing(true) // improve rendering a little bit on low-res screens
                .load();

    }
}
