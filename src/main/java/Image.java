import java.io.Serializable;

// An IMAGE of a layout or a single graphic.
public class Image implements Serializable
{
	public int x;
	public int y;
	public int width;
	public int height;
	public int origwidth;
	public int origheight;
	public String name;
	public String type;
}
