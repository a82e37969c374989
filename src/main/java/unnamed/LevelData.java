package unnamed;

import java.util.Enumeration;
import java.util.Vector;

/**
 * Static level state filled by readAndDecodeLevel. Each row of the level data is {x, y, type}.
 */
public final class LevelData {
	
	public static short tiles[][] = new short[4][];
	public static short tiles_flip[][] = new short[4][];
 	
	   public static short idx[];
      
	public static short tilesetSegments[][][];
	public static short tilesetSegmentTiles[][][];

	   
	public static int leftMost = -160;
	public static int upMost = -160;
	
	public static int minX = 0;
	public static int minY = 0;
	public static int maxX = 0;
	public static int maxY = 0;
	
	public static int leftMostOffs = 0;
	public static int upMostOffs = 0;
	public static int maxXOffs = 0;
	public static int maxYOffs = 0;
      
	public static short startY = -10;
	public static short endY = -10;
	public static short dx = 1;
	public static short nextX = -10;
	public static short nextY = -10;
	public static short flameRate = 13;
	
	public static short flameFramesX[] = {0, 0, 0, 0};
	public static short flameFramesY[] = {0, 0, 0, 0};
	public static short tilesSizeX = 8;
	public static boolean inGame = true;
	public static short healthMax = 50;
	public static short flameMode = 0;
	public static short itemsX[];
	public static short itemsY[];

	/**
	 * Restores defaults before decoding. leftMost and upMost start ten tileCols steps to the
	 * negative side.
	 */
	private static void resetLevel() {
		int div = RaceGame.trackMap.tileCols;
		leftMost = -10 * div;
		upMost = -10 * div;
      
		startY = -10;
		endY = -10;
		dx = 1;
		nextX = -10;
		nextY = -10;
		inGame = true;
	}
         
	/**
	 * Rows may come in any order, except that 206 needs an earlier 205, 208 an earlier 207 and 210
	 * an earlier 209. Rows of type 100 to 199 are kept by reference and have their type lowered by
	 * 100 in place, so the same array cannot be decoded twice.
	 */
	public static void readAndDecodeLevel(short [][]levelData){ 
			
		resetLevel();

		short levelLoadTilesLeft = 0, levelLoadTilesUp = 0;
		short dropoff = 0, dropoffTwin = 0;
			
		Vector tileEntries = new Vector();
		Vector V_itemsX = new Vector();
		
		tileEntries.setSize(100);
		
		int tmpX[] = new int[40];
		int tmpY[] = new int[40];
		int tmpI[] = new int[40];
		
		int counterItems = 0;
		
		short tempTable1[] = new short[100];
		short tempTable2[] = new short[100];
		short tempTable3[] = new short[16];
		
		int offset1 = 0, offset2 = 0;
		
		for(int i = 0; i < levelData.length; i++) {
			
			short x = levelData[i][0];			// X coordinate
			short y = levelData[i][1];			// Y coordinate
			short t = levelData[i][2];			// entry type

			int div = RaceGame.trackMap.tileCols;
			
			// Tile types must run 0..n-1 without gaps. Only the first n slots are copied, n being
			// the count of such rows.
			if(t < 100) {			// TILES 0 - 99
				tempTable1[t] = x;
				tempTable2[t] = y;
				offset1++;
			} else
			if(t < 200) {			// TILES 100 - 199
				// Stored in slot t - 100. A later row with the same type replaces the earlier one.
				tileEntries.setElementAt(levelData[i], t - 100);
				offset2++;
			} else
			if(t >= 220 && t < 230) {			// ITEMS 220 - 229
				V_itemsX.addElement(levelData[i]);
			} else
			if((t >= 230) && (t < 238)) { 		// ITEMS SHEET 230 - 237
				
				// At most 40 such rows fit in the temporary arrays.
				tmpX[counterItems] = x * div;
				tmpY[counterItems] = y * div;
				tmpI[counterItems++] = t - 230;
				
			} else
			switch(t) {
				case 200:
				case 201:			// FIRE ANIMATION
				case 202:
				case 203:
					flameFramesX[t - 200] = x;
					flameFramesY[t - 200] = y;
				break;
				case 204:
					leftMost = x * div;
					upMost = y * div;
				break;
				case 205: // FIRST RECTANGLE (START)
					levelLoadTilesUp = x;
					levelLoadTilesLeft = y;
				break;								
				case 206: // FIRST RECTANGLE (END)
					// maxX and maxY hold the size, not the far corner. Start (2, 3), end (10, 7)
					// and tileCols 8 give minX 16, minY 24, maxX 64, maxY 32.
					minX = levelLoadTilesUp * div;
					minY = levelLoadTilesLeft * div;
					maxX = (x - levelLoadTilesUp) * div;
					maxY = (y - levelLoadTilesLeft) * div;				
				break;
				case 207: // SECOND RECTANGLE (START)
					dropoff = x;
					dropoffTwin = y;
				break;
				case 208: // SECOND RECTANGLE (END)
					leftMostOffs = dropoff * div;
					upMostOffs = dropoffTwin * div;
					maxXOffs = (x - dropoff) * div;
					maxYOffs = (y - dropoffTwin) * div;
				break;				
				case 209:
					endY = y;
				break;
				case 210:
					nextX = x;
					// With endY 4 and y 9, dx becomes 5.
					dx = (short)(y - endY);
				break;
				case 211:
					startY = x;
					nextY = y;
				break;
			}
		}
		
		RaceGame.itemsArrayX = new int[counterItems];
		System.arraycopy(tmpX, 0, RaceGame.itemsArrayX, 0, counterItems);
		
		RaceGame.itemsArrayY = new int[counterItems];
		System.arraycopy(tmpY, 0, RaceGame.itemsArrayY, 0, counterItems);
		
		RaceGame.item = new int[counterItems];
		System.arraycopy(tmpI, 0, RaceGame.item, 0, counterItems);
		
		
		itemsX		= new short[V_itemsX.size()];
		itemsY		= new short[V_itemsX.size()];

		int n = 0;
		Enumeration e = V_itemsX.elements();
		short elements[];
		while(e.hasMoreElements()) {
			elements = (short[])e.nextElement();
			itemsX[n]		= elements[0];
			itemsY[n++]		= elements[1];
		}

		/* COPY THE TILE TABLES */
		for(int i = 0; i < 4; i++) {
			tiles[i] = new short[offset1];
			tiles_flip[i] = new short[offset1];
		}
			
		// All four rows receive the same copy.
		for(int i = 0; i < 4; i++) {
			System.arraycopy(tempTable1, 0, tiles[i], 0, offset1);
			System.arraycopy(tempTable2, 0, tiles_flip[i], 0, offset1);
		}
				
		short buffer1D[][] = new short[offset2][];
		
		int l = 0;
		int segmentCount = 0;
		short indexTemp = -2;
		// Collects the 100-199 rows in index order, skipping unused slots. It records the first
		// index of each run of consecutive indices in idx, and at most 16 runs fit.
		for(int z = 0; z < tileEntries.size();) {
			do {
				buffer1D[l] = (short [])tileEntries.elementAt(z++);
				
				if(buffer1D[l] != null) {
					buffer1D[l][2] -= 100;
				}	
				
			} while(z < tileEntries.size() && buffer1D[l] == null);
		
			if(buffer1D[l] == null) break;

			// a gap in the indices starts a new segment
			if(indexTemp != (buffer1D[l][2] - 1)) {
				tempTable3[segmentCount] = buffer1D[l][2];
				segmentCount += 1;
			}
		
			indexTemp = buffer1D[l][2];
				
			if(++l == buffer1D.length) break;		
		}
				
		idx = new short[segmentCount];
		System.arraycopy(tempTable3, 0, idx, 0, segmentCount);

		tilesetSegments     = new short[segmentCount][][];
		tilesetSegmentTiles = new short[segmentCount][][];
		
		// l is reset to walk buffer1D again, one run per segment.
		for(int i = (byte)(l = 0); i < segmentCount; i++) {
			tilesetSegments[i]    = new short[2][];
			tilesetSegmentTiles[i]    = new short[2][];

			byte L = 1;
			
			// Extends the run while each index is one above the previous. L ends as its length and
			// l just past it. Indices 0, 1, 2, 5 give runs of 3 and 1.
			for(l++; l < buffer1D.length && buffer1D[l][2] == buffer1D[l - 1][2] + 1;
				l++, L++);			

			tilesetSegments[i][0]       = new short[L];
			tilesetSegmentTiles[i][0]       = new short[L];
		
			tilesetSegments[i][1]       = new short[L];
			tilesetSegmentTiles[i][1]       = new short[L];
			
			for(int j = 0; j < L; j++) {
				tilesetSegments[i][0][j]  = buffer1D[l - L + j][0];
				tilesetSegmentTiles[i][0][j]  = buffer1D[l - L + j][1];
				
				// The shifted index is also a tile type, so tile 100 + k needs a tile row k.
				tilesetSegments[i][1][j]  = tiles[0][buffer1D[l - L + j][2]];
				tilesetSegmentTiles[i][1][j]  = tiles_flip[0][buffer1D[l - L + j][2]];
			}
		} 
			
	}
}
