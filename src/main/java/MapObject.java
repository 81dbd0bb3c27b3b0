/*
    A map cell, or an object standing on one.
*/
public class MapObject {

    short col, row; // Position on the map
    /**
     * This is set from the same value as data[2] at load, and again by applyToggle.
     */
    short value; // The device's current value (data[2])
    byte kind; // 0 a device the player may use, 1 a fixed device

    short attrs[]; // Tile attributes; attrs[11] is the tile type
    short data[]; // Device state: type, state, value, target, slot, switch mark (null on a plain tile)
    Object object; // The device standing on this tile
}
