/*
 * Maps state names to the strings "0" through "3".
 */
package app.dalnoro;

/**
 * 状态标识.
 */
public final class StatusFlags {
    /**
     * Many names share one value, so OFF, CLOSE and NO are all equal, and a value alone cannot
     * tell them apart.
     */
    public static final String
            OFF = "0",
            ON = "1",
            OPEN = "1",
            CLOSE = "0",
            START = "1",
            STOP = "0",
            ENABLE = "1",
            DISABLE = "0",
            NO = "0",
            YES = "1",
            HIDE = "0",
            SHOW = "1",
            LEVEL_NONE = "0",
            LEVEL_LOW = "1",
            LEVEL_MEDIUM = "2",
            LEVEL_HIGH = "3",
            UNLOCKED = "0",
            LOCKED = "1";
}
