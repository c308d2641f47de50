/*
 * Runs the MIDlet lifecycle. The first startApp shows a splash screen, and every later start goes
 * through showCanvas, as does the splash's return through resetCanvas then restoreCanvas.
 * showCanvas builds a new MainView and starts its thread only when nothing other than a splash is
 * current; otherwise it re-shows that other displayable.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

public class MainMIDlet extends MIDlet {
   /**
    * Static, so it outlives a pause; once it is 1 the splash is never shown again.
    */
   public static int startCount = 0;
   public MainView screen;

   public void pauseApp() {
      // The main view does not exist yet while the splash screen is up
      if (screen != null) {
         screen.hideNotify();
      }
   }

   public void startApp() throws MIDletStateChangeException {
      if (startCount == 0) {
         SplashScreen splash = new SplashScreen(this);
         splash.start();
         startCount++;
      } else {
         showCanvas();
      }
   }

   public void destroyApp(boolean unconditional) throws MIDletStateChangeException {
      screen = null;
   }

   public void clearCanvas() {
      screen = null;
   }

   public void showCanvas() throws MIDletStateChangeException {
      Display.getDisplay(this);
      // Null both when nothing is current and when a SplashScreen is current, so either case
      // builds a fresh MainView.
      Displayable foreign = SplashScreen.getForeignDisplayable();
      if (foreign == null) {
         screen = new MainView(this);
         Display.getDisplay(this).setCurrent(screen);
         screen.startThread();
      } else if (foreign != screen) {
         Display.getDisplay(this).setCurrent(foreign);
      }

      // No main view while another displayable is current and the canvas was reset
      if (screen != null) {
         screen.showNotify();
      }
   }

   /**
    * Drops the view so the following showCanvas builds a new one instead of reusing the old
    * reference.
    */
   public void resetCanvas() {
      clearCanvas();
   }

   public void restoreCanvas() {
      try {
         showCanvas();
      } catch (MIDletStateChangeException e) {
      }

   }
}
