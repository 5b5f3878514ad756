/*
 * Runs a MIDlet whose static fields are the state it shares with the server link. startApp copies
 * the link settings from application properties, login records the user and starts a ServerLink,
 * and the send command queues text on outgoing. A thread moves incoming text onto a form every 150
 * ms. Hosts, mode and city must be set before login is called.
 */
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;

public final class Client extends MIDlet implements CommandListener, Runnable {
	public static ServerLink currentLink;
	public static int netMode;
	public static String[] httpHosts;
	public static String[] socketHosts;
	public static String proxyAddress = "10.0.0.172:80";
	public static String cityName;
	public static String userName;
	public static long sequence;
	public static int sessionKey;
	public static int tick;
	public static int randomSeed;
	public static int loginState;
	public static int requestCode;
	public static Vector outgoing = new Vector();
	public static Vector incoming = new Vector();
	public static Vector receivedHeaders = new Vector();
	public static Hashtable images = new Hashtable();
	public static String mapName;
	public static byte[] mapData;
	public static Session session = new Session();
	public static String reloginWait;
	public static String reloginTries;

	private final Form form = new Form(null);
	private final TextField field = new TextField("输入", "", 256, TextField.ANY);
	private final Command loginCommand = new Command("登录", Command.OK, 1);
	private final Command sendCommand = new Command("发送", Command.OK, 1);
	private final Command quitCommand = new Command("退出", Command.EXIT, 2);
	private boolean running;

	protected void startApp() {
		// Guards against a second start after a pause, which would append the field again and
		// start another thread.
		if (running)
			return;
		// Net-Mode must be present and numeric, or parseInt throws.
		netMode = Integer.parseInt(getAppProperty("Net-Mode"));
		socketHosts = split(getAppProperty("Socket-Hosts"));
		httpHosts = split(getAppProperty("Http-Hosts"));
		cityName = getAppProperty("City");
		if (getAppProperty("Proxy-Address") != null)
			proxyAddress = getAppProperty("Proxy-Address");
		reloginWait = getAppProperty("Relogin-Wait");
		reloginTries = getAppProperty("Relogin-Tries");

		form.append(field);
		form.addCommand(loginCommand);
		form.addCommand(quitCommand);
		form.setCommandListener(this);
		Display.getDisplay(this).setCurrent(form);
		running = true;
		new Thread(this).start();
	}

	protected void pauseApp() {
	}

	protected void destroyApp(boolean unconditional) {
		running = false;
		currentLink = null;
	}

	public void commandAction(Command c, Displayable d) {
		if (c == loginCommand) {
			login(field.getString());
			// Login happens once; the send command takes its place.
			form.removeCommand(loginCommand);
			form.addCommand(sendCommand);
		} else if (c == sendCommand) {
			outgoing.addElement(field.getString());
		} else if (c == quitCommand) {
			destroyApp(true);
			notifyDestroyed();
			return;
		}
		// Cleared after login and send, but not after quit, which has already returned.
		field.setString("");
	}

	public void run() {
		while (running) {
			// A coarse clock that moves one step per pass, roughly every 150 ms; the tests move it
			// forward by hand to pass time.
			tick++;
			while (incoming.size() > 0) {
				Object o = incoming.elementAt(0);
				incoming.removeElementAt(0);
				// Only strings are shown; other entries, such as byte arrays, are removed and
				// dropped.
				if (o instanceof String)
					form.append((String) o + "\n");
			}
			try {
				Thread.sleep(150);
			} catch (InterruptedException e) {
			}
		}
	}

	public static void login(String name) {
		userName = name;
		loginState = 1;
		session.online = true;
		// Left null when Relogin-Tries is unset, so the session then holds no relogin arguments.
		session.reloginArgs = reloginTries == null ? null : new String[] { name, reloginWait, reloginTries };
		currentLink = new ServerLink();
		currentLink.start();
	}

	public static void sendRequest() {
		outgoing.addElement("" + requestCode);
	}

	// undoes the chained XOR of the send side: each byte was XORed with the cipher byte before it
	public static void decrypt(byte[] data, byte key) {
		// Example: with key 5 and data {6, 3}, 6^5 gives 3 and key becomes 6, then 3^6 gives 5, so
		// the result is {3, 5}, written in place.
		for (int i = 0; i < data.length; i++) {
			byte b = data[i];
			data[i] ^= key;
			key = b;
		}
	}

	// "host:port,host:port"
	private static String[] split(String list) {
		// Example: "a:1, b:2" gives {"a:1", "b:2"}; a list with no comma gives one entry, and a
		// trailing comma gives a final empty one. list must not be null.
		Vector v = new Vector();
		int from = 0;
		int to;
		while ((to = list.indexOf(',', from)) >= 0) {
			v.addElement(list.substring(from, to).trim());
			from = to + 1;
		}
		v.addElement(list.substring(from).trim());
		String[] hosts = new String[v.size()];
		v.copyInto(hosts);
		return hosts;
	}
}
