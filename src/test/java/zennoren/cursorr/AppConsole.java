/*
 * Runs the whole app interactively from standard input inside one Robolectric test. Each line
 * becomes a command that taps, types, drags, turns the phone, presses a key or talks to the pc
 * object; afterwards step plays what Android would do between inputs, and show prints the current
 * screen and any new pc lines. screens acts as the back stack of activity controllers, and service
 * is set only while a NetworkService started by the app is running. Sensor events are built from
 * the phone quaternion and the sensorNs clock, so the gyroscope and rotation vector agree. A
 * failing command prints its message instead of ending the session.
 */
package zennoren.cursorr;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;

import zennoren.cursorr.mouse.representation.Quaternion;
import zennoren.cursorr.network.NetworkService;

/**
 * Runs the app in Robolectric for a person at a terminal (scripts/start.sh): starts the PC stand-in
 * and the manifest's launcher activity on a phone with a gyroscope, prints what the screen shows and
 * what the stand-in receives, and takes the commands in HELP. Not part of the tests.
 */
public class AppConsole extends AppTestBase {
    /**
     * Printed in full whenever a line starts with an unknown word, a blank line included.
     */
    private static final String HELP = "tap TEXT | menu ROW ITEM | type FIELD: TEXT | drag X Y DX DY | turn X Y Z"
            + " | key VOLUME_UP | page N | pc stop | pc quit | back | wait SECONDS | show | quit";
    /**
     * The head is the visible activity: open pushes, and step pops finishing ones. The launcher
     * activity at the bottom is never popped.
     */
    private final Deque<ActivityController<? extends Activity>> screens = new ArrayDeque<>();
    private ServiceController<NetworkService> service;
    private String lastToast;
    private StandIn pc;
    /**
     * Index of the first pc line not yet printed, so show prints each line once.
     */
    private int pcLinesShown;
    private SensorManager sensors;
    /**
     * The simulated phone's true orientation, advanced by turn and reported through the rotation
     * vector.
     */
    private Quaternion phone = new Quaternion();
    /**
     * Sensor clock in nanoseconds, advanced 20 ms per simulated sample across every turn command.
     */
    private long sensorNs;

    @Test
    public void run() throws Exception {
        sensors = motionSensors();
        grantPermissions();
        // The property holds newline-separated arguments; an empty one gives no arguments rather
        // than a single empty string, which split would return.
        String args = System.getProperty("standin.args", "");
        // try-with-resources closes the pc object however the session ends: quit, end of input or
        // an exception.
        try (StandIn standIn = new StandIn(args.isEmpty() ? new String[0] : args.split("\n"))) {
            pc = standIn;
            open(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
            BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
            show();
            // Ends at end of input as well as on quit.
            for (String line; (line = in.readLine()) != null && !line.trim().equals("quit"); ) {
                String[] words = line.trim().split(" ", 2);
                String rest = words.length > 1 ? words[1] : "";
                try {
                    switch (words[0]) {
                        case "tap": tap(rest); break;
                        // The last space splits the row from the item, so a row title may contain
                        // spaces but the item may not. Example: "menu My PC Remove" gives row "My
                        // PC" and item "Remove". With no space, substring throws and the message
                        // is printed.
                        case "menu": menu(rest.substring(0, rest.lastIndexOf(' ')), rest.substring(rest.lastIndexOf(' ') + 1)); break;
                        // The text before the first colon is the field's hint, and everything
                        // after it, trimmed, is typed. Example: "type Name: Home PC".
                        case "type": type(rest.substring(0, rest.indexOf(':')).trim(), rest.substring(rest.indexOf(':') + 1).trim()); break;
                        case "back": back(); break;
                        case "drag": drag(rest.split(" ")); break;
                        case "turn": turn(rest.split(" ")); break;
                        // The key name is looked up reflectively as a KeyEvent constant, so "key
                        // volume_up" finds KEYCODE_VOLUME_UP; the event argument passed is null.
                        case "key": current().onKeyDown(KeyEvent.class.getField("KEYCODE_" + rest.toUpperCase()).getInt(null), null); break;
                        // The user counts pages from 1 and the pager from 0, so "page 2" selects
                        // item 1.
                        case "page": need(find(root(), null, ViewPager.class), "pager").setCurrentItem(Integer.parseInt(rest) - 1); break;
                        case "pc": pc.command(rest); break;
                        case "wait": waitFor(Double.parseDouble(rest)); break;
                        case "show": break;
                        default: System.out.println("? commands: " + HELP);
                    }
                } catch (Exception e) {
                    System.out.println("(" + (e.getMessage() != null ? e.getMessage() : e) + ")");
                }
                // Runs after failed commands too, so any partial effect still shows.
                step();
                show();
            }
        }
    }

    /**
     * Turns a missing view into an exception whose message the command loop prints, such as "(no
     * touchpad here)".
     */
    private static <T> T need(T view, String what) {
        if (view == null) {
            throw new IllegalStateException("no " + what + " here");
        }
        return view;
    }

    @SuppressWarnings("unchecked")
    private void open(Intent intent) throws ClassNotFoundException {
        // The activity class comes from the intent's component; setup takes it through create,
        // start and resume and makes it visible.
        Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        screens.push(Robolectric.buildActivity(type, intent).setup());
        idle();
    }

    private Activity current() {
        return screens.peek().get();
    }

    /** Does what Android does between two commands: runs started activities and the service. */
    private void step() throws ClassNotFoundException {
        idle();
        // Each finishing activity above the bottom one is paused, stopped and destroyed, so the
        // one below becomes current again; the bottom one always stays, so current() has a screen.
        while (current().isFinishing() && screens.size() > 1) {
            screens.pop().pause().stop().destroy();
        }
        // At most one started activity is opened per step, taken from the activity that is current
        // once the finishing ones are gone.
        Intent next = shadowOf(current()).getNextStartedActivity();
        if (next != null && next.getComponent() != null) {
            open(next);
        } else if (next != null) {
            // An intent without a component can't be resolved to a class here, so it is only
            // reported.
            System.out.println("(an intent for another app: " + next + ")");
        }
        Intent started = shadowOf(app).getNextStartedService();
        if (started != null) {
            // Created with one start command (startId 1), which delivers the intent and its Server
            // extra to onStartCommand.
            service = Robolectric.buildService(NetworkService.class, started).create().startCommand(0, 1);
            System.out.println("(service started: " + started.getStringExtra("Server") + ")");
        }
        // Only a service this console started is destroyed; destroy runs NetworkService.onDestroy.
        if (shadowOf(app).getNextStoppedService() != null && service != null) {
            service.destroy();
            service = null;
            System.out.println("(service stopped)");
        }
        idle();
    }

    private void waitFor(double seconds) throws Exception {
        // Steps every 50 ms until the wall-clock deadline, giving background threads time to post
        // results meanwhile; a zero or negative time does nothing.
        long end = System.currentTimeMillis() + (long) (seconds * 1000);
        while (System.currentTimeMillis() < end) {
            step();
            Thread.sleep(50);
        }
    }

    private Dialog dialog() {
        // Only the latest dialog counts, and only while it is showing; any older dialog beneath it
        // is ignored.
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog != null && dialog.isShowing() ? dialog : null;
    }

    private View root() {
        return dialog() != null ? dialog().getWindow().getDecorView() : current().getWindow().getDecorView();
    }

    private void back() {
        if (dialog() != null) {
            dialog().cancel();
        } else {
            current().onBackPressed();
        }
    }

    private void tap(String text) {
        // List rows are matched first, by title. The adapter builds a fresh row view for each
        // check, and performItemClick fires the list's item listener for that position.
        ListView list = find(root(), null, ListView.class);
        for (int i = 0; list != null && i < list.getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            if (title(row).equalsIgnoreCase(text)) {
                list.performItemClick(row, i, list.getItemIdAtPosition(i));
                return;
            }
        }
        View view = find(root(), text, View.class);
        if (view == null) {
            System.out.println("(nothing shows '" + text + "')");
        } else {
            // a finger's touch, down then up, so that touch listeners see it too
            view.dispatchTouchEvent(MouseTest.touch(MotionEvent.ACTION_DOWN, 1, 1));
            view.dispatchTouchEvent(MouseTest.touch(MotionEvent.ACTION_UP, 1, 1));
        }
    }

    private void drag(String[] numbers) {
        View touchpad = need(current().findViewById(R.id.touchpad), "touchpad");
        float x = Float.parseFloat(numbers[0]), y = Float.parseFloat(numbers[1]);
        float dx = Float.parseFloat(numbers[2]), dy = Float.parseFloat(numbers[3]);
        // One move event carries the whole delta, so the touchpad sees a single jump. Example:
        // "drag 100 100 30 -20" moves from (100, 100) to (130, 80).
        touchpad.dispatchTouchEvent(MouseTest.touch(MotionEvent.ACTION_DOWN, x, y));
        touchpad.dispatchTouchEvent(MouseTest.touch(MotionEvent.ACTION_MOVE, x + dx, y + dy));
        touchpad.dispatchTouchEvent(MouseTest.touch(MotionEvent.ACTION_UP, x + dx, y + dy));
    }

    /** Turns the phone by these degrees about its x, y and z axes in half a second. */
    private void turn(String[] degrees) {
        float[] rate = new float[3];
        for (int i = 0; i < 3; i++) {
            // Degrees over half a second become radians per second, hence the doubling. Example:
            // "turn 0 0 90" gives π rad/s about z, and 25 steps of 0.02 s add up to π/2.
            rate[i] = (float) Math.toRadians(Float.parseFloat(degrees[i])) * 2;
        }
        for (int step = 1; step <= 25; step++) {
            // The clock and the phone quaternion both advance by 20 ms per step, so the gyroscope
            // integration and the true orientation stay in step.
            sensorNs += 20_000_000L;
            phone = phone.multiply(Quaternion.fromAngularRate(rate[0], rate[1], rate[2], 0.02f)).normalized();
            sendSensor(sensors, Sensor.TYPE_GYROSCOPE, sensorNs, rate);
            // Every fifth step, that is every 100 ms, the true orientation is sent as x, y, z, w,
            // the rotation vector's order, from which SensorManager.getQuaternionFromVector
            // rebuilds w first.
            if (step % 5 == 0) {
                sendSensor(sensors, Sensor.TYPE_ROTATION_VECTOR, sensorNs, phone.getX(), phone.getY(), phone.getZ(), phone.getW());
            }
        }
    }

    private void menu(String row, String item) {
        ListView list = need(find(root(), null, ListView.class), "list");
        for (int i = 0; i < list.getCount(); i++) {
            View view = list.getAdapter().getView(i, null, list);
            if (title(view).equalsIgnoreCase(row)) {
                // Opens the row's overflow popup; the latest popup is then taken to be this row's.
                view.findViewById(R.id.more_button).performClick();
                PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
                for (int j = 0; j < popup.getMenu().size(); j++) {
                    // Hidden items are skipped, so an item the row hides can't be chosen; the
                    // click goes straight to the popup's listener.
                    if (popup.getMenu().getItem(j).isVisible() && popup.getMenu().getItem(j).getTitle().toString().equalsIgnoreCase(item)) {
                        shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().getItem(j));
                        return;
                    }
                }
            }
        }
        System.out.println("(no row '" + row + "' with a menu item '" + item + "')");
    }

    private void type(String hint, String text) {
        need(find(root(), hint, EditText.class), "field '" + hint + "'").setText(text);
    }

    /**
     * Gives an empty string when there is no hint, so comparisons never meet null.
     */
    private static String hint(TextView view) {
        return view.getHint() == null ? "" : view.getHint().toString();
    }

    /** The first visible view of the type that shows the text or hint (any, for null) or has it as description. */
    private static <T extends View> T find(View view, String text, Class<T> type) {
        // An invisible or gone view hides its whole subtree. The search is depth-first, so the
        // first match in layout order wins.
        if (view.getVisibility() != View.VISIBLE) {
            return null;
        }
        // With null text, any view of the type matches. Otherwise a TextView's text or hint, or
        // any view's content description, must equal the text, ignoring case.
        if (type.isInstance(view) && (text == null || view instanceof TextView && (((TextView) view).getText().toString().equalsIgnoreCase(text)
                || hint((TextView) view).equalsIgnoreCase(text))
                || view.getContentDescription() != null && view.getContentDescription().toString().equalsIgnoreCase(text))) {
            return type.cast(view);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = find(((ViewGroup) view).getChildAt(i), text, type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private void show() {
        StringBuilder screen = new StringBuilder("== " + current().getClass().getSimpleName() + "\n");
        describe(current().getWindow().getDecorView(), screen);
        if (dialog() != null) {
            screen.append("  -- dialog\n");
            describe(dialog().getWindow().getDecorView(), screen);
        }
        String toast = ShadowToast.getTextOfLatestToast();
        // A toast is printed once; the same text shown again straight after is not repeated.
        if (toast != null && !toast.equals(lastToast)) {
            screen.append("  toast: ").append(toast).append("\n");
            lastToast = toast;
        }
        for (; pcLinesShown < pc.lines.size(); pcLinesShown++) {
            // Discovery requests come again and again, so they are counted as shown but not
            // printed.
            if (!pc.lines.get(pcLinesShown).startsWith("discovery request")) {
                screen.append("  pc: ").append(pc.lines.get(pcLinesShown)).append("\n");
            }
        }
        System.out.print(screen);
        System.out.flush();
    }

    /** The texts that a list row shows, its title first. */
    private static List<String> texts(View view, List<String> texts) {
        // Collects depth-first, so the title is the first non-empty visible text.
        if (view.getVisibility() != View.VISIBLE) {
            return texts;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            texts(((ViewGroup) view).getChildAt(i), texts);
        }
        return texts;
    }

    private static String title(View row) {
        List<String> texts = texts(row, new ArrayList<>());
        return texts.isEmpty() ? "" : texts.get(0);
    }

    private static void describe(View view, StringBuilder screen) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof ListView) {
            ListView list = (ListView) view;
            for (int i = 0; i < list.getCount(); i++) {
                List<String> texts = texts(list.getAdapter().getView(i, null, list), new ArrayList<>());
                // The title comes first and the other texts follow in parentheses. Example: texts
                // [Home PC, online] print as "row: Home PC (online)".
                screen.append("  row: ").append(texts.isEmpty() ? "" : texts.remove(0))
                        .append(texts.isEmpty() ? "" : " (" + String.join(", ", texts) + ")").append("\n");
            }
            return;
        }
        if (view instanceof ViewPager) {
            ViewPager pager = (ViewPager) view;
            screen.append("  page ").append(pager.getCurrentItem() + 1).append(" of ").append(pager.getAdapter().getCount()).append("\n");
            for (int i = 0; i < pager.getChildCount(); i++) {
                // The pager keeps neighbouring pages as children too. Each child's layout params
                // hold its page position in a non-public field, read by reflection, so only the
                // current page is described.
                if ((int) ReflectionHelpers.getField(pager.getChildAt(i).getLayoutParams(), "position") == pager.getCurrentItem()) {
                    describe(pager.getChildAt(i), screen);
                }
            }
            return;
        }
        if (view instanceof EditText) {
            screen.append("  [").append(hint((EditText) view)).append(": ").append(((EditText) view).getText()).append("]\n");
        } else if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            // Clickable texts go in brackets, marking what tap can reach.
            screen.append(view.isClickable() ? "  [" : "  ").append(((TextView) view).getText()).append(view.isClickable() ? "]\n" : "\n");
        } else if (view.getContentDescription() != null && view.isClickable()) {
            screen.append("  [").append(view.getContentDescription()).append("]\n");
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                describe(((ViewGroup) view).getChildAt(i), screen);
            }
        }
    }
}
