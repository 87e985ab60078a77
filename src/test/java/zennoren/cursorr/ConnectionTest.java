/*
 * End-to-end tests of the connection screen: discovery of PCs, the favourites list, adding,
 * renaming and removing devices, connecting, disconnecting and the error paths. Most tests start a
 * StandIn, launch MainActivity through the base class, and read the UI back through static
 * helpers. These helpers render each row as name and status, tap rows and open row menus.
 * connect() is the shared route into a session: it waits for the row, taps it, waits for
 * MouseFragment, then starts NetworkService by hand from the Intent the app requested, because
 * Robolectric records started services without running them. Shared state lives in
 * NetworkManager's static fields and in PreferenceUtil's favourites, which tests seed before
 * launch and check afterwards.
 */
package zennoren.cursorr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.net.wifi.WifiManager;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import zennoren.cursorr.activities.MainActivity;
import zennoren.cursorr.fragments.ConnectionFragment;
import zennoren.cursorr.fragments.MouseFragment;
import zennoren.cursorr.network.BroadcastReceiverThread;
import zennoren.cursorr.network.NetworkManager;
import zennoren.cursorr.network.NetworkService;
import zennoren.cursorr.network.models.ServerInfo;
import zennoren.cursorr.utils.PreferenceUtil;

public class ConnectionTest extends AppTestBase {

    static ServerInfo server(String name, String address, boolean memorized) {
        // Only name, address and the memorized mark are set; every other field keeps the value
        // ServerInfo's constructor gives it.
        ServerInfo info = new ServerInfo(name);
        info.setServerAddress(address);
        info.setMemorized(memorized);
        return info;
    }

    static ConnectionFragment connectionScreen(MainActivity activity) {
        // Lookup by the tag ConnectionFragment; returns null if no fragment was added under that
        // tag.
        return (ConnectionFragment) activity.getSupportFragmentManager().findFragmentByTag("ConnectionFragment");
    }

    static Fragment shownFragment(MainActivity activity) {
        // Whichever fragment fills the content frame now, used to tell the connection screen from
        // the mouse screen.
        return activity.getSupportFragmentManager().findFragmentById(R.id.content_frame);
    }

    /** The name and status that each row of the list shows. */
    static List<String> rows(MainActivity activity) {
        // Each row is built through the adapter's getView with no recycled view, so it reflects
        // the adapter's current data even before the ListView lays out again. Each entry is the
        // name, a space and the status, for example Desk Online.
        ListView list = activity.findViewById(R.id.listView);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            rows.add(((TextView) row.findViewById(R.id.code)).getText() + " " + ((TextView) row.findViewById(R.id.subtitle)).getText());
        }
        return rows;
    }

    static void tapRow(MainActivity activity, int position) {
        ListView list = activity.findViewById(R.id.listView);
        // performItemClick passes the view, the position, and an id equal to the position to the
        // list's item listener; idle() then runs what the click posted.
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
        idle();
    }

    static PopupMenu openRowMenu(MainActivity activity, int position) {
        ListView list = activity.findViewById(R.id.listView);
        // Clicks the more button on a freshly built row view, which works only if getView wires
        // that button's listener, and returns the last popup Robolectric saw shown.
        list.getAdapter().getView(position, null, list).findViewById(R.id.more_button).performClick();
        return ShadowPopupMenu.getLatestPopupMenu();
    }

    static void chooseMenuItem(PopupMenu popup, int id) {
        // Calls the popup's item listener directly with the item, bypassing the menu's own UI.
        shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().findItem(id));
        idle();
    }

    static AlertDialog latestDialog() {
        // The last dialog Robolectric saw shown, cast to the appcompat AlertDialog type.
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    static String message(AlertDialog dialog) {
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    static void addGyroscope(Context context) {
        // Registers only a gyroscope; tests that connect call this first, because without one the
        // app stays on the connection screen.
        shadowOf((SensorManager) context.getSystemService(Context.SENSOR_SERVICE)).addSensor(ShadowSensor.newInstance(Sensor.TYPE_GYROSCOPE));
    }

    /** Connects through the list to the stand-in at row 0 and runs the service that the app starts. */
    static ServiceController<NetworkService> connect(MainActivity activity, StandIn pc) {
        // Waits by row text but taps position 0, so the StandIn must be the first row.
        idleUntil("the stand-in to be listed", 10000, () -> rows(activity).contains("Desk Online"));
        tapRow(activity, 0);
        idleUntil("the mouse screen", 10000, () -> shownFragment(activity) instanceof MouseFragment);
        // The app only asked for the service; Robolectric kept that Intent without creating the
        // service, so it is created here and started with flags 0 and startId 1.
        Intent started = shadowOf(activity.getApplication()).getNextStartedService();
        assertEquals(NetworkService.class.getName(), started.getComponent().getClassName());
        return Robolectric.buildService(NetworkService.class, started).create().startCommand(0, 1);
    }

    @Test
    public void discoveryListsAnsweringPcsAndDropsSilentOnes() throws Exception {
        // A saved favourite that no PC answers for must still be listed, marked Offline.
        PreferenceUtil.getInstance(app).addDeviceToFavourites(server("Laptop", "10.213.77.40", false));
        MainActivity activity;
        try (StandIn pc = new StandIn("--name", "Desk")) {
            activity = launch();
            // Two messages that are not valid replies go to the discovery port on loopback; the
            // StandIn must still be listed afterwards, so bad replies must not stop discovery.
            try (DatagramSocket other = new DatagramSocket()) {
                for (String reply : new String[]{"no brace", "{]}"}) {
                    other.send(new DatagramPacket(reply.getBytes(), reply.length(), InetAddress.getLoopbackAddress(), 1235));
                }
            }
            idleUntil("the stand-in online", 10000, () -> rows(activity).contains("Desk Online"));
            assertTrue(rows(activity).contains("Laptop Offline"));
        }
        // After the StandIn process ends, its row must leave within 10 s while the favourite
        // stays; joining the rows into one string catches any row that mentions Desk.
        idleUntil("the silent stand-in to drop out", 10000, () -> !rows(activity).toString().contains("Desk"));
        assertEquals(List.of("Laptop Offline"), rows(activity));

        // With broadcast_scan off, the app must keep sending discovery requests, which the script
        // logs, but must not list an unknown PC. Three discovery lines mean at least two rounds
        // after the first.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("broadcast_scan", false).commit();
        try (StandIn pc = new StandIn("--name", "Desk")) {
            pc.await("discovery request");
            idleUntil("two more discovery rounds", 10000, () -> pc.lines.stream().filter(l -> l.startsWith("discovery")).count() >= 3);
            assertEquals(List.of("Laptop Offline"), rows(activity));
        }
        // the last receive times out; stopping must still release the multicast lock
        NetworkManager.mBroadcastReceiverThread.stopBroadcast();
        // The shadow WifiManager counts held locks; the 8 s wait outlasts the receive timeout the
        // stopping thread may be blocked in.
        WifiManager wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
        idleUntil("the multicast lock released", 8000, () -> shadowOf(wifi).getActiveLockCount() == 0);
    }

    @Test
    public void addDeviceByHand() {
        MainActivity activity = launch();
        activity.findViewById(R.id.btn_connect).performClick();
        AlertDialog dialog = latestDialog();
        EditText name = dialog.findViewById(R.id.name_input);
        EditText address = dialog.findViewById(R.id.address_input);

        // An octet above 255 makes the address filter refuse the whole text, so the field stays
        // empty rather than truncated.
        address.setText("10.0.0.300");
        assertEquals("", address.getText().toString());
        address.setText("10.213.77.9");
        // With the name left empty, OK must add nothing to the list.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals("an empty name adds nothing", List.of(), rows(activity));

        activity.findViewById(R.id.btn_connect).performClick();
        dialog = latestDialog();
        ((EditText) dialog.findViewById(R.id.name_input)).setText("Office");
        ((EditText) dialog.findViewById(R.id.address_input)).setText("10.213.77.9");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        // A device added by hand is listed Offline and stored as a memorized favourite with the
        // typed address.
        assertEquals(List.of("Office Offline"), rows(activity));
        ServerInfo saved = PreferenceUtil.getInstance(app).getFavouritesDevices().get(0);
        assertEquals("10.213.77.9", saved.getAddress());
        assertTrue(saved.isMemorized());
    }

    @Test
    public void addressFilterAcceptsOnlyIpv4Prefixes() {
        MainActivity activity = launch();
        activity.findViewById(R.id.btn_connect).performClick();
        EditText address = latestDialog().findViewById(R.id.address_input);
        // Each pair is the input and the text the field keeps. Full addresses and partial ones
        // ending in a dot are accepted. An octet over 255, an empty octet, a fifth octet, four
        // digits or a leading dot leave the field empty.
        String[][] cases = {{"255.255.255.255", "255.255.255.255"}, {"1.2.", "1.2."}, {"256", ""},
                {"1..2", ""}, {"1.2.3.4.5", ""}, {"1234", ""}, {".1", ""}};
        for (String[] c : cases) {
            address.setText(c[0]);
            // The input doubles as the failure message, naming the case that failed.
            assertEquals(c[0], c[1], address.getText().toString());
        }
    }

    @Test
    public void connectAllowedShowsMouseScreenAndBackDisconnects() throws Exception {
        // The script echoes the device_name value it receives in the permission request.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("device_name", "Pixel Test").commit();
        addGyroscope(app);
        try (StandIn pc = new StandIn("--name", "Desk")) {
            MainActivity activity = launch();
            ServiceController<NetworkService> service = connect(activity, pc);
            assertTrue(pc.printed("permission request from Pixel Test"));
            assertTrue(NetworkManager.sConnectionAlive);
            // A successful connection marks the PC as memorized in the favourites.
            assertTrue(PreferenceUtil.getInstance(app).getFavouritesDevices().get(0).isMemorized());
            NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
            // The notification shows the connected PC's name through the notification_connected
            // string.
            assertEquals(app.getString(R.string.notification_connected, "Desk"),
                    shadowOf(notifications.getActiveNotifications()[0].getNotification()).getContentText());

            // Back on the mouse screen asks for confirmation. After OK the app stops
            // NetworkService, which Robolectric only records, so the test destroys the service
            // itself.
            activity.onBackPressed();
            latestDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            idle();
            Intent stopped = shadowOf(app).getNextStoppedService();
            assertEquals(NetworkService.class.getName(), stopped.getComponent().getClassName());
            service.destroy();
            // The script logs stop when the app ends the session; the app must then fall back to
            // the connection screen and clear sConnectionAlive.
            pc.await("stop");
            idleUntil("the connection screen", 5000, () -> shownFragment(activity) instanceof ConnectionFragment);
            assertFalse(NetworkManager.sConnectionAlive);
        }
    }

    @Test
    public void pcStopAndSilenceEndTheConnection() throws Exception {
        addGyroscope(app);
        MainActivity activity;
        try (StandIn pc = new StandIn("--name", "Desk")) {
            activity = launch();
            connect(activity, pc);
            // Waits until nothing holds the discovery port before the disconnect, after which the
            // test expects discovery to list the PC again.
            waitForDiscoveryPortToClose();
            // The stop command ends the session from the PC side, and the app must return to the
            // connection screen within 5 s.
            pc.command("stop");
            idleUntil("the connection screen after the PC's stop", 5000, () -> shownFragment(activity) instanceof ConnectionFragment);
            assertFalse(NetworkManager.sConnectionAlive);

            // Discovery resumes after the disconnect without any user action, so the same PC can
            // be connected a second time.
            idleUntil("the discovery to start again", 10000, () -> rows(activity).contains("Desk Online"));
            connect(activity, pc);
            waitForDiscoveryPortToClose();
            // the thread checks the PC's silence at each 10 s receive timeout
            ReflectionHelpers.setField(NetworkManager.mClientIOThread, "mAliveTimeout", 1000L);
        }
        // Closing the StandIn sends no stop, so only the silence check can end the session. With
        // mAliveTimeout lowered to 1 s, the check at the next 10 s receive timeout does it, which
        // the 15 s wait covers.
        idleUntil("the connection screen after the PC went silent", 15000, () -> shownFragment(activity) instanceof ConnectionFragment);
        assertFalse(NetworkManager.sConnectionAlive);
    }

    @Test
    public void withoutGyroscopeTheMouseScreenIsNotShown() throws Exception {
        try (StandIn pc = new StandIn("--name", "Desk")) {
            MainActivity activity = launch();
            idleUntil("the stand-in to be listed", 10000, () -> rows(activity).contains("Desk Online"));
            tapRow(activity, 0);
            // With no gyroscope registered, tapping a listed PC only shows a toast and the
            // connection screen stays.
            idleUntil("the gyroscope toast", 10000, () -> activity.getString(R.string.toast_no_gyroscope).equals(ShadowToast.getTextOfLatestToast()));
            assertTrue(shownFragment(activity) instanceof ConnectionFragment);
            // Without a session, onKeyDown returns false and the volume key is left to the system.
            assertFalse(activity.onKeyDown(KeyEvent.KEYCODE_VOLUME_UP, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP)));
        }
    }

    @Test
    public void deniedOrUnansweredConnectionOffersRetry() throws Exception {
        MainActivity activity;
        // --deny makes the script refuse the permission request, which must lead to the connection
        // error dialog.
        try (StandIn pc = new StandIn("--name", "Desk", "--deny")) {
            activity = launch();
            idleUntil("the stand-in to be listed", 10000, () -> rows(activity).contains("Desk Online"));
            tapRow(activity, 0);
            pc.await("permission request");
            idleUntil("the error dialog", 5000, () -> message(latestDialog()).equals(activity.getString(R.string.alert_connection_error)));
        }
        // The error counts as shown only once the latest dialog is no longer the connecting
        // dialog, recognised by its connectingTo view, and carries the error message.
        BooleanSupplier errorShown = () -> latestDialog().findViewById(R.id.connectingTo) == null
                && message(latestDialog()).equals(activity.getString(R.string.alert_connection_error));
        // Retry to a PC that no longer answers: after the waiting timeout, the error again
        latestDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        // Retry brings the connecting dialog back.
        assertNotNull(latestDialog().findViewById(R.id.connectingTo));
        // Lowering mAliveTimeout to 1 s lets the unanswered attempt fail within the 15 s wait.
        ReflectionHelpers.setField(NetworkManager.mClientIOThread, "mAliveTimeout", 1000L);
        idleUntil("the error dialog after no answer", 15000, errorShown);

        // Holding UDP port 5394 here must make the next retry end in the error dialog too; the
        // socket is released when the block ends.
        try (DatagramSocket taken = new DatagramSocket(5394)) {
            latestDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            idleUntil("the error dialog when the port is taken", 5000, errorShown);
        }
    }

    @Test
    public void oldPcAsksConnectAnywayAndCancelStopsTheAttempt() {
        // A favourite with a version set, here 1, makes a tap show the server_not_compatible
        // warning.
        ServerInfo old = server("Old PC", "10.213.77.3", false);
        old.setServerHasVersion(true);
        old.setServerVersion(1);
        PreferenceUtil.getInstance(app).addDeviceToFavourites(old);
        MainActivity activity = launch();
        tapRow(activity, 0);
        assertEquals(activity.getString(R.string.alert_server_not_compatible), message(latestDialog()));

        // OK connects anyway and shows the connecting dialog naming the PC.
        latestDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        AlertDialog connecting = latestDialog();
        assertEquals(activity.getString(R.string.alert_connecting_to, "Old PC"),
                ((TextView) connecting.findViewById(R.id.connectingTo)).getText().toString());
        // Cancelling the connecting dialog must end the attempt with the connection_cancelled
        // toast.
        connecting.cancel();
        idle();
        assertEquals(activity.getString(R.string.alert_connection_cancelled), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void renameAndRemoveFavourites() {
        PreferenceUtil preferences = PreferenceUtil.getInstance(app);
        preferences.addDeviceToFavourites(server("Laptop", "10.213.77.40", false));
        // Rows follow insertion order: Laptop at 0 and Desk at 1, as the rename check confirms.
        preferences.addDeviceToFavourites(server("Desk", AppTestBase.PC_ADDRESS, false));
        MainActivity activity = launch();
        ConnectionFragment fragment = connectionScreen(activity);

        PopupMenu menu = openRowMenu(activity, 0);
        // For a favourite, the row menu shows Rename.
        assertTrue(menu.getMenu().findItem(R.id.rename).isVisible());
        chooseMenuItem(menu, R.id.rename);
        ((EditText) latestDialog().findViewById(R.id.name_input)).setText("Old laptop");
        latestDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(List.of("Old laptop Offline", "Desk Offline"), rows(activity));
        // Rename reaches the stored favourites, not only the row; getServerInfo returns the
        // display name.
        assertEquals("Old laptop", preferences.getFavouritesDevices().get(0).getServerInfo());

        chooseMenuItem(openRowMenu(activity, 0), R.id.remove);
        // The remove confirmation names the device by its address.
        assertEquals(activity.getString(R.string.alert_remove_device, "10.213.77.40"), message(latestDialog()));
        latestDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(List.of("Desk Offline"), rows(activity));
        assertEquals(1, preferences.getFavouritesDevices().size());

        // The tap on the one row left connects to that PC, not to the removed one
        tapRow(activity, 0);
        // The tap stores the chosen device in the static sServerInfo, so the check reads that
        // field rather than any view.
        assertEquals(AppTestBase.PC_ADDRESS, NetworkManager.sServerInfo.getAddress());
    }

    @Test
    public void rowMenuHidesRenameAndRemoveForOthers() throws Exception {
        try (StandIn pc = new StandIn("--name", "Desk")) {
            MainActivity activity = launch();
            idleUntil("the stand-in to be listed", 10000, () -> rows(activity).contains("Desk Online"));
            // A PC known only from discovery can be connected from its menu but not renamed or
            // removed.
            PopupMenu menu = openRowMenu(activity, 0);
            assertTrue(menu.getMenu().findItem(R.id.connect).isVisible());
            assertFalse(menu.getMenu().findItem(R.id.rename).isVisible());
            assertFalse(menu.getMenu().findItem(R.id.remove).isVisible());
        }
    }

    @Test
    public void updateLocalDevicesKeepsMarksAndDrops() {
        MainActivity activity = launch();
        // Clears the discovery flag so the app's own discovery stops changing the list during this
        // test.
        NetworkManager.sBroadcastAlive = false;
        ConnectionFragment fragment = connectionScreen(activity);
        ServerInfo a = server("A", "10.0.0.1", true);
        a.setAlive(true);
        // Seeds the list directly: A is memorized and alive, while B and C were only discovered.
        fragment.getNetworkList().addAll(List.of(a, server("B", "10.0.0.2", false), server("C", "10.0.0.3", false)));
        ServerInfo newB = server("B2", "10.0.0.2", false);
        newB.setAlive(true);
        newB.setServerHasVersion(true);
        newB.setServerVersion(5);
        ServerInfo d = server("D", "10.0.0.4", false);
        // Merging the replies [B2, D] with true as the second argument gives A, B2, D. A stays
        // because it is memorized, but it is no longer alive since it did not answer. B takes B2's
        // name, alive state and version 5 because the address matches. C is dropped because it is
        // neither memorized nor answering. D is appended.
        fragment.updateLocalDevices(new ArrayList<>(List.of(newB, d)), true);

        List<ServerInfo> list = fragment.getNetworkList();
        assertEquals(3, list.size());
        assertEquals("A", list.get(0).getServerInfo());
        assertFalse(list.get(0).isAlive());
        assertEquals("B2", list.get(1).getServerInfo());
        assertTrue(list.get(1).isAlive());
        assertEquals(5, list.get(1).getVersion());
        assertEquals("D", list.get(2).getServerInfo());

        // A memorized name is kept; with scanning off no unknown PC is added
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("broadcast_scan", false).commit();
        fragment.updateLocalDevices(new ArrayList<>(List.of(server("A2", "10.0.0.1", false), server("E", "10.0.0.5", false))), false);
        // A keeps its memorized name despite the reply naming A2 at its address. B2 and D are
        // dropped because they did not answer, and E is not added with scanning off, leaving one
        // row.
        assertEquals(1, list.size());
        assertEquals("A", list.get(0).getServerInfo());
    }

    @Test
    public void aReplyThatArrivesBeforeTheUiThreadRunsIsKeptForTheNextRound() throws Exception {
        MainActivity activity = launch();
        NetworkManager.sBroadcastAlive = false;
        // Stops the app's discovery and waits for its port, so only the object built below feeds
        // the list.
        waitForDiscoveryPortToClose();
        idle();
        // Built but never started; its private mDiscoveredServers list is reached by reflection to
        // stage replies.
        BroadcastReceiverThread discovery = new BroadcastReceiverThread(activity, connectionScreen(activity), null);
        List<ServerInfo> replies = ReflectionHelpers.getField(discovery, "mDiscoveredServers");
        ServerInfo desk = server("Desk", PC_ADDRESS, false);
        desk.setAlive(true);
        replies.add(desk);
        // One update round runs off the main thread, as on the discovery thread; the UI work it
        // posts has not run when join returns.
        Thread round = new Thread(discovery::updateDetectedServers);
        round.start();
        round.join();
        // This second add is a reply arriving after the round but before the main looper ran.
        // After idle the list shows Desk once, and exactly one entry stays staged for the next
        // round.
        replies.add(desk);
        idle();
        assertEquals(List.of("Desk Online"), rows(activity));
        assertEquals(1, replies.size());
    }
}
