/*
 * Drives ListCarRaces end to end through the same buttons a user taps, against the track server
 * the tests run with. The private helpers open a car's list, wait for the load to finish and swipe
 * to the next race. The tests then check the slip's formatted fields, the bracket list kept across
 * visits, the chart's two-race rule, and how missing data and a failed reload are handled.
 */
package com.dalribex.dragbsl;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.PointF;
import android.widget.EditText;

import com.google.gson.JsonArray;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class CarRacesTest extends TrackTestBase {

    /** My races, a car number, then its list, loaded. */
    private ListCarRaces openCarRaces(String carNumber) throws InterruptedException {
        MainActivity main = startMainShowingRace();
        main.findViewById(R.id.myraces).performClick();
        CarRaces carRaces = next(main, CarRaces.class);
        ((EditText) carRaces.findViewById(R.id.carnumber)).setText(carNumber);
        carRaces.findViewById(R.id.showraces).performClick();
        return loaded(next(carRaces, ListCarRaces.class));
    }

    private static ListCarRaces loaded(final ListCarRaces list) throws InterruptedException {
        // progress is null until the task creates its dialog, so the wait needs it to exist and
        // then close; checking isShowing alone could pass before loading starts.
        pumpUntil(() -> list.progress != null && !list.progress.isShowing());
        return list;
    }

    private static void showNextRace(final ListCarRaces list) throws InterruptedException {
        final int index = list.currentRaceIndex;
        // A drag from y 100 down to y 400 is a downward swipe; the wait then holds until the index
        // has actually gone up by one.
        swipe(list.findViewById(R.id.timesheet), 100, 400);
        pumpUntil(() -> list.currentRaceIndex == index + 1);
    }

    @Test
    public void aCarNumberShowsItsNewestRaceAndASwipeTheNext() throws Exception {
        // The first race shown is the car's newest, with 427 in the left lane winning by 0.0123.
        ListCarRaces list = openCarRaces("427");
        assertEquals("427", text(list, R.id.entry_left));
        assertEquals("512", text(list, R.id.entry_right));
        assertEquals("0.0123", text(list, R.id.diff1_left));
        assertEquals("1245", text(list, R.id.densityalt));

        // In the next race the car ran on the right and won there, so the right lane carries the
        // WINNER mark and the diff.
        showNextRace(list);
        assertEquals("88", text(list, R.id.entry_left));
        assertEquals("427", text(list, R.id.entry_right));
        assertEquals("10.512", text(list, R.id.treizevinght_right));
        assertEquals("WINNER", text(list, R.id.winner_right));
        assertEquals("0.0124", text(list, R.id.diff1_right));
    }

    @Test
    public void theBracketListIsKeptAcrossVisitsAndDeleteAllAsksFirst() throws Exception {
        ListCarRaces list = openCarRaces("427");
        // Adding the shown race to the bracket list enables the delete button.
        list.addTimeSheetButton.performClick();
        assertTrue(list.deleteTimeSheetButton.isEnabled());

        // A fresh activity built from the same intent stands for a later visit; the one race is
        // still there, so the list outlives the activity.
        ListCarRaces again = loaded(Robolectric.buildActivity(ListCarRaces.class, list.getIntent()).setup().get());
        assertEquals(1, again.chartRaces.size());
        assertTrue(again.deleteTimeSheetButton.isEnabled());
        again.deleteTimeSheetButton.performClick();
        assertEquals(0, again.chartRaces.size());

        again.addTimeSheetButton.performClick();
        showNextRace(again);
        again.addTimeSheetButton.performClick();
        assertEquals(2, again.chartRaces.size());
        again.deleteAllTimeSheetButton.performClick();
        // Delete all only opens a confirmation dialog; both races stay until its positive button
        // is pressed and the looper has run.
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(2, again.chartRaces.size());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(getMainLooper()).idle();
        assertEquals(0, again.chartRaces.size());

        // A third visit finds the list empty, so the clearing was kept as well.
        ListCarRaces third = loaded(Robolectric.buildActivity(ListCarRaces.class, list.getIntent()).setup().get());
        assertEquals(0, third.chartRaces.size());
    }

    @Test
    public void theChartNeedsTwoRacesThenPlotsEtAgainstDa() throws Exception {
        ListCarRaces list = openCarRaces("427");
        list.addTimeSheetButton.performClick();
        list.showBracketChartButton.performClick();
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        // With one race, the chart button gives a dialog about the two-race minimum and starts no
        // activity.
        assertTrue(shadowOf(dialog).getMessage().toString().contains("minimum of 2 races"));
        assertNull(shadowOf(list).getNextStartedActivity());
        dialog.dismiss();

        showNextRace(list);
        list.addTimeSheetButton.performClick();
        list.showBracketChartButton.performClick();
        BracketCharts charts = next(list, BracketCharts.class);

        List<PointF> points = ((BracketCharts.EtDaChart) charts.findViewById(R.id.chart)).points;
        assertEquals(2, points.size());
        // Each point is (DA, ET), with the ET taken from whichever lane car 427 ran in.
        assertTrue(points.contains(new PointF(1245f, 11.512f)));  // car 427 on the left
        assertTrue(points.contains(new PointF(1310f, 10.512f)));  // and on the right
    }

    @Test
    public void anUnknownCarGivesAnEmptyListAndKeepsTheBracketList() throws Exception {
        ListCarRaces list = openCarRaces("427");
        list.addTimeSheetButton.performClick();

        // Copying the first intent keeps its other extras and only swaps in a car number the
        // server has no races for.
        Intent unknownCar = new Intent(list.getIntent()).putExtra("CARNUMBER", "9999");
        ListCarRaces unknown = loaded(Robolectric.buildActivity(ListCarRaces.class, unknownCar).setup().get());
        assertEquals(0, unknown.totalRaces);
        assertEquals("", text(unknown, R.id.last_race_date1));
        // No race is shown, so there is nothing to add, but the chart button stays on because the
        // bracket list kept from 427 is still there.
        assertFalse(unknown.addTimeSheetButton.isEnabled());
        assertTrue(unknown.showBracketChartButton.isEnabled());
        // An empty result is not an error, so no toast appears.
        assertNull(ShadowToast.getLatestToast());
    }

    @Test
    public void aRaceWithoutA1000FootTimeShowsItEmptyAndABadReloadKeepsTheRaces() throws Exception {
        JsonArray races = server.data.getAsJsonArray("races");
        // Index 3 of the server's races is car 427's third race; without its left 1000-ft time
        // that field shows empty instead of failing the load.
        races.get(3).getAsJsonObject().remove("feet1000Left");  // car 427's third race
        ListCarRaces list = openCarRaces("427");
        assertEquals(3, list.totalRaces);
        showNextRace(list);
        showNextRace(list);
        assertEquals("", text(list, R.id.thousandfeet1_left));
        assertEquals("10.500", text(list, R.id.thousandfeet1_right));
        assertNull(ShadowToast.getLatestToast());

        // the reload's second race has no winner: the error shows, and the races stay as they were
        races.get(1).getAsJsonObject().remove("winner");
        // The reload runs on the same activity, and the failure must leave the three races and the
        // third-race index unchanged.
        list.loadRaceSingleCars();
        pumpUntil(() -> ShadowToast.getLatestToast() != null);
        assertEquals(list.getString(R.string.Network_Error), ShadowToast.getTextOfLatestToast());
        assertEquals(3, list.allRaces.size());
        assertEquals(3, list.totalRaces);
        assertEquals(2, list.currentRaceIndex);
    }
}
