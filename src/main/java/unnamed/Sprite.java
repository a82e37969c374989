/*
 * Holds one image and an anchor offset, and draws the image shifted by that offset. Frames are cut
 * from a source image by building an ARGB copy of the chosen area in which pixels that show the
 * background get alpha 0; a transform can then be applied. setAnchor and setAnchorArea set offsetX
 * and offsetY, and paint and paintRegion add these to every draw position.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Sprite {

	/**
	 * Size of image after any clipping and transform.
	 */
	public int width;
	public int height;
	public int offsetX;
	public int offsetY;
	public Image image;

	  public Sprite(String file) {
    image = loadImage(file);
    this.width = image.getWidth();
    this.height = image.getHeight();
  }

    /**
     * Returns null when Image.createImage throws, because every Throwable is caught.
     */
    private static Image loadImage(String file) {
    Image image = null;

    try {
      image = Image.createImage(file);
    } catch (Throwable error){}

    return image;
  }


	public Sprite(Sprite src, int x, int y, int width, int height) {
		this(src.image, x, y, width, height, 0);
	}

	public Sprite(Image src, int x, int y, int width, int height) {
		this(src, x, y, width, height, 0);
	}

	/**
	 * Cuts a width x height frame at (x, y), clipped to the source edges. A 64-pixel source with x
	 * = 48 and width = 32 gives a 16-pixel frame. A frame of zero width or height leaves image
	 * null. A non-zero flip is a transform of javax.microedition.lcdui.game.Sprite, such as 2 for a
	 * mirror.
	 */
	private Sprite(Image src, int x, int y, int width, int height, int flip) {
		int w = src.getWidth();
		int h = src.getHeight();

				int frame_wid = width;
				int frame_hig = height;

		if(width + x > w) frame_wid = w - x;
				if((height + y) > h) frame_hig = h - y;

		if(frame_wid == 0 || frame_hig == 0) {
			this.width = frame_wid;
			this.height = frame_hig;
		} else {
			this.image = Image.createRGBImage(getMaskedPixels(src, x, y, frame_wid, frame_hig),
				frame_wid, frame_hig, true);
			// The transform runs on the frame after masking. Width and height are read back
			// afterwards because a 90-degree turn swaps them.
			if(flip != 0) this.image = Image.createImage(this.image, 0, 0, frame_wid, frame_hig, flip);
		this.width = this.image.getWidth();
			this.height = this.image.getHeight();
		}
	}

	public Sprite(Sprite src, int x, int y, int width, int height, int transform) {
		this(src.image, x, y, width, height, transform);
	}

		public final void setAnchor(int anchorHori, int anchorVert) {
		setAnchorArea(anchorHori, anchorVert, width, height, 0, 0);
	}

		/**
		 * Each offset is where the image's top-left corner lands relative to the draw point. With
		 * width 30, HCENTER and a horizontal offset of 0, offsetX is -15, so paint at x 100 draws
		 * from x 85. A horizontal anchor other than LEFT, HCENTER or RIGHT leaves offsetX
		 * unchanged, and an unmatched vertical anchor leaves offsetY unchanged.
		 */
		public final void setAnchorArea(int anchorHori,int anchorVert,int anchorAreaWdth, int anchorAreaHgt, int anchorHoriOffset, int anchorVertOffset) {

				switch(anchorHori) {
			case Graphics.LEFT:
				this.offsetX = anchorHoriOffset - 0;
				break;
			case Graphics.HCENTER:
				this.offsetX = anchorHoriOffset - (anchorAreaWdth >> 1);
				break;
			case Graphics.RIGHT:
				this.offsetX = anchorHoriOffset - anchorAreaWdth;
				break;
			default:
				break;
		}

				switch(anchorVert) {
			case Graphics.TOP:
				this.offsetY = anchorVertOffset - 0;
				break;
			case Graphics.VCENTER:
				this.offsetY = anchorVertOffset - (anchorAreaHgt >> 1);
				break;
			case Graphics.BOTTOM:
				this.offsetY = anchorVertOffset - anchorAreaHgt;
				break;
			default:
				return;
		}
	}

	

	public final void paint(Graphics g, int x, int y) {
		g.drawImage(this.image, x + this.offsetX, y + this.offsetY, Graphics.LEFT | Graphics.TOP);
	}

		/**
		 * A request for the whole image goes through paint. Otherwise the destination moves by
		 * srcX and srcY, so the part lands where it sits in the full sprite: with srcX 10 it is
		 * drawn 10 pixels right of the anchored left edge.
		 */
		public final void paintRegion(Graphics g, int x, int y, int srcX, int srcY, int srcWidth, int srcHeight) {
					if(srcX == 0 && srcY == 0 && srcWidth == width && srcHeight == height) {
				paint(g, x, y);
				return;
			}

			g.drawRegion(this.image, srcX, srcY, srcWidth, srcHeight, 0,
					x + offsetX + srcX, y + offsetY + srcY, Graphics.LEFT | Graphics.TOP);
		}
	

	private static int[] getMaskedPixels(Image src, int x, int y, int width, int height) {
		return buildMask(src, x, y, width, height);
	}

	/**
	 * Draws the area onto a black fill and then onto a white fill of a mutable image. A pixel
	 * whose RGB is 0x000000 over black and 0xFFFFFF over white let both backgrounds through, and
	 * it is marked by setting its black entry to 0.
	 */
	private static int[] buildMask(Image src, int x, int y, int width, int height) {
		int black[] = new int[width * height];
		int white[] = new int[width * height];

		Image mask = Image.createImage(width, height);
		Graphics g = mask.getGraphics();
	
		g.setColor(0);
		g.fillRect(0, 0, width, height);
		g.drawImage(src, -x, -y, Graphics.LEFT | Graphics.TOP);
		mask.getRGB(black, 0, width, 0, 0, width, height);
	
		g.setColor(0xFFFFFF);
		g.fillRect(0, 0, width, height);
		g.drawImage(src, -x, -y, Graphics.LEFT | Graphics.TOP);
		mask.getRGB(white, 0, width, 0, 0, width, height);
	
		// pixels that stay black on black and white on white are transparent
		int bitsPerPixel = 24;
		for(int i = 0; i < black.length; i++) {
			if((black[i] & ((1 << bitsPerPixel) - 1)) == 0 && (white[i] & ((1 << bitsPerPixel) - 1)) == ((1 << bitsPerPixel) - 1)) {
				black[i] = 0;
			}
		}
	
		// The white array is reused for the source's own ARGB pixels of the area. Each entry whose
		// black value is 0 becomes 0, which createRGBImage with alpha processing draws as
		// transparent.
		src.getRGB(white, 0, width, x, y, width, height);
		for(int i = 0; i < black.length; i++) {
			if(black[i] == 0) {
				white[i] = 0;
			}
		}
		return white;
	}
}
