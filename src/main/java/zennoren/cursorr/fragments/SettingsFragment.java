/*
 * Shows the app's settings screen and handles buying or restoring the premium upgrade through
 * Google Play Billing. Clicks on the buy or restore entries go through purchasePremium or
 * restorePremium, which refuse to start while mIsBillingBusy is set. setupBilling then creates or
 * reuses the billing client, connects if needed, and branches to handlePurchase or handleRestore.
 * Purchase results come back through onPurchasesUpdated. The outcome callbacks clear the busy
 * flag, store the premium flag and post a dialog or toast to the UI thread. Only one dialog
 * (mAlertDialog) and one toast (mToastAlert) are kept, and each new one replaces the previous.
 */
package zennoren.cursorr.fragments;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.preference.EditTextPreference;
import android.preference.Preference;
import android.preference.PreferenceCategory;
import android.preference.PreferenceFragment;
import android.preference.SwitchPreference;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;

import java.util.ArrayList;
import java.util.List;

import zennoren.cursorr.R;
import zennoren.cursorr.utils.PreferenceUtil;

/*
    SettingsFragment
    -------------------------------
    Description:
    The settings fragment contains Preference Views and their according actions.
    It handle the purchase of the premium upgrade through Google's in-App-Billing.
*/

public class SettingsFragment extends PreferenceFragment implements PurchasesUpdatedListener
{
    // Global Attributes
    private AlertDialog mAlertDialog;
    /**
     * Holds the last toast so the next one can cancel it, which stops messages from queuing up.
     */
    private Toast mToastAlert;

    // Constants
    private String APP_PREMIUM_ID = "premium_upgrade";

    // Billing Class Attributes
    private BillingClient mBillingClient;
    /**
     * Set by setupBilling and cleared by every outcome callback; while true, new purchase or
     * restore clicks only show a toast.
     */
    private boolean mIsBillingBusy;
    /**
     * Records that startConnection has already reported setup, so later requests skip
     * reconnecting. Disconnects, service failures and onDestroy clear it so the next request
     * connects again.
     */
    private boolean mIsBillingConnected;

    /**
     * Builds the preference screen, wires each entry's click handler, and hides or shows the
     * premium entries based on the stored premium flag.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Load preferences from XML
        addPreferencesFromResource(R.xml.preferences);

        // Get VIews from XML
        PreferenceCategory premiumGroup = (PreferenceCategory) findPreference("group_premium");
        // These keys must exist in the preferences XML; findPreference returns null otherwise, and
        // the listener setup below would throw.
        Preference premiumRestore = findPreference("restore_premium");
        Preference premiumActivate = findPreference("buy_premium");
        Preference applicationLicense = findPreference("app_license");

        // Premium Restore Events
        premiumRestore.setOnPreferenceClickListener(clickedPreference -> {
            restorePremium();
            // Returning true marks the click as handled, so no default preference action follows.
            return true;
        });

        // Premium Purchace Events
        premiumActivate.setOnPreferenceClickListener(clickedPreference -> {
            showPremiumOfferDialog();
            return true;
        });

        // Get Device-Name EditTextPreference from XML
        EditTextPreference devicename = (EditTextPreference) findPreference("device_name");
        // The stored text is seeded only when the preference has none, so a name the user entered
        // is never overwritten.
        if (devicename.getText() == null)
        {
            // Fetch saved devicename from preference class.
            devicename.setText(PreferenceUtil.getInstance(getActivity()).getDeviceName());
        }

        // Get Support Email Prefrence from XML
        findPreference("app_support").setOnPreferenceClickListener(clickedPreference -> {
            try
            {
                // ACTION_SENDTO with a mailto: URI limits the chooser to email apps.
                Intent intent = new Intent(Intent.ACTION_SENDTO);
                intent.setData(Uri.parse("mailto:" + getString(R.string.app_support)));
                // startActivity throws ActivityNotFoundException when no app can handle the
                // intent; the catch below turns that into a silent no-op.
                startActivity(intent);
            }
            catch(Exception ignore) {}
            return true;
        });

        // Get Website Prefrence from XML
        findPreference("app_website").setOnPreferenceClickListener(clickedPreference -> {
            try
            {
                // Any failure to open a browser is swallowed in the same way as the email intent.
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.app-homepage.example")));
            }
            catch(Exception ignore) {}
            return true;
        });

        // Get Volume Buttons Switch Preferences from XML
        SwitchPreference volume = (SwitchPreference) findPreference("volume_buttons");
        volume.setOnPreferenceClickListener(clickedPreference -> {
            // The click listener runs after the switch has already toggled, so for non-premium
            // users it is forced back off after the offer dialog opens.
            if (!PreferenceUtil.getInstance(getActivity()).isUserPremium())
            {
                showPremiumOfferDialog();
                volume.setChecked(false);
            }
            return true;
        });

        // Check if user already has premium access
        if(PreferenceUtil.getInstance(getActivity()).isUserPremium())
        {
            // Premium users never see the buy and restore group; it is only present while the flag
            // is false.
            getPreferenceScreen().removePreference(premiumGroup);
            applicationLicense.setSummary(getString(R.string.pref_app_license_premium));
        }
        else
        {
            applicationLicense.setSummary(getString(R.string.pref_app_license_free));
        }
    }

    /*
        Shows the Go-Premium alert dialog.
    */
    private void showPremiumOfferDialog()
    {
        // Create new alert dialog.
        View view = getActivity().getLayoutInflater().inflate(R.layout.dialog_go_premium, null);
        ((Button) view.findViewById(R.id.buyButton)).setOnClickListener(v -> purchasePremium());
        // The Buy button starts a purchase but leaves the offer dialog open. showDialog closes it
        // once a result dialog replaces it.
        showDialog(new AlertDialog.Builder(getActivity()).setView(view), true, null);
    }

    /*
        Shows the Successfully-Aquired-Premium alert dialog.
    */
    private void showPremiumSuccessDialog()
    {
        // Create new alert dialog.
        View view = getActivity().getLayoutInflater().inflate(R.layout.dialog_ok_premium, null);
        // Cancelling the success dialog recreates the activity, so onCreate runs again with the
        // premium flag set. That hides the premium group and switches the license summary.
        showDialog(new AlertDialog.Builder(getActivity()).setView(view), true, dialog -> { getActivity().recreate(); });
    }

    /*
        Shows the Error-Aquiring-Premium alert dialog.
    */
    private void showPremiumErrorDialog()
    {
        // Create new alert dialog.
        View view = getActivity().getLayoutInflater().inflate(R.layout.dialog_error_premium, null);
        showDialog(new AlertDialog.Builder(getActivity()).setView(view), true, null);
    }

    /*
        General function. Creates and show the passed alert dialog.
    */
    private void showDialog(AlertDialog.Builder alertDialog, boolean isCancelable, DialogInterface.OnCancelListener onCancelListener)
    {
        // Close dialog if already exists
        if(mAlertDialog != null)
        {
            // Dismissing the previous dialog first keeps only one on screen; otherwise the offer
            // dialog would remain beneath the result dialog.
            mAlertDialog.dismiss();
        }

        // Show New alert dialog
        mAlertDialog = alertDialog.create();
        mAlertDialog.setCancelable(isCancelable);
        if(onCancelListener != null)
        {
            // The cancel listener fires on back press or an outside tap, not on dismiss(), so
            // replacing a dialog does not trigger it.
            mAlertDialog.setOnCancelListener(onCancelListener);
        }
        mAlertDialog.show();
    }

    /*
        Shows a toast alert
    */
    private void showDialog(String text)
    {
        // Cancel toast if already exists
        if(mToastAlert != null)
        {
            // Despite its name, this overload shows a short toast rather than a dialog.
            mToastAlert.cancel();
        }

        // Show toast alert
        mToastAlert = Toast.makeText(getActivity(), text, Toast.LENGTH_SHORT);
        mToastAlert.show();
    }

    /*
        Starts the restore action if no purchase is running
    */
    private void restorePremium()
    {
        if(!mIsBillingBusy)
        {
            // Type 1 selects the restore branch in setupBilling; purchasePremium passes 0 for
            // buying.
            setupBilling(1);
        }
        else
        {
            showDialog("A purchase or recovery of the premium version is already in progress.");
        }
    }

    /*
        Starts the purchase action if no restore is running
    */
    private void purchasePremium()
    {
        if(!mIsBillingBusy)
        {
            setupBilling(0);
        }
        else
        {
            showDialog("A purchase or recovery of the premium version is already in progress.");
        }
    }

    /*
        Handles the premium purchase
    */
    private void handlePurchase()
    {
        // Query product details
        List<String> skuList = new ArrayList<>();
        skuList.add(APP_PREMIUM_ID);
        // Requests details only for the premium product, as a one-time in-app item, since the
        // billing flow needs a SkuDetails object.
        SkuDetailsParams params = SkuDetailsParams.newBuilder().setSkusList(skuList).setType(BillingClient.SkuType.INAPP).build();
        mBillingClient.querySkuDetailsAsync(params, (result, list) -> {
            // Both a failed query and a missing product end in the purchase-failure path, which
            // clears the busy flag and shows the error dialog.
            if (result.getResponseCode() == BillingClient.BillingResponseCode.OK && list != null)
            {
                SkuDetails premiumProduct = null;
                for(SkuDetails details : list)
                {
                    // The SKU is matched again so that only the premium product's details are
                    // used, whatever order the list returns in.
                    if(details.getSku().equals(APP_PREMIUM_ID))
                    {
                        premiumProduct = details;
                        break;
                    }
                }
                if(premiumProduct != null)
                {
                    // Run purchase
                    BillingFlowParams flow = BillingFlowParams.newBuilder().setSkuDetails(premiumProduct).build();
                    // This call only opens the Play purchase screen; the result arrives later in
                    // onPurchasesUpdated.
                    mBillingClient.launchBillingFlow(getActivity(), flow);
                }
                else
                {
                    // No premium product found
                    onPremiumFailedPurchased("no_products");
                }
            }
            else
            {
                // Couldn't query product
                onPremiumFailedPurchased("no_products");
            }
        });
    }

    /*
        Handles the premium restore
    */
    private void handleRestore()
    {
        // Query purchases
        mBillingClient.queryPurchasesAsync(BillingClient.SkuType.INAPP, (result, list) ->
        {
            // Check purchase valid
            boolean restorePurchase = false;
            // A restore succeeds if any purchase in PURCHASED state lists the premium SKU. Pending
            // purchases do not count.
            for(Purchase purchase : list)
            {
                if(purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED)
                {
                    for(String sku : purchase.getSkus())
                    {
                        if(sku.equals(APP_PREMIUM_ID))
                        {
                            restorePurchase = true;
                        }
                    }
                }
            }

            // Check if is valid or not
            if(restorePurchase)
            {
                // Restore success sets the premium flag and shows the same success dialog as a
                // purchase.
                onPremiumSuccessRestored();
            }
            else
            {
                onPremiumFailedRestored();
            }
        });
    }

    /*
        Setup Billing Service
    */
    private void setupBilling(int type)
    {
        // Setup Billing Process
        mIsBillingBusy = true;

        // Create new billing client if not exists
        if(mBillingClient == null)
        {
            // Registering this fragment as the listener sends every purchase result to
            // onPurchasesUpdated. The client is built once and reused on later requests.
            mBillingClient = BillingClient.newBuilder(getActivity()).setListener(this).enablePendingPurchases().build();
        }

        // Check if billing client is ready
        if(!mIsBillingConnected)
        {
            // Connecting is asynchronous, so the chosen branch runs inside the setup callback
            // using the captured type.
            mBillingClient.startConnection(new BillingClientStateListener() {
                @Override
                public void onBillingSetupFinished(BillingResult billingResult)
                {
                    // Check if purchase is ready
                    mIsBillingConnected = true;
                    // The connected flag is set before the result code is checked. A non-OK result
                    // clears it again through onBillingServiceFailed, so the next attempt
                    // reconnects.
                    if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK)
                    {
                        if(type == 0)
                        {
                            handlePurchase();
                        }
                        else
                        {
                            handleRestore();
                        }
                    }
                    else
                    {
                        onBillingServiceFailed("invalid_payment_system");
                    }
                }

                @Override
                public void onBillingServiceDisconnected()
                {
                    // Can't connect to playstore
                    mIsBillingConnected = false;
                    // A lost connection is reported as a failure, which also clears the busy flag
                    // so the user can retry.
                    onBillingServiceFailed("no_connection");
                }
            });
        }
        else
        {
            // When already connected, the request runs immediately without a new setup round trip.
            if(type == 0)
            {
                handlePurchase();
            }
            else
            {
                handleRestore();
            }
        }
    }

    /*
        Purchase Finished with Google Play
    */
    @Override
    public void onPurchasesUpdated(BillingResult result, List<Purchase> purchases)
    {
        // Only an OK result with a non-null list is scanned. Each completed purchase is
        // acknowledged, because Google Play refunds purchases that are not acknowledged within
        // three days.
        if (result.getResponseCode() == BillingClient.BillingResponseCode.OK && purchases != null)
        {
            for (Purchase purchase : purchases)
            {
                if(purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED)
                {
                    if (!purchase.isAcknowledged())
                    {
                        AcknowledgePurchaseParams acknowledgePurchaseParams = AcknowledgePurchaseParams.newBuilder().setPurchaseToken(purchase.getPurchaseToken()).build();
                        // Success is reported only after Play confirms the acknowledgement; a
                        // failed acknowledgement shows the error dialog.
                        mBillingClient.acknowledgePurchase(acknowledgePurchaseParams, billingResult -> {
                            if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK)
                            {
                                onPremiumSuccessPurchased();
                            }
                            else
                            {
                                onPremiumFailedPurchased("error");
                            }
                        });
                    }
                }
            }
        }
        else if (result.getResponseCode() == BillingClient.BillingResponseCode.USER_CANCELED)
        {
            // A user cancellation goes through the same failure handler and shows the error
            // dialog.
            onPremiumFailedPurchased("cancelled");
        }
        else if (result.getResponseCode() == BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED)
        {
            // An item the account already owns is treated as a successful restore, which sets the
            // premium flag.
            onPremiumSuccessRestored();
        }
        else
        {
            onPremiumFailedPurchased("error");
        }
    }

    /*
        Premium Purchase Success
    */
    public void onPremiumSuccessPurchased()
    {
        // Purchase finished
        mIsBillingBusy = false;
        // Billing callbacks may arrive off the main thread, so the flag write and dialog are
        // posted to the UI thread. The busy flag is cleared immediately.
        getActivity().runOnUiThread( () -> {
            PreferenceUtil.getInstance(getActivity()).setUserPremium(true);
            showPremiumSuccessDialog();
        });
    }

    /*
        Premium Purchase Failed
    */
    public void onPremiumFailedPurchased(String reason)
    {
        // Purchase failed
        mIsBillingBusy = false;
        // The busy flag is cleared before the error dialog is shown, so the Buy button works again
        // at once.
        getActivity().runOnUiThread( () -> showPremiumErrorDialog());
    }

    /*
        Premium Restore Success
    */
    public void onPremiumSuccessRestored()
    {
        // Restore finished
        mIsBillingBusy = false;
        // Mirrors the purchase success path: the stored flag is set, then the success dialog
        // offers the activity recreation.
        getActivity().runOnUiThread( () -> {
            PreferenceUtil.getInstance(getActivity()).setUserPremium(true);
            showPremiumSuccessDialog();
        });
    }

    /*
        Premium Restore Failed
    */
    public void onPremiumFailedRestored()
    {
        // Restore failed
        mIsBillingBusy = false;
        // A failed restore shows a toast rather than the error dialog and leaves the premium flag
        // unchanged.
        getActivity().runOnUiThread( () -> showDialog("No previous purchase was found for the premium version of the application."));
    }

    /*
        Issue with the Billing-Service
    */
    public void onBillingServiceFailed(String reason)
    {
        // Purchase failed
        mIsBillingBusy = false;
        // Clearing the connected flag forces a fresh startConnection on the next purchase or
        // restore.
        mIsBillingConnected = false;
        getActivity().runOnUiThread( () -> showPremiumErrorDialog());
    }

    /*
        Check if Billing Service is busy
    */
    public boolean isBillingBusy()
    {
        // Exposes the busy flag so callers can check whether a purchase or restore is in progress.
        return mIsBillingBusy;
    }

    /*
        Close Service if still running.
    */
    @Override
    public void onDestroy()
    {
        super.onDestroy();
        // The connection is ended only if the client is ready; the client object itself is kept.
        if(mBillingClient != null && mBillingClient.isReady())
        {
            mBillingClient.endConnection();
            mIsBillingConnected = false;
        }
    }
}
