// Stand-in for the host platform: builds the field tree of an entity: root, "billhead" with the header fields, then
// a node per entry with its fields; field nodes have the field key as id and its name as text.
package kd.bos.metadata.treebuilder;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.EntityType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.FieldProp;
import kd.bos.entity.tree.TreeNode;

public class FormTreeBuilder {

    /** A null option offers every field but the primary keys. */
    public static TreeNode buildDynamicPropertyTree(MainEntityType type, PropTreeBuildOption option) {
        PropTreeBuildOption ops = option == null ? new PropTreeBuildOption() : option;
        TreeNode root = new TreeNode(null, type.getName(), type.getDisplayName().getLocaleValue());
        List<TreeNode> nodes = new ArrayList<>();
        nodes.add(node(root.getId(), "billhead", type.getDisplayName().getLocaleValue(), type, ops));
        for (FieldProp prop : type.getProperties()) {
            if (prop instanceof EntryProp) {
                EntityType entry = ((EntryProp) prop).getItemType();
                nodes.add(node(root.getId(), entry.getName(), prop.getDisplayName().getLocaleValue(), entry, ops));
            }
        }
        root.setChildren(nodes);
        return root;
    }

    private static TreeNode node(String parentId, String id, String text, EntityType type, PropTreeBuildOption ops) {
        TreeNode node = new TreeNode(parentId, id, text);
        List<TreeNode> fields = new ArrayList<>();
        boolean entry = !(type instanceof MainEntityType);
        for (FieldProp prop : type.getProperties()) {
            boolean pk = prop == type.getPrimaryKey();
            if (prop instanceof EntryProp || (pk && (entry || !ops.isIncludePKField())) || (entry && "seq".equals(prop.getName()))
                    || (ops.isOnlyPhysicsField() && (prop.getAlias() == null || prop.getAlias().isEmpty())) || !matches(prop, ops)) {
                continue;
            }
            fields.add(new TreeNode(id, prop.getName(), prop.getDisplayName().getLocaleValue()));
        }
        node.setChildren(fields);
        return node;
    }

    private static boolean matches(FieldProp prop, PropTreeBuildOption ops) {
        boolean classMatch = ops.getMatchedClassTypes().isEmpty();
        for (Class<?> cls : ops.getMatchedClassTypes()) {
            classMatch |= cls.isInstance(prop);
        }
        if (!classMatch || !(ops.getMatchedProperty() instanceof FieldProp)) {
            return classMatch;
        }
        FieldProp like = (FieldProp) ops.getMatchedProperty();
        if (like instanceof BasedataProp) {
            return prop instanceof BasedataProp
                    && ((BasedataProp) like).getBaseEntityId().equals(((BasedataProp) prop).getBaseEntityId());
        }
        return prop.getClass() == like.getClass() && prop.getPropertyType() == like.getPropertyType();
    }
}
