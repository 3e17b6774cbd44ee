import java.io.DataInputStream;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class BackgroundLayer extends Sprite2 {
   public static final byte[] MAGIC_BYTES = new byte[]{(byte)76, (byte)67, (byte)79};
   /**
    * Indexed [chunkX][chunkY][cellX][cellY]; a chunk absent from the stream stays null.
    */
   private boolean[][][][] cells;
   private int totalWidth;
   private int totalHeight;
   private int chunkWidth;
   private int chunkHeight;
   private int pixelWidth;
   private int pixelHeight;

   public final int measure() {
      return 2;
   }

   /**
    * False outside the grid or in an empty chunk.
    */
   public final boolean isVisited(int col, int row) {
      int[] location;
      return (location = this.locate(col, row)) != null?this.cells[location[0]][location[1]][location[2]][location[3]]:false;
   }

   // returns {chunkX, chunkY, cellX, cellY}, or null when outside or in an empty chunk
   private int[] locate(int col, int row) {
      if(col >= 0 && row >= 0 && col < this.totalWidth && row < this.totalHeight) {
         int[] location = new int[4];
         // Cell indices split into chunk and offset: with spanWidth 8, column 19 is chunk 2, cell
         // 3.
         location[1] = row / this.spanHeight;
         location[0] = col / this.spanWidth;
         if(this.cells[location[0]][location[1]] == null) {
            return null;
         } else {
            location[3] = row - location[1] * this.spanHeight;
            location[2] = col - location[0] * this.spanWidth;
            return location;
         }
      } else {
         return null;
      }
   }

   /**
    * Scans the cells under a pixel rectangle, column by column and row by row within each, both
    * ends inclusive. Returns the first set cell's location, or null if none is set. A negative
    * width or height scans backwards from the start.
    */
   public final int[] findNearestSet(int x, int y, int width, int height) {
      int col = x / this.getKind();
      int startRow = y / this.level;
      int endCol = (x + width) / this.getKind();
      // Only the far end is clamped to the grid; a start outside it just reads as unset.
      if(endCol > this.cellX * this.spanWidth - 1) {
         endCol = this.cellX * this.spanWidth - 1;
      }

      int endRow = (y + height) / this.level;
      if(endRow > this.cellY * this.spanHeight - 1) {
         endRow = this.cellY * this.spanHeight - 1;
      }

      int lastCol;
      do {
         int row = startRow;
         int lastRow;
         do {
            if(this.isVisited(col, row)) {
               return this.locate(col, row);
            }

            lastRow = row;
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
    * Clears a run of cells along pixel row y, width pixels long, starting at x rounded down to a
    * multiple of width. Width must be non-zero. With width 32, x 45 and cell width 16, the cells
    * at x 32 and 48 are cleared. Unlike locate, nothing here checks range or an empty chunk, so
    * the run must lie inside a loaded chunk.
    */
   public final void clearCells(int x, int y, int width) {
      int[] location = new int[4];
      x = x / width * width;
      int offset = 0;

      while(offset < width) {
         // Recomputed every step because the run may cross into the next chunk.
         location[1] = y / (this.spanHeight * this.level);
         location[0] = x / (this.spanWidth * this.getKind());
         location[3] = (y - location[1] * this.spanHeight * this.level) / this.level;
         location[2] = (x - location[0] * this.spanWidth * this.getKind()) / this.getKind();
         this.cells[location[0]][location[1]][location[2]][location[3]] = false;
         offset += this.getKind();
         x += this.getKind();
      }
   }

   /**
    * Takes pixel coordinates; false outside the layer, in an empty chunk, or past the chunk's
    * arrays.
    */
   public final boolean isPointVisible(int x, int y) {
      if(x >= 0 && y >= 0 && x < this.pixelWidth && y < this.pixelHeight) {
         int chunkX = x / this.chunkWidth;
         int chunkY = y / this.chunkHeight;
         if(this.cells[chunkX][chunkY] == null) {
            return false;
         } else {
            int col = x / this.getKind();
            int row = y / this.level;
            int cellX = col - chunkX * this.spanWidth;
            int cellY = row - chunkY * this.spanHeight;
            return chunkX >= 0 && chunkY >= 0 && cellX >= 0 && cellY >= 0 && chunkX < this.cells.length && chunkY < this.cells[chunkX].length && cellX < this.cells[chunkX][chunkY].length && cellY < this.cells[chunkX][chunkY][cellX].length?this.cells[chunkX][chunkY][cellX][cellY]:false;
         }
      } else {
         return false;
      }
   }

   /**
    * After the header come an unsigned byte chunk count, then for each chunk its x and y bytes and
    * spanWidth * spanHeight booleans, cellY outer and cellX inner.
    */
   public final void readBody(DataInputStream stream) {
      this.active = true;
      this.left = 1024;
      this.top = 1024;
      // The sizes below come from columns, rows and span sizes, so the header is read first.
      this.readHeader(stream);

      try {
         int chunkCount = stream.readUnsignedByte();
         this.cells = new boolean[this.cellX][this.cellY][][];

         for(int row = 0; row < this.cellY; ++row) {
            for(int col = 0; col < this.cellX; ++col) {
               this.cells[col][row] = null;
            }
         }

         for(int chunk = 0; chunk < chunkCount; ++chunk) {
            int chunkX = stream.readUnsignedByte();
            int chunkY = stream.readUnsignedByte();
            // A chunk listed twice keeps its later data. Coordinates outside the grid throw, which
            // ends reading.
            this.cells[chunkX][chunkY] = new boolean[this.spanWidth][this.spanHeight];

            for(int cellY = 0; cellY < this.spanHeight; ++cellY) {
               for(int cellX = 0; cellX < this.spanWidth; ++cellX) {
                  this.cells[chunkX][chunkY][cellX][cellY] = stream.readBoolean();
               }
            }
         }
      } catch (Exception e) {
         // a short or damaged stream keeps the chunks read so far
      }

      // Computed after the try so they are set even when reading stopped early. With 4 columns,
      // spanWidth 8 and cell width 16 this gives 32 cells, 512 pixels and 128 pixels per chunk.
      this.totalWidth = this.cellX * this.spanWidth;
      this.totalHeight = this.cellY * this.spanHeight;
      this.pixelWidth = this.totalWidth * this.getKind();
      this.pixelHeight = this.totalHeight * this.level;
      this.chunkWidth = this.spanWidth * this.getKind();
      this.chunkHeight = this.spanHeight * this.level;
   }

   /**
    * Draws only the debug overlay; without debugEnabled nothing is painted.
    */
   public final void paint(Graphics graphics, int x, int y, int width, int height) {
      if(this.active) {
         int startCol = x / this.getKind();
         int startRow = y / this.level;
         // The -1 makes the right and bottom edges exclusive: x 0, width 32 and cell width 16 give
         // columns 0 and 1.
         int endCol = (x + width - 1) / this.getKind();
         int endRow = (y + height - 1) / this.level;
         if(startCol < 0) {
            startCol = 0;
         }

         if(endCol >= this.cellX * this.spanWidth) {
            endCol = this.cellX * this.spanWidth - 1;
         }

         if(startRow < 0) {
            startRow = 0;
         }

         if(endRow >= this.cellY * this.spanHeight) {
            endRow = this.cellY * this.spanHeight - 1;
         }

         int colSpan = endCol - startCol;
         int rowSpan = endRow - startRow;
         int firstChunkX = startCol / this.spanWidth;
         int firstChunkY = startRow / this.spanHeight;
         int lastChunkX = endCol / this.spanWidth;
         int lastChunkY = endRow / this.spanHeight;
         int chunkScreenY = firstChunkY * this.chunkHeight - y;
         // localRow and localCol give the start in the first chunk's terms. Each later chunk
         // shifts them by one span, so they turn negative and are clamped to 0 below.
         int localRow = startRow - firstChunkY * this.spanHeight;

         for(int chunkY = firstChunkY; chunkY <= lastChunkY; ++chunkY) {
            int chunkScreenX = firstChunkX * this.chunkWidth - x;
            int localCol = startCol - firstChunkX * this.spanWidth;

            for(int chunkX = firstChunkX; chunkX <= lastChunkX; ++chunkX) {
               // Ends are taken from the same start, so they can reach past this chunk and are
               // clamped to its last cell.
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

                  if(colEnd >= this.spanWidth) {
                     colEnd = this.spanWidth - 1;
                  }

                  if(rowEnd >= this.spanHeight) {
                     rowEnd = this.spanHeight - 1;
                  }

                  int offsetX = colStart * this.getKind();
                  int cellY = chunkScreenY + rowStart * this.level;
                  graphics.setFont(Font.getFont(0, 0, 8));

                  for(int row = rowStart; row <= rowEnd; ++row) {
                     int cellX = chunkScreenX + offsetX;

                     for(int col = colStart; col <= colEnd; ++col) {
                        if(this.cells[chunkX][chunkY][col][row]) {
                           graphics.setColor(65535);
                           graphics.drawRect(cellX, cellY + Game.cameraY, this.getKind(), this.level);
                        } else if(row == 0) {
                           graphics.setColor(10079487);
                           graphics.drawRect(cellX, cellY + Game.cameraY, this.getKind(), this.level);
                           graphics.drawString(new StringBuffer().append("").append(col).toString(), cellX, cellY + Game.cameraY, 0);
                        }

                        cellX += this.getKind();
                     }

                     cellY += this.level;
                  }
               }

               // Next chunk: one chunk of pixels to the right and one span of cells less in local
               // terms.
               chunkScreenX += this.chunkWidth;
               localCol -= this.spanWidth;
            }

            chunkScreenY += this.chunkHeight;
            localRow -= this.spanHeight;
         }

      }
   }
}
