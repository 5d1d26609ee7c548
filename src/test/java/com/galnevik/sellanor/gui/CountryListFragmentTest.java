/*
 * Walks a registered user through the server list on the main screen. The list opens from the
 * current server's row, and each row is checked for its name, its flag address and its selection
 * mark. A pick is judged by the VPN config file written to app storage. config() reads that file,
 * openList() and pick() drive the list, and MainScreen supplies the server, the registered device
 * and the polling. The last part makes the device's account premium on the server between two
 * retries of a refused request.
 */
package com.galnevik.sellanor.gui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.galnevik.sellanor.ServAnswer;
import com.sellanor.sellanor.R;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.ConscryptMode;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class CountryListFragmentTest {
    @Rule
    public final MainScreen screen = new MainScreen();

    /**
     * Reads the keys file MainFragment writes. A missing file yields an empty string, so the
     * contains checks fail rather than throw while the keys are still on their way.
     */
    private String config() {
        try {
            return new String(Files.readAllBytes(new File(screen.app.getFilesDir(), MainFragment.CONFIG_VPN).toPath()));
        } catch (IOException e) {
            return "";
        }
    }

    private ListView openList() {
        // A tap on the current server's row shows CountryListFragment under the tag "servers". The
        // assertion message is the host's dump of the screen.
        screen.click(R.id.current_server_container);
        CountryListFragment list = (CountryListFragment) ((MainActivity) screen.top())
                .getSupportFragmentManager().findFragmentByTag("servers");
        assertNotNull(screen.host.screen(), list);
        return list.getView().findViewById(R.id.servers_list);
    }

    /**
     * position serves both as the row index and as the item id. getChildAt(position) needs the row
     * to be laid out, which the child-count waits before each pick ensure. The 50 ms step lets the
     * click's work run.
     */
    private void pick(ListView rows, int position) {
        rows.performItemClick(rows.getChildAt(position), position, position);
        screen.host.step(50);
    }

    /**
     * The server's list with flags and the current one checked; picking another fetches its keys
     * and names it on the main screen. A premium-only server's keys are refused to a free user:
     * the error dialog's retry asks again, and succeeds once the account is premium.
     */
    @Test
    public void picksAServerFromTheServersList() {
        screen.register();
        screen.launch();
        assertEquals("Germany", screen.text(R.id.current_server_lbl).getText().toString());
        assertTrue(config().contains("remote de.vpn.example"));

        ListView rows = openList();
        // Rows exist as views only once the adapter is filled and laid out, so the test waits for
        // four children before reading them.
        screen.until("rows", () -> rows.getChildCount() == 4);
        String[][] servers = {{"Germany", "de"}, {"Netherlands", "nl"}, {"United States", "us"}, {"Japan", "jp"}};
        for (int i = 0; i < servers.length; i++) {
            View row = rows.getChildAt(i);
            assertEquals(servers[i][0], ((TextView) row.findViewById(R.id.country_name)).getText().toString());
            // The flag comes from the server's host by country code (its port is not kept, so the
            // stand-in's icons are not reached here).
            assertEquals("https://localhost/app/images/icon_" + servers[i][1] + "_mdpi.png",
                    ((ServAnswer.ServerDescription) rows.getItemAtPosition(i)).flagName);
            // Only row 0, the current server, has a drawable in its check image. The message names
            // the country whose row failed.
            assertEquals(servers[i][0], i == 0, ((ImageView) row.findViewById(R.id.country_selected_img)).getDrawable() != null);
        }

        pick(rows, 1);
        screen.until("Netherlands' keys", () -> config().contains("remote nl.vpn.example"));
        // A pick closes the list, so the list view is no longer found on the top activity.
        assertTrue(screen.host.screen(), screen.top().findViewById(R.id.servers_list) == null);
        assertEquals("Netherlands", screen.text(R.id.current_server_lbl).getText().toString());

        ListView again = openList();
        screen.until("rows", () -> again.getChildCount() == 4);
        assertNotNull(((ImageView) again.getChildAt(1).findViewById(R.id.country_selected_img)).getDrawable());
        pick(again, 2);
        assertEquals("United States", screen.text(R.id.current_server_lbl).getText().toString());
        // United States is named on the main screen at once, but its keys are refused to this free
        // user, and an error dialog follows.
        screen.until("error dialog", () -> screen.dialogShows("Connection error"));
        AlertDialog error = (AlertDialog) screen.dialog();
        error.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Retry must show a new dialog rather than leave the old one. The config still holds the
        // Netherlands keys because nothing new was written.
        screen.until("error dialog again", () -> screen.dialog() != error && screen.dialogShows("Connection error"));
        assertTrue(config().contains("remote nl.vpn.example"));

        // Making the account premium on the server between retries lets the next key request
        // succeed, after which no dialog shows.
        screen.server.device(screen.token).account.premium = true;
        ((AlertDialog) screen.dialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        screen.until("United States' keys", () -> config().contains("remote us.vpn.example"));
        assertNull(screen.dialog());
    }
}
