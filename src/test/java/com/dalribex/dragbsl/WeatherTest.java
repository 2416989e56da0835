/*
 * Opens the weather screen from the main screen's weather button and checks how the sample reading
 * is shown. Two checks break the reading first, by deleting dewPoint and then setting it to an
 * empty string. In both the screen must show the network-error toast and keep the slip invisible.
 * The reading is edited in server.data between openings, which works because the /weather handler
 * reads data on each request.
 */
package com.dalribex.dragbsl;

import android.view.View;

import com.google.gson.JsonObject;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class WeatherTest extends TrackTestBase {

    private static WeatherActivity openWeather(MainActivity main) {
        main.findViewById(R.id.weather).performClick();
        // The click only queues the intent; next builds the activity from it.
        return next(main, WeatherActivity.class);
    }

    @Test
    public void theWeatherButtonShowsTheReadingFormatted() throws Exception {
        final WeatherActivity weather = openWeather(startMainShowingRace());
        // The slip becomes visible once the reading is shown, so the fields below are filled by
        // then.
        pumpUntil(() -> weather.findViewById(R.id.weatherslip).getVisibility() == View.VISIBLE);

        assertEquals("24.5°", text(weather, R.id.temperature));
        assertEquals("29.92", text(weather, R.id.pressure_mb));
        assertEquals("65 %", text(weather, R.id.humidity));
        assertEquals("12.3°", text(weather, R.id.dewpoint));
        assertEquals("2,346 ft", text(weather, R.id.altimeter));
        // Epoch seconds now, less updateDate, in whole minutes; for example 605 seconds ago gives
        // 10.
        long minutes = (System.currentTimeMillis() / 1000 - server.data.getAsJsonObject("weather").get("updateDate").getAsLong()) / 60;
        String shown = text(weather, R.id.weatherdate);
        // Also accepts one minute less, since the app took its time earlier and a minute boundary
        // may fall in between.
        assertTrue(shown, shown.equals("(" + minutes + " minutes passées)") || shown.equals("(" + (minutes - 1) + " minutes passées)"));
    }

    @Test
    public void aReadingMissingOrNotANumberGivesTheNetworkErrorAndNoSlip() throws Exception {
        MainActivity main = startMainShowingRace();
        // The object inside server.data itself, so removing from it changes what /weather serves.
        JsonObject reading = server.data.getAsJsonObject("weather");
        reading.remove("dewPoint");
        assertErrorAndNoSlip(main);

        // Now present, but an empty string, not a number.
        reading.addProperty("dewPoint", "");
        assertErrorAndNoSlip(main);
    }

    private static void assertErrorAndNoSlip(MainActivity main) throws InterruptedException {
        // Counted before opening, so only a toast shown by this opening ends the wait.
        final int toasts = ShadowToast.shownToastCount();
        WeatherActivity weather = openWeather(main);
        pumpUntil(() -> ShadowToast.shownToastCount() > toasts);
        Start.pump(600); // the slip's animations, had it been shown
        assertEquals(weather.getString(R.string.Network_Error), ShadowToast.getTextOfLatestToast());
        // INVISIBLE, not GONE, is the expected state of a slip that was never shown.
        assertEquals(View.INVISIBLE, weather.findViewById(R.id.weatherslip).getVisibility());
    }
}
