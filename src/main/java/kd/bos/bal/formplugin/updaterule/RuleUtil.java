/*
 * Helpers for the balance update-rule form. They stamp and read a millisecond version on a rule
 * element, and fill the "update" and "rollback" combos with the entity-level operations of the
 * bill selected in the model. They also build dotted display names for field paths and resolve the
 * entity types behind the "bill" field and the period field. getColFullName reports problems by
 * returning a localized message, while the type lookups throw KDBizException, so their callers
 * must catch it.
 */
package kd.bos.bal.formplugin.updaterule;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.operate.OperationTypeCache;
import kd.bos.entity.property.BasedataProp;
import kd.bos.exception.KDBizException;
import kd.bos.form.IFormView;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.metadata.balance.BalanceUpdateRuleMetadata;
import kd.bos.servicehelper.MetadataServiceHelper;

import org.apache.commons.lang3.StringUtils;

class RuleUtil {

  /**
   * 设置元数据时间 粒度到毫秒
   */
  static long setMetaVer(BalanceUpdateRuleMetadata rule) {
    // 给元数据设置时间戳
    long ver = System.currentTimeMillis();
    // A null rule is not stamped, but the current time is still returned.
    if (rule != null) {
      // Dev type "2" stores the stamp as the extension version and any other dev type as the
      // original version; getMetaVer applies the same test to read it back.
      if (rule.getDevType().equals("2")) {
        rule.getRuleElement().setExtVersion(ver);
      } else {
        rule.getRuleElement().setOriVersion(ver);
      }
    }
    return ver;
  }

  static long getMetaVer(BalanceUpdateRuleMetadata meta) {
    // Null metadata reads as version 0.
    if (meta == null) return 0;
    return meta.getDevType().equals("2") ? meta.getRuleElement().getExtVersion() : meta.getRuleElement().getOriVersion();
  }

  /**
   * getColFullName returns this localized message, with col filling {0}, in place of a name.
   */
  public static String notExistCol(String col) {
    return ResManager.loadKDString("字段{0}不存在，请删除。", "RuleUtil_0", "bos-biz-balance", col);
  }

  /**
   * 重新设置维护操作选择
   */
  public static void reSetOpSelect(IFormView view) {
    IDataModel model = view.getModel();
    List<ComboItem> ops = getOperationItems(model);
    ComboEdit edit = view.getControl("update");
    // Both combos get the same item list, which is null when no bill is selected; their values are
    // then cleared so neither keeps a selection made against the previous list.
    edit.setComboItems(ops);
    edit = view.getControl("rollback");
    edit.setComboItems(ops);
    model.setValue("update", null);
    model.setValue("rollback", null);
  }

  /**
   * 从当前模型选中的源单据获取可选的操作项
   */
  private static List<ComboItem> getOperationItems(IDataModel model) {
    DynamicObject sourceEntity = (DynamicObject) model.getValue("bill");
    // With no bill selected this returns null, not an empty list; the bill's number serves as the
    // form id.
    if (sourceEntity == null) return null;
    String formId = (String) sourceEntity.get("number");
    List<Map<String, Object>> ops = EntityMetadataCache.getDataEntityOperate(formId);
    List<ComboItem> operationItems = new ArrayList<>();
    // 只保留单据级操作，去掉单据列表及其他操作
    for (Map<String, Object> op : ops) {
      String opType = (String) op.get("type");
      // Only types OperationTypeCache classifies as entity operations are kept, each as a
      // ComboItem captioned with the localized name and valued with the operation key.
      if (OperationTypeCache.isEntityOperation(opType)) {
        operationItems.add(new ComboItem(LocaleString.fromMap(
            (Map<String, String>) op.get("name")), (String) op.get("key")));
      }
    }
    return operationItems;
  }

  /**
   * 返回字段名称描述，基础资料的子字段会拼接上各级字段名称
   */
  public static String getColFullName(MainEntityType entity, String col) {
    // A blank path gives null rather than a message.
    if (StringUtils.isBlank(col)) return null;
    // Segments after the first are looked up on the base data entity referenced by the previous
    // segment; e.g. "a.b", where a is base data named A and b is named B, gives "A.B", with A
    // prefixed by any enclosing entry names.
    String[] proCols = col.split("\\.");
    IDataEntityProperty pro = entity.findProperty(proCols[0]);
    if (pro == null) return notExistCol(col);
    StringBuilder name = new StringBuilder(getFullName(pro.getParent(), pro.getDisplayName().getLocaleValue()));
    if (proCols.length > 1) {
      BasedataProp basePro = null;
      for (int i = 1; i < proCols.length; i++) {
        // Descent stops at the first segment that is not base data, and the name built so far is
        // returned.
        if (pro instanceof BasedataProp) {
          basePro = (BasedataProp) pro;
          MainEntityType type = MetadataServiceHelper.getDataEntityType(basePro.getBaseEntityId());
          pro = type.findProperty(proCols[i]);
          // A missing sub-property returns the not-exist message for the whole path, discarding
          // the partial name.
          if (pro == null) return notExistCol(col);
          String subName = null;
          // Without a display name, a sub-property named id shows the localized inner-id label;
          // any other shows an empty segment, leaving two adjacent dots.
          if (pro.getDisplayName() == null) {
            if ("id".equals(pro.getName())) {
              subName = ResManager.loadKDString("内码", "RuleUtil_1", "bos-biz-balance");
            } else {
              subName = "";
            }
          } else {
            subName = pro.getDisplayName().getLocaleValue();
          }
          name.append('.').append(subName);
        } else break;
      }
    }
    return name.toString();
  }

  /**
   * Recurses up the parents, prepending each non-main parent's display name and a dot; e.g. field
   * Qty in entry Details gives "Details.Qty".
   */
  private static String getFullName(IDataEntityType parent, String colName) {
    if (parent instanceof MainEntityType) {
      return colName;
    } else {
      return getFullName(parent.getParent(), parent.getDisplayName().getLocaleValue() + "." + colName);
    }
  }

  /**
   * 获取元数据类型
   * 可能会抛错，注意捕获
   */
  public static MainEntityType getMainEntityType(IDataModel model, String fieldName) {
    DynamicObject entity = model.getDataEntity().getDynamicObject(fieldName);
    if (entity == null) {
      IDataEntityProperty pro = model.getDataEntityType().findProperty(fieldName);
      throw new KDBizException(ResManager.loadKDString("先选择{0}。", "RuleUtil_2",
          "bos-biz-balance", pro.getDisplayName().getLocaleValue()));
    } else {
      // The referenced object's id is the entity number; any Throwable from loading becomes a
      // KDBizException naming the field.
      String number = entity.getString("id");
      try {
        return MetadataServiceHelper.getDataEntityType(number);
      }
      catch (Throwable e) {
        throw new KDBizException(ResManager.loadKDString("元数据{0}不存在。", "RuleUtil_3",
            "bos-biz-balance", fieldName));
      }
    }
  }

  /**
   * 返回期间字段对应的类型
   * 可能会报错，请捕获
   */
  public static MainEntityType getPeriodEntityType(IDataModel model) {
    String periodCol = model.getDataEntity().getString("periodfield");
    if (StringUtils.isBlank(periodCol)) throw new KDBizException(ResManager.loadKDString("请先选择期间字段。", "RuleUtil_4", "bos-biz-balance"));
    // Finding the property first resolves the bill's entity type, which throws when no bill is
    // chosen.
    IDataEntityProperty pro = getMainEntityType(model, "bill").findProperty(periodCol);
    // An unresolved property fails this instanceof check and gets the same error as one that is
    // not base data.
    if (pro instanceof BasedataProp) {
      return MetadataServiceHelper.getDataEntityType(((BasedataProp) pro).getBaseEntityId());
    } else
      throw new KDBizException(ResManager.loadKDString("期间字段必须是基础资料类型字段。", "RuleUtil_5", "bos-biz-balance"));
  }

}
