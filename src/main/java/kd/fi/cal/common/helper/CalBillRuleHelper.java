/*
 * Turns enabled accounting-bill sync rules (cal_calbillrule) into CalBillRule objects and groups
 * them by source business bill number into inbound, outbound and initialization maps. Rules come
 * either from a query of enabled rules, optionally limited to chosen bills, or from a fresh load
 * by the ids of a rule array the caller already holds. For each rule, a non-empty filter_tag
 * becomes a QFilter, and the fieldmap entries become a map from accounting field to business-bill
 * field path, with entry fields prefixed by their entry names. When the constructor was given main
 * fields, every inbound and outbound rule must map all of them, or a single KDBizException lists
 * the gaps. Static methods run separate queries for enabled rules of given bill types.
 */
package kd.fi.cal.common.helper;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntryType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.filter.FilterBuilder;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.cal.common.constant.CommonConstant;
import kd.fi.cal.common.model.CalBillRule;
import kd.sdk.annotation.SdkDeprecated;

public class CalBillRuleHelper {

    private static final Log logger = LogFactory.getLog(CalBillRuleHelper.class);
    /**
     * 入库 key 单据
     */
    private Map<String, List<CalBillRule>> inCalBillRuleMap;
    /**
     * 出库 key 单据
     */
    private Map<String, List<CalBillRule>> outCalBillRuleMap;
    /**
     * 初始化 key 单据
     */
    private Map<String, List<CalBillRule>> initCalBillRuleMap;
    /**
     * <核算单据，主列母字段>
     */
    private Map<String, Set<String>> calEntityMainFieldsMap = new HashMap<>(0);
    /**
     * Bill numbers that limit getCalBillRules; they are used only when no rule array has been
     * supplied, and a null or empty set means all enabled rules.
     */
    private Set<String> srcBills;
    /**
     * When non-null, loading takes only the ids from this array and loads those rules again with
     * the full select list.
     */
    private DynamicObject[] calBillRuleDycsCache;

    /**
     * No main-fields map is given, so the field keeps its empty default and
     * throwMsgIfNotContainMainFields returns without checking.
     */
    public CalBillRuleHelper() {
        this.inCalBillRuleMap = new HashMap<>(CommonConstant.INIT_SIZE);
        this.outCalBillRuleMap = new HashMap<>(CommonConstant.INIT_SIZE);
        initCalBillRuleMap = new HashMap<>(CommonConstant.INIT_SIZE);
    }

    /**
     * A null or empty map here also skips the main-field check; keys are accounting bill numbers
     * such as cal_incalbill.
     */
    public CalBillRuleHelper(Map<String, Set<String>> calEntityMainFieldsMap) {
        this.inCalBillRuleMap = new HashMap<>(CommonConstant.INIT_SIZE);
        this.outCalBillRuleMap = new HashMap<>(CommonConstant.INIT_SIZE);
        this.initCalBillRuleMap = new HashMap<>(CommonConstant.INIT_SIZE);
        this.calEntityMainFieldsMap = calEntityMainFieldsMap;
    }

    /**
     * * 查询核算单据同步的业务单据规则
     *
     * @deprecated 原有calbillrule全部加载，改loadRulesByBills方法，加载指定业务单据的规则
     */
    @SdkDeprecated
    public void loadAllRules() {
        // Which rows load depends on srcBills or a rule array set by an earlier call on this
        // instance. Each load adds to the existing map contents.
        loadCalBillRules(false);
    }

    /**
     * * 查询核算单据同步的业务单据规则
     *
     * @param srcBills 指定业务单据codes
     */
    public void loadRulesByBills(Set<String> srcBills) {
        // The bill filter has no effect if a rule array was set earlier, because the load by ids
        // takes precedence.
        this.srcBills = srcBills;
        loadCalBillRules(false);
    }

    /**
     * 不直接从数据库查询，使用计算规则已查询数据，但不包含初始化业务单据规则
     */
    public void loadAllRules(DynamicObject[] calBillRuleDycs) {
        // Only the ids are read from calBillRuleDycs. The rows themselves are loaded again, so
        // initialization-bill rules are dropped here even if present.
        calBillRuleDycsCache = calBillRuleDycs;
        this.loadCalBillRules(false);
    }

    /**
     * 不直接从数据库查询，使用计算规则已查询数据，包含初始化业务单据规则
     */
    public void loadRulesWithInitBill(DynamicObject[] calBillRuleDycs) {
        calBillRuleDycsCache = calBillRuleDycs;
        this.loadCalBillRules(true);
    }

    /**
     * Builds one CalBillRule per usable rule row, files it under its business bill number, then
     * runs the main-field check once over the inbound and outbound maps.
     */
    private void loadCalBillRules(boolean isNeedInitBill) {
        DynamicObject[] calBillRuleDycs = null;
        if (calBillRuleDycsCache != null) {
            calBillRuleDycs = getReloadCalBillRules();
        } else {
            calBillRuleDycs = this.getCalBillRules();
        }
        for (DynamicObject rule : calBillRuleDycs) {
            String calBillNumber = rule.getDynamicObject("calbill").getString("number");
            DynamicObject sourceBillDyc = rule.getDynamicObject("sourcebill");
            //isNeedInitBill为false，不加载初始化单据规则
            if (!isNeedInitBill && "cal_initbill".equals(calBillNumber)) {
                continue;
            }
            // A rule with no source bill has no key for the maps and no metadata to build filters
            // against, so it is skipped.
            if (sourceBillDyc == null) {
                continue;
            }
            String bizBillNumber = sourceBillDyc.getString("number");
            String filter = rule.getString("filter_tag");
            // Stays empty when the rule has no filter_tag, so the rule then applies no extra bill
            // filter.
            List<QFilter> list = new ArrayList<>(16);
            if (StringUtils.isNotEmpty(filter)) {
                // The stored filter condition is resolved against the business bill's metadata,
                // which is why the bill number must name a known entity.
                FilterCondition filterCondition =
                        SerializationUtils.fromJsonString(filter, FilterCondition.class);
                FilterBuilder filterBuilder =
                        new FilterBuilder(EntityMetadataCache.getDataEntityType(bizBillNumber), filterCondition);
                filterBuilder.buildFilter();
                list.add(filterBuilder.getQFilter());
            }
            // The map is handed to the CalBillRule before the fieldmap loop below fills it.
            Map<String, String> fieldMap = new HashMap<>(CommonConstant.INIT_SIZE);
            CalBillRule calBillRule =
                    this.getCalBillRule(bizBillNumber, list, fieldMap, calBillNumber, rule.getLong("id"), rule);

            /* 核算单据，存在多条核算单据同步规则配置为同一业务单据 */
            if ("cal_incalbill".equals(calBillNumber)) {
                // computeIfAbsent creates the list on the first rule for a bill. Rules whose
                // accounting bill is none of the three numbers go into no map.
                List<CalBillRule> calBillRules = inCalBillRuleMap.computeIfAbsent(bizBillNumber, k -> new ArrayList<>(16));
                calBillRules.add(calBillRule);
            } else if ("cal_outcalbill".equals(calBillNumber)) {
                List<CalBillRule> calBillRules = outCalBillRuleMap.computeIfAbsent(bizBillNumber, k -> new ArrayList<>(16));
                calBillRules.add(calBillRule);
            } else if ("cal_initbill".equals(calBillNumber)) {
                List<CalBillRule> calBillRules = initCalBillRuleMap.computeIfAbsent(bizBillNumber, k -> new ArrayList<>(16));
                calBillRules.add(calBillRule);
            }

            // 构建核算字段与业务单据字段路径的映射
            MainEntityType dataEntityType = EntityMetadataCache.getDataEntityType(bizBillNumber);
            Map<String, IDataEntityProperty> billAllFields = dataEntityType.getAllFields();
            for (DynamicObject ruleEntry : rule.getDynamicObjectCollection("fieldmap")) {
                String bizFieldName = ruleEntry.getString("sourcefield");
                if (kd.bos.dataentity.utils.StringUtils.isEmpty(bizFieldName)) {
                    continue;
                }
                String calFieldName = ruleEntry.getString("calfield");
                // Only the segment before the first dot is looked up. For example,
                // "material.number" is looked up as "material". A source field that is not on the
                // bill is skipped, so it gets no mapping.
                IDataEntityProperty prop = billAllFields.get(bizFieldName.split("\\.")[0]);
                if (prop == null) {
                    continue;
                }
                // The owning entity type decides whether getFieldPath adds entry-name prefixes.
                IDataEntityType parentProp = prop.getParent();
                fieldMap.put(calFieldName, this.getFieldPath(bizFieldName, parentProp));
            }
        }

        // The check covers inbound and outbound rules only, not initialization rules.
        this.throwMsgIfNotContainMainFields();
    }

    private CalBillRule getCalBillRule(final String bizBillNumber, final List<QFilter> list,
                                       final Map<String, String> fieldMap, final String calBillNumber, final long id, final DynamicObject rule) {
        CalBillRule calBillRule = new CalBillRule();
        calBillRule.setEntity(bizBillNumber);
        calBillRule.setBillFilters(list);
        calBillRule.setCalBizFieldMap(fieldMap);
        calBillRule.setCalEntity(calBillNumber);
        calBillRule.setRuleId(id);
        calBillRule.setRuleDyn(rule);
        return calBillRule;
    }

    /**
     * * 查询核算单据同步的业务单据规则
     */
    private DynamicObject[] getCalBillRules() {
        if (calBillRuleDycsCache != null) {
            return calBillRuleDycsCache;
        }

        // Only enabled rules, stored as "1", are loaded.
        QFilter filter = new QFilter("enable", "=", "1");
        if (srcBills != null && srcBills.size() > 0) {
            filter.and("sourcebill.number", "in", srcBills);
        }
        // fieldmap.* entries and filter_tag feed loadCalBillRules, and calbill.number picks the
        // target map.
        String selects =
                "id,number,calbill.id,calbill.number,sourcebill.number,fieldmap.calfield,fieldmap.sourcefield,fieldmap.isorgfield,fieldmap.orgtype,filter,filter_tag,fieldmap.isextendfield";
        return BusinessDataServiceHelper.load("cal_calbillrule", selects, filter.toArray());
    }

    /**
     * 按已查询规则的id重新加载规则数据
     */
    private DynamicObject[] getReloadCalBillRules() {
        Set<Long> ruleIdSet = new HashSet<>(16);
        for (DynamicObject calBillRule : calBillRuleDycsCache) {
            ruleIdSet.add(calBillRule.getLong("id"));
        }

        // The load by ids applies no enable or srcBills filter, so it returns whatever rows still
        // exist for those ids.
        QFilter filter = new QFilter("id", "in", ruleIdSet);
        String selects =
                "id,number,calbill.id,calbill.number,sourcebill.number,fieldmap.calfield,fieldmap.sourcefield,fieldmap.isorgfield,fieldmap.orgtype,filter,filter_tag,fieldmap.isextendfield";
        return BusinessDataServiceHelper.load("cal_calbillrule", selects, filter.toArray());
    }

    /**
     * 据业务单据type获取有效配置的同步规则
     */
    public static Collection<DynamicObject> getCalBillRules(String billType) {
        // Loads only filter_tag for enabled rules of one business bill.
        QFilter filter = new QFilter("sourcebill.number", "=", billType);
        filter.and(new QFilter("enable", "=", "1"));
        DynamicObject[] billRules =
                BusinessDataServiceHelper.load("cal_calbillrule", "filter_tag", filter.toArray());
        // Null array slots are dropped, so the result may be smaller than the loaded array.
        Set<DynamicObject> billRuleSet = new HashSet<>(billRules.length);
        for (DynamicObject rule : billRules) {
            if (rule != null) {
                billRuleSet.add(rule);
            }
        }
        return billRuleSet;
    }

    /**
     * 据业务单据type获取有效配置的字段映射Entry
     */
    public static Collection<DynamicObject> getCalBillRulesWithFieldMap(String billType) {
        // Same query as getCalBillRules(String), but it also loads the fieldmap accounting and
        // source fields.
        QFilter filter = new QFilter("sourcebill.number", "=", billType);
        filter.and(new QFilter("enable", "=", "1"));
        DynamicObject[] billRules =
                BusinessDataServiceHelper.load("cal_calbillrule", "filter_tag,fieldmap.calfield,fieldmap.sourcefield",
                        filter.toArray());
        Set<DynamicObject> billRuleSet = new HashSet<>(billRules.length);
        for (DynamicObject rule : billRules) {
            if (rule != null) {
                billRuleSet.add(rule);
            }
        }
        return billRuleSet;
    }

    /**
     * 据业务单据type获取有效配置的同步规则，按业务单据分组
     */
    public static Map<String, Set<DynamicObject>> getCalBillRules(Set<String> billTypes) {
        // Bill types with no enabled rule get no key in the returned map.
        QFilter filter = new QFilter("sourcebill.number", "in", billTypes);
        filter.and(new QFilter("enable", "=", "1"));
        DynamicObject[] billRules =
                BusinessDataServiceHelper.load("cal_calbillrule", "filter_tag,sourcebill.number",
                        filter.toArray());

        Map<String, Set<DynamicObject>> billRuleMap = new HashMap<>();
        for (DynamicObject rule : billRules) {
            if (rule != null) {
                String billTypeNumber = rule.getString("sourcebill.number");
                Set<DynamicObject> billRuleSet = billRuleMap.get(billTypeNumber);
                // The first rule for a bill type creates its set. The put then stores the set,
                // which is harmless when the set already exists.
                if (billRuleSet == null) {
                    billRuleSet = new HashSet<>(16);
                    billRuleSet.add(rule);
                } else {
                    billRuleSet.add(rule);
                }
                billRuleMap.put(billTypeNumber, billRuleSet);
            }
        }
        return billRuleMap;
    }

    /**
     * 字段路径
     */
    private String getFieldPath(String field, IDataEntityType parentProp) {
        // Walks up through entry types, putting each entry name in front of the field. For
        // example, field qty in entry billentry becomes "billentry.qty", and in a subentry sub
        // under billentry it becomes "billentry.sub.qty". The walk stops at the first parent that
        // is not an EntryType.
        if (parentProp instanceof EntryType) {
            field = parentProp.getName() + "." + field;
            return this.getFieldPath(field, parentProp.getParent());
        }
        return field;
    }

    /**
     * Returns the field itself, so callers see and can change the helper's own map.
     */
    @SdkDeprecated
    public Map<String, List<CalBillRule>> getInCalBillRuleMap() {
        return inCalBillRuleMap;
    }

    @SdkDeprecated
    public Map<String, List<CalBillRule>> getOutCalBillRuleMap() {
        return outCalBillRuleMap;
    }

    public Map<String, List<CalBillRule>> getInitCalBillRuleMap() {
        return initCalBillRuleMap;
    }

    /**
     * <p>
     * 1. 获取核算单据的主列字段
     * 2. 获取"核算单据同步规则表"字段映射的核算单据字段
     * 3. 判断主列字段是否存在于字段映射字段中，不存在则报错
     * </p>
     */
    private void throwMsgIfNotContainMainFields() {
        // Without main-field definitions there is nothing to check.
        if (calEntityMainFieldsMap == null || calEntityMainFieldsMap.isEmpty()) {
            return;
        }

        // Messages from both maps are collected first, so one exception reports every failing
        // rule.
        StringBuilder msg = new StringBuilder();
        // 入库单据
        this.checkMainFields(msg, this.inCalBillRuleMap);
        // 出库单据
        this.checkMainFields(msg, this.outCalBillRuleMap);

        if (msg.length() > 0) {
            throw new KDBizException(msg.toString());
        }
    }

    /**
     * <p>校验核算单据是否包含全部主列母字段</p>
     *
     * @param msg            校验提示
     * @param calBillRuleMap 规则
     */
    private void checkMainFields(StringBuilder msg, Map<String, List<CalBillRule>> calBillRuleMap) {
        // The placeholders take, in order, the accounting bill's display name, the source bill's
        // display name and the missing field list.
        String msgFormat = ResManager.loadKDString(
                "请检查核算单据同步配置，核算单为“%1$s”源单为“%2$s”的字段映射配置，字段名称：%3$s。",
                "CalBillRuleHelper_0", "fi-cal-common");

        StringBuilder logSb = new StringBuilder();
        for (List<CalBillRule> rules : calBillRuleMap.values()) {
            for (CalBillRule rule : rules) {
                Map<String, String> calBizFieldMap = rule.getCalBizFieldMap();
                Set<String> ruleCalFieldSet = calBizFieldMap.keySet();
                Set<String> noFields = new HashSet<>(16);
                // Main fields are looked up by the rule's accounting bill number. Rules whose bill
                // has no entry, or an empty set, are not checked.
                Set<String> mainFields = calEntityMainFieldsMap.get(rule.getCalEntity());
                if (mainFields == null || mainFields.isEmpty()) {
                    continue;
                }
                for (String mainField : mainFields) {
                    if (!ruleCalFieldSet.contains(mainField)) {
                        noFields.add(mainField);
                    }
                }
                if (noFields.size() > 0) {
                    MainEntityType entityType = EntityMetadataCache.getDataEntityType(rule.getEntity());
                    MainEntityType calEntityType = EntityMetadataCache.getDataEntityType(rule.getCalEntity());
                    Set<String> fieldInfos = new HashSet<>(16);
                    for (String noField : noFields) {
                        // Only fields found on the accounting entity get a "name(key)" label.
                        IDataEntityProperty property = calEntityType.findProperty(noField);
                        if (property != null) {
                            fieldInfos.add(String.format("%1$s(%2$s)", property.getDisplayName(), noField));
                        }
                    }

                    // When no missing field resolves to a property, the raw keys are logged, and
                    // the message is still built with an empty field list.
                    if (fieldInfos.isEmpty()) {
                        logSb.append(calEntityType.getDisplayName()).append("-").append(noFields)
                                .append(";");
                    }

                    String curMsg = String.format(msgFormat, calEntityType.getDisplayName(),
                            entityType.getDisplayName(), String.join("、", fieldInfos));
                    // Messages for separate rules are joined with CRLF.
                    if (msg.length() > 0) {
                        msg.append("\r\n");
                    }
                    msg.append(curMsg);
                }
            }
        }

        if (logSb.length() > 0) {
            logger.info("throwMsgIfNotContainMainFields-checkMainFields==>{}", logSb);
        }
    }

}
