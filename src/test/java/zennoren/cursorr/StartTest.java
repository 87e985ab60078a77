/*
 * Robolectric tests of the app start and of the views it reaches. MainActivity requests
 * permissions at setup: a denied result shows a toast, and a granted one shows the connection
 * list, where Back opens an exit dialog. The info button launches WelcomeActivity marked as
 * started by the user, which pages through four titled slides and finishes on close. Each
 * generated binding class must inflate its layout with its named view present.
 */
package zennoren.cursorr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.view.LayoutInflater;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.viewpager.widget.ViewPager;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import zennoren.cursorr.activities.MainActivity;
import zennoren.cursorr.activities.WelcomeActivity;
import zennoren.cursorr.databinding.DialogOkPremiumBinding;
import zennoren.cursorr.databinding.DialogRenameDeviceBinding;
import zennoren.cursorr.databinding.FragmentConnectBinding;
import zennoren.cursorr.databinding.FragmentMouseBinding;
import zennoren.cursorr.databinding.FragmentWelcomeBinding;
import zennoren.cursorr.databinding.ItemDeviceBinding;
import zennoren.cursorr.fragments.ConnectionFragment;

public class StartTest extends AppTestBase {

    @Test
    public void startAsksPermissionsAndShowsConnectionScreen() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // A permission request is already made during setup, before any result arrives.
        assertNotNull(shadowOf(activity).getLastRequestedPermission());

        // Results are delivered by hand with the request code 1001; a denied result must produce
        // the permission-denied toast.
        activity.onRequestPermissionsResult(1001, new String[]{"android.permission.INTERNET"}, new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals(activity.getString(R.string.toast_permission_denied), ShadowToast.getTextOfLatestToast());

        activity.onRequestPermissionsResult(1001, new String[]{"android.permission.INTERNET"}, new int[]{PackageManager.PERMISSION_GRANTED});
        // Idling lets the fragment transaction commit before the lookup by the
        // "ConnectionFragment" tag.
        idle();
        ConnectionFragment fragment = (ConnectionFragment) activity.getSupportFragmentManager().findFragmentByTag("ConnectionFragment");
        assertNotNull(fragment.getView().findViewById(R.id.listView));

        // On the connection screen, Back asks for confirmation in a dialog instead of closing the
        // activity.
        activity.onBackPressed();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(activity.getString(R.string.alert_exit_summary),
                ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
    }

    @Test
    public void infoButtonShowsFourHelpSlides() {
        MainActivity activity = launch();
        activity.findViewById(R.id.button_info).performClick();
        Intent intent = shadowOf(activity).getNextStartedActivity();
        // The extra must be true; the default of false is what a missing extra would give.
        assertTrue(intent.getBooleanExtra("startedByUser", false));

        WelcomeActivity welcome = Robolectric.buildActivity(WelcomeActivity.class, intent).setup().get();
        ViewPager pager = welcome.findViewById(R.id.pager);
        assertEquals(4, pager.getAdapter().getCount());
        int[] titles = {R.string.welcome_1_title, R.string.welcome_2_title, R.string.welcome_3_title, R.string.welcome_4_title};
        // ViewPager keeps only nearby pages as children, so each slide is selected first. Its
        // title only has to appear in at least one child.
        for (int page = 0; page < 4; page++) {
            pager.setCurrentItem(page, false);
            idle();
            boolean shown = false;
            for (int i = 0; i < pager.getChildCount(); i++) {
                shown |= ((TextView) pager.getChildAt(i).findViewById(R.id.textView)).getText().toString().equals(welcome.getString(titles[page]));
            }
            assertTrue("slide " + page + " shows its title", shown);
        }

        welcome.findViewById(R.id.button_close).performClick();
        assertTrue(welcome.isFinishing());
        // Close only finishes WelcomeActivity and starts no other activity.
        assertEquals(null, shadowOf(welcome).getNextStartedActivity());
    }

    @Test
    public void everyBindingBindsItsLayout() {
        LayoutInflater inflater = LayoutInflater.from(Robolectric.buildActivity(WelcomeActivity.class).setup().get());
        // A null field here would mean the layout lacks the view id that the binding expects.
        assertNotNull(FragmentConnectBinding.inflate(inflater).listView);
        assertNotNull(FragmentMouseBinding.inflate(inflater).touchpad);
        assertNotNull(FragmentWelcomeBinding.inflate(inflater).uni);
        assertNotNull(ItemDeviceBinding.inflate(inflater).moreButton);
        assertNotNull(DialogRenameDeviceBinding.inflate(inflater).nameInput);
        assertNotNull(DialogOkPremiumBinding.inflate(inflater).space);
    }
}
