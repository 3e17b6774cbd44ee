/*
 * Holds a grid of solid or empty flags for a map layer. The grid is stored as chunks of tileCols
 * by tileRows cells, and chunks with no data stay null. readBody fills the grid from a stream and
 * then derives the cell and pixel extents that locate, isSolidTile and isSolidAt check against, so
 * it must run before any lookup; until then those extents are zero, so isSolidTile and isSolidAt
 * return false and findNearestSet returns null. isSolidTile takes cell coordinates, while
 * isSolidAt, clearCells and findNearestSet take pixels and convert them through the cell width and
 * height. paint only draws a debug outline of the cells.
 */
import java.io.DataInputStream;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class BackgroundLayer extends MapLayer {
   public static final byte[] MAGIC_BYTES = new byte[]{(byte)76, (byte)67, (byte)79};
   /**
    * Indexed [chunkX][chunkY][cellX][cellY]; a null chunk entry means the chunk was absent from
    * the stream, and all its cells read as empty.
    */
   private boolean[][][][] cells;
   /**
    * Grid size in cells and in pixels, and one chunk's size in pixels; all are set at the end of
    * readBody.
    */
   private int totalWidth;
   private int totalHeight;
   private int chunkWidth;
   private int chunkHeight;
   private int pixelWidth;
   private int pixelHeight;

   public final int getLayerType() {
      return 2;
   }

   /**
    * col and row are cell indices across the whole layer; cells out of range and cells of absent
    * chunks are not solid.
    */
   public final boolean isSolidTile(int col, int row) {
      int[] location;
      return (location = this.locate(col, row)) != null?this.cells[location[0]][location[1]][location[2]][location[3]]:false;
   }

   // returns {chunkX, chunkY, cellX, cellY}, or null when outside or in an empty chunk
   private int[] locate(int col, int row) {
      if(col >= 0 && row >= 0 && col < this.totalWidth && row < this.totalHeight) {
         int[] location = new int[4];
         // Cell indices split into chunk and offset: with tileCols 8, column 19 is chunk 2, cell
         // 3.
         location[1] = row / this.tileRows;
         location[0] = col / this.tileCols;
         if(this.cells[location[0]][location[1]] == null) {
            return null;
         } else {
            // The offset within the chunk, equal to the remainder of the division above.
            location[3] = row - location[1] * this.tileRows;
            location[2] = col - location[0] * this.tileCols;
            return location;
         }
      } else {
         return null;
      }
   }

   /**
    * Scans the cells covered by the pixel rectangle column by column, and row by row within each
    * column, and returns {chunkX, chunkY, cellX, cellY} of the first solid cell, or null. The end
    * column and row are clamped to the grid but the start is not; cells outside the grid just read
    * as empty. Example with cell width 16: x 40 and width 30 give columns 2 to 4, so a solid cell
    * in column 2 wins over one in column 3, whatever their rows.
    */
   public final int[] findNearestSet(int x, int y, int width, int height) {
      int col = x / this.getTileWidth();
      int startRow = y / this.tileHeight;
      int endCol = (x + width) / this.getTileWidth();
      if(endCol > this.chunkCols * this.tileCols - 1) {
         endCol = this.chunkCols * this.tileCols - 1;
      }

      int endRow = (y + height) / this.tileHeight;
      if(endRow > this.chunkRows * this.tileRows - 1) {
         endRow = this.chunkRows * this.tileRows - 1;
      }

      int lastCol;
      do {
         int row = startRow;
         int lastRow;
         do {
            if(this.isSolidTile(col, row)) {
               return this.locate(col, row);
            }

            lastRow = row;
            // The step direction comes from comparing end with start, so when clamping puts the
            // end before the start the walk runs backward; the loop stops only after testing the
            // end, so the end row and column are included.
            if(endRow > startRow) {
               ++row;
            } else {
               --row;
            }
         } while(lastRow != endRow);

         lastCol = col;
         if(endCol > col) {
            ++col;
         } else {
            --col;
         }
      } while(lastCol != endCol);

      return null;
   }

   /**
    * Clears a horizontal run of cells on the cell row holding pixel y. x is first rounded down to
    * a multiple of width, then width pixels are covered in steps of one cell width, so width must
    * be positive and every chunk touched must be loaded. Example: width 32, cell width 16, x 45
    * becomes 32, and the cells at x 32 and 48 are cleared.
    */
   public final void clearCells(int x, int y, int width) {
      int[] location = new int[4];
      x = x / width * width;
      int offset = 0;

      while(offset < width) {
         // Pixel to chunk, then to the cell within that chunk, the same way as isSolidAt.
         location[1] = y / (this.tileRows * this.tileHeight);
         location[0] = x / (this.tileCols * this.getTileWidth());
         location[3] = (y - location[1] * this.tileRows * this.tileHeight) / this.tileHeight;
         location[2] = (x - location[0] * this.tileCols * this.getTileWidth()) / this.getTileWidth();
         this.cells[location[0]][location[1]][location[2]][location[3]] = false;
         offset += this.getTileWidth();
         x += this.getTileWidth();
      }
   }

   /**
    * x and y are pixels; anything outside the layer or inside an absent chunk counts as empty.
    */
   public final boolean isSolidAt(int x, int y) {
      if(x >= 0 && y >= 0 && x < this.pixelWidth && y < this.pixelHeight) {
         int chunkX = x / this.chunkWidth;
         int chunkY = y / this.chunkHeight;
         if(this.cells[chunkX][chunkY] == null) {
            return false;
         } else {
            int col = x / this.getTileWidth();
            int row = y / this.tileHeight;
            int cellX = col - chunkX * this.tileCols;
            int cellY = row - chunkY * this.tileRows;
            // These index checks return false rather than throwing for any index outside the
            // arrays.
            return chunkX >= 0 && chunkY >= 0 && cellX >= 0 && cellY >= 0 && chunkX < this.cells.length && chunkY < this.cells[chunkX].length && cellX < this.cells[chunkX][chunkY].length && cellY < this.cells[chunkX][chunkY][cellX].length?this.cells[chunkX][chunkY][cellX][cellY]:false;
         }
      } else {
         return false;
      }
   }

   /**
    * After the header come an unsigned byte chunk count, then for each chunk its x and y bytes and
    * tileCols * tileRows booleans, cellY outer and cellX inner.
    */
   public final void readBody(DataInputStream stream) {
      // The arrays below are sized from chunkCols, chunkRows, tileCols and tileRows, so these must
      // hold the header's values once readHeader returns.
      this.active = true;
      this.left = 1024;
      this.top = 1024;
      this.readHeader(stream);

      try {
         int chunkCount = stream.readUnsignedByte();
         this.cells = new boolean[this.chunkCols][this.chunkRows][][];

         for(int row = 0; row < this.chunkRows; ++row) {
            for(int col = 0; col < this.chunkCols; ++col) {
               this.cells[col][row] = null;
            }
         }

         for(int chunk = 0; chunk < chunkCount; ++chunk) {
            int chunkX = stream.readUnsignedByte();
            int chunkY = stream.readUnsignedByte();
            // Chunk coordinates come straight from the stream; one outside the grid throws and
            // ends reading through the catch. A chunk listed twice is replaced by its later copy.
            this.cells[chunkX][chunkY] = new boolean[this.tileCols][this.tileRows];

            for(int cellY = 0; cellY < this.tileRows; ++cellY) {
               for(int cellX = 0; cellX < this.tileCols; ++cellX) {
                  this.cells[chunkX][chunkY][cellX][cellY] = stream.readBoolean();
               }
            }
         }
      } catch (Exception e) {
         // a short or damaged stream keeps the chunks read so far
      }

      // Computed after the try so they are set even when reading stopped early. With 4 columns,
      // tileCols 8 and cell width 16 this gives 32 cells, 512 pixels and 128 pixels per chunk.
      this.totalWidth = this.chunkCols * this.tileCols;
      this.totalHeight = this.chunkRows * this.tileRows;
      this.pixelWidth = this.totalWidth * this.getTileWidth();
      this.pixelHeight = this.totalHeight * this.tileHeight;
      this.chunkWidth = this.tileCols * this.getTileWidth();
      this.chunkHeight = this.tileRows * this.tileHeight;
   }

   /**
    * x, y, width and height give the visible area in layer pixels. Nothing is drawn unless the
    * debug flag is on, and only loaded chunks are drawn.
    */
   public final void paint(Graphics graphics, int x, int y, int width, int height) {
      if(this.active) {
         int startCol = x / this.getTileWidth();
         int startRow = y / this.tileHeight;
         // The - 1 makes the end inclusive: width 160 from x 0 with cell width 16 covers columns 0
         // to 9, not 10.
         int endCol = (x + width - 1) / this.getTileWidth();
         int endRow = (y + height - 1) / this.tileHeight;
         if(startCol < 0) {
            startCol = 0;
         }

         if(endCol >= this.chunkCols * this.tileCols) {
            endCol = this.chunkCols * this.tileCols - 1;
         }

         if(startRow < 0) {
            startRow = 0;
         }

         if(endRow >= this.chunkRows * this.tileRows) {
            endRow = this.chunkRows * this.tileRows - 1;
         }

         int colSpan = endCol - startCol;
         int rowSpan = endRow - startRow;
         int firstChunkX = startCol / this.tileCols;
         int firstChunkY = startRow / this.tileRows;
         int lastChunkX = endCol / this.tileCols;
         int lastChunkY = endRow / this.tileRows;
         // The screen offset of the first chunk's top edge, and the first visible row counted from
         // that chunk.
         int chunkScreenY = firstChunkY * this.chunkHeight - y;
         int localRow = startRow - firstChunkY * this.tileRows;

         for(int chunkY = firstChunkY; chunkY <= lastChunkY; ++chunkY) {
            int chunkScreenX = firstChunkX * this.chunkWidth - x;
            int localCol = startCol - firstChunkX * this.tileCols;

            for(int chunkX = firstChunkX; chunkX <= lastChunkX; ++chunkX) {
               // localCol and localRow are relative to the current chunk. They drop by one chunk's
               // size per step, going negative, and are clamped to the chunk in the debug branch.
               // Example: tileCols 8 and columns 5 to 12 make chunk 0 draw cells 5 to 7, then
               // localCol -3 makes chunk 1 draw cells 0 to 4, which are columns 8 to 12.
               int rowEnd = localRow + rowSpan;
               int colEnd = localCol + colSpan;
               int rowStart = localRow;
               int colStart = localCol;
               // debug overlay of the cell grid
               if(Game.debugEnabled && this.cells[chunkX][chunkY] != null) {
                  if(colStart < 0) {
                     colStart = 0;
                  }

                  if(rowStart < 0) {
                     rowStart = 0;
                  }

                  if(colEnd >= this.tileCols) {
                     colEnd = this.tileCols - 1;
                  }

                  if(rowEnd >= this.tileRows) {
                     rowEnd = this.tileRows - 1;
                  }

                  int offsetX = colStart * this.getTileWidth();
                  int cellY = chunkScreenY + rowStart * this.tileHeight;
                  // Font.getFont(0, 0, 8) is the small plain system font, used for the column
                  // labels.
                  graphics.setFont(Font.getFont(0, 0, 8));

                  for(int row = rowStart; row <= rowEnd; ++row) {
                     int cellX = chunkScreenX + offsetX;

                     for(int col = colStart; col <= colEnd; ++col) {
                        // Solid cells get an outline in one colour. Empty cells on the chunk's top
                        // row get an outline in another colour plus their in-chunk column index.
                        // All cells are shifted down by Game.cameraY.
                        if(this.cells[chunkX][chunkY][col][row]) {
                           graphics.setColor(65535);
                           graphics.drawRect(cellX, cellY + Game.cameraY, this.getTileWidth(), this.tileHeight);
                        } else if(row == 0) {
                           graphics.setColor(10079487);
                           graphics.drawRect(cellX, cellY + Game.cameraY, this.getTileWidth(), this.tileHeight);
                           graphics.drawString(new StringBuffer().append("").append(col).toString(), cellX, cellY + Game.cameraY, 0);
                        }

                        cellX += this.getTileWidth();
                     }

                     cellY += this.tileHeight;
                  }
               }

               chunkScreenX += this.chunkWidth;
               localCol -= this.tileCols;
            }

            chunkScreenY += this.chunkHeight;
            localRow -= this.tileRows;
         }

      }
   }
}
