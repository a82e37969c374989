/*
 * Checks that LevelData.loadLevel turns a table of {x, y, type} entries into the static tables and
 * values the race reads. It runs against a swapped-in map whose tiles are 8 px. The first call
 * feeds every handled type, out of order. A second, shorter call checks that values it does not
 * set fall back to their defaults. RaceGame.trackMap is shared static state, so it is saved first
 * and put back in the finally block.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * Decoding of the level entries that ride in a race map's tiles: {x, y, type} in tile units.
 */
public class LevelDataTest {

    @Test
    public void decodesEveryEntryTypeInAnyOrderAndRestoresTheDefaults() {
        // Saved so the finally block can restore whatever map other tests loaded.
        TileMap map = RaceGame.trackMap;
        RaceGame.trackMap = new TileMap();
        // With 8-px tiles, pixel-valued types scale by 8: entry {20, 21, 204} gives spawnX 20 * 8
        // = 160 and spawnY 21 * 8 = 168.
        RaceGame.trackMap.tileSize = 8;
        try {
            LevelData.loadLevel( new short[][] {
                    { 9, 9, 103 }, { 1, 1, 0 }, { 2, 1, 1 }, { 3, 1, 2 }, { 4, 1, 3 }, { 5, 2, 4 }, { 6, 2, 5 },
                    { 7, 7, 102 }, { 8, 8, 105 }, { 10, 11, 200 }, { 12, 13, 201 }, { 14, 15, 202 }, { 16, 17, 203 },
                    { 20, 21, 204 }, { 2, 3, 205 }, { 10, 7, 206 }, { 1, 4, 207 }, { 5, 12, 208 }, { 0, 4, 209 },
                    { 6, 9, 210 }, { 30, 31, 211 }, { 40, 41, 220 }, { 42, 43, 221 }, { 3, 4, 231 } } );
            for( int car = 0; car < 4; car++ ) {
                // Types 0 to 5 fill path nodes 0 to 5 with the entry's x and y in tile units, and
                // every one of the four cars gets the same node list.
                assertArrayEquals( new short[] { 1, 2, 3, 4, 5, 6 }, LevelData.tileFrames[ car ] );
                assertArrayEquals( new short[] { 1, 1, 1, 1, 2, 2 }, LevelData.tileFlags[ car ] );
            }
            // detours 102-103 and 105: two runs, each with its own nodes and the path's
            assertArrayEquals( new short[] { 2, 5 }, LevelData.rowIndices );
            // The run starting at type 102 covers nodes 2 and 3: its own entries 102 and 103 give
            // x {7, 9} and y {7, 9}, while the path's nodes 2 and 3 are kept beside them as x {3,
            // 4} and y {1, 1}.
            assertArrayEquals( new short[] { 7, 9 }, LevelData.segmentSprites[ 0 ][ 0 ] );
            assertArrayEquals( new short[] { 7, 9 }, LevelData.segmentTiles[ 0 ][ 0 ] );
            assertArrayEquals( new short[] { 3, 4 }, LevelData.segmentSprites[ 0 ][ 1 ] );
            assertArrayEquals( new short[] { 1, 1 }, LevelData.segmentTiles[ 0 ][ 1 ] );
            assertArrayEquals( new short[] { 8 }, LevelData.segmentSprites[ 1 ][ 0 ] );
            assertArrayEquals( new short[] { 6 }, LevelData.segmentSprites[ 1 ][ 1 ] );
            // Types 200 to 203 keep their raw tile units, in type order, unlike the spawn.
            assertArrayEquals( new short[] { 10, 12, 14, 16 }, LevelData.offsetsX );
            assertArrayEquals( new short[] { 11, 13, 15, 17 }, LevelData.offsetsY );
            assertEquals( 160, LevelData.spawnX );
            assertEquals( 168, LevelData.spawnY );
            // Two corners become x, y, width and height in pixels: 205 at (16, 24) and 206 at (80,
            // 56) give 64 by 32, and 207 at (8, 32) and 208 at (40, 96) give 32 by 64.
            assertArrayEquals( new int[] { 16, 24, 64, 32 },
                    new int[] { LevelData.regionX, LevelData.regionY, LevelData.regionWidth, LevelData.regionHeight } );
            assertArrayEquals( new int[] { 8, 32, 32, 64 },
                    new int[] { LevelData.rectX, LevelData.rectY, LevelData.rectWidth, LevelData.rectHeight } );
            assertArrayEquals( new int[] { 6, 4, 5 }, new int[] { LevelData.lastX, LevelData.lastY, LevelData.stepX } );
            assertEquals( 30, LevelData.targetX );
            assertEquals( 31, LevelData.targetY );
            assertArrayEquals( new short[] { 40, 42 }, LevelData.pointX );
            assertArrayEquals( new short[] { 41, 43 }, LevelData.pointY );
            // Entry {3, 4, 231} becomes one path point at (3 * 8, 4 * 8) = (24, 32) pixels, with
            // item type 1.
            assertArrayEquals( new int[] { 24 }, RaceGame.pathX );
            assertArrayEquals( new int[] { 32 }, RaceGame.pathY );
            assertArrayEquals( new int[] { 1 }, RaceGame.itemTypes );

            // Cleared first so the later assert shows that loadLevel sets it.
            LevelData.ready = false;
            LevelData.loadLevel( new short[][] { { 1, 1, 0 }, { 2, 2, 100 } } );
            // With no entry of type 204, 211 or the ones that set stepX, these take their
            // defaults: targetX -10, spawnX -80 and stepX 1. The lone type 100 entry gives a
            // detour starting at node 0.
            assertEquals( -10, LevelData.targetX );
            assertEquals( -80, LevelData.spawnX );
            assertEquals( 1, LevelData.stepX );
            assertTrue( LevelData.ready );
            assertArrayEquals( new short[] { 0 }, LevelData.rowIndices );
        } finally {
            RaceGame.trackMap = map;
        }
    }
}
