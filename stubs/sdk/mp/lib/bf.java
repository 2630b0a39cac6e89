// Stand-in for the payment library's logger (obfuscated mp.lib.bf): bf.a.a logs, bf.a.b logs an error.
package mp.lib;

import android.util.Log;

public class bf {
	public static final bf a = new bf();

	public void a(String message) {
		Log.i("mp", message);
	}

	public void b(String message, Throwable error) {
		Log.e("mp", message, error);
	}
}
