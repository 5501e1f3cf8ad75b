/*
 * Covers the login screen: initial visibility, validation and error paths, picking a stored
 * behelf, and the promo link. login(...) from the inherited host performs a full login against the
 * running service. What it stores, the access code and the behelf, is therefore seen by activities
 * built later in the same test. One test stops the service to force a web-service error and starts
 * it again at its end.
 */
package ch.rsw.behelf.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import ch.rsw.behelf.R;
import ch.rsw.behelf.manager.SessionManager;
import ch.rsw.behelf.manager.SettingsManager;
import ch.rsw.behelf.model.Behelf;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest extends ServiceHost {

    @Test
    public void startShowsTheFormAndTheStoredLinkOnlyOnceABehelfIsStored() throws Exception {
        LoginActivity first = Robolectric.buildActivity(LoginActivity.class).setup().get();
        assertEquals(View.VISIBLE, first.findViewById(R.id.lin_login).getVisibility());
        assertEquals(View.GONE, first.findViewById(R.id.lin_login_progress).getVisibility());
        // The stored-behelf link stays hidden until a successful login has saved at least one
        // behelf.
        assertEquals(View.GONE, first.findViewById(R.id.select_behelf_link).getVisibility());

        login("FEUER123");

        LoginActivity again = Robolectric.buildActivity(LoginActivity.class).setup().get();
        assertEquals(View.VISIBLE, again.findViewById(R.id.select_behelf_link).getVisibility());
    }

    @Test
    public void aValidCodeIsSavedAndOpensMain() throws Exception {
        // The code is typed in lower case but read back as "FEUER123", so it is upper-cased before
        // it is stored.
        Intent next = login("feuer123");

        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        // SettingsManager only needs a context, so an activity built without setup is enough to
        // read the stored values.
        SettingsManager settings = new SettingsManager(Robolectric.buildActivity(LoginActivity.class).get());
        assertEquals("FEUER123", settings.getAccessCode());
        assertEquals("Einsatzbehelf Feuerwehr", settings.getBehelf("FEUER123").name);
        assertEquals("01.12.2026 08:00:00", settings.getLastUpdate("FEUER123"));
        // A stored entry's toString is the behelf name and the group name on two lines.
        assertEquals("Einsatzbehelf Feuerwehr\nMannschaft", settings.getStoredBehelfAll().get(0).toString());
    }

    @Test
    public void failedLoginsShowTheirTextAndBringTheFormBack() throws Exception {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        EditText code = login.findViewById(R.id.edtAccessCode);
        TextView error = login.findViewById(R.id.txt_errMessage);

        login.findViewById(R.id.btn_login).performClick();
        // An empty field is reported as an error on the field itself, not in the error text view.
        assertEquals(login.getString(R.string.txt_accesscode_missing), code.getError().toString());

        code.setText("NOPE");
        login.findViewById(R.id.btn_login).performClick();
        // The check of a code runs asynchronously, so the test polls until the error view becomes
        // visible.
        waitFor(() -> error.getVisibility() == View.VISIBLE);
        assertEquals(login.getString(R.string.txt_accesscode_invalid), error.getText().toString());
        assertEquals(View.VISIBLE, login.findViewById(R.id.lin_login).getVisibility());

        // With the service stopped, the next login fails with the web-service error instead of the
        // invalid-code error. The error text is cleared first so that waitFor can tell when the
        // new message arrives.
        service.stop();
        error.setText("");
        code.setText("FEUER123");
        login.findViewById(R.id.btn_login).performClick();
        waitFor(() -> error.getText().length() > 0);
        assertEquals(login.getString(R.string.txt_webservice_error), error.getText().toString());
        assertNull(shadowOf(login).getNextStartedActivity());

        // The one-element array lets the anonymous callback hand a value to the test, and waitFor
        // yields that value once it is set.
        String[] failure = new String[1];
        login.sessionManager.updateBehelf("FEUER123", new SessionManager.BehelfUpdate() {
            @Override public void onSuccess(boolean didUpdate, Behelf behelf) { failure[0] = "ok"; }
            @Override public void onError(String code, String message) { failure[0] = code; }
        });
        assertEquals("webservice_error", waitFor(() -> failure[0]));
        service.start();
    }

    @Test
    public void aStoredBehelfIsPickedFromTheChoiceDialog() throws Exception {
        // Two logins store two behelfs, so the dialog lists two entries; picking item 0 makes
        // FEUER123 the stored code again.
        login("FEUER123");
        login("KADER456");

        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        login.findViewById(R.id.select_behelf_link).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(2, dialog.getListView().getCount());
        shadowOf(dialog).clickOnItem(0);

        assertEquals("FEUER123", new SettingsManager(login).getAccessCode());
        assertEquals(MainActivity.class.getName(), shadowOf(login).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void thePromoLinkOpensTheProductPage() {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        login.findViewById(R.id.promo_link).performClick();

        // Only the VIEW intent and its URI are checked; no browser is started under Robolectric.
        Intent intent = shadowOf(login).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals("http://www.product-info.example", intent.getDataString());
    }
}
