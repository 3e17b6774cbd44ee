import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;

public final class TileMap extends Sprite2 {
	private Sprite sprites;

	public static final char[] codeLetters = { 'L', 'S', 'T' };

	private byte[][][][] tiles;

	private boolean modified;

	private boolean wrapped;

	public TileMap() {
	}

	public final int measure() {
		return 0;
	}

	public final int getPixelHeight() {
		return cellY * spanHeight * level;
	}

	/**
	 * Takes tile coordinates, not pixels: x / spanWidth picks the chunk and the remainder the tile
	 * in it; a null chunk reads as 0.
	 */
	public final int getTile(int x, int y) {
		int iLocalX = x / spanWidth;
		int iLocalY = y / spanHeight;
		x = x % spanWidth;
		y = y % spanHeight;

		if (tiles[iLocalX][iLocalY] == null)
			return 0;

		return tiles[iLocalX][iLocalY][x][y];
	}

	public final void clearTile(int x, int y) {
		int[] cellIndex = new int[4];
		toIndices(x, y, cellIndex);
		tiles[cellIndex[0]][cellIndex[1]][cellIndex[2]][cellIndex[3]] = 0;
	}

	public final int getTileAt(int x, int y, int[] aiTileIndex) {
		toIndices(x, y, aiTileIndex);
		// Any indexing failure, such as a coordinate outside the map or a null chunk, reports -1
		// instead of throwing.
		try {
			return tiles[aiTileIndex[0]][aiTileIndex[1]][aiTileIndex[2]][aiTileIndex[3]];
		} catch (Exception e) {
			return -1;
		}
	}

	public final void setTile(int[] aiTileIndex, byte tile) {
		tiles[aiTileIndex[0]][aiTileIndex[1]][aiTileIndex[2]][aiTileIndex[3]] = tile;
	}

	// Splits pixel coordinates into chunk indices [0], [1] and in-chunk tile indices [2], [3].
	private void toIndices(int x, int y, int[] aiTileIndex) {
		aiTileIndex[1] = y / (spanHeight * level);
		aiTileIndex[0] = x / (spanWidth * getKind());
		aiTileIndex[3] = (y - aiTileIndex[1] * spanHeight * level) / level;
		aiTileIndex[2] = (x - aiTileIndex[0] * spanWidth * getKind()) / getKind();
	}

	public final void toCell(int x, int y, int[] aiTileIndex) {
		aiTileIndex[1] = y / level;
		aiTileIndex[0] = x / getKind();
	}

	/**
	 * Stream layout: one skipped byte, a chunk count, then per chunk its x and y indices and
	 * spanWidth*spanHeight bytes row by row. Chunks not listed stay null and read as empty. A read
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

			tiles = new byte[cellX][cellY][][];

			for (int cy = 0; cy < cellY; cy++) {
				for (int cx = 0; cx < cellX; cx++) {
					tiles[cx][cy] = null;
				}
			}

			for (int tileI = 0; tileI < tileCount; tileI++) {
				int x = dis.readUnsignedByte();
				int y = dis.readUnsignedByte();
				tiles[x][y] = new byte[spanWidth][spanHeight];
				for (int row = 0; row < spanHeight; row++) {
					for (int col = 0; col < spanWidth; col++) {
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

		int srcWidth = this.spanWidth * getKind();
		int srcHeight = this.spanHeight * level;

		int startCol = left / getKind();
		int startRow = top / level;
		int endCol = (left + right - 1) / getKind();
		int endRow = (top + bottom - 1) / level;

		// Clamps the visible tile range to the map so negative or oversized view rectangles draw
		// only existing tiles.
		if (startCol < 0)
			startCol = 0;
		if (endCol >= cellX * this.spanWidth)
			endCol = cellX * this.spanWidth - 1;
		if (startRow < 0)
			startRow = 0;
		if (endRow >= cellY * this.spanHeight)
			endRow = cellY * this.spanHeight - 1;

		int colSpan = endCol - startCol;
		int rowSpan = endRow - startRow;

		int startTileX = startCol / this.spanWidth;
		int startTileY = startRow / this.spanHeight;
		int endTileX = endCol / this.spanWidth;
		int endTileY = endRow / this.spanHeight;

		int dy = startTileY * srcHeight - top;
		int sy = startRow - startTileY * this.spanHeight;
		int tileY = startTileY;
		while (tileY <= endTileY) {
			int dx = startTileX * srcWidth - left;
			int sx = startCol - startTileX * this.spanWidth;
			int tileX = startTileX;
			while (tileX <= endTileX) {
				// Chunk indices wrap modulo cellX and cellY, so chunk lookups stay inside the
				// array.
				int srcTileX = tileX % cellX;
				int srcTileY = tileY % cellY;

				// w and h are the last row and column wanted relative to this chunk; they are
				// clamped to the chunk below.
				int w = rowSpan + sy;
				int h = colSpan + sx;

				if (tiles[srcTileX][srcTileY] != null) {
					int startX = sx;
					int startY = sy;
					int endX = h;
					int endY = w;
					if (startX < 0) {
						startX = 0;
					}
					if (startY < 0) {
						startY = 0;
					}
					if (endX >= this.spanWidth) {
						endX = this.spanWidth - 1;
					}
					if (endY >= this.spanHeight) {
						endY = this.spanHeight - 1;
					}
					int offsetX = startX * getKind();
					int y = dy + startY * this.level;
					for (int ty = startY; ty <= endY; ty++) {
						int x = dx + offsetX;
						for (int tx = startX; tx <= endX; tx++) {
							int tileIndex;
							// Tile value 0 means empty; other values draw sprite frame value minus
							// one.
							if ((tileIndex = this.tiles[srcTileX][srcTileY][tx][ty]) != 0) {
								sprites.drawFrame(g, tileIndex - 1, 0, x, y + Game.tileOffsetY, 1);
							}
							x += getKind();
						}
						y += this.level;
					}
				}
				dx += srcWidth;
				// Moving one chunk right shifts the start column left by a chunk width, so later
				// chunks start at a negative column clamped to 0.
				sx -= this.spanWidth;
				tileX++;
			}
			dy += srcHeight;
			sy -= this.spanHeight;
			tileY++;
		}
	}

	public final void setSprites(Sprite sprites) {
		this.sprites = sprites;
	}
}
