/**
 * Reads framed replies from the socket of one ServerLink, for as long as that link is
 * Client.currentLink and its input stream is set. Each frame has a 6-byte header, and an all-zero
 * header is skipped. Header bytes 4 and 5 give the body length, which is read into the link's
 * shared buffer, decrypted, handed to ServerLink.parseBuffer and logged by its first four header
 * bytes in Client.receivedHeaders. When the loop ends it closes the input stream and connection,
 * and any exception goes to reportFailure.
 */
public final class ReaderThread extends Thread {
	private final ServerLink link;

	private ReaderThread(ServerLink serverlink) {
		link = serverlink;
	}

	public final void run() {
		try {
			int b0 = 0;
			int b1 = 0;
			byte header[] = null;
			byte data[] = null;
			ServerLink.setBufferPos(link, 0);
			while (Client.currentLink == link
					&& ServerLink.getInputStream(link) != null) {
				if (ServerLink.getBuffer(link) == null) {
					header = new byte[6];
					int got = 0;
					while (got < header.length && (b0 = ServerLink.getInputStream(link)
							.read(header, got, header.length - got)) > 0)
						got += b0;
					if (got != header.length) {
						System.out.println("header failed");
						break;
					}

					if (header[0] == 0 && header[1] == 0 && header[2] == 0
							&& header[3] == 0 && header[4] == 0
							&& header[5] == 0) {
						ServerLink.setBufferPos(link, 0);
						continue;
					}
					b0 = header[4] & 0xff;
					b1 = header[5] & 0xff;
					// The length is little-endian and XORed with 0xa5a5. For example, bytes 0x10
					// and 0xa5 give 0xa510 ^ 0xa5a5 = 0x00b5, so the body is 181 bytes.
					int c = b0 + (b1 << 8);
					b1 = c ^ 0xa5a5;
					ServerLink.setBuffer(link, new byte[b1]);
					ServerLink.setBufferPos(link, 0);
				}

				if (ServerLink.getBufferPos(link) < ServerLink.getBuffer(link).length) {
					for (;;) {
						b0 = ServerLink.getInputStream(link).read(
								ServerLink.getBuffer(link),
								ServerLink.getBufferPos(link),
								ServerLink.getBuffer(link).length
										- ServerLink.getBufferPos(link));
						if (b0 == -1) {
							break;
						}
						ServerLink.addBufferPos(link, b0);
						if (ServerLink.getBufferPos(link) >= ServerLink.getBuffer(link).length) {
							break;
						}
					}
				}
				if (ServerLink.getBufferPos(link) >= ServerLink.getBuffer(link).length) {
					// Header byte 4 seeds the decryption. A completed frame resets failCount and
					// lastTick, which holds back the keep-alive timer.
					Client.decrypt(ServerLink.getBuffer(link), header[4]);
					ServerLink.parseBuffer(link, ServerLink.getBuffer(link));
					data = new byte[4];
					System.arraycopy(header, 0, data, 0, 4);
					// buildHandshake later sends the newest of these entries when the link
					// reconnects.
					Client.receivedHeaders.addElement(data);
					ServerLink.failCount = 0;
					ServerLink.setLastTick(Client.tick);
				}
				ServerLink.setBuffer(link, null);
				Thread.sleep(10L);
			}
			if (ServerLink.getInputStream(link) != null) {
				ServerLink.getInputStream(link).close();
				ServerLink.setInputStream(link, null);
			}
			if (ServerLink.getConnection(link) != null) {
				ServerLink.getConnection(link).close();
				ServerLink.setConnection(link, null);
			}
		} catch (Exception exception) {
			exception.printStackTrace();
			ServerLink.reportFailure(link, exception);
		}
	}

	public ReaderThread(ServerLink serverlink, ServerLinkAccess serverlinkaccess) {
		this(serverlink);
	}
}
