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
  
  public SoundPlayer(String paramString, int paramInt)
  {
    volume = paramInt;
    String str = paramString;
    
    if (player != null) {
      player = null;
    }
    if (volumeControl != null) {
      volumeControl = null;
    }
    try
    {
      InputStream localInputStream = getClass().getResourceAsStream(str);
      try
      {
        if (player == null)
        {
          player = Manager.createPlayer(localInputStream, "audio/x-wav");
          player.realize();
          player.prefetch();
        }
        if (volumeControl == null)
        {
          volumeControl = ((VolumeControl)player.getControl("VolumeControl"));
          volumeControl.setLevel(volume);
        }
      }
      catch (Exception localException)
      {
        localException.printStackTrace();
        System.out.println(localException.toString());
      }
      if (localInputStream != null) {
        localInputStream.close();
      }
      return;
    }
    catch (IOException localIOException)
    {
      localIOException.printStackTrace();
    }
  }
  
  public final void setVolume(int paramInt)
  {
    volume = paramInt;
    if (volumeControl != null) {
      volumeControl.setLevel(volume);
    }
  }
  
  public final synchronized void play()
  {
    thread = new Thread(this);
    thread.start();
  }
  
  public final synchronized void stopPlayback()
  {
    // 400 = Player.STARTED; no player was made when the sound could not be loaded.
    if ((player != null) && (player.getState() == 400)) {
      try
      {
        player.stop();
      }
      catch (Exception localException)
      {
        localException.printStackTrace();
      }
    }
  }
  
  public final void run()
  {
    // 300 = Player.PREFETCHED
    if ((player != null) && (player.getState() == 300)) {
      try
      {
        player.start();
      }
      catch (Exception localException)
      {
        localException.printStackTrace();
      }
    }
  }
  
  public final void release()
  {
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
