/*
 * Decodes a level table of {x, y, type} rows into static fields here and into RaceGame's path
 * arrays, scaling some values by RaceGame.trackMap.tileSize. loadLevel calls resetLevel, then
 * sorts each row by type into temporary tables, and after the scan copies those tables into arrays
 * of exact size. Rows of types 100-199 are grouped into segments of consecutive indices, and each
 * row is paired with the 0-99 row whose type equals its index. Start rows 205, 207 and 209 must
 * come before their end rows, because the end rows read what the start rows stored.
 */
package unnamed;

import java.util.Enumeration;
import java.util.Vector;

/**
 * Static level state filled by loadLevel. Each row of the level data is {x, y, type}.
 */
public final class LevelData {
	
	/**
	 * Four identical copies of the x values of the 0-99 rows, indexed by type; tileFlags holds
	 * their y values in the same way.
	 */
	public static short tileFrames[][] = new short[4][];
	public static short tileFlags[][] = new short[4][];
 	
	   /**
	    * First tile index (type minus 100) of each segment, in ascending order.
	    */
	   public static short rowIndices[];
      
	/**
	 * For each segment, [0] holds each row's own x and [1] the x of its paired 0-99 row;
	 * segmentTiles holds the y values in the same way.
	 */
	public static short segmentSprites[][][];
	public static short segmentTiles[][][];

	   
	/**
	 * resetLevel recomputes these from tileSize, so -160 matches only a tileSize of 16.
	 */
	public static int spawnX = -160;
	public static int spawnY = -160;
	
	public static int regionX = 0;
	public static int regionY = 0;
	public static int regionWidth = 0;
	public static int regionHeight = 0;
	
	public static int rectX = 0;
	public static int rectY = 0;
	public static int rectWidth = 0;
	public static int rectHeight = 0;
      
	public static short targetX = -10;
	public static short lastY = -10;
	public static short stepX = 1;
	public static short lastX = -10;
	public static short targetY = -10;
	public static short jumpLength = 13;
	
	/**
	 * Indexed by type minus 200 and filled by rows 200-203, in tile units.
	 */
	public static short offsetsX[] = {0, 0, 0, 0};
	public static short offsetsY[] = {0, 0, 0, 0};
	public static short laps = 8;
	public static boolean ready = true;
	public static short maxHealth = 50;
	public static short mode = 0;
	/**
	 * Unscaled x and y of the 220-229 rows, in table order.
	 */
	public static short pointX[];
	public static short pointY[];

	/**
	 * Restores defaults before decoding. spawnX and spawnY start ten tileSize steps to the
	 * negative side.
	 */
	private static void resetLevel() {
		// Only these fields are reset; the regions, rectangles, offsets, laps, maxHealth and mode
		// keep their current values unless the new table sets them.
		int div = RaceGame.trackMap.tileSize;
		spawnX = -10 * div;
		spawnY = -10 * div;
      
		targetX = -10;
		lastY = -10;
		stepX = 1;
		lastX = -10;
		targetY = -10;
		ready = true;
	}
         
	public static void loadLevel(short [][]levelData){ 
			
		resetLevel();

		// Start corners of the two rectangles, held until the matching end row arrives. They are 0
		// on each call, so an end row with no start row measures from the origin.
		short levelLoadTilesLeft = 0, levelLoadTilesUp = 0;
		short dropoff = 0, dropoffTwin = 0;
			
		Vector tileEntries = new Vector();
		Vector V_itemsX = new Vector();
		
		// Presized to 100 so that setElementAt can put a 100-199 row at slot type minus 100, in
		// any order; unused slots stay null.
		tileEntries.setSize(100);
		
		// Room for at most 40 rows of types 230-237.
		int tmpX[] = new int[40];
		int tmpY[] = new int[40];
		int tmpI[] = new int[40];
		
		int counterItems = 0;
		
		// tempTable1 and tempTable2 keep the x and y of each 0-99 row at its type; tempTable3
		// collects at most 16 segment starts.
		short tempTable1[] = new short[100];
		short tempTable2[] = new short[100];
		short tempTable3[] = new short[16];
		
		int offset1 = 0, offset2 = 0;
		
		for(int i = 0; i < levelData.length; i++) {
			
			short x = levelData[i][0];			// X coordinate
			short y = levelData[i][1];			// Y coordinate
			short t = levelData[i][2];			// entry type

			int div = RaceGame.trackMap.tileSize;
			
			if(t < 100) {			// TILES 0 - 99
				tempTable1[t] = x;
				tempTable2[t] = y;
				// Only types 0 to offset1 - 1 survive the copy below, since offset1 counts the
				// rows rather than tracking the highest type.
				offset1++;
			} else
			if(t < 200) {			// TILES 100 - 199
				tileEntries.setElementAt(levelData[i], t - 100);
				offset2++;
			} else
			if(t >= 220 && t < 230) {			// ITEMS 220 - 229
				V_itemsX.addElement(levelData[i]);
			} else
			if((t >= 230) && (t < 238)) { 		// ITEMS SHEET 230 - 237
				
				// Scaled to pixels, unlike the 220-229 points.
				tmpX[counterItems] = x * div;
				tmpY[counterItems] = y * div;
				tmpI[counterItems++] = t - 230;
				
			} else
			switch(t) {
				case 200:
				case 201:			// FIRE ANIMATION
				case 202:
				case 203:
					offsetsX[t - 200] = x;
					offsetsY[t - 200] = y;
				break;
				case 204:
					spawnX = x * div;
					spawnY = y * div;
				break;
				case 205: // FIRST RECTANGLE (START)
					levelLoadTilesUp = x;
					levelLoadTilesLeft = y;
				break;								
				case 206: // FIRST RECTANGLE (END)
					// regionWidth and regionHeight hold the size, not the far corner. Start (2, 3),
					// end (10, 7) and tileSize 8 give regionX 16, regionY 24, regionWidth 64,
					// regionHeight 32.
					regionX = levelLoadTilesUp * div;
					regionY = levelLoadTilesLeft * div;
					regionWidth = (x - levelLoadTilesUp) * div;
					regionHeight = (y - levelLoadTilesLeft) * div;				
				break;
				case 207: // SECOND RECTANGLE (START)
					dropoff = x;
					dropoffTwin = y;
				break;
				case 208: // SECOND RECTANGLE (END)
					rectX = dropoff * div;
					rectY = dropoffTwin * div;
					rectWidth = (x - dropoff) * div;
					rectHeight = (y - dropoffTwin) * div;
				break;				
				case 209:
					// Must come before the 210 row, whose stepX is measured from this lastY.
					lastY = y;
				break;
				case 210:
					lastX = x;
					// With lastY 4 and y 9, stepX becomes 5.
					stepX = (short)(y - lastY);
				break;
				case 211:
					targetX = x;
					targetY = y;
				break;
			}
		}
		
		// Exact-size copies replace RaceGame's path arrays on each load.
		RaceGame.pathX = new int[counterItems];
		System.arraycopy(tmpX, 0, RaceGame.pathX, 0, counterItems);
		
		RaceGame.pathY = new int[counterItems];
		System.arraycopy(tmpY, 0, RaceGame.pathY, 0, counterItems);
		
		RaceGame.itemTypes = new int[counterItems];
		System.arraycopy(tmpI, 0, RaceGame.itemTypes, 0, counterItems);
		
		
		pointX		= new short[V_itemsX.size()];
		pointY		= new short[V_itemsX.size()];

		int n = 0;
		Enumeration e = V_itemsX.elements();
		short elements[];
		while(e.hasMoreElements()) {
			elements = (short[])e.nextElement();
			pointX[n]		= elements[0];
			pointY[n++]		= elements[1];
		}

		/* COPY THE TILE TABLES */
		for(int i = 0; i < 4; i++) {
			tileFrames[i] = new short[offset1];
			tileFlags[i] = new short[offset1];
		}
			
		for(int i = 0; i < 4; i++) {
			System.arraycopy(tempTable1, 0, tileFrames[i], 0, offset1);
			System.arraycopy(tempTable2, 0, tileFlags[i], 0, offset1);
		}
				
		// Sized by the number of 100-199 rows read.
		short buffer1D[][] = new short[offset2][];
		
		int l = 0;
		int segmentCount = 0;
		// Starting at -2 makes index 0 count as a new segment, since -2 is not 0 - 1.
		short indexTemp = -2;
		// Collects the 100-199 rows in index order, skipping unused slots. It records the first
		// index of each run of consecutive indices in rowIndices, and at most 16 runs fit.
		for(int z = 0; z < tileEntries.size();) {
			do {
				buffer1D[l] = (short [])tileEntries.elementAt(z++);
				
				if(buffer1D[l] != null) {
					// The row is the caller's own array, so this also rewrites its type inside
					// levelData.
					buffer1D[l][2] -= 100;
				}	
				
			} while(z < tileEntries.size() && buffer1D[l] == null);
		
			// Reached only when every remaining slot is empty.
			if(buffer1D[l] == null) break;

			// a gap in the indices starts a new segment
			if(indexTemp != (buffer1D[l][2] - 1)) {
				// Indices 3, 4, 5, 9, 10 give rowIndices {3, 9}.
				tempTable3[segmentCount] = buffer1D[l][2];
				segmentCount += 1;
			}
		
			indexTemp = buffer1D[l][2];
				
			if(++l == buffer1D.length) break;		
		}
				
		rowIndices = new short[segmentCount];
		System.arraycopy(tempTable3, 0, rowIndices, 0, segmentCount);

		segmentSprites     = new short[segmentCount][][];
		segmentTiles = new short[segmentCount][][];
		
		// Walks buffer1D again from the start, using the same gap test to find where each segment
		// ends; l ends one past the segment and L holds its length. Over 3, 4, 5, 9, 10, the first
		// pass stops with l 3 and L 3, the second with l 5 and L 2.
		for(int i = (byte)(l = 0); i < segmentCount; i++) {
			segmentSprites[i]    = new short[2][];
			segmentTiles[i]    = new short[2][];

			byte L = 1;
			
			for(l++; l < buffer1D.length && buffer1D[l][2] == buffer1D[l - 1][2] + 1;
				l++, L++);			

			segmentSprites[i][0]       = new short[L];
			segmentTiles[i][0]       = new short[L];
		
			segmentSprites[i][1]       = new short[L];
			segmentTiles[i][1]       = new short[L];
			
			for(int j = 0; j < L; j++) {
				segmentSprites[i][0][j]  = buffer1D[l - L + j][0];
				segmentTiles[i][0][j]  = buffer1D[l - L + j][1];
				
				// Reads the 0-99 row whose type equals this index, so the index must be below
				// offset1.
				segmentSprites[i][1][j]  = tileFrames[0][buffer1D[l - L + j][2]];
				segmentTiles[i][1][j]  = tileFlags[0][buffer1D[l - L + j][2]];
			}
		} 
			
	}
}
