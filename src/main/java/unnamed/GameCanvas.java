package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

/**
 * The one screen of the game. Layer 0 shows the option menu (and a text dialog opened from it),
 * layer 1 shows the game. A thread of its own runs the clock while the canvas is shown: each frame
 * it hands the queued keys and posted events on, ticks the shown widget and draws it into an
 * offscreen screen image that paint copies out.
 */
public final class GameCanvas extends Canvas implements ActionListener, Runnable {
    public static MIDlet midlet;
    public RaceGame game;
    public Sprite background;
    public OptionMenu optionMenu;
    public TextDialog dialog;
    public int layer;
    /**
     * The loading bar in percent, or -1 when no load runs.
     */
    public int progress = -1;
    public Image screen;

    private static final int KEY_PRESSED = 1, KEY_RELEASED = 2, SPLASH_TIME = 1500;
    private final int frameTime;
    private final Vector events = new Vector();
    private Thread clock;
    private Sprite splash;
    private int fillColour = -1;
    private int dialogGroup;
    private boolean fullPaint = true;
    private final Sprite[] icons = new Sprite[ 2 ];
    private final String[] softKeys = new String[ 2 ];

    public GameCanvas( MIDlet midlet, int frameTime ) {
        GameCanvas.midlet = midlet;
        this.frameTime = frameTime;
        Widget.setCanvas( this );
        setFullScreenMode( true );
    }

    public void setMenu( OptionMenu menu, Sprite splash ) {
        optionMenu = menu;
        this.splash = splash;
    }

    public void setBackground( Sprite sprite, int fillColour ) {
        background = sprite;
        this.fillColour = fillColour;
    }

    public void setIcon( Sprite sprite, int slot ) {
        icons[ slot ] = sprite;
    }

    public void setSoftKeys( String left, String right ) {
        softKeys[ 0 ] = left;
        softKeys[ 1 ] = right;
        fullPaint = true;
    }

    /**
     * Shows the loading bar at once, since loaders call it between their loads.
     */
    public void setProgress( int percent ) {
        progress = percent;
        render();
        serviceRepaints();
    }

    public void showLayer( int layer ) {
        this.layer = layer;
        fullPaint = true;
    }

    /**
     * Queues an event, handled on the clock's thread after the current call returns: -4 loads
     * state arg through source under the loading screen and shows the game, -3 and -2 open menu
     * group arg.
     */
    public void postEvent( int type, int arg, Object source ) {
        events.addElement( new Object[] { new Integer( type ), new Integer( arg ), source } );
    }

    protected void keyPressed( int keyCode ) {
        if( splash == null ) {
            postEvent( KEY_PRESSED, keyCode, null );
        }
    }

    protected void keyReleased( int keyCode ) {
        if( splash == null ) {
            postEvent( KEY_RELEASED, keyCode, null );
        }
    }

    protected void showNotify() {
        if( clock == null ) {
            clock = new Thread( this );
            clock.start();
        }
    }

    protected void hideNotify() {
        clock = null;
    }

    public void run() {
        Thread self = Thread.currentThread();
        if( splash != null ) {
            startUp();
        }
        long last = System.currentTimeMillis();
        while( clock == self ) {
            long now = System.currentTimeMillis();
            frame( (int)( now - last ) );
            last = now;
            pause( frameTime - ( System.currentTimeMillis() - now ) );
        }
    }

    /**
     * The first showing: the splash, the menu's images loaded by the game, then the main menu.
     */
    private void startUp() {
        render();
        pause( SPLASH_TIME );
        load( game, -1 );
        splash = null;
        openMenu( 0 );
        render();
    }

    /**
     * One tick of the clock: queued keys and events, then the shown widget's tick and drawing.
     */
    void frame( int elapsed ) {
        while( !events.isEmpty() ) {
            Object[] event = (Object[])events.elementAt( 0 );
            events.removeElementAt( 0 );
            int type = ( (Integer)event[ 0 ] ).intValue();
            int arg = ( (Integer)event[ 1 ] ).intValue();
            if( type == KEY_PRESSED ) {
                shownWidget().onKeyPress( arg );
            } else if( type == KEY_RELEASED ) {
                shownWidget().onKeyRelease( arg );
            } else if( type == -4 ) {
                load( (ActionListener)event[ 2 ], arg );
                showLayer( 1 );
            } else {
                openMenu( arg );
            }
        }
        Widget shown = shownWidget();
        shown.onTick( elapsed );
        if( fullPaint || shown.repaintNeeded ) {
            render();
        }
    }

    /**
     * Under the loading screen, the listener loads the images and data of state arg.
     */
    private void load( ActionListener listener, int arg ) {
        progress = 0;
        listener.onEvent( -1, arg, this );
        progress = -1;
    }

    /**
     * The listener of the menu and of the dialogs opened from it.
     */
    public void onEvent( int id, int key, Object payload ) {
        if( payload instanceof TextDialog ) {
            dialog = null;
            openMenu( dialogGroup );
        } else if( id == 3 || id == 7 ) {
            openDialog( id, key );
        } else if( id == 5 ) {
            clock = null;
            ( (GameMidlet)midlet ).destroyApp( true );
        } else {
            game.onEvent( id, key, this );
            progress = -1;
            if( id == 4 || id == 10 || id == 11 ) {
                showLayer( 1 );
            } else if( id == 6 ) {
                openMenu( 0 );
            }
        }
    }

    /**
     * Help (3) types its pages, about (7) scrolls; both are titled with the option's text.
     */
    private void openDialog( int id, int group ) {
        boolean help = id == 3;
        dialogGroup = group;
        dialog = new TextDialog( 20, 40, 200, 236, this );
        dialog.setTimings( help ? 2 : 1, help ? 20 : 50, 0, help ? 2 : 1 );
        dialog.setImage( null, -8, -8, 216, 252, 0 );
        dialog.setContent( optionMenu.optionTexts[ id ], 1, 1,
                TextDialog.splitText( help ? "/help.txt" : "/about.txt", 200, 0 ), help ? 0 : 1, 0, 2 );
        fullPaint = true;
    }

    private void openMenu( int group ) {
        optionMenu.open( group, this );
        layer = 0;
        fullPaint = true;
    }

    private Widget shownWidget() {
        if( layer == 1 ) {
            return game;
        }
        return dialog != null ? (Widget)dialog : optionMenu;
    }

    /**
     * Draws the frame into the screen image: the splash, the loading bar, or the shown layer with
     * the soft keys over it. A full paint puts the background (the sprite, else the fill colour,
     * else the game behind a pause menu) under the menu and its dialog.
     */
    private void render() {
        if( screen == null ) {
            screen = Image.createImage( getWidth(), getHeight() );
        }
        int width = screen.getWidth(), height = screen.getHeight();
        Graphics g = screen.getGraphics();
        if( splash != null && progress < 0 ) {
            GameUtils.fillBox( g, 0, 0, 0, width, height, true );
            g.drawImage( splash.image, width / 2, height / 2, Graphics.HCENTER | Graphics.VCENTER );
        } else if( progress >= 0 ) {
            GameUtils.fillBox( g, 0, 0, 0, width, height, true );
            GameUtils.fillBox( g, 0xFFFFFF, width / 2 - 80, height / 2 - 6, 160, 12, false );
            GameUtils.fillBox( g, 0xFFED04, width / 2 - 78, height / 2 - 4, 156 * Math.min( progress, 100 ) / 100, 8, true );
        } else {
            Widget shown = shownWidget();
            if( layer == 1 ) {
                game.paint( g );
            } else if( fullPaint ) {
                if( background != null ) {
                    g.drawImage( background.image, 0, 0, Graphics.LEFT | Graphics.TOP );
                } else if( fillColour != -1 ) {
                    GameUtils.fillBox( g, fillColour, 0, 0, width, height, true );
                } else {
                    game.paint( g );
                }
                g.setClip( 0, 0, width, height );
                optionMenu.paint( g );
                if( dialog != null ) {
                    g.setClip( 0, 0, width, height );
                    dialog.markDirty();
                    dialog.paint( g );
                }
            } else {
                shown.paint( g );
            }
            shown.repaintNeeded = false;
            fullPaint = false;
            drawSoftKeys( g, width, height );
        }
        repaint();
    }

    private void drawSoftKeys( Graphics g, int width, int height ) {
        g.setClip( 0, 0, width, height );
        int y = height - GameUtils.fontHeight( 0 ) - 2;
        for( int slot = 0; slot < 2; slot++ ) {
            if( softKeys[ slot ] != null ) {
                int x = slot == 0 ? 2 : width - 2;
                if( icons[ slot ] != null ) {
                    icons[ slot ].paint( g, slot == 0 ? x : x - icons[ slot ].width, y );
                    x += slot == 0 ? icons[ slot ].width + 2 : -icons[ slot ].width - 2;
                }
                GameUtils.drawText( g, softKeys[ slot ], 0, x, y, slot * 2 );
            }
        }
    }

    protected void paint( Graphics g ) {
        if( screen != null ) {
            g.drawImage( screen, 0, 0, Graphics.LEFT | Graphics.TOP );
        }
    }

    private static void pause( long time ) {
        try {
            Thread.sleep( Math.max( 1, time ) );
        } catch( InterruptedException e ) {
        }
    }
}
