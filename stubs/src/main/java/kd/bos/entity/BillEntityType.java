// Stand-in for the host platform: a main entity with a bill-number property.
package kd.bos.entity;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.IBillEntityType;

public class BillEntityType extends MainEntityType implements IBillEntityType {
    public BillEntityType(JSONObject meta) {
        super(meta);
    }

    @Override
    public String getBillNo() {
        return getMeta().getString("billNo");
    }
}
