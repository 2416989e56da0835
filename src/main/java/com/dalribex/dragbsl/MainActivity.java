/*
 * Runs the main race screen. It fetches a track descriptor over HTTP and builds a decryption key
 * from it. It then uses that key with AESUtils to decrypt, in turn, the URL set, the latest race
 * result and the broker credentials; each is fetched by an AsyncTask whose onPostExecute starts
 * the next one. Once credentials arrive, an MQTT client subscribes to a topic, and each decrypted
 * message overwrites the shared left/right String fields and animates a refresh of the timesheet.
 * A Timer restarts the chain when the clock hour changes, and onPause/onResume tear down and
 * rebuild the MQTT client; separately, a device token is registered about 30 seconds after
 * creation.
 */
package com.dalribex.dragbsl;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.InstanceIdResult;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;

import org.eclipse.paho.android.service.MqttAndroidClient;
import org.eclipse.paho.client.mqttv3.DisconnectedBufferOptions;
import org.eclipse.paho.client.mqttv3.IMqttActionListener;
import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken;
import org.eclipse.paho.client.mqttv3.IMqttMessageListener;
import org.eclipse.paho.client.mqttv3.IMqttToken;
import org.eclipse.paho.client.mqttv3.MqttCallbackExtended;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.MqttException;
import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Keeps the UI, the network tasks and the MQTT callbacks working on the same instance fields, so
 * whichever source wrote last decides what showLastRaceData displays.
 */
public class MainActivity extends AppCompatActivity {
    /**
     * Serves as both the SharedPreferences file name and the key under which the generated client
     * UUID is stored.
     */
    private static final String PREF_UNIQUE_ID = "DRAGBSL";
    /**
     * Cleared in onDestroy; no assignment to true appears in this class.
     */
    public static boolean isAppRunning;
    /**
     * Process-wide cache of the persisted UUID, filled lazily by uniqueClientID so preferences are
     * read at most once per process.
     */
    private static String uniqueID = null;
    /**
     * Application object cast to Globals in onCreate; it holds the encryption key, the fetched
     * URLs, the footer note and the device token shared with other screens.
     */
    Globals globalVars;
    /**
     * Null until setupMQTT builds it, and set back to null by onPause, so every user of it must
     * allow for a missing client.
     */
    MqttAndroidClient mqttAndroidClient;
    MqttConnectOptions mqttConnectOptions;
    /**
     * Created on the UI thread from inside RetrieveTrackManager.doInBackground and dismissed by
     * whichever task ends the chain.
     */
    ProgressDialog progress;
    /**
     * Raw server values for the left lane; showLastRaceData rewrites them in place as formatted
     * strings, so they hold display text after the first refresh.
     */
    String leftEntry = "";
    String leftTree = "";
    String leftDialin = "";
    String leftReaction = "";
    String left60ET = "";
    String left330ET = "";
    String left18MPH = "";
    String left18ET = "";
    String left1000ET = "";
    String left14MPH = "";
    String left14ET = "";
    String leftDiff = "";
    /**
     * Only the exact value "LEFT" marks the left lane as winner; any other value, including empty,
     * makes showLastRaceData show the right lane as winner.
     */
    String winner = "";
    String rightEntry = "";
    String rightTree = "";
    String rightDialin = "";
    String rightReaction = "";
    String right60ET = "";
    String right330ET = "";
    String right18MPH = "";
    String right18ET = "";
    String right1000ET = "";
    String right14MPH = "";
    String right14ET = "";
    String rightDiff = "";
    String raceDate = "";
    String hbrStreamingUrl = "";
    String lbrStreamingUrl = "";
    /**
     * Nothing in this class assigns it, so it stays empty and the two race buttons in onCreate
     * stay enabled.
     */
    String statusMessage = "";
    /**
     * Empty until the first setupMQTT, which fills it once and then reuses it so the broker sees
     * the same client id on every reconnect.
     */
    String clientId = "";
    String serverUri = "";
    String mqttUser = "";
    String mqttPassword = "";
    /**
     * Empty until RetrieveSecretCodes succeeds; onResume and RetrieveLastRace treat an empty value
     * as meaning credentials have not yet been loaded.
     */
    String subscriptionTopic = "";
    /**
     * Starts at -1 so the first timer tick only records the hour instead of triggering a refresh.
     */
    int previousHour = -1;
    Timer timer;
    private ImageButton streamingImage;
    private ImageButton weatherImage;

    /**
     * Returns a UUID that stays the same across launches. The first call reads it from preferences
     * or, when absent, generates and stores one with commit, which writes synchronously. Later
     * calls return the static copy. The method is synchronized, so two threads cannot both see
     * null and store different ids.
     */
    public static synchronized String uniqueClientID(Context context) {
        // Fast path: once cached, the preferences file is not touched again.
        if (uniqueID == null) {
            SharedPreferences sharedPrefs = context.getSharedPreferences(PREF_UNIQUE_ID, Context.MODE_PRIVATE);
            uniqueID = sharedPrefs.getString(PREF_UNIQUE_ID, null);
            // A null read means no id was ever saved on this install, which is the only case in
            // which a new UUID is generated.
            if (uniqueID == null) {
                uniqueID = UUID.randomUUID().toString();
                SharedPreferences.Editor editor = sharedPrefs.edit();
                editor.putString(PREF_UNIQUE_ID, uniqueID);
                editor.commit();
            }
        }
        return uniqueID;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Locks the screen to portrait, so rotation does not recreate the activity and restart the
        // task chain.
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        setContentView(R.layout.activity_main);
        // Throws ClassCastException unless the manifest declares Globals as the application class.
        globalVars = ((Globals) getApplication());
        ImageButton lastRaceImageButton = (ImageButton) findViewById(R.id.lastraces);
        lastRaceImageButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                // Opens the race history screens only while statusMessage is empty.
                if (statusMessage.equals("")) {
                    Intent i = new Intent(getApplicationContext(), LastRaceActivity.class);
                    startActivity(i);
                }
            }
        });
        ImageButton myRace = (ImageButton) findViewById(R.id.myraces);
        myRace.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                if (statusMessage.equals("")) {
                    Intent i = new Intent(getApplicationContext(), CarRaces.class);
                    startActivity(i);
                }
            }
        });
        ImageButton infoButton = (ImageButton) findViewById(R.id.info);
        infoButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                Intent i = new Intent(getApplicationContext(), InfoActivity.class);
                startActivity(i);
            }
        });
        weatherImage = (ImageButton) findViewById(R.id.weather);
        weatherImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                Intent i = new Intent(getApplicationContext(), WeatherActivity.class);
                startActivity(i);
            }
        });
        // Despite its variable name, this button opens an external web page through ACTION_VIEW,
        // which the system routes to a browser or matching app.
        ImageButton facebookImage = (ImageButton) findViewById(R.id.carimage);
        facebookImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.facebook.com/SamplePage-1000000000000000/"));
                startActivity(i);
            }
        });
        //end of initialization and start
        new RetrieveTrackManager().execute();
        // Starts the hourly refresh timer right after the first RetrieveTrackManager run, which
        // builds the initial key.
        checkNewKey();
        // Delays notification setup by 20 seconds. The token post then happens 10 seconds later
        // still, and it sends whatever broker credentials RetrieveSecretCodes has stored by that
        // time.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                remoteNotifications();
            }
        }, 20000);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        isAppRunning = false;
        // Stops the 20-second polling started in checkNewKey; without this the TimerTask would
        // keep firing RetrieveTrackManager after the activity is gone.
        timer.cancel();
    }

    @Override
    protected void onPause() {
        super.onPause();
        Log.e("MQTT", "OnPause");
        try {
            // Unsubscribes and disconnects only when a live connection exists; unregisterResources
            // and the null reset below run either way.
            if(mqttAndroidClient.isConnected()) {
                mqttAndroidClient.unsubscribe(subscriptionTopic);
                mqttAndroidClient.close();
                // The service forgets the client once it disconnects, so this comes after close.
                mqttAndroidClient.disconnect();
                Log.e("MQTT", "Disconnected.");
            }
            // Releases the receiver the Android MQTT client registered with its service, so a
            // later onResume can build a fresh client without a leaked registration.
            mqttAndroidClient.unregisterResources();
            // Setting the field to null lets subscribeToTopic and setupMQTT detect that the old
            // client has been released.
            mqttAndroidClient = null;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        Log.e("MQTT", "OnResume");
        // Reloads the last race over HTTP only after RetrieveTrackUrls has filled lastsinglerace
        // and at least one lane entry has been seen before.
        if (!(globalVars.lastsinglerace.equals(""))) {
            if(!(leftEntry.equals("") && rightEntry.equals("")))
                loadLastRaceData();
        }
        // onPause nulls the client, so a known topic means credentials exist and the connection is
        // rebuilt here without fetching secrets again.
        if(!(subscriptionTopic=="")) {
            setupMQTT();
        }
    }

    private void checkNewKey()
    {
        // Each call creates a new Timer thread; the field keeps only the latest one, which
        // onDestroy cancels.
        timer = new Timer();
        // First run is immediate and later runs are every 20 seconds, on the Timer's background
        // thread rather than the UI thread.
        timer.schedule(new TimerTask()
        {
            @Override
            public void run()
            {
                Calendar c = Calendar.getInstance();
                // Calendar.HOUR is the 12-hour field (0–11), so 11 AM and 11 PM compare equal, but
                // any change between consecutive ticks is still caught.
                int currentHour = c.get(Calendar.HOUR);
                // For example, previousHour 3 and currentHour 4 triggers one key check; the -1
                // sentinel stops the first tick from duplicating the fetch onCreate already
                // started.
                if (currentHour != previousHour && previousHour >=0)
                    new RetrieveTrackManager().execute();
                previousHour = currentHour;
            }
        }, 0, 20000L);
    }

    /**
     * Starts RetrieveSecretCodes, which needs trackingUrl and the current key to be set.
     */
    public void loadSecrets() {
        new RetrieveSecretCodes().execute();
    }

    /**
     * Starts RetrieveLastRace, which reads globalVars.lastsinglerace and decrypts with the current
     * key.
     */
    public void loadLastRaceData() {
        new RetrieveLastRace().execute();
    }

    /**
     * Normalises the lane strings in place and writes them into the timesheet views. It must run
     * on the UI thread because it touches views. Any numeric field other than the two diffs must
     * parse as a double, or Double.valueOf throws NumberFormatException out of this method.
     */
    public void showLastRaceData() {
        //first format values
        leftDialin = leftDialin.replace(",", ".");
        // Commas become dots so Double.valueOf accepts decimal-comma input; for example "9,5"
        // parses as 9.5 and is then shown as "9.50".
        rightDialin = rightDialin.replace(",", ".");
        Double val = Double.valueOf(leftDialin);
        // Dial-in and MPH values get two decimals; DecimalFormat rounds half-even by default, so
        // 152.345 becomes "152.34".
        DecimalFormat precision = new DecimalFormat("0.00");
        leftDialin = precision.format(val);
        val = Double.valueOf(rightDialin);
        rightDialin = precision.format(val);

        left18MPH = left18MPH.replace(",", ".");
        right18MPH = right18MPH.replace(",", ".");
        val = Double.valueOf(left18MPH);
        left18MPH = precision.format(val);
        val = Double.valueOf(right18MPH);
        right18MPH = precision.format(val);

        left14MPH = left14MPH.replace(",", ".");
        right14MPH = right14MPH.replace(",", ".");
        val = Double.valueOf(left14MPH);
        left14MPH = precision.format(val);
        val = Double.valueOf(right14MPH);
        right14MPH = precision.format(val);

        // Reaction and elapsed times use the three-decimal pattern set just below; for example
        // "0.5" becomes "0.500" and "0.1236" becomes "0.124".
        leftReaction = leftReaction.replace(",", ".");
        rightReaction = rightReaction.replace(",", ".");
        val = Double.valueOf(leftReaction);
        precision = new DecimalFormat("0.000");
        leftReaction = precision.format(val);
        val = Double.valueOf(rightReaction);
        rightReaction = precision.format(val);

        left60ET = left60ET.replace(",", ".");
        right60ET = right60ET.replace(",", ".");
        val = Double.valueOf(left60ET);
        left60ET = precision.format(val);
        val = Double.valueOf(right60ET);
        right60ET = precision.format(val);

        left330ET = left330ET.replace(",", ".");
        right330ET = right330ET.replace(",", ".");
        val = Double.valueOf(left330ET);
        left330ET = precision.format(val);
        val = Double.valueOf(right330ET);
        right330ET = precision.format(val);

        left18ET = left18ET.replace(",", ".");
        right18ET = right18ET.replace(",", ".");
        val = Double.valueOf(left18ET);
        left18ET = precision.format(val);
        val = Double.valueOf(right18ET);
        right18ET = precision.format(val);

        left1000ET = left1000ET.replace(",", ".");
        right1000ET = right1000ET.replace(",", ".");
        val = Double.valueOf(left1000ET);
        left1000ET = precision.format(val);
        val = Double.valueOf(right1000ET);
        right1000ET = precision.format(val);

        left14ET = left14ET.replace(",", ".");
        right14ET = right14ET.replace(",", ".");
        val = Double.valueOf(left14ET);
        left14ET = precision.format(val);
        val = Double.valueOf(right14ET);
        right14ET = precision.format(val);

        leftDiff = leftDiff.replace(",", ".");
        rightDiff = rightDiff.replace(",", ".");
        // Diffs get four decimals so the sentinel check below can match an exact string.
        precision = new DecimalFormat("0.0000");
        // Empty or already-"foul" diffs are skipped. This keeps a second call on the same fields
        // from failing when it parses them, so the method can run again after an MQTT update.
        if(!(leftDiff.equals("") || leftDiff.equals("foul"))) {
            val = Double.valueOf(leftDiff);
            leftDiff = precision.format(val);
            // -99.9999 is the value the server sends for a foul; for example "-99.99990" formats
            // to "-99.9999" and is replaced with "foul".
            if (leftDiff.equals("-99.9999"))
                leftDiff = "foul";
        }
        if(!(rightDiff.equals("") || rightDiff.equals("foul"))) {
            val = Double.valueOf(rightDiff);
            rightDiff = precision.format(val);
            if (rightDiff.equals("-99.9999"))
                rightDiff = "foul";
        }

        // hh with the a marker gives 12-hour time. Some locales render the marker as "a.m." or
        // "p.m.", and the replace calls on the next lines turn those into AM and PM.
        SimpleDateFormat sdf= new SimpleDateFormat("yyyy-MM-dd hh:mm:ss a");
        // raceDate holds seconds since the epoch; the int is widened to long before multiplying,
        // so "60" becomes 60000 ms without int overflow.
        Date datetime = new Date(Integer.valueOf(raceDate)*1000L);
        String date = sdf.format(datetime).replace("a.m.","AM").replace("p.m.","PM");

        //check inputs
        ((TextView) findViewById(R.id.racedate)).setText(date);
        ((TextView) findViewById(R.id.entry_left)).setText(leftEntry);
        ((TextView) findViewById(R.id.dialin_left)).setText(leftDialin);
        ((TextView) findViewById(R.id.reaction_left)).setText(leftReaction);
        ((TextView) findViewById(R.id.sixty_left)).setText(left60ET);
        ((TextView) findViewById(R.id.threethirty_left)).setText(left330ET);
        ((TextView) findViewById(R.id.sixsixtymph_left)).setText(left18MPH);
        ((TextView) findViewById(R.id.sixsixty_left)).setText(left18ET);
        ((TextView) findViewById(R.id.treizevinghtmph_left)).setText(left14MPH);
        ((TextView) findViewById(R.id.treizevinght_left)).setText(left14ET);
        ((TextView) findViewById(R.id.thousandfeet2_left)).setText(left1000ET);
        TextView motion_left = (TextView) findViewById(R.id.mov_left);
        TextView motion_right = (TextView) findViewById(R.id.mov_right);
        TextView winner_left = (TextView) findViewById(R.id.winner_left);
        TextView winner_right = (TextView) findViewById(R.id.winner_right);
        // Only the winning lane shows the winner label and its diff; the losing lane's diff is
        // cleared rather than shown.
        if (winner.equals("LEFT")) {
            winner_left.setText(getResources().getString(R.string.winner));
            winner_right.setText("");
            motion_left.setText(leftDiff);
            motion_right.setText("");
        } else {
            winner_left.setText("");
            winner_right.setText(getResources().getString(R.string.winner));
            motion_left.setText("");
            motion_right.setText(rightDiff);
        }
        ((TextView) findViewById(R.id.entry_right)).setText(rightEntry);
        ((TextView) findViewById(R.id.dialin_right)).setText(rightDialin);
        ((TextView) findViewById(R.id.reaction_right)).setText(rightReaction);
        ((TextView) findViewById(R.id.sixty_right)).setText(right60ET);
        ((TextView) findViewById(R.id.threethirty_right)).setText(right330ET);
        ((TextView) findViewById(R.id.sixsixtymph_right)).setText(right18MPH);
        ((TextView) findViewById(R.id.sixsixty_right)).setText(right18ET);
        ((TextView) findViewById(R.id.treizevinghtmph_right)).setText(right14MPH);
        ((TextView) findViewById(R.id.treizevinght_right)).setText(right14ET);
        ((TextView) findViewById(R.id.thousandfeet2_right)).setText(right1000ET);
    }

    /**
     * Slides the timesheet up and off screen, refreshes its text while hidden, and then slides it
     * back up from the bottom edge. Callers must invoke it on the UI thread, as subscribeToTopic
     * does through runOnUiThread.
     */
    public void SwipeUpSlip() {
        // The first animation's end value clears the view's height, its Y offset and 100 extra
        // pixels; for example a height of 500 and Y of 200 give -800.
        final LinearLayout toolbar = (LinearLayout) findViewById(R.id.timesheet);
        //1 initialize animation for toolbar
        final ValueAnimator toolbarAnimation = ValueAnimator.ofFloat(0, -(toolbar.getHeight() + 100 + toolbar.getY()));
        toolbarAnimation.setInterpolator(new AccelerateDecelerateInterpolator());
        toolbarAnimation.setDuration(400);
        toolbarAnimation.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                float animatedValue = (float) animation.getAnimatedValue();
                toolbar.setTranslationY(animatedValue);
            }
        });
        //end of animation initialization
        toolbarAnimation.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animator) {
            }

            @Override
            public void onAnimationEnd(Animator animator) {
                // Text is updated only after the exit animation ends, so the new values appear
                // while the panel is off screen.
                showLastRaceData();
                //2 initialize animation for toolbar
                DisplayMetrics displaymetrics = new DisplayMetrics();
                // Screen height in pixels is the start offset, so the panel enters from just below
                // the visible area and settles at translation 0 over 400 ms.
                getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
                final int height = displaymetrics.heightPixels;
                final ValueAnimator toolbarAnimation = ValueAnimator.ofFloat(height, 0);
                toolbarAnimation.setInterpolator(new AccelerateDecelerateInterpolator());
                toolbarAnimation.setDuration(400);
                toolbarAnimation.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                    @Override
                    public void onAnimationUpdate(ValueAnimator animation) {
                        float animatedValue = (float) animation.getAnimatedValue();
                        toolbar.setTranslationY(animatedValue);
                    }
                });
                //end of animation initialization
                toolbarAnimation.start();
            }

            @Override
            public void onAnimationCancel(Animator animator) {
            }

            @Override
            public void onAnimationRepeat(Animator animator) {
            }
        });
        //3 start animation
        toolbarAnimation.start();
    }

    /**
     * Called from RetrieveTrackManager only when a newly derived key differs from the stored one.
     */
    void retrieveTrackURLs() {
        new RetrieveTrackUrls().execute();
    }

    /**
     * Downloads the encrypted URL bundle and decrypts it with the current key. It stores each
     * endpoint in Globals and then starts the last-race fetch, which continues the chain.
     */
    class RetrieveTrackUrls extends AsyncTask<Void, Void, String> {
        private Exception exception;

        protected void onPreExecute() {
        }

        /**
         * Same GET pattern as the other tasks: a 5 s connect and 10 s read timeout, an app-version
         * header and a JSON Accept header, with the body read line by line into one string.
         */
        protected String doInBackground(Void... v) {
            try {
                URL url = new URL(Constants.trackUrl);
                HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
                urlConnection.setConnectTimeout(5000);
                urlConnection.setReadTimeout(10000);
                // The request carries the installed app's versionName in a custom header.
                String versionName = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
                urlConnection.setRequestProperty("X-Dynogeeks-Version", versionName);
                urlConnection.setRequestProperty("Accept", "application/json");
                try {
                    BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(urlConnection.getInputStream()));
                    StringBuilder stringBuilder = new StringBuilder();
                    String line;
                    while ((line = bufferedReader.readLine()) != null) {
                        stringBuilder.append(line).append("\n");
                    }
                    bufferedReader.close();
                    return stringBuilder.toString();
                } finally {
                    // The finally block disconnects even when reading the stream throws.
                    urlConnection.disconnect();
                }
            } catch (Exception e) {
                // A failure here shows one toast, and onPostExecute then sees null and shows a
                // second one.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        String message = getResources().getString(R.string.Network_Error);
                        Toast.makeText(MainActivity.this, message, Toast.LENGTH_LONG).show();
                    }
                });
                return null;
            }
        }

        protected void onPostExecute(String response) {
            // The null case also closes the progress dialog that RetrieveTrackManager opened, so
            // the screen is not left blocked.
            if (null == response) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if(progress.isShowing())
                            progress.dismiss();
                        String message = getResources().getString(R.string.Network_Error);
                        Toast.makeText(MainActivity.this, message, Toast.LENGTH_LONG).show();
                    }
                });
                return;
            }
            try {
                JSONObject responseObject = new JSONObject(response);
                // The response wraps the ciphertext in a "json" field; decryption uses whatever
                // key RetrieveTrackManager stored just before starting this task.
                String jsonString = responseObject.getString("json");
                String decryptedString = AESUtils.decrypt(jsonString, globalVars.getEncryptionKey());
                JSONObject json = new JSONObject(decryptedString);
                globalVars.lastsinglerace = json.getString("lastsinglerace");
                globalVars.lastrace = json.getString("lastrace");
                globalVars.carlastrace = json.getString("carlastrace");
                globalVars.streamingUrl = json.getString("streamingUrl");
                globalVars.trackingUrl = json.getString("trackingUrl");
                globalVars.weatherUrl = json.getString("weatherUrl");
                globalVars.registerAndroidUrl = json.getString("androidRegistrationUrl");
                // Chains straight into RetrieveLastRace now that lastsinglerace holds a URL.
                loadLastRaceData(); //Load last race for the first time
            } catch (final Exception e) {
                // A missing field, a decryption error or bad JSON all end here, which dismisses
                // the dialog and shows the network-error toast.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        progress.dismiss();
                        String message = getResources().getString(R.string.Network_Error);
                        Toast.makeText(MainActivity.this, message, Toast.LENGTH_LONG).show();
                    }
                });
            }
        }
    }

    /**
     * Fetches the plain, unencrypted track descriptor, shows its footer note, and builds a
     * 16-character key from its fields. Only when that key differs from the stored one are the
     * URLs fetched again; otherwise the progress dialog is closed. It is run from onCreate and by
     * the timer when the hour changes.
     */
    class RetrieveTrackManager extends AsyncTask<Void, Void, String> {
        private Exception exception;
        /**
         * Weak reference so the dialog step can check whether the activity still exists before
         * opening a window on it.
         */
        private WeakReference<MainActivity> mainActivityWeakRef;
        @Override
        protected void onPreExecute() {
            // Set in onPreExecute on the UI thread, before doInBackground's runnable reads it.
            this.mainActivityWeakRef = new WeakReference<MainActivity>(MainActivity.this);
        }

        protected String doInBackground(Void... v) {
            try {
                // The dialog is posted to the UI thread from the worker thread, so it may appear
                // slightly after the request has started.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Skips showing the dialog when the activity is finishing, where adding a
                        // window would fail.
                        if (mainActivityWeakRef.get() != null && !mainActivityWeakRef.get().isFinishing()) {
                            progress=new ProgressDialog(MainActivity.this);
                            progress.setTitle(getResources().getString(R.string.loading));
                            progress.setMessage(getResources().getString(R.string.wait));
                            progress.setCancelable(false);
                            progress.show();
                        }
                    }
                });
                URL url = new URL(Constants.trackmanagerURL);
                HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
                urlConnection.setConnectTimeout(5000);
                urlConnection.setReadTimeout(10000);
                String versionName = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
                urlConnection.setRequestProperty("X-Dynogeeks-Version", versionName);
                urlConnection.setRequestProperty("Accept", "application/json");
                try {
                    BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(urlConnection.getInputStream()));
                    StringBuilder stringBuilder = new StringBuilder();
                    String line;
                    while ((line = bufferedReader.readLine()) != null) {
                        stringBuilder.append(line).append("\n");
                    }
                    bufferedReader.close();
                    return stringBuilder.toString();
                } finally {
                    urlConnection.disconnect();
                }
            } catch (Exception e) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        String message = getResources().getString(R.string.Network_Error);
                        Toast.makeText(MainActivity.this, message, Toast.LENGTH_LONG).show();
                    }
                });
                return null;
            }
        }

        protected void onPostExecute(String response) {
            if (null == response) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if(progress.isShowing())
                            progress.dismiss();
                        String message = getResources().getString(R.string.Network_Error);
                        Toast.makeText(MainActivity.this, message, Toast.LENGTH_LONG).show();
                    }
                });
                return;
            }
            try {
                JSONObject json = new JSONObject(response);
                String trackname = json.getString("trackname");
                String trackmanager = json.getString("trackmanager");
                final String localtimezone = json.getString("localtimezone");
                // The footer note is stored in Globals and shown even when the key turns out to be
                // unchanged.
                globalVars.footerNote = json.getString("footernote");
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        ((TextView) findViewById(R.id.footernote)).setText(globalVars.footerNote);
                    }
                });
                // key is built from track name, day number (mod 100) and track manager
                int yday = Integer.valueOf(localtimezone) / 86400;
                // localtimezone is parsed as a whole number of seconds and divided by 86400,
                // keeping the last two digits of the day count; for example 864000 gives day 10
                // and 8640000 gives 100, which becomes 0.
                yday = yday % 100;
                // For example trackname "AB", day 10 and trackmanager "CDEFGHIJKLMNOPQR" give
                // "AB10CDEFGHIJKLMN". If the combined text is shorter than 16 characters,
                // substring throws and the catch below shows the network error.
                String newKey = String.format("%s%02d%s", trackname, yday, trackmanager).substring(0, 16);
                // An unchanged key means the URLs already fetched stay valid, so only the dialog
                // is closed; a new key forces the URLs and all later data to be fetched again.
                if (!globalVars.getEncryptionKey().equals(newKey)) {
                    globalVars.setEncryptionKey(newKey);
                    retrieveTrackURLs();
                } else if (progress.isShowing())
                    progress.dismiss();
                globalVars.setEncryptionKey(newKey);
            } catch (final Exception e) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if(progress.isShowing())
                            progress.dismiss();
                        String message = getResources().getString(R.string.Network_Error);
                        Toast.makeText(MainActivity.this, message, Toast.LENGTH_LONG).show();
                    }
                });
            }
        }
    }

    /**
     * Fetches the encrypted last-race array and copies each element's fields into the lane fields.
     * It shows each element, then starts the credentials fetch if no topic is known yet. It is
     * reached from RetrieveTrackUrls and from onResume.
     */
    class RetrieveLastRace extends AsyncTask<Void, Void, String> {
        private Exception exception;

        protected void onPreExecute() {
        }

        protected String doInBackground(Void... v) {
            try {
                // Requires RetrieveTrackUrls to have filled lastsinglerace; an empty value makes
                // new URL throw, and the catch then shows the error toast.
                URL url = new URL(globalVars.lastsinglerace);
                HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
                urlConnection.setConnectTimeout(5000);
                urlConnection.setReadTimeout(10000);
                String versionName = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
                urlConnection.setRequestProperty("X-Dynogeeks-Version", versionName);
                urlConnection.setRequestProperty("Accept", "application/json");
                try {
                    BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(urlConnection.getInputStream()));
                    StringBuilder stringBuilder = new StringBuilder();
                    String line;
                    while ((line = bufferedReader.readLine()) != null) {
                        stringBuilder.append(line).append("\n");
                    }
                    bufferedReader.close();
                    return stringBuilder.toString();
                } finally {
                    urlConnection.disconnect();
                }
            } catch (Exception e) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if(progress.isShowing())
                            progress.dismiss();
                        String message = getResources().getString(R.string.Network_Error);
                        Toast.makeText(MainActivity.this, message, Toast.LENGTH_LONG).show();
                    }
                });
                return null;
            }
        }

        protected void onPostExecute(String response) {
            if (null == response) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if(progress.isShowing())
                            progress.dismiss();
                        String message = getResources().getString(R.string.Network_Error);
                        Toast.makeText(MainActivity.this, message, Toast.LENGTH_LONG).show();
                    }
                });
                return;
            }
            try {
                JSONObject responseObject = new JSONObject(response);
                String jsonString = responseObject.getString("json");
                String decryptedString = AESUtils.decrypt(jsonString, globalVars.getEncryptionKey());
                // The decrypted text must be a JSON array; an object here throws JSONException and
                // takes the error path.
                JSONArray jsonArray = new JSONArray(decryptedString);
                // Every element overwrites the same fields. Because onPostExecute already runs on
                // the UI thread, each runOnUiThread call below runs at once, so the last element
                // is what stays on screen.
                for (int i = 0; i < jsonArray.length(); i++) {
                    JSONObject json = jsonArray.getJSONObject(i);
                    raceDate = json.getString("raceDate");
                    // REST keys name distances (feet660Left and so on), while MQTT messages fill
                    // the same fields from keys such as left18ET, so the two sources must stay
                    // consistent.
                    left18ET = json.getString("feet660Left");
                    leftEntry = json.getString("carNumberLeft");
                    // Both lanes read the same treeSetup key, so leftTree and rightTree always
                    // match after this load.
                    leftTree = json.getString("treeSetup");
                    leftDialin = json.getString("dialInLeft");
                    leftReaction = json.getString("reactionLeft");
                    left60ET = json.getString("feet60Left");
                    left330ET = json.getString("feet330Left");
                    left18MPH = json.getString("mph660Left");
                    left14MPH = json.getString("mph1320Left");
                    left14ET = json.getString("feet1320Left");
                    left1000ET = json.getString("feet1000Left");
                    leftDiff = json.getString("diffLeft");
                    winner = json.getString("winner");
                    right18ET = json.getString("feet660Right");
                    rightEntry = json.getString("carNumberRight");
                    rightTree = json.getString("treeSetup");
                    rightDialin = json.getString("dialInRight");
                    rightReaction = json.getString("reactionRight");
                    right60ET = json.getString("feet60Right");
                    right330ET = json.getString("feet330Right");
                    right18MPH = json.getString("mph660Right");
                    right14MPH = json.getString("mph1320Right");
                    right14ET = json.getString("feet1320Right");
                    right1000ET = json.getString("feet1000Right");
                    rightDiff = json.getString("diffRight");
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if(progress.isShowing())
                                progress.dismiss();
                            showLastRaceData();
                        }
                    });
                    // An empty topic means broker credentials have not been fetched, so this is
                    // where the chain moves on to RetrieveSecretCodes.
                    if(subscriptionTopic=="")
                        loadSecrets();
                }
            } catch (final Exception e) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if(progress.isShowing())
                            progress.dismiss();
                        String message = getResources().getString(R.string.Network_Error);
                        Toast.makeText(MainActivity.this, message, Toast.LENGTH_LONG).show();
                    }
                });
            }
        }
    }

    /**
     * Fetches and decrypts the broker user, password, server URI and topic, then calls setupMQTT.
     * It cancels itself when no network is available.
     */
    class RetrieveSecretCodes extends AsyncTask<Void, Void, String> {
        private Exception exception;

        protected void onPreExecute() {
            // Checks connectivity on the UI thread before any request; no active network or a
            // disconnected one shows a toast and cancels the task.
            ConnectivityManager connMgr = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();
            if (networkInfo == null) {
                runOnUiThread(new Runnable() {
                    public void run() {
                        Toast.makeText(MainActivity.this, getResources().getString(R.string.Network_Error), Toast.LENGTH_LONG).show();
                    }
                });
                // After cancel, AsyncTask calls onCancelled rather than onPostExecute, and the
                // isCancelled check in doInBackground returns without opening a connection.
                this.cancel(true);
                return;
            }
            if (networkInfo.isConnectedOrConnecting() == false) {
                runOnUiThread(new Runnable() {
                    public void run() {
                        Toast.makeText(MainActivity.this, getResources().getString(R.string.Network_Error), Toast.LENGTH_LONG).show();
                    }
                });
                this.cancel(true);
                return;
            }
        }

        protected String doInBackground(Void... v) {
            if (isCancelled()) {
                return null;
            }
            try {
                // trackingUrl comes from the decrypted bundle saved by RetrieveTrackUrls.
                URL url = new URL(globalVars.trackingUrl);
                HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
                urlConnection.setConnectTimeout(5000);
                urlConnection.setReadTimeout(10000);
                String versionName = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
                urlConnection.setRequestProperty("X-Dynogeeks-Version", versionName);
                urlConnection.setRequestProperty("Accept", "application/json");
                try {
                    BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(urlConnection.getInputStream()));
                    StringBuilder stringBuilder = new StringBuilder();
                    String line;
                    while ((line = bufferedReader.readLine()) != null) {
                        stringBuilder.append(line).append("\n");
                    }
                    bufferedReader.close();
                    return stringBuilder.toString();
                } finally {
                    urlConnection.disconnect();
                }
            } catch (Exception e) {
                runOnUiThread(new Runnable() {
                    public void run() {
                        Toast.makeText(MainActivity.this, getResources().getString(R.string.Network_Error), Toast.LENGTH_LONG).show();
                    }
                });
                // Cancelling after the toast stops onPostExecute from running, so this failure
                // shows one toast rather than two.
                this.cancel(true);
                return null;
            }
        }

        protected void onPostExecute(String response) {
            if (isCancelled()) {
                return;
            }
            if (null == response) {
                runOnUiThread(new Runnable() {
                    public void run() {
                        Toast.makeText(MainActivity.this, getResources().getString(R.string.Network_Error), Toast.LENGTH_LONG).show();
                    }
                });
                this.cancel(true);
            }
            try {
                // Decrypted with the current key; any parse or decrypt failure is reported as a
                // network error and leaves the old credentials unchanged.
                JSONObject responseObject = new JSONObject(response);
                String jsonString = responseObject.getString("json");
                String decryptedString = AESUtils.decrypt(jsonString, globalVars.getEncryptionKey());
                JSONObject json = new JSONObject(decryptedString);
                // All four values are stored before setupMQTT runs, and setupMQTT returns early if
                // the server URI, user or topic is empty.
                mqttUser = json.getString("nameinfo");
                mqttPassword = json.getString("activemqsecret");
                serverUri = json.getString("secureUrl");
                subscriptionTopic = json.getString("urltopic");
                // Called on the UI thread from onPostExecute, so the Handler objects created
                // inside the client callbacks bind to the main looper.
                setupMQTT();
            } catch (final Exception e) {
                runOnUiThread(new Runnable() {
                    public void run() {
                        Toast.makeText(MainActivity.this, getResources().getString(R.string.Network_Error), Toast.LENGTH_LONG).show();
                    }
                });
            }
        }
    }

    /**
     * Creates two notification channels on Android 8.0 and later, then asks Firebase Instance ID
     * for a token. Once the token arrives it is stored in Globals and, 10 seconds later,
     * PostDeviceToken sends it.
     */
    void remoteNotifications() {
        // Create the NotificationChannel, but only on API 26+ because
        final NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
// the NotificationChannel class is new and not in the support library
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Channel id "1" is created with high importance; creating a channel whose id already
            // exists leaves the existing channel's settings in place.
            CharSequence name = "Channel 1";
            String description = "This is BNT";
            int importance = NotificationManager.IMPORTANCE_HIGH;
            NotificationChannel channel = new NotificationChannel("1", name, importance);
            channel.setDescription(description);
            channel.setLightColor(Color.RED);
            channel.enableVibration(true);
            channel.setShowBadge(true);
// Register the channel with the system; you can't change the importance
// or other notification behaviors after this
            notificationManager.createNotificationChannel(channel);
            name = "Channel 2";
            description = "This is bTV";
            // Channel id "2" uses minimum importance, so its notifications appear without sound or
            // a status-bar icon.
            importance = NotificationManager.IMPORTANCE_MIN;
            channel = new NotificationChannel("2", name, importance);
            channel.setDescription(description);
            channel.setLightColor(Color.RED);
            channel.enableVibration(true);
            channel.setShowBadge(true);
// Register the channel with the system; you can't change the importance
// or other notification behaviors after this
            notificationManager.createNotificationChannel(channel);
        }
        // The listener runs only on success; a failed token request leaves androidToken unchanged
        // and nothing is posted.
        FirebaseInstanceId.getInstance().getInstanceId().addOnSuccessListener(new OnSuccessListener<InstanceIdResult>() {
            @Override
            public void onSuccess(InstanceIdResult instanceIdResult) {
                // Stored in Globals so PostDeviceToken can read it when the delayed post runs.
                globalVars.androidToken = instanceIdResult.getToken();
                Log.e("MSG","Token received");
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        postAndroidRegistration();
                    }
                }, 10000);
            }
        });
    }

    /**
     * Builds a new MQTT client from the stored credentials and connects asynchronously.
     * Subscription happens from the connect callback rather than here, because subscribing needs
     * an open connection. Any previous client is closed first so only one client holds the
     * subscription.
     */
    void setupMQTT() {
        // Returns without connecting until RetrieveSecretCodes has filled all three values.
        if (serverUri == "" || mqttUser == "" || subscriptionTopic =="")
            return;
        // An existing client is unsubscribed, closed and unregistered; failures are logged and the
        // field is cleared regardless.
        if (mqttAndroidClient != null) {
            try {
                mqttAndroidClient.unsubscribe(subscriptionTopic);
                mqttAndroidClient.close();
                mqttAndroidClient.unregisterResources();
                Log.e("MQTT", "Disconnected.");
            } catch (Exception e) {
                e.printStackTrace();
            }
            mqttAndroidClient = null;
        }
        if (clientId == "") {
            // The id is a fixed prefix followed by the stored UUID with its hyphens removed, for
            // example 6 + 32 = 38 characters, and it is the same on every launch.
            String androidId = "SUMMIT" + MainActivity.uniqueClientID(MainActivity.this);
            clientId = androidId.replace("-","");
        }
        mqttAndroidClient = new MqttAndroidClient(getApplicationContext(), serverUri, clientId);
        // The extended callback separates automatic reconnects from the first connect; the connect
        // listener below handles the first connect.
        mqttAndroidClient.setCallback(new MqttCallbackExtended() {
            @Override
            public void connectComplete(boolean reconnect, String serverURI) {
                // After an automatic reconnect the topic is subscribed again after 500 ms; the
                // first connect subscribes from onSuccess instead.
                if (reconnect) {
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            subscribeToTopic();
                        }
                    }, 500);
                }
            }

            @Override
            public void connectionLost(Throwable cause) {
                // Only logged; automatic reconnect is enabled in the options, so the client
                // retries the connection itself.
                Log.e("mqtt:", "Connection Lost: ");
            }

            @Override
            public void messageArrived(String topic, MqttMessage message) throws Exception {
                // Catch-all log only; race data is handled by the per-subscription listener in
                // subscribeToTopic.
                Log.e("mqtt:", "Message Received: " + message.getPayload().toString());
            }

            @Override
            public void deliveryComplete(IMqttDeliveryToken token) {
                Log.e("mqtt:", "Delivery Completed: ");
            }
        });
        mqttConnectOptions = new MqttConnectOptions();
        // Automatic reconnect drives connectComplete with reconnect true, which is what triggers
        // the resubscribe.
        mqttConnectOptions.setAutomaticReconnect(true);
        // A persistent session asks the broker to keep this client id's subscriptions and queued
        // messages between connections, which works only because clientId is stable.
        mqttConnectOptions.setCleanSession(false);
        // Waits up to 10 seconds for the connection and pings every 30 seconds to keep it alive.
        mqttConnectOptions.setConnectionTimeout(10);
        mqttConnectOptions.setKeepAliveInterval(30);
        mqttConnectOptions.setUserName(mqttUser);
        mqttConnectOptions.setPassword(mqttPassword.toCharArray());
        // Pins protocol level 3.1.1 rather than letting the client negotiate a version.
        mqttConnectOptions.setMqttVersion(MqttConnectOptions.MQTT_VERSION_3_1_1);
        try {
            mqttAndroidClient.connect(mqttConnectOptions, null, new IMqttActionListener() {
                @Override
                public void onSuccess(IMqttToken asyncActionToken) {
                    Log.e("MQTT:", "Connection Success");
                    // Subscribing is delayed 1 s after the success callback, and subscribeToTopic
                    // checks isConnected again before it acts.
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            subscribeToTopic();
                        }
                    }, 1000);
                }

                @Override
                public void onFailure(IMqttToken asyncActionToken, Throwable exception) {
                    Log.e("MQTT:", "Connection failure");
                }
            });
        } catch (MqttException ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Sets the offline buffer and subscribes to the topic at QoS 0. Each message is decrypted,
     * copied into the lane fields and shown through the slide animation. It returns without action
     * if there is no client or no live connection.
     */
    public void subscribeToTopic() {
        // onPause may have released the client before a delayed call from setupMQTT arrives.
        if (mqttAndroidClient == null)
            return;
        if (mqttAndroidClient.isConnected() == true) {
            try {
                DisconnectedBufferOptions disconnectedBufferOptions = new DisconnectedBufferOptions();
                disconnectedBufferOptions.setBufferEnabled(true);
                // While the connection is down, up to 1500 outgoing messages are held in memory
                // only, and older entries are not dropped to make room.
                disconnectedBufferOptions.setBufferSize(1500);
                disconnectedBufferOptions.setPersistBuffer(false);
                disconnectedBufferOptions.setDeleteOldestMessages(false);
                mqttAndroidClient.setBufferOpts(disconnectedBufferOptions);
                // This call only logs the subscription result; the message handling is attached by
                // the listener subscription that follows.
                mqttAndroidClient.subscribe(subscriptionTopic, 0, null, new IMqttActionListener() {
                    @Override
                    public void onSuccess(IMqttToken asyncActionToken) {
                        Log.e("MQTT:", "Subscription Success");
                    }

                    @Override
                    public void onFailure(IMqttToken asyncActionToken, Throwable exception) {
                        Log.e("MQTT:", "Subscription failure");
                    }
                });
                mqttAndroidClient.subscribe(subscriptionTopic, 0, new IMqttMessageListener() {
                    @Override
                    public void messageArrived(String topic, MqttMessage message) throws Exception {
                        // message Arrived
                        JSONObject messageObject = new JSONObject(message.toString());
                        // Message payloads use the same wrapper as the HTTP responses: a "json"
                        // field decrypted with the key current when the message arrives.
                        String message_decrypt = AESUtils.decrypt(messageObject.getString("json"), globalVars.getEncryptionKey());
                        JSONObject json = new JSONObject(message_decrypt);
                        // Key names here differ from RetrieveLastRace's (leftCarId versus
                        // carNumberLeft), but they fill the same fields that showLastRaceData
                        // formats.
                        raceDate = json.getString("raceDate");
                        left18ET = json.getString("left18ET");
                        leftEntry = json.getString("leftCarId");
                        leftTree = json.getString("lefttree");
                        leftDialin = json.getString("leftDialin");
                        leftReaction = json.getString("leftReaction");
                        left60ET = json.getString("left60Foot");
                        left330ET = json.getString("left330Foot");
                        left18MPH = json.getString("left18MPH");
                        left14MPH = json.getString("left14MPH");
                        left14ET = json.getString("left14ET");
                        left1000ET = json.getString("left1000FT");
                        leftDiff = json.getString("leftDiff");
                        winner = json.getString("WINNER");
                        right18ET = json.getString("right18ET");
                        rightEntry = json.getString("rightCarId");
                        rightTree = json.getString("righttree");
                        rightDialin = json.getString("rightDialin");
                        rightReaction = json.getString("rightReaction");
                        right60ET = json.getString("right60Foot");
                        right330ET = json.getString("right330Foot");
                        right18MPH = json.getString("right18MPH");
                        right14MPH = json.getString("right14MPH");
                        right14ET = json.getString("right14ET");
                        right1000ET = json.getString("right1000FT");
                        rightDiff = json.getString("rightDiff");
                        // Fields are written on the listener's thread and the animation is posted
                        // to the UI thread; SwipeUpSlip then reads them when its exit animation
                        // ends.
                        MainActivity.this.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                SwipeUpSlip();
                            }
                        });
                    }
                });
            } catch (MqttException ex) {
                ex.printStackTrace();
            }
        }
    }

    /**
     * Reached only from the delayed runnable in remoteNotifications after a token has been
     * received.
     */
    void postAndroidRegistration() {
        new PostDeviceToken().execute();
    }

    /**
     * An empty override keeps the back key from finishing this activity, so the timer and MQTT
     * client are not torn down through back navigation.
     */
    @Override
    public void onBackPressed() {
        // DO nothing
    }

    /**
     * POSTs a JSON body with the broker user name, password and device token to the registration
     * URL taken from the decrypted bundle. It returns the HTTP status code as text.
     */
    class PostDeviceToken extends AsyncTask<Void, Void, String> {
        private Exception exception;

        protected void onPreExecute() {
        }

        /**
         * If registerAndroidUrl is still empty when this runs, new URL throws and the catch shows
         * the network-error toast.
         */
        protected String doInBackground(Void... v) {
            try {
                URL access_url = new URL(globalVars.registerAndroidUrl);
                HttpURLConnection urlConnection = (HttpURLConnection) access_url.openConnection();
                urlConnection.setConnectTimeout(5000);
                urlConnection.setReadTimeout(10000);
                urlConnection.setRequestMethod("POST"); // here you are telling that it is a POST request, which can be changed into "PUT", "GET", "DELETE" etc.
                urlConnection.setDoOutput(true); // the request carries the JSON below as its body
                urlConnection.setRequestProperty("Content-Type", "application/json"); // here you are setting the `Content-Type` for the data you are sending which is `application/json`
                urlConnection.setRequestProperty("Accept", "application/json"); // here you are setting the `Accept` to tell server, which response will come in `application/json`
                String versionName = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
                urlConnection.setRequestProperty("X-Dynogeeks-Version", versionName);
                // The values are read when the request is built, so empty credentials are sent if
                // secrets have not loaded yet.
                JSONObject jsonObject = new JSONObject();
                try {
                    jsonObject.put("raceusername",mqttUser);
                    jsonObject.put("racepassword",mqttPassword);
                    jsonObject.put("deviceid",globalVars.androidToken);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                OutputStreamWriter wr = new OutputStreamWriter(urlConnection.getOutputStream()); // here you are writing data of `json` to `outputStream` of `urlConnection` to send it to server
                wr.write(jsonObject.toString()); // here you are getting the whole data of `json` in `String`
                wr.flush();
                wr.close();
                // getResponseCode completes the request and reads the status line; any returned
                // code, including an error status, counts as a response.
                return String.valueOf(urlConnection.getResponseCode());
            } catch (Exception e) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        String message = getResources().getString(R.string.Network_Error);
                        Toast.makeText(MainActivity.this, message, Toast.LENGTH_LONG).show();
                    }
                });
                return null;
            }
        }

        /**
         * Only null, which comes from an exception, produces a toast; the status code text is not
         * examined.
         */
        protected void onPostExecute(String response) {
            if (null == response) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        String message = getResources().getString(R.string.Network_Error);
                        Toast.makeText(MainActivity.this, message, Toast.LENGTH_LONG).show();
                    }
                });
                return;
            }
        }
    }
}
