/*
 * Loads a WAV resource into a media player at construction, then realizes and prefetches it so a
 * later start is quick. Each play call starts playback on a new thread. The volume level is kept
 * in a field and applied to the player's volume control whenever one was obtained. Callers
 * construct with a resource and a level, use play and stopPlayback as needed, and call release to
 * free the player. After release the player is null, so play no longer does anything.
 */
package norrador;

import java.io.IOException;
import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

public final class SoundPlayer
  extends Thread
{
  private int volume = 0;
  public Player player = null;
  private VolumeControl volumeControl = null;
  private Thread thread;
  
  public SoundPlayer() {}
  
  public SoundPlayer(String resource, int level)
  {
    volume = level;
    
    if (player != null) {
      player = null;
    }
    if (volumeControl != null) {
      volumeControl = null;
    }
    try
    {
      InputStream stream = getClass().getResourceAsStream(resource);
      try
      {
        if (player == null)
        {
          // Realizing and prefetching here lets run simply check for the PREFETCHED state. If any
          // step fails, player or volumeControl may stay null, and every later method checks for
          // that.
          player = Manager.createPlayer(stream, "audio/x-wav");
          player.realize();
          player.prefetch();
        }
        if (volumeControl == null)
        {
          volumeControl = ((VolumeControl)player.getControl("VolumeControl"));
          volumeControl.setLevel(volume);
        }
      }
      catch (Exception e)
      {
        e.printStackTrace();
        System.out.println(e.toString());
      }
      // The resource stream is closed after the player has loaded from it, whether loading
      // succeeded or threw.
      if (stream != null) {
        stream.close();
      }
      return;
    }
    catch (IOException ioe)
    {
      ioe.printStackTrace();
    }
  }
  
  public final void setVolume(int level)
  {
    volume = level;
    if (volumeControl != null) {
      volumeControl.setLevel(volume);
    }
  }
  
  public final synchronized void play()
  {
    // Each call starts a new thread running run and overwrites the reference to the previous one.
    thread = new Thread(this);
    thread.start();
  }
  
  public final synchronized void stopPlayback()
  {
    // No player was made when the sound could not be loaded.
    if ((player != null) && (player.getState() == Player.STARTED)) {
      try
      {
        player.stop();
      }
      catch (Exception e)
      {
        e.printStackTrace();
      }
    }
  }
  
  public final void run()
  {
    // Starting only from PREFETCHED means a play call while the sound is already STARTED does
    // nothing.
    if ((player != null) && (player.getState() == Player.PREFETCHED)) {
      try
      {
        player.start();
      }
      catch (Exception e)
      {
        e.printStackTrace();
      }
    }
  }
  
  public final void release()
  {
    // Playback is stopped before the player is deallocated and closed.
    stopPlayback();
    volumeControl = null;
    if (player != null) {
      player.deallocate();
      player.close();
    }
    player = null;
    if (thread != null) {
      thread = null;
    }
  }
}
