package zennoren.cursorr;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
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

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowToast;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.ArrayDeque;
import java.util.Deque;

import zennoren.cursorr.network.NetworkService;

/**
 * Runs the app in Robolectric for a person at a terminal (scripts/start.sh): starts the manifest's
 * launcher activity on a phone with a gyroscope, prints what the screen shows, and takes commands:
 * tap TEXT, menu ROW ITEM, type HINT TEXT, drag X Y DX DY (on the touchpad), key VOLUME_UP, back,
 * wait SECONDS, show, quit. Not part of the tests.
 */
public class AppConsole extends AppTestBase {
    private final Deque<ActivityController<? extends Activity>> screens = new ArrayDeque<>();
    private ServiceController<NetworkService> service;
    private String lastToast;

    @Test
    public void run() throws Exception {
        SensorManager sensors = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
        shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_GYROSCOPE));
        shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ROTATION_VECTOR));
        grantPermissions();
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        open(launcher);
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        show();
        for (String line; (line = in.readLine()) != null && !line.trim().equals("quit"); ) {
            String[] words = line.trim().split(" ", 2);
            String rest = words.length > 1 ? words[1] : "";
            switch (words[0]) {
                case "tap": tap(rest); break;
                case "menu": menu(rest.substring(0, rest.lastIndexOf(' ')), rest.substring(rest.lastIndexOf(' ') + 1)); break;
                case "type": type(rest.substring(0, rest.indexOf(' ')), rest.substring(rest.indexOf(' ') + 1)); break;
                case "back": back(); break;
                case "drag": drag(rest.split(" ")); break;
                case "key": current().onKeyDown(KeyEvent.class.getField("KEYCODE_" + rest.toUpperCase()).getInt(null), null); break;
                case "wait": waitFor(Double.parseDouble(rest)); break;
                case "show": break;
                default: System.out.println("? commands: tap TEXT | menu ROW ITEM | type HINT TEXT | drag X Y DX DY | key VOLUME_UP | back | wait SECONDS | show | quit");
            }
            step();
            show();
        }
    }

    @SuppressWarnings("unchecked")
    private void open(Intent intent) throws ClassNotFoundException {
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
        while (current().isFinishing() && screens.size() > 1) {
            screens.pop().pause().stop().destroy();
        }
        Intent next = shadowOf(current()).getNextStartedActivity();
        if (next != null && next.getComponent() != null) {
            open(next);
        } else if (next != null) {
            System.out.println("(an intent for another app: " + next + ")");
        }
        Intent started = shadowOf(app).getNextStartedService();
        if (started != null) {
            service = Robolectric.buildService(NetworkService.class, started).create().startCommand(0, 1);
            System.out.println("(service started: " + started.getStringExtra("Server") + ")");
        }
        if (shadowOf(app).getNextStoppedService() != null && service != null) {
            service.destroy();
            service = null;
            System.out.println("(service stopped)");
        }
        idle();
    }

    private void waitFor(double seconds) throws Exception {
        long end = System.currentTimeMillis() + (long) (seconds * 1000);
        while (System.currentTimeMillis() < end) {
            step();
            Thread.sleep(50);
        }
    }

    private Dialog dialog() {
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
        ListView list = current().findViewById(R.id.listView);
        for (int i = 0; dialog() == null && list != null && i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            if (((TextView) row.findViewById(R.id.code)).getText().toString().equalsIgnoreCase(text)) {
                list.performItemClick(row, i, i);
                return;
            }
        }
        View view = find(root(), text);
        if (view == null) {
            System.out.println("(nothing shows '" + text + "')");
        } else {
            // a finger's touch, down then up, so that touch listeners see it too
            view.dispatchTouchEvent(MouseTest.touch(MotionEvent.ACTION_DOWN, 1, 1));
            view.dispatchTouchEvent(MouseTest.touch(MotionEvent.ACTION_UP, 1, 1));
        }
    }

    private void drag(String[] numbers) {
        View touchpad = current().findViewById(R.id.touchpad);
        float x = Float.parseFloat(numbers[0]), y = Float.parseFloat(numbers[1]);
        float dx = Float.parseFloat(numbers[2]), dy = Float.parseFloat(numbers[3]);
        touchpad.dispatchTouchEvent(MouseTest.touch(MotionEvent.ACTION_DOWN, x, y));
        touchpad.dispatchTouchEvent(MouseTest.touch(MotionEvent.ACTION_MOVE, x + dx, y + dy));
        touchpad.dispatchTouchEvent(MouseTest.touch(MotionEvent.ACTION_UP, x + dx, y + dy));
    }

    private void menu(String row, String item) {
        ListView list = current().findViewById(R.id.listView);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View view = list.getAdapter().getView(i, null, list);
            if (((TextView) view.findViewById(R.id.code)).getText().toString().equalsIgnoreCase(row)) {
                view.findViewById(R.id.more_button).performClick();
                PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
                for (int j = 0; j < popup.getMenu().size(); j++) {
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
        View field = find(root(), hint);
        if (field instanceof EditText) {
            ((EditText) field).setText(text);
        } else {
            System.out.println("(no field '" + hint + "')");
        }
    }

    private static View find(View view, String text) {
        if (view.getVisibility() != View.VISIBLE) {
            return null;
        }
        if (view instanceof TextView && (((TextView) view).getText().toString().equalsIgnoreCase(text)
                || view instanceof EditText && String.valueOf(((TextView) view).getHint()).equalsIgnoreCase(text))
                || view.getContentDescription() != null && view.getContentDescription().toString().equalsIgnoreCase(text)) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), text);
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
        ListView list = current().findViewById(R.id.listView);
        for (int i = 0; list != null && i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            screen.append("  row: ").append(((TextView) row.findViewById(R.id.code)).getText())
                    .append(" (").append(((TextView) row.findViewById(R.id.subtitle)).getText()).append(")\n");
        }
        if (dialog() != null) {
            screen.append("  -- dialog\n");
            describe(dialog().getWindow().getDecorView(), screen);
        }
        String toast = ShadowToast.getTextOfLatestToast();
        if (toast != null && !toast.equals(lastToast)) {
            screen.append("  toast: ").append(toast).append("\n");
            lastToast = toast;
        }
        System.out.print(screen);
        System.out.flush();
    }

    private static void describe(View view, StringBuilder screen) {
        if (view.getVisibility() != View.VISIBLE || view instanceof ListView) {
            return;
        }
        if (view instanceof EditText) {
            screen.append("  [").append(((EditText) view).getHint()).append(": ").append(((EditText) view).getText()).append("]\n");
        } else if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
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
