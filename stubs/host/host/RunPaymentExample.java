/*
 * Host glue, not app code: starts the payment example (stubs/sdk/mp/PaymentExample.java) under
 * Robolectric, the Android host, and prints what the payment library logged, the dialogs shown, the
 * links opened and how the screen finished.
 *   mvn -q test -Dtest=RunPaymentExample -Dsurefire.failIfNoSpecifiedTests=false
 */
package host;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;

import mp.PaymentExample;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class RunPaymentExample {

    @Test
    public void run() {
        PaymentExample screen = Robolectric.buildActivity(PaymentExample.class).setup().get();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("mp"))
            System.out.println("Logged: " + item.msg);
        for (Dialog dialog : ShadowDialog.getShownDialogs())
            System.out.println("Dialog shown: " + shadowOf((AlertDialog) dialog).getTitle());
        for (Intent intent; (intent = shadowOf(screen).getNextStartedActivity()) != null; )
            System.out.println("Opened: " + intent.getData());
        System.out.println("Finished: " + screen.isFinishing() + ", result " + shadowOf(screen).getResultCode());
    }
}
