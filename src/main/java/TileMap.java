/*
 * Holds a tile layer as a grid of chunks, each a tileCols by tileRows byte array, and draws it
 * through a Sprite. readBody builds the grid from a stream, and the accessors read or change
 * single tiles either by tile coordinates (getTile) or by pixel coordinates (getTileAt,
 * clearTile). paint walks every chunk that overlaps the view and draws each non-zero tile as frame
 * value minus one. Nothing is drawn until setSprites has set the sprite, because the field starts
 * null.
 */
import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;

public final class TileMap extends MapLayer {
	private Sprite sprites;

	public static final char[] codeLetters = { 'L', 'S', 'T' };

	/**
	 * Indexed [chunkX][chunkY][col][row]. A null chunk is empty, and 0 means no tile.
	 */
	private byte[][][][] tiles;

	private boolean modified;

	private boolean wrapped;

	public TileMap() {
	}

	public final int getLayerType() {
		return 0;
	}

	public final int getPixelHeight() {
		// Chunk rows times tiles per chunk times tile height; for example 4 chunks of 8 rows at 16
		// pixels gives 512.
		return chunkRows * tileRows * tileHeight;
	}

	/**
	 * Takes tile coordinates, not pixels: x / tileCols picks the chunk and the remainder the tile
	 * in it; a null chunk reads as 0.
	 */
	public final int getTile(int x, int y) {
		int iLocalX = x / tileCols;
		int iLocalY = y / tileRows;
		x = x % tileCols;
		y = y % tileRows;

		if (tiles[iLocalX][iLocalY] == null)
			return 0;

		return tiles[iLocalX][iLocalY][x][y];
	}

	public final void clearTile(int x, int y) {
		// x and y are pixels. The chunk they land in must already exist.
		int[] cellIndex = new int[4];
		toIndices(x, y, cellIndex);
		tiles[cellIndex[0]][cellIndex[1]][cellIndex[2]][cellIndex[3]] = 0;
	}

	public final int getTileAt(int x, int y, int[] aiTileIndex) {
		toIndices(x, y, aiTileIndex);
		try {
			// An out-of-range or null chunk is caught and reported as -1. aiTileIndex is still
			// filled either way.
			return tiles[aiTileIndex[0]][aiTileIndex[1]][aiTileIndex[2]][aiTileIndex[3]];
		} catch (Exception e) {
			return -1;
		}
	}

	public final void setTile(int[] aiTileIndex, byte tile) {
		// Expects indices as filled by getTileAt, pointing into an existing chunk.
		tiles[aiTileIndex[0]][aiTileIndex[1]][aiTileIndex[2]][aiTileIndex[3]] = tile;
	}

	// Splits pixel coordinates into chunk indices [0], [1] and in-chunk tile indices [2], [3].
	private void toIndices(int x, int y, int[] aiTileIndex) {
		aiTileIndex[1] = y / (tileRows * tileHeight);
		aiTileIndex[0] = x / (tileCols * getTileWidth());
		// For example, with tileRows 8, tileHeight 16 and y 300, the chunk is 300/128 = 2 and the
		// row in it is (300-256)/16 = 2.
		aiTileIndex[3] = (y - aiTileIndex[1] * tileRows * tileHeight) / tileHeight;
		aiTileIndex[2] = (x - aiTileIndex[0] * tileCols * getTileWidth()) / getTileWidth();
	}

	public final void toCell(int x, int y, int[] aiTileIndex) {
		// Fills only [0] and [1], with map-wide tile column and row; [2] and [3] are left as they
		// were.
		aiTileIndex[1] = y / tileHeight;
		aiTileIndex[0] = x / getTileWidth();
	}

	/**
	 * Stream layout: one skipped byte, a chunk count, then per chunk its x and y indices and
	 * tileCols*tileRows bytes row by row. Chunks not listed stay null and read as empty. A read
	 * error ends loading silently, leaving later chunks null.
	 */
	public final void readBody(DataInputStream dis) {
		this.active = true;
		this.left = 1024;
		this.top = 1024;

		readHeader(dis);

		modified = false;
		wrapped = false;

		try {
			dis.readUnsignedByte();
			int tileCount = dis.readUnsignedByte();

			// Sized from chunkCols and chunkRows, so readHeader has to run first.
			tiles = new byte[chunkCols][chunkRows][][];

			for (int cy = 0; cy < chunkRows; cy++) {
				for (int cx = 0; cx < chunkCols; cx++) {
					tiles[cx][cy] = null;
				}
			}

			for (int tileI = 0; tileI < tileCount; tileI++) {
				int x = dis.readUnsignedByte();
				int y = dis.readUnsignedByte();
				tiles[x][y] = new byte[tileCols][tileRows];
				for (int row = 0; row < tileRows; row++) {
					for (int col = 0; col < tileCols; col++) {
						// Bytes arrive row by row but are stored column-first as [col][row].
						tiles[x][y][col][row] = dis.readByte();
					}
				}
			}
		} catch (Exception e) {
		}
	}

	public final void paint(Graphics g, int left, int top, int right, int bottom) {
		if (!active) {
			return;
		}

		int srcWidth = this.tileCols * getTileWidth();
		int srcHeight = this.tileRows * tileHeight;

		int startCol = left / getTileWidth();
		int startRow = top / tileHeight;
		// right and bottom act as width and height, so left+right-1 is the last visible pixel;
		// left 10, right 32, tile width 16 gives columns 0 to 2.
		int endCol = (left + right - 1) / getTileWidth();
		int endRow = (top + bottom - 1) / tileHeight;

		if (startCol < 0)
			startCol = 0;
		if (endCol >= chunkCols * this.tileCols)
			endCol = chunkCols * this.tileCols - 1;
		if (startRow < 0)
			startRow = 0;
		if (endRow >= chunkRows * this.tileRows)
			endRow = chunkRows * this.tileRows - 1;

		int colSpan = endCol - startCol;
		int rowSpan = endRow - startRow;

		int startTileX = startCol / this.tileCols;
		int startTileY = startRow / this.tileRows;
		int endTileX = endCol / this.tileCols;
		int endTileY = endRow / this.tileRows;

		// dy is the screen y of the first chunk's top edge, and sy is the first visible row
		// measured inside that chunk.
		int dy = startTileY * srcHeight - top;
		int sy = startRow - startTileY * this.tileRows;
		int tileY = startTileY;
		while (tileY <= endTileY) {
			int dx = startTileX * srcWidth - left;
			int sx = startCol - startTileX * this.tileCols;
			int tileX = startTileX;
			while (tileX <= endTileX) {
				// Chunk indices wrap modulo chunkCols and chunkRows, so chunk lookups stay inside the
				// array.
				int srcTileX = tileX % chunkCols;
				int srcTileY = tileY % chunkRows;

				// w and h are the last visible row and column measured inside the current chunk,
				// before clamping.
				int w = rowSpan + sy;
				int h = colSpan + sx;

				if (tiles[srcTileX][srcTileY] != null) {
					int startX = sx;
					int startY = sy;
					int endX = h;
					int endY = w;
					// Clamps the visible range to this chunk's own rows and columns.
					if (startX < 0) {
						startX = 0;
					}
					if (startY < 0) {
						startY = 0;
					}
					if (endX >= this.tileCols) {
						endX = this.tileCols - 1;
					}
					if (endY >= this.tileRows) {
						endY = this.tileRows - 1;
					}
					int offsetX = startX * getTileWidth();
					int y = dy + startY * this.tileHeight;
					for (int ty = startY; ty <= endY; ty++) {
						int x = dx + offsetX;
						for (int tx = startX; tx <= endX; tx++) {
							int tileIndex;
							if ((tileIndex = this.tiles[srcTileX][srcTileY][tx][ty]) != 0) {
								// Stored values are frame numbers plus one, and every tile is
								// shifted down by Game.tileOffsetY.
								sprites.drawFrame(g, tileIndex - 1, 0, x, y + Game.tileOffsetY, 1);
							}
							x += getTileWidth();
						}
						y += this.tileHeight;
					}
				}
				dx += srcWidth;
				// Re-measures the start column against the next chunk. Once it goes negative, the
				// view began in an earlier chunk, so that chunk is drawn from column 0.
				sx -= this.tileCols;
				tileX++;
			}
			dy += srcHeight;
			sy -= this.tileRows;
			tileY++;
		}
	}

	public final void setSprites(Sprite sprites) {
		this.sprites = sprites;
	}
}
