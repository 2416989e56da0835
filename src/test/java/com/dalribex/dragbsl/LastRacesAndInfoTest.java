/*
 * Covers the last-races slip, the network error once the track server has stopped, the info screen
 * and the car image link, each reached from MainActivity through its own button.
 */
package com.dalribex.dragbsl;

import android.content.Intent;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

public class LastRacesAndInfoTest extends TrackTestBase {

    @Test
    public void lastRacesShowTheNewestThenAfterASwipeTheOneBefore() throws Exception {
        MainActivity main = startMainShowingRace();
        main.findViewById(R.id.lastraces).performClick();
        final LastRaceActivity last = next(main, LastRaceActivity.class);
        // The date field fills only once showRace has run, so a non-empty date marks the end of
        // loading.
        pumpUntil(() -> !text(last, R.id.last_race_date1).isEmpty());
        assertEquals("427", text(last, R.id.entry_left));
        assertEquals("10.50", text(last, R.id.dialin_left));
        assertEquals("0.021", text(last, R.id.reaction_left));
        assertEquals("WINNER", text(last, R.id.winner_left));
        assertEquals("0.0123", text(last, R.id.diff1_left));
        // Only the winning lane shows a diff.
        assertEquals("", text(last, R.id.diff1_right));

        // The swipe is handled at once, so the next race's fields are checked without waiting.
        swipe(last.findViewById(R.id.timesheet), 100, 400);
        assertEquals("88", text(last, R.id.entry_left));
        assertEquals("10.512", text(last, R.id.treizevinght_right));
        assertEquals("WINNER", text(last, R.id.winner_right));
        assertEquals("0.0124", text(last, R.id.diff1_right));
        assertEquals("", text(last, R.id.winner_left));
    }

    @Test
    public void aServerGoneDownGivesTheNetworkErrorOnEachScreen() throws Exception {
        MainActivity main = startMainShowingRace();
        server.stop();
        main.findViewById(R.id.lastraces).performClick();
        next(main, LastRaceActivity.class);
        pumpUntil(() -> ShadowToast.getLatestToast() != null);
        assertEquals(main.getString(R.string.Network_Error), ShadowToast.getTextOfLatestToast());

        // Resetting the toast record makes the second wait see a new toast from ListCarRaces, not
        // the one LastRaceActivity left.
        ShadowToast.reset();
        Intent intent = new Intent(main, ListCarRaces.class).putExtra("CARNUMBER", "427");
        main.startActivity(intent);
        next(main, ListCarRaces.class);
        pumpUntil(() -> ShadowToast.getLatestToast() != null);
        assertEquals(main.getString(R.string.Network_Error), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void infoShowsTheVersionAndTheFooterNote() throws Exception {
        MainActivity main = startMainShowingRace();
        main.findViewById(R.id.info).performClick();
        InfoActivity info = next(main, InfoActivity.class);
        // The version line is "Version " followed by the package's version name.
        assertEquals("Version 1.0", text(info, R.id.version));
        assertEquals(server.data.get("footernote").getAsString(), text(info, R.id.infofooternote));
    }

    @Test
    public void theCarImageOpensTheTrackPage() {
        // startMain is enough here, since the link needs no race on screen.
        MainActivity main = startMain();
        main.findViewById(R.id.carimage).performClick();
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        // The track page opens as an https view intent.
        assertEquals("https", intent.getData().getScheme());
    }
}
