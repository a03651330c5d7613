import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.Test;

public class TagTest
{
	@Test
	public void inputTagSelfTestPrintsItsTagAsGiven() throws Exception
	{
		PrintStream err = System.err;
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		System.setErr(new PrintStream(bos, true));
		try {
			INPUTTag.main(new String[0]);
		} finally {
			System.setErr(err);
		}
		assertEquals("<INPUT TYPE=\"HIDDEN\" NAME=\"$1001\"\tSIZE=-1>", bos.toString().trim());
	}
}
