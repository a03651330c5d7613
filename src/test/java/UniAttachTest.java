/*
 * Checks that UniAttach asks a dispatcher port for the engine's port and connects there, and that
 * it reports failure once its tries run out against a port where nothing listens.
 */
import static org.junit.Assert.*;

import java.net.ServerSocket;
import java.net.Socket;

import org.junit.Test;

public class UniAttachTest
{
	@Test
	public void attachesToThePortTheDispatcherGives() throws Exception
	{
		// The engine socket never accepts, yet the connect still completes because the system
		// queues it in the listen backlog.
		try (final ServerSocket dispatcher = new ServerSocket(0); ServerSocket engine = new ServerSocket(0)) {
			final int iEnginePort = engine.getLocalPort();
			new Thread(() -> {
				try (Socket socket = dispatcher.accept()) {
					socket.getOutputStream().write(String.valueOf(iEnginePort).getBytes("ISO-8859-1"));
				}
				catch (Exception e) {
				}
			}).start();

			UniAttach attach = new UniAttach(dispatcher.getLocalPort(), "localhost", 1, 2, 10, 5000);
			assertTrue(attach.attachToHost());
			assertEquals(iEnginePort, attach.m_Socket.getPort());
			assertTrue(attach.disconnectHost());
		}
	}

	@Test
	public void givesUpAfterItsTriesWhenNothingListens() throws Exception
	{
		int iPort;
		try (ServerSocket s = new ServerSocket(0)) {
			iPort = s.getLocalPort();
		}
		long lStart = System.currentTimeMillis();
		// The 150 ms floor is 3 × 50 from these arguments, so the test expects the failed tries to
		// take at least that long.
		assertFalse(new UniAttach(iPort, "localhost", 0, 3, 50, 1000).attachToHost());
		assertTrue(System.currentTimeMillis() - lStart >= 150);
		assertFalse(new UniAttach(iPort, "localhost", 1, 1, 0, 1000).attachToHost());
	}
}
