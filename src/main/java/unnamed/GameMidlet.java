/*
 * Base MIDlet that holds the root canvas shown by startApp, along with static timing, layout and
 * screen constants whose defaults a subclass may overwrite. createBackground paints a 240x320
 * composite into an off-screen image and wraps it in a Sprite: a fill colour, a picture centred at
 * the top, a bar overlay, and a title near the bottom.
 */
package unnamed;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public class GameMidlet extends MIDlet {
    public GameCanvas root;
    public int[][] menuLayout = new int[][] { { 0, 2, 3 * 3, 3, 2 * 3 + 1, 5 }, { 1, 4, 3 * 3 + 1, 3, 2 * 3 }, { 1, 4, 3, 3 * 3 + 2 } };
    public static int rankInterval = 2000;
    /**
     * VIEW_HALF_W and VIEW_HALF_H are half of SCREEN_WIDTH and SCREEN_HEIGHT. createBackground
     * centres its images on VIEW_HALF_W, and EnemyManager tests visibility against both.
     */
    public static short TURN_REPEAT = 300, MOVE_PROBES = 10, STEER_INTERVAL = 150, PUSH_INTERVAL = 300, MOVE_INTERVAL = 50, TURN_INTERVAL = 100,
                        VIEW_HALF_W = 120, VIEW_HALF_H = 160,
                        SCREEN_WIDTH = 240, SCREEN_HEIGHT = 320;
    public static int GRID_X, GRID_Y, GRID_STEP_X, GRID_STEP_Y,
                      PORTRAIT_X, PORTRAIT_Y, INFO_X,
                      INFO_Y, INFO_W, INFO_TITLE_H,
                      STAT_RULE_X, STAT_RULE_Y, STAT_RULE_STEP,
                      STAT_RULE_W, STAT_RULE_H,
                      LINE_STEP, STAT_LABEL_Y, STAT_STEP, DOT_X, DOT_Y, DOT_STEP_X, DOT_STEP_Y, STAT_LABEL_X;
    public Sprite backgroundCache = null;

    public final Sprite createBackground() {
        if( backgroundCache != null ) {
            return backgroundCache;
        }

        // create image buffer
        Image buffer = Image.createImage( 240, 320 );
        Graphics g = buffer.getGraphics();
        
        Sprite image = new Sprite( "/imageIsola.png" );
        Sprite bars = new Sprite( "/imageRetino.png" );
        Sprite text = new Sprite( "/imageTitolo.png" );

        // paint background
        GameUtils.fillBox( g, 0x0A60C0, 0, 0, 240, 320, true );
        g.drawImage( image.image, VIEW_HALF_W, 0, Graphics.HCENTER | Graphics.TOP );

        // paint image bars
        drawImage( bars, g, 6, 6, 228, 301 );
        // Resets the clip to the whole buffer so the title is not limited by any clip left from
        // painting the bars. The title then sits with its bottom 20 pixels above the bottom edge,
        // so a 40-pixel-tall title starts at y 260.
        g.setClip( 0, 0, 240, 320 );

        // paint title text
        g.drawImage( text.image, VIEW_HALF_W, 320 - text.height - 20, Graphics.HCENTER | Graphics.TOP );

        return new Sprite( buffer, 0, 0, 240, 320 );
    }

    public static void drawImage( Sprite image, Graphics g, int x, int y, int width, int height ) {
        GameUtils.drawSprite( g, image, x, y, width, height );
    }

    public void startApp() {
        Display.getDisplay( this ).setCurrent( root );
    }

    public void pauseApp() {
    }

    /**
     * Ignores the unconditional flag and reports the MIDlet destroyed through notifyDestroyed.
     */
    public void destroyApp( boolean unconditional  ) {
        notifyDestroyed();
    }
}
