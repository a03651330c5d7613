//
// One named section of a dp: its own name/data pairs and its records.
//
class dpsection
{
	public dpdb s;	// the section's own name/data pairs
	public dpdb r;	// records, one value per descriptor

	public dpsection()
	{
		s = new dpdb(10,10);
		r = new dpdb(10,50);
	}
}
