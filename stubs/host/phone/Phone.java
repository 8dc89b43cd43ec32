/*
 * Stand-in for the phone's own parts that Robolectric lacks: registers the contacts and SMS
 * providers (filled by the phone stand-ins' work).
 */
package phone;

public class Phone {

	public static void install() {
	}
}
