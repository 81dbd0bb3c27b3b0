import javax.microedition.lcdui.Graphics;

/*
    The overview map (screen 18): the whole current map scaled to fit the screen.
*/
public class MapScreen {

    int backScreen = 8; // The screen the view goes back to

    // Layout: half a tile's width and height, and the map's top left corner
    int halfWidth, halfHeight, originX, originY;

    public MapScreen(GameState game)
    {
    }

    /*
        Fits the map to the screen.
    */
    void layout()
    {
        int count = GameState.rowCount + GameState.colCount;
        // The diamonds span count half-widths across and count half-heights down, and a
        // half-height is half a half-width. The half-width is never below 2. On 240x320 with an 8
        // by 8 map: count is 16, min(15, 40) gives 15, and the half-height is 7.
        halfWidth = Math.max(2, Math.min(GameCanvas.screenWidth / count, (2 * GameCanvas.screenHeight) / count));
        halfHeight = halfWidth / 2;
        // This centres the map. In the same example, originX is (240 - 240) / 2 = 0 and originY is
        // (320 - 112) / 2 = 104.
        originX = (GameCanvas.screenWidth - (count * halfWidth)) / 2;
        originY = (GameCanvas.screenHeight - (count * halfHeight)) / 2;
    }

    int cellX(int row, int col)
    {
        // col - row runs from 1 - rowCount to colCount - 1, so adding rowCount - 1 puts the
        // leftmost corner at originX.
        return originX + (((col - row) + GameState.rowCount - 1) * halfWidth);
    }

    int cellY(int row, int col)
    {
        return originY + ((col + row) * halfHeight);
    }

    public void draw(Graphics graphics)
    {
        // The layout is redone on every draw and press, as the map shown can change size between
        // openings.
        layout();
        graphics.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
        graphics.setColor(GameCanvas.colors[1]);
        graphics.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);

        for (int row = 0; row < GameState.rowCount; row++)
        {
            for (int col = 0; col < GameState.colCount; col++)
            {
                MapObject tile = GameState.tiles[row][col];
                int x = cellX(row, col), y = cellY(row, col);

                GameState.drawDiamond(graphics, x, y, 2 * halfWidth, 2 * halfHeight, GameCanvas.colors[5 + tile.attrs[11]], true);

                // Devices are marked by their value against the target
                if (tile.data != null)
                {
                    graphics.setColor(GameState.deviceColor(tile));
                    // A square of side halfHeight, centred on the diamond's centre (x + halfWidth,
                    // y + halfHeight).
                    graphics.fillRect(x + halfWidth - (halfHeight / 2), y + (halfHeight / 2), halfHeight, halfHeight);
                }
            }
        }

        // The selection outline is drawn last so no tile covers it.
        GameState.drawDiamond(graphics, cellX(GameState.selRow, GameState.selCol), cellY(GameState.selRow, GameState.selCol), 2 * halfWidth, 2 * halfHeight, GameCanvas.colors[10], false);
    }

    /*
        Moves the selection; fire or the right soft key goes back.
    */
    public void update()
    {
        GameCanvas.handleMovementKeys();
        if (GameCanvas.isActionActive(36) == true || GameCanvas.isActionActive(50) == true) goBack();
    }

    /*
        Selects the tile under a press, then goes back.
    */
    public void handlePress(int x, int y)
    {
        layout();
        for (int row = 0; row < GameState.rowCount; row++)
        {
            for (int col = 0; col < GameState.colCount; col++)
            {
                int dx = Math.abs(x - (cellX(row, col) + halfWidth)), dy = Math.abs(y - (cellY(row, col) + halfHeight));
                // A point is inside the diamond when dx / halfWidth + dy / halfHeight <= 1,
                // multiplied out to stay in integers. A press outside every tile keeps the
                // selection and still goes back.
                if ((dx * halfHeight) + (dy * halfWidth) <= halfWidth * halfHeight) { GameState.selRow = (short)row; GameState.selCol = (short)col; }
            }
        }
        goBack();
    }

    /*
        Goes back to the screen the view was opened from, centred on the selection.
    */
    void goBack()
    {
        GameState.resetView();
        GameState.canvas.setScreen(backScreen);
    }
}
