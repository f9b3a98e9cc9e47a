/*
 * Handles the Play Store install-referrer broadcast: the referrer extra is URL-decoded, its
 * intrack_cid and intrack_cuid values are pulled out and rebuilt as a campaign query string stored
 * under the "referrer" key in the push preferences. The static helpers read and delete an install
 * referrer through SharedPref's static methods.
 */
package sdk.main.core;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import java.net.URLDecoder;

public class ReferrerReceiver extends BroadcastReceiver {

    private static final String key = "referrer";

    public ReferrerReceiver() {
    }

    /**
     * Retrieves the referrer string from the SharedPref
     *
     * @param context {@link Context}
     *
     * @return referrer from the SharedPref
     */
    public static String getReferrer(Context context) {
        return SharedPref.getInstallReferrerStatic(context);
    }

    /**
     * Delete the referrer string from the SharedPref
     *
     * @param context {@link Context}
     */
    public static void deleteReferrer(Context context) {
        SharedPref.deleteInstallReferrerStatic(context);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        try {
            // Any intent other than the install-referrer action is ignored.
            if (intent == null || intent.getAction() == null || !intent.getAction().equals("com.android.vending.INSTALL_REFERRER")) {
                return;
            }
            String referrer = intent.getStringExtra("referrer");

            if (referrer != null) {
                referrer = URLDecoder.decode(referrer, "UTF-8");

                if (CoreInternal.sharedInstance().isInitialized())
                    CoreInternal.sharedInstance().L.d("Referrer: " + referrer);

                String cid = null;
                String cuid = null;
                // A later duplicate part overwrites an earlier one. For example,
                // "utm_source=x&intrack_cid=42&intrack_cuid=7" yields cid "42" and cuid "7".
                for (String part: referrer.split("&")) {
                    if (part.startsWith("intrack_cid")) {
                        cid = part.replace("intrack_cid=", "").trim();
                    }
                    if (part.startsWith("intrack_cuid")) {
                        cuid = part.replace("intrack_cuid=", "").trim();
                    }
                }

                // Each value is prefixed with "&", so the example becomes
                // "&campaign_id=42&campaign_user=7".
                referrer = "";
                if (cid != null) {
                    referrer += "&campaign_id=" + cid;
                }
                if (cuid != null) {
                    referrer += "&campaign_user=" + cuid;
                }

                if (CoreInternal.sharedInstance().isInitialized())
                    CoreInternal.sharedInstance().L.d("Processed: " + referrer);

                // When neither id is present, nothing is written and any earlier stored value is
                // kept.
                if (!referrer.equals("")) {
                    SharedPref.createPreferencesPush(context)
                            .edit()
                            .putString(key, referrer)
                            .apply();
                }
            }
        } catch (Exception e) {
            // Decoding and other failures are swallowed and only logged, and only if the core is
            // initialized.
            if (CoreInternal.sharedInstance().isInitialized())
                CoreInternal.sharedInstance().L.d(e.toString());
        }
    }
}
