/*
 * Reads an scm-database parameter to decide whether the write-off plan is on for an organisation.
 * When it is on, the payable and receivable verification entity names are swapped for the cost
 * accounting write-off record entities. The helper also maintains the cal_purwriteoff_bookdate
 * entity, which holds one earliest book date per cost account, write-off period and write-off
 * type: the two save overloads upsert those rows keeping the earliest date, and the two query
 * methods read back the earliest matching date. Both queries first check two cost-accounting
 * database parameters: a switch of 0 makes them return null without querying, and a false upgrade
 * flag makes them throw.
 */
package kd.fi.cal.common.helper;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.SqlBuilder;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.cal.common.constant.CalDbParamConstant;
import kd.fi.cal.common.constant.CommonConstant;

/**
 * @Description 核销服务端帮助类
 */
public class WriteOffServerHelper {

    /**
     * 判断是否启用核销方案（全局参数或本组织参数为1）
     */
    public static boolean isWriteOffPlan(Long orgId) {
        // The parameter table is read through the scm route, not the cost accounting one, and
        // every row with key iswriteoffplan is loaded, for all organisations at once.
        DBRoute route = new DBRoute("scm");
        SqlBuilder sqlBuilder = new SqlBuilder();
        sqlBuilder.append(
                "select forgid,fkey,fvalue from t_im_invdbparam where fkey = 'iswriteoffplan'");

        DataSet paramSet =
                DB.queryDataSet("WriteOffServerHelper", route, sqlBuilder);
        // Keyed by organisation id; if one organisation has several rows, the last one read wins.
        Map<Long, String> orgAndValueMap = new HashMap<>(CommonConstant.INIT_SIZE);
        for (Row param : paramSet) {
            orgAndValueMap.put(param.getLong("forgid"), param.getString("fvalue"));
        }
        paramSet.close();
        // Organisation id 0 holds the global setting, so a value of "1" there turns the plan on
        // for every organisation before the organisation's own row is checked.
        String value = orgAndValueMap.get(0L);
        if (null != value && "1".equals(value)) {
            return true;
        }
        // A null orgId, or an organisation without a row, finds nothing here, so the result then
        // depends only on the global row.
        value = orgAndValueMap.get(orgId);
        if (null != value && "1".equals(value)) {
            return true;
        }
        return false;
    }

    /**
     * 启用核销方案时使用核算的核销记录实体，否则沿用原实体
     */
    public static String getNewRecordEntityNum(Long orgId, String entityNum) {
        // Runs the parameter query on each call. Entity names other than the two verification
        // records pass through unchanged, and so does every name when the plan is off.
        if (isWriteOffPlan(orgId)) {
            if ("ap_verifyrecord".equals(entityNum)) {
                entityNum = "cal_purwfrecord";
            } else if ("ar_verifyrecord".equals(entityNum)) {
                entityNum = "cal_salwfrecord";
            }
        }
        return entityNum;
    }


    /**
     * 根据核算体系查询核销记账日期
     */
    public static Date getMinBookDateByPurAccountId(Long accountId, Long writeoffperiodId,
            String writeoffType) {
        // Stays null when the switch is off or when no write-off row matches.
        Date bookDate = null;
        // 采购记账日期查询开关
        int purbookdatemodel =
                CalDbParamServiceHelper.getInteger(CalDbParamConstant.QUERY_PUR_BOOKDATE_MODEL);
        //0关闭 1开启
        if (purbookdatemodel == 0) {
            return bookDate;
        }

        //历史数据未升级时抛出异常，引导用户完成升级
        boolean isUpdateEdflag =
                CalDbParamServiceHelper.getBoolean(CalDbParamConstant.PURWRITEOFF_UPDATE_HISDATA);
        if(!isUpdateEdflag){
			throw new KDBizException(ResManager.loadKDString(
					"报表查询错误，请先前往“开发平台>核销最小记账日期”完成数据升级。",
					"WriteOffServerHelper_0", "fi-cal-common", new Object[0]));
        }

		// The cost account is always filtered, while period and type narrow the search only when
		// given. A null period and an empty type therefore return the earliest date across all
		// periods and types of that account.
		QFilter writeoffQfilter = new QFilter("costaccount", "=", accountId);
		if (writeoffperiodId != null) {
			writeoffQfilter.and("writeoffperiod", "=", writeoffperiodId);
		}
		if (!StringUtils.isEmpty(writeoffType)) {
			writeoffQfilter.and("writeofftype", "=", writeoffType);
		}
		// Rows come back sorted ascending by bookdate. top(1) keeps the earliest, or null when no
		// row matches.
		DataSet writeoffBookDateDataSet = QueryServiceHelper.queryDataSet(
				WriteOffServerHelper.class.getName(), "cal_purwriteoff_bookdate", "bookdate",
				writeoffQfilter.toArray(), "bookdate");

		DataSet topBookDateDataSet = writeoffBookDateDataSet.top(1);
		for (Row row : topBookDateDataSet) {
			// Runs at most once, since top(1) keeps a single row.
			bookDate = row.getDate("bookdate");
		}
		// The derived top set is closed before its source set.
		topBookDateDataSet.close();
		writeoffBookDateDataSet.close();
		return bookDate;
	}

	/**
	 * 根据核算体系查询最小的核销记账日期
	 */
	public static Date getMinBookDateByPurAccountIds(Set<Long> accountIds, Long minWriteoffperiod,
			Long maxWriteoffperiod, String writeoffType, Integer startPeriodNumber,
			Long startPeriodId, Set<Long> writeoffperiodIds) {
		Date minBookDate = null;
		// 采购记账日期查询开关
		int purbookdatemodel =
                CalDbParamServiceHelper.getInteger(CalDbParamConstant.QUERY_PUR_BOOKDATE_MODEL);
		// 0关闭 1开启
		if (purbookdatemodel == 0) {
            return minBookDate;
        }
		// 历史数据未升级时抛出异常，引导用户完成升级
		boolean isUpdateEdflag =
                CalDbParamServiceHelper.getBoolean(CalDbParamConstant.PURWRITEOFF_UPDATE_HISDATA);
		if (!isUpdateEdflag) {
			throw new KDBizException(ResManager.loadKDString(
					"报表查询错误，请先前往“开发平台>核销最小记账日期”完成数据升级。",
					"WriteOffServerHelper_0", "fi-cal-common", new Object[0]));
		}
		QFilter writeoffQfilter = new QFilter("costaccount", "in", accountIds);
		if (minWriteoffperiod != null) {
            writeoffQfilter.and("writeoffperiod", ">=", minWriteoffperiod);
        }
		if (maxWriteoffperiod != null) {
            writeoffQfilter.and("writeoffperiod", "<=", maxWriteoffperiod);
        }
		if (!StringUtils.isEmpty(writeoffType)) {
            writeoffQfilter.and("writeofftype", "=", writeoffType);
        }
		// Compares the period's year times 100 plus its number, so the year and a two-digit period
		// number form one sortable integer; only periods strictly before the start count.
		if(startPeriodNumber != null) {
            writeoffQfilter.and("writeoffperiod.periodyear*100+writeoffperiod.periodnumber",
					"<", startPeriodNumber);
        }
		// This bound compares period ids, not period order.
		if (startPeriodId != null) {
            writeoffQfilter.and("writeoffperiod", "<", startPeriodId);
        }
		// An empty set is treated like null and adds no condition.
		if (writeoffperiodIds != null && !writeoffperiodIds.isEmpty()) {
            writeoffQfilter.and("writeoffperiod", "in", writeoffperiodIds);
        }
		DataSet writeoffBookDateDataSet = QueryServiceHelper.queryDataSet(
				WriteOffServerHelper.class.getName(), "cal_purwriteoff_bookdate", "bookdate",
				writeoffQfilter.toArray(), "bookdate");
		DataSet topBookDateDataSet = writeoffBookDateDataSet.top(1);
		for (Row row : topBookDateDataSet) {
			minBookDate = row.getDate("bookdate");
		}
		topBookDateDataSet.close();
		writeoffBookDateDataSet.close();
		return minBookDate;
	}

	/**
	 * 保存核销最小记账日期
	 */
	public static void saveCalPurWriteoffBookdate(DynamicObject newRecord, String writeoffType) {
		// The record must carry writeoffperiod_id and costaccount_id as Long; together with the
		// type, these form the key of the book-date row.
		Long writeoffperiodId = (Long) newRecord.get("writeoffperiod_id");
		Long costaccountId = (Long) newRecord.get("costaccount_id");
		Date bookdate = newRecord.getDate("bookdate");
		QFilter writeoffQfilter = new QFilter("writeoffperiod", "=", writeoffperiodId);
		writeoffQfilter.and("costaccount", "=", costaccountId);
		writeoffQfilter.and("writeofftype", "=", writeoffType);
		DynamicObject[] infos = BusinessDataServiceHelper
				.load("cal_purwriteoff_bookdate", "id,bookdate", new QFilter[] {
						writeoffQfilter});

		// No row exists yet for this key, so one is created with the record's date.
		if (null == infos || infos.length == 0) {
			DynamicObject purBookDate = BusinessDataServiceHelper
					.newDynamicObject("cal_purwriteoff_bookdate");
			purBookDate.set("costaccount", costaccountId);
			purBookDate.set("writeoffperiod", writeoffperiodId);
			purBookDate.set("bookdate", bookdate);
			purBookDate.set("writeofftype", writeoffType);
			SaveServiceHelper.save(new DynamicObject[]{purBookDate});
		} else {
			// Each existing row is overwritten when its date is null, when the new date is null,
			// or when the new date is earlier, so a stored date only moves back in time unless a
			// null arrives. Example: a stored date on the 10th and a new one on the 5th gives the
			// 5th; a new one on the 12th leaves the 10th.
			for (DynamicObject info : infos) {
				Date infoDate = info.getDate("bookdate");
				if (infoDate == null || bookdate == null || bookdate.compareTo(infoDate) < 0) {
					info.set("bookdate", bookdate);
					SaveServiceHelper.update(new DynamicObject[]{info});
				}
			}
		}
	}

	/**
	 * Performs the same upsert as the record-based overload, but takes the key and date directly,
	 * so callers without a loaded write-off record can still keep the earliest book date per
	 * period, cost account and type.
	 */
	public static void saveCalPurWriteoffBookdate(Long writeoffperiodId, Long costaccountId,
			Date bookdate, String writeoffType) {
		QFilter writeoffQfilter = new QFilter("writeoffperiod", "=", writeoffperiodId);
		writeoffQfilter.and("costaccount", "=", costaccountId);
		writeoffQfilter.and("writeofftype", "=", writeoffType);
		DynamicObject[] infos = BusinessDataServiceHelper
				.load("cal_purwriteoff_bookdate", "id,bookdate", new QFilter[] {
						writeoffQfilter});

		if (null == infos || infos.length == 0) {
			DynamicObject purBookDate = BusinessDataServiceHelper
					.newDynamicObject("cal_purwriteoff_bookdate");
			purBookDate.set("costaccount", costaccountId);
			purBookDate.set("writeoffperiod", writeoffperiodId);
			purBookDate.set("bookdate", bookdate);
			purBookDate.set("writeofftype", writeoffType);
			SaveServiceHelper.save(new DynamicObject[] {purBookDate});
		} else {
			for (DynamicObject info : infos) {
				Date infoDate = info.getDate("bookdate");
				if (infoDate == null || bookdate == null || bookdate.compareTo(infoDate) < 0) {
					info.set("bookdate", bookdate);
					SaveServiceHelper.update(new DynamicObject[] {info});
				}
			}
		}
	}
}
