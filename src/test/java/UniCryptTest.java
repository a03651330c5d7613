/*
 * Checks UniCrypt's made passwords against their keys, and that text encrypted with a key comes
 * back from decrypt.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class UniCryptTest
{
	@Test
	public void passwordMadeForAKeyIsCheckedAndAnEmptyKeyIsRefused()
	{
		UniCrypt u = new UniCrypt();
		String sPwd = u.passwordMake("KEY");

		assertEquals("yna4Gtrp", sPwd);
		assertTrue(u.passwordOK("KEY", sPwd));
		assertFalse(u.passwordOK("KEY", "PASSWORD"));
		// Even the password made from the empty key must not pass.
		assertFalse(u.passwordOK("", u.passwordMake("")));
	}

	@Test
	public void encryptedTextDecryptsWithTheSameKey()
	{
		String sText = "Hemligt, 123 ~ { }";
		String sCoded = new UniCrypt().encrypt("nyckel", sText);

		assertNotEquals(sText, sCoded);
		// A second instance decrypts, so the result must not depend on the object that encrypted.
		assertEquals(sText, new UniCrypt().decrypt("nyckel", sCoded));
	}
}
