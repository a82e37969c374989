/*
 * Builds a set of tile sprites from a binary layout resource at "/" + path and one shared image at
 * "/" + path + ".png". parse reads column and row counts, the frame width and height, and for each
 * tile a source rectangle and offset, cutting tiles from the shared image or, when that image
 * failed to load, loading one image per tile. setAnchor then places every tile within the common
 * frame, and paintFrame draws the tile picked by frame.
 */
package unnamed;

import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;

public final class SpriteSheet extends Widget {

    public Sprite[] tiles;
    public int columns;
    public int rows;
    public int frame;
    public int[][] tileOffsets;

    public SpriteSheet(String path) {
        this(path, new StringBuffer().append("/").append(path).toString(), new StringBuffer().append("/").append(path).append(".png").toString());
    }

    private SpriteSheet(String path, String configPath, String imagePath) {
        Sprite sheet = null;
        try {
            // A missing or unreadable image leaves sheet null, which makes parse load each tile
            // from its own file.
            sheet = new Sprite(imagePath);
        } catch(Exception ignored) {

        }

        this.parse(path, configPath, sheet);
    }

    private void parse(String path, String configPath, Sprite sharedSheet) {
        int index;
        DataInputStream stream = null;
        try {
            // Layout: column and row bytes, frame width and height bytes, then per tile two shorts
            // for the source position and four bytes for size and x and y offset.
            stream = new DataInputStream(GameUtils.openResource(configPath));
            this.columns = stream.read();
            this.rows = stream.read();
            index = this.columns * this.rows;
            this.tiles = new Sprite[index];
            this.tileOffsets = new int[index][2];
            this.width = stream.read();
            this.height = stream.read();
            index = 0;
            int row = 0;
            while(row < this.rows) {
                int column = 0;
                while(column < this.columns) {
                    short srcX = stream.readShort();
                    short srcY = stream.readShort();
                    int tileWidth = stream.read();
                    int tileHeight = stream.read();
                    this.tileOffsets[index][0] = stream.read();
                    this.tileOffsets[index][1] = stream.read();
                    // A negative x refers back to an earlier tile, reused with a transform
                    if(srcX < 0) {
                        // srcX -1 points at tile 0 and -3 at tile 2; the earlier tile must already
                        // be built.
                        int source = -(srcX + 1);
                        this.tiles[index] = new Sprite(this.tiles[source], 0, 0, this.tiles[source].width, this.tiles[source].height, srcY);
                    } else if(tileWidth != 0) {
                        if(sharedSheet != null) {
                            this.tiles[index] = new Sprite(sharedSheet, srcX, srcY, tileWidth, tileHeight);
                        } else {
                            this.tiles[index] = new Sprite(new StringBuffer().append("/").append(path).append(index).append(".png").toString());
                        }
                    }

                    ++column;
                    ++index;
                }

                ++row;
            }
        } catch(Throwable ignored) {

        } finally {
            // the stream is closed when a read fails too
            try {
                stream.close();
            } catch(Throwable ignored) {
            }
        }

        this.setAnchor(4, 16);
    }

    public void setAnchor(int anchorH, int anchorV) {
        // Walks the tiles from last to first and skips null ones, so blank tiles get no anchor.
        int index = this.tiles.length;
        while(true) {
            --index;
            if(index >= 0) {
                if(this.tiles[index] != null) {
                    this.tiles[index].setAnchorArea(anchorH, anchorV, this.width, this.height, this.tileOffsets[index][0], this.tileOffsets[index][1]);
                }

                continue;
            }

            break;
        }
    }

    /**
     * frame must index a tile that was built; a null tile is not skipped here.
     */
    public void paintFrame(Graphics graphics, int posX, int posY) {
        this.tiles[this.frame].paint(graphics, posX, posY);
    }

}
