/*
 * Launches the app once under Robolectric against a local web service and reports what the
 * launcher screen shows. The service address is published through a system property before any
 * activity is built. The service is stopped in a finally block, whether the launch succeeds or
 * throws. Visible texts are collected by a recursive walk over the decor view.
 */
package ch.rsw.behelf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;


import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

import webservice.WebServiceStub;

/**
 * Starts the app in its host (README: the start command, not part of the tests): the web-service
 * stand-in with stubs/sample, then the manifest's launcher activity. Prints the screen's visible
 * texts and writes target/start.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

    @Test
    public void start() throws Exception {
        WebServiceStub service = new WebServiceStub(new File("stubs/sample"));
        // start() returns the endpoint, and the property is set before any activity is built, so
        // it is already in place when the launcher starts.
        System.setProperty("behelf.endpoint", service.start());
        try {
            android.content.Context context = RuntimeEnvironment.getApplication();
            Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
            // The launcher class is looked up by name from the launch intent that the manifest
            // declares, and setup() drives it through create, start and resume.
            Class<? extends Activity> launcher =
                    Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
            Activity activity = Robolectric.buildActivity(launcher, launch).setup().get();

            System.out.println("== " + activity.getTitle());
            View root = activity.getWindow().getDecorView().getRootView();
            printTexts(root);

            // The root must already be laid out: a width or height of zero would make createBitmap
            // throw.
            Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
            root.draw(new Canvas(bitmap));
            File png = new File("target/start.png");
            try (FileOutputStream out = new FileOutputStream(png)) {
                // The quality argument has no effect for PNG, which is lossless.
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("Screenshot: " + png.getAbsolutePath());
        } finally {
            service.stop();
        }
    }

    /**
     * Walks the tree depth first. A group that is not visible skips all its descendants. An empty
     * TextView prints its hint in brackets, which gives "[null]" when it has no hint either.
     */
    private static void printTexts(View view) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView) {
            TextView text = (TextView) view;
            System.out.println(text.getText().length() > 0 ? text.getText() : "[" + text.getHint() + "]");
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                printTexts(group.getChildAt(i));
            }
        }
    }
}
