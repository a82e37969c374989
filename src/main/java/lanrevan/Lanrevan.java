/*
 * Configures the game when the MIDlet is constructed: it builds the root GameCanvas, loads two
 * font sheets, assembles the option menu from icons cut out of one image, sets the background and
 * splash image, and installs a RaceGame. It then assigns GameMidlet's timing and layout constants.
 * Those constants are static, so the values written here replace the defaults for all code that
 * reads them.
 */
package lanrevan;

import unnamed.GameCanvas;
import unnamed.GameMidlet;
import unnamed.GameUtils;
import unnamed.OptionMenu;
import unnamed.RaceGame;
import unnamed.Sprite;
import unnamed.SpriteSheet;

public class Lanrevan extends GameMidlet {
    public Lanrevan() {
        super.root = new GameCanvas( this, 80 );

        // If either font sheet fails to load, the exception is dropped and construction goes on
        // without calling setFonts.
        try {
            SpriteSheet[] fonts = { new SpriteSheet( "fonts" ), new SpriteSheet( "fontb" ) };
            GameUtils.setFonts( fonts );
        } catch( Exception e ) {
        }

        OptionMenu menu = new OptionMenu( 80, 70, 80, 90 );
        Sprite image = new Sprite( "/mi.png" );

        // The image is split into three equal columns: the first icon is the right column and the
        // second is the left one, so a 90-pixel-wide image gives x 60 to 90 and x 0 to 30.
        Sprite[] icons = new Sprite[] {
                new Sprite( image, 2 * ( image.width / 3 ), 0, image.width / 3, image.height ),
                new Sprite( image, 0, 0, image.width / 3, image.height )
        };
        super.root.setIcon( icons[ 0 ], 0 );
        menu.setIcons( icons );
        menu.setLayout( 1, 0, 0, -1 );
        // Option labels come from the menu.txt resource as read by GameUtils.readLines, and they
        // are assigned before setOptions applies the inherited menuLayout.
        menu.optionTexts = GameUtils.readLines( "/menu.txt" );
        menu.setOptions( super.menuLayout );

        Sprite background = new Sprite( "/sfondo.png" );

        super.root.setBackground( background, -1 );
        super.root.setMenu( menu, new Sprite( "/splash.png" ) );
        super.root.game =  new RaceGame( 240, 320, 0, 0 );

        super.TURN_REPEAT = 300;
        super.MOVE_PROBES = 10;
        super.STEER_INTERVAL = 150;
        super.PUSH_INTERVAL = 300;
        super.MOVE_INTERVAL = 50;
        super.TURN_INTERVAL = 100;

        super.GRID_X = 80;
        super.GRID_Y = 48;
        super.GRID_STEP_X = 55;
        super.GRID_STEP_Y = 40;

        super.PORTRAIT_X = 33;
        super.PORTRAIT_Y = 214;
        super.INFO_X = 6;
        super.INFO_Y = 214;
        super.INFO_W = 228;
        super.INFO_TITLE_H = 12;
        super.STAT_RULE_X = 84;
        super.STAT_RULE_Y = 234;
        super.STAT_RULE_STEP = 9;
        super.STAT_RULE_W = 111;
        super.STAT_RULE_H = 2;

        // These are static fields of GameMidlet, so order matters: STAT_STEP reads LINE_STEP and
        // gives 9, then DOT_STEP_X is 18 and DOT_STEP_Y is 9.
        super.LINE_STEP = 10;
        super.STAT_STEP = LINE_STEP - 1;
        super.DOT_STEP_X = 2 * STAT_STEP;
        super.DOT_STEP_Y = STAT_STEP;

        super.STAT_LABEL_Y = 231;
        super.DOT_X = 89;
        super.STAT_LABEL_X = 0;
        super.DOT_Y = 231;
    }
}
