/*
 * Finds the bill fields that the material inventory info marks as not to be updated.
 * getStorageOrgMaterialAndInvInfoMap turns the bills' entries into an "orgId#materialId" key for
 * each inventory info id. getSDBNoUpdateInfoMap takes that map's ids and collects, for one bill
 * entity and entry key, the comma-joined field keys for each id. The second call therefore depends
 * on the result of the first.
 */
package kd.fi.cal.common.helper;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.cal.common.constant.CommonConstant;

/**
 * 物料库存信息（bd_materialinventoryinfo：createorg 库存组织，masterid 物料）中设置为不更新的单据字段：
 * 分录 noupdateentry 每行为 billentity 单据、entrykey 分录、fieldkey 不更新的字段
 */
public class MaterialNoUpdateFieldHelper {

    private static final String INVINFO_ENTITY = "bd_materialinventoryinfo";

    /**
     * 单据分录的 库存组织id#物料id 对应的物料库存信息id
     * @param bills 初始核算单
     * @return
     */
    public Map<String, Long> getStorageOrgMaterialAndInvInfoMap(DynamicObject[] bills) {
        Map<String, Long> unionKeyAndInvInfoId = new HashMap<>(CommonConstant.INIT_SIZE);
        Set<Long> storageOrgIds = new HashSet<>(16);
        Set<Long> materialIds = new HashSet<>(16);
        for (DynamicObject bill : bills) {
            // Entries are read from entryentity, one storage org and one material for each row.
            for (DynamicObject entry : bill.getDynamicObjectCollection("entryentity")) {
                storageOrgIds.add(entry.getLong("storageorgunit_id"));
                materialIds.add(entry.getLong("material_id"));
            }
        }
        // Every entry adds to both sets, so an empty material set means no entries and no query is
        // made.
        if (materialIds.isEmpty()) {
            return unionKeyAndInvInfoId;
        }
        // The two IN conditions are independent, so the result can pair an org with a material
        // taken from different entries. Each record still gets its own key, such as "101#2002".
        QFilter filter = new QFilter("createorg", "in", storageOrgIds);
        filter.and("masterid", "in", materialIds);
        for (DynamicObject invInfo : QueryServiceHelper.query(INVINFO_ENTITY, "id,createorg,masterid", filter.toArray())) {
            unionKeyAndInvInfoId.put(invInfo.getLong("createorg") + "#" + invInfo.getLong("masterid"), invInfo.getLong("id"));
        }
        return unionKeyAndInvInfoId;
    }

    /**
     * 物料库存信息id 对应的该单据分录不更新的字段，逗号分隔
     * @param unionKeyAndInvInfoId getStorageOrgMaterialAndInvInfoMap 的结果
     * @param entity 单据
     * @param entryKey 分录
     * @return
     */
    public Map<Object, String> getSDBNoUpdateInfoMap(Map<String, Long> unionKeyAndInvInfoId, String entity, String entryKey) {
        Map<Object, String> invInfoIdAndNoUpdateStr = new HashMap<>(CommonConstant.INIT_SIZE);
        // Only the ids are used. The orgId#materialId keys play no part here.
        Collection<Long> invInfoIds = unionKeyAndInvInfoId.values();
        if (invInfoIds.isEmpty()) {
            return invInfoIdAndNoUpdateStr;
        }
        QFilter filter = new QFilter("id", "in", invInfoIds);
        filter.and("noupdateentry.billentity", "=", entity);
        filter.and("noupdateentry.entrykey", "=", entryKey);
        for (DynamicObject row : QueryServiceHelper.query(INVINFO_ENTITY, "id,noupdateentry.fieldkey as fieldkey", filter.toArray())) {
            // Ids with several matching noupdateentry rows are joined in query order. For example,
            // rows "price" and "qty" for id 7 give "price,qty".
            invInfoIdAndNoUpdateStr.merge(row.getLong("id"), row.getString("fieldkey"), (a, b) -> a + "," + b);
        }
        return invInfoIdAndNoUpdateStr;
    }
}
