/*
 * Merges a single URL and an array of URLs into one ordered list with no blanks or duplicates.
 * collectManifestUrls applies the same rules.
 */
package game.taptap.com.barboom.nextg.hotupdate;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;

final class HotUpdateUrls {

    private HotUpdateUrls() {
    }

    /**
     * Entries are trimmed before comparison, the single packageUrl comes first, and later repeats
     * are dropped. For example, "a" with ["b"," a ",""] gives [a, b].
     */
    static List<String> collectDownloadUrls(String packageUrl, JSONArray packageUrls) {
        Set<String> merged = new LinkedHashSet<>();
        List<String> out = new ArrayList<>();
        if (packageUrl != null) {
            String u = packageUrl.trim();
            if (!u.isEmpty() && merged.add(u)) {
                out.add(u);
            }
        }
        if (packageUrls != null) {
            for (int i = 0; i < packageUrls.length(); i++) {
                String alt = packageUrls.optString(i, "").trim();
                if (!alt.isEmpty() && merged.add(alt)) {
                    out.add(alt);
                }
            }
        }
        return out;
    }

    static List<String> collectManifestUrls(String packageUrl, JSONArray packageUrls) {
        return collectDownloadUrls(packageUrl, packageUrls);
    }

    static String[] toArray(List<String> urls) {
        // The elements keep their list order in the returned array.
        return urls.toArray(new String[0]);
    }
}
