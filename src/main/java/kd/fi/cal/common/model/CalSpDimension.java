/*
 * Resolves the costing dimension set for a material within a costing range of one cost account.
 * The constructor loads, once, the cached material-dimension settings for that account that are
 * enabled with status "C". It indexes them in two maps, one keyed by range and material id and one
 * keyed by range and material group long number. getSpCaldimension checks the material map first
 * and falls back to the longest matching group prefix. A null or zero account id leaves both maps
 * empty, so every lookup returns null.
 */
package kd.fi.cal.common.model;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.property.ParentBasedataProp;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class CalSpDimension {
    private Long costAccountId;
		private Map<String, String> spMaterialCaldimension = new HashMap<>();
		private Map<String, String> spMGroupCaldimension = new HashMap<>();
    // 用于描述物料分组编号的分隔符
    private String longNumberDLM = ".";
    /**
     * A null or 0 id returns before anything is loaded, leaving costAccountId null and both maps
     * empty.
     */
    public CalSpDimension(Long costAccountId) {
        if (costAccountId == null || costAccountId == 0L) {
            return;
        }
        this.costAccountId = costAccountId;
        initSpCaldimension();
    }

    private void initSpCaldimension() {
        QFilter filter = new QFilter("calrange.costaccount.id", "=", costAccountId);
        filter.and("enable", "=", "1");
        filter.and("status", "=", "C");
        Map<Object, DynamicObject> caldimensionMap = BusinessDataServiceHelper.loadFromCache("cal_bd_materialdimension", filter.toArray());
        // The separator is taken from the material group entity's parent property, so prefix
        // matching uses the same delimiter as the stored long numbers; it stays "." if that
        // property is not a ParentBasedataProp.
        DynamicProperty parent = EntityMetadataCache.getDataEntityType("bd_materialgroup").getProperty("parent");
        if (parent instanceof ParentBasedataProp) {
            this.longNumberDLM = ((ParentBasedataProp) parent).getLongNumberDLM();
        }
        for (DynamicObject caldimensionMapObj : caldimensionMap.values()) {
            Object calRangeId = caldimensionMapObj.getDynamicObject("calrange").getPkValue();
            for (DynamicObject entry : caldimensionMapObj.getDynamicObjectCollection("entry")) {
                DynamicObject caldimension = entry.getDynamicObject("caldimension");
                DynamicObject material = entry.getDynamicObject("material");
                if (material != null) {
										// Keys join the range id and material id with "___", so
										// range 10 and material 20 give "10___20". Values are
										// "<dimension id>@<the dimension's caldimension string>",
										// and a later entry with the same key overwrites an
										// earlier one.
										spMaterialCaldimension.put(calRangeId + "___" + material.getPkValue(), caldimension.getPkValue() + "@" + caldimension.getString("caldimension"));
                } else {
                    DynamicObject mGroup = entry.getDynamicObject("materialgroup");
										// An entry without a material is treated as a group entry
										// and keyed by the group's long number, for example
										// "10___01.03".
										spMGroupCaldimension.put(calRangeId + "___" + mGroup.getString("longnumber"), caldimension.getPkValue() + "@" + caldimension.getString("caldimension"));
                }
            }
        }
    }
    /**
     * Returns the stored "id@caldimension" string or null. A direct material setting wins over any
     * group setting, and group matching is only tried when mGroupNo is non-null.
     */
    public String getSpCaldimension(String calRangeId, String materialId,String mGroupNo) {
			String caldimension = spMaterialCaldimension.get(calRangeId + "___" + materialId) ;
        if (caldimension == null) {
						if (mGroupNo == null){
								return null;
						}
            // 取长编码前缀匹配最长的物料分组
            int beforeLongNoLenth = 0;
						// Longest match wins. For mGroupNo "01.03.05" with groups "01" and "01.03",
						// "01.03" is chosen. A group matches itself or its descendants only, so "01"
						// does not match "011". On equal lengths the first entry found is kept.
						for (Map.Entry<String, String> entry: spMGroupCaldimension.entrySet()) {
								// Splits the stored key back into range id and long number; this
								// relies on neither part containing "___".
								String[] key = entry.getKey().split("___");
                if (calRangeId.equals(key[0]) && (mGroupNo.startsWith(key[1] + longNumberDLM) || mGroupNo.equals(key[1]))) {
                    if (beforeLongNoLenth < key[1].length()) {
											caldimension = entry.getValue();
											beforeLongNoLenth = key[1].length();
                    }
                }
            }
        }
        return caldimension;
    }

}
