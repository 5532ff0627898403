import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * An image cut into frames, with actions (frame sequences). The image is the resource at path; its
 * data, at path + ".hy", holds two tables: frames {x, y, width, height, anchor x, anchor y} and
 * actions (lists of frame numbers).
 */
public final class SpriteSheet {
   // drawFrameTransformed's codes: 0 none, 1 mirrored, 2 flipped, 3 turned half way, 4..7 quarter turns
   private static final int[] transforms = {0, 2, 1, 3, 5, 4, 7, 6};
   public Image image;
   public short[][] frames;
   public short[][] actions;
   public int posX, posY, action, frame;

   public static SpriteSheet load(String path) {
      SpriteSheet sheet = new SpriteSheet();
      sheet.image = Util.loadImage(path);
      try {
         DataInputStream stream = new DataInputStream(SpriteSheet.class.getResourceAsStream(path + ".hy"));
         sheet.frames = Util.readShorts(stream);
         sheet.actions = Util.readShorts(stream);
         stream.close();
      } catch (Exception ex) {
         ex.printStackTrace();
      }
      return sheet;
   }

   public void drawFrame(Graphics g, int f, int x, int y) {
      drawFrameTransformed(g, f, x, y, 0);
   }

   /** Frame f with its anchor point at (x, y), mirrored or turned by code t. */
   public void drawFrameTransformed(Graphics g, int f, int x, int y, int t) {
      short[] fr = frames[f];
      if (Draw.clipEnabled) {
         g.setClip(Draw.clipX, Draw.clipY, Draw.clipWidth, Draw.clipHeight);
      }
      // transforms[] turns the code into drawRegion's transform constants. The frame's anchor, not
      // its corner, lands at (x, y): an anchor of (8, 30) drawn at (100, 100) puts the corner at
      // (92, 70).
      g.drawRegion(image, fr[0], fr[1], fr[2], fr[3], transforms[t], x - fr[4], y - fr[5], Graphics.TOP | Graphics.LEFT);
      if (Draw.clipEnabled) {
         // Widens the clip back to the whole surface after a Draw clip.
         g.setClip(0, 0, 30000, 30000);
      }
   }

   public void setPosition(int x, int y) {
      posX = x;
      posY = y;
   }

   /** Draws the current frame of the current action at (posX, posY). */
   public void paint(Graphics g) {
      // The modulo keeps a frame index left over from a longer action within the current one.
      drawFrame(g, actions[action][frame % actions[action].length], posX, posY);
   }

   public void nextFrame() {
      // Wraps to frame 0 after the action's last frame.
      frame = (frame + 1) % actions[action].length;
   }
}
