/*
 * Keeps the live session ids in a Hashtable keyed by the id itself, so adding, removing and lookup
 * all go by id.
 */
import java.util.Hashtable;

// The live session ids.
public class SessionRegister
{
	protected Hashtable m_sessions = new Hashtable();

	public void add(String sessionId)
	{
		m_sessions.put(sessionId, sessionId);
	}

	public void remove(String sessionId)
	{
		m_sessions.remove(sessionId);
	}

	public boolean containsSession(String sessionId)
	{
		return m_sessions.containsKey(sessionId);
	}
}
