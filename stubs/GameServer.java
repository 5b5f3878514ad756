/*
 * STAND-IN GAME SERVER. Not the game's server, which is not rebuilt here: a plain stand-in that
 * speaks the client's link protocol (ServerLink) and answers every line it receives by sending
 * that line back as text. It logs what it receives. Run it with: java stubs/GameServer.java
 *   127.0.0.1:7001  socket link (Net-Mode 2)
 *   127.0.0.1:7002  HTTP link (Net-Mode 1)
 *   127.0.0.1:7080  the operator's proxy: CONNECT tunnel (Net-Mode 3), WAP gateway (Net-Mode 0)
 */
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Arrays;

public class GameServer {
	private static byte[] lastBody = new byte[0]; // HTTP: the last answer's body, sent again from ?pos=

	public static void main(String[] args) throws IOException {
		listen(7001);
		listen(7002);
		listen(7080);
		System.out.println("stand-in game server on 127.0.0.1:7001 (socket), 7002 (HTTP), 7080 (proxy)");
	}

	private static void listen(int port) throws IOException {
		ServerSocket server = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
		new Thread(() -> {
			while (true) {
				try {
					Socket socket = server.accept();
					new Thread(() -> serve(socket, port)).start();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}).start();
	}

	private static void serve(Socket socket, int port) {
		try (Socket s = socket) {
			DataInputStream in = new DataInputStream(s.getInputStream());
			OutputStream out = s.getOutputStream();
			String first = readLine(in);
			if (port == 7001)
				play(in, out, first);
			else if (first.startsWith("CONNECT "))
				tunnel(in, out, first.split(" ")[1]);
			else
				http(in, out, first, port == 7080);
		} catch (IOException e) {
			System.out.println(port + ": closed (" + e + ")");
		}
	}

	// socket link: "CONNECT <city>", the handshake, then the client's poll packets
	private static void play(DataInputStream in, OutputStream out, String connect) throws IOException {
		System.out.println(connect);
		String hello = readLine(in); // 0x80 '^' "xx"|"rr" 0x80 "kawa"
		if (hello.charAt(2) == 'r') {
			System.out.println("login " + readLine(in));
			in.readFully(new byte[4]); // the last header the client received
		} else {
			System.out.println("login xx");
		}
		int seed = 0;
		int serial = 0;
		while (true) {
			byte[] head = new byte[6];
			in.readFully(head);
			seed = seed * 214013 + 2531011;
			int j = (head[0] + ((seed & 0xf0000) >>> 16)) & 0xf;
			int v = (head[4] & 0xff) | (head[5] & 0xff) << 8;
			byte[] body = new byte[((v << j) | (v >>> (16 - j))) & 0xffff];
			in.readFully(body);
			crypt(body, 0, head[4], false);
			byte[] answer = echo(body, 0);
			if (answer.length == 0)
				continue;
			serial++;
			int len = answer.length ^ 0xa5a5;
			byte[] frame = new byte[6 + answer.length];
			frame[3] = (byte) serial;
			frame[4] = (byte) len;
			frame[5] = (byte) (len >> 8);
			System.arraycopy(answer, 0, frame, 6, answer.length);
			crypt(frame, 6, frame[4], true);
			out.write(frame);
			out.flush();
		}
	}

	// Net-Mode 1: POST /<city>/<user>.jsp?sn=<n> or ?pos=<p>
	private static void http(DataInputStream in, OutputStream out, String request, boolean gateway) throws IOException {
		StringBuilder headers = new StringBuilder();
		int length = 0;
		String onlineHost = null;
		for (String line; !(line = readLine(in)).isEmpty();) {
			headers.append(line).append("\r\n");
			String name = line.substring(0, line.indexOf(':')).trim().toLowerCase();
			String value = line.substring(line.indexOf(':') + 1).trim();
			if (name.equals("content-length"))
				length = Integer.parseInt(value);
			else if (name.equals("x-online-host"))
				onlineHost = value;
		}
		byte[] body = new byte[length];
		in.readFully(body);
		System.out.println(request + (onlineHost == null ? "" : " (X-Online-Host: " + onlineHost + ")"));
		if (gateway) { // Net-Mode 0: hand the request to the game host, and its answer back
			try (Socket host = connect(onlineHost)) {
				host.getOutputStream().write((request + "\r\n" + headers + "\r\n").getBytes("ISO-8859-1"));
				host.getOutputStream().write(body);
				host.getInputStream().transferTo(out);
			}
			return;
		}
		String target = request.split(" ")[1];
		byte[] answer;
		if (target.contains("?pos=")) {
			int pos = Integer.parseInt(target.substring(target.indexOf("?pos=") + 5));
			answer = Arrays.copyOfRange(lastBody, pos, lastBody.length);
		} else {
			int sn = Integer.parseInt(target.substring(target.indexOf("?sn=") + 4));
			int len = ((body[0] & 0xff) | (body[1] & 0xff) << 8) ^ (sn & 0xffff);
			crypt(body, 2, body[0], false);
			lastBody = echo(body, 2);
			System.out.println("(" + len + " bytes)");
			answer = new byte[2 + lastBody.length];
			answer[0] = (byte) lastBody.length; // length XOR sessionKey, which is 0 here
			answer[1] = (byte) (lastBody.length >> 8);
			crypt(lastBody, 0, answer[0], true);
			System.arraycopy(lastBody, 0, answer, 2, lastBody.length);
		}
		out.write(("HTTP/1.1 200 OK\r\nContent-Type: application/octet-stream\r\nContent-Length: " + answer.length
				+ "\r\nConnection: close\r\n\r\n").getBytes("ISO-8859-1"));
		out.write(answer);
		out.flush();
	}

	// Net-Mode 3: "CONNECT <host:port> HTTP/1.1" to the proxy, then a tunnel to that host
	private static void tunnel(DataInputStream in, OutputStream out, String hostPort) throws IOException {
		while (!readLine(in).isEmpty())
			;
		System.out.println("proxy CONNECT " + hostPort);
		try (Socket host = connect(hostPort)) {
			out.write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes("ISO-8859-1"));
			out.flush();
			new Thread(() -> {
				try {
					in.transferTo(host.getOutputStream());
				} catch (IOException e) {
				}
			}).start();
			host.getInputStream().transferTo(out);
		}
	}

	// each text line of a decrypted body, logged and sent back
	private static byte[] echo(byte[] body, int from) throws IOException {
		ByteArrayOutputStream answer = new ByteArrayOutputStream();
		String[] lines = new String(body, from, body.length - from, "UTF-8").split("\n");
		for (String line : lines) {
			if (line.isEmpty())
				continue;
			System.out.println("received: " + line);
			answer.write((line + "\n").getBytes("UTF-8"));
		}
		return answer.toByteArray();
	}

	// chained XOR from data[from] on: each byte XORed with the cipher byte before it, the first with key
	private static void crypt(byte[] data, int from, byte key, boolean encrypt) {
		for (int i = from; i < data.length; i++) {
			byte plain = data[i];
			data[i] ^= key;
			key = encrypt ? data[i] : plain;
		}
	}

	private static Socket connect(String hostPort) throws IOException {
		int colon = hostPort.lastIndexOf(':');
		return new Socket(hostPort.substring(0, colon), Integer.parseInt(hostPort.substring(colon + 1)));
	}

	private static String readLine(DataInputStream in) throws IOException {
		ByteArrayOutputStream line = new ByteArrayOutputStream();
		for (int b; (b = in.readUnsignedByte()) != '\n';)
			line.write(b);
		return line.toString("UTF-8").replace("\r", "");
	}
}
