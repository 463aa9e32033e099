// Set while the MIDlet ends on purpose: the canvas then does not pause when it is hidden.
public final class Car
{
	public static boolean saved;
}
