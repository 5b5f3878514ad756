/**
 * While its ServerLink is current and has an output stream, it sends a poll packet every 10 ms if
 * lines are queued or more than 20 ticks have passed. On exit it closes the stream and connection,
 * and any exception goes to reportFailure.
 */
public final class WriterThread extends Thread {
	private final ServerLink link;

	private WriterThread(ServerLink serverlink) {
		link = serverlink;
	}

	public final void run() {
		byte[] data = null;
		try {
			while (Client.currentLink == link
					&& ServerLink.getOutputStream(link) != null) {
				if ((Client.outgoing.size() > 0 || (Client.tick - ServerLink
						.getLastSendTime()) > 20)
						&& (data = ServerLink.getPollPacket(link)) != null) {
					ServerLink.getOutputStream(link).write(data);
					ServerLink.getOutputStream(link).flush();
					// Only packets carrying lines reset the keep-alive timer.
					if (data.length > 6) {
						ServerLink.setLastTick(Client.tick);
					}
				}
				Thread.sleep(10L);
			}
			if (ServerLink.getOutputStream(link) != null) {
				ServerLink.getOutputStream(link).close();
				ServerLink.setOutputStream(link, null);
			}
			if (ServerLink.getConnection(link) != null) {
				ServerLink.getConnection(link).close();
				ServerLink.setConnection(link, null);
			}
		} catch (Exception e) {
			e.printStackTrace();
			ServerLink.reportFailure(link, e);
		}
	}

	public WriterThread(ServerLink serverlink, ServerLinkAccess serverlinkaccess) {
		this(serverlink);
	}
}
