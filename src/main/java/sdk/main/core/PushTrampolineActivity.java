package sdk.main.core;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

/**
 * Invisible pass-through: hands its launching intent to MessageIntentHandler and finishes within
 * onCreate, so it never draws UI.
 */
public class PushTrampolineActivity extends Activity {


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // This forces Android to not even have an animation while we start the trampoline
        this.overridePendingTransition(0, 0);

        super.onCreate(savedInstanceState);
        // Repeated around super.onCreate and finish() so that no open or close transition
        // animation plays.
        this.overridePendingTransition(0, 0);

        if (getIntent() != null) {
            // Pass the launching intent on to the message handler
            MessageIntentHandler.handleIntent(this, getIntent());
        }

        finish();
        this.overridePendingTransition(0, 0);
    }

    // Receiver that does nothing when it gets a broadcast
    public static class NotificationBroadcastReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }
}
