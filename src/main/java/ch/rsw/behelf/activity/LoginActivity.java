/*
 * Lets the user unlock content by entering an access code, or reopen a behelf saved earlier, and
 * then hands over to MainActivity. onLogin checks the typed code and swaps the form for a progress
 * panel. It then chains two SessionManager calls: checkAccessCode returns a behelf code, and
 * updateBehelf downloads that behelf. Only when both succeed is the access code saved and
 * MainActivity started. A failure in either step goes through evalError, which shows a message and
 * restores the form. onSelectBehelf makes no network call and only sets a stored access code as
 * the current one.
 */
package ch.rsw.behelf.activity;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.InputFilter;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import ch.rsw.behelf.R;
import ch.rsw.behelf.manager.SessionManager;
import ch.rsw.behelf.manager.SettingsManager;
import ch.rsw.behelf.model.Behelf;
import ch.rsw.behelf.utils.StoredBehelf;
import ch.rsw.behelf.utils.UIUtils;

import java.util.ArrayList;

public class LoginActivity extends BehelfBaseActivity {

    EditText edtAccessCode;
    LinearLayout linLogin;
    LinearLayout linLoginProgress;
    TextView txtErrMessage;
    TextView txtProgress;

    final UIUtils uiUtils = new UIUtils(this);
    final SessionManager sessionManager = new SessionManager(this);
    final SettingsManager settingsManager = new SettingsManager(this);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_login);

        edtAccessCode = findViewById(R.id.edtAccessCode);
        linLogin = findViewById(R.id.lin_login);
        linLoginProgress = findViewById(R.id.lin_login_progress);
        txtProgress = findViewById( R.id.txt_progressText);
        txtErrMessage = findViewById( R.id.txt_errMessage);

        // AllCaps uppercases the text as it is entered, and LengthFilter caps it at 8 characters.
        edtAccessCode.setFilters(new InputFilter[] {new InputFilter.AllCaps(), new InputFilter.LengthFilter(8) });

        linLogin.requestFocus();

        TextView promoLink = findViewById(R.id.promo_link);

        promoLink.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.product-info.example"));
                startActivity(browserIntent);
            }
        });

        // The link for choosing a saved behelf appears only when at least one is stored; otherwise
        // it keeps the visibility set by the layout.
        if ( settingsManager.getStoredBehelfAll().size()>0) {
            findViewById(R.id.select_behelf_link).setVisibility(View.VISIBLE);
        }
    }

    public void onLogin(View view) {

        uiUtils.hideKeyboard();

        // Moves focus off the code field onto the container.
        linLogin.requestFocus();
        txtErrMessage.setVisibility(View.GONE);

        String userAccessCode = edtAccessCode.getText().toString().toUpperCase();

        // Empty input stops here with an error shown on the field; the form stays visible and no
        // request is made.
        if ( TextUtils.isEmpty(userAccessCode)) {
            edtAccessCode.setError(getString(R.string.txt_accesscode_missing));
            return;
        }

        // The form stays hidden until a callback arrives; evalError brings it back through
        // resetLoginUI.
        linLogin.setVisibility(View.GONE);
        linLoginProgress.setVisibility(View.VISIBLE);
        txtProgress.setText( getString(R.string.txt_check_accescode) );

        sessionManager.checkAccessCode(userAccessCode, new SessionManager.CheckAccessCodeResult() {
            @Override
            public void onSuccess(String behelfCode) {

                // No percentage is known at this step, so the PERCENT placeholder is removed
                // rather than filled in.
                txtProgress.setText( getString(R.string.txt_installation_in_progress).replace("PERCENT", ""));

                sessionManager.updateBehelf(behelfCode, new SessionManager.BehelfUpdate() {
                    @Override
                    public void onSuccess(boolean done, Behelf behelf) {

                        // The access code is saved only after the download succeeds. If behelf is
                        // null, the code is still saved but is not added to the stored list.
                        settingsManager.setAccessCode(userAccessCode);

                        if ( behelf!=null) {
                            settingsManager.addStoredBehelf(userAccessCode, behelf.name, behelf.getNameForAccessCode(userAccessCode));
                        }

                        Intent intent = new Intent(LoginActivity.this, MainActivity.class);
                        startActivity(intent);
                        // finish() removes the login screen, so Back from MainActivity does not
                        // return here.
                        finish();
                    }

                    @Override
                    public void onError(String code, String message) {
                        evalError(code,message);
                    }
                });

            }

            @Override
            public void onError(String code, String message) {
                evalError(code,message);
            }
        });

    }

    public void resetLoginUI() {
        linLogin.setVisibility(View.VISIBLE);
        linLoginProgress.setVisibility(View.GONE);
        txtProgress.setText("");
    }

    /**
     * invalid_access_code gets its own text, while webservice_error and invalid_request share one.
     * Any other code shows the server message. If that message is empty, whatever text the view
     * already held, such as an earlier error, is shown again.
     */
    public void evalError( String code, String message ) {

        if ( TextUtils.equals(code, "invalid_access_code")) {
            txtErrMessage.setText(getString(R.string.txt_accesscode_invalid));
         }
        else if ( TextUtils.equals(code, "webservice_error")) {
            txtErrMessage.setText(getString(R.string.txt_webservice_error));
        }
        else if ( TextUtils.equals(code, "invalid_request")) {
            txtErrMessage.setText(getString(R.string.txt_webservice_error));
        }
        else {
            if ( !TextUtils.isEmpty(message)) {
               txtErrMessage.setText(message);
            }
        }

        txtErrMessage.setVisibility(View.VISIBLE);

        resetLoginUI();
    }

    /**
     * Its View parameter is unused. The chosen StoredBehelf only becomes the current access code;
     * the content update is left to MainActivity's own check when it resumes.
     */
    public void onSelectBehelf(View view) {

        ArrayList<StoredBehelf> behelfList = settingsManager.getStoredBehelfAll();

        uiUtils.choiceDialog(getString(R.string.txt_behelf_choice), behelfList, new UIUtils.UIResult() {
            @Override
            public void onSuccess(Object result) {
                StoredBehelf storedBehelf = (StoredBehelf)result;
                settingsManager.setAccessCode(storedBehelf.getAccessCode());

                Intent intent = new Intent(LoginActivity.this, MainActivity.class);
                startActivity(intent);
                finish();
            }
        });
    }
}
