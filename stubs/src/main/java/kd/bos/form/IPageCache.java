// Stand-in for the host platform: strings a form keeps for the user's session of the form.
package kd.bos.form;

public interface IPageCache {
    String get(String key);

    void put(String key, String value);
}
