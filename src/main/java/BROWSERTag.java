// The browser of a request, from its User-Agent.
public class BROWSERTag
{
	public String m_browser;	// "N" for Netscape 4, else "IE"

	public BROWSERTag(String sUserAgent)
	{
		if (sUserAgent != null && sUserAgent.indexOf("Mozilla/4") >= 0 && sUserAgent.indexOf("MSIE") < 0)
			m_browser = "N";
		else
			m_browser = "IE";
	}
}
