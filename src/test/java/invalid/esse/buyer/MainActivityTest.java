/*
 * Exercises MainActivity under Robolectric. One test checks the starting points field and the
 * toolbar's Settings item. The others go through buyWith, which stores points and a localhost host
 * in shared preferences, clicks the buy button and returns the latest toast text. Two of these
 * start a BuyServer on a port the system picks.
 */
package invalid.esse.buyer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.MenuItem;
import android.widget.EditText;
import android.widget.Toolbar;

import buyserver.BuyServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private String buyWith(int points, int port) throws InterruptedException {
        var app = RuntimeEnvironment.getApplication();
        // The settings are committed before the activity is created, so anything the activity
        // reads at start-up already sees them.
        app.getSharedPreferences("invalid.esse.buyer.Settings", 0).edit()
                .putInt(app.getString(R.string.points_key), points)
                .putString(app.getString(R.string.host_key), "localhost:" + port).commit();
        Robolectric.setupActivity(MainActivity.class).findViewById(R.id.button).performClick();
        // Polls at most 200 times at 25 ms each, about five seconds in all. Each pass idles the
        // main looper so that work posted back from another thread can run and show its toast. If
        // no toast appears, the method returns null.
        for (int i = 0; i < 200 && ShadowToast.getTextOfLatestToast() == null; i++) {
            Thread.sleep(25);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return ShadowToast.getTextOfLatestToast();
    }

    @Test
    public void opensWithDefaultPointsAndSettingsInTheToolbarMenu() {
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        assertEquals("100", ((EditText) activity.findViewById(R.id.pointsDisplay)).getText().toString());
        MenuItem settings = ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu().findItem(R.id.action_settings);
        assertEquals("Settings", settings.getTitle().toString());
        // True means the activity handled the Settings item.
        assertTrue(activity.onOptionsItemSelected(settings));
    }

    @Test
    public void buyRefusesTooFewPoints() throws Exception {
        // Port 0 has no server behind it, so this answer is expected without any exchange with a
        // server.
        assertEquals("not enough moneyz$$$", buyWith(999, 0));
    }

    @Test
    public void buySendsProvenPointsAndShowsTheAnswer() throws Exception {
        // Port 0 lets the system choose a free port, which is read back from the server's address.
        var server = BuyServer.start(0, "buy", "HMAC_KEY_PLACEHOLDER");
        assertEquals("Bought with 1000 points", buyWith(1000, server.getAddress().getPort()));
        server.stop(0);
    }

    @Test
    public void buyWithoutServerShowsNoConnection() throws Exception {
        var server = BuyServer.start(0, "buy", "HMAC_KEY_PLACEHOLDER");
        // Stopping the server at once frees its port, so the click finds nothing listening there.
        server.stop(0);
        assertEquals("No connection", buyWith(1000, server.getAddress().getPort()));
    }
}
