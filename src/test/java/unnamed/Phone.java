package unnamed;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;

import lanrevan.Lanrevan;
import org.microemu.app.Headless;

/**
 * Test helper: boots MicroEmulator's headless 240x320 phone once, starts the game on it as the
 * phone does, and then drives the canvas as a player does, with key codes and clock ticks.
 */
final class Phone {
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;
    static GameCanvas canvas;
    static RaceGame game;
    private static boolean booted;

    /**
     * A new game, started and waited for until its main menu shows. Its clock is then stopped by
     * hiding the canvas, so that only the test ticks it.
     */
    static GameCanvas start() throws Exception {
        if( !booted ) {
            booted = true;
            Headless.main( new String[] { "--resizableDevice", "240", "320", "--appclassloader", "system", "lanrevan.Lanrevan" } );
        } else {
            new Lanrevan().startApp();
        }
        long end = System.currentTimeMillis() + 20000;
        while( !( Widget.canvas != null && Widget.canvas.optionMenu.group == 0 && Widget.canvas.progress == -1 ) ) {
            if( System.currentTimeMillis() > end ) {
                throw new AssertionError( "the main menu did not show" );
            }
            Thread.sleep( 20 );
        }
        canvas = Widget.canvas;
        game = canvas.game;
        Display.getDisplay( GameCanvas.midlet ).setCurrent( new Form( "" ) );
        Thread.sleep( 300 );
        return canvas;
    }

    /**
     * From the main menu: new game, the driver picked with the right key, then the board.
     */
    static void board( int driver ) {
        key( FIRE );
        for( int i = 0; i < driver; i++ ) {
            key( RIGHT );
        }
        key( FIRE );
        run( 80 );
    }

    /**
     * A key pressed and released each take a frame of the clock, as on the phone.
     */
    static void press( int key ) {
        canvas.keyPressed( key );
        canvas.frame( 80 );
    }

    static void release( int key ) {
        canvas.keyReleased( key );
        canvas.frame( 80 );
    }

    static void key( int... keys ) {
        for( int key : keys ) {
            press( key );
            release( key );
        }
    }

    /**
     * Runs the clock for ms milliseconds in frames of 80 ms.
     */
    static void run( int ms ) {
        for( int time = 0; time < ms; time += 80 ) {
            canvas.frame( 80 );
        }
    }
}
