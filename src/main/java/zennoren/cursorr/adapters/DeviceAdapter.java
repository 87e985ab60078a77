/*
 * Shows each ServerInfo from the connection fragment's network list as a device row with a title,
 * a tinted status badge, an Online or Offline subtitle and a popup menu. Row count and row data
 * come from that fragment list, not from the list handed to the ArrayAdapter constructor. A
 * ViewHolder caches each row's views and the position it currently shows. The menu listener,
 * attached once when a row is inflated, reads that position at click time and sends the chosen
 * action back to the fragment's dialogs.
 */
package zennoren.cursorr.adapters;

import android.app.Activity;
import android.content.res.ColorStateList;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.PopupMenu;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;

import java.util.ArrayList;

import zennoren.cursorr.R;
import zennoren.cursorr.fragments.ConnectionFragment;
import zennoren.cursorr.network.models.ServerInfo;

public class DeviceAdapter extends ArrayAdapter<ServerInfo> {
    private Activity mActivity;
    /**
     * Every row lookup and every menu action goes through this fragment, so getView assumes it is
     * non-null.
     */
    private ConnectionFragment mConnectionFragment;

    public DeviceAdapter(@NonNull Activity context, ConnectionFragment connectionFragment, int resource, @NonNull ArrayList<ServerInfo> objects) {
        super(context, resource, objects);
        mActivity = context;
        mConnectionFragment = connectionFragment;
    }

    @Override
    public int getCount() {
        super.getCount();
        // With no fragment the list shows zero rows, whatever list was given to the constructor.
        if (mConnectionFragment != null) {
            return mConnectionFragment.getNetworkList().size();
        }

        return 0;
    }

    @NonNull
    @Override
    public View getView(final int position, @Nullable View convertView, @NonNull ViewGroup parent) {
        final ViewHolder holder;

        if (convertView == null) {
            convertView = LayoutInflater.from(mActivity).inflate(R.layout.item_device, parent, false);

            holder = new ViewHolder();
            holder.mTitle = convertView.findViewById(R.id.code);
            holder.mBadgeStatus = convertView.findViewById(R.id.badge_status);
            holder.mSubtitle = convertView.findViewById(R.id.subtitle);
            holder.mMoreButton = convertView.findViewById(R.id.more_button);
            convertView.setTag(holder);

            // Set only for newly inflated rows; recycled rows keep this listener, which is why it
            // reads holder.mPosition instead of capturing position.
            holder.mMoreButton.setOnClickListener(view -> {
                PopupMenu popup = new PopupMenu(getContext(), holder.mMoreButton);
                popup.inflate(R.menu.device_menu);

                // the row may have been recycled, so use the position it currently shows
                final ServerInfo serverInfo = mConnectionFragment.getNetworkList().get(holder.mPosition);
                Log.e("DEMO", serverInfo.getServerInfo());

                // Hides the second and third entries of device_menu by index, so reordering that
                // menu resource changes which actions disappear for servers that are not
                // memorized.
                if (!serverInfo.isMemorized()) {
                    popup.getMenu().getItem(1).setVisible(false);
                    popup.getMenu().getItem(2).setVisible(false);
                }

                popup.setOnMenuItemClickListener(item -> {
                    switch (item.getItemId()) {
                        case R.id.connect:
                            mConnectionFragment.showDeviceConnectionDialog(serverInfo, false);
                            return true;
                        case R.id.rename:
                            mConnectionFragment.showDeviceRenameDialog(serverInfo);
                            return true;
                        case R.id.remove:
                            mConnectionFragment.showDeviceRemoveDialog(serverInfo);
                            return true;
                        default:
                            // Unknown item ids return false, so the click is not consumed.
                            return false;
                    }
                });

                popup.show();
            });

        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        // Updated for new and recycled rows alike, so the popup acts on the server this row now
        // displays.
        holder.mPosition = position;

        ArrayList<ServerInfo> serverInfos = mConnectionFragment.getNetworkList();
        // The size must still cover position, since the fragment list can change independently of
        // this adapter.
        if (!serverInfos.isEmpty()) {
            ServerInfo serverInfo = serverInfos.get(position);
            holder.mTitle.setText(serverInfo.getServerInfo());
            // Status text and color are set in both branches so a recycled row never keeps the
            // previous server's state.
            if (serverInfo.isAlive()) {
                holder.mBadgeStatus.setBackgroundTintList(ColorStateList.valueOf(ContextCompat.getColor(getContext(), R.color.itemDeviceOnline)));
                holder.mSubtitle.setText("Online");
                holder.mSubtitle.setTextColor(ContextCompat.getColor(getContext(), R.color.itemDeviceOnline));
            } else {
                holder.mBadgeStatus.setBackgroundTintList(ColorStateList.valueOf(ContextCompat.getColor(getContext(), R.color.itemDeviceOffline)));
                holder.mSubtitle.setText("Offline");
                holder.mSubtitle.setTextColor(ContextCompat.getColor(getContext(), R.color.itemDeviceOffline));
            }
        }

        return convertView;
    }

    /**
     * mPosition is rewritten on every getView call; the view fields are filled once, at inflation.
     */
    private class ViewHolder {
        private TextView mTitle;
        private RelativeLayout mBadgeStatus;
        private TextView mSubtitle;
        private ImageButton mMoreButton;
        private int mPosition;
    }
}
