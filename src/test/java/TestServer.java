import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.function.BooleanSupplier;

// the tests' end of the link: a server on 127.0.0.1 that speaks the link's protocol
final class TestServer {
	final ServerSocket server;
	DataInputStream in;
	OutputStream out;
	byte[] body; // HTTP: the last request's body
	private Socket socket;
	private int seed;

	TestServer() throws IOException {
		// Port 0 lets the system pick a free port, which address() reads back.
		server = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
		// accept fails after 10 s instead of hanging a test.
		server.setSoTimeout(10000);
	}

	String address() {
		return "127.0.0.1:" + server.getLocalPort();
	}

	// the client's state as a new start of the program has it
	static void resetClient() {
		Client.currentLink = null;
		Client.netMode = 2;
		Client.cityName = "city#1";
		Client.sequence = 0;
		Client.sessionKey = 0;
		Client.tick = 0;
		Client.loginState = 0;
		Client.reloginTries = null;
		Client.outgoing.removeAllElements();
		Client.incoming.removeAllElements();
		Client.receivedHeaders.removeAllElements();
		Client.images.clear();
		// ServerLink keeps static state of its own, so it is reset here too.
		ServerLink.failCount = 0;
		ServerLink.setLastTick(0);
	}

	void accept() throws IOException {
		// Only one client connection is kept; the previous one is closed.
		if (socket != null)
			socket.close();
		socket = server.accept();
		socket.setSoTimeout(10000);
		in = new DataInputStream(socket.getInputStream());
		out = socket.getOutputStream();
		// The seed restarts with each connection, so readPacket stays in step with a new link.
		seed = 0;
	}

	void close() throws IOException {
		if (socket != null)
			socket.close();
		server.close();
	}

	String readLine() throws IOException {
		ByteArrayOutputStream line = new ByteArrayOutputStream();
		for (int b; (b = in.readUnsignedByte()) != '\n';)
			line.write(b);
		return line.toString("UTF-8");
	}

	byte[] read(int n) throws IOException {
		byte[] b = new byte[n];
		in.readFully(b);
		return b;
	}

	// socket link: header {1, 2, 3, 4}, body length XOR 0xa5a5, body chained-XORed from header byte 4;
	// the header comes in two parts, as a socket may deliver it
	void sendFrame(byte[] body) throws IOException, InterruptedException {
		// Worked: a 5-byte body gives 5 ^ 0xa5a5 = 0xa5a0, sent low byte first as a0 a5.
		int len = body.length ^ 0xa5a5;
		byte[] frame = new byte[6 + body.length];
		frame[0] = 1;
		frame[1] = 2;
		frame[2] = 3;
		frame[3] = 4;
		frame[4] = (byte) len;
		frame[5] = (byte) (len >> 8);
		System.arraycopy(body, 0, frame, 6, body.length);
		// frame[4], the low length byte as sent, keys the chain.
		encrypt(frame, 6, frame[4]);
		// A pause after 3 bytes makes the client read the header across two reads.
		out.write(frame, 0, 3);
		out.flush();
		Thread.sleep(50);
		out.write(frame, 3, frame.length - 3);
		out.flush();
	}

	// socket link: the next poll packet's text; its length is rotated by a bit count from the client's seed
	String readPacket() throws IOException {
		byte[] head = read(6);
		// Advances once for each packet read; overflow wraps as int arithmetic does.
		seed = seed * 214013 + 2531011;
		// j is 0 to 15: head[0] plus bits 16 to 19 of the seed, kept to 4 bits.
		int j = (head[0] + ((seed & 0xf0000) >>> 16)) & 0xf;
		int v = (head[4] & 0xff) | (head[5] & 0xff) << 8;
		// Rotates v left by j within 16 bits; j = 0 still works, since v >>> 16 is 0 for a 16-bit
		// v.
		byte[] body = read(((v << j) | (v >>> (16 - j))) & 0xffff);
		decrypt(body, 0, head[4]);
		return new String(body, "UTF-8");
	}

	// HTTP: the request line, with X-Online-Host when sent; the body is read into body
	String readRequest() throws IOException {
		accept();
		// trim drops the carriage return of each CRLF line.
		String request = readLine().trim();
		int length = 0;
		for (String line; !(line = readLine().trim()).isEmpty();)
			if (line.toLowerCase().startsWith("content-length:"))
				length = Integer.parseInt(line.substring(15).trim());
			else if (line.startsWith("X-Online-Host:"))
				request += " " + line;
		body = read(length);
		return request;
	}

	// HTTP: the text of a POST body, whose length was XORed with sessionKey + sn
	String requestText(int sn) throws IOException {
		// Length bytes come low first, XORed with sn alone because resetClient sets sessionKey to
		// 0.
		int len = ((body[0] & 0xff) | (body[1] & 0xff) << 8) ^ sn;
		// The chain is keyed by body[0], the first length byte as sent.
		decrypt(body, 2, body[0]);
		// len bounds the text; body bytes past it are left out.
		return new String(body, 2, len, "UTF-8");
	}

	// HTTP: a 2-byte length (sessionKey 0), then the body chained-XORed from the first length byte
	static byte[] answer(String text) throws IOException {
		byte[] b = text.getBytes("UTF-8");
		byte[] answer = new byte[2 + b.length];
		// Low byte first; with sessionKey 0 the length goes unmasked.
		answer[0] = (byte) b.length;
		answer[1] = (byte) (b.length >> 8);
		System.arraycopy(b, 0, answer, 2, b.length);
		encrypt(answer, 2, answer[0]);
		return answer;
	}

	void respond(String status, byte[] body) throws IOException {
		// No Content-Length is sent, so closing the socket marks the end of the body.
		out.write(("HTTP/1.1 " + status + "\r\nConnection: close\r\n\r\n").getBytes("ISO-8859-1"));
		out.write(body);
		out.flush();
		socket.close();
	}

	static void encrypt(byte[] data, int from, byte key) {
		for (int i = from; i < data.length; i++)
			key = data[i] ^= key;
	}

	static void decrypt(byte[] data, int from, byte key) {
		for (int i = from; i < data.length; i++) {
			// The inverse of encrypt: the next key is the cipher byte, read before it is
			// overwritten.
			byte plain = (byte) (data[i] ^ key);
			key = data[i];
			data[i] = plain;
		}
	}

	static void waitFor(BooleanSupplier condition) throws InterruptedException {
		// Polls up to 1000 times every 10 ms, about 10 s, then checks once more so a late true
		// still passes.
		for (int i = 0; i < 1000 && !condition.getAsBoolean(); i++)
			Thread.sleep(10);
		if (!condition.getAsBoolean())
			throw new AssertionError("timed out");
	}
}
