/*
 * Holds integer player channel id constants; the class cannot be instantiated.
 */
package game.taptap.com.barboom.nextg.common;

/**
 * 玩家渠道 id。
 */
public final class PlayerChannel {

    public static final int TAPTAP = 11;
    public static final int HYKB = 12;

    private PlayerChannel() {}
}
