// Stand-in for the payment library's payment action (obfuscated mp.lib.model.p): the action that
// starts a payment, shown with the progress dialog.
package mp.lib.model;

public class p extends a {
	public p(String name) {
		super(name);
	}
}
