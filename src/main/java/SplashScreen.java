import java.io.ByteArrayOutputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public class SplashScreen extends Canvas implements Runnable {
   private int frameDelay;
   private long totalTime;
   private long elapsed;

   public static MIDlet midlet;
   private Image logo;
   private byte headerTag;

   private final byte[] rc4State;
   private int rc4I, rc4J;
   private int digestA, digestB, digestC, digestD, digestE;
   private long byteCount;
   private int bufferedCount;
   private byte[] block;
   private int[] words;

   private static String[] strings;
   public static int[] codes = new int[20];
   private int codeIndex = 0;

   static {
      codes[0] = -911478957;
      codes[1] = 1870027683;
      codes[2] = 1939065259;
      codes[3] = 1537462677;
      codes[4] = -407404411;
      codes[5] = 155602565;
      codes[6] = 1870027683;
      codes[7] = 1870027683;
      codes[8] = 578643217;
      codes[9] = 155602565;
      codes[10] = -2123401637;
      codes[11] = -1358427834;
      codes[12] = 757305563;
      codes[13] = -279723742;
      codes[14] = 1870027683;
      codes[15] = -1307293448;
      codes[16] = 1695619362;
      codes[17] = -602489653;
      codes[18] = 134825550;
      codes[19] = -423378390;
      String[] encoded = new String[]{"", "", ""};
      // The logo's name, the last and the first 8 characters of its key (tools/ResourceGen.java:
      // SPLASH_NAME, SPLASH_KEY), XOR-ed with "0i2P5" over decodeString's encoding.
      char[] buf = "\u0000\u001aA SG\u0006\u0018;TU".toCharArray();
      int i = 0;
      int count = buf.length;

      for(; i < count; ++i) {
         char mask;
         switch(i % 5) {
         case 0:
            mask = '0';
            break;
         case 1:
            mask = 'i';
            break;
         case 2:
            mask = '2';
            break;
         case 3:
            mask = 'P';
            break;
         default:
            mask = '5';
         }

         buf[i] = (char)(buf[i] ^ mask);
      }

      String decoded = new String(buf);
      System.out.println("good");
      encoded[0] = decoded;
      buf = "]\u0008@<eQ\u00e9\u0005".toCharArray();
      i = 0;
      count = buf.length;

      for(; i < count; ++i) {
         char mask;
         switch(i % 5) {
         case 0:
            mask = '0';
            break;
         case 1:
            mask = 'i';
            break;
         case 2:
            mask = '2';
            break;
         case 3:
            mask = 'P';
            break;
         default:
            mask = '5';
         }

         buf[i] = (char)(buf[i] ^ mask);
      }

      decoded = new String(buf);
      System.out.println("good");
      encoded[1] = decoded;
      buf = "z\u001a]3^R?J".toCharArray();
      i = 0;
      count = buf.length;

      for(; i < count; ++i) {
         char mask;
         switch(i % 5) {
         case 0:
            mask = '0';
            break;
         case 1:
            mask = 'i';
            break;
         case 2:
            mask = '2';
            break;
         case 3:
            mask = 'P';
            break;
         default:
            mask = '5';
         }

         buf[i] = (char)(buf[i] ^ mask);
      }

      decoded = new String(buf);
      System.out.println("good");
      encoded[2] = decoded;
      strings = encoded;
   }

   private final void initRc4(byte[] key) {
      int i = 0;
      while (true) {
         if (i >= 256) {
            int j = 0;
            i = 0;
            while (true) {
               if (i >= 256) {
                  break;
               }
               j = (j + this.rc4State[i] + key[i % key.length]) & 255;
               byte swap = this.rc4State[i];
               this.rc4State[i] = this.rc4State[j];
               this.rc4State[j] = swap;
               ++i;
            }
            break;
         }
         this.rc4State[i] = (byte)i;
         ++i;
      }
      this.rc4I = 0;
      this.rc4J = 0;
   }

   private final void rc4InPlace(byte[] data, int offset, int length) {
      rc4Transform(data, offset, data, offset, length);
   }

   private final void rc4Transform(byte[] src, int srcOffset, byte[] dest, int destOffset, int length) {
      int i = this.rc4I;
      int j = this.rc4J;
      for (int k = 0; k < length; ++k) {
         i = (i + 1) & 255;
         j = (j + this.rc4State[i]) & 255;
         byte swap = this.rc4State[i];
         this.rc4State[i] = this.rc4State[j];
         this.rc4State[j] = swap;
         int keyIndex = (this.rc4State[i] + this.rc4State[j]) & 255;
         byte keyByte = this.rc4State[keyIndex];
         dest[destOffset + k] = (byte)(src[srcOffset + k] ^ keyByte);
      }
      this.rc4I = i;
      this.rc4J = j;
   }

   private final void sha1Reset() {
      this.digestA = 1732584193;
      this.digestB = -271733879;
      this.digestC = -1732584194;
      this.digestD = 271733878;
      this.digestE = -1009589776;
      this.byteCount = 0L;
      this.bufferedCount = 0;
      this.block = new byte[64];
      this.words = new int[80];
   }

   private final void sha1Update(byte[] data, int offset, int length) {
      if (this.bufferedCount > 0) {
         int remaining = 64 - this.bufferedCount;
         if (length >= remaining) {
            System.arraycopy(data, offset, this.block, this.bufferedCount, remaining);
            sha1Block(this.block, 0);
            this.bufferedCount = 0;
            offset += remaining;
            length -= remaining;
         }
      }

      while (length >= 64) {
         sha1Block(data, offset);
         offset += 64;
         length -= 64;
      }

      System.arraycopy(data, offset, this.block, this.bufferedCount, length);
      this.bufferedCount += length;

   }

   private final byte[] sha1Digest() {
      byte[] result = new byte[20];
      sha1Finish(result, 0);
      return result;
   }

   private final void sha1Finish(byte[] out, int offset) {
      if (this.block != null) {
         int pos = this.bufferedCount;
         long totalBits = this.byteCount + (8L * pos);
         this.block[pos++] = -128;
         
         if (pos > 56) {
            while (pos < 64) {
               this.block[pos++] = 0;
            }
            sha1Block(this.block, 0);
            pos = 0;
         }

         while (pos < 56) {
            this.block[pos++] = 0;
         }

         writeInt(this.block, 56, (int)(totalBits >> 32));
         writeInt(this.block, 60, (int)totalBits);
         sha1Block(this.block, 0);
         this.block = null;
         this.words = null;
      }

      writeInt(out, offset, this.digestA);
      writeInt(out, offset + 4, this.digestB);
      writeInt(out, offset + 8, this.digestC);
      writeInt(out, offset + 12, this.digestD);
      writeInt(out, offset + 16, this.digestE);
   }

   private final void sha1Block(byte[] data, int offset) {
      int[] w = this.words;
      int i;
      for (i = 0; i < 16; ++i) {
         w[i] = ((data[offset++] & 255) << 24) | ((data[offset++] & 255) << 16) 
              | ((data[offset++] & 255) << 8) | (data[offset++] & 255);
      }

      for (i = 16; i < 80; ++i) {
         int tmp = w[i - 3] ^ w[i - 8] ^ w[i - 14] ^ w[i - 16];
         w[i] = (tmp << 1) | (tmp >>> 31);
      }

      int a = this.digestA;
      int b = this.digestB;
      int c = this.digestC;
      int d = this.digestD;
      int e = this.digestE;

      int idx;
      for (idx = 0; idx < 20; ++idx) {
         int f = (b & c) | (~b & d);
         int temp = ((a << 5) | (a >>> 27)) + f + e + w[idx] + 1518500249;
         e = d;
         d = c;
         c = (b << 30) | (b >>> 2);
         b = a;
         a = temp;
      }

      for (; idx < 40; ++idx) {
         int f = b ^ c ^ d;
         int temp = ((a << 5) | (a >>> 27)) + f + e + w[idx] + 1859775393;
         e = d;
         d = c;
         c = (b << 30) | (b >>> 2);
         b = a;
         a = temp;
      }

      for (; idx < 60; ++idx) {
         int f = (b & c) | (b & d) | (c & d);
         int temp = ((a << 5) | (a >>> 27)) + f + e + w[idx] - 1894007588;
         e = d;
         d = c;
         c = (b << 30) | (b >>> 2);
         b = a;
         a = temp;
      }

      for (; idx < 80; ++idx) {
         int f = b ^ c ^ d;
         int temp = ((a << 5) | (a >>> 27)) + f + e + w[idx] - 899497514;
         e = d;
         d = c;
         c = (b << 30) | (b >>> 2);
         b = a;
         a = temp;
      }

      this.digestA += a;
      this.digestB += b;
      this.digestC += c;
      this.digestD += d;
      this.digestE += e;
      this.byteCount += 512L;
   }

   private static void writeInt(byte[] out, int offset, int value) {
      out[offset] = (byte)(value >>> 24);
      out[offset + 1] = (byte)(value >>> 16);
      out[offset + 2] = (byte)(value >>> 8);
      out[offset + 3] = (byte)value;
   }

   public SplashScreen() {
      this.headerTag = 2;
      this.rc4State = new byte[256];
   }

   public SplashScreen(MIDlet midlet) {
      this.headerTag = 2;
      this.rc4State = new byte[256];
      this.frameDelay = 50;
      this.totalTime = 2000L;
      this.elapsed = 0L;
      SplashScreen.midlet = midlet;
      this.loadImage();
      this.setFullScreenMode(true);
      Display.getDisplay(midlet).setCurrent(this);
   }

   public static Displayable getForeignDisplayable() {
      return Display.getDisplay(midlet).getCurrent() == null ? null : (Display.getDisplay(midlet).getCurrent() instanceof SplashScreen ? null : Display.getDisplay(midlet).getCurrent());
   }

   public final void start() {
      (new Thread(this)).start();
   }

   public final void run() {
      while(this.elapsed <= this.totalTime) {
         if (this.isShown()) {
            long start = System.currentTimeMillis();
            this.decodeNext();
            this.repaint();
            this.serviceRepaints();
            int elapsedTime = (int)(System.currentTimeMillis() - start);
            if (elapsedTime < this.frameDelay) {
               try {
                  Thread.sleep((long)(this.frameDelay - elapsedTime));
               } catch (Exception e) {
               }

               this.elapsed += (long)(this.frameDelay - elapsedTime);
            } else {
               this.elapsed += (long)this.frameDelay;
            }
         } else {
            // wait for the display without spinning: a bare loop could hang the splash
            try {
               Thread.sleep(10L);
            } catch (Exception e) {
            }
         }
      }

      this.cleanup();

      try {
         this.returnToMidlet();
      } catch (Exception e) {
      }

   }

   private final void cleanup() {
   }

   private final void loadImage() {
      try {
         byte[] imgData = this.readEncrypted(decodeString("").getClass().getResourceAsStream(decodeString(strings[0])));
         this.logo = Image.createImage(imgData, 0, imgData.length);
      } catch (Exception e) {
         e.printStackTrace();
         midlet.notifyDestroyed();
      }

   }

   public final byte[] readEncrypted(InputStream is) {
      byte[] buffer = new byte[1024];
      int bytesRead = -1;

      try {
         ByteArrayOutputStream baos = new ByteArrayOutputStream();
         while ((bytesRead = is.read(buffer)) > 0) {
            baos.write(buffer, 0, bytesRead);
         }

         byte[] key = new byte[16];
         System.arraycopy(decodeString(strings[2]).getBytes(), 0, key, 0, 8);
         System.arraycopy(decodeString(strings[1]).getBytes(), 0, key, 8, 8);
         return decryptPayload(key, baos.toByteArray());
      } catch (Exception e) {
         return null;
      }
   }

   private final void decodeNext() {
      if (this.codeIndex < 20) {
         codes[this.codeIndex] = decodeString((new StringBuffer()).append("").append((char)codes[this.codeIndex]).toString()).charAt(0);
      }

      ++this.codeIndex;
   }

   public final void returnToMidlet() throws Exception {
      ((MainMIDlet)midlet).resetCanvas();
      ((MainMIDlet)midlet).restoreCanvas();
   }

   protected final void paint(Graphics g) {
      g.setColor(0);
      g.fillRect(0, 0, this.getWidth(), this.getHeight());
      g.setColor(16777215);
      if (this.logo != null) {
         g.drawImage(this.logo, this.getWidth() / 2, this.getHeight() / 2, 3);
      }

   }

   // Layout: tag byte, 7 salt bytes, then an RC4 body (length, -1 marker, data)
   // followed by a SHA-1 digest over the header and the decrypted body.
   private final byte[] decryptPayload(byte[] key, byte[] input) {
      int inputLength = input.length;
      if (inputLength >= 36 && input[0] == this.headerTag) {
         this.sha1Reset();
         this.sha1Update(input, 1, 7);
         this.sha1Update(key, 0, key.length);
         byte[] rc4Key = this.sha1Digest();
         this.initRc4(rc4Key);
         byte[] plain = new byte[inputLength - 8];
         this.rc4Transform(input, 8, plain, 0, inputLength - 8);
         this.sha1Reset();
         this.sha1Update(input, 0, 8);
         this.sha1Update(plain, 0, inputLength - 28);
         byte[] digest = this.sha1Digest();
         int i = 0;

         while(true) {
            if (i >= 20) {
               int dataLength = readInt(plain, 0);
               int marker = readInt(plain, 4);
               byte[] result = new byte[dataLength];
               if (marker != -1) {
                  throw new IllegalArgumentException();
               }

               System.arraycopy(plain, 8, result, 0, inputLength - 36);
               return result;
            }

            if (digest[i] != plain[inputLength - 28 + i]) {
               throw new IllegalArgumentException();
            }

            ++i;
         }
      } else {
         throw new IllegalArgumentException();
      }
   }

   private static int readInt(byte[] data, int offset) {
      return (data[offset] & 255) << 24 | (data[offset + 1] & 255) << 16 | (data[offset + 2] & 255) << 8 | data[offset + 3] & 255;
   }

   public static String decodeString(String s) {
      char[] buf = new char[s.length()];
      s.getChars(0, s.length(), buf, 0);
      char key = 0;

      for(int i = 0; i < buf.length; ++i) {
         buf[i] = (char)((buf[i] - 1) ^ key++);
      }

      return new String(buf);
   }
}
