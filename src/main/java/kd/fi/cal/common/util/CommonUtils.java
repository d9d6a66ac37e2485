/*
 * Static helpers used by the cost-accounting code. They cover random codes and bill numbers, error
 * and log message text, set comparison and edge trimming, material lookups by group, batch
 * splitting, field paths taken from entity metadata, and SHA-256 digests.
 * getMaterialIdsByMatGroups builds its LIKE patterns from getMaterialGroupSplit, which caches the
 * group separator in the "cal" AppCache. getSelectFieldByEntity relies on trimComma to drop its
 * trailing comma. The three split methods read their batch size from a database parameter on every
 * call.
 */
package kd.fi.cal.common.util;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DBRoute;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntryType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.cache.AppCache;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.property.ParentBasedataProp;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.ExceptionUtils;
import kd.bos.util.StringUtils;
import kd.fi.cal.common.constant.CalDbParamConstant;
import kd.fi.cal.common.helper.CalDbParamServiceHelper;
import kd.sdk.annotation.SdkDeprecated;

public class CommonUtils {

    /**
     * Used only by getLogMessage, to record throwables that are not Exceptions.
     */
    private static final Log logger = LogFactory.getLog(CommonUtils.class);

    /**
     * 创建一个code
     *
     * @return
     */
    public static String getUUID() {
        // Gives the 32 hex digits of a random UUID, with its hyphens removed.
        return UUID.randomUUID().toString().replaceAll("-", "");
    }

    /**
     * 创建EXP开头的的单号
     *
     * @param seqno
     * @return
     */
    public static String createEXPBillNo(int seqno) {
        // The 13-digit millisecond string loses its first two digits, and seqno is appended with
        // no separator. Two calls in the same millisecond with the same seqno therefore return the
        // same number.
        return "EXP-" + String.valueOf(System.currentTimeMillis()).substring(2) + seqno;
    }

    /**
     * 判断列表是否为空
     *
     * @param list
     * @return
     */
    public static boolean isNull4List(List list) {
        return list == null || list.isEmpty();
    }

    /**
     * 通过错误码，封装返回错误消息
     *
     * @param errorCode
     * @return
     */
    public static String getCodeErrorMessage(ErrorCode errorCode) {
        // The exception is built only to format the code's message and is never thrown.
        KDException kde = new KDException(errorCode);
        return kde.getMessage();
    }

    /**
     * 通过错误码，封装返回错误消息
     *
     * @param errorCode
     * @return
     */
    public static String getCodeErrorMessage(ErrorCode errorCode, Object... args) {
        KDException kde = new KDException(errorCode, args);
        return kde.getMessage();
    }

    /**
     * 获取ID List
     *
     * @param colls
     * @return
     */
    public static List<Long> getIdList(DynamicObjectCollection colls) {
        // Keeps the order of the collection and includes duplicate ids.
        List<Long> idList = new ArrayList<>();
        for (DynamicObject obj : colls) {
            idList.add(obj.getLong("id"));
        }
        return idList;
    }

    /**
     * 核算routekey
     *
     * @return
     */
    public static DBRoute getCalDBRouteKey() {
        // Returns a new route object on every call.
        return new DBRoute("cal");
    }

    /**
     * scm routekey
     *
     * @return
     */
    public static DBRoute getScmDBRouteKey() {
        return new DBRoute("scm");
    }

    /**
     * 比较两个set是否相等
     *
     * @param set1
     * @param set2
     * @return
     */
    public static boolean isSetEqual(Set set1, Set set2) {
        // Two null sets count as equal, but two empty sets do not. For example, {1,2} and {2,1}
        // give true, while {} and {} give false.
        if (set1 == null && set2 == null) {
            return true;
        }
        if (set1 == null || set2 == null || (set1.size() != set2.size()) || (set1.size() == 0) || (set2.size() == 0)) {
            return false;
        }
        Iterator ite2 = set2.iterator();
        boolean isfullequal = true;
        // Checks every element of set2 without stopping at the first miss. Because the sizes
        // already match, full containment means the sets hold the same elements.
        while (ite2.hasNext()) {
            if (!set1.contains(ite2.next())) {
                isfullequal = false;
            }
        }
        return isfullequal;
    }

    /**
     * Removes at most one leading and one trailing comma, either ASCII or full-width. For example,
     * ",a,b，" becomes "a,b".
     */
    @SdkDeprecated
    public static String trimComma(String dividebasis) {
        if (dividebasis.startsWith(",") || dividebasis.startsWith("，")) {
            dividebasis = dividebasis.substring(1, dividebasis.length());
        }
        if (dividebasis.endsWith(",") || dividebasis.endsWith("，")) {
            dividebasis = dividebasis.substring(0, dividebasis.length() - 1);
        }
        return dividebasis;
    }

    /**
     * 去除标识符
     *
     * @param dividebasis
     * @param sign
     * @return
     */
    public static String trimBySign(String dividebasis, String sign) {
        // Drops one character from each end that matches sign. For example, trimBySign(",a,b,",
        // ",") gives "a,b".
        if (dividebasis.startsWith(sign)) {
            dividebasis = dividebasis.substring(1, dividebasis.length());
        }
        if (dividebasis.endsWith(sign)) {
            dividebasis = dividebasis.substring(0, dividebasis.length() - 1);
        }
        return dividebasis;
    }

    /**
     * 物料分组分隔符
     *
     * @return
     */
    public static String getMaterialGroupSplit() {
        // Metadata is read only when the cache has no non-empty separator.
        String split = AppCache.get("cal").get("cal_materialgroup_split", String.class);
        if (StringUtils.isEmpty(split)) {
            MainEntityType type = MetadataServiceHelper.getDataEntityType("bd_materialgroup");
            ParentBasedataProp prop = (ParentBasedataProp) type.findProperty("parent");
            split = prop.getLongNumberDLM();
            // A literal dot is stored in its regex-escaped form "\\." in the cache.
            if (".".equals(split)) {
                split = "\\.";
            }
            AppCache.get("cal").put("cal_materialgroup_split", split);
        }
        // Falls back to "\\." when the metadata supplies no delimiter. The empty value has already
        // been cached, so the next call reads the metadata again.
        if (StringUtils.isEmpty(split)) {
            return "\\.";
        }
        return split;
    }

    /**
     * 获取日志的异常消息（特殊业务异常特殊处理）
     *
     * @param e
     * @return
     */
    public static String getLogMessage(Throwable e) {
        return getLogMessage(e, 500);
    }

    /**
     * 获取日志的异常消息（特殊业务异常特殊处理）
     *
     * @param e
     * @param maxLength
     * @return
     */
    public static String getLogMessage(Throwable e, int maxLength) {

        String message = "";
        // Business exceptions keep only their message, or "" if it is null. Other Exceptions give
        // the full stack trace. Any other Throwable gives its message and is also logged with its
        // stack.
        if (e instanceof KDBizException) {
            if (e.getMessage() != null) {
                message = e.getMessage();
            }
        } else if (e instanceof Exception) {
            message = ExceptionUtils.getExceptionStackTraceMessage((Exception) e);
        } else {
            message = e.getMessage();
            logger.error("message=" + message, e);
        }
        // Truncates only when maxLength is positive. A null message is returned unchanged.
        if (message != null && maxLength > 0 && message.length() > maxLength) {
            message = message.substring(0, maxLength);
        }

        return message;
    }

    /**
     * 根据物料分组获取所有相关物料ID
     *
     * @param matGroupLongNums      物料分组长编码列表
     * @param materialGroupStandardId 物料分组标准ID
     * @return
     */
    public static Set<Long> getMaterialIdsByMatGroups(Set<String> matGroupLongNums, long materialGroupStandardId) {

        Set<Long> materialIds = new HashSet<>(1024);
        // Matches the groups themselves and, through the OR clauses, any long number that starts
        // with a group number followed by the separator. The standard filter is ANDed with the
        // whole OR.
        QFilter q1 = new QFilter("group.longnumber", "in", matGroupLongNums);
        String splitSign = getMaterialGroupSplit();
        for (String longNum : matGroupLongNums) {
            q1.or("group.longnumber", "like", longNum + splitSign + "%");
        }
        QFilter q = new QFilter("standard", "=", materialGroupStandardId);
        q.and(q1);
        try (DataSet dataSet = QueryServiceHelper.queryDataSet(
                CommonUtils.class.getName(), "bd_materialgroupdetail",
                "material", q.toArray(), null)) {
            for (Row row : dataSet) {
                materialIds.add(row.getLong("material"));
            }
        }
        return materialIds;
    }


    /**
     * 拆分list
     *
     * @return
     */
    public static List<List<Object[]>> getSplitList(List<Object[]> list) {
        // With a batch size of 2, five rows split as [r1,r2], [r3,r4], [r5]. The counter resets to
        // 0 and is then incremented to 1 for the row that opens each new batch.
        int batchNum = CalDbParamServiceHelper.getInteger(CalDbParamConstant.COMMON_SPLITBATCHNUM);
        int i = 0;
        List<List<Object[]>> allList = new ArrayList<>((list.size() / batchNum) + 1);
        List<Object[]> splitList = new ArrayList<>((list.size() > batchNum ? batchNum : list.size()));
        // The first batch is added before the loop, so an empty input returns a list holding one
        // empty batch.
        allList.add(splitList);
        for (Object[] datas : list) {
            if (i < batchNum) {
                splitList.add(datas);
            } else {
                splitList = new ArrayList<>(batchNum);
                splitList.add(datas);
                allList.add(splitList);
                i = 0;
            }
            i++;
        }
        return allList;
    }

    /**
     * 拆分set
     *
     * @return
     */
    public static List<Set<DynamicObject>> getSplitDynList(Set<DynamicObject> set) {
        // Same splitting as getSplitList for rows, with batch membership following the set's
        // iteration order.
        int batchNum = CalDbParamServiceHelper.getInteger(CalDbParamConstant.COMMON_SPLITBATCHNUM);
        int i = 0;
        List<Set<DynamicObject>> allList = new ArrayList<>((set.size() / batchNum) + 1);
        Set<DynamicObject> splitSet = new HashSet<>((set.size() > batchNum ? batchNum : set.size()));
        allList.add(splitSet);
        for (DynamicObject data : set) {
            if (i < batchNum) {
                splitSet.add(data);
            } else {
                splitSet = new HashSet<>(batchNum);
                splitSet.add(data);
                allList.add(splitSet);
                i = 0;
            }
            i++;
        }
        return allList;
    }

    /**
     * 拆分set
     *
     * @return
     */
    public static List<Set<Long>> getSplitList(Set<Long> set) {
        // Same algorithm for Long ids. For example, a batch size of 1000 turns 2500 ids into
        // batches of 1000, 1000 and 500.
        int batchNum = CalDbParamServiceHelper.getInteger(CalDbParamConstant.COMMON_SPLITBATCHNUM);
        int i = 0;
        List<Set<Long>> allList = new ArrayList<>((set.size() / batchNum) + 1);
        Set<Long> splitSet = new HashSet<>((set.size() > batchNum ? batchNum : set.size()));
        allList.add(splitSet);
        for (Long data : set) {
            if (i < batchNum) {
                splitSet.add(data);
            } else {
                splitSet = new HashSet<>(batchNum);
                splitSet.add(data);
                allList.add(splitSet);
                i = 0;
            }
            i++;
        }
        return allList;
    }

    /**
     * 根据实体编码获取所有字段字符串
     *
     * @param entityName
     * @return
     */
    public static String getAllFields(String entityName) {

        StringBuilder fields = new StringBuilder();
        MainEntityType calEntityType = EntityMetadataCache.getDataEntityType(entityName);
        // Joins every field key of the entity type with commas, then cuts the final comma.
        Set<String> selectorsSet = calEntityType.getAllFields().keySet();
        for (String o : selectorsSet) {
            fields.append(o).append(',');
        }
        return fields.substring(0, fields.length() - 1);
    }


    /**
     * 根据实体名称和字段名称找去字段路径
     *
     * @param entity 实体名称
     * @param field  字段名称
     * @return 字段路径
     */
    public static String getFieldPath(String entity, String field) {

        MainEntityType entityType = EntityMetadataCache.getDataEntityType(entity);
        IDataEntityProperty property = entityType.findProperty(field);

        // A field that the entity does not declare raises a localized business error naming the
        // entity and the field.
        if (property == null) {
            String msg = ResManager.loadKDString("“%1$s(%2$s)”未扩展“%3$s”字段，请参考社区文档“核算增加二开字段”处理。",
                    "BalanceDimFieldParser_0", "fi-cal-business", new Object[0]);
            msg = String.format(msg, entityType.getDisplayName(), entityType.getName(), field);
            throw new KDBizException(msg);
        }
        return getFieldPath(field, property.getParent());
    }

    /**
     * 根据字段名称和父级字段找去字段路径
     *
     * @param field      字段名称
     * @param parentProp 父级字段
     * @return 字段路径
     */
    public static String getFieldPath(String field, IDataEntityType parentProp) {
        // Walks up through nested entry types and prefixes each entry name. For example, qty in
        // subentry under entryentity becomes "entryentity.subentry.qty". The walk stops at the
        // first parent that is not an entry.
        if (parentProp instanceof EntryType) {
            field = parentProp.getName() + "." + field;
            return getFieldPath(field, parentProp.getParent());
        } else {
            return field;
        }
    }

    /**
     * 根据查询字段构造字段路径
     *
     * @param entityNum 实体
     * @param fields    字段
     * @return 字段路径
     */
    public static String getSelectFieldByEntity(String entityNum, String[] fields) {

        StringBuilder selectFieldBuilder = new StringBuilder();
        MainEntityType entitytype = EntityMetadataCache.getDataEntityType(entityNum);

        for (String field : fields) {
            IDataEntityProperty fieldProperty = entitytype.findProperty(field);
            // Fields the entity lacks are skipped silently.
            if (fieldProperty == null)
                continue;

            // An entry field is selected as "entry.field as field", so its column keeps the plain
            // name. For example, billno and entry field qty give "billno,entryentity.qty as qty".
            // Only the immediate parent is prefixed.
            if (fieldProperty.getParent() instanceof EntryType) {
                selectFieldBuilder.append(fieldProperty.getParent().getName());
                selectFieldBuilder.append('.');
                selectFieldBuilder.append(field);
                selectFieldBuilder.append(" as ");
            }
            selectFieldBuilder.append(field);
            selectFieldBuilder.append(',');
        }
        return CommonUtils.trimComma(selectFieldBuilder.toString());
    }

    /**
     * 获得操作结果的错误消息
     *
     * @param opResult
     * @return
     */
    public static String getOpErrorMsg(OperationResult opResult) {
        String errorMsg = "";
        List<IOperateInfo> errors = opResult.getAllErrorOrValidateInfo();
        // A successful result gives "". Otherwise each error or validation message is written on
        // its own line, followed by the overall message.
        if (!opResult.isSuccess()) {
            StringBuilder msg = new StringBuilder();
            for (IOperateInfo error : errors) {
                OperateInfo operror = (OperateInfo) error;
                msg.append(operror.getMessage()).append('\n');
            }
            msg.append(opResult.getMessage()).append('\n');
            errorMsg = msg.toString();
        }
        return errorMsg;
    }

    /**
     * 生成字符串的SHA256摘要，并编码成base64字符串
     *
     * @param message
     * @return
     */
    public static String getSHA256Base64Str(String message) {
        try {
            // Hashes the UTF-8 bytes. The 32-byte digest always encodes to a 44-character Base64
            // string.
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            digest.update(message.getBytes(StandardCharsets.UTF_8));
            byte[] computation = digest.digest();
            return Base64.getEncoder().encodeToString(computation);
        } catch (NoSuchAlgorithmException e) {
            // 不太可能，有的话可能是jdk或者操作系统不支持的算法
            throw new KDBizException(String.format("getSHA256Base64Str:[%s] args:[%s]", e.getMessage(), message));
        }
    }

    /**
     * 获取对象的字段id的值
     * 
     * @param info
     * @param baseIdKey
     * @return
     */
    public static Long getBaseId(DynamicObject info, String baseIdKey) {
        // 支持以id或者对象两种方式设置，默认取baseIdKey_id的值
        Long baseId = info.getLong(baseIdKey + "_id");
        // get returns the raw property value, so a DynamicObject stored there fails the Long check
        // and the _id value is kept.
        Object baseIdObj = info.get(baseIdKey);
        // 不为null且不为0时以对象为准
        if (baseIdObj instanceof Long && !baseIdObj.equals(0L)) {
            baseId = (Long) baseIdObj;
        }
        return baseId;
    }

    /**
     * 获取对象的字符串字段id的值
     * 
     * @param info
     * @param baseIdKey
     * @return
     */
    public static String getBaseIdStr(DynamicObject info, String baseIdKey) {
        // 支持以id或者对象两种方式设置，默认取baseIdKey_id的值
        String baseId = info.getString(baseIdKey + "_id");
        // As in getBaseId, the _id value is kept unless the plain property holds a non-empty
        // String.
        Object baseIdObj = info.get(baseIdKey);
        // 不为null且不为空时以对象为准
        if (baseIdObj instanceof String && StringUtils.isNotEmpty((String) baseIdObj)) {
            baseId = (String) baseIdObj;
        }
        return baseId;
    }
}
