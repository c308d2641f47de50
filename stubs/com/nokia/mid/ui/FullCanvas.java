// Replacement for the Nokia UI API's FullCanvas, which no registry serves:
// a MIDP 2.0 Canvas that is full screen from its constructor on.
package com.nokia.mid.ui;

import javax.microedition.lcdui.Canvas;

/**
 * Nokia's FullCanvas throws IllegalStateException from addCommand; this inherits Canvas's.
 */
public abstract class FullCanvas extends Canvas {
    public static final int KEY_SOFTKEY1 = -6;
    public static final int KEY_SOFTKEY2 = -7;

    protected FullCanvas() {
        setFullScreenMode(true);
    }
}
