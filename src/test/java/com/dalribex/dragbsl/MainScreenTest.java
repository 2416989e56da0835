/*
 * Checks MainActivity against the test track server and its MQTT broker. It covers the formatted
 * newest race, a race pushed live through the broker, and leaving and rejoining the broker on
 * pause and resume. It also checks that the key of the day follows the track manager's reply and
 * that an error shows when the server is down.
 */
package com.dalribex.dragbsl;

import com.google.gson.JsonObject;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.TimeUnit;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.robolectric.Shadows.shadowOf;

public class MainScreenTest extends TrackTestBase {

    @Test
    public void showsTheNewestRaceFormattedOnTheWinningLane() throws Exception {
        MainActivity activity = startMainShowingRace();

        assertEquals("427", text(activity, R.id.entry_left));
        assertEquals("512", text(activity, R.id.entry_right));
        assertEquals("10.50", text(activity, R.id.dialin_left));
        assertEquals("0.021", text(activity, R.id.reaction_left));
        assertEquals("6.055", text(activity, R.id.sixsixty_left));
        assertEquals("113.08", text(activity, R.id.treizevinghtmph_right));
        assertEquals("WINNER", text(activity, R.id.winner_left));
        assertEquals("", text(activity, R.id.winner_right));
        // The mov fields hold the main slip's diff, shown on the winning lane only.
        assertEquals("0.0123", text(activity, R.id.mov_left));
        assertEquals("", text(activity, R.id.mov_right));
        assertEquals(server.data.get("footernote").getAsString(), text(activity, R.id.footernote));
        // Once the race is on screen the loading dialog has closed.
        assertFalse(activity.progress.isShowing());
    }

    @Test
    public void aRacePostedToTheTrackArrivesThroughTheBroker() throws Exception {
        final MainActivity activity = startMainShowingRace();
        pumpUntil(() -> activity.mqttAndroidClient != null && activity.mqttAndroidClient.isConnected());
        // 150 pumps of 20 ms give about three seconds for the subscription to follow the
        // connection before the race is posted.
        for (int i = 0; i < 150; i++) {
            Start.pump(20); // the subscription follows the connection by a second
        }

        // A copy of the first race with a later date, a new left car and a right-lane foul win,
        // posted to the server's /race endpoint.
        JsonObject race = server.data.getAsJsonArray("races").get(0).getAsJsonObject().deepCopy();
        race.addProperty("raceDate", "1797500000");
        race.addProperty("carNumberLeft", "777");
        race.addProperty("winner", "RIGHT");
        race.addProperty("diffRight", "-99.9999");
        HttpURLConnection connection = (HttpURLConnection) new URL("http://localhost:8765/race").openConnection();
        connection.setDoOutput(true);
        try (OutputStream out = connection.getOutputStream()) {
            out.write(race.toString().getBytes(StandardCharsets.UTF_8));
        }
        assertEquals(200, connection.getResponseCode());

        // The slip changes only when the race arrives, so the new left car number marks its
        // arrival; the -99.9999 diff then shows as foul on the right.
        pumpUntil(() -> text(activity, R.id.entry_left).equals("777"));
        assertEquals("WINNER", text(activity, R.id.winner_right));
        assertEquals("foul", text(activity, R.id.mov_right));
        assertEquals("", text(activity, R.id.mov_left));
    }

    @Test
    public void pausingLeavesTheBrokerAndResumingConnectsAgain() throws Exception {
        final MainActivity activity = startMainShowingRace();
        pumpUntil(() -> activity.mqttAndroidClient != null && activity.mqttAndroidClient.isConnected());

        main.pause();
        // The broker log records the disconnect under the activity's clientId; waiting for it,
        // then one second more, lets the old session go before resuming.
        pumpUntil(() -> brokerLog().contains("Client " + activity.clientId + " disconnected."));
        Start.pump(1000); // the user comes back a second later, when the old client has left

        main.resume();
        pumpUntil(() -> activity.mqttAndroidClient != null && activity.mqttAndroidClient.isConnected());
    }

    @Test
    public void theKeyFollowsTheTrackManagerReply() throws Exception {
        final MainActivity activity = startMainShowingRace();
        final Globals globals = (Globals) activity.getApplication();
        String today = globals.getEncryptionKey();
        assertEquals(server.key(), today);

        // the same day: nothing is fetched again, and the dialog goes
        globals.lastrace = "";
        // lastrace was cleared first to show whether the URLs are fetched again; on the same day
        // it stays "" because the key is unchanged.
        checkKey(activity);
        assertEquals(today, globals.getEncryptionKey());
        assertEquals("", globals.lastrace);
        assertFalse(activity.progress.isShowing());

        // another day: another key, and the URLs are fetched again with it
        server.clockOffsetSeconds = 86400;
        // Shifting the server clock by 86400 s, one day, changes its key; the reply then brings
        // the new key, and the URLs are fetched again, refilling lastrace.
        checkKey(activity);
        assertNotEquals(today, globals.getEncryptionKey());
        assertEquals(server.key(), globals.getEncryptionKey());
        pumpUntil(() -> !globals.lastrace.isEmpty() && !activity.progress.isShowing());
    }

    private static void checkKey(MainActivity activity) throws Exception {
        // RetrieveTrackManager is an inner class, so it is created on the activity.
        MainActivity.RetrieveTrackManager task = activity.new RetrieveTrackManager();
        task.execute();
        // get waits up to 10 s for the background part; idling the main looper then runs
        // onPostExecute and whatever it posts.
        task.get(10, TimeUnit.SECONDS);
        shadowOf(getMainLooper()).idle();
    }

    @Test
    public void aTrackServerThatIsDownGivesTheNetworkError() throws Exception {
        server.stop();
        // With the server stopped before start, the first fetch fails, the toast shows and the
        // loading dialog is closed.
        final MainActivity activity = startMain();

        pumpUntil(() -> ShadowToast.getLatestToast() != null);
        assertEquals(activity.getString(R.string.Network_Error), ShadowToast.getTextOfLatestToast());
        assertFalse(activity.progress.isShowing());
    }
}
