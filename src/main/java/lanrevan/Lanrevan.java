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
        // The canvas must exist first; every later setup step goes through super.root.
        super.root = new GameCanvas( this, 80 );

        try {
            // If either sheet fails to load, the exception is swallowed and setFonts is not called
            // at all.
            SpriteSheet[] fonts = { new SpriteSheet( "fonts" ), new SpriteSheet( "fontb" ) };
            GameUtils.setFonts( fonts );
        } catch( Exception e ) {
        }

        OptionMenu menu = new OptionMenu( 80, 70, 80, 90 );
        Sprite image = new Sprite( "/mi.png" );

        // The image is split into three equal columns: icon 0 is the right third and icon 1 the
        // left one. For a 90-px image that is x 60 and x 0, each 30 px wide.
        Sprite[] icons = new Sprite[] {
                new Sprite( image, 2 * ( image.width / 3 ), 0, image.width / 3, image.height ),
                new Sprite( image, 0, 0, image.width / 3, image.height )
        };
        super.root.setIcon( icons[ 0 ], 0 );
        menu.setIcons( icons );
        menu.setLayout( 1, 0, 0, -1 );
        menu.optionTexts = GameUtils.readLines( "/menu.txt" );
        menu.setOptions( super.menuLayout );

        Sprite background = new Sprite( "/sfondo.png" );

        super.root.setBackground( background, -1 );
        super.root.setMenu( menu, new Sprite( "/splash.png" ) );
        super.root.game =  new RaceGame( 240, 320, 0, 0 );

        super.SCREEN_W = 300;
        super.STEP = 10;
        super.TILE_H = 150;
        super.TILE_W = 300;
        super.MARGIN = 50;
        super.BAR_H = 100;

        super.PANEL_X = 80;
        super.PANEL_Y = 48;
        super.PANEL_W = 55;
        super.PANEL_H = 40;

        super.LABEL_X = 33;
        super.LABEL_Y = 214;
        super.LABEL_GAP = 6;
        super.BUTTON_X = 214;
        super.BUTTON_Y = 228;
        super.BUTTON_GAP = 12;
        super.ICON_X = 84;
        super.ICON_Y = 234;
        super.ICON_SIZE = 9;
        super.CURSOR_X = 111;
        super.CURSOR_STEP = 2;

        // These are static fields of GameMidlet, so order matters: TEXT_STEP reads TIMER_STEP and
        // gives 9, then HUD_STEP is 18 and HUD_GAP is 9.
        super.TIMER_STEP = 10;
        super.TEXT_STEP = TIMER_STEP - 1;
        super.HUD_STEP = 2 * TEXT_STEP;
        super.HUD_GAP = TEXT_STEP;

        super.TEXT_X = 231;
        super.TEXT_Y = 89;
        super.HUD_START = 0;
        super.HUD_Y = 231;
    }
}
