/*
 * Gives each test its own local web service. Before each test the stubs/sample tree is copied into
 * a temporary folder, a WebServiceStub is started on that copy, and its endpoint URL is put in the
 * system property behelf.endpoint; after the test the server is stopped. editBehelf changes
 * feuerwehr.json in the copy between requests. login and openMain drive the Robolectric screens
 * through the same Intent, and both poll with waitFor.
 */
package ch.rsw.behelf.activity;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import ch.rsw.behelf.R;

import com.google.gson.Gson;
import com.google.gson.JsonObject;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;
import org.robolectric.Robolectric;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.function.Consumer;
import java.util.function.Supplier;

import webservice.WebServiceStub;

/**
 * Runs each test against the web-service stand-in, serving a copy of stubs/sample.
 */
public abstract class ServiceHost {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    WebServiceStub service;

    @Before
    public void startService() throws Exception {
        Path sample = Paths.get("stubs/sample");
        // Files.walk lists each directory before its contents, so every folder exists in the copy
        // before its files are copied into it. The first path is the sample root itself, whose
        // empty relative path resolves to the temporary root.
        for (Path path : Files.walk(sample).toList()) {
            Files.copy(path, folder.getRoot().toPath().resolve(sample.relativize(path).toString()), StandardCopyOption.REPLACE_EXISTING);
        }
        service = new WebServiceStub(folder.getRoot());
        System.setProperty("behelf.endpoint", service.start());
    }

    @After
    public void stopService() {
        service.stop();
    }

    /** Changes the sample behelf on the service's disk. */
    void editBehelf(Consumer<JsonObject> change) throws Exception {
        File file = new File(folder.getRoot(), "feuerwehr.json");
        // The whole file is parsed, changed in memory and written back as compact JSON, so only
        // requests made after this call see the change.
        JsonObject behelf = new Gson().fromJson(Files.readString(file.toPath()), JsonObject.class);
        change.accept(behelf);
        Files.writeString(file.toPath(), behelf.toString());
    }

    /** Runs the main looper until the value is there (not null, not false). */
    static <T> T waitFor(Supplier<T> value) throws InterruptedException {
        // The loop gives up after 500 rounds, each an idle of the main looper plus a 20 ms sleep,
        // which is about 10 seconds of sleeping before the test fails.
        for (int i = 0; i < 500; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            T result = value.get();
            // Rejecting Boolean.FALSE lets a boolean condition be polled like any other value; for
            // such a supplier the value returned is Boolean.TRUE.
            if (result != null && !Boolean.FALSE.equals(result)) {
                return result;
            }
            Thread.sleep(20);
        }
        fail("timed out");
        // fail throws an AssertionError, so this return is never reached; Java still requires it.
        return null;
    }

    /** Types the code on the login screen and taps the button; returns the next started screen. */
    static Intent login(String code) throws InterruptedException {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((EditText) login.findViewById(R.id.edtAccessCode)).setText(code);
        login.findViewById(R.id.btn_login).performClick();
        return waitFor(() -> shadowOf(login).getNextStartedActivity());
    }

    /** Opens MainActivity as the login does and waits until its resources are downloaded. */
    static MainActivity openMain(Intent intent) throws InterruptedException {
        MainActivity main = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        // Both checks must hold at once: the progress panel is hidden and the progress text
        // contains "100".
        waitFor(() -> main.findViewById(R.id.pan_download_progress).getVisibility() == View.GONE
                && ((TextView) main.findViewById(R.id.txt_download_progress)).getText().toString().contains("100"));
        return main;
    }

    static <T extends Activity> T open(Class<T> type, Intent intent) {
        return Robolectric.buildActivity(type, intent).setup().get();
    }
}
