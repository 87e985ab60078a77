/*
 * Base class for Robolectric tests that run the whole app against an external script playing the
 * PC side over a local virtual link. Before each test it checks that the network interface named
 * cursorr-host exists and points the broadcast_address preference at 10.213.77.255. After each
 * test it clears the static flags and threads in NetworkManager, then waits for UDP port 1235 to
 * be free so the next test can bind it. The helpers grant permissions, register motion sensors,
 * launch MainActivity and drain the main looper, and idleUntil polls a condition while draining
 * it. StandIn runs the script as a child process, gathers its output on a daemon thread and blocks
 * in its constructor until the script prints ready.
 */
package zennoren.cursorr;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Looper;
import android.preference.PreferenceManager;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.DatagramSocket;
import java.net.NetworkInterface;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import zennoren.cursorr.activities.MainActivity;
import zennoren.cursorr.network.ClientIOState;
import zennoren.cursorr.network.NetworkManager;

/**
 * Runs the app as a device would: permissions granted as at install, discovery pointed at the
 * veth link to the PC stand-in (never the real network), network threads ended after each test.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
    /**
     * Address where the tests expect the script's PC to appear; tests compare it with the
     * addresses the app records for devices.
     */
    public static final String PC_ADDRESS = "10.213.77.2";

    protected Application app;

    @Before
    public void pointAtStandInLink() throws IOException {
        // Fails at once with setup instructions when the link interface is absent, instead of
        // letting a test wait out its discovery timeouts.
        assertNotNull("the veth link to the PC stand-in is missing: run stubs/pc-standin.sh --link-only as root",
                NetworkInterface.getByName("cursorr-host"));
        app = RuntimeEnvironment.getApplication();
        // commit() writes synchronously, so the value is stored before any test launches the app.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("broadcast_address", "10.213.77.255").commit();
    }

    protected void grantPermissions() {
        // Granted on the shadow application, so permission checks made by the app find them held;
        // launch() calls this first.
        shadowOf(app).grantPermissions(Manifest.permission.INTERNET,
                Manifest.permission.CHANGE_WIFI_MULTICAST_STATE, Manifest.permission.ACCESS_NETWORK_STATE);
    }

    /** A phone with a gyroscope and a rotation vector sensor. */
    protected SensorManager motionSensors() {
        // Registering on the shadow SensorManager makes getDefaultSensor return these sensors;
        // call this before launch() if the app should find them when it starts.
        SensorManager sensors = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
        shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_GYROSCOPE));
        shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ROTATION_VECTOR));
        return sensors;
    }

    protected static void sendSensor(SensorManager sensors, int type, long timestampNs, float... values) {
        // Builds an event for the sensor already registered under that type and delivers it to
        // every listener on the shadow manager. The type must be registered first, or
        // getDefaultSensor yields null. Timestamps are in nanoseconds, so 2_000_000L is 2 ms.
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                .setSensor(sensors.getDefaultSensor(type)).setTimestamp(timestampNs).setValues(values).build());
    }

    protected MainActivity launch() {
        grantPermissions();
        // setup() runs create, start, postCreate, resume and visible, and idle() then runs the
        // tasks those steps posted to the main looper.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        return activity;
    }

    @After
    public void endNetworkThreads() throws InterruptedException {
        // The discovery flag is cleared first so its loop ends at its next check. The client
        // thread gets DISCONNECTED_BY_CANCEL before stopCommunication runs. The statics are nulled
        // because every test in the JVM shares them.
        NetworkManager.sBroadcastAlive = false;
        if (NetworkManager.mClientIOThread != null) {
            NetworkManager.mClientIOThread.setSocketState(ClientIOState.DISCONNECTED_BY_CANCEL);
            NetworkManager.mClientIOThread.stopCommunication();
        }
        NetworkManager.sConnectionAlive = false;
        NetworkManager.mClientIOThread = null;
        NetworkManager.mBroadcastReceiverThread = null;
        // Without this wait, the next test's discovery could find port 1235 still bound.
        waitForDiscoveryPortToClose();
    }

    /** A stopped discovery thread closes its port within its 2.5 s receive timeout. */
    protected static void waitForDiscoveryPortToClose() throws InterruptedException {
        // Polls every 100 ms for up to 5 s, twice the receive timeout above, by binding port 1235
        // itself; try-with-resources closes a successful probe at once. If the port is still busy
        // after 5 s it returns without failing.
        long end = System.currentTimeMillis() + 5000;
        while (System.currentTimeMillis() < end) {
            try (DatagramSocket probe = new DatagramSocket(1235)) {
                return;
            } catch (IOException busy) {
                Thread.sleep(100);
            }
        }
    }

    protected static void idle() {
        // Runs every main-looper task that is due now; the looper clock does not advance, so
        // delayed tasks stay queued.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until the condition holds, as the UI thread would while waiting. */
    protected static void idleUntil(String what, long timeoutMs, BooleanSupplier condition) {
        // The condition is tested after each drain and before the deadline check, so a condition
        // that turns true on the last pass still passes. The deadline uses wall-clock time, and
        // each 50 ms sleep gives real network threads time to run. An interrupt becomes an
        // AssertionError so callers need not declare it.
        long end = System.currentTimeMillis() + timeoutMs;
        while (true) {
            idle();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                fail("timed out waiting for " + what);
            }
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** The PC stand-in, on its own host behind the veth link, and every line it printed. */
    public static class StandIn implements AutoCloseable {
        /**
         * The reader thread appends while test threads read, hence the copy-on-write list; stderr
         * lands here too because the error stream is redirected.
         */
        public final List<String> lines = new CopyOnWriteArrayList<>();
        private final Process process;
        private final Writer input;

        public StandIn(String... args) throws IOException {
            // The script path is resolved against the working directory, and the caller's
            // arguments follow it.
            String[] command = new String[args.length + 2];
            command[0] = "bash";
            command[1] = "stubs/pc-standin.sh";
            System.arraycopy(args, 0, command, 2, args.length);
            process = new ProcessBuilder(command).redirectErrorStream(true).start();
            input = new OutputStreamWriter(process.getOutputStream());
            // Drains output continuously so the child cannot stall on a full pipe. The loop ends
            // when the process closes its output, for example after close() destroys it. It is a
            // daemon so a blocked read cannot keep the JVM alive.
            Thread reader = new Thread(() -> {
                try (BufferedReader out = new BufferedReader(new InputStreamReader(process.getInputStream()))) {
                    for (String line; (line = out.readLine()) != null; ) {
                        lines.add(line);
                    }
                } catch (IOException ignored) {
                }
            });
            reader.setDaemon(true);
            reader.start();
            try {
                // Waits up to 10 s for a line starting with ready. On failure the process is
                // destroyed before rethrowing, because try-with-resources closes only objects
                // whose constructor completed.
                await("ready");
            } catch (AssertionError | RuntimeException e) {
                close();
                throw e;
            }
        }

        public boolean printed(String prefix) {
            // Prefix match against every line seen so far, so a line printed earlier in the test
            // also counts.
            return lines.stream().anyMatch(line -> line.startsWith(prefix));
        }

        /** Waits for a line that starts with the prefix, running the main looper meanwhile. */
        public void await(String prefix) {
            // The failure message lists the lines captured when the wait began.
            idleUntil("the stand-in to print '" + prefix + "', it printed " + lines, 10000, () -> printed(prefix));
        }

        public void command(String line) throws IOException {
            // One newline-terminated line on the script's standard input, flushed so it arrives at
            // once.
            input.write(line + "\n");
            input.flush();
        }

        @Override
        public void close() {
            // destroy() asks the process to end and waitFor() blocks until it exits, so the
            // process is gone when close returns.
            process.destroy();
            try {
                process.waitFor();
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }
}
