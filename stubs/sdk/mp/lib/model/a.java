// Stand-in for the payment library's flow action (obfuscated mp.lib.model.a): b() is its name.
package mp.lib.model;

public class a {
	private final String name;

	public a(String name) {
		this.name = name;
	}

	public String b() {
		return name;
	}
}
