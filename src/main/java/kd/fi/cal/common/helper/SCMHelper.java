/*
 * Looks up inventory data for a storage org: the ids of warehouses whose setup row for that org is
 * marked in use, and the entry path that holds a bill's material field. Both methods are static,
 * keep no state and read the query service or entity metadata on every call.
 */
package kd.fi.cal.common.helper;

import java.util.LinkedHashSet;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntryType;
import kd.bos.entity.MainEntityType;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.cal.common.util.CommonUtils;

public class SCMHelper {

	/**
	 * 获取库存组织下在用的仓库id
	 * 
	 * @param storageOrgNumber
	 *            库存组织编码
	 * @return 仓库id，编码为空时返回null
	 */
	public static Long[] getAllInUseWarehouseIDs(String storageOrgNumber) {
		if (StringUtils.isEmpty(storageOrgNumber)) {
			return null;
		}
		// A warehouse is in use under an org when its setup row for that org has start status "B".
		QFilter q = new QFilter("org.number", "=", storageOrgNumber);
		q.and("startstatus", "=", "B");
		Set<Long> warehouseIds = new LinkedHashSet<>(16);
		for (DynamicObject setup : QueryServiceHelper.query("im_warehousesetup", "warehouse", q.toArray())) {
			long warehouseId = setup.getLong("warehouse");
			// Setup rows with an empty warehouse reference read as 0 and are skipped; the linked
			// set also drops a warehouse listed twice while keeping query order.
			if (warehouseId != 0) {
				warehouseIds.add(warehouseId);
			}
		}
		// An org with no matching setup rows gives an empty array, not null; null is kept for a
		// blank org number.
		return warehouseIds.toArray(new Long[0]);
	}

	/**
	 * 获取单据物料字段所在的分录标识（分录路径），物料不在分录上时返回null
	 * 
	 * @param billEntity
	 *            单据实体
	 * @return 分录标识
	 */
	public static String getEntryKey(String billEntity) {
		MainEntityType entityType = EntityMetadataCache.getDataEntityType(billEntity);
		IDataEntityProperty material = entityType.findProperty("material");
		// Null when the bill has no field named material or the field sits on the header rather
		// than on an entry.
		if (material == null || !(material.getParent() instanceof EntryType)) {
			return null;
		}
		IDataEntityType entry = material.getParent();
		// The entry's name and the entry's own parent are handed to CommonUtils.getFieldPath,
		// which builds the returned path.
		return CommonUtils.getFieldPath(entry.getName(), entry.getParent());
	}
}
