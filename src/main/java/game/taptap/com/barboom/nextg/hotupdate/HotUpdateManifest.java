/*
 * Parses a hot-update manifest JSON object into an immutable value. fromJson reads each field with
 * a default and turns blank strings into null. It merges download URLs through HotUpdateUrls,
 * gathers delta packages and channel names, and clamps the rollout percent. The lists are wrapped
 * unmodifiable before construction, and findApplicableDelta and getPrimaryPackageUrl only read
 * them.
 */
package game.taptap.com.barboom.nextg.hotupdate;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/** manifest 解析 */
public final class HotUpdateManifest {

    public final int version;
    public final List<String> packageUrls;
    public final String sha256;
    public final int minAppVersionCode;
    public final int maxAppVersionCode;
    public final String releaseNotes;
    public final String resourceVersionName;
    public final List<DeltaPackage> deltas;
    public final List<String> channels;
    public final int rolloutPercent;

    private HotUpdateManifest(
            int version,
            List<String> packageUrls,
            String sha256,
            int minAppVersionCode,
            int maxAppVersionCode,
            String releaseNotes,
            String resourceVersionName,
            List<DeltaPackage> deltas,
            List<String> channels,
            int rolloutPercent) {
        this.version = version;
        this.packageUrls = packageUrls;
        this.sha256 = sha256;
        this.minAppVersionCode = minAppVersionCode;
        this.maxAppVersionCode = maxAppVersionCode;
        this.releaseNotes = releaseNotes;
        this.resourceVersionName = resourceVersionName;
        this.deltas = deltas;
        this.channels = channels;
        this.rolloutPercent = rolloutPercent;
    }

    /**
     * Returns the first delta whose from and to versions both match exactly, or null when none
     * does.
     */
    public DeltaPackage findApplicableDelta(int current, int remote) {
        for (DeltaPackage d : deltas) {
            if (d.fromVersion == current && d.toVersion == remote) {
                return d;
            }
        }
        return null;
    }

    public static HotUpdateManifest fromJson(JSONObject root) {
        int version = root.optInt("version", 0);
        List<String> packageUrls = HotUpdateUrls.collectDownloadUrls(
                root.optString("packageUrl", ""), root.optJSONArray("packageUrls"));
        // A missing or blank hash becomes null rather than an empty string.
        String sha = root.optString("sha256", "").trim();
        if (sha.isEmpty()) {
            sha = null;
        }
        int minApp = root.optInt("minAppVersionCode", 0);
        int maxApp = root.optInt("maxAppVersionCode", 0);
        String notes = root.optString("releaseNotes", "");
        if (notes.isEmpty()) {
            notes = null;
        }
        String rvn = root.optString("resourceVersionName", "");
        if (rvn.isEmpty()) {
            rvn = null;
        }

        // Entries from the "deltas" array go first and the single "delta" object is appended after
        // them. With the same version pair in both places, the array entry wins in
        // findApplicableDelta.
        List<DeltaPackage> deltas = new ArrayList<>();
        deltas.addAll(DeltaPackage.parseDeltasArray(root.optJSONArray("deltas")));
        JSONObject singleDelta = root.optJSONObject("delta");
        if (singleDelta != null) {
            DeltaPackage d = DeltaPackage.fromJsonObject(singleDelta);
            if (d != null) {
                deltas.add(d);
            }
        }

        List<String> channels = new ArrayList<>();
        JSONArray ch = root.optJSONArray("channels");
        if (ch != null) {
            for (int i = 0; i < ch.length(); i++) {
                // Channel names are trimmed and blank entries dropped. An empty list turns channel
                // filtering off in HotUpdateGrayscale.
                String c = ch.optString(i, "").trim();
                if (!c.isEmpty()) {
                    channels.add(c);
                }
            }
        }

        // A missing value defaults to 100, which means full rollout. Out-of-range values are
        // clamped: 150 becomes 100 and -5 becomes 0.
        int rollout = root.optInt("rolloutPercent", 100);
        if (rollout < 0) {
            rollout = 0;
        }
        if (rollout > 100) {
            rollout = 100;
        }

        return new HotUpdateManifest(
                version,
                Collections.unmodifiableList(packageUrls),
                sha,
                minApp,
                maxApp,
                notes,
                rvn,
                Collections.unmodifiableList(deltas),
                Collections.unmodifiableList(channels),
                rollout);
    }

    public String getPrimaryPackageUrl() {
        // This is the trimmed packageUrl when one was given, otherwise the first non-blank
        // packageUrls entry, and null if there are none.
        return packageUrls.isEmpty() ? null : packageUrls.get(0);
    }
}
