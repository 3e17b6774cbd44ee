/*
 * Runs keypad text entry. Each key maps to a group of characters, and repeated presses of one key
 * within a hold time cycle through its group. The text is drawn centred in a scene text box with a
 * blinking cursor. layout must be called before paint, and handleKey is called with the elapsed
 * time on each update; it returns true once entry ends, and isConfirmed then tells whether it was
 * confirmed. The key code table is static and is built by the first constructor.
 */
import javax.microedition.lcdui.Graphics;

public final class Menu {
   /**
    * Row i holds the characters for keyCodes[i]. The first press types the first character, and
    * later presses within the hold time step through the rest, wrapping.
    */
   private static final String[] keyChars = new String[]{".1", "ABC2", "DEF3", "GHI4", "JKL5", "MNO6", "PQRS7", "TUV8", "WXYZ9", " 0", "*@", "#_-"};
   private static int[] keyCodes;
   private String text;
   /**
    * Counts down by elapsed time; while it is positive, a repeat of lastKeyIndex replaces the last
    * character instead of appending one.
    */
   private int holdTimer;
   private int maxLength;
   private int lastKeyIndex;
   private StringTable font;
   /**
    * A running total of elapsed time, used only for the cursor blink.
    */
   private int tick;
   private boolean confirmed;
   private int centerX;
   private int baseY;
   private ScrollText textBox;
   private int softKeyLeft;
   private int softKeyRight;

   public Menu(String text, StringTable font, int mode) {
      this.font = font;
      // appendKey caps entry at 12 characters; longer text passed in is kept, but nothing more can
      // be added to it.
      this.maxLength = 12;
      this.text = text;
      this.confirmed = false;
      // Filled once and shared by all instances; the slot order must match keyChars.
      if(keyCodes == null) {
         keyCodes = new int[12];
         keyCodes[0] = GameCanvas.getMappedKey(6);
         keyCodes[1] = GameCanvas.getMappedKey(7);
         keyCodes[2] = GameCanvas.getMappedKey(8);
         keyCodes[3] = GameCanvas.getMappedKey(9);
         keyCodes[4] = GameCanvas.getMappedKey(10);
         keyCodes[5] = GameCanvas.getMappedKey(11);
         keyCodes[6] = GameCanvas.getMappedKey(12);
         keyCodes[7] = GameCanvas.getMappedKey(13);
         keyCodes[8] = GameCanvas.getMappedKey(14);
         keyCodes[9] = GameCanvas.getMappedKey(15);
         keyCodes[10] = GameCanvas.getMappedKey(19);
         keyCodes[11] = GameCanvas.getMappedKey(18);
      }

   }

   /**
    * Must run before paint, which draws through the text box set here.
    */
   public final void layout() {
      this.centerX = GameEngine.getScreenWidth() / 2;
      ScreenController scene;
      (scene = GameEngine.currentScene).buildTextBox();
      this.textBox = scene.textBox;
      this.textBox.setText(scene.strings.getValue(48));
      // Places the input on the last line of the text content, which paint centres vertically
      // within the box's maximum height. Example: box y 100, max height 80, content height 40 and
      // line height 16 give 100 + 40 + 20 - 16 = 144, with the content spanning 120 to 160.
      this.baseY = this.textBox.getY() + this.textBox.getMaxHeight() / 2 + this.textBox.getTotalHeight() / 2 - scene.strings.getFont().getLineHeight();
   }

   /**
    * Returns true when entry ends: confirmed with confirmed set, or backed out of on empty text
    * with it cleared. Every other press returns false.
    */
   public final boolean handleKey(int elapsed) {
      this.tick += elapsed;
      this.holdTimer -= elapsed;
      if(this.holdTimer < 0) {
         // x ^ x is 0, so a negative timer is reset to zero.
         this.holdTimer ^= this.holdTimer;
      }

      if(GameCanvas.isKeyChanged()) {
         // These two states act as backspace and delete the last character; only when the text is
         // already empty does entry end unconfirmed.
         if(GameCanvas.getKeyState() == 128 || GameCanvas.getKeyState() == 256) {
            boolean removed = false;
            if(this.text.length() > 0) {
               this.text = this.text.substring(0, this.text.length() - 1);
               removed = true;
            }

            if(!removed) {
               this.confirmed = false;
               return true;
            }

            return false;
         } else if(GameCanvas.getKeyState() == 64 && this.text.length() > 0) {
            GameCanvas.clearKeys();
            this.confirmed = true;
            return true;
         }

         // State 8 resets the hold time so that the next press starts a new character, unless the
         // last key is mapped key 11, which is typed like the others.
         if(GameCanvas.getKeyState() != 8 || GameCanvas.getLastKey() == GameCanvas.getMappedKey(11)) {
            if(GameCanvas.getLastKey() == 0) {
               return false;
            }

            int keyCode = GameCanvas.getLastKey();
            int keyIndex = -1;
            int index = 0;

            // Linear search; a key not in the table leaves keyIndex at -1 and is ignored.
            while(index < keyCodes.length) {
               if(keyCode == keyCodes[index]) {
                  keyIndex = index;
                  break;
               }

               ++index;
            }

            if(keyIndex >= 0) {
               if(this.holdTimer > 0) {
                  // multi-tap: the same key again within the hold time cycles the last character
                  if(keyIndex == this.lastKeyIndex && this.text.length() > 0) {
                     char current = this.text.charAt(this.text.length() - 1);
                     // Example on key "ABC2": 'C' is at 2 and steps to '2' at 3, then the next
                     // press wraps to 'A'. A character not in the group gives indexOf -1, so it is
                     // replaced by the group's first character.
                     int charIndex = keyChars[keyIndex].indexOf(current);
                     ++charIndex;
                     if(charIndex >= keyChars[keyIndex].length()) {
                        charIndex = 0;
                     }

                     current = keyChars[keyIndex].charAt(charIndex);
                     this.text = new StringBuffer().append(this.text.substring(0, this.text.length() - 1)).append(current).toString();
                     this.lastKeyIndex = keyIndex;
                     // Each cycle restarts the hold time, so cycling continues as long as each
                     // press comes within 500 of the previous one.
                     this.holdTimer = 500;
                  } else {
                     this.appendKey(keyIndex);
                  }
               } else {
                  this.appendKey(keyIndex);
               }
            }

            GameCanvas.clearKeys();
         } else {
            this.holdTimer ^= this.holdTimer;
            GameCanvas.clearKeys();
         }
      }

      return false;
   }

   public final void paint(Graphics graphics) {
      if(GameEngine.menuSprite != null) {
         int areaHeight = this.textBox.getMaxHeight();
         int areaY = this.textBox.getY();
         // When the text is shorter than the box, the backdrop shrinks to the text height and is
         // centred in the box area; it is then padded by 3 pixels above and below.
         if(this.textBox.getTotalHeight() < areaHeight) {
            areaY += (areaHeight - this.textBox.getTotalHeight()) / 2;
            areaHeight = this.textBox.getTotalHeight();
         }

         int clipHeight = areaHeight + 6;
         int clipY = areaY - 3;
         graphics.setClip(0, clipY, GameEngine.getScreenWidth(), clipHeight);
         int tileWidth = GameEngine.menuSprite.getFrameWidth(2, 0);
         int tileHeight = GameEngine.menuSprite.getFrameHeight(2, 0);

         int offset = 0;
         // Tiles sprite frame (2, 0) downward from the clip top, centred horizontally, until the
         // padded height is covered; the clip trims the last tile.
         do {
            GameEngine.menuSprite.drawFrame(graphics, 2, 0, GameEngine.getScreenWidth() / 2, clipY + offset, 0);
         } while((offset += tileHeight) < clipHeight);

         graphics.setClip(0, 0, GameEngine.getScreenWidth(), 320);
         graphics.setColor(0);
         // drawRect covers width + 1 pixels, hence the - 1. The four rings sit 1 to 4 pixels
         // outside the backdrop and run black, white, white, black from the inside out.
         graphics.drawRect((GameEngine.getScreenWidth() - tileWidth) / 2 - 1, clipY - 1, tileWidth + 2 - 1, clipHeight + 2 - 1);
         graphics.drawRect((GameEngine.getScreenWidth() - tileWidth) / 2 - 4, clipY - 4, tileWidth + 8 - 1, clipHeight + 8 - 1);
         graphics.setColor(16777215);
         graphics.drawRect((GameEngine.getScreenWidth() - tileWidth) / 2 - 2, clipY - 2, tileWidth + 4 - 1, clipHeight + 4 - 1);
         graphics.drawRect((GameEngine.getScreenWidth() - tileWidth) / 2 - 3, clipY - 3, tileWidth + 6 - 1, clipHeight + 6 - 1);
      }

      this.textBox.draw(graphics);
      this.font.drawString(graphics, this.text, this.centerX, this.baseY, Graphics.HCENTER);
      // blinking input cursor
      if((this.tick / 500 & 1) == 0) {
         this.font.drawString(graphics, "_", this.centerX + this.font.measure(this.text) / 2, this.baseY, 0);
      }

      // Left soft key 5 appears only when the text is non-empty, the same case in which handleKey
      // accepts confirming; otherwise it is -1.
      if(this.text.length() > 0) {
         this.softKeyLeft = 5;
         this.softKeyRight = 2;
      } else {
         this.softKeyLeft = -1;
         this.softKeyRight = 2;
      }

      GameEngine.drawSoftKeys(graphics, this.softKeyLeft, this.softKeyRight);
   }

   public final String getText() {
      return this.text;
   }

   public final void setText(String text) {
      this.text = text;
   }

   public final boolean isConfirmed() {
      return this.confirmed;
   }

   /**
    * At the cap the press is dropped, and lastKeyIndex and holdTimer stay as they were.
    */
   private void appendKey(int keyIndex) {
      if(this.text.length() < this.maxLength) {
         this.text = new StringBuffer().append(this.text).append(keyChars[keyIndex].charAt(0)).toString();
         this.lastKeyIndex = keyIndex;
         this.holdTimer = 500;
      }

   }
}
