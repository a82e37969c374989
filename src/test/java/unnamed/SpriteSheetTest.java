package unnamed;

import static org.junit.Assert.assertArrayEquals;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * A sprite sheet read from its file: /mirrored cuts tile 0 from a red, green, blue and yellow
 * row, and tile 1 reuses tile 0 mirrored (x -1, transform 2).
 */
public class SpriteSheetTest {

    @BeforeClass
    public static void startPhone() throws Exception {
        Phone.start();
    }

    @Test
    public void aReusedTileIsDrawnWithItsTransform() {
        SpriteSheet sheet = new SpriteSheet( "mirrored" );
        assertArrayEquals( new int[] { 0xFF0000, 0x00FF00, 0x0000FF, 0xFFFF00 }, pixels( sheet.tiles[ 0 ] ) );
        assertArrayEquals( new int[] { 0xFFFF00, 0x0000FF, 0x00FF00, 0xFF0000 }, pixels( sheet.tiles[ 1 ] ) );
    }

    private static int[] pixels( Sprite tile ) {
        int[] row = new int[ tile.width ];
        tile.image.getRGB( row, 0, tile.width, 0, 0, tile.width, 1 );
        for( int x = 0; x < row.length; x++ ) {
            row[ x ] &= 0xFFFFFF;
        }
        return row;
    }
}
