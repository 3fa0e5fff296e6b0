// Stand-in for the host platform: marks the modify-time property of an entity.
package kd.bos.dataentity.metadata;

public interface IModifyTimeProperty extends IDataEntityProperty {
}
