/*
 * Models a hanging chain of up to 20 segments anchored at (startX, startY) that swings like a
 * pendulum and can carry the player. Each update moves an angle, dragOffset, by velocity, with a
 * pull back toward zero and a loss of speed at each zero crossing. Segments up to hitIndex are
 * placed rigidly from that angle, and later ones ease toward hanging 15 pixels below their
 * predecessor. hitTest picks the grabbed segment, and update moves the player with it when
 * ownIndex equals selectedIndex. loadSprite must run before drawing, since every chain shares its
 * static image and spriteHeight.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class SegmentChain {
   public static final int viewWidth = MainView.screenWidth;
   public static final int viewHeight = MainView.screenHeight;
   /**
    * Static and compared with each chain's ownIndex in update, so at most one chain drives the
    * player at a time; -1 matches none unless a chain's ownIndex is -1.
    */
   public static int selectedIndex = -1;
   public static boolean dragging = false;
   /**
    * About half of the 15-pixel frame width, used to centre sprites and to widen the off-screen
    * tests.
    */
   public static int halfWidth = 7;
   public static int halfHeight = 7;
   public static int spriteHeight;
   /**
    * -1 means no image is loaded yet.
    */
   public static int lastSkin = -1;
   public static String[] spritePaths = new String[]{"/bine1", "/bine2"};
   public static Image sprite;
   /**
    * Fixed capacity of 20 slots, which is why init clamps length to 20.
    */
   public int[] segX = new int[20];
   public int[] segY = new int[20];
   public int[] segFrame = new int[20];
   public int startX;
   public int startY;
   public int tailX;
   public int tailY;
   /**
    * Segments 0 through hitIndex swing rigidly and the rest trail behind.
    */
   public int hitIndex = 0;
   public int length;
   public int velocity;
   /**
    * Swing angle passed to mulSin and mulCos, kept within -50..50 by update.
    */
   public int dragOffset;
   /**
    * 1 while dragOffset is negative, -1 otherwise, and 0 at rest; update adds it to velocity as
    * the restoring pull.
    */
   public int direction;
   public int prevDirection;
   public int ownIndex;
   /**
    * screenX through segTop, and playerX through stepY further down, are scratch values
    * overwritten before each use.
    */
   public int screenX;
   public int screenY;
   public int headX;
   public int headY;
   public int segLeft;
   public int segTop;
   /**
    * The player's vertical offset from the grabbed segment, kept while the chain swings.
    */
   public int grabOffset;
   public int playerX;
   public int playerY;
   public int gapX;
   public int gapY;
   public int gapAbs;
   public int stepX;
   public int stepY;

   /**
    * Uses skin 1 for any nonzero star rank, else skin 0, and reloads the shared image only on the
    * first call or when the skin changes.
    */
   public static void loadSprite() {
      int skin;
      if (GamePlay.getStarRank() == 0) {
         skin = 0;
      } else {
         skin = 1;
      }

      String path = (new StringBuffer()).append(spritePaths[skin]).append(MainView.getImageSuffix()).toString();
      if (lastSkin == -1) {
         sprite = MainView.loadImage(path);
         lastSkin = skin;
      } else if (lastSkin != skin) {
         // Drops the old image before loading, so only the new one stays referenced.
         sprite = null;
         sprite = MainView.loadImage(path);
         lastSkin = skin;
      }

      spriteHeight = sprite.getHeight();
   }

   public SegmentChain(int x, int y, int len) {
      this.init(x, y, len);
   }

   /**
    * Lays the segments straight down, 15 pixels apart: (100, 40, 3) gives y 40, 55 and 70 at x
    * 100. Velocity, dragOffset and hitIndex keep their old values.
    */
   public void init(int x, int y, int len) {
      this.startX = x;
      this.startY = y;
      this.length = len;
      if (this.length > 20) {
         this.length = 20;
      }

      // y steps in the loop header and i in the body, once per segment each.
      for(int i = 0; i < this.length; y += 15) {
         this.segX[i] = x;
         this.segY[i] = y;
         ++i;
      }

      this.direction = 0;
      this.prevDirection = 0;
   }

   /**
    * Leaves the camera-space position in screenX and screenY. A segment is off screen only when
    * its whole half-extent box lies past an edge.
    */
   private boolean isOffScreen(int index) {
      this.screenX = this.segX[index] - TileMapView.cameraX;
      this.screenY = this.segY[index] - TileMapView.cameraY;
      return this.screenX + halfWidth < 0 || this.screenX - halfWidth > MainView.screenWidth 
            || this.screenY + halfHeight < 0 || this.screenY - halfHeight > MainView.screenHeight;
   }

   /**
    * A coarse test on the anchor and tail alone. It is true when the tail is above the top, the
    * anchor is below the bottom, or both ends lie past the same side edge.
    */
   public boolean isOutOfView() {
      this.tailX = this.segX[this.length - 1];
      this.tailY = this.segY[this.length - 1];
      if (this.tailY - TileMapView.cameraY + halfHeight < 0) {
         return true;
      } else {
         if (this.startY - TileMapView.cameraY - halfHeight > MainView.screenHeight) {
            return true;
         } else {
            if (this.startX - TileMapView.cameraX + halfWidth >= 0 || this.tailX - TileMapView.cameraX + halfWidth >= 0) {
               if (this.startX - TileMapView.cameraX - halfWidth <= MainView.screenWidth || this.tailX - TileMapView.cameraX - halfWidth <= MainView.screenWidth) {
                  return false;
               }
            }

            return true;
         }
      }
   }

   public void draw(Graphics g) {
      g.setClip(0, 0, viewWidth, viewHeight);

      for(int i = 0; i < this.length; ++i) {
         if (!this.isOffScreen(i)) {
            this.screenX = this.segX[i] - TileMapView.cameraX;
            this.screenY = this.segY[i] - TileMapView.cameraY;
            int frame = this.segFrame[i];
            // Frames sit side by side, 15 pixels wide, so frame n starts at source x 15*n.
            Hud.drawSprite(this.screenX - halfWidth, this.screenY - halfHeight, 15, spriteHeight, 
                 frame * 15, 0, sprite, g);
         }
      }

   }

   /**
    * Physics advances only while the chain is in view, so an off-screen chain freezes mid-swing.
    */
   public void drawAndUpdate(Graphics g) {
      if (!this.isOutOfView()) {
         this.draw(g);
         this.update();
      }
   }

   public void drawHead(Graphics g) {
      // Shifted 5 left to centre the 10-pixel head and 22 above the anchor. It is drawn from
      // source x 105 and skipped once more than 10 pixels outside the view.
      this.headX = this.startX - TileMapView.cameraX - 5;
      this.headY = this.startY - TileMapView.cameraY - 15 - 7;
      if (this.headX > -10 && this.headX < viewWidth + 10 && this.headY > -10 
            && this.headY < viewHeight + 10) {
         Hud.drawSprite(this.headX, this.headY, 10, spriteHeight, 105, 0, sprite, g);
      }

   }

   public boolean hitTest(int x, int y) {
      // Cleared first, so a miss also releases any hold.
      dragging = false;
      if (this.isOutOfView()) {
         return false;
      } else {
         for(int i = 0; i < this.length; ++i) {
            int tileValue = TileMapView.getTileAt(this.segX[i], this.segY[i]);
            // Segment 0, and segments on solid tiles or on tile value 4, can't be grabbed. The
            // first segment within 15 pixels of its top-left corner on both axes becomes hitIndex.
            if (i != 0 && !Actor.isSolidTile(tileValue) && tileValue != 4) {
               this.segLeft = this.segX[i] - 7;
               this.segTop = this.segY[i] - 7;
               if (Math.abs(x - this.segLeft) <= 15 && Math.abs(y - this.segTop) <= 15) {
                  this.hitIndex = i;
                  dragging = true;
                  return true;
               }
            }
         }

         return false;
      }
   }

   /**
    * Clamps to -10..10: a velocity of 8 plus 5 gives 10.
    */
   public void addVelocity(int velocityChange) {
      this.velocity += velocityChange;
      if (this.velocity > 10) {
         this.velocity = 10;
      } else if (this.velocity < -10) {
         this.velocity = -10;
      }

   }

   public static void resetSelection() {
      selectedIndex = -1;
      dragging = false;
   }

   public boolean isMoving() {
      return this.velocity != 0 || this.dragOffset != 0;
   }

   public void update() {
      if (MainView.paused) {
         return;
      }
      // While the player holds this chain, keep the player attached to the grabbed segment
      if (this.ownIndex == selectedIndex && dragging) {
         this.grabOffset = 0;
         // While the player moves vertically, the grabbed segment is looked up again at the
         // player's position. If none is within 15 pixels, the selection is cleared, the player
         // drops 40 pixels into state 30, and horizontal speed is zeroed.
         if (Actor.player.velY != 0) {
            this.playerX = Actor.player.posX;
            this.playerY = Actor.player.posY;

            for(int i = 0; i < this.length; ++i) {
               this.segLeft = this.segX[i] - 7;
               this.segTop = this.segY[i] - 7;
               if (Math.abs(this.playerX - this.segLeft) < 15 && Math.abs(this.playerY - this.segTop) < 15) {
                  this.hitIndex = i;
                  this.grabOffset = Actor.player.posY - this.segY[this.hitIndex];
                  return;
               }
            }

            resetSelection();
            Actor.player.posY += 40;
            Actor.player.setAnimState(30, true);
            Actor.player.velX = 0;
            return;
         }

         // Otherwise the player is pinned to the segment's x, and to its y plus grabOffset only
         // while the chain swings.
         Actor.player.posX = this.segX[this.hitIndex];
         if (this.velocity != 0) {
            Actor.player.posY = this.segY[this.hitIndex] + this.grabOffset;
         }

         int anim;
         // Past ±20 a lean pose is picked and mirrored by facing. Within ±10 the pose returns to
         // 19 unless the state is 17, and between 10 and 20 it is left alone.
         if (this.dragOffset >= 20) {
            anim = Actor.player.isFacingLeft() ? 20 : 18;
            Actor.player.setAnimState(anim, false);
         } else if (this.dragOffset <= -20) {
            anim = Actor.player.isFacingLeft() ? 18 : 20;
            Actor.player.setAnimState(anim, false);
         } else if (this.dragOffset < 10 
               && this.dragOffset > -10 && Actor.player.state != 17) {
            Actor.player.setAnimState(19, false);
         }
      }

      // Segments up to the grabbed one swing rigidly; the rest trail behind their predecessor
      for(int i = 0; i < this.length; ++i) {
         int offset = 15 * i;
         if (i <= this.hitIndex) {
            // Segment i is placed from the anchor by mulSin and mulCos of its distance 15*i and
            // dragOffset.
            this.segX[i] = this.startX + MainView.mulSin(offset, this.dragOffset);
            this.segY[i] = this.startY + MainView.mulCos(offset, this.dragOffset);
            // The frame is dragOffset/20, truncated toward zero: 0..19 gives 0 and 20..50 gives 1
            // or 2, while -20 and -40 give -1 and -2, which map to frames 4 and 5.
            this.segFrame[i] = this.dragOffset / 20;
            if (this.segFrame[i] > 3) {
               this.segFrame[i] = 3;
            } else if (this.segFrame[i] < 0) {
               this.segFrame[i] = 3 - this.segFrame[i];
            }
         } else {
            // The gap is measured from where the segment would hang, 15 below its predecessor.
            // Each tick closes it: an x gap of 10 steps 6 (leaving 4), 3 steps 2 and 1 steps 1, so
            // x lags by up to 4 pixels and y by up to 2.
            this.gapX = this.segX[i] - this.segX[i - 1];
            this.gapY = this.segY[i] - 15 - this.segY[i - 1];
            this.gapAbs = Math.abs(this.gapX);
            this.stepX = this.gapAbs > 4 ? this.gapAbs - 4 : (this.gapAbs == 1 ? 1 : this.gapAbs - 1);
            if (this.gapAbs == 0) {
               this.stepX = 0;
            }

            this.gapAbs = Math.abs(this.gapY);
            this.stepY = this.gapAbs > 2 ? this.gapAbs - 2 : (this.gapAbs == 1 ? 1 : this.gapAbs - 1);
            if (this.gapAbs == 0) {
               this.stepY = 0;
            }

            if (this.gapX > 0) {
               this.segX[i] -= this.stepX;
            } else {
               this.segX[i] += this.stepX;
            }

            if (this.gapY > 0) {
               this.segY[i] -= this.stepY;
            } else {
               this.segY[i] += this.stepY;
            }

            // Frame 4 when the segment sits more than 1 pixel left of its predecessor, otherwise
            // frame 0.
            this.gapAbs = this.segX[i] - this.segX[i - 1];
            if (this.gapAbs < -1) {
               this.segFrame[i] = 4;
            } else {
               this.segFrame[i] = 0;
            }
         }
      }

      // Probes one cell ahead in the swing direction, 30 pixels below the grabbed segment; a
      // velocity of 0 probes to the left. A solid tile there stops the swing.
      int tileDx = this.velocity > 0 ? TileMapView.cellWidth : -TileMapView.cellWidth;
      int tileValue = TileMapView.getTileAt(this.segX[this.hitIndex] + tileDx, this.segY[this.hitIndex] + 30);
      if (Actor.isSolidTile(tileValue)) {
         this.velocity = 0;
      }

      this.dragOffset += this.velocity;
      this.prevDirection = this.direction;
      this.direction = this.dragOffset < 0 ? 1 : -1;
      // Crossing zero, or landing exactly on it, removes one unit of speed, so each half-swing is
      // smaller. For example, a velocity of 3 drops to 2, and at 0 the chain rests at offset 0.
      if (this.prevDirection * this.direction < 0 || this.dragOffset == 0) {
         if (this.velocity > 0) {
            --this.velocity;
         } else if (this.velocity < 0) {
            ++this.velocity;
         } else {
            this.dragOffset = 0;
            this.direction = 0;
         }

         if (this.velocity == 0) {
            this.direction = 0;
            this.dragOffset = 0;
         }
      }

      // Adding direction speeds the swing toward zero and slows it beyond zero.
      this.velocity = this.velocity + this.direction;
      // A hard stop at ±50 clamps the angle and zeroes the speed, so only the pull starts the
      // return.
      if (this.dragOffset > 50) {
         this.dragOffset = Math.min(50, this.dragOffset);
         this.velocity = 0;
      } else if (this.dragOffset < -50) {
         this.dragOffset = Math.max(-50, this.dragOffset);
         this.velocity = 0;
      }

   }
}
