// Stand-in for the host platform: a property holding one simple value of a Java type.
package kd.bos.dataentity.metadata;

public interface ISimpleProperty extends IDataEntityProperty {
    Class<?> getPropertyType();
}
