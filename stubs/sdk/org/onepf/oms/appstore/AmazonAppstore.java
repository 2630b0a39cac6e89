// Stand-in for OpenIAB's AmazonAppstore: billing is there only for an app installed from the
// Amazon store, and the Amazon classes are looked for as OpenIAB does.
package org.onepf.oms.appstore;

import android.content.Context;

public class AmazonAppstore {
	private final Context context;

	public AmazonAppstore(Context context) {
		this.context = context;
	}

	public boolean isBillingAvailable(String packageName) {
		return "com.amazon.venezia".equals(context.getPackageManager().getInstallerPackageName(packageName));
	}

	public static boolean hasAmazonClasses() {
		try {
			Class.forName("com.amazon.inapp.purchasing.PurchasingManager");
			return true;
		} catch (ClassNotFoundException e) {
			return false;
		}
	}
}
