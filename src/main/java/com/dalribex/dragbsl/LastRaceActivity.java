/*
 * Fetches the track's latest races in the background, decrypts them with the key of the day and
 * shows them one at a time on the slip. RetrieveLastRaces reads the lastrace URL from Globals. Its
 * onPostExecute turns the encrypted reply into the races array and shows index 0. The swipe
 * listener then moves currentRaceIndex through showRace, which formats every field for both lanes.
 * Both races and currentRaceIndex are changed only on the UI thread.
 */
package com.dalribex.dragbsl;

import android.app.ProgressDialog;
import android.content.pm.ActivityInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONObject;

/**
 * The track's latest races as time slips, newest first. A swipe down shows the race before, a
 * swipe up the one after.
 */
public class LastRaceActivity extends AppCompatActivity {

    Globals globalVars;
    /**
     * Created on the UI thread from doInBackground and dismissed in onPostExecute.
     */
    ProgressDialog progress;
    /**
     * Empty until the reply is parsed, so swipes before then fail the range check in showRace and
     * do nothing.
     */
    lastRaceData[] races = new lastRaceData[0];
    /**
     * Index of the race on screen; 0 is the newest.
     */
    int currentRaceIndex = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        setContentView(R.layout.activity_last_race);

        globalVars = (Globals) getApplication();

        findViewById(R.id.timesheet).setOnTouchListener(new OnSwipeTouchListener(LastRaceActivity.this) {
            public void onSwipeTop() {
                // Out-of-range indexes are ignored in showRace, so swiping past either end leaves
                // the slip as it is.
                showRace(currentRaceIndex - 1);
            }
            public void onSwipeBottom() {
                showRace(currentRaceIndex + 1);
            }
        });

        // Started once per onCreate; the slip stays empty until onPostExecute has run.
        new RetrieveLastRaces().execute();
    }

    /**
     * Shows race number index with the main slip's rules: dial-in and MPH with 2 decimals,
     * reaction and foot times with 3, the diff with 4 or "foul", on the winning lane only.
     */
    public void showRace(int index) {
        if (index < 0 || index >= races.length) {
            return;
        }
        currentRaceIndex = index;
        lastRaceData race = races[index];

        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd hh:mm:ss a");
        // raceDate is seconds since the epoch. Multiplying by 1000L does the math in long, so
        // 1797500000 s becomes 1797500000000 ms without int overflow. Integer.valueOf throws on a
        // non-integer string.
        String date = sdf.format(new Date(Integer.valueOf(race.raceDate) * 1000L));
        // Some locales print the pattern's a marker as a.m./p.m.; the replaces turn that into
        // AM/PM.
        setText(R.id.last_race_date1, date.replace("a.m.", "AM").replace("p.m.", "PM"));

        setText(R.id.entry_left, race.carNumberLeft);
        setText(R.id.dialin_left, format(race.dialInLeft, "0.00"));
        setText(R.id.reaction_left, format(race.reactionLeft, "0.000"));
        setText(R.id.sixty_left, format(race.feet60Left, "0.000"));
        setText(R.id.threethirty_left, format(race.feet330Left, "0.000"));
        setText(R.id.sixsixty_left, format(race.feet660Left, "0.000"));
        setText(R.id.sixsixtymph_left, format(race.mph660Left, "0.00"));
        setText(R.id.thousandfeet1_left, format(race.feet1000Left, "0.000"));
        setText(R.id.treizevinght_left, format(race.feet1320Left, "0.000"));
        setText(R.id.treizevinghtmph_left, format(race.mph1320Left, "0.00"));

        setText(R.id.entry_right, race.carNumberRight);
        setText(R.id.dialin_right, format(race.dialInRight, "0.00"));
        setText(R.id.reaction_right, format(race.reactionRight, "0.000"));
        setText(R.id.sixty_right, format(race.feet60Right, "0.000"));
        setText(R.id.threethirty_right, format(race.feet330Right, "0.000"));
        setText(R.id.sixsixty_right, format(race.feet660Right, "0.000"));
        setText(R.id.sixsixtymph_right, format(race.mph660Right, "0.00"));
        setText(R.id.thousandfeet1_right, format(race.feet1000Right, "0.000"));
        setText(R.id.treizevinght_right, format(race.feet1320Right, "0.000"));
        setText(R.id.treizevinghtmph_right, format(race.mph1320Right, "0.00"));

        // Any winner string other than LEFT gives the right lane the win.
        boolean leftWins = race.winner.equals("LEFT");
        String winnerString = getResources().getString(R.string.winner);
        setText(R.id.winner_left, leftWins ? winnerString : "");
        setText(R.id.winner_right, leftWins ? "" : winnerString);
        // The diff shows only on the winner's side and the other field is cleared, so a swipe
        // leaves no value from the previous race.
        setText(R.id.diff1_left, leftWins ? diff(race.diffLeft) : "");
        setText(R.id.diff1_right, leftWins ? "" : diff(race.diffRight));
    }

    private void setText(int id, String text) {
        ((TextView) findViewById(id)).setText(text);
    }

    private static String format(String value, String pattern) {
        // A decimal comma becomes a dot first, so "10,5" with 0.00 gives "10.50". An empty or
        // non-numeric value throws NumberFormatException, which reaches the catch in onPostExecute
        // when showRace runs from there.
        return new DecimalFormat(pattern).format(Double.valueOf(value.replace(",", ".")));
    }

    private static String diff(String value) {
        value = value.replace(",", ".");
        // An empty diff, or one already marked foul, passes through unformatted.
        if (value.equals("") || value.equals("foul")) {
            return value;
        }
        value = format(value, "0.0000");
        // A diff that rounds to -99.9999 is shown as foul; "0,01234" becomes "0.0123".
        return value.equals("-99.9999") ? "foul" : value;
    }

    class RetrieveLastRaces extends AsyncTask<Void, Void, String> {

        protected String doInBackground(Void... v) {
            try {
                // doInBackground runs on a worker thread, so the dialog is built and shown through
                // runOnUiThread.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        progress = new ProgressDialog(LastRaceActivity.this);
                        progress.setTitle(getResources().getString(R.string.loading));
                        progress.setMessage(getResources().getString(R.string.wait));
                        progress.setCancelable(false);
                        progress.show();
                    }
                });
                // While globalVars.lastrace is still "", the URL constructor throws and the task
                // returns null.
                URL url = new URL(globalVars.lastrace);
                HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
                // A connect wait past 5 s or a read wait past 10 s throws, which also ends in a
                // null response.
                urlConnection.setConnectTimeout(5000);
                urlConnection.setReadTimeout(10000);
                // Each request carries the app's version name and asks for JSON.
                String versionName = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
                urlConnection.setRequestProperty("X-Dynogeeks-Version", versionName);
                urlConnection.setRequestProperty("Accept", "application/json");
                try {
                    BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(urlConnection.getInputStream()));
                    StringBuilder stringBuilder = new StringBuilder();
                    String line;
                    while ((line = bufferedReader.readLine()) != null) {
                        // readLine strips line ends, so each line gets a \n back; the JSON parse
                        // below is not affected by them.
                        stringBuilder.append(line).append("\n");
                    }
                    bufferedReader.close();
                    return stringBuilder.toString();
                } finally {
                    // The finally disconnects whether the read succeeded or threw.
                    urlConnection.disconnect();
                }
            } catch (Exception e) {
                // Any failure, network or package lookup, becomes a null response, which
                // onPostExecute turns into the error toast.
                return null;
            }
        }

        protected void onPostExecute(String response) {
            // The dialog is dismissed first, so it closes whether or not the reply parses.
            progress.dismiss();
            try {
                // The reply is a JSON object whose json field holds the Base64 ciphertext; a null
                // response fails here.
                String jsonString = new JSONObject(response).getString("json");
                String decryptedString = AESUtils.decrypt(jsonString, globalVars.getEncryptionKey());
                // Gson maps the decrypted JSON array onto lastRaceData; showRace(0) shows the
                // newest, and an empty array leaves the slip blank.
                races = new Gson().fromJson(decryptedString, lastRaceData[].class);
                showRace(0);
            } catch (Exception e) {
                // Network, key and parse errors all end in the same toast; a failure before the
                // Gson step leaves races as it was.
                Toast.makeText(LastRaceActivity.this, getResources().getString(R.string.Network_Error), Toast.LENGTH_LONG).show();
            }
        }
    }
}
