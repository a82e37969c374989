/*
 * Checks the GameUtils rules the screens rest on by drawing onto black images and finding the lit
 * pixels: wrapping, anchoring, the scroll cut, and saving and loading records. The phone is
 * started once for the whole class, not before each test.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The text and record rules that the screens rest on.
 */
public class GameUtilsTest {

    @BeforeClass
    public static void startPhone() throws Exception {
        Phone.start();
    }

    @Test
    public void wrapBreaksAtSpacesWithinTheWidthAndKeepsEmptyLines() {
        String text = "the boats race round the island in four rounds";
        String[] lines = GameUtils.wrapText( new String[] { text, "", "x" }, 60, 0 );
        StringBuffer joined = new StringBuffer();
        // Widths are measured by lit pixels. The last two lines are the wrapped "" and "x", so
        // they are left out of the join.
        for( int i = 0; i < lines.length - 2; i++ ) {
            assertTrue( textWidth( lines[ i ] ) <= 60 );
            joined.append( i > 0 ? " " : "" ).append( lines[ i ] );
        }
        assertTrue( lines.length > 3 );
        // Joining the lines with one space gives back the text, so wrapping lost no word and broke
        // only at spaces.
        assertEquals( text, joined.toString() );
        assertEquals( "", lines[ lines.length - 2 ] );
        assertEquals( "x", lines[ lines.length - 1 ] );
        // A word wider than the width stands alone on its line rather than being split.
        assertArrayEquals( new String[] { "unbreakable" }, GameUtils.wrapText( new String[] { "unbreakable" }, 5, 0 ) );
    }

    @Test
    public void anchorsPutTheLeftEdgeTheCentreOrTheRightEdgeAtXAndKeepColourAndClip() {
        for( int anchor = 0; anchor < 3; anchor++ ) {
            Image image = blank( 240, 30 );
            Graphics g = image.getGraphics();
            g.setColor( 0x123456 );
            g.setClip( 0, 0, 200, 30 );
            // MMMM is drawn at x 100 with anchors 0, 1 and 2. The 240-wide image leaves room for a
            // right-anchored line that ends at 100.
            GameUtils.drawText( g, "MMMM", 0, 100, 5, anchor );
            // drawText must give back the caller's colour and clip.
            assertEquals( 0x123456, g.getColor() );
            assertEquals( 200, g.getClipWidth() );
            int[] extent = inked( image, 0, 30 );
            int x = anchor == 0 ? extent[ 0 ] : anchor == 1 ? ( extent[ 0 ] + extent[ 1 ] ) / 2 : extent[ 1 ];
            // Two pixels of slack allow for blank columns at the edges of the glyphs.
            assertTrue( "anchor " + anchor + " at " + x, Math.abs( x - 100 ) <= 2 );
        }
    }

    @Test
    public void scrollCutHidesTheTopOfTheLineOrShowsOnlyItsTop() {
        int height = GameUtils.fontHeight( 0 );
        Image image = blank( 100, 40 );
        // A cut of half the font height hides the rows from 5 to 5 + height / 2, so there is no
        // ink above that row but some below it.
        GameUtils.drawScrolledText( image.getGraphics(), "MMMM", 0, 10, 5, 0, height / 2 );
        assertEquals( -1, inked( image, 0, 5 + height / 2 )[ 0 ] );
        assertTrue( inked( image, 5 + height / 2, 40 )[ 0 ] >= 0 );

        image = blank( 100, 40 );
        // A negative cut shows only the top height / 2 rows, so nothing is lit from 5 + height / 2
        // down.
        GameUtils.drawScrolledText( image.getGraphics(), "MMMM", 0, 10, 5, 0, -height / 2 );
        assertEquals( -1, inked( image, 5 + height / 2, 40 )[ 0 ] );
        assertTrue( inked( image, 0, 5 + height / 2 )[ 0 ] >= 0 );
    }

    @Test
    public void saveReplacesTheRecordAndLoadReadsItBackOrNull() {
        GameUtils.save( new byte[] { 1, 2 }, "utils" );
        GameUtils.save( new byte[] { 3 }, "utils" );
        // save deletes the store before adding, so loading gives back only the last data.
        assertArrayEquals( new byte[] { 3 }, GameUtils.loadRecord( "utils" ) );
        // A store that doesn't exist cannot be opened without create, so loadRecord catches the
        // failure and returns null.
        assertNull( GameUtils.loadRecord( "no such record" ) );
    }

    private static int textWidth( String text ) {
        Image image = blank( 240, 30 );
        // The text is drawn at x 0 on a black image, and the width runs from the first to the last
        // lit column inclusive. Blank columns at the glyph edges are not counted.
        GameUtils.drawText( image.getGraphics(), text, 0, 0, 0, 0 );
        int[] extent = inked( image, 0, 30 );
        return extent[ 1 ] - extent[ 0 ] + 1;
    }

    private static Image blank( int width, int height ) {
        Image image = Image.createImage( width, height );
        Graphics g = image.getGraphics();
        // Filling with black makes every lit pixel part of the drawn text.
        g.setColor( 0 );
        g.fillRect( 0, 0, width, height );
        return image;
    }

    /**
     * The leftmost and rightmost columns with a lit pixel between rows top and bottom, or -1.
     */
    private static int[] inked( Image image, int top, int bottom ) {
        int width = image.getWidth();
        int[] row = new int[ width ];
        // -1 marks that no lit pixel has been found yet, so the first lit column sets the minimum.
        int[] extent = { -1, -1 };
        for( int y = top; y < bottom; y++ ) {
            image.getRGB( row, 0, width, 0, y, width, 1 );
            for( int x = 0; x < width; x++ ) {
                // The mask drops the alpha, so only colour counts as ink.
                if( ( row[ x ] & 0xFFFFFF ) != 0 ) {
                    extent[ 0 ] = extent[ 0 ] == -1 ? x : Math.min( extent[ 0 ], x );
                    extent[ 1 ] = Math.max( extent[ 1 ], x );
                }
            }
        }
        return extent;
    }
}
