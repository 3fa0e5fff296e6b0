// Stand-in for the host platform: a bill entity type, which names its bill-number property.
package kd.bos.dataentity.entity;

public interface IBillEntityType {
    String getBillNo();
}
