public class UniCrypt {

	protected final boolean ENCRYPT = false;
	protected final boolean DECRYPT = true;

	long lKey;
	int iSalt;

	public static void main(String[] args)
	{
		UniCrypt u = new UniCrypt();
		String sKey = args[0];
		String sPwd = args[1];

		System.err.println("Password for " + sKey + " is " +
			u.passwordMake(sKey));
		if (u.passwordOK(sKey, sPwd))
			System.err.println("ok");
		else
			System.err.println("not ok");
	}

	/**
	  * Creates a password key
	  */
	public String passwordMake(String sKey)
	{
		String sKey2;
		
		sKey2 = sKey;
		sKey2 = sKey2.toLowerCase();
		sKey2 = sKey2 + "ABCDEFGH";
		sKey2 = sKey2.substring(0, 8);

		return encrypt0z(sKey2, sKey2);
	}

	/**
	  * Checks a password against the one made from the key
	  */
	public boolean passwordOK(String sKey, String sPass)
	{
		String sKey2;
		
		sKey2 = sKey;
		sKey2 = sKey2.toLowerCase();
		sKey2 = sKey2 + "ABCDEFGH";
		sKey2 = sKey2.substring(0, 8);

		if (sKey.length() == 0)
			return false;

		return sPass.equals(encrypt0z(sKey2, sKey2));
	}


	/**
	  * Generates starting keys for the crypt process
	  */
	public void cryptkey(String key) {
		lKey = key.length();
		iSalt = key.length();

		crypt(key, ENCRYPT);
	}

	/**
	  * Encrypts using crypt()
	  */
	public String encrypt(String sBuf)
	{
		return crypt(sBuf, ENCRYPT);
	}

	/**
	  * Decrypts using crypt()
	  */
	public String decrypt(String sBuf)
	{
		return crypt(sBuf, DECRYPT);
	}

	/**
	 * Generates starting keys for the crypt process and encrypts using crypt()
	 */
	public String encrypt(String sKey, String sBuf)
	{
		cryptkey(sKey);
		return crypt(sBuf, ENCRYPT);
	}

	/**
	 * Generates starting keys for the crypt process and decrypts using crypt()
	 */
	public String decrypt(String sKey, String sBuf)
	{
		cryptkey(sKey);
		return crypt(sBuf, DECRYPT);
	}

	/**
	  * Encrypts or decrypts a string.
	  * use bCrypt true to decrypt
	  */
	public String crypt(String sBuf, boolean bcrypt)
	{
		if (sBuf == null)   // nothing?
			return null;

		int cc;
		int cb;
		int len = sBuf.length();
		StringBuffer sResult = new StringBuffer(len);

		for (int ix = 0; ix < len; ix++)
		{
			cb = cc = (int) sBuf.charAt(ix);
			if ((cc >= 32) && (cc <= 126))
			{
				lKey &= 0x1fffffff;

				if ((lKey & 0x10000000) !=0)
					lKey ^= 0x0040a001;

				cc -= 32;
				cc = 95 - cc;
				cc += (lKey % 95);
				cc = mod95(cc);
				cc += 32;
	
				iSalt++;
				if (iSalt >= 20857)
					iSalt = 0;

				lKey = lKey + lKey + cc + cb + iSalt;

				lKey += bcrypt ? cc : cb;
			}

			sResult.append((char) cc);
		}

		return sResult.toString();
	}

	/**
	  * Reduces val to the range 0..94 (also for negative values)
	  */
	private int mod95(int val)
	{
		while (val >= 9500)
			val -= 9500;

		while (val >= 950)
			val -= 950;

		while (val >= 95)
			val -= 95;

		while (val < 0)
			val += 95;

		return val;
	}

	/**
	  * Encrypts with Unikum known 0-z method using crypt0z()
	  */
	public String encrypt0z(String sBuf)
	{
		return crypt0z(sBuf, ENCRYPT);
	}

	/**
	  * Decrypts with Unikum known 0-z method using crypt0z()
	  */
	public String decrypt0z(String sBuf)
	{
		return crypt0z(sBuf, DECRYPT);
	}

	/**
	 * Generates starting keys for the crypt process and encrypts using the
	 * Unikum known 0-z method using crypt0z()
	 */
	public String encrypt0z(String sKey, String sBuf)
	{
		cryptkey(sKey);
		return crypt0z(sBuf, ENCRYPT);
	}

	/**
	 * Generates starting keys for the crypt process and decrypts using the
	 * Unikum known 0-z method using crypt0z()
	 */
	public String decrypt0z(String sKey, String sBuf)
	{
		cryptkey(sKey);
		return crypt0z(sBuf, DECRYPT);
	}

	/**
	  * Encrypts or decrypts a string.
	  * This variant is fit to the Unikum known so-called 0-z password methode,
	  * to crypt ASCII 48-57, 65-90 and 97-122.
	  * use bCrypt true to decrypt
	  */
	public String crypt0z(String sBuf, boolean bcrypt)
	{
		String sResult = "";
	
		if (sBuf == null)   // nothing?
			return null;

		int cc;
		int cb;
		int len = sBuf.length();

		for (int ix = 0; ix < len; ix++)
		{
			cc = (int) sBuf.charAt(ix);
			if (cc >= (int) 'a')
				cc -= 12;
			else if (cc == '_')
				cc = 84;
			else if (cc >= (int) 'A')
				cc -= 7;

			cb = cc;
			if ((cc >= 48) && (cc <= 110))
			{
				lKey &= 0x1fffffff;

				if ((lKey & 0x10000000) != 0)
					lKey ^= 0x0040a001;

				cc -= 48;
				cc = 63 - cc;
				cc +=  (lKey % 63);
				cc = mod63(cc);
				cc += 48;
	
				iSalt++;
				if (iSalt >= 20857)
					iSalt = 0;

				lKey = lKey + lKey + cc + cb + iSalt;

				lKey += bcrypt ? cc : cb;
			}
			if (cc >= 85)
				cc += 12;
			else if (cc == 84)
				cc = '_';
			else if (cc >= 58)
				cc += 7;

			sResult += (char) cc;
		}

		return sResult;
	}

	/**
	  * Reduces val to the range 0..62 (also for negative values)
	  */
	private int mod63(int val)
	{
		while (val >= 6300)
			val -= 6300;

		while (val >= 630)
			val -= 630;

		while (val >= 63)
			val -= 63;

		while (val < 0)
			val += 63;

		return val;
	}

}
