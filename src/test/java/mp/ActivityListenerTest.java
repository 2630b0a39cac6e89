/*
 * Drives ActivityListener on an MpActivity and follows the dialogs and activities it causes.
 * Dialog events are matched whatever their case, and one unknown event adds no dialog. A web URL
 * starts an activity for that address, and the finish event finishes the activity.
 */
package mp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class ActivityListenerTest {

	@Test
	public void eachEventOpensItsDialogAndAnUnknownOneNothing() {
		MpActivity activity = Robolectric.buildActivity(MpActivity.class).setup().get();
		activity.e = new MpActivity.Request("not a key");
		ActivityListener listener = new ActivityListener(activity);
		assertNull(listener.a());
		listener.a(new mp.lib.model.p("Pay"));
		String[] events = {"fortumo:dialog/terms", "Fortumo:Dialog/Help", "fortumo:dialog/action", "fortumo:dialog/state", "fortumo:nothing"};
		// The title list is one longer than the event list. The first check expects Processing
		// before any event, and the last expects State again because the unknown event opens
		// nothing new.
		String[] titles = {"Processing", "Terms", "Help", "Payment", "State", "State"};
		for (int i = 0; i <= events.length; i++) {
			assertEquals(titles[i], shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getTitle().toString());
			if (i < events.length)
				listener.a(events[i]);
		}
		// The five dialogs are Processing, Terms, Help, Payment and State. The mixed-case Help
		// event still counts, and the unknown event adds none.
		assertEquals(5, ShadowDialog.getShownDialogs().size());
		// No activity has started yet, so the check after the https URL sees only the intent that
		// URL caused.
		assertNull(shadowOf(activity).getNextStartedActivity());
		listener.a("https://example.org/help");
		assertEquals("https://example.org/help", shadowOf(activity).getNextStartedActivity().getDataString());
		listener.a("fortumo:finish");
		assertTrue(activity.isFinishing());
	}
}
