/*
 * Shows one stored image, named by the imageName extra and decoded from a stream that
 * RessourceManager provides. If the resource does not exist, the error is logged and the screen
 * keeps its default title and an empty view.
 */
package ch.rsw.behelf.activity;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.widget.ImageView;

import androidx.appcompat.app.AppCompatActivity;

import ch.rsw.behelf.R;
import ch.rsw.behelf.manager.RessourceManager;
import ch.rsw.behelf.manager.SessionManager;
import ch.rsw.behelf.utils.Logger;

import java.io.InputStream;

public class ShowImageActivity extends AppCompatActivity {

    private final SessionManager sessionManager = new SessionManager(this);
    private final RessourceManager ressourceManager = new RessourceManager(this);

    private String imageName;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_show_image);

        // The default title is set first so that it remains when the resource is missing;
        // otherwise the title extra replaces it.
        setTitle(getString(R.string.txt_detail_ansicht));

        Intent intent = getIntent();

        imageName = intent.getStringExtra("imageName");

        if ( !ressourceManager.ressourceExists(imageName)) {
            Logger.error("Ressource not found: "+imageName);
            return;
        }

        String title = intent.getStringExtra("title");

        setTitle(title);

        try {
            InputStream ins = ressourceManager.getRessourceStream(imageName);
            Bitmap bmp = BitmapFactory.decodeStream(ins);
            // The stream is closed as soon as decoding is done. Read or decode errors go to the
            // log, leaving the view empty.
            ins.close();

            ImageView img = findViewById(R.id.img_show_image);
            img.setImageBitmap(bmp);

        }
        catch(Exception e) {
            Logger.errorException(e);
        }
    }
}
