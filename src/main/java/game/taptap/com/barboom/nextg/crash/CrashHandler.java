/*
 * Once installed as the default uncaught-exception handler, it writes the crash time, thread name
 * and stack trace to crash/last_crash.txt under the app's files directory. It then passes the
 * exception to whatever handler was the default before install, or logs it if there was none.
 * getLastCrashFile rebuilds the same path so a later launch can read the record.
 */
package game.taptap.com.barboom.nextg.crash;

import android.app.Application;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * 拦截未捕获异常：同步写入 {@code crash/last_crash.txt}，再交给原默认 handler（无默认 handler 时写日志）。
 */
public final class CrashHandler implements Thread.UncaughtExceptionHandler {

    private static final String TAG = "CrashHandler";
    private static final String CRASH_DIR = "crash";
    private static final String CRASH_FILE = "last_crash.txt";

    private final Application app;
    private final Thread.UncaughtExceptionHandler defaultHandler;

    private CrashHandler(Application app) {
        this.app = app;
        // Captured at construction, before install replaces the default, so the earlier handler
        // stays reachable for chaining; calling install twice would chain to the first
        // CrashHandler.
        this.defaultHandler = Thread.getDefaultUncaughtExceptionHandler();
    }

    public static void install(Application app) {
        Thread.setDefaultUncaughtExceptionHandler(new CrashHandler(app));
    }

    @Override
    public void uncaughtException(Thread t, Throwable e) {
        try {
            // Persisting comes first because delegating may end the process. Any Throwable from
            // writing is swallowed so delegation still happens.
            persistCrash(t, e);
        } catch (Throwable ignored) {
            // 写文件失败时忽略，继续交给默认 handler
        }
        if (defaultHandler != null) {
            defaultHandler.uncaughtException(t, e);
        } else {
            Log.e(TAG, "uncaught", e);
        }
    }

    private void persistCrash(Thread t, Throwable e) {
        File dir = new File(app.getFilesDir(), CRASH_DIR);
        // If the directory is missing and cannot be created, nothing is written.
        if (!dir.exists() && !dir.mkdirs()) {
            return;
        }
        File f = new File(dir, CRASH_FILE);
        String time = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US).format(new Date());
        // Opening with append false overwrites the file, so it holds only the most recent crash.
        try (FileOutputStream fos = new FileOutputStream(f, false);
                OutputStreamWriter osw = new OutputStreamWriter(fos, StandardCharsets.UTF_8);
                PrintWriter pw = new PrintWriter(osw)) {
            pw.println("time=" + time);
            pw.println("thread=" + t.getName());
            e.printStackTrace(pw);
        } catch (Exception ex) {
            Log.e(TAG, "persistCrash failed", ex);
        }
    }

    /** 上次崩溃记录文件的路径（文件可能不存在）。 */
    public static File getLastCrashFile(Application app) {
        return new File(new File(app.getFilesDir(), CRASH_DIR), CRASH_FILE);
    }
}
