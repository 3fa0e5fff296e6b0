// Stand-in for the host platform: a list column by key and caption; a field's value, or text set in packageData.
package kd.bos.list;

import kd.bos.dataentity.entity.LocaleString;

public class DynamicTextListColumn implements IListColumn {
    private String key;
    private LocaleString caption;

    @Override
    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    @Override
    public LocaleString getCaption() {
        return caption;
    }

    public void setCaption(LocaleString caption) {
        this.caption = caption;
    }
}
