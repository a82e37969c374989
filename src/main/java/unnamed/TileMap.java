/*
 * Draws a wrapping tile map whose cells each hold a layer index, blending each cell with the
 * higher layers that touch it. loadMap reads the sheets, tiles and shadow entries and calls
 * buildBuffer, which renders every cell once into an off-screen image. setViewport then splits the
 * view into up to four parts where it wraps past the image edge, and paint blits those parts.
 * Rendering and tileAt share layerMask and firstLayer: clearLayers zeroes the masks from the
 * cell's own layer up, markNeighbours records which layer each of the eight neighbours lies in,
 * and paintLayers or tileAt reads the result.
 */
package unnamed;

import java.io.DataInputStream;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class TileMap extends Widget {
    /**
     * tileSize is the square tile edge in pixels, mapW and mapH count tiles, and tilePxW and
     * tilePxH are the map size in pixels. tileData is indexed [x][y].
     */
    public int tileSize, mapW, mapH, tilePxW, tilePxH;
    public SpriteSheet[] tileSets;
    public byte[][] tileData;
    public short[][] shadowData;
    public Image buffer;
    public Graphics bufferGraphics;
    public byte[] flags;
    /**
     * Each row is {enabled, image offset x, image offset y, clip width, clip height}. Row 0 is the
     * main part of the view, 1 the part wrapped in from the image's left, 2 the part wrapped in
     * from its top, and 3 the corner.
     */
    public int[][] edgeRects = new int[ 4 ][ 5 ];
    public int fillColor = -1;
    /**
     * There is one entry per tile sheet, so tile codes must stay below the sheet count. Bits 0 to
     * 3 mark the left, top, right and bottom neighbours, and bits 4 to 7 mark the top-left,
     * top-right, bottom-right and bottom-left ones.
     */
    public int[] layerMask;
    public byte firstLayer;
    /**
     * Indexed by the edge bits, this gives the corner bits that paintTile keeps for that edge
     * shape.
     */
    public static final int[] layerShift = { 0, 6, 12, 4, 9, 0, 8, 0, 3, 2, 0, 0, 1, 0, 0, 0 };

    private void buildBuffer( byte[][] data, int width, int height, int tileW, SpriteSheet[] tileSets ) {
        // remember width, height && matrix
        repaintNeeded = true;
        mapW = width;
        mapH = height;
        tilePxW = mapW * tileW;
        tilePxH = mapH * tileW;
        tileSize = tileW;
        tileData = data;

        // allocate layer mask
        this.tileSets = tileSets;
        layerMask = new int[ this.tileSets.length ];

        // create image buffer
        buffer = Image.createImage( tilePxW, tilePxH );
        bufferGraphics = buffer.getGraphics();

        // render tiles on buffer
        drawRegion( 0, 0, mapW, mapH, 0, 0, bufferGraphics );

        // release unnecessary or temporary data
        this.tileSets = null;
    }

    /**
     * After this, tileAt returns 0, because its exceptions are caught.
     */
    public final void release() {
        repaintNeeded = false;

        tileData = null;
        tileSets = null;
        shadowData = null;
        flags = null;
        layerMask = null;
        buffer = null;
    }

    public final void loadMap( String path ) throws Throwable {
        DataInputStream stream = null;
        // Any error while reading ends loading without a report and leaves the fields as far as
        // they had been assigned.
        try {
            stream = new DataInputStream( GameUtils.openResource( path ) );
            int dataMask = 7;
            int shadowFlag = 8;
            // A header byte with the high bit set selects 7-bit tile codes with shadow flag 128;
            // otherwise codes use 3 bits and the flag is 8. In the small format, a byte of 11 is
            // tile 3 with a shadow.
            int code = (byte)stream.read();

            if( code < 0 ) {
                dataMask = 127;
                shadowFlag = 128;
            }

            // Next come a sheet count byte, width and height as big-endian ints, and one UTF image
            // name per sheet.
            int totalSheets = stream.read();
            int mapW = stream.readInt();
            int mapH = stream.readInt();
            
            SpriteSheet[] tileSets = new SpriteSheet[ totalSheets ];
            String[] imageNames = new String[ totalSheets ];
            
            for( int i = 0; i < totalSheets; ++i ) {
                imageNames[ i ] = stream.readUTF();
                
                int link = -1;
                // A name already seen reuses that sheet, so each image is loaded once.
                for( int j = 0; j < i && link == -1; ++j ) {
                    if( imageNames[ i ].equals( imageNames[ j ] ) ) {
                        link = j;
                    }
                }
                if( link == -1 ) {
                    tileSets[ i ] = new SpriteSheet( imageNames[ i ] );
                } else {
                    tileSets[ i ] = tileSets[ link ];
                }
            }

            tileSize = tileSets[ 0 ].height;
            byte[][] data = new byte[ mapW ][ mapH ];
            Vector shadows = new Vector();
            
            // The file stores tiles row by row, while data is kept as [x][y]. A flagged tile is
            // followed by one shadow byte, which is read signed, shifted into 0 to 255 and stored
            // with its coordinates.
            for( int y = 0; y < mapH; ++y ) {
                for( int x = 0; x < mapW; ++x ) {
                    // read tile code and shadow flag
                    int dataCode = stream.read();
                    int tileCode = dataCode & dataMask;
                    boolean hasShadow = ( dataCode & shadowFlag ) == shadowFlag;
                    data[ x ][ y ] = (byte)tileCode;

                    if( hasShadow ) {
                        int shadowValue = stream.readByte();
                        if( shadowValue < 0 ) {
                            shadowValue += 256;
                        }
                        shadows.addElement( new short[] { (short)x, (short)y, (short)shadowValue } );
                    }
                }
            }
            
            // initialize layer mask, then draw tiles once
            buildBuffer( data, mapW, mapH, tileSize, tileSets );

            // copy shadow values
            shadowData = new short[ shadows.size() ][];
            shadows.copyInto( shadowData );
        } catch( Throwable exception ) {
        } finally {
            // the stream is closed when a read fails too
            try {
                stream.close();
            } catch( Throwable exception ) {
            }
        }
    }

    private void markNeighbours( int x, int y ) {
        // Neighbours wrap around the map edges: for x 0 on a 20-wide map, the left neighbour is
        // column 19.
        int left = ( x + mapW - 1 ) % mapW;
        int right = ( x + 1 ) % mapW;
        int top = ( y + mapH - 1 ) % mapH;
        int bottom = ( y + 1 ) % mapH;

        maskLayer( tileData[ left ][ y ], 0 );
        maskLayer( tileData[ x ][ top ], 1 );
        maskLayer( tileData[ right ][ y ], 2 );
        maskLayer( tileData[ x ][ bottom ], 3 );

        maskLayer( tileData[ left ][ top ], 4 );
        maskLayer( tileData[ right ][ top ], 5 );
        maskLayer( tileData[ right ][ bottom ], 6 );
        maskLayer( tileData[ left ][ bottom ], 7 );
    }

    private void drawRegion( int fromX, int fromY, int width, int height, int screenX, int screenY, Graphics g ) {
        // clear background on g
        int offsetX = screenX;
        if( fillColor != -1 ) {
            int heightPx = ( height - fromY + 1 ) * tileSize;
            int widthPx = ( width - fromX + 1 ) * tileSize;
            
            g.setColor( fillColor );
            g.fillRect( screenX, screenY, widthPx, heightPx );
        }

        for( int x = fromX; x <= width; ++x ) {
            // A double modulo maps negative indices into range, so -1 on a 20-wide map gives 19.
            int tileX = ( ( x % mapW ) + mapW ) % mapW ;

            int dstY = screenY;
            byte[] column = tileData[ tileX ];
            for( int y = fromY; y <= height; ++y ) {
                int tileY = ( ( y % mapH ) + mapH ) % mapH;

                // remember tile + nearby tiles data
                clearLayers( column[ tileY ] );
                markNeighbours( tileX, tileY );
                
                // paint layer values with current parameters
                paintLayers( g, offsetX, dstY );
                
                // translate row
                dstY += tileSize;
            }
            
            // translate column
            offsetX += tileSize;
        }
    }

    public final void setViewport( int x, int y, int width, int height ) {
        // normalize coordinates
        int viewX = ( ( x % tilePxW ) + tilePxW ) % tilePxW;
        int viewY = ( ( y % tilePxH ) + tilePxH ) % tilePxH;
        super.width = width;
        super.height = height;

        edgeRects[ 0 ][ 0 ] = 1;
        edgeRects[ 0 ][ 1 ] = -viewX;
        edgeRects[ 0 ][ 2 ] = -viewY;
        edgeRects[ 0 ][ 3 ] = width;
        edgeRects[ 0 ][ 4 ] = height;

        // split the view where it wraps horizontally
        if( viewX + width > tilePxW ) {
            edgeRects[ 0 ][ 3 ] = tilePxW - viewX;

            edgeRects[ 1 ][ 0 ] = 1;
            edgeRects[ 1 ][ 1 ] = 0;
            edgeRects[ 1 ][ 2 ] = -viewY;
            edgeRects[ 1 ][ 3 ] = width - edgeRects[ 0 ][ 3 ];
            edgeRects[ 1 ][ 4 ] = height;
        } else {
            edgeRects[ 1 ][ 0 ] = 0;
        }

        // split the view where it wraps vertically
        if( viewY + height > tilePxH ) {
            // When both wraps occur, part 1 is also cut at the image's bottom, and part 3 takes
            // the leftover corner from the image's top-left.
            edgeRects[ 0 ][ 4 ] = tilePxH - viewY;
            edgeRects[ 1 ][ 4 ] = tilePxH - viewY;
            
            edgeRects[ 2 ][ 0 ] = 1;
            edgeRects[ 2 ][ 1 ] = -viewX;
            edgeRects[ 2 ][ 2 ] = 0;
            edgeRects[ 2 ][ 3 ] = edgeRects[ 0 ][ 3 ];
            edgeRects[ 2 ][ 4 ] = height - edgeRects[ 0 ][ 4 ];
        } else {
            edgeRects[ 2 ][ 0 ] = 0;
        }

        if( ( viewX + width > tilePxW ) && ( viewY + height > tilePxH ) ) {
            edgeRects[ 3 ][ 0 ] = 1;
            edgeRects[ 3 ][ 1 ] = 0;
            edgeRects[ 3 ][ 2 ] = 0;
            edgeRects[ 3 ][ 3 ] = edgeRects[ 1 ][ 3 ];
            edgeRects[ 3 ][ 4 ] = edgeRects[ 2 ][ 4 ];
        } else {
            edgeRects[ 3 ][ 0 ] = 0;
        }

        repaintNeeded = true;
    }

    public final void paint( Graphics g ) {
        // remember clip
        int x1 = g.getClipX();
        int y1 = g.getClipY();
        int x2 = g.getClipWidth();
        int y2 = g.getClipHeight();

        // draw each visible part of the wrapped buffer
        int offsetX, offsetY, width,
            height;
        for( int i = 0; i < 4; ++i ) {
            int[] rect = edgeRects[ i ];
            if( rect[ 0 ] != 0 ) {
                offsetX = 0;
                offsetY = 0;

                // sum rect dimensions from main viewport
                if( i == 1 || i == 3 ) {
                    offsetX = edgeRects[ 0 ][ 3 ];
                }
                if( i == 2 || i == 3 ) {
                    offsetY = edgeRects[ 0 ][ 4 ];
                }
                width = rect[ 3 ];
                height = rect[ 4 ];

                // clip + draw buffer
                g.setClip( offsetX, offsetY, width, height );
                g.drawImage( buffer, offsetX + rect[ 1 ], offsetY + rect[ 2 ], Graphics.LEFT | Graphics.TOP );
            }
        }

        // restore clip
        g.setClip( x1, y1, x2, y2 );
    }

    public final void setWalkable( boolean[] map ) {
        int flagCount = map.length;
        flags = new byte[ flagCount ];
        for( int i = 0; i < flagCount; ++i ) {
            if( !map[ i ] ) {
                flags[ i ] = -1;
            }
        }
    }

    public final int tileAt( int x, int y ) {
        int result = 0;

        // normalize coordinates
        if( x < 0 ) {
            x = tilePxW + x;
        } else if( x >= tilePxW ) {
            x -= tilePxW;
        }

        if( y < 0 ) {
            y = tilePxH + y;
        } else if( y >= tilePxH ) {
            y -= tilePxH;
        }

        x /= tileSize;
        y /= tileSize;

        try {
            // compute layer masks for the tile
            clearLayers( tileData[ x % mapW ][ y % mapH ] );
            markNeighbours( x, y );

            // combine masks of walkable layers
            int[] mask = layerMask;
            for( int i = 0; i < mask.length; ++i ) {
                if( flags[ i ] > -1 ) {
                    result |= mask[ i ];
                }
            }
        } catch( Throwable exception ) {
        }
        
        return result;
    }

    private void clearLayers( byte from ) {
        firstLayer = from;
        // Only layers from the cell's own layer up are cleared, because painting starts there.
        for( int i = firstLayer; i < layerMask.length; ++i ) {
            layerMask[ i ] = 0;
        }
    }

    private void maskLayer( int tileCode, int value ) {
        // Sets the direction bit in the neighbour's layer and clears it in each higher layer, so a
        // direction is blended only by the layer that neighbour belongs to.
        int mask = ~( 1 << value );
        
        layerMask[ tileCode ] |= ~mask;
        for( int i = tileCode + 1; i < layerMask.length; ++i ) {
            layerMask[ i ] &= mask;
        }
    }

    private void paintLayers( Graphics g, int dstX, int dstY ) {
        byte layer = firstLayer;
        // Layer 0 is skipped when a fill colour is set, because drawRegion has already filled the
        // background.
        if( fillColor != -1 && layer == 0 ) {
            ++layer;
        }
        for( int i = layer; i < layerMask.length; ++i ) {
            int tileCodeMask = layerMask[ i ];
            // Bits 0 to 3 select the edge frame and bits 4 to 7 the corners. At the cell's own
            // layer both are zeroed so the plain base tile is drawn, and higher layers with no
            // bits are skipped. For example, left and top neighbours in layer 2 give mask 3, which
            // draws frame 3.
            int rotMask = ( tileCodeMask & 0xF0 ) >> 4;

            if( i == firstLayer ) {
                rotMask = 0;
                tileCodeMask = 0;
            } else {
                if( tileCodeMask == 0 ) {
                    continue;
                }
            }
            paintTile( g, dstX, dstY, tileCodeMask & 0xF, rotMask, i );
        }
    }

    private void paintTile( Graphics g, int x, int y, int tileCode, int rotation, int sheetIndex ) {
        // Frame 0 is the base tile, frames 1 to 15 are edge shapes, and 16 plus the corner bits is
        // the corner overlay, which is painted before the edge frame.
        SpriteSheet sheet = tileSets[ sheetIndex ];

        // draw corners
        if( rotation != 0 || tileCode != 0 ) {
            // keep only the corners allowed by the tile shape
            if( tileCode != 0 ) {
                rotation &= layerShift[ tileCode ];
            }

            // draw corner overlay
            if( rotation != 0 ) {
                sheet.frame = 16 + rotation;
                sheet.paintFrame( g, x, y );
            }

            if( tileCode != 0 ) {
                // draw tile
                sheet.frame = tileCode;
                sheet.paintFrame( g, x, y );
            }
        } else {
            // draw base tile
            sheet.frame = 0;
            sheet.paintFrame( g, x, y );
        }
    }

}
