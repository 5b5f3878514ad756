/*
 * Drives the HTTP link of Client against a TestServer: each test logs in as hero, reads the POST
 * the link sends, answers it, and checks what the link does next. setUp queues "look" before login
 * so the first request carries it; tearDown drops currentLink before closing the server.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.IOException;
import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class HttpLinkTest {
	private TestServer server;

	@Before
	public void setUp() throws IOException {
		TestServer.resetClient();
		server = new TestServer();
		Client.netMode = 1;
		Client.httpHosts = new String[] { server.address() };
		Client.outgoing.addElement("look");
	}

	@After
	public void tearDown() throws IOException {
		Client.currentLink = null;
		server.close();
	}

	@Test
	public void netMode1RoundTrip() throws Exception {
		Client.login("hero");
		// cityName is "city#1" from resetClient, yet the path holds only "city"; sn starts at 0.
		assertEquals("POST /city/hero.jsp?sn=0 HTTP/1.1", server.readRequest());
		assertEquals("look\n", server.requestText(0));
		server.respond("200 OK", TestServer.answer("你好\n"));
		TestServer.waitFor(() -> Client.incoming.contains("你好"));
		Client.outgoing.addElement("who");
		// A reply that was read moves sn on by one.
		assertEquals("POST /city/hero.jsp?sn=1 HTTP/1.1", server.readRequest());
		assertEquals("who\n", server.requestText(1));
	}

	@Test
	public void netMode0GoesThroughTheGateway() throws Exception {
		Client.netMode = 0;
		Client.proxyAddress = server.address();
		Client.httpHosts = new String[] { "game.host:7002" };
		Client.login("hero");
		// Mode 0 sends to the proxy address and names the game host in X-Online-Host.
		assertEquals("POST /city/hero.jsp?sn=0 HTTP/1.1 X-Online-Host: game.host:7002", server.readRequest());
		assertEquals("look\n", server.requestText(0));
	}

	@Test
	public void aReplyCutShortIsCompletedFromItsPosition() throws Exception {
		Client.login("hero");
		server.readRequest();
		byte[] answer = TestServer.answer("hello\n");
		server.respond("200 OK", Arrays.copyOf(answer, 5));
		// The answer is 2 length bytes plus 6 text bytes; 5 arrived, so pos is 5 - 2 = 3 body
		// bytes.
		assertEquals("POST /city/hero.jsp?pos=3 HTTP/1.1", server.readRequest());
		server.respond("200 OK", Arrays.copyOfRange(answer, 5, answer.length));
		TestServer.waitFor(() -> Client.incoming.contains("hello"));
	}

	@Test
	public void aPageInsteadOfAnAnswerIsAskedAgain() throws Exception {
		Client.login("hero");
		server.readRequest();
		server.respond("200 OK", "<?xml version=\"1.0\"?>".getBytes());
		// An XML page is not an answer, so the same sn and lines are posted again.
		assertEquals("POST /city/hero.jsp?sn=0 HTTP/1.1", server.readRequest());
		assertEquals("look\n", server.requestText(0));
	}

	@Test
	public void anErrorStatusSendsTheSameLinesAgain() throws Exception {
		Client.login("hero");
		server.readRequest();
		server.respond("500 Internal Server Error", new byte[0]);
		assertEquals("POST /city/hero.jsp?sn=0 HTTP/1.1", server.readRequest());
		assertEquals("look\n", server.requestText(0));
	}

	@Test
	public void noContentEndsTheLink() throws Exception {
		Client.login("hero");
		server.readRequest();
		server.respond("204 No Content", new byte[0]);
		// A 204 ends the link: loginState becomes -1 and the quit prompt is queued.
		TestServer.waitFor(() -> Client.loginState == -1);
		assertTrue(Client.incoming.contains("<pmg(c:[\u001b<quitgame]确定|)>连接中断，退出程序。"));
	}
}
