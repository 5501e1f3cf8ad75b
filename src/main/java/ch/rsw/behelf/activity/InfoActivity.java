/*
 * Fills in the current behelf's details and passes an online update back to the caller instead of
 * running it here. The values come from the session manager and from the access code stored in
 * settings. Without a current behelf, only the fixed title is shown.
 */
package ch.rsw.behelf.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import ch.rsw.behelf.R;
import ch.rsw.behelf.manager.SessionManager;
import ch.rsw.behelf.manager.SettingsManager;

/**
 * Shows the current behelf, the user group of the stored access code and its last update.
 * "Online aktualisieren" returns result 456 with action "update_online" to MainActivity.
 */
public class InfoActivity extends BehelfBaseActivity {

    final SessionManager sessionManager = new SessionManager(this);
    final SettingsManager settingsManager = new SettingsManager(this);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_info);

        setTitle(getString(R.string.txt_info_title));

        behelf = sessionManager.getCurrentBehelf();
        if ( behelf==null ) {
            return;
        }

        String accessCode = settingsManager.getAccessCode();

        TextView txtName = findViewById(R.id.txt_info_name);
        txtName.setText(behelf.name);

        TextView txtGroup = findViewById(R.id.txt_info_group);
        // The same stored access code selects both the group name and the last-update text, so
        // both lines describe one code.
        txtGroup.setText(getString(R.string.txt_info_group, behelf.getNameForAccessCode(accessCode)));

        TextView txtLastUpdate = findViewById(R.id.txt_info_last_update);
        txtLastUpdate.setText(getString(R.string.txt_info_last_update, settingsManager.getLastUpdate(accessCode)));
    }

    /**
     * Click handler referenced from the layout.
     */
    public void onUpdateOnline(View view) {
        Intent data = new Intent();
        data.putExtra("action", "update_online");
        // Finishing right after setting the result returns control, with this intent, to whichever
        // activity started this one for a result.
        setResult(456, data);
        finish();
    }
}
