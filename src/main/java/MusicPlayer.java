import javax.microedition.media.Manager;
import javax.microedition.media.Player;

// The menu and race music (MIDI resources) and the vibration on hits.
public final class MusicPlayer
{
	public static boolean playing;          // the music is meant to be on
	private static String[] tracks = { "/menu.mid", "/race.mid" };
	private static Player[] players = new Player[2];
	private static Player current;

	// prepares both tracks; a phone without a player keeps silent
	public static void init()
	{
		for (int i = 0; i < players.length; i++)
		{
			try
			{
				players[i] = Manager.createPlayer(MusicPlayer.class.getResourceAsStream(tracks[i]), "audio/midi");
				players[i].setLoopCount(-1);
				players[i].realize();
			}
			catch (Exception e)
			{
				System.out.println("music " + tracks[i] + ": " + e);
			}
		}
	}

	public static void play(int track)
	{
		stop();
		playing = true;
		current = players[track];
		try
		{
			if (current != null)
				current.start();
		}
		catch (Exception e)
		{
			System.out.println("music: " + e);
		}
	}

	public static void stop()
	{
		playing = false;
		try
		{
			if (current != null)
				current.stop();
		}
		catch (Exception e)
		{
			System.out.println("music: " + e);
		}
	}

	// vibrates the phone for a hit
	public static void pulse(int millis)
	{
		if (Bootstrap.display != null && millis > 0)
			Bootstrap.display.vibrate(Math.min(millis, 200));
	}
}
