package zennoren.cursorr.fragments;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextUtils;
import android.text.method.DigitsKeyListener;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import java.util.ArrayList;

import zennoren.cursorr.R;
import zennoren.cursorr.activities.SettingsActivity;
import zennoren.cursorr.activities.WelcomeActivity;
import zennoren.cursorr.adapters.DeviceAdapter;
import zennoren.cursorr.network.BroadcastReceiverThread;
import zennoren.cursorr.network.ClientIOState;
import zennoren.cursorr.network.ClientIOThread;
import zennoren.cursorr.network.NetworkManager;
import zennoren.cursorr.network.models.ServerInfo;
import zennoren.cursorr.utils.PreferenceUtil;

/**
 * This is the base fragment for the discovery/connection activity. It shows a list of all local devices discovered
 * by the broadcast receiver and allows for cancelling/aborting communication
 */
public class ConnectionFragment extends Fragment {

    private View mView;
    private ImageView mSettingsButton;
    private ImageView mInfoButton;
    private Button mAddDeviceButton;
    private ListView mListView;
    private ArrayList<ServerInfo> mNetworkList;
    private DeviceAdapter mDeviceAdapter;
    private AlertDialog mAlertDialog;
    Toast mToast;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mNetworkList = PreferenceUtil.getInstance(getActivity()).getFavouritesDevices();
        mDeviceAdapter = new DeviceAdapter(getActivity(), this, R.layout.item_device, mNetworkList);
    }


    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // The inflated view is kept in mView and returned again on later calls, so the adapter is
        // attached to the list only once. Listeners are still set in onViewCreated each time.
        if (mView == null) {
            mView = inflater.inflate(R.layout.fragment_connect, container, false);

            mListView = mView.findViewById(R.id.listView);
            mListView.setAdapter(mDeviceAdapter);

            mAddDeviceButton = mView.findViewById(R.id.btn_connect);
            mSettingsButton = mView.findViewById(R.id.button_settings);
            mInfoButton = mView.findViewById(R.id.button_info);
        }

        return mView;
    }


    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        // mBroadcastReceiverThread is static, so it can outlive this fragment. When it is still
        // alive, it is pointed at the current activity and fragment instead of starting a second
        // receiver.
        if (!NetworkManager.sBroadcastAlive) {
            // Start discovering devices on the network/local devices
            discoverLocalDevices();

        } else {
            NetworkManager.mBroadcastReceiverThread.setContext(getActivity(), this);
        }

        // Show the "connect to (ip address)" - dialog when tapping on a device
        mListView.setOnItemClickListener((parent, view1, position, l) -> {
            ServerInfo device = (ServerInfo) parent.getAdapter().getItem(position);

            if (device != null) {
                showDeviceConnectionDialog(device, false);
            }
        });

        // Show the "create device" - dialog when tapping on the "add device" - button
        mAddDeviceButton.setOnClickListener(v -> showDeviceCreateDialog());

        mSettingsButton.setOnClickListener(v -> {
            Intent intent = new Intent(getActivity(), SettingsActivity.class);
            getActivity().startActivity(intent);
        });

        mInfoButton.setOnClickListener(v -> {
            Intent intent = new Intent(getActivity(), WelcomeActivity.class);
            intent.putExtra("startedByUser", true);
            startActivity(intent);
        });
    }


    @Override
    public void onDestroyView() {
        super.onDestroyView();

        // Dismiss any open alert dialog
        if (mAlertDialog != null) {
            mAlertDialog.dismiss();
        }
    }


    /**
     * Reloads the network list from the favourite devices
     *
     * @param notify true when the adapter needs to be notified
     */
    public void reloadNetworkList(boolean notify) {
        ArrayList<ServerInfo> devices = PreferenceUtil.getInstance(getActivity()).getFavouritesDevices();
        // The list is cleared and refilled in place because the adapter was built around this same
        // ArrayList instance in onCreate.
        mNetworkList.clear();
        for (ServerInfo device : devices) {
            mNetworkList.add(device);
        }

        if (notify) {
            // Reload the list showing devices when the network list has been updated
            mDeviceAdapter.notifyDataSetChanged();
        }
    }

    public ArrayList<ServerInfo> getNetworkList() {
        return mNetworkList;
    }


    /**
     * Shows a dialog for adding devices
     */
    public void showDeviceCreateDialog() {
        View v = getActivity().getLayoutInflater().inflate(R.layout.dialog_create_device, null);
        AlertDialog.Builder addDeviceBuilder = new AlertDialog.Builder(getActivity());

        EditText nameInput = v.findViewById(R.id.name_input);
        EditText ipInput = v.findViewById(R.id.address_input);

        ipInput.setInputType(InputType.TYPE_NUMBER_FLAG_DECIMAL);
        // The key listener only limits which characters can be typed. The filter below checks the
        // structure of the address.
        ipInput.setKeyListener(DigitsKeyListener.getInstance("0123456789."));
        ipInput.setFilters(new InputFilter[]{
                (source, start, end, dest, dstart, dend) -> {
                    // Only edits that insert text are checked. Deletions (an empty source) always
                    // pass unchanged.
                    if (end > start) {
                        String destText = dest.toString();
                        // build the new string that would result if we were to apply the edit
                        String resultingText = destText.substring(0, dstart) + source.subSequence(start, end) + destText.substring(dend);

                        if (resultingText.matches("^\\d{1,3}(\\.(\\d{1,3}(\\.(\\d{1,3}(\\.(\\d{1,3})?)?)?)?)?)?")) {
                            // split drops trailing empty strings, so "10." gives ["10"] and
                            // valueOf never sees an empty group. Groups have at most three digits,
                            // so they cannot overflow.
                            String[] splits = resultingText.split("\\.");
                            for (String split : splits) {
                                if (Integer.valueOf(split) > 255) {
                                    // value is greater than 255
                                    return "";
                                }
                            }

                        } else {
                            // does not match our needed regex format
                            return "";
                        }

                    }
                    // no filter applied
                    return null;

                }
        });

        addDeviceBuilder.setView(v);
        addDeviceBuilder.setTitle(getString(R.string.alert_add_device));
        addDeviceBuilder.setPositiveButton(getString(R.string.alert_add), (dialog, which) -> {
            // If either field is empty, the dialog still closes, but no device is created.
            if (!TextUtils.isEmpty(nameInput.getText()) && !TextUtils.isEmpty(ipInput.getText())) {
                ServerInfo device = new ServerInfo(nameInput.getText().toString());
                device.setServerAddress(ipInput.getText().toString());
                // A device added by hand has no version. The compatibility check in
                // showDeviceConnectionDialog is therefore skipped until a broadcast reply for its
                // address sets one in updateLocalDevices.
                device.setServerHasVersion(false);

                // Add device to favourites
                createDevice(device);
            }
        });

        addDeviceBuilder.setNegativeButton(getString(R.string.alert_cancel), (dialog, which) -> {
            // Do nothing
        });

        showDialog(addDeviceBuilder, false);
    }


    /**
     * Adds a device to favourites
     *
     * @param device the selected device
     */
    public void createDevice(ServerInfo device) {
        // Add created device to the list of favourites or update the entry if it already exists
        PreferenceUtil.getInstance(getActivity()).addDeviceToFavourites(device);
        reloadNetworkList(true);
    }


    /**
     * Shows a dialog for managing connections
     *
     * @param device              the selected device
     * @param ignoreServerVersion true to connect even if the server version is not compatible
     */
    public void showDeviceConnectionDialog(ServerInfo device, boolean ignoreServerVersion) {
        boolean compatible = true;

        // Devices without a version are treated as compatible.
        if (device.hasVersion()) {
            // Check if device is compatible
            if (device.getVersion() < getResources().getInteger(R.integer.server_minimum_version)) {
                compatible = false;
            }
        }

        // Choosing "connect anyway" calls this method again with ignoreServerVersion true, which
        // goes straight to the connecting branch.
        if (!compatible && !ignoreServerVersion) {
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setMessage(getString(R.string.alert_server_not_compatible))
                    .setPositiveButton(getString(R.string.alert_connect_anyway), (dialog, which) ->
                            showDeviceConnectionDialog(device, true))
                    .setNegativeButton(getString(R.string.alert_cancel), (dialog, which) -> {
                        // Do nothing
                    });

            showDialog(builder, true);

        } else {
            // Show "connecting to..." - dialog
            View v = getActivity().getLayoutInflater().inflate(R.layout.dialog_connecting, null);

            TextView connectingTo = v.findViewById(R.id.connectingTo);
            connectingTo.setText(getString(R.string.alert_connecting_to, device.getServerInfo()));

            // This dialog is cancelable. Back or an outside tap cancels it and calls
            // disconnectDevice, which stops the thread that connectDevice creates just below.
            AlertDialog.Builder connectingBuilder = new AlertDialog.Builder(getActivity());
            connectingBuilder.setView(v);

            // Cancel the connection attempt when the dialog is cancelled
            showDialog(connectingBuilder, true, dialog -> disconnectDevice());

            // Connect to device
            connectDevice(device);
        }
    }

    /**
     * Starts a connection to a device
     *
     * @param device the device to connect to
     */
    public void connectDevice(ServerInfo device) {
        // The device is stored so the retry in showDeviceDeniedConnectionDialog can reconnect to
        // it. Each call replaces mClientIOThread with a new thread. The previous thread is not
        // stopped here.
        NetworkManager.sServerInfo = device;
        NetworkManager.mClientIOThread = new ClientIOThread(device);
        NetworkManager.mClientIOThread.setClientIOListener(getActivity());
        new Thread(NetworkManager.mClientIOThread).start();
    }


    /**
     * Displays a dialog to retry connecting to the device
     */
    public void showDeviceDeniedConnectionDialog() {
        AlertDialog.Builder connectionErrorBuilder = new AlertDialog.Builder(getActivity());
        // Retry goes through showDeviceConnectionDialog with ignoreServerVersion false, so the
        // version check runs again.
        connectionErrorBuilder.setMessage(getString(R.string.alert_connection_error))
                .setPositiveButton(getString(R.string.alert_retry), (dialog, which) ->
                        showDeviceConnectionDialog(NetworkManager.sServerInfo, false))
                .setNegativeButton(getString(R.string.alert_cancel), (dialog, which) -> {
                    // Do nothing
                });
        showDialog(connectionErrorBuilder, true);
    }


    /**
     * Shows a dialog for renaming devices
     *
     * @param device the selected device
     */
    public void showDeviceRenameDialog(ServerInfo device) {
        View v = getActivity().getLayoutInflater().inflate(R.layout.dialog_rename_device, null);
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        EditText nameInput = v.findViewById(R.id.name_input);
        nameInput.setText(device.getServerInfo());

        builder.setView(v);
        builder.setPositiveButton(getString(R.string.alert_rename), (dialog, which) -> {
            if (!TextUtils.isEmpty(nameInput.getText())) {
                device.setServerInfo(nameInput.getText().toString());

                // Rename or add device
                renameDevice(device);
            }
        });

        builder.setNegativeButton(getString(R.string.alert_cancel), (dialog, which) -> {
            // Do nothing
        });

        showDialog(builder, false);
    }


    /**
     * Renames a device (if favourite)
     *
     * @param device the device to rename
     */
    public void renameDevice(ServerInfo device) {
        // Re-add favourite device so it's info gets updated
        PreferenceUtil.getInstance(getActivity()).addDeviceToFavourites(device);
        // The stored favourites and the shown devices are passed in as the reply list with
        // reloadConnectionAlive false, so every shown entry is kept with its alive flag.
        ArrayList<ServerInfo> devices = PreferenceUtil.getInstance(getActivity()).getFavouritesDevices();
        devices.addAll(mNetworkList);
        updateLocalDevices(devices, false);
    }


    /**
     * Shows a dialog for removing favourite devices
     *
     * @param device the selected device
     */
    public void showDeviceRemoveDialog(ServerInfo device) {
        AlertDialog.Builder removeDialogBuilder = new AlertDialog.Builder(getActivity());
        removeDialogBuilder.setMessage(getString(R.string.alert_remove_device, device.getAddress()))
                .setPositiveButton(getString(R.string.alert_remove), (dialog, which) ->
                        removeDevice(device))
                .setNegativeButton(getString(R.string.alert_cancel), (dialog, which) -> {
                    // Do nothing
                });

        showDialog(removeDialogBuilder, true);
    }

    /**
     * Removes a device from favourites
     *
     * @param device the selected device
     */
    public void removeDevice(ServerInfo device) {
        // Remove device from the list of favourites and update list
        PreferenceUtil.getInstance(getActivity()).removeDeviceFromFavourites(device);
        // Refilled in place, so the adapter's own list (read by the row tap) stays in step
        reloadNetworkList(true);
    }


    /**
     * Cancels an ongoing connection attempt
     */
    public void disconnectDevice() {
        // The state is set first, so it already reads DISCONNECTED_BY_CANCEL when communication
        // stops.
        NetworkManager.mClientIOThread.setSocketState(ClientIOState.DISCONNECTED_BY_CANCEL);
        NetworkManager.mClientIOThread.stopCommunication();

        showToast(getString(R.string.alert_connection_cancelled));
    }


    /**
     * Shows a toast - message
     *
     * @param text the text to display
     */
    private void showToast(String text) {
        // Cancelling the previous toast makes a new message replace it instead of queueing behind
        // it.
        if (mToast != null) {
            mToast.cancel();
        }

        mToast = Toast.makeText(getContext(), text, Toast.LENGTH_SHORT);
        mToast.show();
    }


    /**
     * Create an alert dialog
     *
     * @param builder           the AlertBuilder to display as a dialog
     * @param cancelable        if the user is able to tap outside the dialog to cancel it
     * @param onCancelListener  a listener called when the dialog is cancelled
     */
    private void showDialog(AlertDialog.Builder builder, boolean cancelable, @Nullable DialogInterface.OnCancelListener onCancelListener) {
        // Only one dialog is tracked at a time. dismiss() does not call the cancel listener, so
        // replacing the "connecting" dialog does not cancel the connection.
        if (mAlertDialog != null) {
            mAlertDialog.dismiss();
        }

        mAlertDialog = builder.create();
        // When not cancelable, back and outside taps do nothing, and only the dialog buttons close
        // it.
        mAlertDialog.setCancelable(cancelable);

        if (onCancelListener != null) {
            mAlertDialog.setOnCancelListener(onCancelListener);
        }

        mAlertDialog.show();
    }

    private void showDialog(AlertDialog.Builder builder, boolean cancelable) {
        showDialog(builder, cancelable, null);
    }

    /**
     * Initializes the broadcast receiver to discover all devices
     */
    private void discoverLocalDevices() {
        // Setup multicast lock
        WifiManager wifi = (WifiManager) getContext().getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        // The lock is created but not acquired here. It is handed to the receiver thread together
        // with this fragment.
        WifiManager.MulticastLock multicastLock = wifi.createMulticastLock("cursorrMulticastLock");

        // Initialize broadcast receiver thread to listen to ping responses
        NetworkManager.mBroadcastReceiverThread = new BroadcastReceiverThread(getActivity(), this, multicastLock);
        new Thread(NetworkManager.mBroadcastReceiverThread).start();
    }


    /**
     * Stops the broadcast receiver from discovering more devices
     */
    public void stopLocalDevicesDiscovery() {
        // Stop listening for ping responses and finish listener thread
        NetworkManager.mBroadcastReceiverThread.stopBroadcast();
    }


    /**
     * Updates the list of devices in the discovery-activity, adding devices that
     * responded to the ping and updating devices that are already known
     *
     * @param devices               a list of devices received from the broadcast
     * @param reloadConnectionAlive if true the connection status of all devices is reloaded
     */
    public void updateLocalDevices(ArrayList<ServerInfo> devices, boolean reloadConnectionAlive) {
        // When broadcast scanning is disabled, replies only update devices already in the list,
        // and unknown devices are never added.
        boolean scanBroadcasts = PreferenceUtil.getInstance(getActivity()).isBroadcastScanEnabled();
        boolean hasBeenUpdated;
        ArrayList<Integer> indexHasBeenUpdated = new ArrayList<>();

        // Search through all responses and check if the network list contains the device
        for (int tempIndexDevices = 0; tempIndexDevices < devices.size(); tempIndexDevices++) {
            hasBeenUpdated = false;

            for (int tempIndexNetwork = 0; tempIndexNetwork < mNetworkList.size(); tempIndexNetwork++) {
                // If they are identical the answering devices is already known
                if (mNetworkList.get(tempIndexNetwork).getAddress().equals(devices.get(tempIndexDevices).getAddress())) {
                    // Get (perhaps) already known device (from preferences) and from broadcast
                    ServerInfo tempServer = mNetworkList.get(tempIndexNetwork);
                    ServerInfo receivedServer = devices.get(tempIndexDevices);

                    // With false, a matched entry keeps its current alive flag.
                    if (reloadConnectionAlive) {
                        // Update connection status of the device (active, reachable, ...)
                        tempServer.setAlive(receivedServer.isAlive());
                    }

                    // Update existing favourite device's version with actual version from device
                    tempServer.setServerHasVersion(receivedServer.hasVersion());
                    tempServer.setServerVersion(receivedServer.getVersion());

                    // Names of memorized devices are kept, so a user-chosen name is not
                    // overwritten by the broadcast.
                    if (!tempServer.isMemorized()) {
                        // Update devices that aren't in favourites with the new info
                        tempServer.setServerInfo(receivedServer.getServerInfo());
                    }

                    // Indices stay valid during this loop because the list only grows, at the end.
                    indexHasBeenUpdated.add(tempIndexNetwork);
                    hasBeenUpdated = true;
                    break;
                }
            }

            // If the device doesn't exist yet then add it
            if (!hasBeenUpdated && scanBroadcasts) {
                mNetworkList.add(devices.get(tempIndexDevices));
                indexHasBeenUpdated.add(mNetworkList.size() - 1);
            }
        }

        // Walk backwards so removing an entry doesn't shift the indices still to be checked
        for (int tempIndex = mNetworkList.size() - 1; tempIndex >= 0; tempIndex--) {
            // Example: list [A (memorized), B, C] and replies [B, D] with scanning on. B is
            // updated at index 1 and D is appended at index 3. Walking back, C at index 2 is
            // removed and A is marked not alive, giving [A, B, D].
            if (!indexHasBeenUpdated.contains(tempIndex)) {
                // If the current index hasn't been updated, then the device wasn't
                // found on the network
                if (!mNetworkList.get(tempIndex).isMemorized()) {
                    // tempIndex is a primitive int, so this removes by position rather than by
                    // value.
                    mNetworkList.remove(tempIndex);

                } else {
                    mNetworkList.get(tempIndex).setAlive(false);
                }
            }
        }

        mDeviceAdapter.notifyDataSetChanged();
    }
}
