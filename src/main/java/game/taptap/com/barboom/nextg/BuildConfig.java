package game.taptap.com.barboom.nextg;

public final class BuildConfig {
    public static final boolean DEBUG = false;
    public static final String APPLICATION_ID = "game.taptap.com.barboom.nextg";
    public static final String BUILD_TYPE = "release";
    public static final int VERSION_CODE = 116;
    public static final String VERSION_NAME = "0.01.116";
}
