/*
 * Runs one attempt to connect to the game server on its own thread. When netMode is below 2 it
 * loops over HTTP, posting batches of Client.outgoing lines and reading encrypted replies with a
 * length prefix; a cut-off body is resumed with a pos query. Otherwise it opens a socket, either
 * directly or through a CONNECT proxy, and sends a city line and a handshake. It then starts a
 * WriterThread, a ReaderThread and a keep-alive thread, which share this object's streams, buffer
 * and timers through the static accessors. Replies are decrypted by Client.decrypt and split by
 * parseResponse. Every failure path ends in reconnectOrQuit.
 */
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.io.StreamConnection;
import javax.microedition.lcdui.Image;

public final class ServerLink extends Thread {
	/**
	 * Set to 0 after each good pass, 1 after a rejected or HTML reply, 11 on length 65535, 204 on
	 * No Content, and 100 when the link was replaced. An IOException adds 1, a SecurityException
	 * adds 12 and any other exception sets 13. httpExchange stops once it reaches 10.
	 */
	private int status;
	private InputStream inputStream;
	private OutputStream outputStream;
	private StreamConnection connection;
	private byte[] buffer;
	private int bufferLength;
	/**
	 * Counts the body bytes received so far, shared with ReaderThread.
	 */
	private int bufferPos = 0;
	private int hostIndex;
	/**
	 * Remembers the first host tried, so that the socket loop stops after one full pass.
	 */
	private int startIndex;
	/**
	 * Holds the last packet built, so that a failed post resends the same bytes instead of
	 * draining the queue again.
	 */
	private byte[] requestBody;
	private String queryString; // "?pos=n" to resume an interrupted download
	/**
	 * Counts consecutive failures and blocks further reconnects at 5. ReaderThread resets it after
	 * each whole frame.
	 */
	public static int failCount;
	/**
	 * Holds the tick of the last send. Setting it to -100 makes the next HTTP pass post again at
	 * once.
	 */
	private static int lastSendTime;
	private static int lastTick;
	private static int loginAttempts;

	public final void run() {
		// The starting host comes from the clock, so clients spread over hosts; for example, 1000
		// ms with 3 hosts starts at host 1.
		if (Client.netMode < 2) {
			hostIndex = (int) (System.currentTimeMillis() % Client.httpHosts.length);
			startIndex = hostIndex;
			httpExchange();
			return;
		}

		hostIndex = (int) (System.currentTimeMillis() % Client.socketHosts.length);
		startIndex = hostIndex;
		// Tries each socket host once, wrapping to 0. Setting failCount to 5 makes reconnectOrQuit
		// skip starting another link.
		while (!connectSocket()) {
			hostIndex++;
			if (hostIndex > Client.socketHosts.length - 1)
				hostIndex = 0;

			if (hostIndex == startIndex) {
				failCount = 5;
				reconnectOrQuit();
				return;
			}
		}

		// Reader and writer start only after connectSocket has set both streams.
		new WriterThread(this, null).start();

		new ReaderThread(this, null).start();

		// The keep-alive thread sends request 610 after 600 ticks without traffic while logged in.
		// After five sends with no whole frame received, it reports failure.
		new Thread() {
			@Override
			public void run() {
				try {
					while (Client.currentLink == ServerLink.this) {
						if (Client.tick - getLastTick() > 600) {
							setLastTick(Client.tick);
							if (Client.loginState > 0) {
								if (failCount < 5) {
									Client.requestCode = 610;
									Client.sendRequest();
									failCount++;
								} else {
									reportFailure(ServerLink.this, null);
								}
							}
						}
						sleep(10);
					}
				} catch (Exception e) {
					e.printStackTrace();
					reportFailure(ServerLink.this, e);
					return;
				}
			}
		}.start();
	}

	/**
	 * Each outer pass uses one host, and the inner loop runs while this link is current. Breaks
	 * and exceptions fall through to cleanup, which rotates the host; status 10 or more ends the
	 * link.
	 */
	private void httpExchange() {
		while (true) {
			String city = Client.cityName;
			if (city.indexOf('#') >= 0)
				city = city.substring(0, city.indexOf('#'));

			String address = "http://" + Client.httpHosts[hostIndex] + "/" + city;
			String gameHost = Client.httpHosts[hostIndex];
			String gatewayAddress = "http://" + Client.proxyAddress + "/" + city;
			HttpConnection httpConn = null;
			int bLen = 0;
			byte b0 = 0;
			try {
				while (Client.currentLink == this) {
					if (queryString != null) {
						// In even netModes the request goes to proxyAddress, with X-Online-Host
						// naming the game host.
						if (Client.netMode % 2 == 0) {
							httpConn = (HttpConnection) Connector.open(gatewayAddress
									+ "/" + Client.userName + ".jsp"
									+ queryString, Connector.READ_WRITE, true);

							httpConn.setRequestProperty("X-Online-Host", gameHost);
						} else {
							httpConn = (HttpConnection) Connector.open(address
									+ "/" + Client.userName + ".jsp"
									+ queryString, Connector.READ_WRITE, true);
						}
						configureConnection(httpConn);
						if ((bLen = httpConn.getResponseCode()) < 300) {
							if (bLen == 204) {
								status = 204;
								break;
							}
							inputStream = httpConn.openDataInputStream();
							readBody(inputStream);
						}
					} else if ((Client.tick - lastSendTime >= 13)
							|| (Client.outgoing.size() > 0)) {
						lastSendTime = Client.tick;
						if (Client.netMode % 2 == 0) {
							httpConn = (HttpConnection) Connector.open(gatewayAddress
									+ "/" + Client.userName + ".jsp"
									+ "?sn=" + Client.sequence,
									Connector.READ_WRITE, true);
							httpConn.setRequestProperty("X-Online-Host", gameHost);
						} else {
							httpConn = (HttpConnection) Connector.open(address
									+ "/" + Client.userName + ".jsp"
									+ "?sn=" + Client.sequence,
									Connector.READ_WRITE, true);

							System.out.println("server = " + address
									+ "/" + Client.userName + ".jsp"
									+ "?sn=" + Client.sequence);
						}
						configureConnection(httpConn);
						// A nonzero status means the last post failed, so requestBody is resent
						// unchanged.
						if (status == 0 || requestBody == null) {
							requestBody = buildSendPacket();
						}

						httpConn.setRequestProperty("Content-Length", ""
								+ requestBody.length);
						outputStream = httpConn.openDataOutputStream();
						outputStream.write(requestBody);
						outputStream.close();
						outputStream = null;

						// Status 204 is at least 10, so after cleanup the link goes to
						// reconnectOrQuit.
						if ((bLen = httpConn.getResponseCode()) == 204) {
							status = 204;
							break;
						} else if (bLen >= 300) {
							httpConn.close();
							httpConn = null;
							lastSendTime = -100; // send the same packet again
							status = 1;
							continue;
						}

						inputStream = httpConn.openDataInputStream();

						// The reply opens with a 2-byte little-endian length XORed with
						// sessionKey. b0 is kept to seed decryption.
						b0 = (byte) inputStream.read();
						int c = b0 & 0xff;
						int b1 = inputStream.read() & 0xff;
						c += b1 << 8;
						bLen = c ^ Client.sessionKey;
						// The character '<' is 60 and '?' is 63, so the pair reads 60 + 63 × 256 =
						// 16188.
						if (Client.sessionKey == 0 && b0 == 60 && bLen == 16188) {
							// the reply starts with "<?", a page instead of a packet
							lastSendTime = -100;
							status = 1;
							inputStream.close();
							inputStream = null;
							httpConn.close();
							httpConn = null;
							continue;
						}
						if (bLen == 65535) {
							status = 11;
							break;
						}

						bufferLength = bLen;
						buffer = new byte[bLen];
						bufferPos = 0;

						readBody(inputStream);
					}

					// Only a complete body is parsed; a partial one stays in the buffer for the
					// resume request.
					if (buffer != null && queryString == null) {
						Client.decrypt(buffer, b0);
						parseResponse(buffer);
						buffer = null;
						bufferPos = 0;
					}

					if (outputStream != null) {
						outputStream.close();
						outputStream = null;
					}

					if (inputStream != null) {
						inputStream.close();
						inputStream = null;
					}

					if (httpConn != null) {
						httpConn.close();
						httpConn = null;
					}
					// Clearing status after a good pass means only ten IOExceptions in a row reach
					// the limit.
					status = 0;
					Thread.sleep(150);
				}

				// Status 100 leads to reconnectOrQuit, whose restart steps are skipped because
				// this link is no longer current.
				if (Client.currentLink != this) {
					status = 100;
				}
			} catch (IOException ie) {
				ie.printStackTrace();
				status++;
			} catch (SecurityException se) {
				se.printStackTrace();
				status += 12;
			} catch (Exception e) {
				e.printStackTrace();
				status = 13;
			} finally {
				try {
					if (inputStream != null) {
						inputStream.close();
						inputStream = null;
					}
				} catch (Exception e) {
				}
				try {
					if (outputStream != null) {
						outputStream.close();
						outputStream = null;
					}
				} catch (Exception e) {
				}
				try {
					if (httpConn != null) {
						httpConn.close();
						httpConn = null;
					}
				} catch (Exception e) {
				}
			}

			hostIndex++;
			if (hostIndex == Client.httpHosts.length)
				hostIndex = 0;

			if (status >= 10) {
				reconnectOrQuit();
				return;
			}
		} // end while
	}

	/**
	 * Packs queued lines as UTF-8, each followed by a newline, and stops before the packet passes
	 * 512 bytes; a line that does not fit stays queued. The countdown i limits the loop to the
	 * queue size at the start.
	 */
	private static byte[] buildSendPacket() throws Exception {
		ByteArrayOutputStream dos = new ByteArrayOutputStream();

		dos.write(0); // 2-byte length placeholder
		dos.write(0);

		int i = Client.outgoing.size();
		while (i > 0) {
			if (Client.outgoing.size() > 0) {
				String line = (String) Client.outgoing.elementAt(0);
				byte[] buf = line.getBytes("UTF-8");
				if (dos.size() + buf.length > 512)
					break;

				dos.write(buf);
				dos.write(10);
				System.out.println("send: " + line);
				Client.outgoing.removeElementAt(0);
			}
			i--;
		}

		byte[] packet = dos.toByteArray();
		dos.close();

		// The body length is XORed with sessionKey plus sequence. For example, a 10-byte body with
		// a sum of 3 gives 10 ^ 3 = 9, so packet[0] is 9 and packet[1] is 0.
		int lengthField = (packet.length - 2) ^ (Client.sessionKey + (int) Client.sequence);
		packet[0] = (byte) (lengthField & 0xff);
		packet[1] = (byte) ((lengthField >> 8) & 0xff);

		byte b0 = packet[0];
		// Chained XOR: each byte is XORed with the previous encrypted byte, starting from
		// packet[0].
		for (i = 2; i < packet.length; i++) {
			packet[i] ^= b0;
			b0 = packet[i];
		}

		lastSendTime = Client.tick;
		return packet;
	}

	/**
	 * Reads in steps of at most 128 bytes, from bufferPos up to bufferLength. If the stream ends
	 * early, for example at 300 of 500 bytes, queryString becomes "?pos=300" for the next pass; a
	 * full buffer clears it.
	 */
	private int readBody(InputStream inputStream) throws IOException {
		while (bufferPos < bufferLength) {
			int step = 128;
			if (bufferLength - bufferPos <= step)
				step = bufferLength - bufferPos;

			int i = inputStream.read(buffer, bufferPos, step);
			if (i < 0) {
				// connection is broken
				queryString = "?pos=" + bufferPos;
				break;
			} else {
				bufferPos += i;
			}
		}
		if (bufferPos >= buffer.length)
			queryString = null;

		return bufferPos;
	}

	private static void configureConnection(HttpConnection conn)
			throws IOException {
		conn.setRequestMethod("POST");
		conn.setRequestProperty("Connection", "close");
		conn.setRequestProperty("Pragma", "no-cache");
		conn.setRequestProperty("Content-Type", "application/octet-stream");
		conn.setRequestProperty("accept", "*/*");
	}

	/**
	 * In netMode 3 it sends an HTTP CONNECT to the proxy for the chosen host, waits up to 100
	 * ticks for any answer and discards it. It then sends the city line and the handshake. It
	 * returns false after closing the streams on any exception, so run tries the next host.
	 */
	private boolean connectSocket() {
		try {
			if (Client.netMode == 3) {
				connection = (StreamConnection) Connector
						.open("socket://" + Client.proxyAddress);
				outputStream = connection.openOutputStream();
				inputStream = connection.openInputStream();
				String cmd = "CONNECT " + Client.socketHosts[hostIndex]
						+ " HTTP/1.1\r\n\r\n";
				outputStream.write(cmd.getBytes());
				outputStream.flush();

				int avail;
				int start = Client.tick;
				while ((avail = inputStream.available()) <= 0) {
					if (Client.tick - start > 100)
						throw new IOException("no answer from the proxy");
					sleep(50);
				}
				byte[] buf = new byte[avail];
				inputStream.read(buf);
			} else {
				System.out.println("proxy " + Client.socketHosts[hostIndex]);
				connection = (StreamConnection) Connector
						.open("socket://" + Client.socketHosts[hostIndex]);

				outputStream = connection.openOutputStream();
				inputStream = connection.openInputStream();
			}

			String cmd;
			String userCity = Client.cityName;
			if (userCity.indexOf('#') >= 0)
				userCity = userCity.substring(0, userCity.indexOf('#'));

			System.out.println("city " + userCity);
			cmd = "CONNECT " + userCity + "\n";
			outputStream.write(cmd.getBytes());
			outputStream.flush();

			// Resetting randomSeed restarts the rotation sequence in buildPollPacket for each new
			// connection.
			Client.randomSeed = 0;
			outputStream.write(buildHandshake());
			outputStream.flush();

			return true;
		} catch (Exception e) {
			e.printStackTrace();
			closeStreams();
			return false;
		}
	}

	/**
	 * Keeps exactly one entry in receivedHeaders, adding four zero bytes if the list is empty.
	 * Names of two or more characters are followed by that entry.
	 */
	private static byte[] buildHandshake() throws IOException {
		if (Client.receivedHeaders.size() == 0) {
			byte[] b = { 0, 0, 0, 0 };
			Client.receivedHeaders.addElement(b);
		}

		// Entries are removed from the front, so the entry added last survives.
		while (Client.receivedHeaders.size() > 1) {
			Client.receivedHeaders.removeElementAt(0);
		}

		ByteArrayOutputStream dos = new ByteArrayOutputStream();
		dos.write(128);
		dos.write('^');

		// "xx" for names shorter than two characters, "rr" otherwise
		if (Client.userName.length() < 2) {
			dos.write('x');
			dos.write('x');
		} else {
			dos.write('r');
			dos.write('r');
		}

		dos.write(128);
		dos.write("kawa".getBytes());
		dos.write(10);

		// user name and last received header follow only for longer names
		if (Client.userName.length() > 1) {
			dos.write(Client.userName.getBytes());
			dos.write(10);
			dos.write((byte[]) Client.receivedHeaders.firstElement());
		}

		byte[] buf = dos.toByteArray();
		dos.close();
		return buf;
	}

	/**
	 * Marks the session offline and closes the streams, then acts only if this is still the
	 * current link. In socket modes with failCount below 5 it starts a new ServerLink. Otherwise
	 * it queues a message and calls retryLogin if reloginArgs is set, or else clears the link and
	 * queues a quit prompt.
	 */
	private void reconnectOrQuit() {
		Client.session.online = false;
		closeStreams();

		if (Client.currentLink == this) {
			if (failCount < 5 && Client.netMode > 1) {
				failCount++;
				System.out.println("socketFail " + failCount);
				Client.currentLink = new ServerLink();
				Client.currentLink.start();
			} else {
				if (Client.session.reloginArgs != null) {
					Client.incoming.addElement("<pmg(c:[]确定|[\u001b<quitgame]退出)>准备启动自动连接"); 
					retryLogin();
				} else {
					Client.loginState = -1;
					Client.currentLink = null;
					Client.incoming.addElement("<pmg(c:[\u001b<quitgame]确定|)>连接中断，退出程序。");
				}
			}
		}
	}

	/**
	 * reloginArgs holds the login argument, the wait in seconds and the attempt limit. The wait
	 * lasts totalWait/150 ticks; for example, 3 seconds gives 20.
	 */
	private static boolean retryLogin() {
		int maxTrys = Integer.parseInt(Client.session.reloginArgs[2]);
		if (loginAttempts >= maxTrys) {
			Client.outgoing.removeAllElements();
			Client.incoming.addElement("<pmg>登录次数已满，请电话联系客服，确认当前此服此线是否正在维护，或者确认本机的网络连接是否正常。");
			return true;
		}

		try {
			int totalWait = Integer.parseInt(Client.session.reloginArgs[1]) * 1000;
			int rounds = totalWait / 150;
			int start = Client.tick;
			while (Client.tick - start < rounds) {
				Thread.sleep(150);
			}
		} catch (Exception e) {
		}
		
		Client.incoming.addElement("<smg>第" + (loginAttempts + 1) + "次重新登陆");
		Client.currentLink = null;
		Client.login(Client.session.reloginArgs[0]);
		loginAttempts++;
		
		return false;
	}

	/**
	 * Closes the connection before the streams, and nulls each one so that later checks see it as
	 * gone.
	 */
	private void closeStreams() {
		try {
			if (connection != null) {
				connection.close();
				connection = null;
			}
			if (outputStream != null) {
				outputStream.close();
				outputStream = null;
			}
			if (inputStream != null) {
				inputStream.close();
				inputStream = null;
			}
		} catch (Exception e) {
		}
	}

	/**
	 * Builds a socket packet from the newest received header, a 2-byte length and the queued
	 * lines, under the same 512-byte limit. It returns null only when no lines are queued and that
	 * header is all zeros.
	 */
	private static byte[] buildPollPacket() throws IOException {
		String entry = null;
		ByteArrayOutputStream dos = new ByteArrayOutputStream();

		while (Client.receivedHeaders.size() > 1) {
			Client.receivedHeaders.removeElementAt(0);
		}
		byte[] head = (byte[]) Client.receivedHeaders.firstElement();
		dos.write(head);

		dos.write(0); // 2-byte length placeholder
		dos.write(0);

		int i = Client.outgoing.size();
		while (i > 0) {
			if (Client.outgoing.size() > 0) {
				entry = (String) Client.outgoing.elementAt(0);
				byte[] buf = entry.getBytes("UTF-8");
				if (dos.size() + buf.length > 512)
					break;

				dos.write(buf);
				dos.write(10);
				System.out.println("send: " + entry);
				Client.outgoing.removeElementAt(0);
			}
			i--;
		}

		byte[] packet = dos.toByteArray();
		dos.close();

		if (packet.length == 6
				&& packet[0] == 0 && packet[1] == 0 && packet[2] == 0
				&& packet[3] == 0 && packet[4] == 0 && packet[5] == 0) {
			// nothing to send
			lastSendTime = Client.tick;
			return null;
		}

		// Advances the shared generator. j then takes head[0] plus seed bits 16 to 19, so it lies
		// between 0 and 15.
		Client.randomSeed = Client.randomSeed * 214013 + 2531011;
		
		int j = ((head[0] + ((Client.randomSeed & 0xf0000) >>> 16)) & 0xf);
		int v = packet.length - 6;
		
		// Rotates the body length right by j within 16 bits. For example, length 5 with j = 1
		// gives the low bits 0x8002, so bytes 0x02 and 0x80.
		v = (v >>> j) | (v << (16 - j)); 
		
		packet[4] = (byte) (v & 0xff);
		packet[5] = (byte) ((v >> 8) & 0xff);
		
		// Chained XOR from packet[4], the same scheme as buildSendPacket.
		byte b0 = packet[4];
		for (int k = 6; k < packet.length; k++) {
			packet[k] ^= b0;
			b0 = packet[k];
		}

		lastSendTime = Client.tick;
		return packet;
	}

	/**
	 * Scans the decrypted reply. A first byte of 0 to 8 starts a binary record: a third byte of
	 * 124 to 127 selects a chunk parser, and any other is queued whole. Other lines up to a
	 * newline are queued as text, and sequence advances once per reply.
	 */
	private void parseResponse(byte[] buffer) {
		int pos = 0;
		while (pos < buffer.length - 2) {
			if (buffer[pos] >= 0 && buffer[pos] <= 8) {
				if (buffer[pos + 2] == 127) { // pushed map
					pos = parseMapChunk(buffer, pos + 3);
				} else if (buffer[pos + 2] == 126) { // image
					pos = parseImageChunk(buffer, pos + 3);
				} else if (buffer[pos + 2] == 125) {
					pos = parseChannelChunk(buffer, pos + 3);
				} else if (buffer[pos + 2] == 124) {
					pos = parsePilotMap(buffer, pos + 3);
				} else {
					// The record length is big-endian plus the 2-byte head; for example, bytes 0
					// and 5 give a 7-byte record.
					int len = buffer[pos] * 256 + (buffer[pos + 1] & 0xff) + 2;
					if (pos + len <= this.buffer.length) {
						byte[] line = new byte[len];
						System.arraycopy(buffer, pos, line, 0, len);
						Client.incoming.addElement(line);
						pos += len;
					} else {
						break;
					}
				}

			} else {
				int idx = pos;
				while (idx < buffer.length) {
					if (buffer[idx] == 10) {
						// Lines are kept when they start above 8 or with bytes 0xC0 to 0xEF, which
						// are multi-byte UTF-8 lead bytes.
						if ((buffer[pos] <= -17 && buffer[pos] >= -64)
								|| buffer[pos] > 8) {
							byte[] line = new byte[idx - pos];
							System.arraycopy(buffer, pos, line, 0, line.length);
							String str;
							try {
								str = new String(line, "UTF-8");
							} catch (Exception e) {
								str = new String(line);
							}

							StringBuffer sb = new StringBuffer(str);
							int i = 0;
							while (i < sb.length()) {
								if (sb.charAt(i) < 10) {
									sb.deleteCharAt(i);
								} else {
									i++;
								}
							}

							str = sb.toString();
							System.out.println("received:" + str);
							Client.incoming.addElement(str.trim());
						}
						pos = idx + 1;
						break;
					}

					idx++;
				}

				// Text without a closing newline ends the scan.
				if (idx >= buffer.length)
					break;
			}
		}

		Client.sequence++;
	}

	// type = 126
	private static int parseImageChunk(byte[] source, int pos) {
		// A name of exactly one byte clears Client.images. Otherwise the image bytes follow a
		// little-endian length and are stored under the name.
		int idx = pos;
		byte[] line = null;
		while (source[idx] != 0 && idx < source.length)
			idx++;

		if (idx == pos + 1) {
			Client.images.clear();
			idx++;
		} else {
			line = new byte[idx - pos];
			System.arraycopy(source, pos, line, 0, line.length);

			String name = new String(line);
			idx++;
			int len = (source[idx] & 0xff) + ((source[idx + 1] & 0xff) << 8);
			idx += 2;

			Image image = Image.createImage(source, idx, len);
			Client.images.put(name, image);
			idx += len;
		}

		return idx;
	}

	// type = 127
	// pushed map name and data
	private static int parseMapChunk(byte[] source, int pos) {
		// Reads a zero-terminated map name, then a little-endian length and that many bytes into
		// Client.mapData.
		int idx = pos;

		while (source[idx] != 0 && idx < source.length)
			idx++;

		byte[] line = new byte[idx - pos];
		System.arraycopy(source, pos, line, 0, line.length);

		Client.mapName = new String(line);
		idx++;
		int len = (source[idx] & 0xff) + ((source[idx + 1] & 0xff) << 8);

		idx += 2;
		line = new byte[len];
		System.arraycopy(source, idx, line, 0, len);
		Client.mapData = line;
		idx += len;

		System.out.println("pushed map " + Client.mapName + "(" + len + ")");
		return idx;
	}

	// type = 125
	// pushed channel entries
	private static int parseChannelChunk(byte[] source, int pos) {
		// The count byte is followed by entries of length, number and data. For example, 3,0,42,0
		// plus 3 bytes stores key "42" and advances 7.
		byte c = source[pos];
		pos++;

		for (byte i = 0; i < c; i++) {
			int len = (source[pos] & 0xff) + ((source[pos + 1] & 0xff) << 8);
			int num = (source[pos + 2] & 0xff) + ((source[pos + 3] & 0xff) << 8);
			String key = "" + num;
			byte[] value = new byte[len];
			System.arraycopy(source, pos + 4, value, 0, len);
			pos += 4 + len;

			Channels.store(key, value);
			System.out.println("pushed ch " + key);
		}
		Channels.current = null;

		return pos;
	}

	// type = 124
	// load pilot data
	// to create a pilot map
	private static int parsePilotMap(byte[] source, int pos) {
		// Reads the name, width, height, two flag bytes, then a length and data for map.load. The
		// returned index skips the data even if loading fails.
		PilotMap map = new PilotMap();

		int idx = pos;
		while (source[idx] != 0 && idx < source.length) {
			idx++;
		}

		byte[] line = new byte[idx - pos];
		System.arraycopy(source, pos, line, 0, line.length);
		map.name = new String(line);
		idx++;

		int width = (source[idx] & 0xff) + ((source[idx + 1] & 0xff) << 8);
		int height = (source[idx + 2] & 0xff) + ((source[idx + 3] & 0xff) << 8);
		map.flags = new byte[2];
		map.flags[0] = source[idx + 4];
		map.flags[1] = source[idx + 5];
		idx += 6;

		int len = (source[idx] & 0xff) + ((source[idx + 1] & 0xff) << 8);
		idx += 2;
		line = new byte[len];
		System.arraycopy(source, idx, line, 0, len);
		if (!map.load(line, width, height))
			map = null;

		idx += len;
		if (map != null)
			System.out.println("got pilot map " + map.name + "(" + len + ")");
		return idx;
	}

	/**
	 * These static accessors give ReaderThread and WriterThread the link's streams, buffer and
	 * timers.
	 */
	public static OutputStream getOutputStream(ServerLink link) {
		return link.outputStream;
	}

	public static int getLastSendTime() {
		return lastSendTime;
	}

	public static byte[] getPollPacket(ServerLink link) throws IOException {
		return buildPollPacket();
	}

	public static int setLastTick(int i) {
		return lastTick = i;
	}

	public static OutputStream setOutputStream(ServerLink link,
			OutputStream stream) {
		return link.outputStream = stream;
	}

	public static StreamConnection getConnection(ServerLink link) {
		return link.connection;
	}

	public static StreamConnection setConnection(ServerLink link,
			StreamConnection connection) {
		return link.connection = connection;
	}

	public static void reportFailure(ServerLink link, Exception e) {
		link.reconnectOrQuit();
	}

	public static int getLastTick() {
		return lastTick;
	}

	public static int setBufferPos(ServerLink link, int pos) {
		return link.bufferPos = pos;
	}

	public static InputStream getInputStream(ServerLink link) {
		return link.inputStream;
	}

	public static byte[] getBuffer(ServerLink link) {
		return link.buffer;
	}

	public static byte[] setBuffer(ServerLink link, byte[] buffer) {
		return link.buffer = buffer;
	}

	public static int getBufferPos(ServerLink link) {
		return link.bufferPos;
	}

	public static int addBufferPos(ServerLink link, int value) {
		return link.bufferPos += value;
	}

	public static void parseBuffer(ServerLink link, byte[] buffer) {
		link.parseResponse(buffer);
	}

	public static InputStream setInputStream(ServerLink link,
			InputStream inputStream) {
		return link.inputStream = inputStream;
	}

} // end class ServerLink
