import java.io.Serializable;

// A RECT or LINE of a layout.
public class Rect implements Serializable
{
	public int x;
	public int y;
	public int width;
	public int height;
	public int pen;
	public String fgcolor;
}
