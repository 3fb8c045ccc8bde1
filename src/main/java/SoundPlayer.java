/*
 * Plays one sound resource at a time through the MIDP media API. loadSound(i) builds a Player for
 * clip i, then play starts it on a new thread at the static volume, either looping forever or
 * playing once; releasePlayer stops and frees it. loadSound must come before play, because run
 * uses whatever player holds and silently swallows any exception.
 */
import javax.microedition.media.Controllable;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

public class SoundPlayer extends Thread
{
	//System variable
	public boolean active;
	private boolean loopEnabled;
	//resource
	Player player;
	/**
	 * soundNames and soundTypes are parallel by index; clip 2 has type 0, so loadSound(2) opens
	 * /sound/seoul.mid as audio/midi.
	 */
	String soundNames[] = {
		"title","intro","seoul","tokyo","newyork","milano","paris",			//0~6
		"coolm","coolw","bad","tcstart","tcover",									//7~11
		"1","2","3","4","5","6","7","8","9","10","11","12","13","14","15","16","17","18","19","20",//12~31
		"feeble","happy","sad","nervous","energy",                                 //32~36
	};
	// 0 = midi, 1 = wav
	byte soundTypes[] = {
		1,0,0,0,0,0,0,
		1,1,1,0,0,
		1,1,1,1,0,0,1,1,1,1,1,1,1,1,1,1,1,1,1,1,
		0,0,0,0,0,
	};

	static int volume = 100;// level passed to VolumeControl, set to 25*x by setVolume

	//system function
	protected void loadSound(int i)
	{
		try
		{
			String s = "";
			String t = "";
			if(soundTypes[i] == 0)
			{
				s = "/sound/"+soundNames[i]+".mid";
				t = "audio/midi";
			}else if(soundTypes[i] == 1)
			{
				s = "/sound/"+soundNames[i]+".wav";
				t = "audio/x-wav";
			}
			// player is cleared first, so a failed createPlayer leaves it null rather than still
			// holding the previous clip.
			player = null;
			player = Manager.createPlayer(getClass().getResourceAsStream(s), t);
		}catch(Exception e)
		{
			
		}
	}

	protected void play(boolean loopSound)
	{
		loopEnabled = loopSound;
		// run executes on a fresh Thread wrapping this object, not on this SoundPlayer's own
		// thread, so every call starts another thread.
		new Thread(this).start();
	}

	public void releasePlayer()
	{
		try
		{
			if(player != null)
			{
				player.stop();
				player.deallocate();
				player.close();
				player = null;
			}
			System.gc();
		}catch(Exception e)
		{
			e.printStackTrace();
		}
	}

	public void reset()
	{

	}

	public void run()
	{
	   try
	   {
		   if(loopEnabled)
		   {

			   player.realize();
			   player.prefetch();
			   VolumeControl vol = (VolumeControl) ((Controllable) player)
			      .getControl("VolumeControl");
			   vol.setLevel(volume);
			   player.setLoopCount(-1);
			   player.start();
		   }else
		   {
			   player.realize();
			   player.prefetch();
			   VolumeControl vol = (VolumeControl) ((Controllable) player)
			      .getControl("VolumeControl");
			   vol.setLevel(volume);
			   player.setLoopCount(1);
			   player.start();
		   }
	   }catch(Exception e)
       {}
	}

	// 0 keeps the current level
	public void setVolume(int vol)
	{
		if(vol == 0) return;

		try
		{
			// Levels go up in steps of 25, for example setVolume(4) gives 100; the static value
			// applies from the next run onward.
			volume = 25*vol;
		}catch(Exception e)
		{}
	}
}
