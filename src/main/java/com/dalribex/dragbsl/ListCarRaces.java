/*
 * Shows one car's race time slips, fetched from a server, one slip at a time on a sheet the user
 * swipes through. It also lets the user gather chosen slips into a bracket list, which is saved in
 * shared preferences and handed to a chart screen. onCreate reads the car number from the
 * launching intent, starts the background fetch and restores the saved bracket list. The fetch
 * decrypts the response, fills allRaces keyed by position and renders the first slip. Vertical
 * swipes move currentRaceIndex and re-render through showRace, a double tap fetches again, and
 * horizontal swipes slide a pull tab at the sheet's right. The toolbar buttons and the sheet
 * colours are set by setviewInChart or setviewNormal, depending on whether the shown race's
 * raceDate is a key in chartRaces.
 */
package com.dalribex.dragbsl;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.Display;
import android.view.GestureDetector;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.lang.reflect.Type;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class ListCarRaces extends AppCompatActivity {

    /**
     * Application object cast to Globals; it supplies the footer text, the race endpoint prefix
     * and the decryption key.
     */
    Globals globalVars;

    /**
     * The four toolbar buttons start disabled at 60% alpha and are switched only through
     * setviewInChart and setviewNormal.
     */
    public ImageButton addTimeSheetButton;
    public ImageButton deleteTimeSheetButton;
    public ImageButton deleteAllTimeSheetButton;
    public ImageButton showBracketChartButton;
    public LinearLayout timeSheetTop;

    /**
     * Pull tab at the right of the sheet; its size and resting x are computed once, after the
     * first layout pass.
     */
    public LinearLayout pullTabView;
    public LinearLayout carracesBackground;
    /**
     * Measured height of the pull tab; the tab width is derived from it as one third.
     */
    public int pullTabHeight;
    public int pullTabWidth;
    /**
     * Horizontal margin between the screen edge and the sheet, used both to place the tab and as
     * the slide distance in the swipe handlers.
     */
    public int pullTabPosition;

    /**
     * Fetched races keyed by their position in the server response as a decimal string ("0", "1",
     * ...), so the current slip is looked up with String.valueOf(currentRaceIndex).
     */
    HashMap<String, SingleCarRace> allRaces = new HashMap<String, SingleCarRace>();
    /**
     * Bracket list keyed by raceDate, so a race can be in it only once; saveBracketRaces persists
     * it after each change.
     */
    HashMap<String, SingleCarRace> chartRaces = new HashMap<String, SingleCarRace>();
    /**
     * Position of the shown slip in allRaces; swipes keep it within 0 and totalRaces - 1, and each
     * completed fetch resets it to 0.
     */
    int currentRaceIndex = 0;
    /**
     * Count of races from the last successful fetch, the upper bound for swipeDown.
     */
    int totalRaces = 0;

    private GestureDetector mDetector;

    /**
     * Car number from the "CARNUMBER" intent extra; it is appended to the endpoint URL and passed
     * on to the chart screen.
     */
    private String carNumberString;
    TextView raceCarNumberTextView;

    private double y1 = 0;
    private double y2 = 0;

    private long doubleTap1 = 0;
    private long doubleTap2 = 0;

    private boolean loadingData = false;

    /**
     * Loading dialog created on the UI thread when a fetch starts and dismissed when the fetch
     * ends, on both success and error.
     */
    ProgressDialog progress;

    /**
     * Holds the result of loadBracketRaces, which is null when nothing usable was stored.
     */
    HashMap<String, SingleCarRace> tempRaces;

    private View myView;

    /**
     * Sets up the screen in a fixed order: the fetch starts first, the saved bracket list is
     * restored, then gestures, pull tab layout and buttons are wired. The fetch's results reach
     * the UI only in onPostExecute, after this method has returned.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Locks the screen to portrait, so the sizes measured for the pull tab and the swipe
        // distances stay valid.
        setRequestedOrientation (ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        setContentView(R.layout.activity_list_car_races);

        globalVars = (Globals)getApplication();

        Intent intent = getIntent();
        // May be null if the extra is missing; it is then concatenated into the URL as the text
        // "null".
        carNumberString = intent.getStringExtra("CARNUMBER");

        // Runs asynchronously; allRaces stays empty until the response is parsed.
        loadRaceSingleCars();

        // chartRaces is replaced by the stored map when one exists, and otherwise stays the empty
        // map created with the field.
        chartRaces.clear();
        tempRaces = loadBracketRaces();
        if (tempRaces != null) {
            chartRaces = tempRaces;
        }

        timeSheetTop = (LinearLayout) findViewById(R.id.timesheettop);

        // RUN THE FOOTER NOTE
        this.runOnUiThread(new Runnable() {
            public void run() {
                TextView footerTextView = (TextView) findViewById(R.id.listcarfooternote);
                footerTextView.setText(globalVars.footerNote);
            }
        });

        carracesBackground = (LinearLayout)findViewById(R.id.timesheet);
        // Vertical swipes page through races, horizontal swipes move the pull tab, and a double
        // tap fetches the list again while playing a slide-out and slide-in of the sheet.
        carracesBackground.setOnTouchListener(new OnSwipeTouchListener(ListCarRaces.this)
        {
            public void onSwipeTop() {
                swipeUp();
            }
            public void onSwipeRight() {
                swipeRight();
            }
            public void onSwipeLeft() {
                swipeLeft();
            }
            public void onSwipeBottom() {
                swipeDown();
            }
            public void onDoubleTapDetected() {
                // The fetch is asynchronous, so when the slide-out ends this handler shows
                // whatever race currentRaceIndex points to at that moment; the fetch shows race
                // "0" itself once its data arrives.
                loadRaceSingleCars();

                // The background width plus 100 px, so the sheet slides fully past the right
                // edge. For example, a width of 1080 travels 1180 px.
                final float width = carracesBackground.getWidth() + 100;

                // Slides the sheet right over 400 ms by changing translationX; the listener below
                // swaps the content once the sheet is off screen.
                ValueAnimator animator = ValueAnimator.ofFloat(0, width);
                animator.setInterpolator(new AccelerateDecelerateInterpolator());
                animator.setDuration(400);
                animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                    @Override
                    public void onAnimationUpdate(ValueAnimator animation) {
                        float animatedValue = (float)animation.getAnimatedValue();
                        carracesBackground.setTranslationX(animatedValue);
                    }
                });
                animator.addListener(new Animator.AnimatorListener() {
                    @Override
                    public void onAnimationStart(Animator animation) {
                    }
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        // May be null if allRaces is still empty, and showRace ignores null.
                        SingleCarRace thisrace = allRaces.get(String.valueOf(currentRaceIndex));
                        showRace(thisrace);

                        // The slide-in starts at -width, the mirror of where the slide-out ended,
                        // so the sheet enters from the opposite side.
                        ValueAnimator animator = ValueAnimator.ofFloat(-width, 0);
                        animator.setInterpolator(new AccelerateDecelerateInterpolator());
                        animator.setDuration(400);
                        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                            @Override
                            public void onAnimationUpdate(ValueAnimator animation) {
                                float animatedValue = (float)animation.getAnimatedValue();
                                carracesBackground.setTranslationX(animatedValue);

                            }
                        });
                        animator.start();
                    }
                    @Override
                    public void onAnimationCancel(Animator animation) {

                    }
                    @Override
                    public void onAnimationRepeat(Animator animation) {

                    }
                });
                animator.start();
            }
        });

        // The tab's size depends on measured dimensions, which exist only after layout, so sizing
        // and placement wait for a global layout callback.
        pullTabView = (LinearLayout)findViewById(R.id.pulltabview);
        ViewTreeObserver viewTreeObserver = pullTabView.getViewTreeObserver();
        viewTreeObserver.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {

                // The listener removes itself on its first call, so the tab is sized and placed
                // once; otherwise the setLayoutParams below would trigger another layout and
                // another call.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                    pullTabView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                } else {
                    pullTabView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                }
                // Width measured before the tab is resized; the placement below uses the
                // difference between it and the new width.
                final int desiredPixelWidth  = pullTabView.getMeasuredWidth();
                pullTabHeight = pullTabView.getMeasuredHeight();

                // Integer division: a measured height of 300 px gives a width of 100 px, and a
                // height of 301 px still gives 100 px.
                pullTabWidth = (pullTabHeight / 3);
                pullTabView.setLayoutParams(new LinearLayout.LayoutParams(
                        pullTabWidth, pullTabHeight));

                Log.e("OSW", "Width: " + pullTabWidth + ", Height: " + pullTabHeight);

                //set the position of the pull tab match to the top container
                Display display = getWindowManager().getDefaultDisplay();
                Point size = new Point();
                display.getSize(size);

                // Read inside the same layout callback, so the sheet header is measured too.
                int desiredPixelWidthTimeSheet = timeSheetTop.getWidth();

                // The sheet is centred, so this is the margin on each side: screen 1080 px, header
                // 1000 px gives (1080 - 1000) / 2 = 40 px.
                pullTabPosition = (size.x - desiredPixelWidthTimeSheet) / 2;
                // Puts the tab's left edge at the sheet's right edge, corrected by the width
                // change: with margin 40, header 1000, new width 100 and measured width 100, x =
                // 40 + 1000 + 0 = 1040.
                pullTabView.setX((pullTabPosition + desiredPixelWidthTimeSheet) + (pullTabWidth - desiredPixelWidth));

            }
        });

        addTimeSheetButton = (ImageButton)findViewById(R.id.addbutton);
        deleteTimeSheetButton = (ImageButton)findViewById(R.id.deletebutton);
        deleteAllTimeSheetButton = (ImageButton)findViewById(R.id.deleteallbutton);
        showBracketChartButton = (ImageButton)findViewById(R.id.chartbutton);

        // All buttons start disabled and dimmed; the first render after the fetch enables the ones
        // that apply through setviewNormal or setviewInChart.
        addTimeSheetButton.setEnabled(false);
        deleteTimeSheetButton.setEnabled(false);
        deleteAllTimeSheetButton.setEnabled(false);
        showBracketChartButton.setEnabled(false);

        addTimeSheetButton.setAlpha(.6f);
        deleteTimeSheetButton.setAlpha(.6f);
        deleteAllTimeSheetButton.setAlpha(.6f);
        showBracketChartButton.setAlpha(.6f);

        // Adds the shown race to the bracket list under its raceDate, switches the view to the
        // in-bracket look and persists the list. Adding a race that is already there replaces the
        // stored entry.
        addTimeSheetButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // Guards against taps before any race is loaded.
                if (allRaces.size() > 0) {
                    SingleCarRace thisrace = allRaces.get(String.valueOf(currentRaceIndex));

                    chartRaces.put(thisrace.raceDate, thisrace);

                    setviewInChart();
                    saveBracketRaces();
                }

            }
        });
        // Removes the shown race from the bracket list by its raceDate and persists the change;
        // removing a raceDate that is not present leaves the map unchanged.
        deleteTimeSheetButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // Unlike the add handler, this lookup is not guarded by a size check.
                SingleCarRace thisrace = allRaces.get(String.valueOf(currentRaceIndex));

                chartRaces.remove(thisrace.raceDate);

                setviewNormal();
                saveBracketRaces();
            }
        });
        // Clearing everything goes through a confirmation dialog; the actual clear happens in its
        // Yes handler.
        deleteAllTimeSheetButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                askDeleteAll();

            }
        });
        // Opens the chart screen with the bracket list only when it holds at least two races; with
        // one race the user gets a dialog instead.
        showBracketChartButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {


                if (chartRaces.size() > 1) {
                    Intent intent = new Intent(getApplicationContext(), BracketCharts.class);

                    // The map is wrapped in MapWrapper before serialising, so the extra carries a
                    // JSON object with the map under the field name myMap, not the bare map.
                    Gson gson = new Gson();
                    MapWrapper wrap = new MapWrapper();

                    wrap.setMyMap(chartRaces);
                    String json = gson.toJson(wrap);

                    intent.putExtra("raceData", json);
                    // The car number is passed along with the races under the same extra key this
                    // screen reads.
                    intent.putExtra("CARNUMBER", carNumberString);

                    startActivity(intent);
                } else {
                    needMinimumRaces();
                }


            }
        });

    }

    /**
     * Serialises the whole chartRaces map to JSON and stores it under "bracketTimeSlips" in the
     * default shared preferences, overwriting the previous value.
     */
    public void saveBracketRaces() {
        SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(this);
        SharedPreferences.Editor editor = sharedPrefs.edit();
        Gson gson = new Gson();
        String json = gson.toJson(chartRaces);
        editor.putString("bracketTimeSlips", json);
        // apply() commits to the in-memory preferences at once and writes to disk in the
        // background, so the click handlers do not block on storage.
        editor.apply();
    }

    /**
     * Reads back the map that saveBracketRaces wrote. The caller in onCreate treats a null result
     * as no saved list.
     */
    public HashMap<String, SingleCarRace> loadBracketRaces() {
        SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(this);

        Gson gson = new Gson();
        // Defaults to an empty string when the key has never been written.
        String json = sharedPrefs.getString("bracketTimeSlips", "");

        // A TypeToken carries the generic HashMap<String, SingleCarRace> type through erasure, so
        // Gson builds SingleCarRace values and not plain maps.
        Type type = new TypeToken<HashMap<String, SingleCarRace>>() {}.getType();

        return gson.fromJson(json, type);
    }

    /**
     * Modal dialog shown when the chart button is pressed with fewer than two races in the bracket
     * list; it has only a dismiss button.
     */
    public void needMinimumRaces() {

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("RacingSlips");
        builder.setMessage("You need to add a minimum of 2 races before showing the ET vs DA charts.")
                .setCancelable(false)
                .setNegativeButton("Ok", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                });

        AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * Holder that makes the serialised chart extra a JSON object with one field, myMap, containing
     * the bracket map.
     */
    public class MapWrapper {
        private HashMap<String, SingleCarRace> myMap;

        public void setMyMap(HashMap<String, SingleCarRace> map) {
            myMap = map;
        }
        public HashMap<String, SingleCarRace> getMyMap() {
            return myMap;
        }
    }

    /**
     * Asks for confirmation; only Yes clears chartRaces, refreshes the buttons and persists the
     * now-empty list, while No just closes the dialog.
     */
    public void askDeleteAll() {

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Race SMP");
        builder.setMessage("Do you really want to remove all time slips from memory?")
                .setCancelable(false)
                .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {

                        chartRaces.clear();
                        // With chartRaces empty, setviewNormal dims the chart and delete-all
                        // buttons and enables add only if races are loaded.
                        setviewNormal();
                        saveBracketRaces();
                    }
                })
                .setNegativeButton("No", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                });

        AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * State for a race that is already in the bracket list: remove, remove-all and chart become
     * usable, add is disabled, and the header switches to yellow backgrounds with dark title text.
     */
    public void setviewInChart() {
        deleteTimeSheetButton.setAlpha(1.0f);
        deleteTimeSheetButton.setEnabled(true);
        deleteAllTimeSheetButton.setAlpha(1.0f);
        deleteAllTimeSheetButton.setEnabled(true);
        showBracketChartButton.setAlpha(1.0f);
        showBracketChartButton.setEnabled(true);
        addTimeSheetButton.setAlpha(.6f);
        addTimeSheetButton.setEnabled(false);

        // getDrawable(int) on the activity exists from Lollipop; older versions go through
        // Resources.getDrawable.
        LinearLayout sw = (LinearLayout) findViewById(R.id.roundedTop);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            timeSheetTop.setBackground(getDrawable(R.drawable.roundedtopyellowview));
            sw.setBackground(getDrawable(R.drawable.roundedtopyellowwhiteview));
        } else {
            timeSheetTop.setBackground(getResources().getDrawable(R.drawable.roundedtopyellowview));
            sw.setBackground(getResources().getDrawable(R.drawable.roundedtopyellowwhiteview));
        }
        TextView racetitle = (TextView)findViewById(R.id.last_race_date1);
        racetitle.setTextColor(Color.argb(255, 17, 17, 17));
    }

    /**
     * State for a race that is not in the bracket list: remove is disabled, chart and remove-all
     * depend on the bracket list being non-empty, add depends on any race being loaded, and the
     * header returns to dark with white title text.
     */
    public void setviewNormal() {

        deleteTimeSheetButton.setAlpha(0.6f);
        deleteTimeSheetButton.setEnabled(false);

        // The chart button is enabled here with one bracket race; the two-race minimum is enforced
        // in its click handler.
        if (chartRaces.size() > 0) {
            showBracketChartButton.setAlpha(1.0f);
            showBracketChartButton.setEnabled(true);
            deleteAllTimeSheetButton.setAlpha(1.0f);
            deleteAllTimeSheetButton.setEnabled(true);
        } else {
            showBracketChartButton.setAlpha(0.6f);
            showBracketChartButton.setEnabled(false);
            deleteAllTimeSheetButton.setAlpha(0.6f);
            deleteAllTimeSheetButton.setEnabled(false);
        }

        if (allRaces.size() > 0) {
            addTimeSheetButton.setAlpha(1.0f);
            addTimeSheetButton.setEnabled(true);
        } else {
            addTimeSheetButton.setAlpha(.6f);
            addTimeSheetButton.setEnabled(false);
        }

        // Same version split as in setviewInChart, restoring the dark header drawables.
        LinearLayout sw = (LinearLayout) findViewById(R.id.roundedTop);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            timeSheetTop.setBackground(getDrawable(R.drawable.roundeddarktop));
            sw.setBackground(getDrawable(R.drawable.roundedwhitetop));
        } else {
            timeSheetTop.setBackground(getResources().getDrawable(R.drawable.roundeddarktop));
            sw.setBackground(getResources().getDrawable(R.drawable.roundedwhitetop));
        }

        // White title text for the dark header; setviewInChart sets it dark for the yellow one.
        TextView racetitle = (TextView)findViewById(R.id.last_race_date1);
        racetitle.setTextColor(Color.argb(255, 255, 255, 255));
    }

    /**
     * Only calls through; the data is fetched in onCreate and on double tap, not on resume.
     */
    @Override
    public void onResume() {  // After a pause OR at startup
        super.onResume();
    }

    /*
    Verifies if one of the Facebook packages is installed on this device.
     */

    private boolean isFacebookSDKInstalled() {
        // Returns true as soon as one of the four listed package names is installed, checking them
        // in this order, and false when none is.
        if (isPackageInstalled(this, "com.facebook.katana"))
            return true;

        if (isPackageInstalled(this, "com.facebook.orca"))
            return true;

        if (isPackageInstalled(this, "com.example.facebook"))
            return true;

        if (isPackageInstalled(this, "com.facebook.android"))
            return true;

        return false;
    }

    /**
     * Checks a package by asking the package manager for its info; a NameNotFoundException means
     * it is not installed.
     */
    public static boolean isPackageInstalled(Context context, String packageName)
    {
        PackageManager pm = context.getPackageManager();

        try
        {
            // The returned PackageInfo is not used; only whether the call throws matters.
            pm.getPackageInfo(packageName, PackageManager.GET_META_DATA);
        }
        catch (PackageManager.NameNotFoundException e)
        {
            return false;
        }

        return true;
    }

    // Take the screenshot of the view
    private Bitmap takeScreenshot() {
        try {
            View v = findViewById(R.id.mainView);
            Log.e("RS", "Width: " + v.getWidth() + ", Height: " + v.getHeight());
            // Enables the view's drawing cache and builds it so getDrawingCache returns a bitmap
            // of the current content.
            v.setDrawingCacheEnabled(true);
            v.buildDrawingCache(true);
            // The bitmap is created before the cache is switched off on the next line.
            Bitmap b = Bitmap.createBitmap(v.getDrawingCache());
            v.setDrawingCacheEnabled(false);
            return b;
        } catch (Exception e) {
            // Any failure, such as a missing view or an empty cache, yields the bundled
            // placeholder image instead of null.
            return ((BitmapDrawable) getApplicationContext().getResources().getDrawable(R.drawable.noimage)).getBitmap();
        }
    }

    /**
     * Animates the pull tab's translationX from (pullTabWidth - pullTabPosition) back to 0 over
     * 300 ms when the check below passes.
     */
    public void swipeLeft() {

        // getX includes the current translation, so the check sees where the tab is drawn now, not
        // its resting position.
        float currentPullX = pullTabView.getX();
        Display display = getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);

        // Runs only when the distance from the tab's left edge to the screen's right edge is at
        // most the side margin.
        if ((size.x - currentPullX) <= pullTabPosition) {
            // The start value is the same offset swipeRight ends on: pullTabWidth 60 and
            // pullTabPosition 100 give -40 animated to 0.
            ValueAnimator animator = ValueAnimator.ofFloat((pullTabWidth - pullTabPosition), 0);
            animator.setInterpolator(new AccelerateDecelerateInterpolator());
            animator.setDuration(300);
            animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    float animatedValue = (float)animation.getAnimatedValue();
                    pullTabView.setTranslationX(animatedValue);
                }
            });
            animator.start();
        }

    }

    /**
     * Animates the pull tab's translationX from 0 to (pullTabWidth - pullTabPosition) over 300 ms,
     * the reverse of swipeLeft.
     */
    public void swipeRight() {
        // make the view move out to the right

        float currentPullX = pullTabView.getX();
        Display display = getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);

        // Runs only when at least a full tab width remains between the tab's drawn left edge and
        // the screen's right edge.
        if ((size.x - currentPullX) >= pullTabWidth ) {
            ValueAnimator animator = ValueAnimator.ofFloat(0, (pullTabWidth - pullTabPosition));
            animator.setInterpolator(new AccelerateDecelerateInterpolator());
            animator.setDuration(300);
            animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    float animatedValue = (float)animation.getAnimatedValue();
                    pullTabView.setTranslationX(animatedValue);
                }
            });
            animator.start();
        }
    }

    /**
     * Moves to the next race: the sheet slides down out of view, the index advances, the new race
     * is rendered, and the sheet slides back in from above.
     */
    public void swipeDown() {
        // On the last race (or with no races, where totalRaces - 1 is -1) nothing happens.
        if (currentRaceIndex < (totalRaces-1)) {

            // The pull tab is animated along with every page change.
            swipeRight();

            // The extra 100 px moves the sheet fully past the edge: a 1600 px sheet travels 1700
            // px.
            final float height = carracesBackground.getHeight() + 100;

            ValueAnimator animator = ValueAnimator.ofFloat(0, height);
            animator.setInterpolator(new AccelerateDecelerateInterpolator());
            animator.setDuration(300);
            animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    float animatedValue = (float)animation.getAnimatedValue();
                    carracesBackground.setTranslationY(animatedValue);
                }
            });
            animator.addListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animation) {

                }
                @Override
                public void onAnimationEnd(Animator animation) {
                    // The index changes only when the slide-out ends, so the old slip stays
                    // visible during the first half of the animation.
                    currentRaceIndex++;

                    SingleCarRace thisrace = allRaces.get(String.valueOf(currentRaceIndex));
                    showRace(thisrace);

                    // update the buttons depending on whether the race is in the bracket list
                    if (chartRaces.size() > 0) {
                        // Looks the race up in the bracket list by raceDate to choose the button
                        // state. When the bracket list is empty this block is skipped and the
                        // buttons keep their current state.
                        SingleCarRace bracketRace = chartRaces.get(thisrace.raceDate);
                        if (bracketRace != null) {
                            setviewInChart();
                        } else {
                            setviewNormal();
                        }
                    }

                    // Starts at -height, above the screen, so the new slip enters from the
                    // opposite side to where the old one left.
                    ValueAnimator animator = ValueAnimator.ofFloat(-height, 0);
                    animator.setInterpolator(new AccelerateDecelerateInterpolator());
                    animator.setDuration(300);
                    animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                        @Override
                        public void onAnimationUpdate(ValueAnimator animation) {
                            float animatedValue = (float)animation.getAnimatedValue();
                            carracesBackground.setTranslationY(animatedValue);

                        }
                    });
                    animator.start();
                }
                @Override
                public void onAnimationCancel(Animator animation) {

                }
                @Override
                public void onAnimationRepeat(Animator animation) {

                }
            });
            animator.start();
        }

    }

    /**
     * Moves to the previous race, mirroring swipeDown: slide up and out, index back one, render,
     * then slide in from below.
     */
    public void swipeUp() {

        // On the first race nothing happens.
        if (currentRaceIndex > 0) {

            swipeRight();

            final float height = carracesBackground.getHeight() + 100;

            ValueAnimator animator = ValueAnimator.ofFloat(0, -height);
            animator.setInterpolator(new AccelerateDecelerateInterpolator());
            animator.setDuration(300);
            animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    float animatedValue = (float)animation.getAnimatedValue();
                    carracesBackground.setTranslationY(animatedValue);

                }
            });
            animator.addListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animation) {
                }
                @Override
                public void onAnimationEnd(Animator animation) {
                    // The index is decremented only once the slide-out has ended.
                    currentRaceIndex--;


                    SingleCarRace thisrace = allRaces.get(String.valueOf(currentRaceIndex));
                    showRace(thisrace);

                    // update the buttons depending on whether the race is in the bracket list
                    if (chartRaces.size() > 0) {
                        SingleCarRace bracketRace = chartRaces.get(thisrace.raceDate);
                        if (bracketRace != null) {
                            setviewInChart();
                        } else {
                            setviewNormal();
                        }
                    }

                    // Enters from +height, below the screen, opposite to the upward exit.
                    ValueAnimator animator = ValueAnimator.ofFloat(height, 0);
                    animator.setInterpolator(new AccelerateDecelerateInterpolator());
                    animator.setDuration(300);
                    animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                        @Override
                        public void onAnimationUpdate(ValueAnimator animation) {
                            float animatedValue = (float)animation.getAnimatedValue();
                            carracesBackground.setTranslationY(animatedValue);

                        }
                    });
                    animator.start();
                }
                @Override
                public void onAnimationCancel(Animator animation) {

                }
                @Override
                public void onAnimationRepeat(Animator animation) {

                }
            });
            animator.start();
        }

    }

    /**
     * Only calls through to the default back behaviour, which finishes the activity.
     */
    public void onBackPressed () {

        super.onBackPressed();

    }

    /**
     * Starts a new RetrieveFeedTask each time it is called. Each task opens its own progress
     * dialog, and a completed fetch resets the view to race "0".
     */
    public void loadRaceSingleCars() {

        new RetrieveFeedTask().execute();


    }
    /**
     * Normalises each numeric field of the race in place and then fills the slip's text views.
     * Values are stored back into the SingleCarRace, so later renders of the same object parse
     * already formatted text. A null race does nothing.
     */
    public void showRace(SingleCarRace race) {

        if (race != null) {
            // fix for comma numbers
            // DIAL IN
            race.dialInLeft = race.dialInLeft.replace(",", ".");
            // A decimal comma becomes a dot so Double.valueOf can parse it, for example "10,5"
            // becomes "10.5". The value is then formatted with two decimals, giving "10.50".
            race.dialInRight = race.dialInRight.replace(",", ".");

            // Double.valueOf throws on an empty or non-numeric string. The 1000 ft and diff fields
            // guard against this below, but this one does not.
            Double tmpdialin = Double.valueOf(race.dialInLeft);
            DecimalFormat df = new DecimalFormat("0.00");
            race.dialInLeft = df.format(tmpdialin);

            Double tmpDialinRight = Double.valueOf(race.dialInRight);
            DecimalFormat dfdialinright = new DecimalFormat("0.00");
            race.dialInRight = dfdialinright.format(tmpDialinRight);

            // 660MPH
            race.mph660Left = race.mph660Left.replace(",", ".");
            race.mph660Right = race.mph660Right.replace(",", ".");
            Double tmpmph660 = Double.valueOf(race.mph660Left);
            Double tmpmph660right = Double.valueOf(race.mph660Right);
            DecimalFormat dfmph660 = new DecimalFormat("0.00");
            race.mph660Left = dfmph660.format(tmpmph660);
            race.mph660Right = dfmph660.format(tmpmph660right);

            // 1320MPH
            race.mph1320Left = race.mph1320Left.replace(",", ".");
            race.mph1320Right = race.mph1320Right.replace(",", ".");
            Double tmpmph1320 = Double.valueOf(race.mph1320Left);
            Double tmpmph1320right = Double.valueOf(race.mph1320Right);
            DecimalFormat dfmph1320 = new DecimalFormat("0.00");
            race.mph1320Left = dfmph1320.format(tmpmph1320);
            race.mph1320Right = dfmph1320.format(tmpmph1320right);

            // REACTION TIME
            race.reactionLeft = race.reactionLeft.replace(",", ".");
            race.reactionRight = race.reactionRight.replace(",", ".");
            // Reaction, 60, 330, 660, 1000 and 1320 ft times use three decimals: "0.5" becomes
            // "0.500".
            Double tmpreaction = Double.valueOf(race.reactionLeft);
            DecimalFormat df3 = new DecimalFormat("0.000");
            race.reactionLeft = df3.format(tmpreaction);

            Double tmpreactionright = Double.valueOf(race.reactionRight);
            DecimalFormat df5 = new DecimalFormat("0.000");
            race.reactionRight = df5.format(tmpreactionright);

            // 60 FOOT
            race.feet60Left = race.feet60Left.replace(",", ".");
            race.feet60Right = race.feet60Right.replace(",", ".");
            Double tmp60feet = Double.valueOf(race.feet60Left);
            DecimalFormat df6 = new DecimalFormat("0.000");
            race.feet60Left = df6.format(tmp60feet);

            Double tmp60feetright = Double.valueOf(race.feet60Right);
            DecimalFormat df7 = new DecimalFormat("0.000");
            race.feet60Right = df7.format(tmp60feetright);

            // 330 FOOT

            race.feet330Left = race.feet330Left.replace(",", ".");
            race.feet330Right = race.feet330Right.replace(",", ".");
            Double tmp330feet = Double.valueOf(race.feet330Left);
            DecimalFormat df8 = new DecimalFormat("0.000");
            race.feet330Left = df8.format(tmp330feet);

            Double tmp330feetright = Double.valueOf(race.feet330Right);
            DecimalFormat df9 = new DecimalFormat("0.000");
            race.feet330Right = df9.format(tmp330feetright);

            // 660 FOOT

            race.feet660Left = race.feet660Left.replace(",", ".");
            race.feet660Right = race.feet660Right.replace(",", ".");
            Double tmp660feet = Double.valueOf(race.feet660Left);
            DecimalFormat df10 = new DecimalFormat("0.000");
            race.feet660Left = df10.format(tmp660feet);

            Double tmp660feetright = Double.valueOf(race.feet660Right);
            DecimalFormat df11 = new DecimalFormat("0.000");
            race.feet660Right = df11.format(tmp660feetright);

            // 1000Feet
            race.feet1000Left = race.feet1000Left.replace(",", ".");
            race.feet1000Right = race.feet1000Right.replace(",", ".");
            // A race without a 1000 ft time keeps it empty.
            if (!race.feet1000Left.equals("")) {
                // Only a non-empty value is parsed, because the fetch stores "" when the server
                // sends null for this field.
                Double tmp1000feet = Double.valueOf(race.feet1000Left);
                DecimalFormat df12 = new DecimalFormat("0.000");
                race.feet1000Left = df12.format(tmp1000feet);
            }

            if (!race.feet1000Right.equals("")) {
                Double tmp1000feetright = Double.valueOf(race.feet1000Right);
                DecimalFormat df13 = new DecimalFormat("0.000");
                race.feet1000Right = df13.format(tmp1000feetright);
            }

            // 1320FOOT

            race.feet1320Left = race.feet1320Left.replace(",", ".");
            race.feet1320Right = race.feet1320Right.replace(",", ".");
            Double tmp1320feet = Double.valueOf(race.feet1320Left);
            DecimalFormat df14 = new DecimalFormat("0.000");
            race.feet1320Left = df14.format(tmp1320feet);

            Double tmp1320feetright = Double.valueOf(race.feet1320Right);
            DecimalFormat df15 = new DecimalFormat("0.000");
            race.feet1320Right = df15.format(tmp1320feetright);

            // Diff
            race.diffLeft = race.diffLeft.replace(",", ".");
            race.diffRight = race.diffRight.replace(",", ".");

            // The diff uses four decimals, for example "0.01" becomes "0.0100".
            DecimalFormat df4 = new DecimalFormat("0.0000");
            // Empty and "foul" are kept as they are, since neither parses as a number.
            if (!race.diffLeft.equals("") && !race.diffLeft.equals("foul")) {
                race.diffLeft = df4.format(Double.valueOf(race.diffLeft));
                // A value that formats to -99.9999 is shown as "foul" instead of a number, which
                // also applies to any value that rounds to it.
                if (race.diffLeft.equals("-99.9999")) {
                    race.diffLeft = "foul";
                }
            }
            if (!race.diffRight.equals("") && !race.diffRight.equals("foul")) {
                race.diffRight = df4.format(Double.valueOf(race.diffRight));
                if (race.diffRight.equals("-99.9999")) {
                    race.diffRight = "foul";
                }
            }

            // raceDate holds seconds since the epoch: it is parsed as an int and multiplied by
            // 1000L to get milliseconds, so "60" becomes 60000 ms. A value outside the int range
            // makes Integer.valueOf throw.
            SimpleDateFormat simple = new SimpleDateFormat("yyyy-MM-dd hh:mm:ss a");
            String dateString = simple.format(new Date (Integer.valueOf(race.raceDate) * 1000L));

            // The AM/PM marker is rewritten when the locale renders it as "a.m." or "p.m.", so the
            // header shows the same form everywhere.
            dateString = dateString.replace("a.m.", "AM");
            dateString = dateString.replace("p.m.", "PM");

            TextView thedate = (TextView)findViewById(R.id.last_race_date1);
            thedate.setText(dateString);

            // BEGIN THE ASSIGNMENT
            TextView carnumber_left = (TextView)findViewById(R.id.entry_left);
            // Left lane fields go to the *_left views and right lane fields to the *_right views;
            // density altitude is shared and shown once.
            carnumber_left.setText(race.carNumberLeft);

            TextView dialin_left = (TextView)findViewById(R.id.dialin_left);
            dialin_left.setText(race.dialInLeft);

            TextView reaction_left = (TextView)findViewById(R.id.reaction_left);
            reaction_left.setText(race.reactionLeft);

            TextView sixty_left = (TextView)findViewById(R.id.sixty_left);
            sixty_left.setText(race.feet60Left);

            TextView threethirty_left = (TextView)findViewById(R.id.threethirty_left);
            threethirty_left.setText(race.feet330Left);

            TextView sixsixtymph_left = (TextView)findViewById(R.id.sixsixtymph_left);
            sixsixtymph_left.setText(race.mph660Left);

            TextView sixsixty_left = (TextView)findViewById(R.id.sixsixty_left);
            sixsixty_left.setText(race.feet660Left);

            TextView thousandfeet1_left = (TextView)findViewById(R.id.thousandfeet1_left);
            thousandfeet1_left.setText(race.feet1000Left);

            TextView treizevinghtmph_left = (TextView)findViewById(R.id.treizevinghtmph_left);
            treizevinghtmph_left.setText(race.mph1320Left);

            TextView treizevinght_left = (TextView)findViewById(R.id.treizevinght_left);
            treizevinght_left.setText(race.feet1320Left);

            TextView densityalt = (TextView)findViewById(R.id.densityalt);
            densityalt.setText(race.densityAltitude);

            TextView carnumber_right = (TextView)findViewById(R.id.entry_right);
            carnumber_right.setText(race.carNumberRight);

            TextView dialin_right = (TextView)findViewById(R.id.dialin_right);
            dialin_right.setText(race.dialInRight);

            TextView reaction_right = (TextView)findViewById(R.id.reaction_right);
            reaction_right.setText(race.reactionRight);

            TextView sixty_right= (TextView)findViewById(R.id.sixty_right);
            sixty_right.setText(race.feet60Right);

            TextView threethirty_right = (TextView)findViewById(R.id.threethirty_right);
            threethirty_right.setText(race.feet330Right);

            TextView sixsixtymph_right = (TextView)findViewById(R.id.sixsixtymph_right);
            sixsixtymph_right.setText(race.mph660Right);

            TextView sixsixty_right = (TextView)findViewById(R.id.sixsixty_right);
            sixsixty_right.setText(race.feet660Right);

            TextView thousandfeet1_right = (TextView)findViewById(R.id.thousandfeet1_right);
            thousandfeet1_right.setText(race.feet1000Right);

            TextView treizevinghtmph_right = (TextView)findViewById(R.id.treizevinghtmph_right);
            treizevinghtmph_right.setText(race.mph1320Right);

            TextView treizevinght_right = (TextView)findViewById(R.id.treizevinght_right);
            treizevinght_right.setText(race.feet1320Right);


            // Winner
            TextView winner_left = (TextView)findViewById(R.id.winner_left);
            TextView winner_right = (TextView)findViewById(R.id.winner_right);
            TextView diff1Left = (TextView)findViewById(R.id.diff1_left);
            TextView diff1Right = (TextView)findViewById(R.id.diff1_right);
            // Localised label placed under the winning lane.
            String winnerString = getResources().getString(R.string.winner);

            // Only the exact text "LEFT" gives the left lane the win; any other value, including
            // an empty one, marks the right lane.
            if (race.winner.equals("LEFT")) {
                winner_left.setText(winnerString);
                // The diff is shown only for the winner and the other lane's diff is cleared. When
                // the winner's diff is null, both diff views keep their previous text.
                if (race.diffLeft != null) {
                    diff1Left.setText(race.diffLeft);
                    diff1Right.setText("");
                }
                winner_right.setText("");
            } else {
                winner_right.setText(winnerString);
                if (race.diffRight != null) {
                    diff1Right.setText(race.diffRight);
                    diff1Left.setText("");
                }
                winner_left.setText("");
            }
        }


    }

    /**
     * Background fetch of the car's races. The request runs off the UI thread, and parsing and
     * rendering run in onPostExecute on the UI thread.
     */
    class RetrieveFeedTask extends AsyncTask<Void, Void, String> {

        /**
         * Declared for the task but not assigned by the shown code.
         */
        private Exception exception;

        protected void onPreExecute() {

        }

        /**
         * Shows the loading dialog, then performs a GET on the race endpoint for this car and
         * returns the response body. Any exception dismisses the dialog, shows a network error
         * toast and returns null.
         */
        protected String doInBackground(Void... urls) {
            try {
                // The dialog is posted to the UI thread because this method runs on a worker
                // thread.
                ListCarRaces.this.runOnUiThread(new Runnable() {
                    public void run() {
                        progress = new ProgressDialog(ListCarRaces.this);
                        progress.setTitle(getResources().getString(R.string.loading));
                        progress.setMessage(getResources().getString(R.string.wait));
                        progress.setCancelable(false);
                        progress.show();
                    }
                });

                // The endpoint prefix from Globals has the car number appended directly to it,
                // with no separator added here.
                URL url = new URL(globalVars.carlastrace + carNumberString);
                HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();

                // The connect timeout is 5 s and the read timeout is 10 s; either one expiring
                // throws and lands in the catch below.
                urlConnection.setConnectTimeout(5000);
                urlConnection.setReadTimeout(10000);

                // The app's own versionName is sent as a request header together with an Accept
                // header for JSON.
                PackageInfo packageInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
                String appVersionString = packageInfo.versionName;
                urlConnection.setRequestProperty("X-Dynogeeks-Version", appVersionString);
                urlConnection.setRequestProperty("Accept", "application/json");

                try {
                    BufferedReader in = new BufferedReader(
                            new InputStreamReader(urlConnection.getInputStream()));

                    // Lines are joined with "\n", so the body keeps line breaks but not the
                    // original line endings; the JSON parser ignores these.
                    StringBuilder buffer = new StringBuilder();

                    String line;
                    while ((line = in.readLine()) != null) {
                        buffer.append(line).append("\n");
                    }

                    // The reader is closed only on the normal path, while disconnect in the
                    // finally runs on both paths.
                    in.close();
                    return buffer.toString();

                } finally {
                    // Runs after the return value is computed, so the connection is released
                    // whether the read succeeds or throws.
                    urlConnection.disconnect();
                }
            } catch (Exception e) {
                // Runs after the dialog was posted at the start, so the progress dialog exists by
                // the time this runnable runs on the UI thread.
                ListCarRaces.this.runOnUiThread(new Runnable() {
                    public void run() {

                        progress.dismiss();
                        String errorString = getResources().getString(R.string.Network_Error);
                        Toast.makeText(ListCarRaces.this, errorString, Toast.LENGTH_LONG).show();
                    }
                });
                // A null result tells onPostExecute the fetch failed.
                return null;
            }
        }

        /**
         * Runs on the UI thread, so the runOnUiThread calls inside run their code immediately.
         * Parses the response, replaces the race list, shows the first race and sets the buttons;
         * any parse or decrypt error shows the network error toast.
         */
        protected void onPostExecute(String jsonresponse) {

            // A null result means the request failed, so the dialog is dismissed again and the
            // error toast is shown before returning.
            if (jsonresponse == null) {
                ListCarRaces.this.runOnUiThread(new Runnable() {
                    public void run() {
                        progress.dismiss();
                        String errorString = getResources().getString(R.string.Network_Error);
                        Toast.makeText(ListCarRaces.this, errorString, Toast.LENGTH_LONG).show();

                    }
                });
                return;
            }
            try {

                // The body is a JSON object whose "json" field is an encrypted string.
                JSONObject obj = new JSONObject(jsonresponse);

                String encryptedData = obj.getString("json");

                // The field is decrypted with the key held by Globals; the decrypted text must be
                // a JSON array of race objects.
                jsonresponse = AESUtils.decrypt(encryptedData, globalVars.getEncryptionKey());

                JSONArray raceJson = new JSONArray(jsonresponse);
                // The races are read into a new list that replaces allRaces only once every race
                // has been read, so a bad response leaves the previous races and index in place.
                HashMap<String, SingleCarRace> races = new HashMap<String, SingleCarRace>();

                // Each race gets its key "0", "1", … in server order.
                for(int i = 0; i < raceJson.length(); i++)
                {
                    // get the JSON object
                    JSONObject raceObject = raceJson.getJSONObject(i);

                    String placeNumber = String.valueOf(i);

                    SingleCarRace aRace = new SingleCarRace();

                    // getString throws if a key is missing, which aborts the whole parse through
                    // the catch below, so one bad race rejects the entire response.
                    aRace.raceDate = raceObject.getString("raceDate");
                    aRace.carNumberLeft = raceObject.getString("carNumberLeft");
                    // One shared "treeSetup" value fills both lanes.
                    aRace.treeSetupLeft = raceObject.getString("treeSetup");
                    aRace.dialInLeft = raceObject.getString("dialInLeft");
                    aRace.reactionLeft = raceObject.getString("reactionLeft");
                    aRace.feet60Left = raceObject.getString("feet60Left");
                    aRace.feet330Left = raceObject.getString("feet330Left");
                    aRace.mph660Left = raceObject.getString("mph660Left");
                    aRace.feet660Left = raceObject.getString("feet660Left");

                    // A JSON null becomes "" so showRace can tell a missing 1000 ft time from a
                    // number.
                    if (!raceObject.isNull("feet1000Left")) {
                        aRace.feet1000Left = raceObject.getString("feet1000Left");
                    } else {
                        aRace.feet1000Left = "";
                    }
                    aRace.mph1320Left = raceObject.getString("mph1320Left");
                    aRace.feet1320Left = raceObject.getString("feet1320Left");
                    aRace.diffLeft = raceObject.getString("diffLeft");

                    aRace.carNumberRight = raceObject.getString("carNumberRight");
                    aRace.treeSetupRight = raceObject.getString("treeSetup");
                    aRace.dialInRight = raceObject.getString("dialInRight");
                    aRace.reactionRight = raceObject.getString("reactionRight");
                    aRace.feet60Right = raceObject.getString("feet60Right");
                    aRace.feet330Right = raceObject.getString("feet330Right");
                    aRace.mph660Right = raceObject.getString("mph660Right");
                    aRace.feet660Right = raceObject.getString("feet660Right");

                    if (!raceObject.isNull("feet1000Right")) {
                        aRace.feet1000Right = raceObject.getString("feet1000Right");
                    } else {
                        aRace.feet1000Right = "";
                    }
                    aRace.mph1320Right = raceObject.getString("mph1320Right");
                    aRace.feet1320Right = raceObject.getString("feet1320Right");
                    aRace.diffRight = raceObject.getString("diffRight");

                    // The text is compared with "LEFT" in showRace to choose the winning lane.
                    aRace.winner = raceObject.getString("winner");

                    aRace.densityAltitude = raceObject.getString("da");

                    races.put(placeNumber, aRace);
                }
                // From here on allRaces holds the new list; totalRaces and currentRaceIndex are
                // set to match it just below.
                allRaces = races;

                // Race to show first
                SingleCarRace thisrace = allRaces.get("0");
                // With an empty array, get("0") returns null and showRace draws nothing, so the
                // sheet keeps its previous text.
                showRace(thisrace);
                // Resetting the count and index here keeps swipe bounds consistent with the new
                // list.
                totalRaces = races.size();
                currentRaceIndex = 0;

                // These fields are cleared after each successful load.
                loadingData = false;
                doubleTap1 = 0;
                doubleTap2 = 0;

                // The toolbar state depends on whether the first race is already in the bracket
                // list, which is matched by raceDate. With no race loaded the state is normal.
                if (chartRaces.size() > 0 && thisrace != null) {
                    // See if this race is in the chartRaces
                    SingleCarRace bracketRace = chartRaces.get(thisrace.raceDate);
                    if (bracketRace != null) {
                        setviewInChart();
                    } else {
                        setviewNormal();
                    }
                } else {
                    setviewNormal();
                }

                // Dismisses the dialog opened by doInBackground only after the slip and buttons
                // are updated.
                ListCarRaces.this.runOnUiThread(new Runnable() {
                    public void run() {
                        progress.dismiss();
                    }
                });

            } catch (Exception e) {
                // Covers JSON errors, decryption failures and number parsing errors raised in
                // showRace; each one is reported with the same network error toast.
                ListCarRaces.this.runOnUiThread(new Runnable() {
                    public void run() {
                        progress.dismiss();
                        String errorString = getResources().getString(R.string.Network_Error);
                        Toast.makeText(ListCarRaces.this, errorString, Toast.LENGTH_LONG).show();

                    }
                });
            }
        }
    }
}
