/*
 * Checks that a UniLog set to certain types writes untyped lines and those types only, into a file
 * named after the log in the given folder.
 */
import static org.junit.Assert.*;

import java.io.File;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class UniLogTest
{
	@Rule
	public TemporaryFolder m_dir = new TemporaryFolder();

	@Test
	public void onlyTheTypesSetAreLogged() throws Exception
	{
		UniLog u = new UniLog(m_dir.getRoot().getPath(), "test", 1, "");
		u.SetTypes("DA");
		u.Log("utan typ");
		u.Log("A", "ett A");
		u.Log("B", "ett B");
		u.Log("D", "ett D");

		// Each message is expected enclosed between > and < in the file.
		String sLog = new String(Files.readAllBytes(new File(m_dir.getRoot(), "test.log").toPath()), "UTF-8");
		assertTrue(sLog.contains(">utan typ<"));
		assertTrue(sLog.contains(">ett A<"));
		assertTrue(sLog.contains(">ett D<"));
		assertFalse(sLog.contains("ett B"));
	}
}
