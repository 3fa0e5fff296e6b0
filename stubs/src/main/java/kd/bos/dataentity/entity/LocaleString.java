// Stand-in for the host platform: multi-language text; one default-language value is enough here.
package kd.bos.dataentity.entity;

import java.io.Serializable;
import java.util.Map;

public class LocaleString implements Serializable {
    private static final long serialVersionUID = 1L;
    private final String value;

    public LocaleString(String value) {
        this.value = value;
    }

    /**
     * Keeps one text, the zh_CN entry or else any entry, while the platform class keeps the text
     * of every language.
     */
    public static LocaleString fromMap(Map<String, String> map) {
        if (map == null || map.isEmpty()) {
            return new LocaleString(null);
        }
        String v = map.get("zh_CN");
        return new LocaleString(v != null ? v : map.values().iterator().next());
    }

    public String getLocaleValue() {
        return value;
    }
}
