/*
 * Holds the process-wide ChannelSdk, initially a StubChannelSdk; set rejects null, and volatile
 * makes a replacement visible across threads.
 */
package game.taptap.com.barboom.nextg.channel;

import java.util.Objects;

/** 当前渠道实现；默认 {@link StubChannelSdk}，可通过 {@link #set(ChannelSdk)} 替换。 */
public final class ChannelSdkRegistry {

    private static volatile ChannelSdk INSTANCE = new StubChannelSdk();

    private ChannelSdkRegistry() {}

    public static void set(ChannelSdk sdk) {
        INSTANCE = Objects.requireNonNull(sdk, "sdk");
    }

    public static ChannelSdk get() {
        return INSTANCE;
    }
}
