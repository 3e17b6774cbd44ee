/*
 * Loads menu pages from a binary resource and owns the state those pages share: label texts,
 * per-slot enabled flags, row height, viewport, text box area and string drawer. One page is
 * current at a time, and drawing and action queries are passed to it, falling back to null or 0
 * when no page is current. load must run before setCurrentLevel or getLevel can return pages, and
 * strings and textBoxArea must be set before buildTextBox, which must come before showText.
 */
import java.io.DataInputStream;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

public final class ScreenController
{
    /**
     * Font and string source used by painting and the text box. buildTextBox hands it to the text
     * box, so it must be set first.
     */
    public StringTable strings;

    /**
     * MenuPanel pages in file order, indexed by setCurrentLevel and getLevel.
     */
    private Vector levels;
    private MenuPanel currentLevel;
    /**
     * Texts for entries flagged as labels, indexed by the entry's text id and sized by load.
     */
    String[] labels;
    /**
     * Per-slot flags indexed by an entry's slot and sized by load. New arrays start all false, so
     * paint skips every slotted entry until setEnabled sets its flag.
     */
    boolean[] enabled;
    /**
     * Stays null until buildTextBox runs. showText and full-screen painting use it.
     */
    ScrollText textBox = null;

    /**
     * Pixel height of one menu row. At 0, adjustGap leaves gap unchanged.
     */
    private int rowHeight = 0;

    public Placement viewport = null;
    public Placement textBoxArea = null;

    public ScreenController()
    {
        levels = new Vector();

        viewport = new Placement();
        textBoxArea = new Placement();
    }

    public final void setRowHeight(int index)
    {
        rowHeight = index;
    }

    public final int getRowHeight()
    {
        return rowHeight;
    }

    public final void draw(Graphics g)
    {
        if(currentLevel != null)
        {
            currentLevel.paint(g);
        }
    }

    public final MenuPanel getLevel(int i)
    {
        if(i < levels.size())
        {
            return (MenuPanel)levels.elementAt(i);
        }

        return null;
    }

    public final MenuPanel getCurrentLevel()
    {
        return currentLevel;
    }

    /**
     * validateSelection runs here, so enabled flags set before this call decide where the
     * selection lands.
     */
    public final void setCurrentLevel(int i)
    {
        currentLevel = (MenuPanel)levels.elementAt(i);
        currentLevel.validateSelection();
    }

    public final Vector getActions(int keyList)
    {
        if(currentLevel != null)
        {
            return currentLevel.getActions(keyList);
        }

        return null;
    }

    public final Vector getEntryActions(int keyList)
    {
        // These helpers always read key list 7, and keyList is ignored.
        if(currentLevel != null)
        {
            return currentLevel.getDefaultActions(7);
        }

        return null;
    }

    public final Vector getSelectedEntryActions(int keyList)
    {
        if(currentLevel != null)
        {
            return currentLevel.getSelectedActions(7);
        }

        return null;
    }

    /**
     * A negative keyList yields 0 without asking the page.
     */
    public final int countActions(int keyList)
    {
        if(currentLevel != null && keyList >= 0)
        {
            return currentLevel.countActions(keyList);
        }

        return 0;
    }

    public final int countEntryActions()
    {
        if(currentLevel != null)
        {
            return currentLevel.countDefaultActions(7);
        }

        return 0;
    }

    public final int countSelectedEntryActions()
    {
        if(currentLevel != null)
        {
            return currentLevel.countSelectedActions(7);
        }

        return 0;
    }

    public final void setLabel(String text, int index)
    {
        labels[index] = text;
    }

    public final void setEnabled(int index, boolean val)
    {
        enabled[index] = val;
    }

    /**
     * Reads 4 leading bytes that are skipped, the action count, one argument count per action, the
     * page count, and then each page. An exception ends reading early: pages read so far stay in
     * levels, and labels and enabled remain null because they are only assigned at the end. levels
     * is not cleared, so a second call appends pages.
     */
    public final void load(MIDlet main, String filename)
    {
        DataInputStream input = new DataInputStream(main.getClass().getResourceAsStream(filename));

        try
        {
            labels = null;
            enabled = null;

            int flags = 0;

            input.readByte();
            input.readByte();
            input.readByte();
            input.readByte();

            int action;
            int rowCount;

            // argCounts is indexed by action number. An action byte at or above actionCount throws
            // and ends the load through the catch.
            int actionCount = input.readUnsignedByte();

            int[] argCounts = new int[actionCount];

            for(int i = 0; i < actionCount; i++)
            {
                argCounts[i] = input.readUnsignedByte();
            }

            int levelCount = input.readUnsignedByte();

            // Starting at 10 means labels always gets at least 12 entries, even when no label ids
            // are read.
            int labelCount = 10;
            int slotCount = 0;

            for(int i = 0; i < levelCount; i++)
            {
                MenuPanel level = new MenuPanel(this);

                levels.addElement(level);
                level.setOwner(this);

                // Read as signed bytes, so soft keys range from -128 to 127.
                level.setLeftSoftKey(input.readByte());
                level.setRightSoftKey(input.readByte());

                int itemCount = input.readUnsignedByte();

                for(int j = 0; j < itemCount; j++)
                {
                    ChannelBuffers item = new ChannelBuffers();

                    int textId = input.readUnsignedByte();

                    item.setTextId(textId);

                    flags = input.readUnsignedByte();

                    if((flags & 1) != 0)
                    {
                        item.isLabel = true;
                    }
                    else
                    {
                        item.isLabel = false;
                    }

                    if((flags & 2) != 0)
                    {
                        item.hasSlot = true;
                    }
                    else
                    {
                        item.hasSlot = false;
                    }

                    if((flags & 4) != 0)
                    {
                        item.slotIgnored = true;
                    }
                    else
                    {
                        item.slotIgnored = false;
                    }

                    if(item.isLabel)
                    {
                        if(textId > labelCount)
                        {
                            labelCount = textId;
                        }
                    }

                    if(item.hasSlot)
                    {
                        int slot = input.readUnsignedByte();

                        item.setSlot(slot);

                        if(slot > slotCount)
                        {
                            slotCount = slot;
                        }
                    }

                    // Each item always has 8 key lists. Each list holds a count byte followed by
                    // that many rows.
                    for(int k = 0; k < 8; k++)
                    {
                        rowCount = input.readUnsignedByte();

                        for(int l = 0; l < rowCount; l++)
                        {
                            action = input.readUnsignedByte();

                            // Element 0 holds the action number, and the shorts fill elements 1
                            // through argCounts[action].
                            int[] row = newIntArray(action, argCounts[action]);

                            for(int m = 0; m < argCounts[action]; m++)
                            {
                                row[m + 1] = input.readShort();
                            }

                            item.addEntry(k, row);
                        }
                    }

                    // Each page's first entry becomes its defaults entry and is not a selectable
                    // row.
                    if(j == 0)
                    {
                        level.setDefaults(item);
                    }
                    else
                    {
                        level.addItem(item);
                    }
                }
            }

            // room for the highest id plus one extra slot
            labelCount += 2;

            if(labelCount > 0)
            {
                labels = new String[labelCount];
            }
            else
            {
                labels = null;
            }

            // Example: a highest slot of 5 yields 7 flags; with no slotted entries there are 2.
            slotCount += 2;

            if(slotCount > 0)
            {
                enabled = new boolean[slotCount];
            }
            else
            {
                enabled = null;
            }
        }
        catch(Exception e)
        {
        }
        finally
        {
            try
            {
                input.close();
            }
            catch(Exception e)
            {
            }
        }
    }

    /**
     * Example: action 3 with 2 arguments gives {3, 0, 0}, and load then fills the last two.
     */
    public static int[] newIntArray(int a, int b)
    {
        int[] values = new int[b + 1];
        values[0] = a;
        return values;
    }

    /**
     * Places the text box inside textBoxArea minus its padding. Example: left 10, padLeft 4, width
     * 100, padRight 4 gives x 14 and a wrap width of 92.
     */
    public final void buildTextBox()
    {
        textBox = new ScrollText();

        textBox.setFont(strings);
        textBox.setX(textBoxArea.getLeft() + textBoxArea.getPadLeft());
        textBox.setY(textBoxArea.getTop() + textBoxArea.getPadTop());

        textBox.setWrapWidth(textBoxArea.getWidth() - textBoxArea.getPadLeft() - textBoxArea.getPadRight());
        textBox.setMaxHeight(textBoxArea.getHeight() - textBoxArea.getPadTop() - textBoxArea.getPadBottom());
        textBox.setAlign(textBoxArea.getAlign());
    }

    /**
     * textBox must already exist, which requires buildTextBox to have run.
     */
    public final void showText(int index, boolean fromLabels)
    {
        if(fromLabels)
        {
            textBox.setText(labels[index]);
        }
        else
        {
            textBox.setText(strings.getValue(index));
        }
    }

    public final ScrollText getTextBox()
    {
        return textBox;
    }
}
