/*
 * Hosts two screens, a connection screen and a mouse screen, and swaps them into one content frame
 * according to the connection state kept in static fields of NetworkManager. On creation it asks
 * for network permissions on API 23 and later, then shows the mouse screen if a connection is
 * alive and the connection screen otherwise. As IClientIOChanged it receives connect, disconnect
 * and refusal events and posts the fragment work to the UI thread. Fragment switches requested
 * while paused are only remembered by tag and replayed in onResume.
 */
package zennoren.cursorr.activities;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import zennoren.cursorr.R;
import zennoren.cursorr.activities.base.BaseAppActivity;
import zennoren.cursorr.fragments.ConnectionFragment;
import zennoren.cursorr.fragments.MouseFragment;
import zennoren.cursorr.interfaces.IClientIOChanged;
import zennoren.cursorr.mouse.orientation.OrientationProvider;
import zennoren.cursorr.network.NetworkManager;
import zennoren.cursorr.network.NetworkService;
import zennoren.cursorr.utils.PreferenceUtil;

public class MainActivity extends BaseAppActivity implements IClientIOChanged
{
	private ConnectionFragment mConnectionFragment;
	private MouseFragment mMouseFragment;

	/**
	 * Matched in onRequestPermissionsResult to recognise the network permission request.
	 */
	private static final int REQUEST_INTERNET_ACCESS = 1001;
	
	/**
	 * Tag of a switch requested while paused; onResume replays it and a committed switch clears
	 * it.
	 */
	private String mLastFragmentTag;

	/**
	 * True between onPause and onResume; displayFragment defers every switch while it is set.
	 */
	private boolean isPaused = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);

		// On recreation the fragment manager has restored the fragments, so the instances are
		// looked up by the tags displayFragment used instead of being created anew.
		if(savedInstanceState != null) {
			// The mouse fragment is only looked up while a connection is alive, and this new
			// activity instance is then registered as the I/O listener in place of the old one.
			if(NetworkManager.sConnectionAlive && NetworkManager.mClientIOThread != null) {
				mMouseFragment = (MouseFragment) getSupportFragmentManager().findFragmentByTag("MouseFragment");
				NetworkManager.mClientIOThread.setClientIOListener(this);
			}
			mConnectionFragment = ((ConnectionFragment) getSupportFragmentManager().findFragmentByTag("ConnectionFragment"));
		} else {
			if(mConnectionFragment == null) {
				mConnectionFragment = new ConnectionFragment();
			}
		}

		setContentView(R.layout.activity_main);

		// Runtime permissions start at API 23; below that, startup goes straight on.
		if(Build.VERSION.SDK_INT >= 23) {
			getInternetPermission();
		} else {
			initApplication();
		}
	}

	@Override
	public void onDeviceDisconnected() {
		// Fragment transactions must run on the UI thread, so the switch is posted there.
		runOnUiThread(() -> setConnectionFragment());
	}

	@Override
	public void onDeviceConnected() 
	{
		// The connected server is saved as a favourite before the network list is reloaded; only
		// the screen switch is posted to the UI thread.
		mConnectionFragment.stopLocalDevicesDiscovery();
		PreferenceUtil.getInstance(this).addDeviceToFavourites(NetworkManager.sServerInfo);
		mConnectionFragment.reloadNetworkList(false);


		runOnUiThread(() -> {
			PreferenceUtil.getInstance(this).isUserPremium();
			showMouseFragment();
		});
	}

	@Override
	public void onDeviceRefused() {
		runOnUiThread(() -> mConnectionFragment.showDeviceDeniedConnectionDialog());
	}
	
	public void restoreFragments() {		
		// If a connection is alive but no mouse fragment was found, displayFragment gets null and
		// shows nothing.
		if(NetworkManager.sConnectionAlive) {
			displayFragment(mMouseFragment, "MouseFragment");
		} else {
			displayFragment(mConnectionFragment, "ConnectionFragment");
		}
	}

	public void showMouseFragment() {
		// Without a gyroscope the mouse screen is never shown; a toast appears and the connection
		// screen stays.
		if(OrientationProvider.checkGyro(this)) {
			mMouseFragment = new MouseFragment();
			displayFragment(mMouseFragment, "MouseFragment");
		} else {
			Toast.makeText(this, getString(R.string.toast_no_gyroscope), Toast.LENGTH_LONG).show();
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);

		if (requestCode == REQUEST_INTERNET_ACCESS) {
			// An empty result array counts as denied, and only the first entry, INTERNET, is
			// checked; on denial no fragment is ever displayed.
			if (grantResults.length == 0
					|| grantResults[0] != PackageManager.PERMISSION_GRANTED) 
			{
				Toast.makeText(this, getString(R.string.toast_permission_denied), Toast.LENGTH_LONG).show();
			} else {
				initApplication();
			}
		}
	}

	private void getInternetPermission() {
		boolean hasInternet = ContextCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.INTERNET) == PackageManager.PERMISSION_GRANTED;
		boolean hasWifiMulticastState =  ContextCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.CHANGE_WIFI_MULTICAST_STATE) == PackageManager.PERMISSION_GRANTED;
		boolean hasAccessNetworkState =  ContextCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.ACCESS_NETWORK_STATE) == PackageManager.PERMISSION_GRANTED;
		// All three permissions are requested together if any one is missing; the answer arrives
		// in onRequestPermissionsResult.
		if (!hasInternet || !hasWifiMulticastState || !hasAccessNetworkState) {
			ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.INTERNET, Manifest.permission.CHANGE_WIFI_MULTICAST_STATE, Manifest.permission.ACCESS_NETWORK_STATE}, REQUEST_INTERNET_ACCESS);
		} else {
			initApplication();
		}
	}

	private void initApplication()
	{
		restoreFragments();
	}

	public void setConnectionFragment() {
		// A disconnect event can arrive after the activity is destroyed; such a late call is
		// ignored instead of running a fragment transaction.
		if (isDestroyed()) return;
		displayFragment(mConnectionFragment, "ConnectionFragment");
	}

	@Override
	public void onResume() {
		super.onResume();
		isPaused = false;
		// Replays a switch deferred while paused; any tag other than MouseFragment means the
		// connection screen.
		if (mLastFragmentTag != null) {
			if (mLastFragmentTag.equals("MouseFragment")) {
				displayFragment(mMouseFragment, "MouseFragment");
			} else {
				displayFragment(mConnectionFragment, "ConnectionFragment");
			}
		}

		// The flag is cleared before recreate() so the next onResume does not recreate the
		// activity again.
		if(PreferenceUtil.getInstance(this).isFirstPremium()){
			PreferenceUtil.getInstance(this).setUserFirstPremium();
			Log.e("DEBUG_", "Recreate");
			recreate();
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		isPaused = true;
	}

	@Override
	public void onDestroy()
	{
		super.onDestroy();

		// Only on a real finish, not a configuration change such as rotation, are discovery
		// broadcasting and the network service stopped.
		if(this.isFinishing())
		{
			NetworkManager.mBroadcastReceiverThread.stopBroadcast();
			if(NetworkManager.sConnectionAlive)
			{
				stopService(new Intent(this, NetworkService.class));
			}
		}
	}

	/*
	 * Enables usage of hardware keys (volume buttons) and to control mouse events
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Volume keys are forwarded only while connected and on the mouse screen (never shown
		// without a gyroscope); otherwise they keep their default behaviour.
		if (NetworkManager.sConnectionAlive && NetworkManager.mClientIOThread != null && mMouseFragment != null) {
			switch (keyCode) {
			case KeyEvent.KEYCODE_VOLUME_DOWN:
				// The fragment's return value decides whether the key event is consumed or falls
				// through to the default handling.
				return mMouseFragment.handleHardwareButtons("volume_down");
			case KeyEvent.KEYCODE_VOLUME_UP:
				return mMouseFragment.handleHardwareButtons("volume_up");
			case KeyEvent.KEYCODE_VOLUME_MUTE:
				return mMouseFragment.handleHardwareButtons("volume_mute");
			}
		}
		return super.onKeyDown(keyCode, event);
	}

	public void displayFragment(Fragment fragment, String tag) {
		// While paused nothing is committed, which avoids a commit after state may have been
		// saved; the tag is stored for onResume.
		if(this.isPaused) {
			mLastFragmentTag = tag;
			return;
		}

		// A null fragment commits nothing and leaves the stored tag as it was.
		if(fragment != null) {
			// Each switch goes on the back stack under its tag, yet onBackPressed never calls
			// super, so the back key never pops it.
			getSupportFragmentManager().beginTransaction()
			.setCustomAnimations(R.anim.enter_animation, R.anim.exit_animation)
				.replace(R.id.content_frame, fragment, tag)
				.addToBackStack(tag)
				.commit();
			mLastFragmentTag = null;
		}
	}


	@Override
	public void onBackPressed() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		// Back always shows a dialog: while connected the positive button stops the network
		// service, otherwise it finishes and removes the task; the negative buttons do nothing.
		if(NetworkManager.sConnectionAlive) {
			builder.setMessage(getString(R.string.alert_close_connection_summary))
				.setPositiveButton(getString(R.string.alert_close_connection_positive), (dialogInterface, i) -> stopService(new Intent(this, NetworkService.class)))
				.setNegativeButton(getString(R.string.alert_close_connection_negative), (dialogInterface, i) -> {

				});
		} else {
			builder.setMessage(getString(R.string.alert_exit_summary))
				.setPositiveButton(getString(R.string.alert_exit_positive), (dialogInterface, i) -> finishAndRemoveTask())
				.setNegativeButton(getString(R.string.alert_exit_negative), (dialogInterface, i) -> {

				});
		}
		builder.create();
		builder.show();
	}
}
