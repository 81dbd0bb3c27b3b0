import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/*
    The game: menus, map, rules, texts and data.
*/
public class GameState {

    static Launcher midlet; // The running MIDlet
    static GameCanvas canvas; // The game canvas

    static Random random = new Random();

    // Texts and settings

    static Hashtable texts = null; // Text id (Integer) to text
    static short params[] = new short[1000]; // Numeric settings by key
    static int flags = 0; // 1 pause opens the pause menu, 4 one-axis cursor keys
    static int maxStage = 0;
    static int zoneLimit = 0; // Most menu item zones
    static int mapMinY = 0;
    static Image icons = null; // Icon strip, one square icon per type

    static short iconType[] = new short[87];
    static short iconX[] = new short[87];
    static short iconY[] = new short[87];

    // Map

    static String mainMap = "/main.map";
    static String titleMap = "/title.map";
    static MapObject tiles[][] = null; // tiles[row][col]
    static int rowCount = 0;
    static int colCount = 0;
    static int mapWidth = 0;
    static short mapX = 0, mapY = 0; // Map offset on screen
    static short selCol = 0, selRow = 0; // Selected tile
    static boolean mark = false; // Outline the device tiles
    boolean alternate = false; // Zigzag step state of the diagonal keys

    // Stage

    static MapObject objects[] = null; // The stage's devices
    static MapObject focusList[][] = null; // Devices grouped by tile, in tile order
    static int focusIndex = 0;
    static Vector slotList = new Vector(); // Slot rows while a stage loads
    static short slotTable[][] = null; // Per slot: devices, devices on target, 1 once unlocked
    static byte tileTable[][] = null; // Per tile: [0] its slot or -1
    static Object mapA, mapB, mapC, cache; // Per-stage data, dropped on each stage load
    static int moveLimit = 0;
    static int mode = 0; // 1 menu, 2 playing, 8 device switched, 9 item changed
    static boolean busy = true; // True until the stage starts

    // Per tile type: item value, text id pairs for the item cyclers
    static short itemLists[][] =
    {
        {1, 150, 2, 151},
        {1, 150, 2, 151, 3, 152},
        {5, 153, 6, 154, 7, 155},
        {1, 150, 2, 151, 3, 152, 4, 156},
    };

    // counters[i][0] this stage, [i][1] all stages: moves, time, slots unlocked, score
    static int counters[][] = new int[4][2];

    // Menus

    /*
        Panels by id, 4 shorts an item: text id, soft key (1 left, 2 right), action, argument.
        Actions: 0 text only, 100 open panel, 101 start stage, 102 close the menu, 103 exit,
        104 map view.
    */
    static short actionTable[][] =
    {
        {100, 0, 101, 0, 101, 0, 103, 0}, // 0 main menu
        {102, 1, 100, 0}, // 1 intro
        {}, {}, {}, {}, {}, {}, {}, {}, {}, {}, {}, {}, {},
        {102, 2, 102, 0, 103, 0, 104, 0, 104, 0, 100, 0}, // 15 in-game menu
        {102, 0, 102, 0, 143, 0, 0, 0, 104, 0, 100, 0}, // 16 pause menu
        {105, 0, 102, 0, 103, 0, 104, 0}, // 17 stage start
        {}, {}, {},
        {}, // 21 tile info
        {}, {}, {}, {}, {}, {}, {},
        {192, 0, 0, 0, 106, 2, 100, 15}, // 29 corner panel
    };

    static int panelId = -1; // The open panel
    static boolean menuOpen = false;
    static boolean needRedraw = true;
    static short hoverIndex = -1;
    static int leftSoftItem = -1, rightSoftItem = -1; // Items of the left and right soft keys
    static int maxScroll = 0; // Top of the item view
    static int viewHeight = 0;
    static int contentHeight = 0;
    static int scrollPos = 0; // Top of the first item
    static Vector messages = new Vector();
    static int lastKey = -5;

    public GameState()
    {
        GameCanvas.colors = new int[]
        {
            0x40C040, 0x102030, 0x203050, 0x000000, 0xC0C0E0, // bar, map, menu box, loader, box border
            0x608040, 0x909090, 0x4060C0, 0xC0A060, // tile types 0 to 3
            0xFFFFFF, 0xFFFF00, 0xFFFFFF, 0x000000, // loader text, selection, pause text, pause
            0x40FF40, 0xFF4040, 0x000000, 0xFFFFFF, // on target, off target, logo loader, logo bar
            0x000000, 0xFFFFFF, 0x000000, // HUD, HUD text, label shadow
            0xFFFF80, 0x000000, 0xFFFFFF, 0x000000, 0xE0E0E0, // labels 1, 1 outline, 2, 2 outline, 4
            0xFFFFFF, 0xFFFFFF, 0xFFFFFF, 0xFFFFFF, 0xFFFFFF, 0xFFFFFF, // logo screens
        };

        GameCanvas.fonts = new Font[]
        {
            Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL),
            Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM),
            Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM),
        };
    }

    /*
        Reads a resource as its non-empty, trimmed lines.
    */
    static Vector readLines(String name)
    {
        Vector lines = new Vector();
        try
        {
            // When the resource is missing this stream is null and in.read() throws; every failure
            // is rethrown as a RuntimeException carrying the resource name, and setLocale relies
            // on that to fall back.
            InputStream in = GameState.class.getResourceAsStream(name);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            for (int b = in.read(); b != -1; b = in.read()) out.write(b);
            in.close();

            String text = new String(out.toByteArray(), "UTF-8");
            int start = 0;
            // Running up to i == length flushes a last line that has no closing newline.
            for (int i = 0; i <= text.length(); i++)
            {
                if (i < text.length() && text.charAt(i) != '\n') continue;
                // Trimming also drops the carriage return that a CRLF file leaves at the end of
                // each line.
                String line = text.substring(start, i).trim();
                // Blank lines are dropped, so callers never see an empty line.
                if (line.length() > 0) lines.addElement(line);
                start = i + 1;
            }
        }
        catch (Exception ex) { throw new RuntimeException(name); }
        return lines;
    }

    /*
        Parses the numbers of a line separated by spaces.
    */
    static short[] parseNumbers(String line)
    {
        Vector values = new Vector();
        int start = 0;
        // Running to the end flushes the last number; i > start skips empty tokens, so repeated
        // spaces are allowed.
        for (int i = 0; i <= line.length(); i++)
        {
            if (i < line.length() && line.charAt(i) != ' ') continue;
            if (i > start) values.addElement(line.substring(start, i));
            start = i + 1;
        }

        short numbers[] = new short[values.size()];
        // Each value is cut to a short, so numbers outside -32768 to 32767 wrap. A token that is
        // not a number throws NumberFormatException.
        for (int i = numbers.length; --i >= 0;) { numbers[i] = (short)Integer.parseInt((String)values.elementAt(i)); }
        return numbers;
    }

    /*
        Loads the texts of a locale's language, English when it has none.
    */
    static void setLocale(String locale)
    {
        Vector lines;
        // A locale shorter than two characters, or null, throws here as well and falls back to
        // English.
        try { lines = readLines("/" + locale.substring(0, 2) + ".txt"); }
        catch (Exception ex) { lines = readLines("/EN.txt"); }

        Hashtable table = new Hashtable();
        // This runs backwards, so for an id that appears twice the first line is put last and
        // wins.
        for (int i = lines.size(); --i >= 0;)
        {
            String line = (String)lines.elementAt(i);
            int space = line.indexOf(' ');
            // Each line is an id, one space, then the text. A line without a space throws here.
            table.put(new Integer(Integer.parseInt(line.substring(0, space))), line.substring(space + 1));
        }
        // The table is published only once it is complete, so getText never sees a half-filled
        // table.
        texts = table;
    }

    /*
        Returns a text, "" when it is absent or the texts are not loaded yet.
    */
    static String getText(int id)
    {
        if (texts == null) return "";
        String text = (String)texts.get(new Integer(id));
        return text == null ? "" : text;
    }

    /*
        Breaks a text at spaces into lines no wider than width.
    */
    static String[] wrapText(String text, Font font, int width, int unused)
    {
        Vector lines = new Vector();
        String line = "";

        // The loop runs to the end so the last word is handled. An empty text yields one empty
        // line, so the result is never empty.
        for (int i = 0; i <= text.length();)
        {
            int space = text.indexOf(' ', i);
            if (space < 0) space = text.length();

            String word = text.substring(i, space);
            String joined = line.length() == 0 ? word : line + " " + word;
            // A word wider than width still goes on a line of its own, unbroken. Example: if "ab
            // cd" fits but "ab cd ef" does not, the lines are "ab cd" and "ef".
            if (line.length() > 0 && font.stringWidth(joined) > width) { lines.addElement(line); line = word; }
            else line = joined;
            i = space + 1;
        }
        lines.addElement(line);

        String result[] = new String[lines.size()];
        lines.copyInto(result);
        return result;
    }

    /*
        Loads /settings.txt: numeric keys fill params, named keys set the other settings.
    */
    static void loadSettings()
    {
        Vector lines = readLines("/settings.txt");
        // This runs backwards, so for a key that appears twice the first line wins.
        for (int i = lines.size(); --i >= 0;)
        {
            String line = (String)lines.elementAt(i);
            int space = line.indexOf(' ');
            String key = line.substring(0, space);
            // Key and value are split at the first space; a line without one throws.
            int value = Integer.parseInt(line.substring(space + 1).trim());

            if (key.equals("flags")) flags = value;
            else if (key.equals("maxStage")) maxStage = value;
            else if (key.equals("zoneLimit")) zoneLimit = value;
            else if (key.equals("mapMinY")) mapMinY = value;
            else params[Integer.parseInt(key)] = (short)value;
        }
    }

    static boolean hasFlag(int flag)
    {
        // True only when every bit of flag is set, so hasFlag(5) needs both 1 and 4.
        return (flags & flag) == flag;
    }

    /*
        Loads the icon images.
    */
    static void loadAssets()
    {
        try { icons = Image.createImage("/icons.png"); }
        catch (Exception ex) { throw new RuntimeException("/icons.png"); }
    }

    /*
        Loads a map of digit rows, a digit a tile: its type.
    */
    static void loadMap(String name)
    {
        Vector lines = readLines(name);
        // The first line sets the column count. A shorter later line throws and a longer one is
        // cut; an empty file throws.
        int rows = lines.size(), cols = ((String)lines.elementAt(0)).length();
        MapObject map[][] = new MapObject[rows][cols];

        for (int row = 0; row < rows; row++)
        {
            String line = (String)lines.elementAt(row);
            for (int col = 0; col < cols; col++)
            {
                MapObject tile = new MapObject();
                tile.col = (short)col;
                tile.row = (short)row;
                tile.attrs = new short[12];
                // The digit is the tile type, 0 to 3, which picks colors 5 to 8 in drawMap.
                tile.attrs[11] = (short)(line.charAt(col) - '0');
                map[row][col] = tile;
            }
        }

        tiles = map;
        rowCount = rows;
        colCount = cols;
        // This is the horizontal extent of the grid: tile offsets run from -(rows-1)*48 to
        // (cols-1)*48, plus a 96 wide tile. A 10 by 12 map is 1056 wide.
        mapWidth = (rowCount + colCount) * 48;
    }

    /*
        Loads a stage: its move limit, then one device a line:
        kind col row type state value target slot.
    */
    static void loadEntries(Vector entries, int stage)
    {
        Vector lines = readLines("/stage" + stage + ".txt");
        // The first line holds the move limit alone.
        moveLimit = Integer.parseInt((String)lines.elementAt(0));

        tileTable = new byte[rowCount * colCount][];
        // Every tile starts with slot -1, meaning no slot.
        for (int i = tileTable.length; --i >= 0;) { tileTable[i] = new byte[] {-1}; }

        for (int i = 1; i < lines.size(); i++)
        {
            short v[] = parseNumbers((String)lines.elementAt(i));

            MapObject device = new MapObject();
            device.kind = (byte)v[0];
            device.col = v[1];
            device.row = v[2];
            device.value = v[5];
            device.data = new short[] {v[3], v[4], v[5], v[6], v[7], 0};
            entries.addElement(device);

            MapObject tile = tiles[device.row][device.col];
            // The tile and its device share this one data array, so a change made through the tile
            // is seen through the device.
            tile.data = device.data;
            // A second device on the same tile replaces the first here, in tileTable and in
            // focusList; the first stays in entries.
            tile.object = device;
            // The slot is stored as a byte, so slot numbers above 127 wrap.
            tileTable[(device.row * colCount) + device.col][0] = (byte)v[7];

            // Slot -1 means no slot. Rows are added up to the slot number, so unused numbers in
            // between get rows of zeros.
            if (v[7] < 0) continue;
            while (slotList.size() <= v[7]) slotList.addElement(new short[3]);
            short slot[] = (short[])slotList.elementAt(v[7]);
            slot[0]++;
            // This counts the devices already on target at load; unlockSlot recounts later.
            if (v[5] == v[6]) slot[1]++;
        }

        slotTable = new short[slotList.size()][];
        slotList.copyInto(slotTable);

        Vector groups = new Vector();
        for (int row = 0; row < rowCount; row++)
        {
            for (int col = 0; col < colCount; col++)
            {
                // There is one group per device tile, in row-major order.
                if (tiles[row][col].object != null) groups.addElement(new MapObject[] {(MapObject)tiles[row][col].object});
            }
        }
        focusList = new MapObject[groups.size()][];
        groups.copyInto(focusList);
    }

    /*
        Puts the per-game state back to its start.
    */
    static void resetData()
    {
        selCol = selRow = 0;
        mapX = mapY = 0;
        mark = false;
        messages.removeAllElements();
        busy = true;
        mode = 0;
        // Only the this-stage column is cleared; the all-stage totals in column 1 are kept.
        for (int i = 4; --i >= 0;) { counters[i][0] = 0; }
    }

    /*
        Opens a panel: hover, soft keys, scroll geometry and a zone an item.
    */
    static void setPanel(int id)
    {
        panelId = id;
        short items[] = actionTable[id];
        int count = items.length / 4;

        // A panel with no items gets hover -1.
        hoverIndex = (short)(count > 0 ? 0 : -1);
        leftSoftItem = rightSoftItem = -1;
        // This runs backwards, so when two items use the same soft key the lower index wins.
        for (int i = count; --i >= 0;)
        {
            if (items[(i * 4) + 1] == 1) leftSoftItem = i;
            else if (items[(i * 4) + 1] == 2) rightSoftItem = i;
        }

        // The intro and the tile info show their text as a message
        messages.removeAllElements();
        if (id == 1 || id == 21) messages.addElement(id == 1 ? getText(107) : describe(selRow, selCol));

        int margin = params[703], width = GameCanvas.screenWidth - (2 * margin), itemHeight = itemHeight();
        // Messages wrap at width - 12, the same inset drawAll draws them with.
        contentHeight = (count * itemHeight) + messageHeight(width - 12);
        // The view is capped at the screen less the margins and 6 pixels of padding above and
        // below; content past that scrolls.
        viewHeight = Math.min(contentHeight, GameCanvas.screenHeight - (2 * margin) - 12);
        // This centres the view vertically: a 320 high screen with a 100 high view puts its top at
        // 110.
        maxScroll = (GameCanvas.screenHeight - viewHeight) / 2;
        scrollPos = maxScroll;

        GameCanvas.resizeZones(count + 1);
        // Zones follow the unscrolled layout from the view top. The loop stops at the first
        // addZone that returns false.
        for (int i = 0; i < count && GameCanvas.addZone(margin, maxScroll + (i * itemHeight), width, itemHeight - 1, 0, i); i++) { }

        needRedraw = true;
    }

    static int itemHeight()
    {
        // drawAll, setPanel and showHovered all share this row height.
        return GameCanvas.fonts[1].getHeight() + 6;
    }

    /*
        Height of the messages wrapped to width.
    */
    static int messageHeight(int width)
    {
        int lines = 0;
        for (int i = messages.size(); --i >= 0;) { lines += wrapText((String)messages.elementAt(i), GameCanvas.fonts[0], width, 0).length; }
        return lines * GameCanvas.fonts[0].getHeight();
    }

    /*
        Draws the open panel: its box, the items at the scroll position, then the messages.
    */
    static void drawAll(Graphics graphics)
    {
        int margin = params[703], width = GameCanvas.screenWidth - (2 * margin), itemHeight = itemHeight();
        short items[] = actionTable[panelId];

        // Nothing draws under the title's panels
        if (GameCanvas.screenState == 8)
        {
            graphics.setColor(GameCanvas.colors[1]);
            graphics.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
        }

        graphics.setColor(GameCanvas.colors[2]);
        graphics.fillRect(margin, maxScroll - 6, width, viewHeight + 12);
        graphics.setColor(GameCanvas.colors[4]);
        // MIDP drawRect covers width + 1 by height + 1 pixels, hence the - 1 so the border matches
        // the filled box.
        graphics.drawRect(margin, maxScroll - 6, width - 1, viewHeight + 11);

        // Items and messages both start from scrollPos, so they scroll together.
        int y = scrollPos;
        for (int i = 0; i < items.length / 4; i++, y += itemHeight)
        {
            int label = (i == hoverIndex) ? 1 : 2;
            if (label == 1)
            {
                // Mark the hovered item
                graphics.setClip(margin, maxScroll, width, viewHeight);
                graphics.setColor(GameCanvas.colors[10]);
                graphics.drawRect(margin + 2, y, width - 5, itemHeight - 2);
            }

            GameCanvas.setButtonLayout(label, margin, y, width, itemHeight, 4 | 8 | 256);
            GameCanvas.setTextMask(label, margin, maxScroll, width, viewHeight);
            GameCanvas.drawText(getText(items[i * 4]), label, GameCanvas.fonts[1], graphics);
        }

        for (int i = 0; i < messages.size(); i++)
        {
            // Messages wrap at width - 12, matching messageHeight.
            String lines[] = wrapText((String)messages.elementAt(i), GameCanvas.fonts[0], width - 12, 0);
            int height = lines.length * GameCanvas.fonts[0].getHeight();

            GameCanvas.setButtonLayout(4, margin + 6, y, width - 12, height, 1 | 256);
            GameCanvas.setTextMask(4, margin, maxScroll, width, viewHeight);
            GameCanvas.drawTextLines(lines, 4, GameCanvas.fonts[0], graphics);
            y += height;
        }
    }

    /*
        Hovers the next item, scrolling it into view.
    */
    static void hoverNext()
    {
        // Hover stops at the last item; there is no wrap-around.
        if (hoverIndex < (actionTable[panelId].length / 4) - 1) hoverIndex++;
        showHovered();
    }

    /*
        Hovers the previous item, scrolling it into view.
    */
    static void hoverPrevious()
    {
        // Hover stops at the first item.
        if (hoverIndex > 0) hoverIndex--;
        showHovered();
    }

    static void showHovered()
    {
        // -1 means an empty panel, so there is nothing to show.
        if (hoverIndex < 0) return;
        int itemHeight = itemHeight(), top = scrollPos + (hoverIndex * itemHeight);

        // Example: item height 20, view top 100, view height 60, scrollPos 100 and hover 3 put the
        // item at 160 to 180. That is past 160, so scrollPos drops by 20 to 80.
        if (top < maxScroll) scrollPos += maxScroll - top;
        else if (top + itemHeight > maxScroll + viewHeight) scrollPos -= (top + itemHeight) - (maxScroll + viewHeight);
    }

    /*
        Runs the hovered item.
    */
    static void runHovered()
    {
        if (hoverIndex >= 0) selectItem(hoverIndex, 0);
    }

    /*
        Runs an item's action.
    */
    static void selectItem(int item, int unused)
    {
        short items[] = actionTable[panelId];
        // Each item is 4 shorts; the action sits at offset 2 and its argument at offset 3.
        int argument = items[(item * 4) + 3];

        // Actions not listed here, such as 0, do nothing.
        switch (items[(item * 4) + 2])
        {
            case 100: setPanel(argument); break;
            // The argument is the stage number.
            case 101: GameCanvas.stage = argument; closeMenu(); GameCanvas.loader = new ProgressBar(canvas, 2, 9); break;
            case 102: closeMenu(); setMode(2); break;
            case 103: canvas.setScreen(7); break;
            case 104: openMap(); break;
        }
    }

    static void closeMenu()
    {
        messages.removeAllElements();
        menuOpen = false;
        needRedraw = true;
        GameCanvas.setDynamicZones(false);
    }

    /*
        Closes the menu and shows the map view over the open screen, which it goes back to.
    */
    static void openMap()
    {
        closeMenu();
        // This is read before setScreen, while screenState still names the screen the map was
        // opened from.
        GameCanvas.view.backScreen = GameCanvas.screenState;
        canvas.setScreen(18);
    }

    /*
        On the live map, opens the pause menu.
    */
    static void showPauseMenu()
    {
        // Only screen 9 has a pause menu; elsewhere the call does nothing.
        if (GameCanvas.screenState != 9) return;

        setPanel(16);
        menuOpen = true;
        GameCanvas.setDynamicZones(true);
        setMode(1);
    }

    /*
        A key pressed while paused resumes.
    */
    static void handleKey(int key)
    {
        GameCanvas.resumeGame();
    }

    /*
        Lays the open panel out again and redraws.
    */
    static void refreshScreen()
    {
        if (menuOpen == true)
        {
            // setPanel puts hover back to 0 and the scroll back to the top, so the hover is kept
            // and scrolled back into view.
            short hover = hoverIndex;
            setPanel(panelId);
            hoverIndex = hover;
            showHovered();
        }
        needRedraw = true;
    }

    /*
        The tick while the game waits.
    */
    static void updateGame()
    {
        GameCanvas.tickCount++;
    }

    /*
        Screen position of a tile's top left corner.
    */
    static int tileX(int x, int row, int col)
    {
        // Example: a 10 by 12 map is 1056 wide. Row 0, col 11 lands at x - 96, so its right edge
        // is x; row 9, col 0 lands at x - 1056.
        return x - mapWidth + (((col - row) + rowCount - 1) * 48);
    }

    static int tileY(int y, int row, int col)
    {
        // Each step in row or column moves half a tile, 24 of the 48 pixel height.
        return y + ((col + row) * 24);
    }

    /*
        Draws a diamond of size w x h at (x, y), filled or outlined.
    */
    static void drawDiamond(Graphics graphics, int x, int y, int w, int h, int color, boolean fill)
    {
        graphics.setColor(color);
        if (fill == true)
        {
            // w and h are halved with integer division, so odd sizes lean left and up.
            graphics.fillTriangle(x, y + (h / 2), x + (w / 2), y, x + w, y + (h / 2));
            graphics.fillTriangle(x, y + (h / 2), x + (w / 2), y + h, x + w, y + (h / 2));
            return;
        }
        graphics.drawLine(x, y + (h / 2), x + (w / 2), y);
        graphics.drawLine(x + (w / 2), y, x + w, y + (h / 2));
        graphics.drawLine(x + w, y + (h / 2), x + (w / 2), y + h);
        graphics.drawLine(x + (w / 2), y + h, x, y + (h / 2));
    }

    /*
        The colour of a device: fixed, on target or off target.
    */
    static int deviceColor(MapObject tile)
    {
        // Call this only for tiles with a device; a plain tile has a null object.
        if (((MapObject)tile.object).kind == 1) return GameCanvas.colors[4];
        // Colour 13 when the value equals the target, 14 otherwise.
        return GameCanvas.colors[tile.data[2] == tile.data[3] ? 13 : 14];
    }

    /*
        Draws the map with its top right end at x and its top at y.
    */
    public void drawMap(Graphics graphics, int x, int y)
    {
        int width = GameCanvas.screenWidth, height = GameCanvas.screenHeight;
        Font font = GameCanvas.fonts[0];

        graphics.setColor(GameCanvas.colors[1]);
        graphics.fillRect(0, 0, width, height);
        graphics.setFont(font);

        for (int row = 0; row < rowCount; row++)
        {
            for (int col = 0; col < colCount; col++)
            {
                int sx = tileX(x, row, col), sy = tileY(y, row, col);
                // Tiles whose 96 by 48 box lies wholly off screen are skipped.
                if (sx > width || sx + 96 < 0 || sy > height || sy + 48 < 0) continue;

                MapObject tile = tiles[row][col];
                drawDiamond(graphics, sx, sy, 96, 48, GameCanvas.colors[5 + tile.attrs[11]], true);
                drawDiamond(graphics, sx, sy, 96, 48, GameCanvas.colors[1], false);

                short data[] = tile.data;
                if (data != null)
                {
                    int cx = sx + 48, cy = sy + 24;
                    graphics.setColor(deviceColor(tile));
                    // Type 0 is a square, 1 a circle, 2 a rounded box, and any other type a
                    // triangle.
                    switch (data[0])
                    {
                        case 0: graphics.fillRect(cx - 8, cy - 8, 16, 16); break;
                        case 1: graphics.fillArc(cx - 8, cy - 8, 16, 16, 0, 360); break;
                        case 2: graphics.fillRoundRect(cx - 9, cy - 6, 18, 12, 6, 6); break;
                        default: graphics.fillTriangle(cx, cy - 9, cx - 9, cy + 7, cx + 9, cy + 7); break;
                    }
                    graphics.setColor(GameCanvas.colors[19]);
                    graphics.drawString(String.valueOf(data[2]), cx, cy - (font.getHeight() / 2), Graphics.HCENTER | Graphics.TOP);

                    if (mark == true) drawDiamond(graphics, sx + 8, sy + 4, 80, 40, GameCanvas.colors[13], false);
                }

                // The cursor blinks
                if (row == selRow && col == selCol && (GameCanvas.tickCount & 8) == 0)
                {
                    // With bit 8 of the tick, the cursor shows for 8 ticks and hides for 8. Two
                    // outlines make it 2 pixels thick.
                    drawDiamond(graphics, sx, sy, 96, 48, GameCanvas.colors[10], false);
                    drawDiamond(graphics, sx + 2, sy + 1, 92, 46, GameCanvas.colors[10], false);
                }
            }
        }
    }

    /*
        Draws the top strip: stage name, moves left, slots unlocked, time and the newest message.
    */
    public void drawHud(Graphics graphics)
    {
        Font font = GameCanvas.fonts[0];
        // params[654] is the strip height; refreshView keeps tiles below it.
        int width = GameCanvas.screenWidth, height = params[654];

        graphics.setColor(GameCanvas.colors[17]);
        graphics.fillRect(0, 0, width, height);
        graphics.setFont(font);
        graphics.setColor(GameCanvas.colors[18]);
        // Moves left is the limit less the moves made.
        graphics.drawString(getText(143 + GameCanvas.stage) + "  " + getText(110) + " " + (moveLimit - counters[0][0]) + "  " + getText(112) + " " + counters[2][0] + "/" + slotTable.length + "  " + counters[1][0] + "s", 2, 1, Graphics.LEFT | Graphics.TOP);

        if (messages.size() > 0)
        {
            GameCanvas.setButtonLayout(3, 2, font.getHeight() + 1, width - 4, height - font.getHeight() - 1, 1 | 16 | 512);
            GameCanvas.drawText((String)messages.lastElement(), 3, font, graphics);
        }
    }

    /*
        Draws icon iconType[slot] at iconX[slot], iconY[slot].
    */
    static void drawIcon(Graphics graphics, int slot, boolean unused)
    {
        // Icons are squares as tall as the strip, side by side, so icon n starts at n * height.
        int size = icons.getHeight();
        graphics.drawRegion(icons, iconType[slot] * size, 0, size, size, Sprite.TRANS_NONE, iconX[slot], iconY[slot], Graphics.TOP | Graphics.LEFT);
    }

    /*
        Draws the stats lines centred in a box, through label.
    */
    public void drawMenuText(Graphics graphics, String lines[], int label, int width)
    {
        int margin = params[703], height = lines.length * GameCanvas.fonts[1].getHeight(), y = (GameCanvas.screenHeight - height) / 2;

        // The full-screen clip undoes any clip left by earlier drawing, such as the one drawAll
        // sets.
        graphics.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
        graphics.setColor(GameCanvas.colors[4]);
        graphics.fillRect(margin, y - 6, width, height + 12);

        GameCanvas.setButtonLayout(label, margin, y, width, height, 4);
        GameCanvas.drawTextLines(lines, label, GameCanvas.fonts[1], graphics);
    }

    /*
        Keeps the selected tile on screen.
    */
    public void refreshView()
    {
        int sx = tileX(mapX, selRow, selCol), sy = tileY(mapY, selRow, selCol);
        // This leaves params[864] plus 4 pixels free at the bottom.
        int width = GameCanvas.screenWidth, bottom = GameCanvas.screenHeight - params[864] - 4;

        // The map shifts by the overshoot only, so the tile ends just inside the edge.
        if (sx < 0) mapX -= sx;
        else if (sx + 96 > width) mapX -= (sx + 96) - width;
        if (sy < params[654]) mapY += params[654] - sy;
        else if (sy + 48 > bottom) mapY -= (sy + 48) - bottom;
        needRedraw = true;
    }

    /*
        Centres the map on the selected tile.
    */
    static void resetView()
    {
        // This solves tileX + 48 = screenWidth / 2 for mapX, putting the tile's centre at
        // mid-screen. mapX and mapY are shorts, so values past 32767 wrap.
        mapX = (short)((GameCanvas.screenWidth / 2) + mapWidth - (((selCol - selRow) + rowCount) * 48));
        // Likewise, this solves tileY + 24 = screenHeight / 2.
        mapY = (short)((GameCanvas.screenHeight / 2) - ((selCol + selRow) * 24) - 24);
        needRedraw = true;
    }

    static void setMode(int newMode)
    {
        mode = newMode;
    }

    /*
        The play tick: counts moves and time, then ends the stage when every slot is unlocked
        or the moves are used up.
    */
    static void updatePlay()
    {
        GameCanvas.tickCount++;
        // Modes 8 and 9 each count one move, then play goes back to mode 2.
        if (mode == 8 || mode == 9) { counters[0][0]++; mode = 2; }
        // The time counter rises once every 20 ticks.
        if (GameCanvas.tickCount % 20 == 0) counters[1][0]++;

        // Clearing is tested first, so a last move that unlocks every slot wins over running out
        // of moves. A stage with no slots clears at once.
        if (counters[2][0] >= slotTable.length) endStage(15, 114, 117);
        else if (counters[0][0] >= moveLimit) endStage(16, 115, 118);
    }

    /*
        Fills the stats lines and opens the stage clear (15) or stage failed (16) screen.
    */
    static void endStage(int screen, int title, int hint)
    {
        // Score is 100 per slot unlocked plus 10 per move left, so 3 slots with 5 moves left give
        // 350.
        counters[3][0] = (counters[2][0] * 100) + ((moveLimit - counters[0][0]) * 10);
        // Totals are added after the score is set, so they include this stage's score.
        for (int i = 4; --i >= 0;) { counters[i][1] += counters[i][0]; }

        GameCanvas.statsLines = new String[]
        {
            getText(title),
            getText(111) + " " + counters[0][0],
            getText(116) + " " + counters[1][0] + "s",
            getText(112) + " " + counters[2][0] + "/" + slotTable.length,
            getText(113) + " " + counters[3][0],
            getText(hint),
        };

        busy = true;
        needRedraw = true;
        canvas.setScreen(screen);
    }

    /*
        False for a fixed device or with no moves left.
    */
    static boolean canUse(int row, int col)
    {
        // The tile must carry a device. Each refusal adds a message for the HUD.
        if (((MapObject)tiles[row][col].object).kind == 1) { messages.addElement(getText(130)); return false; }
        if (counters[0][0] >= moveLimit) { messages.addElement(getText(133)); return false; }
        return true;
    }

    /*
        False once the tile's slot is unlocked.
    */
    static boolean canToggle(int row, int col)
    {
        byte info[] = tileInfo(row, col);
        // A tile with no slot can always toggle; once a slot is unlocked, its tiles stay frozen.
        return info[0] == -1 || slotTable[info[0]][2] != 1;
    }

    /*
        Flips the toggles on the four neighbouring tiles, then recounts their slots.
    */
    static void applyToggle(int row, int col)
    {
        // These are row and column offset pairs for up, down, left and right. The tile itself is
        // not toggled.
        final int next[] = {-1, 0, 1, 0, 0, -1, 0, 1};

        // Pass 0 flips every toggle before pass 1 recounts any slot, so a slot touched by several
        // neighbours is counted only after all of them have flipped.
        for (int pass = 0; pass < 2; pass++)
        {
            for (int i = 0; i < 8; i += 2)
            {
                int r = row + next[i], c = col + next[i + 1];
                // Off-map neighbours and tiles without a device are skipped.
                if (r < 0 || c < 0 || r >= rowCount || c >= colCount || tiles[r][c].data == null) continue;

                short data[] = tiles[r][c].data;
                byte slot = tileInfo(r, c)[0];

                // Slots that are already unlocked are not recounted.
                if (pass == 1) { if (slot != -1 && slotTable[slot][2] != 1) unlockSlot(slot); }
                else if (data[0] == 1 && ((MapObject)tiles[r][c].object).kind == 0 && canToggle(r, c))
                {
                    // Only type 1 devices the player may use flip. State 10 gives value 0 and
                    // state 11 gives value 1, and the device's own value copy is set to match.
                    data[1] = (short)(data[1] == 10 ? 11 : 10);
                    data[2] = (short)(data[1] == 11 ? 1 : 0);
                    ((MapObject)tiles[r][c].object).value = data[2];
                }
            }
        }
    }

    /*
        The value of pair index of a tile type's item list.
    */
    static int lookupItem(int type, int index)
    {
        // Example: type 2, index 1 gives 6.
        return itemLists[type][index * 2];
    }

    static byte[] tileInfo(int row, int col)
    {
        // Row-major index: row * colCount + col.
        return tileTable[(row * colCount) + col];
    }

    /*
        Recounts a slot's devices on target; all on target unlocks it.
    */
    static void unlockSlot(int slot)
    {
        short entry[] = slotTable[slot];
        // The count is rebuilt from scratch over every device in objects.
        entry[1] = 0;
        for (int i = objects.length; --i >= 0;)
        {
            short data[] = objects[i].data;
            if (data[4] == slot && data[2] == data[3]) entry[1]++;
        }

        // A slot unlocks at most once; a slot with no devices unlocks on its first recount.
        if (entry[1] == entry[0] && entry[2] != 1)
        {
            entry[2] = 1;
            counters[2][0]++;
            // Slot numbers are shown 1-based.
            messages.addElement(getText(132) + " " + (slot + 1));
        }
    }

    /*
        A tile's description: its type, and its device's value, target and slot.
    */
    static String describe(int row, int col)
    {
        MapObject tile = tiles[row][col];
        // Text ids are 120 plus the tile type, and 124 plus the device type.
        String text = getText(120 + tile.attrs[11]);
        short data[] = tile.data;
        if (data == null) return text;

        text += ". " + getText(124 + data[0]) + ": ";
        if (((MapObject)tile.object).kind == 1) return text + getText(130);

        // For type 0, the state picks a pair from the tile type's item list, and the text id after
        // it names the item.
        if (data[0] == 0) text += getText(itemLists[tile.attrs[11]][(data[1] * 2) + 1]) + " (" + data[2] + ")";
        else text += data[2];
        // Slot -1 shows as 0.
        return text + ", " + getText(129) + " " + data[3] + ", " + getText(131) + " " + (data[4] + 1);
    }

    /*
        Shows a tile's description as a message (dialog 4).
    */
    static void openDialog(int dialog, int col, int row, int unusedA, int unusedB, boolean unusedC)
    {
        // Only col and row are used.
        messages.addElement(describe(row, col));
        needRedraw = true;
    }
}
