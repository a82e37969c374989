package unnamed;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

/**
 * Static helpers shared by every screen: resources, records, random numbers and drawing. Text is
 * drawn with the bitmap fonts from setFonts when both are set, else with the phone's own fonts
 * (font 0 plain, font 1 bold). Text is always drawn in white, and the caller's colour and clip
 * are kept.
 */
public final class GameUtils {

    public static String softKeyLabel = "OK";
    public static String nextLabel = "NEXT";
    public static String backLabel = "BACK";

    private static SpriteSheet[] fonts;
    private static final Random generator = new Random();

    public static InputStream openResource( String path ) {
        return GameUtils.class.getResourceAsStream( path );
    }

    /**
     * The lines of a UTF-8 text resource, without their line ends. A last line end adds no empty
     * line.
     */
    public static String[] readLines( String path ) {
        Vector lines = new Vector();
        try {
            InputStreamReader reader = new InputStreamReader( openResource( path ), "UTF-8" );
            StringBuffer line = new StringBuffer();
            int c;
            while( ( c = reader.read() ) != -1 ) {
                if( c == '\n' ) {
                    lines.addElement( line.toString() );
                    line.setLength( 0 );
                } else if( c != '\r' ) {
                    line.append( (char)c );
                }
            }
            if( line.length() > 0 ) {
                lines.addElement( line.toString() );
            }
            reader.close();
        } catch( Exception e ) {
        }
        String[] result = new String[ lines.size() ];
        lines.copyInto( result );
        return result;
    }

    /**
     * Breaks each line at spaces into lines no wider than width pixels in that font. A word wider
     * than width stands alone on its line; an empty line stays empty.
     */
    public static String[] wrapText( String[] lines, int width, int font ) {
        Vector result = new Vector();
        for( int i = 0; i < lines.length; i++ ) {
            String line = lines[ i ];
            // the wrapped line so far runs from lineStart to lineEnd, which is -1 before its first word
            int lineStart = 0, lineEnd = -1;
            int start = 0;
            while( start <= line.length() ) {
                int end = line.indexOf( ' ', start );
                if( end == -1 ) {
                    end = line.length();
                }
                if( lineEnd >= 0 && textWidth( line.substring( lineStart, end ), font ) > width ) {
                    result.addElement( line.substring( lineStart, lineEnd ) );
                    lineStart = start;
                }
                lineEnd = end;
                start = end + 1;
            }
            result.addElement( line.substring( lineStart, lineEnd ) );
        }
        String[] wrapped = new String[ result.size() ];
        result.copyInto( wrapped );
        return wrapped;
    }

    public static int random( int n ) {
        return generator.nextInt( n );
    }

    /**
     * Keeps data as the one record of the record store called name, replacing what was there.
     */
    public static void save( byte[] data, String name ) {
        try {
            RecordStore.deleteRecordStore( name );
        } catch( Exception e ) {
        }
        try {
            RecordStore store = RecordStore.openRecordStore( name, true );
            store.addRecord( data, 0, data.length );
            store.closeRecordStore();
        } catch( Exception e ) {
        }
    }

    /**
     * The record saved under name, or null when there is none.
     */
    public static byte[] loadRecord( String name ) {
        byte[] data = null;
        try {
            RecordStore store = RecordStore.openRecordStore( name, false );
            RecordEnumeration records = store.enumerateRecords( null, null, false );
            if( records.hasNextElement() ) {
                data = records.nextRecord();
            }
            records.destroy();
            store.closeRecordStore();
        } catch( Exception e ) {
        }
        return data;
    }

    public static void fillBox( Graphics g, int colour, int x, int y, int width, int height, boolean filled ) {
        g.setColor( colour );
        if( filled ) {
            g.fillRect( x, y, width, height );
        } else {
            g.drawRect( x, y, width - 1, height - 1 );
        }
    }

    /**
     * Tiles the sprite's image over the rectangle and leaves the clip on it.
     */
    public static void drawSprite( Graphics g, Sprite sprite, int x, int y, int width, int height ) {
        g.setClip( x, y, width, height );
        for( int top = y; top < y + height; top += sprite.height ) {
            for( int left = x; left < x + width; left += sprite.width ) {
                g.drawImage( sprite.image, left, top, Graphics.LEFT | Graphics.TOP );
            }
        }
    }

    public static void drawText( Graphics g, String text, int font, int x, int y, int anchor ) {
        drawScrolledText( g, text, font, x, y, anchor, 0 );
    }

    /**
     * Text with its top at y; anchor 0 puts its left edge at x, 1 its centre and 2 its right edge.
     * cut above 0 hides the top cut pixels of the line, below 0 shows only its top -cut pixels.
     */
    public static void drawScrolledText( Graphics g, String text, int font, int x, int y, int anchor, int cut ) {
        int width = textWidth( text, font );
        int height = fontHeight( font );
        int left = x - anchor * width / 2;
        int clipX = g.getClipX(), clipY = g.getClipY(), clipW = g.getClipWidth(), clipH = g.getClipHeight();
        int colour = g.getColor();

        g.setClip( left, cut > 0 ? y + cut : y, width, cut > 0 ? height - cut : ( cut < 0 ? -cut : height ) );
        if( fonts != null ) {
            SpriteSheet sheet = fonts[ font ];
            for( int i = 0; i < text.length(); i++ ) {
                int frame = text.charAt( i ) - 32;
                if( frame >= 0 && frame < sheet.tiles.length && sheet.tiles[ frame ] != null ) {
                    sheet.tiles[ frame ].paint( g, left, y );
                }
                left += sheet.width;
            }
        } else {
            g.setColor( 0xFFFFFF );
            g.setFont( phoneFont( font ) );
            g.drawString( text, left, y, Graphics.LEFT | Graphics.TOP );
        }
        g.setColor( colour );
        g.setClip( clipX, clipY, clipW, clipH );
    }

    /**
     * The last digits digits of value, padded with zeros, placed as drawText places text.
     */
    public static void drawNumber( Graphics g, int value, int digits, int font, int x, int y, int anchor ) {
        StringBuffer text = new StringBuffer();
        for( int i = 0; i < digits; i++ ) {
            text.insert( 0, (char)( '0' + value % 10 ) );
            value /= 10;
        }
        drawText( g, text.toString(), font, x, y, anchor );
    }

    public static int fontHeight( int font ) {
        return fonts != null ? fonts[ font ].height : phoneFont( font ).getHeight();
    }

    public static int charWidth( int font ) {
        return fonts != null ? fonts[ font ].width : phoneFont( font ).charWidth( '0' );
    }

    private static int textWidth( String text, int font ) {
        return fonts != null ? text.length() * fonts[ font ].width : phoneFont( font ).stringWidth( text );
    }

    private static Font phoneFont( int font ) {
        return Font.getFont( Font.FACE_SYSTEM, font == 1 ? Font.STYLE_BOLD : Font.STYLE_PLAIN, Font.SIZE_SMALL );
    }

    public static void setFonts( SpriteSheet[] sheets ) {
        fonts = sheets;
    }

    /**
     * Loads the two font sheets by name; they are set only when both load.
     */
    public static void setFontFiles( String name0, String name1 ) {
        try {
            setFonts( new SpriteSheet[] { new SpriteSheet( name0 ), new SpriteSheet( name1 ) } );
        } catch( Exception e ) {
        }
    }
}
