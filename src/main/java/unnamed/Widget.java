/*
 * Base class for screen elements: x, y, width and height place it, its paint, tick, key and event
 * hooks do nothing until overridden, and repaintNeeded flags a pending redraw.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public class Widget implements ActionListener {
    public boolean repaintNeeded;
    public int x, y, width, height;
    /**
     * Shared by all widgets. setCanvas must run before a TextDialog sets soft keys or reads key
     * actions.
     */
    public static GameCanvas canvas;

    public final void setXY( int x, int y ) {
        this.x = x;
        this.y = y;
    }

    public void paint( Graphics g ) {
    }

    public void onTick( int elapsed ) {
    }

    public void onKeyPress( int key ) {
    }

    public void onKeyRelease( int key ) {
    }

    public void onEvent( int id, int key, Object payload ) {
    }

    public Widget(int x, int y, int width, int height) {
        this();
        setXY( x, y );
        this.width = width;
        this.height = height;
    }

    public Widget() {
    }

    public void markDirty() {
        repaintNeeded = true;
    }

    public static final void setCanvas( GameCanvas value ) {
        canvas = value;
    }

}
