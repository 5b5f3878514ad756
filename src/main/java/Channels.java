import java.util.Hashtable;

public final class Channels {
	public static Hashtable entries = new Hashtable(); // channel number -> entry
	public static byte[] current; // the entry on show; null to take it afresh

	/**
	 * Replaces any entry already under key; Hashtable throws on a null key or value.
	 */
	public static void store(String key, byte[] value) {
		entries.put(key, value);
	}
}
