package game.core;

/**
 * keyCodes is the inverse of keyMap: keyMap[keyCodes[a]] == a, e.g. keyCodes[3] = 4, keyMap[4] =
 * 3.
 */
public final class KeyTable {

    // Lookup from key index to action index; -1 means no action.
    public static final int[] keyMap = {
        0,
        1,
        2,
        -1,
        3,
        4,
        5,
        -1,
        6,
        7,
        -1,
    };

    // Key index for each action index (0-7).
    public static final int[] keyCodes = {
        0,
        1,
        2,
        4,
        5,
        6,
        8,
        9,
    };
}
