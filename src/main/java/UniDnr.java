// Rules for data field names.
class UniDnr
{
	// A character of a $field name
	static boolean CharOK(char c)
	{
		return Character.isLetterOrDigit(c);
	}
}
