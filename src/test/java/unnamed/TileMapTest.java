/*
 * Loads the first race map into its own TileMap and checks what tileAt reports for open water,
 * land and the shore, and how coordinates wrap past either edge. It also checks how setViewport
 * splits a view that crosses the map's edges. setWalkable changes what tileAt returns, so each
 * test sets the flags it relies on.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The race map: its walls, read with tileAt, and its wrapping view.
 */
public class TileMapTest {
    private static TileMap map;
    private static int tile;

    @BeforeClass
    public static void loadMap() throws Throwable {
        Phone.start();
        map = new TileMap();
        map.loadMap( "/0.map" );
        tile = map.tileSize;
    }

    @Test
    public void landAndTheWaterBesideItAreWallsWithTheirNeighbourBitsAndCoordinatesWrap() {
        map.setWalkable( new boolean[] { false, true } );
        assertEquals( 28 * tile, map.tilePxW );
        // Open water reads 0 and island land reads 255, all eight neighbour bits set.
        assertEquals( 0, map.tileAt( 5 * tile + 8, 20 * tile + 8 ) );
        assertEquals( 255, map.tileAt( 13 * tile + 8, 20 * tile + 8 ) );
        // water left of the island: land to the right, top right and bottom right
        assertEquals( 4 | 32 | 64, map.tileAt( 9 * tile + 8, 20 * tile + 8 ) );
        // One pixel left of the map reads the same tile as the map's last pixel column.
        assertEquals( map.tileAt( map.tilePxW - 1, 20 * tile ), map.tileAt( -1, 20 * tile ) );
        assertTrue( map.tileAt( -1, 20 * tile ) != 0 );
        assertEquals( map.tileAt( 5 * tile, map.tilePxH - 1 ), map.tileAt( 5 * tile, -1 ) );

        // With no walls, land reads 0 as well.
        map.setWalkable( new boolean[] { false, false } );
        assertEquals( 0, map.tileAt( 13 * tile + 8, 20 * tile + 8 ) );
    }

    @Test
    public void viewportSplitsIntoFourPiecesWhereItWraps() {
        map.setViewport( map.tilePxW - 48, map.tilePxH - 104, 240, 320 );
        // At 48 px from the right edge and 104 from the bottom, piece 0 is 48 by 104, piece 1 is
        // the remaining 240 - 48 = 192 wide, piece 2 the remaining 320 - 104 = 216 tall, and piece
        // 3 is switched on.
        assertEquals( 48, map.edgeRects[ 0 ][ 3 ] );
        assertEquals( 104, map.edgeRects[ 0 ][ 4 ] );
        assertEquals( 192, map.edgeRects[ 1 ][ 3 ] );
        assertEquals( 216, map.edgeRects[ 2 ][ 4 ] );
        assertEquals( 1, map.edgeRects[ 3 ][ 0 ] );
        map.setViewport( 16, 16, 240, 320 );
        // A view crossing no edge is one full-width piece, with pieces 1 to 3 off.
        assertEquals( 240, map.edgeRects[ 0 ][ 3 ] );
        assertEquals( 0, map.edgeRects[ 1 ][ 0 ] + map.edgeRects[ 2 ][ 0 ] + map.edgeRects[ 3 ][ 0 ] );
    }
}
