/*
 * Builds one menu page from menu entries and a defaults entry, tracks which entry is selected,
 * answers which actions apply, and paints the page. Action lookups merge the selected entry's
 * actions with the defaults entry's actions. Moving the selection skips entries that fail
 * isSlotEnabled and wraps around the list. paint either draws a framed, scrollable text box when
 * fullscreen is 1, or lays out the enabled entries as rows in the owner's viewport, scrolling them
 * when they do not fit. The static gap, visible and hiddenTime values are shared by every page,
 * and gap is set by adjustGap from level 0 of the current scene.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class MenuPanel
{
    /**
     * Supplies the enabled flags, labels, viewport, row height, string drawer and text box that
     * navigation and paint read.
     */
    private ScreenController owner;

    /**
     * Index into items, or -1 for no selection. It starts at 0 as a field default, so the lookups
     * also check items.size() before reading an element; only clear and validateSelection set -1.
     */
    private int selectedIndex;

    /**
     * Menu entries in display order; each element is a ChannelBuffers.
     */
    private Vector items;

    /**
     * Entry whose actions apply whatever is selected. load sets it from the first entry of each
     * page, and the constructor's empty one lets the counts work before that.
     */
    private ChannelBuffers defaults;

    private int leftSoftKey = -1;
    private int rightSoftKey = -1;

    /**
     * paint treats the value 1 as text box mode and anything else as list mode.
     */
    private int fullscreen = 0;
    private int keyMode = 0;

    /**
     * Pixels between rows, shared by all pages. paint reads it for spacing and treats 0 or less as
     * the signal to scroll.
     */
    private static int gap = 0;

    /**
     * Only show, hide and isVisible touch this flag in this class.
     */
    private static boolean visible = true;

    /**
     * Running total kept by addHiddenTime and cleared by resetHiddenTime.
     */
    private static int hiddenTime = 0;

    public MenuPanel(ScreenController owner)
    {
        this.owner = owner;

        items = new Vector();
        defaults = new ChannelBuffers();
    }

    public static void adjustGap()
    {
        MenuPanel page = GameEngine.currentScene.getLevel(0);

        int cellHeight = GameEngine.currentScene.getRowHeight();

        if(page != null && cellHeight > 0)
        {
            int rows = page.countVisible();

            // Worked example: viewport 200 high, rows 30 high, 5 visible rows gives 200 - 150 =
            // 50, then 50 / 4 = 12, clamped to 8.
            gap = GameEngine.currentScene.viewport.getHeight() - cellHeight * rows;
            // Spreads the leftover height across the gaps between rows, then clamps the result to
            // 0..8. With one row or none there is no gap between rows, and the leftover is clamped.
            if(rows > 1)
            {
                gap /= rows - 1;
            }

            if(gap > 8)
            {
                gap = 8;
            }

            if(gap < 0)
            {
                gap = 0;
            }
        }
    }

    public static void show()
    {
        visible = true;
    }

    public static void hide()
    {
        visible = false;
    }

    public static boolean isVisible()
    {
        return visible;
    }

    public static void resetHiddenTime()
    {
        hiddenTime = 0;
    }

    public static void addHiddenTime(int v)
    {
        hiddenTime += v;
    }

    public static int getHiddenTime()
    {
        return hiddenTime;
    }

    /**
     * Sums the defaults entry's count for keyList and, when an entry is selected, that entry's
     * count for the same list.
     */
    public final int countActions(int keyList)
    {
        int result = defaults.getCount(keyList);

        if(selectedIndex > -1 && items.size() > 0)
        {
            result += ((ChannelBuffers)items.elementAt(selectedIndex)).getCount(keyList);
        }

        return result;
    }

    public final int countSelectedActions(int keyList)
    {
        int result = 0;

        if(selectedIndex > -1 && items.size() > 0)
        {
            // The keyList argument is ignored, and key list 7 is always used.
            result += ((ChannelBuffers)items.elementAt(selectedIndex)).getCount(7);
        }

        return result;
    }

    public final int countDefaultActions(int keyList)
    {
        return defaults.getCount(7);
    }

    /**
     * The selected entry's actions come first and the defaults entry's actions are appended after
     * them. With nothing selected, or no entries, the result holds only the defaults.
     */
    public final Vector getActions(int keyList)
    {
        Vector result = null;

        if(items.size() > 0 && selectedIndex >= 0)
        {
            result = ((ChannelBuffers)items.elementAt(selectedIndex)).copyEntries(keyList);
        }
        else
        {
            result = new Vector();
        }

        for(int i = 0; i < defaults.getCount(keyList); i++)
        {
            result.addElement(defaults.getEntry(keyList, i));
        }

        return result;
    }

    public final Vector getDefaultActions(int keyList)
    {
        Vector result = new Vector();

        for(int i = 0; i < defaults.getCount(keyList); i++)
        {
            result.addElement(defaults.getEntry(keyList, i));
        }

        return result;
    }

    public final Vector getSelectedActions(int keyList)
    {
        Vector result = null;

        if(items.size() > 0 && selectedIndex >= 0)
        {
            result = ((ChannelBuffers)items.elementAt(selectedIndex)).copyEntries(keyList);
        }
        else
        {
            result = new Vector();
        }

        return result;
    }

    public final void setOwner(ScreenController value)
    {
        owner = value;
    }

    public final void setDefaults(ChannelBuffers item)
    {
        defaults = item;
    }

    /**
     * Returns the new size. Selects the first entry only when the selection was -1, as after
     * clear.
     */
    public final int addItem(ChannelBuffers item)
    {
        items.addElement(item);

        if(selectedIndex == -1)
        {
            selectedIndex = 0;
        }

        return items.size();
    }

    public final ChannelBuffers getItem(int i)
    {
        if(i < items.size())
        {
            return (ChannelBuffers)items.elementAt(i);
        }

        return null;
    }

    public final int size()
    {
        return items.size();
    }

    /**
     * The defaults entry is kept, so default actions still apply to an emptied page.
     */
    public final void clear()
    {
        items.removeAllElements();
        selectedIndex = -1;
    }

    /**
     * Walks forward with wraparound to the first entry that passes isSlotEnabled. Example: 4
     * entries, selection 2, entry 3 disabled, entry 0 enabled: 3 is skipped, 4 wraps to 0, and 0
     * becomes the selection.
     */
    public final boolean selectNext()
    {
        if(selectedIndex < 0)
        {
            return false;
        }

        if(items.size() == 0)
        {
            return false;
        }

        int nextIndex = selectedIndex;

        while(true)
        {
            nextIndex++;

            if(nextIndex >= items.size())
            {
                // XOR of a value with itself is 0, so this wraps back to the first entry.
                nextIndex ^= nextIndex;
            }

            // Returns false after one full pass when no other item passes isSlotEnabled. The current
            // item is never tested again.
            if(nextIndex == selectedIndex)
            {
                break;
            }

            ChannelBuffers item = (ChannelBuffers)items.elementAt(nextIndex);

            if(item.isSlotEnabled(owner))
            {
                selectedIndex = nextIndex;
                return true;
            }
        }

        return false;
    }

    /**
     * Mirror of selectNext going backward. Example: 4 entries, selection 0, entry 3 disabled,
     * entry 2 enabled: -1 wraps to 3, which is skipped, and then 2 is selected.
     */
    public final boolean selectPrevious()
    {
        if(selectedIndex < 0)
        {
            return false;
        }

        if(items.size() == 0)
        {
            return false;
        }

        int previousIndex = selectedIndex;

        while(true)
        {
            previousIndex--;

            if(previousIndex < 0)
            {
                previousIndex = items.size() - 1;
            }

            if(previousIndex == selectedIndex)
            {
                break;
            }

            ChannelBuffers item = (ChannelBuffers)items.elementAt(previousIndex);

            if(item.isSlotEnabled(owner))
            {
                selectedIndex = previousIndex;
                return true;
            }
        }

        return false;
    }

    /**
     * The scan starts at 0, so its first candidate is the last entry, and it moves downward until
     * it reaches the selection. It therefore picks the highest-index enabled entry above the
     * selection. Example: 5 entries, selection 1, entry 4 disabled, entry 3 enabled: entry 3 is
     * selected. With the last entry selected, it returns false at once.
     */
    public final boolean findPrevious()
    {
        if(selectedIndex < 0)
        {
            return false;
        }

        if(items.size() == 0)
        {
            return false;
        }

        int previousIndex = 0;

        while(true)
        {
            previousIndex--;

            if(previousIndex < 0)
            {
                previousIndex = items.size() - 1;
            }

            if(previousIndex == selectedIndex)
            {
                break;
            }

            ChannelBuffers item = (ChannelBuffers)items.elementAt(previousIndex);

            if(item.isSlotEnabled(owner))
            {
                selectedIndex = previousIndex;
                return true;
            }
        }

        return false;
    }

    /**
     * Makes the selection fit the current entries and enabled flags. An out-of-range index becomes
     * -1, and a disabled entry hands over to the next enabled one, or to -1 if none passes.
     * setCurrentLevel calls this each time a page becomes current.
     */
    public final void validateSelection()
    {
        if(selectedIndex < 0)
        {
            return;
        }

        if(selectedIndex >= items.size())
        {
            selectedIndex = -1;
            return;
        }

        ChannelBuffers item = (ChannelBuffers)items.elementAt(selectedIndex);

        if(!item.isSlotEnabled(owner))
        {
            if(!selectNext())
            {
                selectedIndex = -1;
            }
        }
    }

    public final void setSelectedIndex(int value)
    {
        selectedIndex = value;
    }

    public final int getSelectedIndex()
    {
        return selectedIndex;
    }

    public final int getLeftSoftKey()
    {
        return leftSoftKey;
    }

    public final void setLeftSoftKey(int value)
    {
        leftSoftKey = value;
    }

    public final void setFullscreen(int value)
    {
        fullscreen = 1;
    }

    public final int getRightSoftKey()
    {
        return rightSoftKey;
    }

    public final void setRightSoftKey(int value)
    {
        rightSoftKey = value;
    }

    public final void setKeyMode(int value)
    {
        keyMode = 1;
    }

    public final int isFullscreen()
    {
        return fullscreen;
    }

    public final int getKeyMode()
    {
        return keyMode;
    }

    /**
     * With fullscreen at 1 it draws only the framed text box and returns. Otherwise it draws the
     * enabled entries as rows, with markers around the selected row and arrows when rows are cut
     * off.
     */
    public final void paint(Graphics g)
    {
        if(fullscreen == 1)
        {
            if(GameEngine.menuSprite != null)
            {
                if(GameEngine.getState() != 4)
                {
                    // When the text is shorter than the box, the frame shrinks to the text and is
                    // centred vertically. Example: max 100, text 60, y 50 gives top 70 and height
                    // 60, then a 3-pixel margin makes top 67 and height 66.
                    int boxHeight = owner.textBox.getMaxHeight();
                    int boxTop = owner.textBox.getY();

                    if(owner.textBox.getTotalHeight() < boxHeight)
                    {
                        boxTop += (boxHeight - owner.textBox.getTotalHeight()) / 2;
                        boxHeight = owner.textBox.getTotalHeight();
                    }

                    boxHeight += 6;
                    boxTop -= 3;

                    g.setClip(0, boxTop, GameEngine.getScreenWidth(), boxHeight);

                    // Stacks frame 2 of menuSprite down the clipped area. The do-while draws at
                    // least one tile even when boxHeight is 0.
                    int tileWidth = GameEngine.menuSprite.getFrameWidth(2, 0);
                    int tileHeight = GameEngine.menuSprite.getFrameHeight(2, 0);

                    int tileY = 0;

                    do
                    {
                        GameEngine.menuSprite.drawFrame(g, 2, 0,
                            GameEngine.getScreenWidth() / 2, boxTop + tileY, 0);
                    }
                    while((tileY += tileHeight) < boxHeight);

                    g.setClip(0, 0, GameEngine.getScreenWidth(), 320);

                    // Four outlines sit 1 to 4 pixels outside the tile column: black at 1 and 4,
                    // white at 2 and 3. drawRect covers width + 1 pixels, which is why each width
                    // has 1 subtracted.
                    g.setColor(0);
                    g.drawRect((GameEngine.getScreenWidth() - tileWidth) / 2 - 1,
                               boxTop - 1, tileWidth + 2 - 1,
                               boxHeight + 2 - 1);
                    g.drawRect((GameEngine.getScreenWidth() - tileWidth) / 2 - 4,
                               boxTop - 4, tileWidth + 2 * 4 - 1,
                               boxHeight + 2 * 4 - 1);
                    g.setColor(0xFFFFFF);
                    g.drawRect((GameEngine.getScreenWidth() - tileWidth) / 2 - 2,
                               boxTop - 2, tileWidth + 2 * 2 - 1,
                               boxHeight + 2 * 2 - 1);
                    g.drawRect((GameEngine.getScreenWidth() - tileWidth) / 2 - 3,
                               boxTop - 3, tileWidth + 2 * 3 - 1,
                               boxHeight + 2 * 3 - 1);

                    // An up arrow shows while scrollOffset >> 10 is below 0, and a down arrow
                    // shows while it is above the negated overflow height. Adding and subtracting
                    // tick makes both arrows bob.
                    if(owner.textBox.isOverflowing())
                    {
                        int tick = GameEngine.getAnimFrame();

                        if(owner.textBox.scrollOffset >> 10 < 0)
                        {
                            GameEngine.buttonSprite.drawFrame(g, 6, 0,
                                GameEngine.getScreenWidth() / 2, boxTop - tick, 0);
                        }

                        if(owner.textBox.scrollOffset >> 10 > -(
                            owner.textBox.getTotalHeight() -
                            owner.textBox.getMaxHeight()))
                        {
                            GameEngine.buttonSprite.drawFrame(g, 7, 0,
                                GameEngine.getScreenWidth() / 2,
                                boxTop + boxHeight + tick, 0);
                        }
                    }
                }
            }

            // The text is drawn after the frame so it sits on top, and with the normal font.
            owner.strings.setFont(GameEngine.fontSprite);
            owner.textBox.draw(g);

            return;
        }

        int width, offset;

        int drawY = owner.getRowHeight();
        int count = countVisible();

        // The x anchor follows the viewport alignment: left edge by default, plus half the width
        // for HCENTER, plus the full width for RIGHT. The same align flags go to drawString.
        int baseX = owner.viewport.getLeft();

        if((owner.viewport.getAlign() & Graphics.HCENTER) != 0)
        {
            baseX += owner.viewport.getWidth() >> 1;
        }
        else if((owner.viewport.getAlign() & Graphics.RIGHT) != 0)
        {
            baseX += owner.viewport.getWidth();
        }

        int baseY = owner.viewport.getTop();

        // Example: rows 30, 5 rows, gap 8 gives 150 + 32 = 182. In a 200-high viewport the block
        // starts 9 pixels down.
        int totalHeight = drawY * count + gap * (count - 1);

        if(owner.viewport.getHeight() > totalHeight)
        {
            baseY += (owner.viewport.getHeight() - totalHeight) / 2;
        }

        int offsetY = baseY;

        int countActive = owner.getCurrentLevel().countVisible();

        // lowerBound counts the rows shown before the selection. When fewer rows fit than exist,
        // the window is centred and baseY moves up so the selection lands in the last visible row.
        // Example: viewport 200, rows 30, 10 rows, selection in row 7: 6 rows fit and baseY = top
        // + 10 - 60, which puts the selection at top + 160, the sixth slot.
        if(gap <= 0 && GameEngine.getState() != 4)
        {
            int lowerBound = 0;

            for(int i = 0; i < items.size(); i++)
            {
                if(i == owner.getCurrentLevel().selectedIndex)
                {
                    break;
                }

                if(((ChannelBuffers)items.elementAt(i)).hasSlot)
                {
                    if(!owner.enabled[((ChannelBuffers)items.elementAt(i)).getSlot()])
                    {
                        continue;
                    }
                }

                lowerBound++;
            }

            countActive = owner.viewport.getHeight() / (drawY + gap);

            if(countActive < owner.getCurrentLevel().countVisible())
            {
                baseY = owner.viewport.getTop() + (owner.viewport.getHeight() -
                                                   countActive * (drawY + gap)) /
                        2;
                offsetY = baseY;

                if(lowerBound >= countActive)
                {
                    baseY -= (lowerBound + 1 - countActive) * (drawY + gap);
                }
            }
        }

        // Although it is named offsetX, this is added to y. It centres the font inside the row:
        // row 30 and font 15 give (16) >> 1 = 8.
        int offsetX = (owner.getRowHeight() - owner.strings.getFont().getHeight() +
                       1) >> 1;

        // Clipping to the visible rows hides the rows that were scrolled above or below.
        g.setClip(0, offsetY, GameEngine.getScreenWidth(), (drawY + gap) * countActive);

        // An entry whose slot flag is false is skipped without advancing baseY, so it leaves no
        // blank row.
        for(int i = 0; i < items.size(); i++)
        {
            if(((ChannelBuffers)items.elementAt(i)).hasSlot)
            {
                if(!owner.enabled[((ChannelBuffers)items.elementAt(i)).getSlot()])
                {
                    continue;
                }
            }

            String text = "";
            boolean selected = false;

            ChannelBuffers item = (ChannelBuffers)items.elementAt(i);

            offset = owner.viewport.getAlign();

            if(i == selectedIndex)
            {
                selected = true;
            }

            if(item.isLabel)
            {
                text = owner.labels[item.getTextId()];
            }
            else
            {
                text = GameEngine.textBundle.getValue(item.getTextId());
            }

            if(selected)
            {
                owner.strings.setFont(GameEngine.highlightFontSprite);
            }
            else
            {
                owner.strings.setFont(GameEngine.fontSprite);
            }

            owner.strings.drawString(g, text, baseX, baseY + offsetX, offset);

            width = GameEngine.textBundle.measure(text);

            // The clip is saved, widened so the markers outside the row area can be drawn, and
            // then restored. The markers sit 4 pixels beyond each side of the measured width
            // around the screen centre, and their frame cycles with tickCount.
            if(selected)
            {
                int endX = g.getClipX();
                int endY = g.getClipY();
                int endZ = g.getClipWidth();
                int startZ = g.getClipHeight();

                g.setClip(0, 0, GameEngine.getScreenWidth(), 320);

                GameEngine.menuSprite.drawFrame(g, 3, GameEngine.tickCount %
                                                GameEngine.menuSprite.frames[3].length,
                                                GameEngine.getScreenWidth() / 2 - width /
                                                2 -
                                                GameEngine.menuSprite.
                                                getFrameWidth(3, 0) - 4,
                                                baseY + offsetX +
                                                (owner.strings.getFont().getHeight() -
                                                 GameEngine.menuSprite.
                                                 getFrameHeight(3, 0)) / 2, 0);

                GameEngine.menuSprite.drawFrame(g, 3, GameEngine.tickCount %
                                                GameEngine.menuSprite.frames[3].length,
                                                GameEngine.getScreenWidth() / 2 + width /
                                                2 + 4,
                                                baseY + offsetX +
                                                (owner.strings.getFont().getHeight() -
                                                 GameEngine.menuSprite.
                                                 getFrameHeight(3, 0)) / 2, 0);

                g.setClip(endX, endY, endZ, startZ);
            }

            // Restores the normal font so the next row and the text box do not inherit the
            // highlight font.
            owner.strings.setFont(GameEngine.fontSprite);

            baseY += drawY + gap;
        }

        g.setClip(0, 0, GameEngine.getScreenWidth(), 320);

        // Arrows appear only when rows were cut off. The top arrow sits just below the height of
        // menuSprite frame 0, the bottom one at y 267, and both bob with getAnimFrame.
        if(countActive < owner.getCurrentLevel().countVisible())
        {
            GameEngine.buttonSprite.drawFrame(g, 6, 0, GameEngine.getScreenWidth() / 2,
                                               GameEngine.menuSprite.getFrameHeight(0,
                0) - GameEngine.getAnimFrame(), 0);
            GameEngine.buttonSprite.drawFrame(g, 7, 0, GameEngine.getScreenWidth() / 2,
                                               267 + GameEngine.getAnimFrame(), 0);
        }
    }

    /**
     * The number of items that pass isSlotEnabled, which is used for layout and scrolling.
     */
    private int countVisible()
    {
        int result = 0;

        for(int i = 0; i < items.size(); i++)
        {
            if(getItem(i).isSlotEnabled(owner))
            {
                result++;
            }
        }

        return result;
    }
}
