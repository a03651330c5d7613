import java.io.Serializable;

// A font of a layout's FONTBLOCK.
public class Font implements Serializable
{
	public String id;
	public String name;
	public int size;
	public boolean bold;
	public boolean italic;
	public boolean underline;
}
