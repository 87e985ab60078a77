/*
 * Posts an ongoing notification naming the connected server each time the service is started. When
 * destroyed, it removes the notification and, if a connection is alive, marks it as ended by the
 * user and stops the client thread's communication. It offers no binding.
 */
package zennoren.cursorr.network;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;

import androidx.core.app.NotificationCompat;

import zennoren.cursorr.R;

/**
 * Runs while the phone is connected to a PC and shows it in an ongoing notification. Stopping it
 * ends the connection as the user's own.
 */
public class NetworkService extends Service {
    private static final String CHANNEL_ID = "connection";
    private static final int NOTIFICATION_ID = 1;

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // Notification channels exist only from API 26 on; creating one again with the same id
        // does not add a second channel.
        if (Build.VERSION.SDK_INT >= 26) {
            manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID,
                    getString(R.string.notification_channel), NotificationManager.IMPORTANCE_LOW));
        }
        // onStartCommand may receive a null intent, so the extra is read only when one is present.
        String server = intent != null ? intent.getStringExtra("Server") : null;
        // A fixed NOTIFICATION_ID means each later start replaces the text instead of adding
        // another notification.
        manager.notify(NOTIFICATION_ID, new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(R.drawable.logo_256px)
                .setContentTitle(getString(R.string.app_name))
                .setContentText(getString(R.string.notification_connected, server))
                .setOngoing(true)
                .build());
        // The system does not recreate this service after killing its process.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        ((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE)).cancel(NOTIFICATION_ID);
        // Read once into a local, so the worker thread acts on this object even if the shared
        // field changes afterwards.
        ClientIOThread clientIOThread = NetworkManager.mClientIOThread;
        if (NetworkManager.sConnectionAlive && clientIOThread != null) {
            // Sending the stop is network I/O, which Android keeps off the main thread
            new Thread(() -> {
                // The state is set first, so it is already in place when stopCommunication runs.
                clientIOThread.setSocketState(ClientIOState.DISCONNECTED_BY_USER);
                clientIOThread.stopCommunication();
            }).start();
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
