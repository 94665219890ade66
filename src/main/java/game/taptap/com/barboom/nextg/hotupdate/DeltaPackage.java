/*
 * Models one delta patch entry from the manifest. parseDeltasArray walks the deltas array and
 * keeps only the entries that fromJsonObject accepts. Download URLs come from
 * HotUpdateUrls.collectDownloadUrls and are exposed through an unmodifiable list.
 */
package game.taptap.com.barboom.nextg.hotupdate;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 清单中的一条增量补丁：从客户端某历史 {@code resourceVersion} 升到 {@code toVersion} 的覆盖包。
 */
public final class DeltaPackage {

    public final int fromVersion;
    public final int toVersion;
    public final List<String> downloadUrls;
    /** 可选；未提供时为 null。 */
    public final String sha256;

    public DeltaPackage(int fromVersion, int toVersion, List<String> downloadUrls, String sha256) {
        this.fromVersion = fromVersion;
        this.toVersion = toVersion;
        // Callers cannot modify the URL list through this field.
        this.downloadUrls = Collections.unmodifiableList(downloadUrls);
        this.sha256 = sha256;
    }

    /** 解析 {@code deltas} 数组；格式错误则跳过该条。 */
    static List<DeltaPackage> parseDeltasArray(JSONArray arr) {
        if (arr == null || arr.length() == 0) {
            return Collections.emptyList();
        }
        List<DeltaPackage> list = new ArrayList<>();
        for (int i = 0; i < arr.length(); i++) {
            JSONObject o = arr.optJSONObject(i);
            if (o == null) {
                continue;
            }
            DeltaPackage one = fromJsonObject(o);
            if (one != null) {
                list.add(one);
            }
        }
        return list;
    }

    static DeltaPackage fromJsonObject(JSONObject o) {
        int from = o.optInt("fromVersion", 0);
        int to = o.optInt("toVersion", 0);
        // Missing fields default to 0, so an entry without fromVersion is accepted as version 0,
        // but one without toVersion is dropped. For example, fromVersion 3 with toVersion 5
        // passes, while fromVersion -1 does not.
        if (from < 0 || to <= 0) {
            return null;
        }
        List<String> urls = HotUpdateUrls.collectDownloadUrls(o.optString("packageUrl", ""), o.optJSONArray("packageUrls"));
        // An entry with no usable packageUrl or packageUrls is dropped, since it could not be
        // downloaded.
        if (urls.isEmpty()) {
            return null;
        }
        // A blank or whitespace-only hash is normalized to null, the field's documented absent
        // value.
        String sha = o.optString("sha256", "").trim();
        if (sha.isEmpty()) {
            sha = null;
        }
        return new DeltaPackage(from, to, urls, sha);
    }
}
