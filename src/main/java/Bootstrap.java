import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

// The MIDlet: creates the canvas once, shows it, and ends when asked.
public final class Bootstrap extends MIDlet
{
	private static Bootstrap midlet;
	public static Display display;

	public Bootstrap()
	{
		midlet = this;
	}

	protected void startApp()
	{
		if (RaceCanvas.instance == null)
			new RaceCanvas();
	}

	protected void pauseApp() { }

	protected void destroyApp(boolean unconditional) { }

	// called first by the canvas: show it
	public static void init(RaceCanvas canvas)
	{
		display = Display.getDisplay(midlet);
		display.setCurrent(canvas);
	}

	// ends the MIDlet with the progress saved
	public static void exit()
	{
		Car.saved = true;
		SaveData.saveRecords();
		midlet.notifyDestroyed();
	}
}
