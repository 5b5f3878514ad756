public final class Session {
	/**
	 * Client.login sets this before the link starts.
	 */
	public boolean online;
	public String[] reloginArgs; // user name, seconds to wait, most tries
}
