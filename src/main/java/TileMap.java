/*
 * Decodes tile graphics from the "/p" resource into a tile sheet image, loads per-level map and
 * collision-mask data, and scrolls a 128 by 176 view up the map one pixel per tick. The
 * constructor must run before loadLevel, and loadLevel before tick, paintScreen or isCollision.
 * backBuffer and columnBits form a 24-row ring of 8-pixel rows: drawTiles fills one ring row with
 * tile images and packed collision bits. paintScreen and isCollision read that ring through the
 * same animRow and animStep offset, so drawing and collision stay aligned.
 */
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class TileMap {
	/**
	 * Collision bits for the ring: 192 pixel rows by 16 cells, one byte per cell row, with the
	 * leftmost pixel in the high bit.
	 */
	private byte[][] columnBits = new byte[16 * 12][16];
	private byte[] tileIndexes = null;
	private byte[] tileData;
	private byte[] maskData = new byte[2240];
	/**
	 * Two bytes per cell, 16 cells per map row, so 2240 bytes hold 70 rows; a set sign bit in the
	 * second byte marks a cell that revealArea clears.
	 */
	private byte[] mapData = new byte[2240];

	final byte[] bitMasks = { (byte) 0x80, 0x40, 0x20, 0x10, 0x08, 0x04, 0x02,
			0x01 };

	private boolean cellBits[][] = new boolean[8][8];
	private boolean cellBuffer[][] = new boolean[8][8];

	public int cellCount;
	public byte direction;
	public int frameSteps;
	int lastDir;
	public int scale = 1;
	byte flags;
	public int moveCount = 0;
	public int stepCounter;
	public int mapHeight;
	public int mapPixelWidth;
	int tileHeight;
	int rowCount;
	short tileTypeCount;
	int tileCount;
	boolean paused = false;
	int phase = 0;
	boolean levelEnded = false;

	private int clipX, clipY;
	private int drawOffsetX, drawOffsetY;

	Image tileSheet;
	Image backBuffer = Image.createImage(128, 16 * 12);
	Graphics backGraphics = backBuffer.getGraphics();

	int visibleHeight, visibleWidth;
	public static int scrollX, scrollY;
	int loadedSlots;
	int slotIndex;
	int tileSize;

	/**
	 * Load graphic and data and create a manageable tiles image buffer.
	 */
	public TileMap() {
		try {
			InputStream is = getClass().getResourceAsStream("/p");

			// The tile loop below reads 16 bytes per tile: two bytes per pixel row, four 2-bit
			// pixels per byte, high bits first.
			byte bpp = (byte) is.read(); // Colours per palette
			byte palCount = (byte) is.read(); // Palette count
			int uniqueTileCount = is.read() + (is.read() << 8);
			// two bytes that are not used
			is.read();
			is.read();
			mapPixelWidth = is.read() + (is.read() << 8);
			mapHeight = is.read() + (is.read() << 8);

			int[][] palette = new int[palCount][bpp];
			for (int pal = 0; pal < palCount; pal++) {
				for (int col = 0; col < bpp; col++) {
					// Expands a 12-bit colour to 24-bit RGB by moving each nibble into the top of
					// its channel; for example 0x0F3A gives 0xF030A0.
					int c = is.read() + (is.read() << 8);
					int lowbyte = (c & 0xf) << 4;
					int hibyte = c >> 4;
					palette[pal][col] = (lowbyte) + ((hibyte & 0xf) << 12)
							+ (((hibyte >> 4) & 0xf) << 20);
				}
			}
			byte[] tileBits = new byte[uniqueTileCount << (bpp == 4 ? 4 : 5)];
			Playfield.readAll(is, tileBits);

			tileIndexes = new byte[uniqueTileCount];
			Playfield.readAll(is, tileIndexes);
			is.close();
			is = null;

			System.gc();

			int width, height;
			// Tiles sit 32 to a 256-pixel row; for example 40 tiles give a height of
			// ((40+31)/32)<<3 = 16, while 32 or fewer fit one 8-pixel row.
			if (uniqueTileCount < 33) {
				width = uniqueTileCount << 3;
				height = 8;
			} else {
				width = 256;
				height = ((uniqueTileCount + 31) / 32) << 3;
			}
			tileSheet = Image.createImage(width, height);

			int[][] tilePixels = new int[8][8];
			int[] tilePlanes = new int[2];
			Graphics g = tileSheet.getGraphics();
			for (int currentTile = 0; currentTile < uniqueTileCount; currentTile++) {
				int tileBitsIdx = currentTile << 4;
				int curx = (currentTile & 31) << 3;
				int cury = (currentTile / 32) << 3;
				for (int y = 0; y < 8; y++) {
					for (int n = 0; n < 2; n++) {
						tilePlanes[n] = (tileBits[tileBitsIdx]) & 0xff;
						++tileBitsIdx;
					}
					for (int n = 0; n < 4; n++) {
						tilePixels[y][n] = (tilePlanes[0] >> (6 - 2 * n)) & 3;
						tilePixels[y][4 + n] = (tilePlanes[1] >> (6 - 2 * n)) & 3;
					}
				}
				for (int y = 0; y < 8; y++) {
					for (int x = 0; x < 8; x++) {
						// Each tile picks its palette from tileIndexes, and pixels are painted one
						// at a time.
						g.setColor(palette[tileIndexes[currentTile]][tilePixels[y][x]]);
						g.fillRect(x + curx, y + cury, 1, 1);
					}
				}
			}

			tileBits = null;
			tileIndexes = null;

			System.gc();

			is = getClass().getResourceAsStream("/s");
			// The first byte counts collision shapes, each 8 bytes with one bit per pixel.
			tileTypeCount = (short) (is.read());
			tileData = new byte[tileTypeCount << 3];
			Playfield.readAll(is, tileData);
			is.close();
			is = null;
			System.gc();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public int collisionFlag(short x, short y) {
		return this.isCollision(x, y) ? 1 : 0;
	}

	public int getTileCode(int x, int y) {
		return mapData[((y + scrollY) / 8 * 16 + (x + scrollX) / 8) * 2];
	}

	public byte getTileAttr(short x, short y) {
		int mapX = x + scrollX;
		// Out-of-range points read as attribute 0; the y bound is checked before scrollY is added.
		if (mapX > 127 || mapX < 0 || y < 0 || y > 175) {
			return 0;
		}
		int mapY = y + scrollY;
		int offset = (mapY >> 3) * 16 * 2 + (mapX >> 3) * 2;
		return (byte) ((mapData[offset + 1] >> 4) & 7);
	}

	public void clearHook() {
	}

	public void revealArea(short x, short y) {
		int mapX = x + scrollX;
		int mapY = y + scrollY;
		// Flood fill: each marked cell is zeroed before recursing to its four neighbours 8 pixels
		// away, so a cell is never visited twice and the recursion ends at unmarked cells.
		if (mapX > 127 || mapX < 0 || mapY < 0 || mapY > 559) {
			return;
		}
		int row = mapY >> 3;
		int col = mapX >> 3;
		int offset = (row * 16 + col) * 2;
		if (mapData[offset + 1] < 0) {
			mapData[offset + 1] = mapData[offset] = 0;
			revealArea((short) (x + 8), y);
			revealArea((short) (x - 8), y);
			revealArea(x, (short) (y + 8));
			revealArea(x, (short) (y - 8));
			// Passes the cell's left edge and the pixel row just below it.
			Playfield.instance.openDecor(col << 3, (row + 1) << 3);
		}
	}

	public void scrollLeft() {
		if (scrollX > 0) {
			--scrollX;
			GameCanvas.scrolledX = 1;
		}
	}

	public void scrollRight() {
		// Moves only while scrollX is below zero; GameCanvas.scrolledX records the direction of
		// the shift.
		if (scrollX < 0) {
			++scrollX;
			GameCanvas.scrolledX = -1;
		}
	}

	/** Scrolls the map by one pixel and draws the next tiles into the back buffer. */
	public void tick() {
		if (levelEnded)
			return;

		// Once scrollY reaches 0 the level is over and later ticks return at once.
		if (--scrollY == 0) {
			levelEnded = true;
		}

		GameCanvas.scrolledY++;

		// animStep counts 7 down to 0 within one 8-pixel row; when it wraps, animRow moves up one
		// slot in the 24-slot ring, from 0 back to 23.
		if (animStep == 0) {
			animStep = 7;
			animRow = (animRow == 0) ? 23 : animRow - 1;
		} else {
			--animStep;
		}

		// Across one 8-tick cycle, steps 7 and 6 draw 3 cells and steps 5 to 1 draw 2, giving 16
		// cells, a full map row; step 0 moves to the next ring slot and map row.
		if (animStep == 0) {
			columnIndex = 0;
			if (rowIndex > 0) {
				rowIndex--;
			}
			animCol = (animCol == 0) ? 23 : animCol - 1;
			Playfield.instance.updateDecorWindow();
		} else {
			drawTiles((animStep > 5) ? 3 : 2);
		}
	}

	public void loadLevel(int i) {
		try {
			InputStream is = getClass().getResourceAsStream(
					"/" + String.valueOf(i) + ".map");
			Playfield.readAll(is, mapData);
			is.close();
			is = null;

			System.gc();

			is = getClass().getResourceAsStream(
					"/" + String.valueOf(i) + ".msk");
			Playfield.readAll(is, maskData);
			is.close();
			is = null;

			System.gc();
		} catch (Exception e) {
		}
		// The reset runs even if loading threw, since the exception is swallowed.
		levelEnded = false;
		scrollX = 0;
		// Starts at the bottom of the map; for example mapHeight 70 gives 560 - 176 = 384.
		scrollY = 8 * mapHeight - 176;
		rowIndex = mapHeight - 1;
		animCol = 23;
		// Pre-fills ring slots 23 down to 1 with the lowest map rows, 16 cells each, leaving slot
		// 0 for tick to fill.
		while (animCol > 0) {
			columnIndex = 0;
			drawTiles(16);
			rowIndex -= 1;
			animCol -= 1;
		}
		animRow = 2;
		columnIndex = 0;
		animStep = animCol = 0;
		Playfield.instance.updateDecorWindow();
	}

	private int columnIndex;
	private int rowIndex;
	private int animRow;
	private int animStep;
	private int animCol;

	private void drawTiles(int steps) {
		int mapDataIndex, px, py;
		// columnIndex persists between calls, so a row can be drawn in several chunks.
		mapDataIndex = (rowIndex * 16 + columnIndex) * 2;
		int curCy = animCol << 3;
		while (steps > 0) {
			px = columnIndex << 3;
			py = animCol << 3; // cell size == 8x8
			// The tile number is 11 bits: the low byte plus the low 3 bits of the second byte.
			int curType = (mapData[mapDataIndex] & 0xff)
					+ ((mapData[mapDataIndex + 1] & 7) << 8);
			int curtx = (curType & 31) << 3;
			int cury = (curType / 32) << 3;
			// The clip limits the offset sheet draw to the one 8x8 tile.
			backGraphics.setClip(px, py, 8, 8);
			backGraphics.drawImage(tileSheet, px - curtx, py - cury, 0);

			int curx = columnIndex;
			// The 9-bit mask index selects a collision shape; an index at or above tileTypeCount
			// gives an empty cell. Bits 1 to 3 of the second byte choose one of eight
			// orientations.
			int tileTypeIdx = (maskData[mapDataIndex] & 0xff)
					+ ((maskData[mapDataIndex + 1] & 1) << 8);
			int tileOffset = tileTypeIdx << 3;
			boolean isAvailable = tileTypeIdx < tileTypeCount;
			int maskCode = (maskData[mapDataIndex + 1] & 0xf) >> 1;
			byte cellByte;
			if (isAvailable) {
				for (int y = 0; y < 8; y++) {
					cellByte = tileData[tileOffset++];
					cellBits[y][0] = (cellByte & 0x80) != 0;
					cellBits[y][1] = (cellByte & 0x40) != 0;
					cellBits[y][2] = (cellByte & 0x20) != 0;
					cellBits[y][3] = (cellByte & 0x10) != 0;
					cellBits[y][4] = (cellByte & 0x08) != 0;
					cellBits[y][5] = (cellByte & 0x04) != 0;
					cellBits[y][6] = (cellByte & 0x02) != 0;
					cellBits[y][7] = (cellByte & 0x01) != 0;
				}
			} else {
				for (int y = 0; y < 8; y++) {
					cellBits[y][0] = false;
					cellBits[y][1] = false;
					cellBits[y][2] = false;
					cellBits[y][3] = false;
					cellBits[y][4] = false;
					cellBits[y][5] = false;
					cellBits[y][6] = false;
					cellBits[y][7] = false;
				}
			}

			// mirror / rotate the collision mask of the cell
			switch (maskCode) {
			case 0:
				for (int y = 0; y < 8; y++) {
					cellBuffer[y][0] = cellBits[y][0];
					cellBuffer[y][1] = cellBits[y][1];
					cellBuffer[y][2] = cellBits[y][2];
					cellBuffer[y][3] = cellBits[y][3];
					cellBuffer[y][4] = cellBits[y][4];
					cellBuffer[y][5] = cellBits[y][5];
					cellBuffer[y][6] = cellBits[y][6];
					cellBuffer[y][7] = cellBits[y][7];
				}
				break;

			case 1:
				for (int y = 0; y < 8; y++) {
					for (int x = 0; x < 8; x++) {
						cellBuffer[y][7 - x] = cellBits[y][x];
					}
				}
				break;

			case 2:
				for (int y = 0; y < 8; y++) {
					for (int x = 0; x < 8; x++) {
						cellBuffer[7 - y][x] = cellBits[y][x];
					}
				}
				break;

			case 3:
				for (int y = 0; y < 8; y++) {
					for (int x = 0; x < 8; x++) {
						cellBuffer[7 - y][7 - x] = cellBits[y][x];
					}
				}
				break;

			case 4:
				for (int y = 0; y < 8; y++) {
					for (int x = 0; x < 8; x++) {
						cellBuffer[y][7 - x] = cellBits[x][y];
					}
				}
				break;

			case 5:
				for (int y = 0; y < 8; y++) {
					for (int x = 0; x < 8; x++) {
						cellBuffer[y][x] = cellBits[x][y];
					}
				}
				break;

			case 6:
				for (int y = 0; y < 8; y++) {
					for (int x = 0; x < 8; x++) {
						cellBuffer[7 - y][7 - x] = cellBits[x][y];
					}
				}
				break;

			case 7:
				for (int y = 0; y < 8; y++) {
					for (int x = 0; x < 8; x++) {
						cellBuffer[7 - y][x] = cellBits[x][y];
					}
				}
				break;
			}

			byte bb;
			boolean cb[];
			// Packs each row back into a byte, leftmost pixel highest, in ring slot animCol.
			for (int y = 0; y < 8; y++) {
				bb = 0;
				cb = cellBuffer[y];
				for (int x = 0; x < 8; x++) {
					bb = (byte) (bb << 1);
					if (cb[x]) {
						bb = (byte) (bb | 1);
					}
				}
				columnBits[curCy + y][curx] = bb;
			}

			mapDataIndex += 2;
			--steps;
			++columnIndex;
		}
	}

	public void paintMap(Graphics g) {
		g.setClip(0, 0, 128, 176);
		g.drawImage(tileSheet, 0, 0, 0);
	}

	public void paintScreen(Graphics g) {
		g.setClip(0, 0, 128, 176);
		// y is the ring offset in pixels; for example animRow 2 and animStep 0 give 16, so one
		// draw of the 192-pixel buffer covers all 176 rows. At 17 the second draw at 175 fills the
		// last row.
		int y = (animRow * 8) + animStep;
		g.drawImage(backBuffer, -scrollX, -y, Graphics.TOP | Graphics.LEFT);
		if (y - 16 > 0) {
			g.drawImage(backBuffer, -scrollX, 16 * 12 - y, Graphics.TOP | Graphics.LEFT);
		}
		g.setColor(0xff0000);
	}

	public boolean isCollision(short x, short y) {
		// Takes screen coordinates; x is shifted by scrollX and split into a cell byte and a bit,
		// so x 13 reads byte 1 with mask 0x04, and y wraps at 192 like the ring.
		if ((0 <= x && x <= 127) && (0 <= y && y <= 175)) {
			x += scrollX;
			byte b = (byte) (x & 7);
			x = (short) (x >>> 3);
			y = (short) (y + ((animRow << 3) + animStep));
			if (y > 191) {
				y -= 192;
			}

			if ((columnBits[y][x] & bitMasks[b]) != 0) {
				return true;
			}
		}
		return false;
	}
}
