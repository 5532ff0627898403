/*
 * Plays one looping MIDI tune at a time: play closes any running player, records the tune in
 * current even when muted or negative, then builds and starts a new player.
 */
import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

/** Background music: tune n is the MIDI resource /m/n.mid, looped at the volume 0..8. */
public final class Sound {
   public static int volume = 4;
   /**
    * The last tune asked for, kept even while silent; -1 before any.
    */
   public static int current = -1;
   private static Player player;

   public static void play(int tune) {
      stop();
      current = tune;
      if (volume == 0 || tune < 0) {
         return;
      }
      try {
         InputStream in = Sound.class.getResourceAsStream("/m/" + tune + ".mid");
         player = Manager.createPlayer(in, "audio/midi");
         player.realize();
         // A loop count of -1 repeats the tune until stop closes it.
         player.setLoopCount(-1);
         VolumeControl control = (VolumeControl) player.getControl("VolumeControl");
         if (control != null) {
            // Scales 0..8 to 0..100 percent: volume 4 gives 50.
            control.setLevel(volume * 100 / 8);
         }
         player.start();
      } catch (Throwable ex) {
         // a phone without MIDI playback stays silent
         player = null;
      }
   }

   public static void stop() {
      if (player != null) {
         try {
            player.close();
         } catch (Throwable ex) {
         }
         player = null;
      }
   }
}
