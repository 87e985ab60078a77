/*
 * Tests of the mouse screen after connecting: touchpad moves, scrolls, taps and two-finger
 * gestures, the three buttons, the 2D/3D mode switch with sensor orientations, volume keys, and
 * the orientation filter alone. connectedMouseScreen stores string settings, registers a gyroscope
 * and a rotation vector sensor, launches the app and goes through ConnectionTest.connect. Each
 * test then drives the views and waits for the script's log lines, such as move 10 -5 sensitivity
 * 1.50. Touch events go straight into Touchpad.onTouchEvent in view pixels, and the sensors field
 * keeps the shadow manager so tests can push sensor events and check listeners.
 */
package zennoren.cursorr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Looper;
import android.os.SystemClock;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.widget.ImageButton;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.List;

import zennoren.cursorr.activities.MainActivity;
import zennoren.cursorr.controls.Touchpad;
import zennoren.cursorr.mouse.orientation.KalmanFilterProvider;
import zennoren.cursorr.mouse.representation.Quaternion;

public class MouseTest extends AppTestBase {
    /**
     * Set by connectedMouseScreen or motionSensors; sendSensor and the listener checks must use
     * this same manager.
     */
    private SensorManager sensors;

    private MainActivity connectedMouseScreen(StandIn pc, String... settings) {
        android.content.SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(app).edit();
        // Settings come in key/value pairs, all stored as strings, for example
        // mouse_2d_sensitivity then 1.5.
        for (int i = 0; i < settings.length; i += 2) {
            editor.putString(settings[i], settings[i + 1]);
        }
        editor.commit();
        sensors = motionSensors();
        MainActivity activity = launch();
        ConnectionTest.connect(activity, pc);
        idle();
        return activity;
    }

    static MotionEvent touch(int action, float x, float y) {
        // A single-pointer event whose down time and event time are both now, with no meta state.
        long now = SystemClock.uptimeMillis();
        return MotionEvent.obtain(now, now, action, x, y, 0);
    }

    static MotionEvent twoFingerMove(float x, float y) {
        // Pointers 0 and 1 share one y and sit 40 px apart in x, so (100, 112) gives (100, 112)
        // and (140, 112). The action is a plain ACTION_MOVE with a pointer count of 2.
        MotionEvent.PointerProperties[] properties = {new MotionEvent.PointerProperties(), new MotionEvent.PointerProperties()};
        MotionEvent.PointerCoords[] coords = {new MotionEvent.PointerCoords(), new MotionEvent.PointerCoords()};
        for (int i = 0; i < 2; i++) {
            properties[i].id = i;
            coords[i].x = x + 40 * i;
            coords[i].y = y;
        }
        long now = SystemClock.uptimeMillis();
        return MotionEvent.obtain(now, now, MotionEvent.ACTION_MOVE, 2, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0);
    }

    static void tap(Touchpad touchpad) {
        // Down and up at one point with no looper time between them.
        touchpad.onTouchEvent(touch(MotionEvent.ACTION_DOWN, 60, 60));
        touchpad.onTouchEvent(touch(MotionEvent.ACTION_UP, 60, 60));
    }

    static long count(StandIn pc, String line) {
        // Counts exact matches, unlike printed(), which matches prefixes.
        return pc.lines.stream().filter(line::equals).count();
    }

    @Test
    public void touchpadSendsMovesClicksAndScrolls() throws Exception {
        try (StandIn pc = new StandIn("--name", "Desk")) {
            MainActivity activity = connectedMouseScreen(pc, "mouse_2d_sensitivity", "1.5", "scroll_sensitivity", "2.0");
            Touchpad touchpad = activity.findViewById(R.id.touchpad);

            // A drag from (100, 100) to (110, 95) is sent as the delta move 10 -5, with
            // sensitivity 1.5 printed to two decimals.
            touchpad.onTouchEvent(touch(MotionEvent.ACTION_DOWN, 100, 100));
            touchpad.onTouchEvent(touch(MotionEvent.ACTION_MOVE, 110, 95));
            touchpad.onTouchEvent(touch(MotionEvent.ACTION_UP, 110, 95));
            pc.await("move 10 -5 sensitivity 1.50");

            // A point 20 px inside the right edge lies in the scroll strip. There, dragging down
            // by 10 is sent as scroll 0 -10, with the sign flipped relative to the touch.
            float strip = touchpad.getWidth() - 20;
            touchpad.onTouchEvent(touch(MotionEvent.ACTION_DOWN, strip, 100));
            touchpad.onTouchEvent(touch(MotionEvent.ACTION_MOVE, strip, 110));
            touchpad.onTouchEvent(touch(MotionEvent.ACTION_UP, strip, 110));
            pc.await("scroll 0 -10 sensitivity 2.00");

            touchpad.onTouchEvent(touch(MotionEvent.ACTION_DOWN, 100, 100));
            // Two fingers moving from y 100 to 112 outside the strip scroll by +12, without the
            // strip's sign flip.
            touchpad.onTouchEvent(twoFingerMove(100, 112));
            touchpad.onTouchEvent(touch(MotionEvent.ACTION_UP, 100, 112));
            pc.await("scroll 0 12 sensitivity 2.00");

            // Advances the looper clock 1 s before and after the tap, so a single tap is sent as
            // exactly one left click.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            tap(touchpad);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            idleUntil("one left click", 5000, () -> count(pc, "button left") == 1);
            tap(touchpad);
            // Two taps 100 ms apart form a double tap that sends two more left clicks, three in
            // all.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            tap(touchpad);
            idleUntil("a double tap's two left clicks", 5000, () -> count(pc, "button left") == 3);
        }
    }

    @Test
    public void gesturesOffTwoFingersMoveAndTrailFollowsSetting() throws Exception {
        try (StandIn pc = new StandIn("--name", "Desk")) {
            MainActivity activity = connectedMouseScreen(pc);
            // Changed after the screen is up; the next gesture already follows them.
            PreferenceManager.getDefaultSharedPreferences(app).edit()
                    .putBoolean("recognize_gestures", false).putBoolean("touchpad_trail", false).commit();
            Touchpad touchpad = activity.findViewById(R.id.touchpad);
            touchpad.onTouchEvent(touch(MotionEvent.ACTION_DOWN, 100, 100));
            // With gestures off, a two-finger move of 7 is a plain move, and no scroll line may
            // appear.
            touchpad.onTouchEvent(twoFingerMove(100, 107));
            pc.await("move 0 7");
            assertFalse(pc.printed("scroll"));

            // Draws into an offscreen bitmap of the view's size. With the trail off, the private
            // positions list stays empty; with it on, two draws leave two entries.
            Canvas canvas = new Canvas(Bitmap.createBitmap(touchpad.getWidth(), touchpad.getHeight(), Bitmap.Config.ARGB_8888));
            touchpad.draw(canvas);
            assertEquals(0, ((List<?>) ReflectionHelpers.getField(touchpad, "positions")).size());
            PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("touchpad_trail", true).commit();
            touchpad.draw(canvas);
            touchpad.draw(canvas);
            assertEquals(2, ((List<?>) ReflectionHelpers.getField(touchpad, "positions")).size());
        }
    }

    @Test
    public void scrollStripBoundsAreStrictAndFirstMoveStartsAtTouchDown() throws Exception {
        try (StandIn pc = new StandIn("--name", "Desk")) {
            MainActivity activity = connectedMouseScreen(pc);
            Touchpad touchpad = activity.findViewById(R.id.touchpad);
            // edge is 50 px left of the content's right side: x equal to edge counts as outside
            // the strip, and edge + 1 as inside.
            float edge = touchpad.getWidth() - touchpad.getPaddingLeft() - touchpad.getPaddingRight() - 50;
            // On the strip's left edge, and inside it but in the top margin: plain moves
            touchpad.onTouchEvent(touch(MotionEvent.ACTION_DOWN, edge, 100));
            touchpad.onTouchEvent(touch(MotionEvent.ACTION_MOVE, edge, 103));
            touchpad.onTouchEvent(touch(MotionEvent.ACTION_UP, edge, 103));
            // y 24 is in the strip's top margin, where a touch inside the strip still moves rather
            // than scrolls.
            touchpad.onTouchEvent(touch(MotionEvent.ACTION_DOWN, edge + 1, 24));
            touchpad.onTouchEvent(touch(MotionEvent.ACTION_MOVE, edge + 1, 28));
            touchpad.onTouchEvent(touch(MotionEvent.ACTION_UP, edge + 1, 28));
            // Moves of 3 and 4 show both touches were handled as plain moves.
            pc.await("move 0 3");
            pc.await("move 0 4");
            // Just inside: scroll, measured from this touch-down, not from the last touch-up
            touchpad.onTouchEvent(touch(MotionEvent.ACTION_DOWN, edge + 1, 200));
            touchpad.onTouchEvent(touch(MotionEvent.ACTION_MOVE, edge + 1, 201));
            // 200 to 201 gives scroll 0 -1 only when measured from this touch-down; a scroll
            // measured from the previous touch-up must never be printed.
            pc.await("scroll 0 -1");
            assertFalse(pc.printed("scroll 0 -17"));
        }
    }

    @Test
    public void buttonsSendTheirButtonAndVibrate() throws Exception {
        try (StandIn pc = new StandIn("--name", "Desk")) {
            MainActivity activity = connectedMouseScreen(pc);
            for (String button : new String[]{"left", "middle", "right"}) {
                // Finds button_touch_left, _middle and _right by resource name; touching each down
                // and up must send button followed by its name.
                int id = activity.getResources().getIdentifier("button_touch_" + button, "id", activity.getPackageName());
                activity.findViewById(id).dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, 5, 5));
                activity.findViewById(id).dispatchTouchEvent(touch(MotionEvent.ACTION_UP, 5, 5));
                pc.await("button " + button);
            }
            Vibrator vibrator = (Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE);
            // The shadow vibrator records the last vibration length, which must be 80 ms.
            assertEquals(80, shadowOf(vibrator).getMilliseconds());
        }
    }

    @Test
    public void modeButtonSwitchesTo3dWhichSendsOrientations() throws Exception {
        try (StandIn pc = new StandIn("--name", "Desk")) {
            // mouse_mode is stored as the string 2.
            MainActivity activity = connectedMouseScreen(pc, "mouse_3d_sensitivity", "0.5", "mouse_mode", "2");
            ImageButton mode = activity.findViewById(R.id.button_mode);
            // The first click switches to 3D: a toast, the 3D icon resource, and sensor listeners
            // registered.
            mode.performClick();
            assertEquals(activity.getString(R.string.toast_3d_mode), ShadowToast.getTextOfLatestToast());
            assertEquals(R.drawable.ic_mouse_3d, shadowOf(mode.getDrawable()).getCreatedFromResId());
            assertFalse(shadowOf(sensors).getListeners().isEmpty());

            // The rotation vector is the identity quaternion. The first orientation sent carries
            // init=true and the 3D sensitivity 0.50, and later ones carry init=false.
            sendSensor(sensors, Sensor.TYPE_ROTATION_VECTOR, 1_000_000L, 0f, 0f, 0f, 1f);
            sendSensor(sensors, Sensor.TYPE_GYROSCOPE, 2_000_000L, 0f, 0f, 1f);
            pc.await("3d w=1.0000 x=0.0000 y=0.0000 z=0.0000 init=true sensitivity 0.50");
            pc.await("3d w=1.0000 x=0.0000 y=0.0000 z=0.0000 init=false");

            // Switching back to 2D must unregister every sensor listener.
            mode.performClick();
            assertEquals(activity.getString(R.string.toast_2d_mode), ShadowToast.getTextOfLatestToast());
            assertTrue(shadowOf(sensors).getListeners().isEmpty());

            // "Last used" opens the next mouse screen in the mode used last: here 2D, then 3D
            assertEquals(0, zennoren.cursorr.utils.PreferenceUtil.getInstance(app).getDefaultMouseMode());
            mode.performClick();
            assertEquals(1, zennoren.cursorr.utils.PreferenceUtil.getInstance(app).getDefaultMouseMode());
        }
    }

    @Test
    public void volumeKeysGoToThePcOnlyWhenEnabledAndConnected() throws Exception {
        try (StandIn pc = new StandIn("--name", "Desk")) {
            MainActivity activity = connectedMouseScreen(pc);
            KeyEvent key = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP);
            // Volume forwarding is off by default, so the key is not consumed and onKeyDown
            // returns false.
            assertFalse(activity.onKeyDown(KeyEvent.KEYCODE_VOLUME_UP, key));

            PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("volume_buttons", true).commit();
            // Once enabled, each volume key is consumed and sent as a hardware line, and one press
            // gives exactly one line.
            assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_VOLUME_UP, key));
            assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_VOLUME_DOWN, key));
            assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_VOLUME_MUTE, key));
            pc.await("hardware volume_up");
            pc.await("hardware volume_down");
            pc.await("hardware volume_mute");
            assertEquals(1, count(pc, "hardware volume_up"));
        }
    }

    @Test
    public void kalmanFilterFollowsASteadyRotation() {
        sensors = motionSensors();
        // The filter listens on the shadow manager itself, so sendSensor reaches it without the
        // app.
        KalmanFilterProvider filter = new KalmanFilterProvider(sensors);

        // 0.5 rad/s about z for 2 s, the gyroscope at 100 Hz, the rotation vector at 10 Hz
        float rate = 0.5f;
        // 201 steps 10 ms apart. The gyroscope reports every step, and every tenth step the
        // rotation vector reports the true angle about z as a quaternion (sin half-angle, cos
        // half-angle).
        for (int step = 0; step <= 200; step++) {
            long time = step * 10_000_000L;
            float angle = rate * step * 0.01f;
            sendSensor(sensors, Sensor.TYPE_GYROSCOPE, time, 0f, 0f, rate);
            if (step % 10 == 0) {
                sendSensor(sensors, Sensor.TYPE_ROTATION_VECTOR, time, 0f, 0f, (float) Math.sin(angle / 2), (float) Math.cos(angle / 2));
            }
        }
        // At t = 2 s the angle is 0.5 × 2 = 1 rad, so the half-angle terms are w = cos 0.5 and z =
        // sin 0.5, each within 1e-3.
        Quaternion q = filter.getQuaternion();
        assertEquals(Math.cos(0.5), q.getW(), 1e-3);
        assertEquals(Math.sin(0.5), q.getZ(), 1e-3);

        // A measurement that disagrees moves the estimate only part of the way: the gain is below 1
        sendSensor(sensors, Sensor.TYPE_ROTATION_VECTOR, 2_010_000_000L, 0f, 0f, 0f, 1f);
        // Recovers the angle as 2·atan2(z, w). The identity reading pulls the estimate toward 0,
        // and it must stay strictly between 0.5 and 0.999 rad.
        double angle = 2 * Math.atan2(filter.getQuaternion().getZ(), filter.getQuaternion().getW());
        assertTrue("between 0 and 1 rad: " + angle, angle > 0.5 && angle < 0.999);
        filter.sensorStop();
    }
}
