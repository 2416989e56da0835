/*
 * Fetches a weather reading from the server in the background, decrypts it and slides a slip
 * showing the values up from the bottom of the screen. onCreate hides the slip and starts
 * RetrieveWeather. Its doInBackground shows a progress dialog on the UI thread and downloads the
 * response body. Its onPostExecute decrypts that body, stores each reading in a string field,
 * dismisses the dialog and calls SwipeUpSlip. SwipeUpSlip moves the slip off screen, fills it
 * through showWeatherData and then animates it into place. Download and parse failures dismiss the
 * dialog and show the network error toast.
 */
package com.dalribex.dragbsl;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.app.ProgressDialog;
import android.content.pm.ActivityInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.DecimalFormat;
import java.text.NumberFormat;

import org.json.JSONArray;
import org.json.JSONObject;

public class WeatherActivity extends AppCompatActivity {

    /**
     * Created on the UI thread inside doInBackground and dismissed by whichever path ends the
     * fetch, so every dismiss runs after it has been shown.
     */
    ProgressDialog progress;
    /**
     * The readings are kept as the server's strings until showWeatherData parses and reformats
     * them in place.
     */
    String dew_point = "";
    String elevation = "";
    String outsideTemperature = "";
    String pressure_in = "";
    String pressure_mb = "";
    String relative_humidity = "";
    String density_altitude = "";
    /**
     * Seconds since the epoch of the server's last update, compared with the clock in
     * showWeatherData.
     */
    long weatherEpochDate = 0;
    Globals globalVars;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        setContentView(R.layout.activity_weather);

        // The application object supplies the footer text, the weather URL and the decryption key
        // used below.
        globalVars = (Globals) getApplication();

        // INVISIBLE rather than GONE keeps the slip laid out, so SwipeUpSlip can read its real
        // height before it is shown.
        findViewById(R.id.weatherslip).setVisibility(View.INVISIBLE);

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                ((TextView) findViewById(R.id.weatherfooternote)).setText(globalVars.footerNote);
            }
        });

        RetrieveWeather task = new RetrieveWeather();
        task.execute();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    public void showWeatherData()
    {
        // Only whole minutes are shown: if the reading is 650 seconds old, integer division gives
        // 10, shown as "(10 minutes passées)".
        long nowEpochSeconds = System.currentTimeMillis() / 1000; //First convert it to seconds
        long diff = (int)(nowEpochSeconds - weatherEpochDate);
        int weatherUpdateInMinutes = (int)diff / 60;

        ((TextView) findViewById(R.id.weatherdate)).setText(String.format("(%d minutes passées)", weatherUpdateInMinutes));

        // A comma decimal separator is turned into a dot so Double.valueOf can parse it. For
        // example, "21,74" becomes 21.74 and is shown as 21.7 with the default locale's separator.
        // Text that is still not a number throws NumberFormatException, which SwipeUpSlip catches.
        outsideTemperature = outsideTemperature.replace(",", ".");
        Double temperatureDouble = Double.valueOf(outsideTemperature);
        outsideTemperature = new DecimalFormat("0.0").format(temperatureDouble);
        ((TextView) findViewById(R.id.temperature)).setText(outsideTemperature + "°");

        pressure_in = pressure_in.replace(",", ".");
        // The inches value is rounded to two decimals and shown in the pressure view.
        Double pressure = Double.valueOf(pressure_in);

        pressure_in = new DecimalFormat("0.00").format(pressure);
        ((TextView) findViewById(R.id.pressure_mb)).setText(pressure_in);

        relative_humidity = relative_humidity.replace(",", ".");
        Double relative_humidityDouble = Double.valueOf(relative_humidity);
        relative_humidity = new DecimalFormat("0").format(relative_humidityDouble);
        ((TextView) findViewById(R.id.humidity)).setText(relative_humidity + " %");

        dew_point = dew_point.replace(",", ".");
        Double dewPointDouble = Double.valueOf(dew_point);
        dew_point = new DecimalFormat("0.0").format(dewPointDouble);
        ((TextView) findViewById(R.id.dewpoint)).setText(dew_point + "°");

        // Unlike the other readings, this one gets no comma replacement. It is rounded to a whole
        // number with locale grouping, so 1234.6 shows as "1,235 ft" in an English locale.
        Double density_altitudeD = Double.valueOf(density_altitude);
        NumberFormat formatter = DecimalFormat.getInstance();
        formatter.setMaximumFractionDigits(0);
        String valueString =  formatter.format(density_altitudeD);
        ((TextView) findViewById(R.id.altimeter)).setText(valueString + " ft");

    }

    public void SwipeUpSlip(){
        //Intro animation
        final LinearLayout slipLayout = (LinearLayout) findViewById(R.id.weatherslip) ;

        // Over 10 ms the slip is pushed up by its own height plus 100 px, which puts it out of
        // sight. The onAnimationEnd listener below then does the real work.
        ValueAnimator slipAnimator = ValueAnimator.ofFloat(0, -(slipLayout.getHeight() + 100));
        slipAnimator.setInterpolator(new AccelerateDecelerateInterpolator());
        slipAnimator.setDuration(10);

        slipAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                float value = (float) animation.getAnimatedValue();
                slipLayout.setTranslationY(value);

            }
        });
        slipAnimator.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animator) {

            }
            @Override
            public void onAnimationEnd(Animator animator) {

                // The views are filled before the slip becomes visible, so it never shows
                // placeholder text. A reading that is not a number gives the network error, and the
                // slip stays hidden, as for a missing one.
                try {
                    showWeatherData();
                } catch (NumberFormatException e) {
                    String networkError = getResources().getString(R.string.Network_Error);
                    Toast.makeText(WeatherActivity.this, networkError, Toast.LENGTH_LONG).show();
                    return;
                }
                slipLayout.setVisibility(View.VISIBLE);

                DisplayMetrics dm = new DisplayMetrics();
                getWindowManager().getDefaultDisplay().getMetrics(dm);
                // The full display height is used as the start offset, so the slip enters from
                // below the bottom edge and settles at its laid-out position over 500 ms.
                int height = dm.heightPixels;

                ValueAnimator slipAnimator = ValueAnimator.ofFloat(height, 0);
                slipAnimator.setInterpolator(new AccelerateDecelerateInterpolator());
                slipAnimator.setDuration(500);

                slipAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                    @Override
                    public void onAnimationUpdate(ValueAnimator animation) {
                        float value = (float) animation.getAnimatedValue();
                        slipLayout.setTranslationY(value);
                    }
                });
                slipAnimator.start();
            }

            @Override
            public void onAnimationCancel(Animator animator) {

            }

            @Override
            public void onAnimationRepeat(Animator animator) {

            }
        });
        slipAnimator.start();
    }

    class RetrieveWeather extends AsyncTask<Void, Void, String> {

        private Exception exception;

        protected void onPreExecute() {

        }

        /**
         * Runs on a worker thread. It returns the raw body, or null after any exception, and
         * onPostExecute checks for null.
         */
        protected String doInBackground(Void... urls) {

            try {

                // Dialogs must be created on the UI thread, so the dialog is posted there before
                // the network call starts.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        progress=new ProgressDialog(WeatherActivity.this);
                        progress.setTitle(getResources().getString(R.string.loading));
                        progress.setMessage(getResources().getString(R.string.wait));
                        progress.setCancelable(false); // disable dismiss by tapping outside of the dialog
                        progress.show();
                    }
                });

                URL url = new URL(globalVars.weatherUrl);
                HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
                // A connect time over 5 s or a read time over 10 s throws, which lands in the
                // catch below and gives a null result.
                urlConnection.setConnectTimeout(5000);
                urlConnection.setReadTimeout(10000);
                // getPackageInfo can throw NameNotFoundException, and that is also handled by the
                // outer catch.
                urlConnection.setRequestProperty("X-Dynogeeks-Version", getPackageManager().getPackageInfo(getPackageName(), 0).versionName);
                urlConnection.setRequestProperty("Accept","application/json");

                try {

                    // A non-success HTTP status makes getInputStream throw IOException, so only a
                    // successful body is read. The lines are rejoined with "\n".
                    BufferedReader in = new BufferedReader(new InputStreamReader(urlConnection.getInputStream()));
                    StringBuilder response = new StringBuilder();
                    String line;

                    while ((line = in.readLine()) != null) {
                        response.append(line).append("\n");
                    }

                    in.close();
                    return response.toString();

                } finally{
                    // Disconnects on both success and failure, before any exception reaches the
                    // outer catch.
                    urlConnection.disconnect();
                }

            } catch(Exception e) {

                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        progress.dismiss();

                        //Network error
                        String networkError = getResources().getString(R.string.Network_Error);
                        Toast.makeText(WeatherActivity.this, networkError, Toast.LENGTH_LONG).show();
                    }
                });

                return null;
            }

        }

        /**
         * Runs on the main thread with the value doInBackground returned.
         */
        protected void onPostExecute(String response) {
            if(response == null) {

                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        progress.dismiss();

                        //Network error
                        String networkError = getResources().getString(R.string.Network_Error);
                        Toast.makeText(WeatherActivity.this, networkError, Toast.LENGTH_LONG).show();
                    }
                });

                return;
            }

            try {
                // The body must be an object whose "json" string decrypts to a JSON array. Its
                // first element holds every reading as a string, and any missing key, decrypt
                // error or bad "updateDate" throws into the catch below.
                JSONObject jsonObject = new JSONObject(response);
                String encryptedJSON = jsonObject.getString("json");
                String jsonData = AESUtils.decrypt(encryptedJSON, globalVars.getEncryptionKey());

                jsonObject = new JSONArray(jsonData).getJSONObject(0);

                dew_point = jsonObject.getString("dewPoint");
                elevation = jsonObject.getString("elevation");
                outsideTemperature = jsonObject.getString("temperature");
                pressure_in = jsonObject.getString("pressure_in");
                pressure_mb = jsonObject.getString("pressure_mb");
                relative_humidity = jsonObject.getString("relativeHumidity");
                // The update time is parsed as an int number of seconds, so a value with a
                // fraction throws NumberFormatException here.
                weatherEpochDate = Integer.valueOf(jsonObject.getString("updateDate"));
                density_altitude =  jsonObject.getString("densityAltitude");

                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        progress.dismiss();

                        // The slip is shown only after the dialog is gone and all fields are
                        // assigned, because showWeatherData reads them.
                        SwipeUpSlip();
                    }
                });

            }catch(Exception e) {

                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        progress.dismiss();

                        //Network error
                        String networkError = getResources().getString(R.string.Network_Error);
                        Toast.makeText(WeatherActivity.this, networkError, Toast.LENGTH_LONG).show();
                    }
                });

            }

        }
    }
}
