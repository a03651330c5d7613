import java.io.Serializable;

// A TEXT or DATA box of a layout.
public class Text implements Serializable
{
	public String id;
	public String text = "";
	public String font = "";
	public int x;
	public int y;
	public int width;
	public int height;
	public String align;
	public String fgcolor;
	public String bgcolor;
	public String link;
	public boolean logic;	// check box, text J or N
}
