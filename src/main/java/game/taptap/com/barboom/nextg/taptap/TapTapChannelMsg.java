package game.taptap.com.barboom.nextg.taptap;

/** SIGNOUT 消息中使用的 TapTap 防沉迷渠道号。 */
public final class TapTapChannelMsg {

    /**
     * Sent as the second field of SIGNOUT|channel|reason messages to JS.
     */
    public static final String TAPTAP_ANTIADDICTION = "1018";

    private TapTapChannelMsg() {}
}
