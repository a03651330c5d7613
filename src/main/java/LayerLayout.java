import java.io.Serializable;
import java.util.Vector;

// A parsed XML layout, saved per session by LDProcessor.
public class LayerLayout implements Serializable
{
	public String name;
	public Vector fontblock;	// Font
	public Vector fixedLayout;	// Text, Rect and Image drawn as they are
	public Vector userLayout;	// Text filled with data
}
