/*
 * Drives the editing form for a balance update rule. Rule metadata comes from a saved rule id, a
 * historical version record or a blank template; it is bound to the view and kept as JSON in the
 * page cache until save. Picker and formula buttons open modal helper forms. Their close callbacks
 * are routed by action id and write the chosen field key and its display name into a header field
 * or the current entry row. propertyChanged keeps dependent values consistent, and after a
 * successful save the cached metadata is refilled from the form, re-versioned and written.
 */
package kd.bos.bal.formplugin.updaterule;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.bal.common.BalLogUtil;
import kd.bos.bal.common.FormUtil;
import kd.bos.bill.BillOperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.ISVInfo;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.balance.BizDataType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.DateTimeProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.FlexProp;
import kd.bos.entity.property.IntegerProp;
import kd.bos.entity.property.OrgProp;
import kd.bos.entity.tree.TreeNode;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.IConfirmCallBack;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.isv.ISVService;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.metadata.balance.BalanceUpdateRuleElement;
import kd.bos.metadata.balance.BalanceUpdateRuleMetadata;
import kd.bos.metadata.balance.BalanceUpdateRuleReader;
import kd.bos.metadata.balance.BalanceUpdateRuleTemplate;
import kd.bos.metadata.balance.BalanceUpdateRuleWriter;
import kd.bos.metadata.balance.policy.BalanceCondition;
import kd.bos.metadata.balance.policy.BalanceFormula;
import kd.bos.metadata.devportal.EnvTypeHelper;
import kd.bos.metadata.treebuilder.FormTreeBuilder;
import kd.bos.metadata.treebuilder.PropTreeBuildOption;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;

import org.apache.commons.lang3.StringUtils;

/**
 * 余额更新规则编辑界面插件
 */
public class RuleEdit extends AbstractFormPlugin implements RowClickEventListener, BeforeF7SelectListener, IConfirmCallBack
{

    /**
     * Subscribes the text fields that open pickers, the "bar_main" toolbar and F7 lookups for
     * "bal" and "logiccol". Each key registered for clicks needs a matching case in click(). Each
     * picker's action id needs a case in closedCallBack, or the user's choice is silently dropped.
     */
    public void registerListener(final EventObject e) {
        super.registerListener(e);
        addClickListeners("datafilter", "billmaincolname", "bizdatefieldname", "yearfieldname", "monthfieldname", "periodfieldname", "dimbillcolname", "occbillcolname", "sortcolname", "logicsrcname",
            "occavbqty", "dimexpr");
        addItemClickListeners("bar_main");
        FormUtil.addF7Listener(this, "bal", "logiccol");
    }

    /**
     * Chooses the metadata source from custom params: "rule_ver_id" takes precedence over
     * "ruleid", and with neither a blank template rule is created for the current ISV. Every early
     * return below skips binding, setting "ver" and caching. In that case the page cache has no
     * metadata for doSave to read back.
     */
    public void afterCreateNewData(final EventObject e) {
        super.afterCreateNewData(e);
        final FormShowParameter parameter = this.getView().getFormShowParameter();
        BalanceUpdateRuleMetadata ruleMetadata;
        // The cast requires the caller to pass a Long; any other boxed number would throw
        // ClassCastException here.
        final Long ruleVerId = (Long) parameter.getCustomParam("rule_ver_id");
        if (ruleVerId == null) {
            final String ruleId = (String) parameter.getCustomParam("ruleid");
            if (StringUtils.isNotBlank(ruleId)) {
                final BalanceUpdateRuleReader reader = new BalanceUpdateRuleReader();
                ruleMetadata = reader.loadMeta(ruleId, false);
                final BalanceUpdateRuleElement element = ruleMetadata.getRuleElement();
                String entity = element.getBalanceTableNumber();
                // The lookup is made only to see whether the entity exists. Any exception counts
                // as missing and aborts loading with a tip.
                try {
                    MetadataServiceHelper.getDataEntityType(entity);
                }
                catch (final Exception ex) {
                    final String msg = ResManager.loadKDString("余额表{0}实体不存在。", "RuleEdit_10", "bos-biz-balance", new Object[] {entity});
                    this.getView().showTipNotification(msg);
                    return;
                }
                // The same existence check is repeated for the source bill entity, after the
                // balance table has passed.
                entity = element.getSourceEntityNumber();
                try {
                	MetadataServiceHelper.getDataEntityType(entity);
                }
                catch (final Exception ex) {
                    final String msg = ResManager.loadKDString("来源单据{0}实体不存在。", "RuleEdit_11", "bos-biz-balance", new Object[] { entity });
                    this.getView().showTipNotification(msg);
                    return;
                }
            }
            else {
                final BalanceUpdateRuleTemplate template = new BalanceUpdateRuleTemplate();
                ruleMetadata = template.CreateBlankRule();
                // A new rule is stamped with the current ISV id. afterBindData uses isSameIsv to
                // compare this id with the form's "isv" value when deciding whether to lock the
                // form.
                ruleMetadata.setIsv(ISVService.getISVInfo().getId());
            }
        }
        else {
            // Marks the form as showing a historical version. beforeItemClick then refuses to save
            // it, and afterBindData switches the form to view status.
            this.getModel().setValue("oldflag", Boolean.valueOf(true));
            ruleMetadata = this.loadFromVer(ruleVerId);
            // A null result means loadFromVer or tryLoadMetaFromJson has already shown the reason,
            // so the form is simply left unbound.
            if (ruleMetadata == null) {
                return;
            }
        }
        // Binds first, then records the version and caches the JSON. doSave later deserializes
        // that cached copy and packages the edited form data into it.
        RuleBindHandler.init(this.getView(), ruleMetadata);
        this.getModel().setValue("ver", RuleUtil.getMetaVer(ruleMetadata));
        this.cacheRuleMetaData(ruleMetadata);
    }
    
    /**
     * Reads the "ruleinfo_tag" JSON of the "bal_updaterule_ver" record with the given id. When no
     * record matches it shows a tip and returns null, and parsing is delegated to
     * tryLoadMetaFromJson.
     */
    private BalanceUpdateRuleMetadata loadFromVer(final Long ruleVerId) {
        final QFilter fs = new QFilter("id", "=", ruleVerId);
        final DynamicObject info = QueryServiceHelper.queryOne("bal_updaterule_ver", "ruleinfo_tag", fs.toArray());
        if (info == null) {
            this.getView().showTipNotification(ResManager.loadKDString("id = {0}的历史规则不存在。","BAL-E-0043", "bos-biz-balance", new Object[] { ruleVerId}));
            return null;
        }
        return this.tryLoadMetaFromJson(info);
    }
    
    /**
     * Any parse failure is logged and turned into a user tip plus a null result instead of
     * propagating. The form can therefore still open, just without content.
     */
    private BalanceUpdateRuleMetadata tryLoadMetaFromJson(final DynamicObject info) {
        try {
            final String ruleInfo = info.getString("ruleinfo_tag");
            final BalanceUpdateRuleTemplate template = new BalanceUpdateRuleTemplate();
            return template.getMetadata(ruleInfo, null);
        }
        catch (final Exception e) {
            BalLogUtil.error("tryLoadMetaFromJson error: ", e);
            this.getView().showTipNotification(ResManager.loadKDString("历史规则信息异常，无法解析显示。","BAL-E-0044", "bos-biz-balance", new Object[0]));
            return null;
        }
    }
    
    /**
     * Cancels the toolbar "save" in two independent cases: a production environment, and a
     * historical version. Neither check returns early, so both tips can show when both apply.
     */
    public void beforeItemClick(final BeforeItemClickEvent evt) {
        super.beforeItemClick(evt);
        final String itemKey = evt.getItemKey();
        if ("save".equals(itemKey)) {
            if (EnvTypeHelper.isProductEnv()) {
                this.getView().showTipNotification(ResManager.loadKDString("生产环境不能直接调整配置，请在开发环境修改验证后，发布到生产环境。","RuleEdit_9", "bos-biz-balance", new Object[0]));
                evt.setCancel(true);
            }
            if (this.getModel().getDataEntity().getBoolean("oldflag")) {
                this.getView().showTipNotification(ResManager.loadKDString("历史规则只能查看，不能保存。", "BAL-E-0045","bos-biz-balance", new Object[0]));
                evt.setCancel(true);
            }
        }
    }
    
    /**
     * The page cache stores strings, so the metadata is serialized through the template under
     * "update_rule_cache". This key is shared with getCachedRuleMetaData.
     */
    private void cacheRuleMetaData(final BalanceUpdateRuleMetadata ruleMetadata) {
        final BalanceUpdateRuleTemplate template = new BalanceUpdateRuleTemplate();
        final String json = template.serializeToJSONString(ruleMetadata, null);
        this.getPageCache().put("update_rule_cache", json);
    }
    
    /**
     * Returns null when nothing has been cached, for example when afterCreateNewData returned
     * early. Otherwise it rebuilds a fresh metadata object from the JSON on every call.
     */
    private BalanceUpdateRuleMetadata getCachedRuleMetaData() {
        final String json = this.getPageCache().get("update_rule_cache");
        if (StringUtils.isBlank(json)) {
            return null;
        }
        final BalanceUpdateRuleTemplate template = new BalanceUpdateRuleTemplate();
        return (BalanceUpdateRuleMetadata) template.deserializeFromJSONString(
        		json, null);
    }
    
    /**
     * Returns true only when the current ISV id equals the model's "isv" value. Without ISV info
     * it shows a tip and returns false, which afterBindData treats like a rule from another
     * developer.
     */
    private boolean isSameIsv() {
        final ISVInfo info = ISVService.getISVInfo();
        if (info == null || info.getId() == null) {
            this.getView().showTipNotification(ResManager.loadKDString("缺少开发商标识，请找系统管理员维护。", "RuleEdit_0", "bos-biz-balance", new Object[0]));
            return false;
        }
        return info.getId().equals(this.getModel().getValue("isv"));
    }
    
    /**
     * Shows the "lbisv" label when the rule belongs to another ISV. For such rules and for
     * historical versions it replaces the client "setFormStatus" action with VIEW so the form is
     * read-only. The remove-then-add order keeps a single status action. Balance table, source
     * bill and update type stay editable only when no "ruleid" was passed, i.e. for rules being
     * created.
     */
    public void afterBindData(final EventObject e) {
        super.afterBindData(e);
        final boolean notSameIsv = !this.isSameIsv();
        this.getView().setVisible(Boolean.valueOf(notSameIsv), new String[] { "lbisv" });
        if (notSameIsv || this.getModel().getDataEntity().getBoolean("oldflag")) {
            final IClientViewProxy clientViewProxy = (IClientViewProxy) this.getView().getService(IClientViewProxy.class);
            clientViewProxy.removeAction("setFormStatus");
            clientViewProxy.addAction("setFormStatus", BillOperationStatus.VIEW.getValue());
        }
        final String ruleId = (String) this.getView().getFormShowParameter().getCustomParam("ruleid");
        this.getView().setEnable(Boolean.valueOf(StringUtils.isBlank(ruleId)), new String[] { "bal", "bill", "updatetype" });
    }

    /**
     * Dispatches by control key to the matching picker opener; keys without a case are ignored.
     */
    public void click(final EventObject evt) {
        final Control control = (Control) evt.getSource();
        final String key = control.getKey();
        switch (key) {
            case "datafilter": {
                this.clickDataFilter(evt);
                break;
            }
            case "dimexpr": {
                this.clickDimExpr();
                break;
            }
            case "dimbillcolname": {
                this.clickDimBillCol();
                break;
            }
            case "occbillcolname": {
                this.clickOccBillCol();
                break;
            }
            case "occavbqty": {
                this.clickOccAvbQty();
                break;
            }
            case "sortcolname": {
                this.clickSortCol();
                break;
            }
            case "bizdatefieldname": {
                this.clickBizDate();
                break;
            }
            case "billmaincolname": {
                this.clickMainCol();
                break;
            }
            case "yearfieldname": {
                this.clickYear();
                break;
            }
            case "monthfieldname": {
                this.clickMonth();
                break;
            }
            case "periodfieldname": {
                this.clickPeriod();
                break;
            }
            case "logicsrcname": {
                this.clickLogicSrc();
                break;
            }
        }
    }
    
    /**
     * Reopens the formula editor with the current dimension row's saved formula JSON and the source
     * bill's field tree. The result returns through closedCallBack under action id "dimexpr".
     */
    private void clickDimExpr() {
        final IDataModel model = this.getModel();
        final int rowIndex = model.getEntryCurrentRowIndex("dimentry");
        final String formula = (String) model.getValue("dimexprformula_tag", rowIndex);
        final PropTreeBuildOption ops = new PropTreeBuildOption();
        ops.setIncludePKField(true);
        final TreeNode billTree = FormTreeBuilder.buildDynamicPropertyTree(RuleUtil.getMainEntityType(model, "bill"), ops);
        this.showFormulaForm(formula, SerializationUtils.toJsonString(billTree), "dimexpr");
    }
    
    /**
     * Offers every source bill field except the primary key as the logic source column.
     */
    private void clickLogicSrc() {
        final IDataModel model = this.getModel();
        final MainEntityType billEntity = RuleUtil.getMainEntityType(model, "bill");
        final PropTreeBuildOption ops = new PropTreeBuildOption();
        ops.setIncludePKField(false);
        final TreeNode srcBillNode = FormTreeBuilder.buildDynamicPropertyTree(billEntity, ops);
        this.showSelectFieldForm(srcBillNode, "logicsrc");
    }
    
    /**
     * Only basedata fields of the source bill are offered as the period field.
     */
    private void clickPeriod() {
        final MainEntityType billEntity = RuleUtil.getMainEntityType(this.getModel(), "bill");
        final PropTreeBuildOption ops = new PropTreeBuildOption();
        ops.addMatchedClassTypes(new Class[] { BasedataProp.class });
        final TreeNode srcBillNode = FormTreeBuilder.buildDynamicPropertyTree(billEntity, ops);
        this.showSelectFieldForm(srcBillNode, "periodfield");
    }
    
    /**
     * The year and month pickers offer integer fields. Which entity they are read from depends on
     * getMainEntityType4YearMonth, so the period policy must be set first.
     */
    private void clickMonth() {
        final MainEntityType billEntity = this.getMainEntityType4YearMonth();
        final PropTreeBuildOption ops = new PropTreeBuildOption();
        ops.addMatchedClassTypes(new Class[] { IntegerProp.class });
        final TreeNode srcBillNode = FormTreeBuilder.buildDynamicPropertyTree(billEntity, ops);
        this.showSelectFieldForm(srcBillNode, "monthfield");
    }
    
    /**
     * "periodpolicy" "2" reads fields from the period entity type and "0" from the source bill.
     * Any other value throws a KDBizException asking the user to pick one of the two period-based
     * policies, and no picker opens.
     */
    private MainEntityType getMainEntityType4YearMonth() {
        final DynamicObject data = this.getModel().getDataEntity();
        final String policy = data.getString("periodpolicy");
        if ("2".equals(policy)) {
            return RuleUtil.getPeriodEntityType(this.getModel());
        }
        if ("0".equals(policy)) {
            return RuleUtil.getMainEntityType(this.getModel(), "bill");
        }
        throw new KDBizException(ResManager.loadKDString("期间计算策略需选中“按源单期间年月字段计算”或“按源单期间字段计算”。", "RuleEdit_1", "bos-biz-balance", new Object[0]));
    }
    
    private void clickYear() {
        final MainEntityType billEntity = this.getMainEntityType4YearMonth();
        final PropTreeBuildOption ops = new PropTreeBuildOption();
        ops.addMatchedClassTypes(new Class[] { IntegerProp.class });
        final TreeNode srcBillNode = FormTreeBuilder.buildDynamicPropertyTree(billEntity, ops);
        this.showSelectFieldForm(srcBillNode, "yearfield");
    }

    /**
     * Only organization fields qualify as the bill main column.
     */
    private void clickMainCol() {
        final MainEntityType billEntity = RuleUtil.getMainEntityType(this.getModel(), "bill");
        final PropTreeBuildOption ops = new PropTreeBuildOption();
        ops.addMatchedClassTypes(new Class[] { OrgProp.class });
        final TreeNode srcBillNode = FormTreeBuilder.buildDynamicPropertyTree(billEntity, ops);
        this.showSelectFieldForm(srcBillNode, "billmaincol");
    }
    
    /**
     * Only date-time fields qualify as the business date column.
     */
    private void clickBizDate() {
        final MainEntityType billEntity = RuleUtil.getMainEntityType(this.getModel(), "bill");
        final PropTreeBuildOption ops = new PropTreeBuildOption();
        ops.addMatchedClassTypes(new Class[] { DateTimeProp.class });
        final TreeNode srcBillNode = FormTreeBuilder.buildDynamicPropertyTree(billEntity, ops);
        this.showSelectFieldForm(srcBillNode, "bizdatefield");
    }
    
    /**
     * Opens the available-quantity formula editor for the current occurrence row. It does nothing
     * while "updatepolicy" is "0" or the row's column type is BizDataType.COVER. The field tree is
     * the balance table's, filtered to properties matching the row's "occbalcol", and the result
     * returns under "occavbqty".
     */
    private void clickOccAvbQty() {
        final IDataModel model = this.getModel();
        final int rowIndex = model.getEntryCurrentRowIndex("occentry");
        final String updatePolicy = (String) model.getValue("updatepolicy");
        if ("0".equals(updatePolicy)) {
            return;
        }
        final String colType = (String) model.getValue("occcoltype", rowIndex);
        if (BizDataType.COVER.getNumber().equals(colType)) {
            return;
        }
        final String avbQtyColFormula = (String) model.getValue("occavbqtyformula", rowIndex);
        final String balField = (String) this.getModel().getValue("occbalcol", rowIndex);
        final MainEntityType balEntity = RuleUtil.getMainEntityType(this.getModel(), "bal");
        final IDataEntityProperty balPro = balEntity.findProperty(balField);
        final PropTreeBuildOption ops = new PropTreeBuildOption();
        ops.setIncludePKField(true);
        ops.setMatchedProperty(balPro);
        final TreeNode balTree = FormTreeBuilder.buildDynamicPropertyTree(balEntity, ops);
        this.showFormulaForm(avbQtyColFormula, SerializationUtils.toJsonString(balTree), "occavbqty");
    }
    
    /**
     * Flex fields are rejected before the BasedataProp test, so only non-flex basedata properties
     * count as matches.
     */
    private boolean isMatchedBaseDataProp(final IDataEntityProperty prop) {
        if (prop instanceof FlexProp) {
            return false;
        }
        return prop instanceof BasedataProp;
    }
    
    /**
     * Collects the nodes whose children are field nodes: the tree root, the "billhead" child, and
     * any child whose id resolves to an EntryProp. Other children are skipped. Example: a root
     * with children billhead, entryA (an entry) and f1 (a plain field) yields [root, billhead,
     * entryA]. With no children it returns just [root].
     */
    private List<TreeNode> filterParentNodes(final MainEntityType billEntity, final TreeNode billTree) {
        final List<TreeNode> parentNodes = new ArrayList<TreeNode>(3);
        parentNodes.add(billTree);
        final List<TreeNode> children = billTree.getChildren();
        if (children == null) {
            return parentNodes;
        }
        for (final TreeNode node : children) {
            final String nodeId = node.getId();
            if (!"billhead".equals(nodeId)) {
                if (!(billEntity.findProperty(nodeId) instanceof EntryProp)) {
                    continue;
                }
            }
            parentNodes.add(node);
        }
        return parentNodes;
    }
    
    /**
     * After every basedata field node under each parent, inserts a sibling node whose id is
     * "<field>.masterid" and whose text is "<field text>.<masterid display name>". This lets the
     * picker offer the referenced master id. Example: id "material", text "Material" and a
     * masterid named "Master" gain "material.masterid" / "Material.Master". The list is sized at
     * twice the original because each child can add at most one sibling, and it replaces the
     * parent's children.
     */
    private void appendMidNode(final List<TreeNode> parentNodes, final MainEntityType billEntity) {
        for (final TreeNode parentNode : parentNodes) {
            final List<TreeNode> cls = parentNode.getChildren();
            if (cls == null) {
                continue;
            }
            final List<TreeNode> newCls = new ArrayList<TreeNode>(cls.size() * 2);
            for (final TreeNode propNode : cls) {
                newCls.add(propNode);
                // The "billhead" node is a grouping node, not a field, so it is copied but never
                // extended.
                if ("billhead".equals(propNode.getId())) {
                    continue;
                }
                IDataEntityProperty prop = billEntity.findProperty(propNode.getId());
                // Node ids that do not resolve to a property of the bill are copied unchanged.
                if (prop == null) {
                    continue;
                }
                if (!this.isMatchedBaseDataProp(prop)) {
                    continue;
                }
                prop = this.getMidProp((BasedataProp) prop);
                if (prop == null) {
                    continue;
                }
                // Falls back to the literal "masterid" as the text suffix when the property has no
                // display name in the current locale.
                String propName = prop.getDisplayName().getLocaleValue();
                if (StringUtils.isBlank(propName)) {
                    propName = "masterid";
                }
                // The new node reuses the original node's parent id so it appears directly beside
                // the field it derives from.
                final TreeNode midNode = new TreeNode(propNode.getParentid(), propNode.getId() + ".masterid", propNode.getText() + "." + propName);
                newCls.add(midNode);
            }
            parentNode.setChildren(newCls);
        }
    }
    
    /**
     * Master id siblings are added only when the balance column being matched is itself a non-flex
     * basedata property. For other column types the tree stays as built.
     */
    private void appendMid4BaseDataCol(final MainEntityType billEntity, final TreeNode billTree, final IDataEntityProperty balPro) {
        if (!this.isMatchedBaseDataProp(balPro)) {
            return;
        }
        final List<TreeNode> parentNodes = this.filterParentNodes(billEntity, billTree);
        this.appendMidNode(parentNodes, billEntity);
    }
    
    /**
     * Resolves the entity referenced by the basedata property through getBaseEntityId and returns
     * that entity's "masterid" property. appendMidNode skips the field when this returns null.
     */
    private IDataEntityProperty getMidProp(final BasedataProp prop) {
        final String entityId = prop.getBaseEntityId();
        final MainEntityType entityType = MetadataServiceHelper.getDataEntityType(entityId);
        return entityType.findProperty("masterid");
    }
    
    /**
     * A bill column is picked only for occurrence rows whose value type is "0". The field tree is
     * limited to source fields matching the row's balance column, and getColMatchTreeOp throws
     * when that column is missing from the balance table.
     */
    private void clickOccBillCol() {
        final IDataModel model = this.getModel();
        final int rowIndex = model.getEntryCurrentRowIndex("occentry");
        final String valType = (String) model.getValue("occvaltype", rowIndex);
        if (!"0".equals(valType)) {
            return;
        }
        final MainEntityType billEntity = RuleUtil.getMainEntityType(model, "bill");
        final MainEntityType balEntity = RuleUtil.getMainEntityType(model, "bal");
        final String balField = (String) this.getModel().getValue("occbalcol", rowIndex);
        final IDataEntityProperty balPro = balEntity.findProperty(balField);
        final PropTreeBuildOption ops = this.getColMatchTreeOp(balPro, balField);
        final TreeNode srcBillNode = FormTreeBuilder.buildDynamicPropertyTree(billEntity, ops);
        this.showSelectFieldForm(srcBillNode, "occbillcol");
    }

    /**
     * Same flow as clickOccBillCol but for dimension rows. It also adds master id siblings when
     * the balance column is a basedata field, so a dimension can map to the referenced master id.
     */
    private void clickDimBillCol() {
        final IDataModel model = this.getModel();
        final int rowIndex = model.getEntryCurrentRowIndex("dimentry");
        final String valType = (String) model.getValue("dimvaltype", rowIndex);
        if (!"0".equals(valType)) {
            return;
        }
        final MainEntityType billEntity = RuleUtil.getMainEntityType(model, "bill");
        final MainEntityType balEntity = RuleUtil.getMainEntityType(model, "bal");
        final String balField = (String) this.getModel().getValue("dimbalcol", rowIndex);
        final IDataEntityProperty balPro = balEntity.findProperty(balField);
        final PropTreeBuildOption ops = this.getColMatchTreeOp(balPro, balField);
        final TreeNode srcBillNode = FormTreeBuilder.buildDynamicPropertyTree(billEntity, ops);
        this.appendMid4BaseDataCol(billEntity, srcBillNode, balPro);
        this.showSelectFieldForm(srcBillNode, "dimbillcol");
    }
    
    /**
     * Sort candidates are balance fields used by dimension rows with value type "5" and by any
     * occurrence row; with none it shows a tip and stops. The physical-field tree of the balance
     * table is then flattened. Only header fields in the candidate set are kept, lifted directly
     * under the root, while entry nodes and the "billhead" node itself are dropped.
     */
    private void clickSortCol() {
        final Set<String> sortCols = this.getSortCols();
        if (sortCols.isEmpty()) {
            this.getView().showTipNotification(ResManager.loadKDString("没有可排序字段。", "RuleEdit_2", "bos-biz-balance", new Object[0]));
            return;
        }
        final IDataModel model = this.getModel();
        final PropTreeBuildOption ops = new PropTreeBuildOption();
        ops.setIncludePKField(true);
        ops.setOnlyPhysicsField(true);
        final MainEntityType balEntity = RuleUtil.getMainEntityType(model, "bal");
        final TreeNode balTree = FormTreeBuilder.buildDynamicPropertyTree(balEntity, ops);
        final List<TreeNode> cls = balTree.getChildren();
        final List<TreeNode> newCls = new ArrayList<TreeNode>(16);
        // Only the "billhead" branch is examined, so entry-level fields can never be chosen as
        // sort columns.
        for (final TreeNode cl : cls) {
            if ("billhead".equals(cl.getId())) {
                final List<TreeNode> subCls = cl.getChildren();
                for (final TreeNode subCl : subCls) {
                    if (!sortCols.contains(subCl.getId())) {
                        continue;
                    }
                    newCls.add(subCl);
                }
            }
        }
        balTree.setChildren(newCls);
        this.showSelectFieldForm(balTree, "sortcol");
    }
    
    /**
     * The set removes duplicates when several rows use the same balance column. Dimension rows
     * count only with value type "5", whereas every occurrence row counts.
     */
    private Set<String> getSortCols() {
        final Set<String> cols = new HashSet<String>(8);
        final DynamicObject data = this.getModel().getDataEntity(true);
        DynamicObjectCollection rows = data.getDynamicObjectCollection("dimentry");
        for (final DynamicObject row : rows) {
            if (!"5".equals(row.getString("dimvaltype"))) {
                continue;
            }
            cols.add(row.getString("dimbalcol"));
        }
        rows = data.getDynamicObjectCollection("occentry");
        for (final DynamicObject row : rows) {
            cols.add(row.getString("occbalcol"));
        }
        return cols;
    }
    
    /**
     * Opens the condition editor over the full source bill field tree, passing the current filter
     * JSON for editing. showConditionForm skips opening when the source entity name is blank.
     */
    private void clickDataFilter(final EventObject evt) {
        final DynamicObject data = this.getModel().getDataEntity();
        final MainEntityType srcType = RuleUtil.getMainEntityType(this.getModel(), "bill");
        final String conditionJson = data.getString("datafilterformula_tag");
        final TreeNode tree = FormTreeBuilder.buildDynamicPropertyTree(srcType, null);
        final String jsonTree = SerializationUtils.toJsonString(tree);
        this.showConditionForm(conditionJson, srcType.getName(), jsonTree, "datafilter");
    }
    
    /**
     * The action id is the control key passed to CloseCallBack when the helper form was opened. It
     * decides which handler receives the returned string. A null return data, such as from a
     * cancelled dialog, changes nothing.
     */
    public void closedCallBack(final ClosedCallBackEvent e) {
        final Object returnData = e.getReturnData();
        if (returnData == null) {
            return;
        }
        final String actionId = e.getActionId();
        switch (actionId) {
            case "datafilter": {
                this.receiveDataFilter((String) returnData);
                break;
            }
            case "dimbillcol": {
                this.callBack4DimBillCol((String) returnData);
                break;
            }
            case "occbillcol": {
                this.callBack4OCCBillCol((String) returnData);
                break;
            }
            case "sortcol": {
                this.callBack4SortCol((String) returnData);
                break;
            }
            case "occavbqty": {
                this.callBack4OccAvbQty((String) returnData);
                break;
            }
            case "billmaincol": {
                this.callBack4MainCol((String) returnData);
                break;
            }
            case "periodfield": {
                this.callBack4Period((String) returnData);
                break;
            }
            case "bizdatefield": {
                this.callBack4BizDate((String) returnData);
                break;
            }
            case "monthfield": {
                this.callBack4Month((String) returnData);
                break;
            }
            case "yearfield": {
                this.callBack4Year((String) returnData);
                break;
            }
            case "logicsrc": {
                this.callBack4LogicSrcCol((String) returnData);
                break;
            }
            case "dimexpr": {
                this.callBack4DimExpr((String) returnData);
                break;
            }
        }
    }

    /**
     * A formula with a blank expression is ignored so that an empty edit does not wipe the row.
     * Otherwise the readable description goes to "dimexpr" for display and the full JSON to
     * "dimexprformula_tag" for reopening.
     */
    private void callBack4DimExpr(final String formulaJson) {
        if (StringUtils.isBlank(formulaJson)) {
            return;
        }
        final BalanceFormula formula = SerializationUtils.fromJsonString(formulaJson, BalanceFormula.class);
        if (StringUtils.isBlank(formula.getExpression())) {
            return;
        }
        final int row = this.getModel().getEntryCurrentRowIndex("dimentry");
        final String exprDesc = formula.getExprDesc();
        this.getModel().setValue("dimexpr", exprDesc, row);
        this.getModel().setValue("dimexprformula_tag", formulaJson, row);
    }
    
    /**
     * Stores the field key in "logicsrc" and its full display name in "logicsrcname" on the
     * current logic row. Display names are resolved against the source bill, which the picker also
     * used.
     */
    private void callBack4LogicSrcCol(final String field) {
        if (StringUtils.isBlank(field)) {
            return;
        }
        final IDataModel model = this.getModel();
        final MainEntityType billEntity = RuleUtil.getMainEntityType(model, "bill");
        final int row = model.getEntryCurrentRowIndex("logicentry");
        model.setValue("logicsrc", field, row);
        model.setValue("logicsrcname", RuleUtil.getColFullName(billEntity, field), row);
    }
    
    private void callBack4Period(final String returnData) {
        this.setFieldValue(returnData, "periodfield");
    }
    
    /**
     * Resolves the display name against the same entity getMainEntityType4YearMonth used for the
     * picker: the period entity for policy "2", otherwise the source bill.
     */
    private void callBack4Year(final String returnData) {
        final DynamicObject data = this.getModel().getDataEntity();
        final String policy = data.getString("periodpolicy");
        if ("2".equals(policy)) {
            this.setFieldValue(returnData, "yearfield", RuleUtil.getPeriodEntityType(this.getModel()));
        }
        else {
            this.setFieldValue(returnData, "yearfield");
        }
    }
    
    /**
     * Writes the key to `key` and its full display name to `key + "name"`. setNull4Col and
     * clearSelectCols depend on this pairing. Example: key "bizdatefield" also sets
     * "bizdatefieldname".
     */
    private void setFieldValue(final String returnData, final String key, final MainEntityType entity) {
        if (StringUtils.isBlank(returnData)) {
            return;
        }
        final IDataModel model = this.getModel();
        model.setValue(key, returnData);
        model.setValue(key + "name", RuleUtil.getColFullName(entity, returnData));
    }
    
    /**
     * The two-argument form resolves names against the source bill entity.
     */
    private void setFieldValue(final String returnData, final String key) {
        if (StringUtils.isBlank(returnData)) {
            return;
        }
        this.setFieldValue(returnData, key, RuleUtil.getMainEntityType(this.getModel(), "bill"));
    }
    
    private void callBack4Month(final String returnData) {
        final DynamicObject data = this.getModel().getDataEntity();
        final String policy = data.getString("periodpolicy");
        if ("2".equals(policy)) {
            this.setFieldValue(returnData, "monthfield", RuleUtil.getPeriodEntityType(this.getModel()));
        }
        else {
            this.setFieldValue(returnData, "monthfield");
        }
    }
    
    private void callBack4BizDate(final String returnData) {
        this.setFieldValue(returnData, "bizdatefield");
    }
    
    private void callBack4MainCol(final String returnData) {
        this.setFieldValue(returnData, "billmaincol");
    }
    
    /**
     * Stores the formula description in "occavbqty" and the JSON in "occavbqtyformula" on the
     * current occurrence row. Unlike callBack4DimExpr, it stores the formula without inspecting
     * its expression.
     */
    private void callBack4OccAvbQty(final String formulaJson) {
        if (StringUtils.isBlank(formulaJson)) {
            return;
        }
        final BalanceFormula formula = SerializationUtils.fromJsonString(formulaJson, BalanceFormula.class);
        final int row = this.getModel().getEntryCurrentRowIndex("occentry");
        final String exprDesc = formula.getExprDesc();
        this.getModel().setValue("occavbqty", exprDesc, row);
        this.getModel().setValue("occavbqtyformula", formulaJson, row);
    }
    
    /**
     * Rejects a column that already appears in any sort row, including the current one, with a
     * tip. Each sort column can therefore be used only once.
     */
    private void callBack4SortCol(final String field) {
        if (StringUtils.isBlank(field)) {
            return;
        }
        if (this.alreadyExist(field)) {
            this.getView().showTipNotification(ResManager.loadKDString("已在排序列表中。", "RuleEdit_3", "bos-biz-balance", new Object[0]));
            return;
        }
        final IDataModel model = this.getModel();
        final MainEntityType balEntity = RuleUtil.getMainEntityType(model, "bal");
        final int row = model.getEntryCurrentRowIndex("sortentry");
        model.setValue("sortcol", field, row);
        model.setValue("sortcolname", RuleUtil.getColFullName(balEntity, field), row);
    }
    
    /**
     * Linear scan over all sort rows; the caller's blank check ensures `field` is non-null.
     */
    private boolean alreadyExist(final String field) {
        final IDataModel model = this.getModel();
        final int count = model.getEntryRowCount("sortentry");
        for (int i = 0; i < count; ++i) {
            final String sortCol = (String) model.getValue("sortcol", i);
            if (field.equals(sortCol)) {
                return true;
            }
        }
        return false;
    }
    
    /**
     * Writes the picked source column key and full name into the current dimension row, with names
     * resolved against the source bill.
     */
    private void callBack4DimBillCol(final String field) {
        if (StringUtils.isBlank(field)) {
            return;
        }
        final IDataModel model = this.getModel();
        final MainEntityType billEntity = RuleUtil.getMainEntityType(model, "bill");
        final int row = model.getEntryCurrentRowIndex("dimentry");
        model.setValue("dimbillcol", field, row);
        model.setValue("dimbillcolname", RuleUtil.getColFullName(billEntity, field), row);
    }
    
    /**
     * Writes the picked source column key and full name into the current occurrence row.
     */
    private void callBack4OCCBillCol(final String field) {
        if (StringUtils.isBlank(field)) {
            return;
        }
        final IDataModel model = this.getModel();
        final MainEntityType billEntity = RuleUtil.getMainEntityType(model, "bill");
        final int row = model.getEntryCurrentRowIndex("occentry");
        model.setValue("occbillcol", field, row);
        model.setValue("occbillcolname", RuleUtil.getColFullName(billEntity, field), row);
    }

    /**
     * Keeps only simple conditions: when the returned condition carries a non-blank advanced
     * expression, a tip says it is unsupported and the previous filter stays. Otherwise the
     * description is shown in "datafilter" and the JSON kept in "datafilterformula_tag".
     */
    private void receiveDataFilter(final String conditionJson) {
        if (!StringUtils.isNotBlank(conditionJson)) {
            return;
        }
        final BalanceCondition condition = SerializationUtils.fromJsonString(conditionJson, BalanceCondition.class);
        final String expression = condition.getExpression();
        if (StringUtils.isNoneBlank(new CharSequence[] { expression })) {
            this.getView().showTipNotification(ResManager.loadKDString("高级过滤条件暂不支持，请关注后续版本。", "RuleEdit_4", "bos-biz-balance", new Object[0]));
            return;
        }
        this.getModel().setValue("datafilter", condition.getExprDesc());
        this.getModel().setValue("datafilterformula_tag", conditionJson);
    }

    /**
     * Opens "botp_formula" modally with the formula JSON, the serialized field tree and an empty
     * function-type list. sourceCtrlKey becomes the action id that closedCallBack switches on.
     */
    private void showFormulaForm(final String formulaJson, final String fieldNodes, final String sourceCtrlKey) {
        final FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId("botp_formula");
        showParameter.getCustomParams().put("formula", formulaJson);
        showParameter.getCustomParams().put("treenodes", fieldNodes);
        final String funcsXML = "";
        showParameter.getCustomParams().put("functiontypes", funcsXML);
        showParameter.setCloseCallBack(new CloseCallBack(this, sourceCtrlKey));
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        this.getView().showForm(showParameter);
    }
    
    /**
     * Throws a KDBizException naming the column when it does not exist in the balance table.
     * Otherwise it builds options that include the primary key, keep only fields matching the
     * balance property, and include all master properties.
     */
    private PropTreeBuildOption getColMatchTreeOp(final IDataEntityProperty balPro, final String balField) {
        if (balPro == null) {
            throw new KDBizException(ResManager.loadKDString("余额表中不存在属性{0}，请检查元数据是否设计正确。", "RuleEdit_5", "bos-biz-balance",
                    new Object[] { balField }));
        }
        final PropTreeBuildOption ops = new PropTreeBuildOption();
        ops.setIncludePKField(true);
        ops.setMatchedProperty(balPro);
        ops.setIncludeAllMasterProps(true);
        return ops;
    }

    /**
     * Appends each node's id to its text before serializing, so the picker shows labels such as
     * "Qty(qty)". This changes the caller's tree in place.
     */
    private void showSelectFieldForm(final TreeNode fieldTree, final String sourceCtrlKey) {
        this.appendNumber4Node(fieldTree, 0);
        final FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId("botp_selectfield");
        final String nodesJson = SerializationUtils.toJsonString(fieldTree);
        showParameter.getCustomParams().put("treenodes", nodesJson);
        showParameter.setCloseCallBack(new CloseCallBack(this, sourceCtrlKey));
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        this.getView().showForm(showParameter);
    }
    
    /**
     * Labels nodes recursively, depth first. loopCount is the depth, so levels 0 through 10 are
     * labelled and deeper nodes are left as they are.
     */
    private void appendNumber4Node(final TreeNode node, final int loopCount) {
        if (node == null) {
            return;
        }
        if (loopCount > 10) {
            return;
        }
        node.setText(node.getText() + "(" + node.getId() + ")");
        final List<TreeNode> children = node.getChildren();
        if (children == null) {
            return;
        }
        for (final TreeNode child : children) {
            this.appendNumber4Node(child, loopCount + 1);
        }
    }
    
    /**
     * Adjusts F7 lookups before they open: a filter for the balance table, single selection for
     * the logic column.
     */
    public void beforeF7Select(final BeforeF7SelectEvent evt) {
        final IDataEntityProperty prop = evt.getProperty();
        final String name = prop.getName();
        switch (name) {
            case "bal": {
                this.addBalanceTBFilter(evt);
                break;
            }
            case "logiccol": {
                this.selectLogicCol(evt);
                break;
            }
        }
    }
    
    /**
     * The logic column lookup allows only one record to be selected.
     */
    private void selectLogicCol(final BeforeF7SelectEvent evt) {
        final ListShowParameter parameter = (ListShowParameter) evt.getFormShowParameter();
        parameter.setMultiSelect(false);
    }
    
    /**
     * Restricts the balance table lookup to records whose "istemplate" is "0", adding to any
     * filters already present.
     */
    private void addBalanceTBFilter(final BeforeF7SelectEvent evt) {
        final ListFilterParameter fs = ((ListShowParameter) evt.getFormShowParameter()).getListFilterParameter();
        final QFilter f = new QFilter("istemplate", "=", "0");
        fs.getQFilters().add(f);
    }
    
    /**
     * Opens "botp_condition" modally with the condition JSON, entity number, field tree and an
     * empty function list. fieldKey becomes the callback action id, and a blank entity number
     * means nothing opens.
     */
    private void showConditionForm(final String conditionJson, final String entityNumber, final String fieldNodes, final String fieldKey) {
        if (StringUtils.isBlank(entityNumber)) {
            return;
        }
        final FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId("botp_condition");
        showParameter.setCustomParam("formula", conditionJson);
        showParameter.setCustomParam("entitynumber", entityNumber);
        showParameter.setCustomParam("treenodes", fieldNodes);
        final String funcsXML = "";
        showParameter.setCustomParam("functiontypes", funcsXML);
        showParameter.setCloseCallBack(new CloseCallBack(this, fieldKey));
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        this.getView().showForm(showParameter);
    }
    
    /**
     * Marks the model dirty on every change before dispatching, so beforeClosed sees edits even
     * for properties without a handler. Handlers for "...name" fields clear the stored key when
     * the user blanks its visible name.
     */
    public void propertyChanged(final PropertyChangedArgs e) {
        this.getModel().setDataChanged(true);
        final IDataEntityProperty prop = e.getProperty();
        final String name = prop.getName();
        switch (name) {
            case "bill": {
                this.srcBillChanged(e);
                break;
            }
            case "bal": {
                this.balEntityChanged(e);
                break;
            }
            case "dimvaltype": {
                this.dimValTypeChanged(e);
                break;
            }
            case "occvaltype": {
                this.occValTypeChanged(e);
                break;
            }
            case "dimexpr": {
                this.dimExprChanged(e);
                break;
            }
            case "occbillcolname": {
                this.occBillColChanged(e);
                break;
            }
            case "dimbillcolname": {
                this.dimBillColChanged(e);
                break;
            }
            case "logicsrcname": {
                this.logicBillColChanged(e);
                break;
            }
            case "occavbqty": {
                this.occAvbQtyChanged(e);
                break;
            }
            case "sortcolname": {
                this.sortColChanged(e);
                break;
            }
            case "periodqtytype": {
                this.periodQtyTypeChanged(e);
                break;
            }
            case "periodpolicy": {
                this.periodPolicyChanged(e);
                break;
            }
            case "periodfieldname": {
                this.periodColChanged(e);
                break;
            }
            case "bizdatefieldname": {
                this.bizDateColChanged(e);
                break;
            }
            case "yearfieldname": {
                this.yearColChanged(e);
                break;
            }
            case "monthfieldname": {
                this.monthColChanged(e);
                break;
            }
            case "billmaincolname": {
                this.billMainColChanged(e);
                break;
            }
        }
    }
    
    private void logicBillColChanged(final PropertyChangedArgs e) {
        // Uses the row of the first change-set entry, assuming a single-row edit.
        final int rowIndex = e.getChangeSet()[0].getRowIndex();
        this.setNull4EntryCol("logicsrc", rowIndex);
    }
    
    /**
     * When the expression text is blanked, its formula JSON is dropped too, so the row does not
     * keep a formula it no longer shows.
     */
    private void dimExprChanged(final PropertyChangedArgs e) {
        final IDataModel model = this.getModel();
        final int rowIndex = e.getChangeSet()[0].getRowIndex();
        final String val = (String) model.getValue("dimexpr", rowIndex);
        if (StringUtils.isBlank(val)) {
            model.setValue("dimexprformula_tag", null, rowIndex);
        }
    }
    
    private void billMainColChanged(final PropertyChangedArgs e) {
        this.setNull4Col("billmaincol");
    }
    
    private void monthColChanged(final PropertyChangedArgs e) {
        this.setNull4Col("monthfield");
    }
    
    private void yearColChanged(final PropertyChangedArgs e) {
        this.setNull4Col("yearfield");
    }
    
    private void bizDateColChanged(final PropertyChangedArgs e) {
        this.setNull4Col("bizdatefield");
    }
    
    private void periodColChanged(final PropertyChangedArgs e) {
        this.setNull4Col("periodfield");
    }
    
    /**
     * Any policy change clears all four period-related picks and their names, since each was
     * chosen under the previous policy's entity and type filters.
     */
    private void periodPolicyChanged(final PropertyChangedArgs e) {
        this.clearSelectCols("periodfield", "yearfield", "monthfield", "bizdatefield");
    }
    
    /**
     * Each column passed in must have a companion column named with a "name" suffix. Both are set
     * to null.
     */
    private void clearSelectCols(final String... cols) {
        final IDataModel model = this.getModel();
        for (final String col : cols) {
            model.setValue(col, null);
            model.setValue(col + "name", null);
        }
    }
    
    private void periodQtyTypeChanged(final PropertyChangedArgs e) {
        RuleBindHandler.periodQtyTypeChanged(this.getView());
    }
    
    /**
     * Clears the row's stored key only when its display name is blank. A non-blank name, such as
     * one just set by a picker callback, leaves the key untouched.
     */
    private void setNull4EntryCol(final String col, final int rowIndex) {
        final IDataModel model = this.getModel();
        final String val = (String) model.getValue(col + "name", rowIndex);
        if (StringUtils.isBlank(val)) {
            model.setValue(col, null, rowIndex);
        }
    }
    
    /**
     * Header counterpart of setNull4EntryCol: the key is nulled only when its "name" field is
     * blank.
     */
    private void setNull4Col(final String col) {
        final IDataModel model = this.getModel();
        final String nameVal = (String) model.getValue(col + "name");
        if (StringUtils.isBlank(nameVal)) {
            model.setValue(col, null);
        }
    }
    
    private void sortColChanged(final PropertyChangedArgs e) {
        final int rowIndex = e.getChangeSet()[0].getRowIndex();
        this.setNull4EntryCol("sortcol", rowIndex);
    }
    
    /**
     * Clearing the available-quantity text also drops the stored formula JSON for that row.
     */
    private void occAvbQtyChanged(final PropertyChangedArgs e) {
        final IDataModel model = this.getModel();
        final int rowIndex = e.getChangeSet()[0].getRowIndex();
        final String val = (String) model.getValue("occavbqty", rowIndex);
        if (StringUtils.isBlank(val)) {
            model.setValue("occavbqtyformula", null, rowIndex);
        }
    }
    
    private void dimBillColChanged(final PropertyChangedArgs e) {
        final int rowIndex = e.getChangeSet()[0].getRowIndex();
        this.setNull4EntryCol("dimbillcol", rowIndex);
    }
    
    private void occBillColChanged(final PropertyChangedArgs e) {
        final int rowIndex = e.getChangeSet()[0].getRowIndex();
        this.setNull4EntryCol("occbillcol", rowIndex);
    }
    
    /**
     * A new source bill invalidates everything chosen from the old one. Handling resets the data
     * filter, the entry configuration and the operation selection, and clears the period-related
     * picks. periodPolicyChanged ignores its argument, so passing null is fine here.
     */
    private void srcBillChanged(final PropertyChangedArgs e) {
        this.resetDataFilter();
        RuleBindHandler.setEntryConfig(this.getView(), null);
        RuleUtil.reSetOpSelect(this.getView());
        this.periodPolicyChanged(null);
    }
    
    private void resetDataFilter() {
        this.getModel().setValue("datafilter", null);
        this.getModel().setValue("datafilterformula_tag", null);
    }
    
    /**
     * When the chosen balance table's "balancetype" is "period", "periodqtytype" is forced to "2".
     * In every case the dimension value types and entry configuration are refreshed for the new
     * table; with no table chosen, only the refresh runs.
     */
    private void balEntityChanged(final PropertyChangedArgs e) {
        final IDataModel model = this.getModel();
        final DynamicObject data = model.getDataEntity();
        final DynamicObject bal = data.getDynamicObject("bal");
        final boolean isPeriodBal = bal != null && "period".equals(bal.getString("balancetype"));
        if (isPeriodBal) {
            model.setValue("periodqtytype", "2");
        }
        RuleBindHandler.setDimValtypes(this.getView());
        RuleBindHandler.setEntryConfig(this.getView(), null);
    }
    
    /**
     * Occurrence value type "5" clears the row's bill column and available-quantity formula, both
     * display and stored values.
     */
    private void occValTypeChanged(final PropertyChangedArgs e) {
        final IDataModel model = this.getModel();
        final int rowIndex = e.getChangeSet()[0].getRowIndex();
        final String typeStr = (String) model.getValue("occvaltype", rowIndex);
        if ("5".equals(typeStr)) {
            model.setValue("occbillcol", null, rowIndex);
            model.setValue("occbillcolname", null, rowIndex);
            model.setValue("occavbqty", null, rowIndex);
            model.setValue("occavbqtyformula", null, rowIndex);
        }
    }
    
    /**
     * Resets row fields per new dimension value type: "0" clears the expression, "4" clears the
     * expression and bill column, "6" clears the bill column. Any type other than "5" removes sort
     * rows on this row's balance column, matching getSortCols. Finally the update policy is
     * recomputed because it depends on whether any row uses "5".
     */
    private void dimValTypeChanged(final PropertyChangedArgs e) {
        final IDataModel model = this.getModel();
        final int index = e.getChangeSet()[0].getRowIndex();
        final String typeStr = (String) model.getValue("dimvaltype", index);
        switch (typeStr) {
            case "0": {
                model.setValue("dimexpr", null, index);
                model.setValue("dimexprformula_tag", null, index);
                break;
            }
            case "4": {
                model.setValue("dimexpr", null, index);
                model.setValue("dimexprformula_tag", null, index);
                model.setValue("dimbillcol", null, index);
                model.setValue("dimbillcolname", null, index);
                break;
            }
            case "6": {
                model.setValue("dimbillcol", null, index);
                model.setValue("dimbillcolname", null, index);
                break;
            }
        }
        if (!"5".equals(typeStr)) {
            final String balCol = (String) model.getValue("dimbalcol", index);
            this.clearSortCol(balCol);
        }
        this.calUpdatePolicy();
    }
    
    /**
     * Matches sort rows by the first dot-separated segment, so col "qty" removes both "qty" and
     * "qty.masterid". Indexes are collected first and deleted in one call so that removing a row
     * does not shift later indexes mid-scan. Example: rows ["qty", "amt", "qty.x"] with col "qty"
     * delete [0, 2].
     */
    private void clearSortCol(final String col) {
        final IDataModel model = this.getModel();
        final int count = model.getEntryRowCount("sortentry");
        final List<Integer> indexs = new ArrayList<Integer>(8);
        for (int i = 0; i < count; ++i) {
            final String sortCol = (String) model.getValue("sortcol", i);
            if (!StringUtils.isBlank(sortCol)) {
                final String[] strArr = sortCol.split("\\.");
                if (col.equals(strArr[0])) {
                    indexs.add(i);
                }
            }
        }
        if (indexs.isEmpty()) {
            return;
        }
        final int[] indexArr = new int[indexs.size()];
        int i = 0;
        for (final Integer index : indexs) {
            indexArr[i++] = index;
        }
        model.deleteEntryRows("sortentry", indexArr);
    }
    
    /**
     * Sets "updatepolicy" to "1" when any dimension row has value type "5", otherwise to "0". For
     * "0" all sort rows are deleted, since with no such row there are no sort candidates. With no
     * dimension rows the result is "0".
     */
    private void calUpdatePolicy() {
        final IDataModel model = this.getModel();
        final DynamicObjectCollection entrys = model.getDataEntity(true).getDynamicObjectCollection("dimentry");
        boolean matchAll = true;
        for (final DynamicObject entry : entrys) {
            if ("5".equals(entry.getString("dimvaltype"))) {
                matchAll = false;
                break;
            }
        }
        model.setValue("updatepolicy", matchAll ? "0" : "1");
        if (matchAll) {
            this.getModel().deleteEntryData("sortentry");
        }
    }
    
    /**
     * Only the "save" operation gets post-processing.
     */
    public void afterDoOperation(final AfterDoOperationEventArgs e) {
        super.afterDoOperation(e);
        final String key = e.getOperateKey();
        switch (key) {
            case "save": {
                this.doSave(e);
                break;
            }
        }
    }
    
    /**
     * Runs only after the framework save succeeded. It deserializes the cached metadata, lets
     * RulePackager fill it from the form data including entries, shows the version from
     * RuleUtil.setMetaVer in "ver", and writes the rule. Clearing the dirty flag last keeps the
     * "ver" update from triggering a close prompt.
     */
    private void doSave(final AfterDoOperationEventArgs e) {
        final OperationResult result = e.getOperationResult();
        if (!result.isSuccess()) {
            return;
        }
        final BalanceUpdateRuleMetadata rule = this.getCachedRuleMetaData();
        final DynamicObject data = this.getModel().getDataEntity(true);
        RulePackager.packageRule(rule, data);
        final long ver = RuleUtil.setMetaVer(rule);
        this.getModel().setValue("ver", ver);
        BalanceUpdateRuleWriter.save(rule);
        this.getModel().setDataChanged(false);
    }
    
    /**
     * When the framework asks for a change check and checkDataChanged reports real edits, the
     * close is cancelled and a confirm dialog is shown. Its buttons are relabelled "return to
     * edit" (Cancel) and "exit directly" (Yes), and the callback id "close" routes the answer to
     * confirmCallBack.
     */
    public void beforeClosed(final BeforeClosedEvent e) {
        if (!e.isCheckDataChange() || !this.checkDataChanged(e)) {
            return;
        }
        e.setCancel(true);
        final ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener("close", this);
        final Map<Integer, String> btnNameMaps = new HashMap<Integer, String>();
        btnNameMaps.put(MessageBoxResult.Cancel.getValue(), ResManager.loadKDString("返回编辑", "RuleEdit_6", "bos-biz-balance", new Object[0]));
        btnNameMaps.put(MessageBoxResult.Yes.getValue(), ResManager.loadKDString("直接退出", "RuleEdit_7", "bos-biz-balance", new Object[0]));
        final MessageBoxOptions options = MessageBoxOptions.OKCancel;
        String msg = ResManager.loadKDString("检测到您有更改内容，是否不保存直接退出？\r\n若不保存，将丢失这些更改。", "RuleEdit_8", "bos-biz-balance", new Object[0]);
        // Turns literal backslash-r-backslash-n sequences in the loaded text into real line
        // breaks; text without them passes through unchanged.
        msg = (StringUtils.isNotBlank(msg) ? msg.replaceAll("\\\\r\\\\n", "\r\n") : msg);
        this.getView().showConfirm(msg, this.getModel().getChangeDesc(), options, ConfirmTypes.Save, confirmCallBacks, btnNameMaps);
    }
    
    /**
     * Only the "close" confirmation is handled. On Yes the dirty flag is cleared before close() so
     * that beforeClosed lets the second close through without prompting again.
     */
    public void confirmCallBack(final MessageBoxClosedEvent e) {
        if (!"close".equals(e.getCallBackId())) {
            return;
        }
        if (e.getResult() == MessageBoxResult.Yes) {
            this.getModel().setDataChanged(false);
            this.getView().close();
        }
    }
    
    /**
     * Requires both the dirty flag and a non-blank change description. propertyChanged sets the
     * flag on any change, so the description decides whether a prompt is shown.
     */
    private boolean checkDataChanged(final BeforeClosedEvent e) {
        return this.getModel().getDataChanged() && StringUtils.isNotBlank(this.getModel().getChangeDesc());
    }
}
