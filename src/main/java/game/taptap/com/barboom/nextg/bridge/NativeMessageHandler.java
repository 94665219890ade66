/*
 * Receives raw string messages from the bridge and answers through a callback.
 */
package game.taptap.com.barboom.nextg.bridge;

/**
 * 处理 JS 侧发来的字符串消息。
 */
public interface NativeMessageHandler {
    void onMessage(String message, JsBridge.Callback callback);
}
