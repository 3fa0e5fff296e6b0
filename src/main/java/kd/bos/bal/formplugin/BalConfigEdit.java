/*
 * Backs the balance parameter settings form. The "reset" toolbar item refills the fields from
 * BalConfig.getDevConf. The "showparam" item reveals a hidden panel and prints the selected
 * balance's loaded parameters there as indented JSON. The "oldapistatus" checkbox mirrors the
 * "bal.oldapistatus" key in the "bal" application cache: the key is read into the record before
 * each bind and written back on every change of the checkbox.
 */
package kd.bos.bal.formplugin;

import com.alibaba.fastjson.serializer.SerializerFeature;

import java.util.EventObject;
import java.util.Map;

import kd.bos.bal.business.core.BalConfig;
import kd.bos.base.AbstractBasePlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.cache.AppCache;
import kd.bos.entity.cache.IAppCache;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.control.CodeEdit;
import kd.bos.form.control.events.ItemClickEvent;

/**
 * Description  余额参数配置<br>
 */
public class BalConfigEdit extends AbstractBasePlugIn {

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String key = evt.getItemKey();

        switch (key) {
            case "reset":
                clickReSet();
                break;
            case "showparam":
                clickShowParam();
                break;
            default:
                break;
        }
    }

    private void clickShowParam() {
        // The panel is hidden again in afterBindData, so it stays visible only until the next
        // bind.
        getView().setVisible(Boolean.TRUE, "paramdetailap");
        String bal = getModel().getDataEntity().getString("bal.id");
        CodeEdit sqlEditor = this.getControl("paramdetail");
        // PrettyFormat makes fastjson indent the output so it is readable in the code editor.
        sqlEditor.setText(BalConfig.loadBalConfig(bal).showParams().toString(SerializerFeature.PrettyFormat));
    }

    private void clickReSet() {
        initDefVal();
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String name = e.getProperty().getName();
        switch (name) {
            case "oldapistatus":
                changeOldApiStatus();
                break;
            default:
                break;
        }
    }

    @Override
    public void afterBindData(EventObject e) {
        getView().setVisible(Boolean.FALSE, "paramdetailap");
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        initDefVal();
        // Clearing the changed flag means the defaults just filled in are not counted as user
        // edits.
        getModel().setDataChanged(false);
    }

    private void initDefVal() {
        IDataModel model = getModel();
        // Each map key is used as a model field key, so every key must name a field on this form.
        Map<String, Object> colVals = BalConfig.getDevConf();
        for (Map.Entry<String, Object> entry : colVals.entrySet()) {
            model.setValue(entry.getKey(), entry.getValue());
        }
    }


    @Override
    public void beforeBindData(EventObject e) {

        DynamicObject data = getModel().getDataEntity();
        // A missing key gives null, which, like any value other than "1", shows the checkbox
        // unchecked.
        String flag = AppCache.get("bal").get("bal.oldapistatus", String.class);
        data.set("oldapistatus", "1".equals(flag));
        getModel().setDataChanged(false);
    }


    private void changeOldApiStatus() {
        boolean status = getModel().getDataEntity().getBoolean("oldapistatus");
        IAppCache cache = AppCache.get("bal");
        // Enabling stores "1", and disabling removes the key, which beforeBindData then reads as
        // unchecked.
        if (status) {
            cache.put("bal.oldapistatus", "1");
        } else {
            cache.remove("bal.oldapistatus");
        }
    }

}
