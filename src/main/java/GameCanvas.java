/*
 * Runs the game's main loop and turns raw device input into per-action states that the rest of the
 * game polls. The run thread calls handleInput, then updateScreen, then repaint, and sleeps so
 * that each pass takes about 50 ms. Key events write per-key bytes into keyDown and
 * keyReleaseTimer, and updateKeys folds those through keyMap into keyState, which isActionActive
 * reads. Pointer events are matched against packed rectangles in activeZones, which points at
 * either the default zones or the dynamic zones, and become key presses, tile selection, menu
 * hover or edge scrolling. screenState picks the update and draw branch, and almost all state is
 * static and shared with GameState.
 */
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/*
    The main game loop and keystate tracking.
*/
public class GameCanvas extends Canvas implements Runnable {

    /**
     * Set by the constructor and used for the instance calls drawMap, drawHud, drawMenuText,
     * refreshView and the alternate flag.
     */
    static GameState     game; // Game state object

    /**
     * run loops while this is true. Once it turns false, the loop ends and every action still
     * marked pressed (5) is turned into held (10).
     */
    static boolean running = true; // Is the game currently running?
    /**
     * Set by pauseGame and cleared by resumeGame. While it is true, run skips updateScreen,
     * drawScreen draws only the pause page, handleInput reacts only to action 40 and stored keys,
     * and any pointer release resumes.
     */
    static boolean paused = false; // Is the game currently paused?

    /**
     * Starts at 0, so the first delta in run is far above 50 and the first pass does not sleep.
     */
    static long lastFrameTime; // Last frame timestamp

    static Thread gameThread = null; // game thread

    // Screen dimensions

    static int screenWidth = 0;

    /**
     * Both dimensions come from the constructor and are replaced in sizeChanged. The back buffer,
     * zone layout and all centring maths follow them.
     */
    static int screenHeight = 0;

    /**
     * Indexed directly by the drawing code. Indices 25 plus splashIndex may run past the end,
     * which the logo and load screens catch and replace with a fixed colour.
     */
    static int colors[];

    /**
     * Indices 0, 1 and 2 are read by this class, so the array must hold at least three fonts
     * before any screen is drawn.
     */
    static Font fonts[];

    /**
     * While non-null, drawScreen draws only the loading screen and returns, pointer events are
     * ignored, and screen 9 skips its game update. It is created in initScreen for screen 5 and in
     * handleInput when a stage ends.
     */
    static ProgressBar loader; // The resource loading screen

    /**
     * 0 means the next splash image loads on the next update pass. Otherwise each image stays for
     * at least 3000 ms, and a key press on screens 5 or 6 sets it back to 0 to skip ahead.
     */
    static long imageLoadTime = 0; // The last image load timestamp
    static Image splashImage = null; // The loaded splash image
    /**
     * Appended to "/s0" to build the image resource name, and also added to 25 to pick the
     * background colour of the logo and load screens.
     */
    static int splashIndex = 0; // The current splash image index

    /**
     * Every screen is drawn into this image first and then copied to the real Graphics. Because it
     * keeps its pixels between frames, a screen that skips drawing still shows the last frame
     * under the menu.
     */
    static Image backBuffer; // The buffer image
    static Graphics backGraphics;

    /**
     * -1 keeps run from pausing on an idle gap until screen 9 sets a real timestamp in initScreen.
     */
    static long idleSince = -1;
    /**
     * The first visit to the title screen opens panel 1. Every later visit opens panel 0.
     */
    static boolean introShown = false;
    /**
     * Created in loadResources mode 1. When screenState is 18 and no menu is open, it takes over
     * drawing and pointer presses.
     */
    static MapScreen view = null;

    /**
     * Set by applyScreenSize when the screen turns wider than tall after start. While it is set,
     * keys are ignored and paint shows only messageLines.
     */
    static boolean messageMode = false;
    static boolean landscape = false;
    /**
     * Built lazily by paint from a wrapped text and cleared by sizeChanged in landscape, so the
     * next paint wraps it again at the new width.
     */
    static String messageLines[] = null;

    /**
     * The switch statements also handle values 2, 3, 15, 16 and 18, which the table below does not
     * list.
     */
    static int screenState = -1;

    /**
     * Per instance, unlike the other fields. It is false while initScreen runs, so updateScreen
     * and paint skip the half-built screen.
     */
    boolean ready = false;

    /*
        screenState constants:
        -1  menu
        5   progress load screen
        6   logos (images)
        7   exit
        8   title
        9   game map
    */

    // Dynamic zones
    static int dynamicZones[][] = null;
    /**
     * Nine packed zones built by buildDefaultZones. They are allocated once and then edited in
     * place by disableZone and setZone.
     */
    static int defaultZones[][] = null;
    /**
     * Points at either defaultZones or dynamicZones, never at a copy, so writes through either
     * array are seen here at once.
     */
    static int activeZones[][] = null;
    /**
     * The number of filled slots at the front of dynamicZones. clearZones sets it back to 0 and
     * addZone advances it.
     */
    static int zoneCount = 0;
    /**
     * The zone that the current gesture started on, or -1. A release fires its zone only when it
     * matches this.
     */
    static int pressedZone = -1;

    /**
     * Remembers which array setDynamicZones chose, so resizeZones and buildDefaultZones can
     * re-point activeZones after they allocate.
     */
    static boolean dynamicMode = false;

    /**
     * Set when a drag crosses from a scroll edge onto the map. It then blocks new presses, zone
     * changes and the release action until the pointer is released.
     */
    static boolean scrolling = false;
    /**
     * Set when a drag goes from the map onto a scroll edge, so that moving back onto the map does
     * not start scrolling mode.
     */
    static boolean gestureLocked = false;
    /**
     * Set by updateDrag once a single pass moves at least 5 px on either axis. A later release
     * then does not count as a tap.
     */
    static boolean dragMoved = false;

    // Drag accumulator
    static int lastPointerX = 0;
    /**
     * The last pointer position. Drag deltas are measured from it.
     */
    static int lastPointerY = 0;
    /**
     * Pointer movement summed between input passes. updateDrag applies it to the map or the menu
     * and then zeroes it.
     */
    static int dragDX = 0;
    static int dragDY = 0;
    /**
     * Packed edge scroll. The low 16 bits are subtracted from mapX and the high 16 bits are added
     * to mapY on every updateDrag pass while a finger rests on an edge zone.
     */
    static int scrollOffset = 0;

    /**
     * Counts down with each press in the right edge strip on panel 15. Ten presses in a row open
     * panel 29, and any other press sets it back to 10.
     */
    static int cornerHoldCount = 10;
    /**
     * Written by the panel 15 corner check. No other shown method reads it.
     */
    static int pressX = 0;
    static int pressY = 0;

    /*
        Key mapping table.
        Maps action ids to the key indices that trigger them.
    */
    final static byte keyMap[][] =
    {
        {15,0,0,7},
        {20,0,3,13},

        {25,0,1,9},
        {30,0,2,11},

        {31,0,6},
        {32,0,8},
        {33,0,12},
        {34,0,14},
        {35,0,15},
        {95,0,16},

        {36,0,4,10},
        {40,0,5},
        {45,0,18},

        {46,0,4,10},
        {50,0,17},
        {55,0,0,7},
        {60,0,3,13},

        {65,0,4,10},
        {85,0,17},
        {80,0,18},

        {99,0,9,1},
        {100,0,11,2},
    };

    /**
     * Each keyMap row holds an action id, a hold byte and then key indices into keyDown. The
     * action ids are all different, so each id has exactly one row. A key index may appear in
     * several rows: index 4 and index 10 both trigger actions 36, 46 and 65. Every row here has 0
     * as its hold byte, so isActionActive never reports a held key.
     */
    static int keyMapSize = keyMap.length;
    /**
     * One byte per keyMap row: 0 idle, 5 pressed on this pass, 10 held.
     */
    static byte  keyState[]   = new byte [keyMapSize]; // Action state for every mapped action
    /**
     * 20 means just pressed and 30 means held. updateKeys sets 20 to 30 and sets a key back to 10
     * once its release is due. The values start at 0, which counts as neither pressed nor held.
     */
    static byte  keyDown[]    = new byte [22];         // Key state table for 22 game keys
    /**
     * keyReleased writes 10 here. updateKeys then sets that key to released on its next pass, so a
     * press and release inside one frame still shows up as one press.
     */
    static byte  keyReleaseTimer[] = new byte [22]; // Key release state for 22 game keys

    /*
        Button data values:
        x, y, width, height, flags, visibility, mask x, mask y, mask w, mask h.
    */
    static short buttonData[] = new short[10 * 10];

    // Per text zone: horizontal step, vertical step, current scroll offset.
    static short textScroll[] = new short[10 * 3];
    /**
     * 1 means the bottom limit was reached on the last draw and 2 means the top limit, one byte
     * per text id.
     */
    static short textScrollState[] = new short[10 * 1]; // Which vertical scroll limit a text zone has reached.
    /**
     * Reused by every drawText call without wrapping, so the next call overwrites its only
     * element.
     */
    static String singleLine[] = new String[1];

    /**
     * Set to the default font on screen 5. It gives the line height for listScrollY.
     */
    static Font currentFont;

    /**
     * Vertical offset of the line list on screens 2 and 3. Actions 20 and 15 move it by one font
     * height.
     */
    static int listScrollY = 0;
    /**
     * Advanced in handleInput on screen 15 and read by loadResources to pick which entries load.
     */
    static int stage = 0; // Current game stage
    static int initialTier = 1;
    static int initialSlot = 1;

    static int selectedIndex = -1;
    static String statsLines[] = null; // The stats lines of the stage end screens (15, 16)
    static int tickCount = 0;
    static int levelIndex = 0;

    /**
     * Fifty sparks stored as x,y pairs: x at 2*i and y at 2*i + 1.
     */
    static int sparkPositions[];

    static
    {
        // Starts at all zeros, so every spark is first drawn at the origin. It then drifts left
        // until x turns negative, and is then placed again at random.
        sparkPositions = new int[100];
    }

    /**
     * Calls suspendUpdates first, so the loop cannot update a screen whose state initScreen is
     * still changing.
     */
    public void setScreen(int screen)
    {
        suspendUpdates();
        screenState = screen;
        initScreen();
    }

    /*
        Initializes the default screen content.
    */
    public void initScreen()
    {

        // Cleared here as well as in suspendUpdates, so a direct call to initScreen also hides the
        // screen until setup ends.
        ready = false;

        // Resetting the list one line height below the top only works once a font exists. On the
        // first call the value stays as it was.
        if (currentFont != null)
        {
           listScrollY = currentFont.getHeight();
        }

        switch (screenState)
        {

            // Screen 5 gets a new loader and the default font. Because loader is now non-null,
            // drawScreen shows the loading bar until something clears it.
            case  5: loader = new ProgressBar(GameState.canvas, 1, 6); currentFont = Font.getDefaultFont(); break;
            case  8:

                if (introShown == false)
                {
                    GameState.setPanel(1);
                    GameState.menuOpen = true;
                    setDynamicZones(true);
                    introShown = true;
                }
                else
                {
                    GameState.setPanel(0);
                    GameState.menuOpen = true;
                    setDynamicZones(true);
                }
            break;

            case  9:
                // The default zones are rebuilt here, although screen 9 starts in dynamic mode.
                // They are ready when handleInput or onZoneReleased switches to
                // setDynamicZones(false).
                buildDefaultZones();
                GameState.setPanel(17);
                GameState.menuOpen = true;
                setDynamicZones(true);
                GameState.messages.removeAllElements();
                // Starts the idle clock. From now on run pauses the game if one pass comes more
                // than 4500 ms after the one before.
                idleSince = System.currentTimeMillis();
            break;
        }

        ready = true;
    }

    /*
        Call this when load screen is running.
    */
    public void suspendUpdates()
    {
        ready = false;
    }

    /*
        Updates current screen.
    */
    public void updateScreen()
    {

         // Do not update if we're not ready
         if (ready == false) return;
         // Screens not listed here, such as 2, 3 and 5, have no per-frame update.
         switch (screenState)
         {

            case  -1:  if (GameState.menuOpen == true) GameState.updateGame();  break;
            case  6: // Logos

                // Keeps each logo for 3000 ms. When imageLoadTime is 0, whether at start, after a
                // failed load or after a key press, the check is skipped and the next image loads
                // at once.
                if (System.currentTimeMillis() < (imageLoadTime + 3000) && (imageLoadTime != 0)) break;

                imageLoadTime = System.currentTimeMillis();

                try
                {

                     // Load the next splash image
                    splashImage = Image.createImage("/s0" + splashIndex + ".png");
                    splashIndex++;
                }
                catch(Exception ex)
                {
                    // A failed load below index 5 skips to the next index and leaves imageLoadTime
                    // at 0, so it tries again on the next pass. A failure at index 5 or higher
                    // ends the logos. Example: if no image loads at index 3, indices 4 and 5 are
                    // tried, and the failure at 5 moves to the title screen.
                    if (splashIndex < 5) { imageLoadTime = 0; splashIndex++; break;} // Try the next splash image

                    // No more splash images
                    Launcher.showError(GameState.midlet);

                    // setScreen(8) runs initScreen, which already opens the menu. The two lines
                    // after it repeat that setup on the same state.
                    setScreen(8);

                    // End of logo time
                    GameState.menuOpen = true;
                    setDynamicZones(true);
                    break;
                }
            break;
            case  7: // Exit
                // Screen 7 ends the app on its first update pass.
                GameState.midlet.destroyApp(false);
            break;
            case  8: case 15: case 16:
                GameState.updateGame();
            break;
            case  9: // live map


                // While a loader is active, the map screen does not advance its game state.
                if (loader == null)
                {
                    if (GameState.menuOpen == true) // Game map & menu
                    {
                        GameState.updateGame();
                    }
                    else
                    {
                        GameState.updatePlay();
                    }
                }
            break;

         }
    }

    /*
        Draws current screen.
    */
    public void drawScreen(Graphics graphics)
    {

        // A live loader replaces every other screen: this branch draws and returns before the
        // pause or map code runs.
        if (loader != null)
        {

            String splashText = null;
            Image image = null;
            int splashPos = 0;
            int loaderType = loader.type, progress = ProgressBar.progress;
            int barColor, backColor;

            switch (loaderType)
            {

                case 6: // Logo screen
                    backColor = colors[15];
                    barColor = colors[16];
                    // splashPos becomes the bottom edge of the centred image. Example: with a
                    // height of 320 and a 100 px image, (320 + 100) >> 1 gives 210.
                    if (splashImage != null) { splashPos = (screenHeight + splashImage.getHeight()) >> 1; image = splashImage; }
                break;

                default:
                    // Without an image, a third of the height stands in as the upper block, and
                    // the bar sits below the middle.
                    splashPos = screenHeight / 3;
                    barColor = colors[0];
                    backColor = colors[3];
                    splashText = GameState.getText(175);
                break;
            }

            // Draw loading screen
            graphics.setColor(backColor);
            graphics.fillRect(0, 0, screenWidth, screenHeight);


            // Draw splash image if needed
            switch (loaderType)
            {
                // Only loader type 6 draws an image, and only after a splash has been loaded.
                case 6: if (image != null) graphics.drawImage(image, screenWidth / 2, screenHeight / 2, Graphics.HCENTER | Graphics.VCENTER); break;
                default:
                break;
            }

            // Draw progress text
            if (splashText != null)
            {
                graphics.setFont(GameCanvas.fonts[1]);
                graphics.setColor(colors[9]);
                graphics.drawString(splashText, screenWidth >> 1, screenHeight >> 1, Graphics.HCENTER | Graphics.TOP);
            }

            // The bar is centred between splashPos and the bottom, then moved down by half its own
            // height. Example: height 320 and splashPos 106 give 106 + 107 + 5 = 218, and the bar
            // is 10 px tall.
            int barPosX = screenWidth >> 1, barPosY = splashPos + ((screenHeight - splashPos) / 2) + (screenHeight >> 5 >> 1);
            graphics.setColor(barColor);
            graphics.drawRect(barPosX - ((screenWidth >> 1) / 2), barPosY, screenWidth >> 1, screenHeight >> 5);
            // The fill is inset 2 px from the outline, and its width scales with progress.
            // Example: width 240 at 50 percent fills (120 - 3) * 50 / 100 = 58 px.
            graphics.fillRect((barPosX + 2) - ((screenWidth >> 1) / 2), barPosY + 2, ((screenWidth>> 1) - 3) * progress / 100, (screenHeight>> 5) - 3);
            return;
        }

        // The pause page replaces the game image. The map and the menu are drawn again only after
        // resumeGame sets needRedraw.
        if (paused == true)
        {
            int centerX = screenWidth >> 1;
            int centerY = screenHeight >> 1;
            int textHeight = GameCanvas.fonts[2].getHeight();

            graphics.setClip(0, 0, screenWidth, screenHeight);
            graphics.setColor(GameCanvas.colors[12]);

            // Draw screen background
            graphics.fillRect(0, 0, screenWidth, screenHeight);

            graphics.setColor(GameCanvas.colors[11]);

            // Draw pause text
            graphics.drawString(GameState.getText(174), centerX, centerY - (2 * textHeight), Graphics.HCENTER | Graphics.TOP);
            graphics.drawString(GameState.getText(246), centerX, centerY, Graphics.HCENTER | Graphics.TOP);
            return;
        }

        /*
         Draw Game Map
        */
        int spark;
        switch (screenState)
        {

            case  9: // live map

                 // While a menu is open, the map is drawn again only when needRedraw asks for it.
                 // Otherwise the back buffer keeps the previous map under the menu.
                 if (GameState.menuOpen == true && GameState.needRedraw == false) break;

                 GameState.needRedraw = false;
                 game.drawMap(graphics, GameState.mapX, GameState.mapY);

                 // Draw info button
                 if (GameState.menuOpen == false) drawInfoButton(graphics);

                 /* Particle effects */
                 switch (screenState)
                 {

                      case 9: // Live map

                           // Sparks are only drawn while the map is being drawn again, so they
                           // move only on those frames.
                           for (int i = 0; i < 50; i++)
                           {

                                 spark = i << 1;

                                 int spX = sparkPositions[spark], spY = sparkPositions[spark + 1];

                                 // A spark that left the left edge or the bottom is placed again.
                                 // x is taken in [0, width + height) and y in (-height, 0].
                                 // Example: at 240 by 320 it can start up to 559 px across and up
                                 // to 319 px above the top.
                                 if (spX < 0 || spY > screenHeight) { spX = sparkPositions[spark] = (GameState.random.nextInt() & 65535) % (screenWidth + screenHeight); spY = sparkPositions[spark + 1] = -((GameState.random.nextInt() & 65535) % screenHeight); }

                                 graphics.setColor(16777215);
                                 graphics.drawLine(spX, spY - 1, spX, spY + 1);
                                 graphics.drawLine(spX - 1, spY, spX + 1, spY);

                                 // Update the spark position (for next frame)
                                 sparkPositions[spark] += ((GameState.random.nextInt() & 3)) - 4;
                                 sparkPositions[spark + 1] += 3;

                           }
                      break;
                 }

                 // The HUD is drawn after the sparks, so it covers them.
                 game.drawHud(graphics); // Draw game user interface

            break;

            case 15: case 16: // live stats

                 // The stats screens draw the map again when no menu is open or when a redraw was
                 // asked for. The stats text is drawn on every frame.
                 if (GameState.menuOpen == false || GameState.needRedraw == true)
                 {

                     GameState.needRedraw = false;
                     game.drawMap(graphics, GameState.mapX, GameState.mapY);
                     game.drawHud(graphics); // Draw game user interface
                 }

                 game.drawMenuText(graphics, statsLines, 0, screenWidth - (2 * GameState.params[703]));
            break;

            case 2: case 3:
            {
                String[] lines = null;
                int count = lines.length;
                int height = currentFont.getHeight();
                int y = listScrollY;
                graphics.setColor(13421772);
                graphics.setFont(fonts[0]);

                for (int i = 0; i < count; i++)
                {
                    graphics.drawString(lines[i], 0, y, Graphics.LEFT|Graphics.TOP);
                    y += height;
                }
            }
            break;

            case  5: // Progress bar
            {

                  // Unreachable while loader is set, because the loader branch above returns
                  // first. Without a loader the case draws nothing.
                  if (loader == null) break;

                  int centerX = screenWidth >> 1, splashBottom;

                  // Height of the text
                  int height = GameCanvas.fonts[1].getHeight();

                  int progress = ProgressBar.progress;

                  // Clamped so that the fill never runs past the outline.
                  if (progress > 100) progress = 100;

                  // Draw screen background
                  graphics.setClip(0, 0, screenWidth, screenHeight);

                  try
                  {
                       // Reading past the end of colors throws, and the catch falls back to
                       // 16777215.
                       graphics.setColor(GameCanvas.colors[25+splashIndex]);
                  }catch(Exception ex) { graphics.setColor(16777215); }

                  graphics.fillRect(0, 0, screenWidth, screenHeight);

                  // Draw splash image if needed

                  if (splashImage != null)
                  {

                      graphics.drawImage(splashImage, screenWidth / 2, screenHeight / 2, Graphics.HCENTER | Graphics.VCENTER);

                      // Lays out the same way as the loader branch: the bar goes midway between
                      // the image bottom and the screen bottom.
                      splashBottom = (screenHeight + splashImage.getHeight()) / 2;
                      int barPos =  splashBottom + ((screenHeight - splashBottom) / 2); // Bar position

                      // Draw progress text
                      graphics.setColor(0);

                      try {

                           // The label goes one text line above the bar. Any exception from
                           // getText is swallowed, so the bar is still drawn.
                           graphics.drawString(GameState.getText(175), centerX, barPos - height, Graphics.HCENTER | Graphics.TOP);

                      }
                      catch (Exception ex) { }

                      // Moves the bar down by half its height, which is screenHeight / 64.
                      barPos += screenHeight >> 5 >> 1;
                      graphics.drawRect(centerX - ((screenWidth >> 1) / 2), barPos, screenWidth >> 1, screenHeight >> 5);
                      graphics.fillRect((centerX + 2) - ((screenWidth >> 1) / 2), barPos + 2, ((screenWidth >> 1) - 3) * progress / 100, (screenHeight >> 5) - 3);
                 }
            }
            break;

            case  6: // Logos

                // Draw screen background
                graphics.setClip(0, 0, screenWidth, screenHeight);

                try
                {
                     // Uses the same colour lookup and fallback as the load screen. Only the
                     // centred image is drawn on top.
                     graphics.setColor(GameCanvas.colors[25+splashIndex]);
                }
                catch(Exception ex) { graphics.setColor(16777215); }

                graphics.fillRect(0, 0, screenWidth, screenHeight);

                // Draw splash image if needed
                if (splashImage != null)
                {
                     graphics.drawImage(splashImage, screenWidth / 2, screenHeight / 2, Graphics.HCENTER | Graphics.VCENTER);
                }

            break;

         }
    }

    /*
        handlePointerPressed
    */
    protected void pointerPressed(int x, int y)
    {

        // Holding the top right corner on screen 15 counts down to panel 29
        if (GameState.panelId == 15) { pressX = x; pressY = y; if (x >= screenWidth - 20 && (screenHeight - y) >= 20) { if (cornerHoldCount <= 1) { GameState.messages.removeAllElements(); GameState.setPanel(29); GameState.menuOpen = true; setDynamicZones(true); cornerHoldCount = 10; } else { if ((pressX >= screenWidth - 20 && (screenHeight - pressY) >= 20)) cornerHoldCount--; } } else { cornerHoldCount = 10; }}

        // The panel 15 check before this line runs even while loading. It counts presses where x
        // >= width - 20 and y <= height - 20. Presses one to nine each lower the count from 10,
        // and the tenth, at count 1, opens panel 29 and sets it back to 10.
        if (loader != null) return;
        if (landscape == true) { GameState.midlet.destroyApp(false); return; }

        // Stored before the pause and message checks, so a later drag measures its movement from
        // this point.
        lastPointerX = x;
        lastPointerY = y;

        if (paused == true || messageMode == true || landscape == true) return;

        // The map view takes presses only while no menu is open. Otherwise the press goes to the
        // zone system.
        if (screenState == 18 && view != null && GameState.menuOpen != true)
        {
            view.handlePress(x, y);
        }
        else
        {
            // While a scroll gesture is active, a second press starts nothing.
            if (scrolling == true) return;
            onZonePressed(findZoneAt(x, y), x, y);
        }
    }


    /*
        handlePointerReleased
    */
    protected void pointerReleased(int x, int y)
    {

        // Rotation at start makes presses exit, and releases do nothing.
        if (loader != null) return;
        if (landscape == true) return;

        lastPointerX = x; lastPointerY = y;
        // Any drag not yet used is dropped, so updateDrag cannot move the view after the finger is
        // lifted.
        dragDX = dragDY = 0;

        // While paused, any release resumes, and the release does not also act on a zone.
        if (paused == true && messageMode == false && landscape == false)
        {

            resumeGame();
            return;
        }

        // The zone under the release point is compared with pressedZone inside onZoneReleased.
        onZoneReleased(findZoneAt(x, y), x, y);
    }


    /*
        handlePointerDragged
    */
    protected void pointerDragged(int x, int y)
    {

        if (loader != null) return;
        if (landscape == true) return;
        // Any drag stops edge scrolling, so moving the finger on an edge hands control to the drag
        // deltas.
        if (scrollOffset != 0) scrollOffset = 0;

        if (paused == false)
        {

            // Deltas add up across events and are used once per pass by updateDrag.
            dragDX += x - lastPointerX;
            dragDY += y - lastPointerY;

            lastPointerX = x;
            lastPointerY = y;

            if (scrolling == false)
            {

                // When the finger moves into another zone, changeZone updates hover and scroll and
                // may lock or start scrolling. Inside the same zone nothing changes.
                int zone = findZoneAt(x, y);
                if (pressedZone != zone)
                {
                    changeZone(zone, pressedZone);
                }
                else
                {
                    onZoneDragged(zone);
                }
            }
            else { dragDX = dragDY = 0; }
        }
    }

    /*
        Resizes the current zone array.
        count       The new array size.
    */
    static void resizeZones(int count)
    {
        // A new array is made only when the size changes, and activeZones follows it in dynamic
        // mode so it never points at the old array.
        if (dynamicZones ==  null || dynamicZones.length != count)
        {
            dynamicZones = new int[count][3];
            if (dynamicMode == true) activeZones = dynamicZones;
        }
        // Always clears, because a new row is all zero, which would read as an enabled type 0 zone
        // at the origin.
        clearZones();
    }

    /*
        Builds the default zone array.
        Each zone packs x/y, width/height and type/value into the low and high
        16 bits. Types: 0 menu item, 1 key press, 2 map tap,
        3 horizontal scroll, 4 vertical scroll.
    */
    final static void buildDefaultZones()
    {
        // The game is still loading
        if (GameState.params == null) return;

        // Word 0 packs x in the low 16 bits and y in the high 16 bits, word 1 packs width and
        // height, and word 2 packs type and value. Example: at 240 by 320, zone 0 word 1 is 240 |
        // (320 << 16).
        if (defaultZones == null) defaultZones = new int[9][3];

        // Whole screen: map tap
        defaultZones[0][0] = 0;
        // Zone 0 covers the whole screen. findZoneAt scans from the last zone down, so every other
        // default zone takes priority over this map tap zone.
        defaultZones[0][1] = (screenWidth & 65535) | ((short)(screenHeight) << 16 & 0xFFFF0000);
        defaultZones[0][2] = 2;

        // Buttons
        int width = Math.max(32, GameState.params[863]);
        // Both button zones use at least 32 px per side, even when the icon is smaller.
        int height = Math.max(32, GameState.params[864]);
        // by is the top of the bottom button icons, 4 px above the bottom. It matches infoY in
        // drawInfoButton.
        int by = (screenHeight - GameState.params[864]) - 4;

        // Top edge: vertical scroll
        defaultZones[1][0] = 0;
        // Bounds are inclusive and the height is 0, so only y exactly 0 hits this zone. On press,
        // value 20 goes into the high half of scrollOffset, and mapY grows by 20 per pass.
        defaultZones[1][1] = (screenWidth & 65535) | ((short)(0) << 16 & 0xFFFF0000);
        defaultZones[1][2] = (4 & 65535) | ((short)(20) << 16 & 0xFFFF0000);

        // Bottom edge: vertical scroll
        defaultZones[2][0] = (0 & 65535) | ((short)(screenHeight) << 16 & 0xFFFF0000);
        defaultZones[2][1] = (screenWidth & 65535) | ((short)(0) << 16 & 0xFFFF0000);
        // Only y equal to screenHeight hits this zone. Value -20 lowers mapY by 20 per pass.
        defaultZones[2][2] = (4 & 65535) | ((short)(-20) << 16 & 0xFFFF0000);

        // Left edge: horizontal scroll
        defaultZones[3][0] = 0;
        defaultZones[3][1] = (0 & 65535) | ((short)(screenHeight) << 16 & 0xFFFF0000);
        // Only x 0 hits this zone. Value -20 is stored as 65516 in the low half, and updateDrag
        // subtracts (short)65516, which adds 20 to mapX.
        defaultZones[3][2] = (3 & 65535) | ((short)(-20) << 16 & 0xFFFF0000);

        // Right edge: horizontal scroll
        defaultZones[4][0] = (screenWidth & 65535) | ((short)(0) << 16 & 0xFFFF0000);
        defaultZones[4][1] = (0 & 65535) | ((short)(screenHeight) << 16 & 0xFFFF0000);
        // Only x equal to screenWidth hits this zone, and mapX drops by 20 per pass.
        defaultZones[4][2] = (3 & 65535) | ((short)(20) << 16 & 0xFFFF0000);

        // Right soft key
        defaultZones[5][0] = ((screenWidth - 4 - width - 10 - 20) & 65535) | ((short)(by - 40) << 16 & 0xFFFF0000);
        defaultZones[5][1] = ((width + 40) & 65535) | ((short)(height + 40) << 16 & 0xFFFF0000);
        defaultZones[5][2] = (1 & 65535) | ((short)(-7) << 16 & 0xFFFF0000);

        // Action button
        defaultZones[6][0] = (-6 & 65535) | ((short)(by - 40) << 16 & 0xFFFF0000);
        defaultZones[6][1] = ((width + 40) & 65535) | ((short)(height + 40) << 16 & 0xFFFF0000);
        defaultZones[6][2] = (1 & 65535) | ((short)(10) << 16 & 0xFFFF0000);

        // Up key
        defaultZones[7][0] = 0;
        defaultZones[7][1] = 0;
        defaultZones[7][2] = (1 & 65535) | ((short)(-1) << 16 & 0xFFFF0000);

        // Star key
        defaultZones[8][0] = 0;
        // Placed at the origin with a size taken from params 653 and 654. A tap sends KEY_STAR.
        defaultZones[8][1] = ((GameState.params[653]) & 65535) | (GameState.params[654] << 16 & 0xFFFF0000);
        defaultZones[8][2] = (1 & 65535) | ((short)(KEY_STAR) << 16 & 0xFFFF0000);

        // In dynamic mode, activeZones keeps pointing at the dynamic zones.
        if (dynamicMode == false) { activeZones = defaultZones; }

    }

    /*
        Clears all current dynamic zones.
    */
    final static void clearZones()
    {


        // Types become -1, but positions stay, so isZoneEnabled and findZoneAt treat every slot as
        // empty.
        if (dynamicZones != null)
        {
            for (int i = dynamicZones.length; --i >= 0;)
            {
                // Storing -1 in word [2] gives type -1, which findZoneAt skips and isZoneEnabled
                // reports as disabled.
                dynamicZones[i][2] = -1;
            }
        }

        // Any drag not yet used is dropped with the zones, so a new zone set never inherits
        // movement.
        zoneCount = dragDX = dragDY = 0;
    }

    /*
        Adds a new dynamic zone until the zone limit.
        returns: true on success false otherwise.
    */
    final static boolean addZone(int startX, int startY, int width, int height, int type, int value)
    {
        // Panels 9 and 17 get one zone beyond GameState.zoneLimit. The method returns false once
        // that limit is reached or the array has no free slot.
        int count = 0;
        // count is the number of extra zones allowed, 1 on these panels.
        if (GameState.panelId == 9 || GameState.panelId == 17) count++;

        // Determine if we can add another zone
        if (zoneCount >= (GameState.zoneLimit + count)) return false;

        if (dynamicZones != null)
        {
           if (dynamicZones.length > zoneCount)
           {
                // Each value is cut to 16 bits. x, width and type keep their low bits, and y,
                // height and value keep theirs in the high half, so values outside the short range
                // wrap.
                dynamicZones[zoneCount][0] = ((startX) & 65535) | ((short)(startY) << 16 & 0xFFFF0000);
                dynamicZones[zoneCount][1] = ((width) & 65535) | ((short)(height) << 16 & 0xFFFF0000);
                dynamicZones[zoneCount][2] = ((type) & 65535) | ((short)(value) << 16 & 0xFFFF0000);
                zoneCount++;
                return true;
           }

        }

        return false;
    }

    /*
        Perform drag scrolling etc.
    */
    final static void updateDrag()
    {

        // Menu drag
        if (GameState.menuOpen == true)
        {

            // The menu drag is clamped to [-(contentHeight - viewHeight - maxScroll), maxScroll].
            // Example: content 500, view 300 and maxScroll 40 give [-160, 40]. Menus that fit do
            // not scroll.
            if (dragDY != 0)
            {
                if (GameState.contentHeight > GameState.viewHeight)  { GameState.scrollPos += dragDY; int max = GameState.maxScroll, min = -(GameState.contentHeight - GameState.viewHeight - GameState.maxScroll); if (GameState.scrollPos > max) GameState.scrollPos = max; else if (GameState.scrollPos < min) GameState.scrollPos = min; }
            }

            // On panels 21, 9 and 17, a 5 px move in one pass marks the gesture as a drag, and a
            // key zone release then does nothing.
            if ((GameState.panelId == 21 || GameState.panelId == 9 || GameState.panelId == 17) && (Math.abs(dragDX) >= 5 || Math.abs(dragDY) >= 5)) { dragMoved = true; }
        }
        else
        {
            switch (screenState)
            {

             case 15: case 16: break;

             default: // Map view

               // sizeY is the map height at 48 px per row. screenY is the top limit for mapY, 48
               // px plus params[654].
               int sizeY = (GameState.rowCount * 48), screenY = (48 + GameState.params[654]);

               // Edge scrolling runs on every pass while the finger rests on an edge zone.
               // Vertical edge scrolling only applies when the map is taller than the free area.
               if (scrollOffset != 0)
               {
                   GameState.mapX -= (short)(scrollOffset&65535);
                   if (screenHeight < sizeY + screenY) GameState.mapY += (short)((scrollOffset&(-65536))>>16);
               }

               // The top limit is never below mapMinY.
               if (screenY < GameState.mapMinY) screenY = GameState.mapMinY;

               GameState.mapX += dragDX;
               // mapX stays in [width - mapWidth - 144, mapWidth + 48]. Example: width 240 and
               // mapWidth 480 give [-384, 528].
               if (GameState.mapX > GameState.mapWidth + 48) { GameState.mapX = (short)(GameState.mapWidth + 48); }
               else if (GameState.mapX < (screenWidth - GameState.mapWidth - 96 - 48)) GameState.mapX = (short)(screenWidth - GameState.mapWidth - 96 - 48);

               // mapY moves only when the map overflows, and stays in [height - sizeY - screenY,
               // screenY].
               if (screenHeight < sizeY + screenY) { GameState.mapY += dragDY; if (GameState.mapY > screenY) GameState.mapY = (short)screenY; else if (GameState.mapY < screenHeight - sizeY - screenY) GameState.mapY = (short)((screenHeight - sizeY - screenY)) ; }
               if (Math.abs(dragDX) >= 5 || Math.abs(dragDY) >= 5) { dragMoved = true; }

             break;
            }

        }

        // Deltas are always used up once per pass, even on stats screens that ignore them.
        dragDX = dragDY = 0;
    }

    /*
        Returns the y scroll offset.
    */
    final static int getScrollOffset()
    {

        if (GameState.menuOpen == true)
        {
            // Returns maxScroll - scrollPos, so the top of the menu gives 0. Example: maxScroll 40
            // and scrollPos -60 give 100, and findZoneAt moves menu item zones up by that much.
            return (GameState.scrollPos - GameState.maxScroll ) * -1;
        }
        return 0;
    }

    /*
        Changes the current zone state.
    */
    void changeZone(int newZone, int oldZone)
    {

        int newType = -1, oldType = -1;
        int value = 0;

        // Set before the type checks. A menu item case puts the old zone back afterwards.
        pressedZone = newZone;

        // Update the new zone
        if (newZone >= 0)
        {

            newType = (short)(activeZones[newZone][2]&65535);
            value = (short)((activeZones[newZone][2]&(-65536))>>16);

            switch (newType)
            {
                // Hover follows the finger, but pressedZone goes back to the old zone. A release
                // on this item then fails the same-zone test and does not activate it, and each
                // further move calls changeZone again.
                case 0: GameState.hoverIndex = (short)value; pressedZone = oldZone; break;
                case 3: scrollOffset = (value&65535); break;
                case 4: scrollOffset = ((short)value << 16) & 0xFFFF0000; break;
            }
        }

        // After the old zone is handled: map to edge sets gestureLocked, and edge to map without
        // that lock sets scrolling, which drops the deltas and blocks taps until release.
        if (oldZone >= 0) {

          // Reset the old zone

          oldType = (short)(activeZones[oldZone][2]&65535);

          switch (oldType)
          {
                case 3:
                case 4: scrollOffset =  0; break;
          }
        }

        // Dragging from the map onto a scroll edge, lock the zone from being switched
        if (((newType == 3) || (newType == 4)) && oldType == 2) { gestureLocked = true; }

        // Dragging from a scroll edge onto the map
        if ((gestureLocked == false) && ((oldType == 3) || (oldType == 4)) && (newType == 2)) { scrolling = true; dragDX = 0; dragDY = 0;  }
    }

    /*
        Zone dragged, the current zone.
    */
    void onZoneDragged(int zone)
    {
    }


    /*
        Zone pressed, the zone pressed.
    */
    void onZonePressed(int zone, int x, int y)
    {

        // Stored even when no zone was hit, so a release anywhere without a zone does nothing.
        pressedZone = zone;
        if (zone == -1) return;

        // Update the zone
        int type = (short)(activeZones[zone][2]&65535);
        int value = (short)((activeZones[zone][2]&(-65536))>>16);

        switch (type)
        {

            // Pressing an edge zone starts scrolling at once. A later drag clears scrollOffset.
            case 3: scrollOffset = (value&65535); break;
            case 4: scrollOffset = ((short)value << 16) & 0xFFFF0000; break;
        }
    }

    /*
        Zone released.
    */
    void onZoneReleased(int zone, int x, int y)
    {

        // On screen 18 the view handles input, and releases leave pressedZone and the gesture
        // flags as they are.
        if (screenState == 18) return;
        if (zone >= 0)
        {

            // Same zone?
            if (pressedZone == zone && scrolling != true)
            {

                int type = (short)(activeZones[zone][2]&65535);
                int value = (short)((activeZones[zone][2]&(-65536))>>16);

                switch (type)
                {
                    case 0: // Menu item

                       // Only taps above maxScroll + viewHeight count. A tap on the item that
                       // already has hover sends -5, and a tap on another item only moves the
                       // hover.
                       if (y < GameState.maxScroll + GameState.viewHeight)
                       {
                            if (GameState.hoverIndex == value) keyPressed(-5);
                            else GameState.hoverIndex = (short)value;
                       }

                    break;

                    case 1: // Key press
                        // After a drag, a key zone release sends nothing. On panels 21, 9 and 17
                        // it also clears dragMoved.
                        if (dragMoved == true)
                        {

                            // On these panels a drag that ends over a key zone cancels the key.
                            if (GameState.panelId == 21 || GameState.panelId == 9 || GameState.panelId == 17) dragMoved = false;
                        }
                        else
                        {
                            // Code 10 is not a case in keyPressed, so value 10 sends -5 instead
                            // when the map is live and the selected tile has data.
                            if (GameState.menuOpen == false && value == 10 && GameState.tiles[GameState.selRow][GameState.selCol].data != null) keyPressed(-5);
                            else keyPressed(value);
                        }
                    break;

                    // selectTileAt returns true only when the tapped tile was already selected, so
                    // a second tap on a tile sends -5. Any other tap, including one outside the
                    // map, opens dialog 4 for the current selection.
                    case 2: // Map tap
                    { if (screenState != 15 && screenState != 16 && dragMoved == false && GameState.menuOpen == false) { if (selectTileAt(x, y)) keyPressed(-5); else GameState.openDialog(4, GameState.selCol, GameState.selRow, 0, 0, true); } break;
                    }

                    // Lifting the finger from an edge stops edge scrolling.
                    case 3:
                    case 4: scrollOffset = 0; break;

                }
            }
        }

        // Every gesture flag is cleared on each release, so the next press starts fresh.
        pressedZone = -1;
        gestureLocked = scrolling = dragMoved = false;
        dragDX = dragDY = 0;
    }

    /*
        Finds a zone at a position.
        x       X position.
        y       Y position.
        returns: The found zone
    */
    static int findZoneAt(int x, int y)
    {
         // Scans from the last zone to the first, so later zones override earlier ones. Both edges
         // are inclusive: a zone at x 10 with width 20 matches x from 10 to 30.
         if (activeZones == null) return -1;

         // Find zone from list
         for (int i = activeZones.length; --i >= 0;)
         {


            // The type is read as a signed short, so -1 marks a disabled slot.
            int type = (short)(activeZones[i][2]&65535);

             // Ignore disabled zones
            if (type < 0) continue;
            int startX = (short)(activeZones[i][0]&65535);
            int startY = (short)((activeZones[i][0]&(-65536))>>16);

            int width = (short)(activeZones[i][1]&65535);
            int height = (short)((activeZones[i][1]&(-65536))>>16);

            if (x < startX || x > startX + width) continue;

            // Menu item zones move with the menu scroll
            if (type == 0) startY -= getScrollOffset();
            // Only menu item zones move with the menu scroll, so they track items drawn at
            // scrolled positions.
            if (y < startY || y > startY + height) continue;

            return i;

         }

        return -1;
    }

    /*
        Switches between dynamic and default zones.
        dynamic     True for dynamic zones, false for default zones.
    */
    static void setDynamicZones(boolean dynamic)
    {

        // Switching arrays also ends any scroll or press, because old zone indexes would point
        // into the wrong array.
        if (dynamic == true) { activeZones = dynamicZones; dynamicMode = true; }
        else { activeZones = defaultZones; dynamicMode = false; }

        scrolling = false;

        pressedZone = -1;
        scrollOffset = dragDX = dragDY = 0;

    }

    /*
        Draws an info button at bottom.
        graphics    The graphics context.
    */
    final static void drawInfoButton(Graphics graphics)
    {
        switch (screenState) { case 15: case 16: return; }

        // The info icon goes at the bottom right, 4 px from the bottom and 14 px from the right,
        // inside default zone 5.
        int infoX = (screenWidth - 4 - GameState.params[863]) - 10, infoY = (screenHeight - GameState.params[864]) - 4;
        GameState.iconType[86] = 2; GameState.iconX[86] = (short)infoX; GameState.iconY[86] = (short)infoY; GameState.drawIcon(graphics, 86, false);

        // Draw the action button
        if (GameState.tiles[GameState.selRow][GameState.selCol].data != null)
        {
            // The same icon slot 86 is used again with type 0 at x 14. It is drawn only when the
            // selected tile has data, matching zone 6's -5 case.
            GameState.iconType[86] = 0;
            GameState.iconX[86] = 14;
            GameState.iconY[86] = (short)((screenHeight - GameState.params[864]) - 4);
            GameState.drawIcon(graphics, 86, false);
        }

    }

    /*
        Select tile at (x, y)
    */
    public boolean selectTileAt(int x, int y)
    {

        // Tiles are diamonds 96 px wide and 48 px tall. Row 0 starts at the right, with its x
        // origin shifted by mapWidth - mapX.
        final int halfWidth = 48;
        final int halfHeight = 24;
        int posX, posY, col, row;
        int offsetX = (GameState.mapWidth - GameState.mapX);

        boolean selected = false;
        boolean colInside = false, rowInside = false;

        // Find tile from position (x, y)
        posX = x + offsetX;
        posY = y - GameState.mapY;
        col = (posX / halfWidth);
        row = (posY / halfHeight);
        // Turns the half-tile grid into diamond column and row, then takes tilePos as the offset
        // inside that tile's box. Example: rowCount 10, mapX equal to mapWidth, mapY 0 and a tap
        // at (456, 36) give col 0, row 1 and an offset of (72, 12).
        col = (col + 1 - GameState.rowCount + row) / 2;
        row = (posY / halfHeight) - col;

        int tilePosX = posX - ((col - row) + GameState.rowCount - 1) * halfWidth;
        int tilePosY = posY - ((col + row) * halfHeight);

        // tilePosX * 24 + tilePosY * 48 < 1152 means the point lies above the line from (0, 24) to
        // (48, 0), the upper-left edge of the diamond. Such a point belongs to the neighbour with
        // col one less. The mirrored test with 96 - tilePosX covers the upper-right edge.
        // Example: tilePosX 10 and tilePosY 5 give 240 + 240 = 480 < 1152.
        final int tileLimit = (halfWidth * halfHeight);
        int diffX;

        // Adjust for the neighbouring tile on the diamond edges
        if ((tilePosX * halfHeight) + (tilePosY * halfWidth) < tileLimit) col--;
        else { diffX = ((halfWidth << 1) - tilePosX); if ((diffX * halfHeight) + (tilePosY * halfWidth) < tileLimit) row--; }

        // Check if the tile is inside the map
        if (col >= 0 && col < GameState.colCount) colInside = true;
        if (row >= 0 && row < GameState.rowCount) rowInside = true;

        // Valid selection
        if (colInside == true && rowInside == true)
        {
            // The selection moves even when it was not selected before. Only a repeat tap on the
            // same tile returns true.
            selected = (GameState.selCol == col) && (GameState.selRow == row);
            GameState.selCol = (short)col;
            GameState.selRow = (short)row;
        }

        return selected;
    }

    /*
        Disables a zone.
    */
    final static void disableZone(int index)
    {

        // Nothing changes while a menu is open. Otherwise the zone gets type -1 and activeZones
        // switches to the defaults, even in dynamic mode.
        if (defaultZones != null && defaultZones.length > index)
        {

            // Set the default zone
            if (GameState.menuOpen == true) return;
            defaultZones[index][2] = -1; activeZones = defaultZones;
        }
    }


    /*
        Checks if a zone is enabled.
    */
    final static boolean isZoneEnabled(int index)
    {
        // A null array or an index out of range counts as enabled.
        if (defaultZones != null && defaultZones.length > index)
        {
            if (((short)(defaultZones[index][2]&65535)) == -1) return false;
        }
        return true;
    }

    /*
        Update a zone.
    */
    final static void setZone(int index, int left, int top, int width, int height, int type, int value)
    {
        // Writes only into a slot that is currently disabled, so enabled zones and out of range
        // indexes stay as they are.
        if (!isZoneEnabled(index) && defaultZones != null)
        {
             defaultZones[index][0] = (left&65535)|((short)(top)<<16&0xFFFF0000); defaultZones[index][1] = (width&65535)|((short)(height)<<16&0xFFFF0000); defaultZones[index][2] = (type&65535)|((short)(value)<<16&0xFFFF0000); activeZones = defaultZones;
        }
    }

    /**
     * Ignores input in message mode and exits in landscape at start.
     */
    protected void keyPressed(int kCode)
    {
        int keyIndex = -1;
        if (messageMode == true) return;
        if (landscape == true) { GameState.midlet.destroyApp(false); return; }

        // Marks every key released and runs one transition first, so any key still held drops to
        // released. Only the new key is then down.
        resetKeyStates();
        updateKeys();

        switch (kCode)
        {
            // Codes not in this switch, such as 10, leave keyIndex at -1 and set nothing.
            case -7:keyIndex = 17; break;
            case -6:keyIndex = 18; break;
            case -5:keyIndex = 4; break;
            case -4:keyIndex = 2; break;
            case -3:keyIndex = 1; break;
            case -2:keyIndex = 3; break;
            case -1:keyIndex = 0; break;
            case KEY_POUND:keyIndex = 15; break;
            case KEY_STAR:keyIndex = 16; break;
            case KEY_NUM0:keyIndex = 5; break;
            case KEY_NUM1:keyIndex = 6; break;
            case KEY_NUM2:keyIndex = 7; break;
            case KEY_NUM3:keyIndex = 8; break;
            case KEY_NUM4:keyIndex = 9; break;
            case KEY_NUM5:keyIndex = 10; break;
            case KEY_NUM6:keyIndex = 11; break;
            case KEY_NUM7:keyIndex = 12; break;
            case KEY_NUM8:keyIndex = 13; break;
            case KEY_NUM9:keyIndex = 14; break;
        }


        // Set the key state
        if (keyIndex >= 0)
        {

            // On the logo and load screens, or while a loader runs, a key does not register as
            // pressed. It skips the splash wait instead.
            if (screenState != 6 && screenState != 5 && loader == null)
            {
                // 20 marks a new press. Clearing the release timer cancels a release that
                // keyReleased left waiting.
                keyDown[keyIndex] = 20;
                keyReleaseTimer[keyIndex] = 0;
            } else { imageLoadTime = 0; }

        }

        // Store last keypress for customizable actions
        if (paused == true)
        {

            // When paused on screen 9 or higher, the raw code is kept, and the end of handleInput
            // passes it to GameState.handleKey.
            if (screenState >= 9) GameState.lastKey = kCode;
        }

    }

    /**
     * Repeats are ignored: a held key stays at state 30 in keyDown.
     */
    protected void keyRepeated(int kCode) {  }

    protected void keyReleased(int kCode)
    {
        if (messageMode == true) return;
        if (landscape == true) { GameState.midlet.destroyApp(false); return; }

        switch (kCode)
        {

            // Each release only sets the timer. The next updateKeys pass makes it released, after
            // it has seen the press.
            case -7: keyReleaseTimer[17] = 10; break;
            case -6: keyReleaseTimer[18] = 10; break;
            case -5: keyReleaseTimer[4] = 10; break;
            case -4: keyReleaseTimer[2] = 10; break;
            case -3: keyReleaseTimer[1] = 10; break;
            case -2: keyReleaseTimer[3] = 10; break;
            case -1: keyReleaseTimer[0] = 10; break;
            case KEY_POUND: keyReleaseTimer[15] = 10; break;
            case KEY_STAR: keyReleaseTimer[16] = 10; break;
            case KEY_NUM0: keyReleaseTimer[5] = 10; break;
            case KEY_NUM1: keyReleaseTimer[6] = 10; break;
            case KEY_NUM2: keyReleaseTimer[7] = 10; break;
            case KEY_NUM3: keyReleaseTimer[8] = 10; break;
            case KEY_NUM4: keyReleaseTimer[9] = 10; break;
            case KEY_NUM5: keyReleaseTimer[10] = 10; break;
            case KEY_NUM6: keyReleaseTimer[11] = 10; break;
            case KEY_NUM7: keyReleaseTimer[12] = 10; break;
            case KEY_NUM8: keyReleaseTimer[13] = 10; break;
            case KEY_NUM9: keyReleaseTimer[14] = 10; break;
        }
    }

    /*
        Marks all 22 keys as released.
    */
    static void resetKeyStates()
    {
        // Sets every timer to 10, so the next updateKeys pass releases every key.
        for (int i = 0; i < 22; i++) { keyReleaseTimer[i] = 10; }
    }

    /*
        Updates the mapped action states from the key states.
    */
    final static void updateKeys()
    {

        // Perform key transitions for all key mappings
        for (int i = 0; i < keyMapSize; i++)
        {

            final byte keyMapping[] = keyMap[i]; // the current key mapping
            // Equals i, because each action id appears in keyMap only once.
            final int actionSlot = findActionSlot(keyMapping[0]);
            final int count = keyMapping.length;

            boolean hold = false, down = false;

            // Update the action state
            for (int k = 2; k < count; k++)
            {

                final byte key = keyMapping[k]; // the key index

                // Pressed
                if (keyDown[key] == 20) { down = true; }
                else if (keyDown[key] == 30) { hold = true; } // hold
            }

            // A new press on any mapped key wins over a hold, and the last step sets the action
            // back to idle.
            if (down == true) { keyState[actionSlot] = 5; }
            else if (hold == true) { keyState[actionSlot] = 10; }
            else { keyState[actionSlot] = 0; }

        }

        // Advance the key states
         for (int i = 0; i < 22; i++)
         {
              // Pressed state to hold state transition
              if (keyDown[i] == 20) { keyDown[i] = 30; }

              // Runs after the action states, so a key pressed and released in one frame is seen
              // as pressed once before it drops to 10.
              if (keyReleaseTimer[i] == 10 || keyReleaseTimer[i] == 40) { keyDown[i] = 10; keyReleaseTimer[i] = 0; }
         }

    }

    /**
     * Returns the last row with the id, or -1. updateKeys and run pass ids taken from keyMap
     * itself, so they always find a row.
     */
    final static int findActionSlot(int actionId)
    {
        int actionSlot = -1;
        for (int k = keyMapSize; --k >= 0;)
        {
            if (actionId == keyMap[k][0]) { actionSlot = k; break; }
        }
        return actionSlot;
    }

    /*
        Checks if an action is pressed.
    */
    final static boolean isActionActive(int actionId)
    {
        int actionSlot = findActionSlot(actionId);
        boolean active = false;
        if (actionSlot >= 0)
        {

            // A fresh press (5) always counts.
            active = keyState[actionSlot] == 5;
            if (active == false)
            {

                // Held actions only count when the mapping allows it
                active = keyState[actionSlot] == 10;
                if (active == true)
                {
                    // A held action counts only when its second byte is 15.
                    active = keyMap[actionSlot][1] == 15;
                }

            }

        }
        return active;
    }

    /*
        Clears all of the key states.
    */
    final static void clearActionStates()
    {
        // Zeroes every action, so later checks in the same pass see nothing. updateKeys rebuilds
        // the states from keyDown on the next call.
        int count = keyState.length;
        for (int i = 0; i < count; i++) { keyState[i] = 0; }
    }

    /*
        Check if ANY select button is pressed.
    */
    final static boolean isSelectPressed()
    {

        for (int i = 0; i < keyMapSize; i++)
        {

            // Action 80 being active means its own slot is not zero, so this returns the same as
            // isActionActive(80), which is triggered by key index 18.
            if (keyState[i] != 0 && isActionActive(80) == true) return true;
        }

        return false;
    }

    /*
        Draws onscreen UI element.
        graphics        The graphics object.
        x               The x position.
        y               The y position.
        text            The text.
        textId          The onscreen UID.
    */
    public static void drawLabel(Graphics graphics, int x, int y, String text, int textId)
    {


         // Each text id owns 10 shorts in buttonData, which has room for ids 0 to 9.
         short textFlags = buttonData[(textId * 10) + 4];

         // Get the button rectangle
         int startX = buttonData[(textId * 10) + 0], startY = buttonData[(textId * 10) + 1];
         int width = buttonData[(textId * 10) + 2], height = buttonData[(textId * 10) + 3];

         // Determine text style.
         final boolean usesTextMask = (textFlags & 256) == 256;
         final boolean isOutlined = (textFlags & 128) == 128;

         final boolean hasElevation = (textFlags & 512) == 512;

         if (usesTextMask == true)
         {

             // Get the text mask rectangle
             short maskX = buttonData[(textId * 10) + 6], maskY = buttonData[(textId * 10) + 7];
             // The button box is cut to the mask: its start is pushed inward, and width and height
             // shrink where the end goes past the mask end.
             int maskEndX = maskX + buttonData[(textId * 10) + 8], maskEndY = maskY + buttonData[(textId * 10) + 9];

             // Calculate the intersection if any and use it as the new text mask
             int buttonEndX = startX + width, buttonEndY = startY + height;

             if (startX < maskX) startX = maskX; if (startY < maskY) startY = maskY;

             if (buttonEndX > maskEndX) { width -= (buttonEndX - maskEndX); }
             if (buttonEndY > maskEndY) { height -= (buttonEndY - maskEndY); }

             // Extra room on the left for labels 1 and 5
             if(textId == 1 || textId == 5) { startX -= 5; width += 5;  }

         }

         // The clip is one pixel larger on each side, so outline and shadow pixels are not cut
         // off.
         graphics.setClip(startX - 1, startY - 1, width + 2, height + 2);

        if (isOutlined == true)
        {

            // Draw using outline
            int prevColor = graphics.getColor();

            // Outline colour by text id. The text itself keeps the colour the caller set.
            if(textId == 1 || textId == 6) { graphics.setColor(colors[21]); }
            else if(textId == 2 || textId == 7) { graphics.setColor(colors[23]); }
            else if(textId == 4 || textId == 5) { graphics.setColor(colors[24]); }
            else graphics.setColor(colors[19]);

            // Eight copies at each neighbouring offset make a one pixel outline. The real text is
            // then drawn on top in the earlier colour.
            graphics.drawString(text, x + 1, y + 1, Graphics.LEFT | Graphics.TOP);
            graphics.drawString(text, x + 1, y, Graphics.LEFT | Graphics.TOP);
            graphics.drawString(text, x + 1, y - 1, Graphics.LEFT | Graphics.TOP);

            graphics.drawString(text, x, y + 1, Graphics.LEFT | Graphics.TOP);
            graphics.drawString(text, x, y - 1, Graphics.LEFT | Graphics.TOP);

            graphics.drawString(text, x - 1, y + 1, Graphics.LEFT | Graphics.TOP);
            graphics.drawString(text, x - 1, y, Graphics.LEFT | Graphics.TOP);
            graphics.drawString(text, x - 1, y - 1, Graphics.LEFT | Graphics.TOP);

            // Draw text on top
            graphics.setColor(prevColor);
            graphics.drawString(text, x, y , Graphics.LEFT | Graphics.TOP);
        }
        else if(hasElevation == true)
        {

            int prevColor = graphics.getColor();

            // The shadow is one pixel right and down in colours[19], and the caller's colour is
            // put back for the text.
            graphics.setColor(colors[19]);

            // Draw text shadow (elevation)
            graphics.drawString(text, x + 1, y + 1, Graphics.LEFT | Graphics.TOP);
            graphics.setColor(prevColor); // Restore color

            // Draw text
            graphics.drawString(text, x, y , Graphics.LEFT | Graphics.TOP);
        }
        else
        {

            // Unlike the other branches, this one sets its own text colour for every id.
            if (textId == 1) { graphics.setColor(colors[20]); }
            else if(textId == 2 || textId == 7) { graphics.setColor(colors[22]); }
            else if(textId == 4 || textId == 5) { graphics.setColor(colors[24]); }
            else { graphics.setColor(colors[19]); }

            graphics.drawString(text, x, y , Graphics.LEFT | Graphics.TOP);

        }
    }

    public static void drawLabelAt(String text, int x, int y, int textId, Graphics graphics, Font font)
    {
         drawLabel(graphics, x, y, text, textId);
    }

    /*
        Sets the visibility of a text.
        textId      The text ID.
        visible     The text visibility rule.
    */
    public static void setTextVisible(int textId, boolean visible)
    {
        // drawText and drawTextLines draw nothing for ids whose slot 5 is not 1.
        if (visible == true) buttonData[(textId * 10) + 5] = 1;
        else buttonData[(textId * 10) + 5] = 0;
    }

    /*
        Sets the text mask for a text.
        textId      The text ID.
        x           X position.
        y           Y position.
        width       Width.
        height      Height.
    */
    public static void setTextMask(int textId, int x, int y, int width, int height)
    {
        // These values take effect only when flag 256 is set.
        buttonData[(textId * 10) + 6] = (short)x; buttonData[(textId * 10) + 7] = (short)y; buttonData[(textId * 10) + 8] = (short)width; buttonData[(textId * 10) + 9] = (short)height;
    }

    /*
        Sets the button layout.
        textId      The text ID.
        x           X position.
        y           Y position.
        width       Width.
        height      Height.
        flags       Text flags.
    */
    public static void setButtonLayout(int textId, int x, int y, int width, int height, int flags)
    {
        // Every value is cut to a short. Setting a layout always makes the text visible again.
        buttonData[(textId * 10) + 0] = (short)x; buttonData[(textId * 10) + 1] = (short)y; buttonData[(textId * 10) + 2] = (short)width; buttonData[(textId * 10) + 3] = (short)height; buttonData[(textId * 10) + 4] = (short)flags;
        setTextVisible(textId, true);
    }

    /*
        Sets the text scrolling parameters and resets the scroll offset.
        textId      The text ID.
        scrollX     Horizontal scroll step.
        scrollY     Vertical scroll step.
    */
    public static void setTextScrollParams(int textId, int scrollX, int scrollY)
    {
        // Offset 2 goes back to 0, so scrolling restarts from the laid-out position.
        textScroll[(textId * 3) + 0] = (short)scrollX; textScroll[(textId * 3) + 1] = (short)scrollY; textScroll[(textId * 3) + 2] = 0;
    }

    /*
        Draws a text string at button.
    */
    public static void drawText(String text, int textId, Font font, Graphics graphics)
    {
        if (buttonData[(textId * 10) + 5] == 1) // is text visible?
        {

            // Flag 32 wraps the text to the button width here, and drawTextLines also uses it to
            // hide lines that go past the box.
            boolean textWrap = (buttonData[(textId * 10) + 4] & 32) == 32;
            String lines[] = null;

            // Wrap the text
            if (textWrap == true) lines = GameState.wrapText(text, font, buttonData[(textId * 10) + 2], 0); else { lines = singleLine; lines[0] = text; }

            drawTextLines(lines, textId, font, graphics);

        }
    }

    /*
        Draws text lines at button.
    */
    public static void drawTextLines(String lines[], int textId, Font font, Graphics graphics)
    {
        if (buttonData[(textId * 10) + 5] == 1) // is text visible?
        {

            // Get the flags
            short textFlags = buttonData[(textId * 10) + 4];

            // Get the button rectangle
            short startX = buttonData[(textId * 10) + 0]; int startY = buttonData[(textId * 10) + 1];
            short width = buttonData[(textId * 10) + 2], height = buttonData[(textId * 10) + 3];

            int textHeight = font.getHeight();
            boolean alignY = (textFlags & 8) == 8;
            // Centres one line in the box: startY moves down by (height - textHeight) / 2.
            if (alignY == true) startY += (height - textHeight) / 2;

            // The total height of all lines. It decides vertical overflow.
            int sizeY = lines.length * textHeight;
            // Only the first line's width is tested against the box for horizontal overflow.
            int lineWidth = font.stringWidth(lines[0]);

            // Get the text flags
            boolean alignLeft = (textFlags & 1) == 1, alignRight = (textFlags & 2) == 2, alignCenter = (textFlags & 4) == 4, scrollable = (textFlags & 16) == 16, vertical = (textFlags & 64) == 64, clipLines = (textFlags & 32) == 32;

            int posX = 0;
            // A non-zero horizontal step makes the offset move x, and otherwise it moves y.
            boolean horizontal = textScroll[(textId * 3) + 0] != 0;
            int maxWidth = 0;

            // Get text scroll steps
            short stepX = textScroll[(textId * 3) + 0], stepY = textScroll[(textId * 3) + 1];

            boolean overflow = false;
            int repeatOffset = -1; // Offset of the repeated copy of a looping line

            if (vertical == false)
            {

                if (scrollable == true)
                {

                    // When the line overflows and the scrolled distance reaches lineWidth - width
                    // + 40, a second copy is drawn lineWidth + 40 px to the right. Example: a 200
                    // px line in a 120 px box starts the copy once the offset reaches 120, and
                    // places it 240 px right.
                    int maxScroll = lineWidth - width + 40;
                    int offset = textScroll[(textId * 3) + 2];
                    if (offset < 0) offset = -offset;

                   if (lineWidth > width)
                   {

                        overflow = true;
                        if (offset >= maxScroll) { repeatOffset = lineWidth + 40; }
                   }
                   else { if (stepY == 0) { textScroll[(textId * 3) + 2] = 0; } }

                   // Text that is too tall for the box loops: once the offset reaches the whole
                   // text height, it jumps to the box height. Example: three 20 px lines in a 40
                   // px box jump back to 40 at 60.
                   if (sizeY > height) { overflow = true; if (sizeY <= offset) { textScroll[(textId * 3) + 2] = (short)height; } }
                   else { if (stepX == 0) { textScroll[(textId * 3) + 2] = 0; } }

                }
            }
            else if (scrollable == true)
            {

               if (lineWidth > width)
               {
                    overflow = true;
               }
               else { if (stepY == 0) { textScroll[(textId * 3) + 2] = 0; } }

               // In vertical mode overflow is only marked here. The offset is then kept in range
               // below.
               if (sizeY > height) { overflow = true; } else { if (stepX == 0) { textScroll[(textId * 3) + 2] = 0; } }

            }

            // Keep vertical scrolling inside the text bounds
            if (vertical == true && overflow == true)
            {

                 short sy = textScroll[(textId * 3) + 2];
                 // maxL is negative whenever the text is taller than the box.
                 int maxL = height - sizeY;

                 textScrollState[(textId * 1) + 0] = 0;

                 // The vertical offset is kept in [height - sizeY, 0]. State 1 marks the bottom
                 // limit and 2 the top. Example: 6 lines of 20 px in an 80 px box give [-40, 0].
                 if (sy < maxL) { textScroll[(textId * 3) + 2] = (short)maxL; textScrollState[(textId * 1) + 0] = 1; }
                 if (sy > 0) { textScroll[(textId * 3) + 2] = 0; textScrollState[(textId * 1) + 0] = 2; }

            }

            // The font is set once. drawLabel only changes colour and clip.
            graphics.setFont(font);

            for (int i = 0; i < lines.length; i++)
            {

                int stringWidth = font.stringWidth(lines[i]);
                if (stringWidth > maxWidth) maxWidth = stringWidth;

                // Get draw position (x)
                if (alignLeft == true) { posX = startX; }
                else if (alignRight == true) { posX = startX + (width - stringWidth); }
                else if (alignCenter == true) { posX = startX + ((width - stringWidth) >> 1); if (posX < buttonData[(textId * 10) + 0]) { posX = buttonData[(textId * 10) + 0]; }}

                // lineY includes the vertical offset only when horizontal scrolling is off.
                int lineY = startY;

                 if (horizontal == true)
                 {
                    stepX = textScroll[(textId * 3) + 0];
                    if (stepX != 0)
                    {
                        // Example: with the box at x 0 and repeatOffset 240, the offset goes back
                        // to 0 once it reaches -240, where the copy sits exactly where the
                        // original began.
                        posX += textScroll[(textId * 3) + 2];
                        // Restart the loop once the repeated copy reached the start
                        if (stringWidth > width && (posX + repeatOffset) <= buttonData[(textId * 10) + 0] && repeatOffset != -1)
                        {
                            textScroll[(textId * 3) + 2] = 0;
                        }
                    }
                 }
                 else
                 {
                    lineY += textScroll[(textId * 3) + 2];
                 }

                 boolean visible = true;

                 if (clipLines == true)
                 {
                    // Text clipping
                    int drawY = lineY + (i * textHeight);
                    // With clipping on, a line is hidden unless it lies wholly inside the box.
                    if (drawY < startY) { visible = false;  }
                    if ((drawY + textHeight) > (startY + height)) visible = false;
                 }

                 if (visible == true)
                 {

                    drawLabelAt(lines[i], posX, lineY + (i * textHeight), textId, graphics, font);
                    // The looping copy is drawn only after the distance test above has set
                    // repeatOffset.
                    if (repeatOffset > 0) drawLabelAt(lines[i], posX + repeatOffset, lineY + (i * textHeight), textId, graphics, font);
                 }
            }

            if (overflow == true)
            {

                if (vertical == false)
                {

                     // The offset moves each frame only for non-vertical text that overflows.
                     // stepX takes priority, and otherwise stepY is used.
                     if (stepX != 0) textScroll[(textId * 3) + 2] += stepX; else textScroll[(textId * 3) + 2] += stepY;
                }

             }
        }
    }

    public GameCanvas(GameState pParent)
    {
        game = pParent; // Store game state pointer
        // Full screen is set before the size is read, so width and height describe the whole
        // display.
        setFullScreenMode(true);

         // Get dimensions of the screen
         screenWidth = getWidth();
         screenHeight = getHeight();

        // atStart is true only here, so only a canvas that starts wider than tall sets landscape.
        applyScreenSize(screenWidth, screenHeight, true);

        // Create backbuffer
        backBuffer = Image.createImage(screenWidth, screenHeight);
        backGraphics = backBuffer.getGraphics();
    }

    /*
        paint()
    */
    public void paint(Graphics graphics)
    {

        // The message page replaces the game. Lines built on one paint are drawn on the next.
        if (messageMode == true || landscape == true)
        {

            graphics.setClip(0, 0, screenWidth, screenHeight);
            graphics.setColor(0);
            graphics.fillRect(0, 0, screenWidth, screenHeight);
            graphics.setColor(16777215);
            graphics.setFont(fonts[2]);

            if (messageLines != null)
            {
                int count = messageLines.length;
                int height = fonts[2].getHeight() + 2;
                int y = screenHeight / 2;

                for (int i = 0; i < count; i++)
                {
                    graphics.drawString(messageLines[i], screenWidth >> 1, y, Graphics.HCENTER | Graphics.TOP);
                    y += height;
                }
            }
            else
            {
                  try {

                       String text;
                       if (landscape == true) text = GameState.getText(245); else text = GameState.getText(244);

                       // An empty text leaves messageLines null and the game unpaused, so it is
                       // fetched again on every paint.
                       if (text.equals("") == false) { messageLines = GameState.wrapText(text, GameCanvas.fonts[2], screenWidth - 10, 0); pauseGame(); }
                  }
                  catch (Exception ex) {}
             }

             return;
        }

        if (messageMode == false)
        {

            // The screen is drawn only when initScreen has finished. Otherwise the last frame
            // stays on screen.
            if (ready == true)
            {

                 // Draw the current screen
                 if (screenState == 18 && view != null)
                 {
                    // The view draws straight into the back buffer without clearing the clip
                    // first.
                    view.draw(backGraphics);
                    graphics.setClip(0, 0, screenWidth, screenHeight);
                    graphics.drawImage(backBuffer, 0, 0, Graphics.TOP|Graphics.LEFT);
                 }
                 else
                 {

                     backGraphics.setClip(0, 0, screenWidth, screenHeight);
                     drawScreen(backGraphics);
                     graphics.setClip(0, 0, screenWidth, screenHeight);
                     graphics.drawImage(backBuffer, 0, 0, Graphics.TOP|Graphics.LEFT);
                 }
            }

            // The menu is drawn into the same buffer after the screen, so it covers it. The pause
            // page hides the menu because the menu is skipped while paused.
            if (GameState.menuOpen == true && paused == false)
            {

                 backGraphics.setClip(0, 0, screenWidth, screenHeight);
                 GameState.drawAll(backGraphics);
                 graphics.setClip(0, 0, screenWidth, screenHeight);
                 graphics.drawImage(backBuffer, 0, 0, Graphics.TOP|Graphics.LEFT);
            }

            graphics.setClip(0, 0, screenWidth, screenHeight);
        }

    }

    /*
        Handles cursor movement input.
    */
    public static boolean handleMovementKeys()
    {

        // With flag 4, actions 25, 15, 30 and 20 each move one axis. Otherwise 31, 32, 34 and 33
        // move one axis, 15 and 20 move both axes, and 25 and 30 take turns, using game.alternate,
        // between a column step and a row step.
        boolean handled = true;

        if (GameState.hasFlag(4) == true)
        {

            // Every move keeps the selection inside 0 to colCount - 1 and 0 to rowCount - 1.
            if (isActionActive(25) == true) { if (GameState.selCol > 0) GameState.selCol--; }
            else if (isActionActive(15) == true) { if (GameState.selRow > 0) { GameState.selRow--; } }
            else if (isActionActive(30) == true) { if (GameState.selCol < GameState.colCount - 1) GameState.selCol++; }
            else if (isActionActive(20) == true) { if (GameState.selRow < GameState.rowCount - 1) GameState.selRow++; }
            else { handled = false; }

        }
        else if (isActionActive(31) == true) { if (GameState.selCol > 0) GameState.selCol--; }
        else if (isActionActive(32) == true) { if (GameState.selRow > 0)  GameState.selRow--; }
        else if (isActionActive(34) == true) { if (GameState.selCol < GameState.colCount - 1) GameState.selCol++; }
        else if (isActionActive(33) == true) { if (GameState.selRow < GameState.rowCount - 1) GameState.selRow++; }

        else if (isActionActive(15) == true) { if (GameState.selRow > 0) { GameState.selRow--; } if (GameState.selCol > 0) GameState.selCol--; }
        else if (isActionActive(20) == true) { if (GameState.selRow < GameState.rowCount - 1) { GameState.selRow++; } if (GameState.selCol < GameState.colCount - 1) GameState.selCol++; }

        else if (isActionActive(25) == true) { if (GameState.hasFlag(4) == true) { GameState.selCol--; GameState.selRow++; } else if ((GameState.selRow + 1) > GameState.rowCount - 1) GameState.selCol--; else if (GameState.selCol <= 0) GameState.selRow++; else if (game.alternate == true) { GameState.selCol--; game.alternate = false; } else { GameState.selRow++; game.alternate = true; } if (GameState.selCol < 0) GameState.selCol++; if (GameState.selRow >= GameState.rowCount) GameState.selRow--; }
        else if (isActionActive(30) == true) { if (GameState.hasFlag(4) == true) { GameState.selCol++; GameState.selRow--; } else if (GameState.selRow < 0) GameState.selCol++; else if ((GameState.selCol + 1) > GameState.colCount - 1 ) GameState.selRow--; else if (game.alternate == false) { GameState.selCol++; game.alternate = true; } else { GameState.selRow--; game.alternate = false; } if (GameState.selCol >= GameState.colCount) GameState.selCol--; if (GameState.selRow < 0) GameState.selRow++; }

        else  { handled = false; }

        // The view is refreshed only when an action moved the selection.
        if (handled == true) game.refreshView(); // Invalidate the view

        return handled;
    }

    /*
        handleInput
    */
    final static void handleInput()
    {

         // Action 40, from key index 5, toggles pause. It is checked before the paused test, so it
         // works in both states.
         if (isActionActive(40) == true) { if (paused == true) resumeGame(); else pauseGame(); }

         if (paused == false)
         {

            if (GameState.menuOpen == true) // Menu content update
            {

                 // Menu drags scroll the menu before the item actions below run.
                 updateDrag(); // Perform drag
                 // fired is set when action 46 runs a hovered item whose table entry is 102.
                 // Action 46 shares its key indices with 65, so this stops the same press from
                 // running an item twice.
                 boolean fired = false;

                 // Move the hover between the items
                 if (isActionActive(60) == true) { GameState.hoverNext(); }
                 else if (isActionActive(55) == true) { GameState.hoverPrevious(); }

                  // Check for use command
                  if (isActionActive(46) == true && GameState.hoverIndex >= 0 && GameState.actionTable[GameState.panelId][(GameState.hoverIndex * 4) + 2] == 102) { GameState.runHovered();  fired = true; }
                  if (fired == false && isActionActive(80) == true) { if (GameState.leftSoftItem >= 0) { GameState.selectItem(GameState.leftSoftItem, 0); } else GameState.runHovered(); }
                  // Action 65 is ignored on panels 10, 18, 19 and 20. Action 85 is checked only
                  // when the 65 test fails.
                  if (fired == false && isActionActive(65) == true && GameState.panelId != 10 && GameState.panelId != 20 && GameState.panelId !=19 && GameState.panelId !=18) { if (GameState.leftSoftItem != -1) GameState.selectItem(GameState.leftSoftItem, 0); else GameState.runHovered(); }
                  else if (isActionActive(85) == true) { if (GameState.rightSoftItem != -1) GameState.selectItem(GameState.rightSoftItem, 0); else GameState.openMap(); }

                  else if (isActionActive(95) == true && GameState.panelId == 21)
                  {

                      // On panel 21, action 95 closes the menu and switches to the default zones.
                      GameState.messages.removeAllElements();
                      GameState.menuOpen = false;
                      GameState.needRedraw = true;
                      setDynamicZones(false);
                  }

            }
            else if (isActionActive(50) == true && screenState == 9) // Live screen
            {

                  // Action 50 on the map opens panel 15 and resets the view.
                  GameState.messages.removeAllElements();
                  GameState.setPanel(15);
                  GameState.menuOpen = true;
                  setDynamicZones(true);
                  GameState.resetView();
                  GameState.setMode(1);

            }
            else
            {

                updateDrag();

                // A view on screen 18 replaces the tile map input when no menu is open.
                if (screenState == 18 && view != null && GameState.menuOpen == false)
                {
                    view.update();
                }
                else
                {

                    switch (screenState)
                    {

                        case 9: // Tiled map

                            // While busy, the map ignores input. A movement handled in this pass
                            // skips the other map actions.
                            if (GameState.busy == true) break;

                            // Check for keypresses
                            if (handleMovementKeys() == true) break;
                            if (isActionActive(35) == true) { GameState.mark = !GameState.mark; } // toggle
                            if (isActionActive(36) == true) { // Use button

                                 // Each break here leaves the screen switch, so after a use action
                                 // the info and focus checks wait for the next pass.
                                 if (GameState.tiles[GameState.selRow][GameState.selCol].data == null) break;
                                 if (GameState.canUse(GameState.selRow, GameState.selCol) == false) break;

                                   // Update the tile object
                                   short tileType = GameState.tiles[GameState.selRow][GameState.selCol].attrs[11]; // the type of item
                                   // Kinds 1 and 2 switch slot 1 between 10 and 11 with slot 2
                                   // between 1 and 0. Kind 3 also swaps 0 with 1 and 3 with 2.
                                   // Kind 0 moves slot 1 through its list and wraps: with a list
                                   // of length 6, it goes 0, 1, 2 and then back to 0.
                                   short tileData[] = GameState.tiles[GameState.selRow][GameState.selCol].data;

                                   if (tileData != null)
                                   {
                                           // Handle the next element of the map object
                                           switch (tileData[0])
                                           {

                                               default:
                                                break;

                                               case 2:

                                                    GameState.setMode(8);
                                                    if (tileData[1] == 10) { tileData[1] = 11; tileData[2] = 1; }
                                                    else if (tileData[1] == 11) { tileData[1] = 10; tileData[2] = 0; }

                                                    tileData[5] = -1;

                                               break;

                                               case 3:

                                                    GameState.setMode(8);
                                                    if (tileData[1] == 10)
                                                    {


                                                            tileData[1] = 11;
                                                            if (tileData[2] == 0) { tileData[2] = 1; }
                                                            else if (tileData[2] == 3) { tileData[2] = 2; }

                                                    }
                                                    else if (tileData[1] == 11)
                                                    {
                                                            // Update the direction
                                                             tileData[1] = 10;
                                                            if (tileData[2] == 1) { tileData[2] = 0; }
                                                            else if (tileData[2] == 2) { tileData[2] = 3; }
                                                    }

                                                break;

                                               case 0: GameState.setMode(9); if (tileData[1] < (GameState.itemLists[tileType].length / 2) - 1) tileData[1]++; else tileData[1] = 0; tileData[2] = (short)GameState.lookupItem(tileType, tileData[1]); break;
                                               case 1:
                                                    // Update new tile state

                                                    if (GameState.canToggle(GameState.selRow, GameState.selCol) == false) break;
                                                    GameState.setMode(8);

                                                    if (tileData[1] == 10) { tileData[1] = 11; tileData[2] = 1; }
                                                    else if (tileData[1] == 11) { tileData[1] = 10; tileData[2] = 0; }

                                                    GameState.applyToggle(GameState.selRow, GameState.selCol);

                                                break;

                                           }
                                   }

                                   // Runs for every kind, including ones left unchanged. The tile
                                   // object then takes slot 2 as its value.
                                   byte info[] = GameState.tileInfo(GameState.selRow, GameState.selCol);
                                   if (info[0] != -1 && GameState.slotTable[info[0]][2] != 1) { GameState.unlockSlot(info[0]); }

                                   // Store new value
                                   ((MapObject)GameState.tiles[GameState.selRow][GameState.selCol].object).value = tileData[2];
                                   break;
                          }
                          if (isActionActive(95) == true) // Info
                          {


                             GameState.setPanel(21);
                             GameState.menuOpen = true;
                             setDynamicZones(true);
                             // The info panel gets one extra zone covering all but the right and
                             // bottom 32 px strips. Tapping it passes the star key to keyPressed.
                             addZone(0, 0, screenWidth - 32, screenHeight - 32, 1, KEY_STAR);
                             // Opening the info panel adds one zone after setDynamicZones, so it
                             // is the only filled zone.
                             break;
                          }
                          if (isActionActive(45) == true)
                          {

                               // Find the next object of kind 0
                               while (++GameState.focusIndex < GameState.focusList.length && (GameState.focusList[GameState.focusIndex] == null || GameState.focusList[GameState.focusIndex][0].kind != 0)) { }

                               // Past the end, the search starts again from index 0. With no object of
                               // kind 0 the selection stays.
                               if (GameState.focusIndex >= GameState.focusList.length) { GameState.focusIndex = -1; while (++GameState.focusIndex < GameState.focusList.length && (GameState.focusList[GameState.focusIndex] == null || GameState.focusList[GameState.focusIndex][0].kind != 0)) { } }
                               // Example: with a list of length 5, entries of kind 0 at 1 and 4,
                               // and focusIndex 3, the first search stops at 4. The next press
                               // runs off the end and the restart finds 1.
                               if (GameState.focusIndex >= GameState.focusList.length) break;

                               GameState.selCol = GameState.focusList[GameState.focusIndex][0].col;
                               GameState.selRow = GameState.focusList[GameState.focusIndex][0].row;
                               game.refreshView();
                          }

                          break;

                          case 15:

                               // Each select moves to the next stage. Stage 2 always returns to
                               // panel 0. Other stages below maxStage start a loader. Any other
                               // stage resets the counters and also returns to panel 0.
                               if (isSelectPressed() == true)
                               {

                                   // Cleared so that no later check in this pass sees the same
                                   // press.
                                   clearActionStates();
                                    stage++;
                                    if (stage == 2)
                                    {

                                         // Reset the counters
                                         for (int i = 4; --i >= 0;)
                                         {
                                             GameState.counters[i][0] = 0;
                                         }

                                         GameState.messages.removeAllElements();
                                         GameState.setPanel(0);
                                         GameState.menuOpen = true;
                                         setDynamicZones(true);

                                         GameState.resetView();
                                         GameState.setMode(1);
                                         break;
                                    }
                                    else if (stage < GameState.maxStage)
                                    {
                                         // A loader that is already running is kept, not replaced.
                                         if (loader == null) loader = new ProgressBar(GameState.canvas, 2, 9);
                                         break;
                                    }

                                     for (int i = 4; --i >= 0;)
                                     {
                                         GameState.counters[i][0] = 0;
                                     }

                                    GameState.messages.removeAllElements();
                                    GameState.setPanel(0);
                                    GameState.menuOpen = true;
                                    setDynamicZones(true);

                                    GameState.resetView();
                                    GameState.setMode(1);
                               }

                          break;

                          case 16:

                               // On screen 16, select resets the counters, closes the menu and
                               // starts a loader with the default zones.
                               if (isSelectPressed() == true) { for (int i = 4; --i >= 0;) { GameState.counters[i][0] = 0; } GameState.messages.removeAllElements(); GameState.menuOpen = false; GameState.needRedraw = true; setDynamicZones(false); loader = new ProgressBar(GameState.canvas, 2, 9); break; }

                               if (isActionActive(50) == true) { GameState.messages.removeAllElements(); GameState.setPanel(0); GameState.menuOpen = true; setDynamicZones(true); GameState.resetView();
                               GameState.setMode(1); }

                          break;

                     }

                     // Scroll the list
                      switch (screenState)
                      {

                          case 3: case 2:

                               // Actions 20 and 15 move the list by one font height.
                               if (isActionActive(20) == true) { listScrollY -= currentFont.getHeight(); }
                               if (isActionActive(15) == true) { listScrollY += currentFont.getHeight(); }
                          break;
                      }
                }

            }


         }

         // Handle the stored key if needed
         if (GameState.lastKey != -5 && screenState >= 9) { GameState.handleKey(GameState.lastKey); GameState.lastKey = -5 ; }
         // Called at the end of each pass, so a press stays pressed (5) for exactly this pass. Its
         // key then moves to held (30), and the next pass reads the action as held (10).
         updateKeys();
    }

    /*
        hideNotify
    */
    public void hideNotify()
    {
        // Pause the game
        pauseGame();
    }

    /*
        showNotify
    */
    public void showNotify()
    {
    }

    /*
        Resumes the game.
    */
    public static void resumeGame()
    {
        // Refresh buttons
        GameState.needRedraw = true;
        // needRedraw is set before unpausing, so the first frame after pause draws the map and
        // menu again.
        paused = false;
        GameState.refreshScreen();
    }

    /*
        Pauses current game.
    */
    public static void pauseGame()
    {

        // Pausing is not allowed on the load and logo screens. Text id 3 is set to scroll 2 px
        // left per frame.
        if (screenState != 6 && screenState != 5)
        {
            GameCanvas.setTextScrollParams(3, -2, 0);
            paused = true;
        }

        // Show pause menu
        if (GameState.hasFlag(1))
        {
             // This part also runs on the load and logo screens, where paused stays false.
             GameState.showPauseMenu();
        } else GameState.resetView();
    }

    /*
        run()
    */
    public void run()
    {

        // Main Loop
        while (running == true)
        {

            // Input runs before update and drawing, so each frame shows the effects of that pass's
            // input.
            handleInput();

            // Handle commands
            if (paused == false) { updateScreen(); }

            // Pause after a long gap between frames
            if (idleSince > 0 && paused == false && loader == null && !(GameState.panelId == 17 && GameState.menuOpen == true) && System.currentTimeMillis() - idleSince > (500 * 9))
            {
                // A gap of more than 4500 ms since the previous pass pauses the game. This does
                // not apply while loading or with the menu open on panel 17.
                pauseGame();
            }
            // Refreshed on every pass, so the pause above fires only when one pass comes more than
            // 4500 ms after the last, not on normal 50 ms frames.
            idleSince = System.currentTimeMillis();

            try
            {

                // Refresh the screen
                repaint();
                // serviceRepaints waits until the paint has finished, so drawing does not overlap
                // the next pass's state changes.
                serviceRepaints();

            }
            catch (Exception ex) {  }

            // Run the gc

            System.gc();

            // Determine elapsed time between frames

            long delta = System.currentTimeMillis() - lastFrameTime;
              // Sleeps for whatever is left of 50 ms. Example: a pass that took 20 ms sleeps 30
              // ms.
              if (delta < 50)
              {

                  // Wait
                  try { Thread.sleep(50 - delta); } catch (Exception ex) { }
              }

              // Update frame timestamp
              lastFrameTime = System.currentTimeMillis();
        }

        // Loop ended: turn pressed actions into held ones
        for (int k = 0; k < keyMapSize; k++)
        {

            // Pressed actions become held when the loop ends.
            final int actionSlot = findActionSlot(keyMap[k][0]);
            if (keyState[actionSlot] == 5) { keyState[actionSlot] = 10; }
        }

    }

    /*
        sizeChanged
    */
    public void sizeChanged(int w, int h)
    {

        // Set the display width and height
        screenWidth = w;
        screenHeight = h;

        // The back buffer takes the new size, so the whole new area is drawn.
        backBuffer = Image.createImage(w, h);
        // The old buffer is replaced, so the next paint fills the whole new area.
        backGraphics = backBuffer.getGraphics();

        // Lines wrapped for the old width are dropped, and paint builds them again.
        if (landscape == true) messageLines = null;
        // atStart is false here, so only messageMode changes on a rotation after start.
        applyScreenSize(w, h, false);
    }

    /*
        loadResources
        mode        1   Loads assets, the main map and settings.
                    6   Loads the title map.
                    7   Loads the main map.
                    other   Starts a level (mode 2 also loads the stage entries).
     */
    public void loadResources(int mode, int complexity)
    {

        System.gc();
        GameState.resetData(); // Reset the current game data

       // The locale is upper-cased when present. When the property is missing, null is passed.
       String locale = System.getProperty("microedition.locale");

       if (locale != null)  locale = locale.toUpperCase();
       GameState.setLocale(locale);

       System.gc();

       // Regular game mode

       if (landscape == false) {


           // Nothing loads when the canvas started in landscape.
           switch (mode)
           {

                 case  1: Thread.yield(); // Load entire level
                          // Thread.yield between steps lets other threads run and see
                          // ProgressBar.progress go from 0 to 20, 40, 60 and 80.
                          ProgressBar.progress = 0; Thread.yield(); ProgressBar.progress = 20; Thread.yield();
                            GameState.loadAssets();
                          ProgressBar.progress = 40; Thread.yield();
                          GameState.loadMap(GameState.mainMap);
                          ProgressBar.progress = 60; Thread.yield();
                          GameState.loadSettings();
                          ProgressBar.progress = 80; Thread.yield();
                          System.gc();

                          view = new MapScreen(game);
                 break;
                 // Modes 6 and 7 only swap the map and leave progress and the view unchanged.
                 case  6: GameState.loadMap(GameState.titleMap); break;
                 case  7: GameState.loadMap(GameState.mainMap); break;

                 default: // Game start

                    // Show world loading
                     ProgressBar.progress = 0; Thread.yield();

                    // Depends on stage: stage 2 gives 145.
                    GameState.actionTable[16][4] = (short)(stage + 143);
                    levelIndex = 0;
                    splashImage = null;
                    // Load the map
                    GameState.loadMap(GameState.titleMap);
                    GameState.focusIndex = 0;
                    ProgressBar.progress = 50; Thread.yield();

                    // Drops the previous level's tables before the entries are loaded.
                    GameState.objects = null;
                    GameState.focusList = null;
                    GameState.slotTable = null;
                    GameState.tileTable = null;
                    GameState.mapA = null;
                    GameState.mapB = null;
                    GameState.mapC = null;
                    GameState.cache = null;
                    GameState.slotList.removeAllElements();
                    // Only mode 2 fills entries, so other modes start with an empty objects array.
                    Vector entries = new Vector();

                    switch (mode)
                    {
                           case  2: GameState.loadEntries(entries, stage); break;
                    }

                 ProgressBar.progress = 70; Thread.yield();
                 // Hook up the entries
                 GameState.objects = new MapObject[entries.size()];
                 for (int i = entries.size(); --i >= 0;) { GameState.objects[i] = (MapObject)entries.elementAt(i); }
                 ProgressBar.progress = 80; Thread.yield();
                 // Start the level
                 GameState.busy = false;
                 GameState.midlet.startMain();
                 GameState.resetView();
                 GameState.setMode(2);
                 break;
           }
       }
    }

    /**
     * atStart is true only from the constructor. Starting wider than tall sets landscape, and
     * after that any key or press exits the app. A later switch to landscape only shows the
     * message screen. Going back to portrait clears it, unless landscape was set at start.
     */
    final void applyScreenSize(int w, int h, boolean atStart) { if (w > h) { if (atStart == true) landscape = true; else if (landscape == false) messageMode = true; if (messageLines != null) pauseGame(); } else if (landscape == false) messageMode = false; }
}
