import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;

import javax.imageio.ImageIO;
import javax.microedition.lcdui.Image;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

public class SocketLinkTest {
	private TestServer server;

	@BeforeClass
	public static void setUpDevice() {
		org.microemu.app.Headless.main(new String[0]); // the device that Image needs
	}

	@Before
	public void setUp() throws IOException {
		TestServer.resetClient();
		server = new TestServer();
		Client.socketHosts = new String[] { server.address() };
	}

	@After
	public void tearDown() throws IOException {
		Client.currentLink = null;
		server.close();
	}

	private static byte[] bytes(String s) throws IOException {
		return s.getBytes("ISO-8859-1");
	}

	@Test
	public void logsInSendsAndReceives() throws Exception {
		Client.login("hero");
		server.accept();
		assertEquals("CONNECT city", server.readLine());
		assertArrayEquals(bytes("\u0080^rr\u0080kawa\nhero\n\0\0\0\0"), server.read(19));
		server.sendFrame(bytes("look\n\0\u0002\u0009\u0009"));
		TestServer.waitFor(() -> Client.incoming.size() == 2);
		assertEquals("look", Client.incoming.elementAt(0));
		assertArrayEquals(bytes("\0\u0002\u0009\u0009"), (byte[]) Client.incoming.elementAt(1));
		Client.outgoing.addElement("你好");
		assertEquals("你好\n", server.readPacket());

		Client.login("x"); // under two characters: "xx", and neither name nor header
		server.accept();
		assertEquals("CONNECT city", server.readLine());
		assertArrayEquals(bytes("\u0080^xx\u0080kawa\n"), server.read(10));
		Client.outgoing.addElement("look");
		assertEquals("look\n", server.readPacket());
	}

	private void loginThroughProxy() throws IOException {
		Client.netMode = 3;
		Client.proxyAddress = server.address();
		Client.socketHosts = new String[] { "game.host:7001" };
		Client.login("x");
		server.accept();
	}

	@Test
	public void netMode3TunnelsThroughTheProxy() throws Exception {
		loginThroughProxy();
		assertEquals("CONNECT game.host:7001 HTTP/1.1\r", server.readLine());
		assertEquals("\r", server.readLine());
		server.out.write(bytes("HTTP/1.1 200 Connection established\r\n\r\n"));
		assertEquals("CONNECT city", server.readLine());
		assertArrayEquals(bytes("\u0080^xx\u0080kawa\n"), server.read(10));
	}

	@Test
	public void aSilentProxyFailsTheLink() throws Exception {
		loginThroughProxy();
		server.readLine();
		Thread.sleep(200);
		Client.tick += 101;
		TestServer.waitFor(() -> Client.loginState == -1);
	}

	@Test
	public void pushedDataIsParsedAndTextAfterItStillArrives() throws Exception {
		BufferedImage png = new BufferedImage(3, 2, BufferedImage.TYPE_INT_RGB);
		ByteArrayOutputStream pngBytes = new ByteArrayOutputStream();
		ImageIO.write(png, "png", pngBytes);
		ByteArrayOutputStream frame = new ByteArrayOutputStream();
		frame.write(bytes("\0\0\u007ftown\0\u0003\0\u0007\u0008\u0009"));
		frame.write(bytes("\0\0\u007eface\0" + (char) pngBytes.size() + "\0"));
		pngBytes.writeTo(frame);
		frame.write(bytes("\0\0\u007d\u0002\u0001\0\u0005\0a\u0002\0\u0006\0bc"));
		frame.write(bytes("\0\0\u007cp1\0\u0002\0\u0002\0\u0008\u0009\u0004\0\u0001\u0002\u0003\u0004"));
		frame.write(bytes("\0\0\u007cp2\0\u0002\0\u0002\0\0\0\u0003\0\u0001\u0002\u0003"));
		frame.write(bytes("done\n"));
		Channels.current = new byte[0];
		Client.login("hero");
		server.accept();
		server.sendFrame(frame.toByteArray());
		TestServer.waitFor(() -> Client.incoming.contains("done"));

		assertEquals("town", Client.mapName);
		assertArrayEquals(new byte[] { 7, 8, 9 }, Client.mapData);
		Image face = (Image) Client.images.get("face");
		assertEquals(3, face.getWidth());
		assertEquals(2, face.getHeight());
		assertArrayEquals(bytes("a"), (byte[]) Channels.entries.get("5"));
		assertArrayEquals(bytes("bc"), (byte[]) Channels.entries.get("6"));
		assertNull(Channels.current);
		PilotMap map = (PilotMap) PilotMap.maps.get("p1");
		assertArrayEquals(new byte[] { 8, 9 }, map.flags);
		assertArrayEquals(new byte[] { 3, 4 }, map.cells[1]);
		assertNull(PilotMap.maps.get("p2")); // its data is short of 2 x 2 cells

		server.sendFrame(bytes("\0\0\u007ex\0after\n")); // a one-byte name clears the images
		TestServer.waitFor(() -> Client.incoming.contains("after"));
		assertTrue(Client.images.isEmpty());
	}

	@Test
	public void keepAliveAfter600QuietTicks() throws Exception {
		Client.login("hero");
		server.accept();
		Client.tick = 601;
		server.readLine();
		server.read(19);
		assertEquals("610\n", server.readPacket());
		assertEquals(1, ServerLink.failCount);
		server.sendFrame(bytes("610\n"));
		TestServer.waitFor(() -> ServerLink.failCount == 0);
	}

	// the server drops the link, which the link finds out when it next sends
	private void dropLink(boolean refuseAfter) throws Exception {
		server.readLine();
		server.read(19);
		if (refuseAfter)
			server.close();
		else
			server.in.close();
		TestServer.waitFor(() -> ServerLink.getInputStream(Client.currentLink) == null);
		Client.outgoing.addElement("look");
	}

	@Test
	public void reconnectsThenQuitsWhenRefused() throws Exception {
		Client.login("hero");
		server.accept();
		dropLink(false);
		server.accept();
		dropLink(true);
		TestServer.waitFor(() -> Client.loginState == -1);
		assertTrue(Client.incoming.contains("<pmg(c:[\u001b<quitgame]确定|)>连接中断，退出程序。"));
	}

	@Test
	public void logsInAgainAfterEachWaitUntilTheTriesAreSpent() throws Exception {
		Client.reloginWait = "1"; // 6 ticks
		Client.reloginTries = "2";
		Client.login("hero");
		server.accept();
		dropLink(true);
		for (int tries = 1; tries <= 2; tries++) {
			int shown = 2 * tries - 1; // "准备启动自动连接", then the wait
			TestServer.waitFor(() -> Client.incoming.size() == shown);
			Thread.sleep(200);
			assertEquals(shown, Client.incoming.size());
			Client.tick += 7;
			TestServer.waitFor(() -> Client.incoming.size() > shown);
			assertEquals("<smg>第" + tries + "次重新登陆", Client.incoming.elementAt(shown));
		}
		TestServer.waitFor(() -> Client.incoming.size() == 6);
		assertTrue(((String) Client.incoming.elementAt(5)).startsWith("<pmg>登录次数已满"));
	}
}
