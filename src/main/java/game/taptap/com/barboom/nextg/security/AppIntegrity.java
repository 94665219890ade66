/*
 * Reads the first signing certificate of the installed package and returns its SHA-256 digest as
 * lowercase hex, and looks up which package installed the app. getSigningCertSha256Hex gets the
 * raw certificate bytes from getFirstSigningCertificateBytes, which chooses the SigningInfo or
 * legacy signatures API by SDK level. Both public methods catch every exception, so callers
 * receive an empty string or null rather than a throw.
 */
package game.taptap.com.barboom.nextg.security;

import android.content.Context;
import android.content.pm.InstallSourceInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.content.pm.SigningInfo;
import android.os.Build;

import java.security.MessageDigest;
import java.util.Locale;

/**
 * 当前安装包签名证书摘要（SHA-256）及安装来源。
 */
public final class AppIntegrity {

    private AppIntegrity() {}

    /**
     * A missing certificate or any failure returns an empty string. A 32-byte digest gives a
     * 64-character result.
     */
    public static String getSigningCertSha256Hex(Context context) {
        try {
            byte[] certBytes = getFirstSigningCertificateBytes(context);
            if (certBytes == null || certBytes.length == 0) {
                return "";
            }
            MessageDigest md = MessageDigest.getInstance("SHA-256");
            byte[] d = md.digest(certBytes);
            StringBuilder sb = new StringBuilder(d.length * 2);
            for (byte b : d) {
                // Formatter treats a negative Byte as an unsigned 8-bit value, so -1 becomes "ff".
                // Locale.US keeps the digits ASCII.
                sb.append(String.format(Locale.US, "%02x", b));
            }
            return sb.toString();
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * On API 28+ this reads the APK content signers; below that it reads the deprecated signatures
     * array. In both cases only element 0 is used, and a missing or empty array yields null.
     * getPackageInfo may throw NameNotFoundException, which the public caller catches.
     */
    private static byte[] getFirstSigningCertificateBytes(Context context) throws Exception {
        PackageManager pm = context.getPackageManager();
        String pkg = context.getPackageName();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            PackageInfo pi = pm.getPackageInfo(pkg, PackageManager.GET_SIGNING_CERTIFICATES);
            if (pi.signingInfo == null) {
                return null;
            }
            SigningInfo si = pi.signingInfo;
            Signature[] apk = si.getApkContentsSigners();
            if (apk == null || apk.length == 0) {
                return null;
            }
            return apk[0].toByteArray();
        } else {
            PackageInfo pi = pm.getPackageInfo(pkg, PackageManager.GET_SIGNATURES);
            if (pi.signatures == null || pi.signatures.length == 0) {
                return null;
            }
            return pi.signatures[0].toByteArray();
        }
    }

    /** 安装器包名，未知或无法获取时为 null。 */
    public static String getInstallerPackageName(Context context) {
        try {
            // API 30+ goes through InstallSourceInfo, and older levels use the deprecated direct
            // call. Either call may return null, which is passed through unchanged, and any
            // exception also becomes null.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                InstallSourceInfo info = context.getPackageManager()
                        .getInstallSourceInfo(context.getPackageName());
                return info.getInstallingPackageName();
            } else {
                @SuppressWarnings("deprecation")
                String installer = context.getPackageManager()
                        .getInstallerPackageName(context.getPackageName());
                return installer;
            }
        } catch (Exception e) {
            return null;
        }
    }
}
