/*
 * Fills the info screen from two sources: the version name in the app's own PackageInfo and the
 * footer note kept in Globals.
 */
package com.dalribex.dragbsl;

import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.widget.TextView;

/**
 * Shows the app's version and the track's footer note.
 */
public class InfoActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        setContentView(R.layout.activity_info);

        Globals globalVars = (Globals) getApplication();
        try {
            // The lookup is of the app's own package; if it failed, the version line would keep
            // its layout text.
            String versionName = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
            ((TextView) findViewById(R.id.version)).setText("Version " + versionName);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        ((TextView) findViewById(R.id.infofooternote)).setText(globalVars.footerNote);
    }
}
