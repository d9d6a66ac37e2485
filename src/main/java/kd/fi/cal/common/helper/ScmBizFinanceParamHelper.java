/*
 * Reads settings from one fixed header row of bd_scmbizfin_param and from sbs_intersystemcallconf.
 * It answers whether certain flags are on, and which estimate booking mode each org uses. The two
 * header-flag readers turn any query failure into false. isAllLinkageParamEnabled combines two
 * call-config checks with the header flag. The org-to-mode maps from queryEstimateBookMode feed
 * checkUniformMode and validateGlAccountBookConsistency; the latter groups orgs by their GL
 * account book and reports each book whose orgs disagree. The class holds only static constants,
 * so calls need no order.
 */
package kd.fi.cal.common.helper;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.cal.common.constant.CommonConstant;

public class ScmBizFinanceParamHelper {

    private static final Log logger = LogFactory.getLog(ScmBizFinanceParamHelper.class);

    /**
     * Caps each IN list; for example, 1200 ids run as queries of 500, 500 and 200.
     */
    private static final int QUERY_BATCH_SIZE = 500;

    private static final String ENTITY_SYS_CALL_CONF = "sbs_intersystemcallconf";
    private static final String KC0001 = "KC0001";
    private static final String KC0005 = "KC0005";

    /**
     * Primary key of the single header row; every header and entry query below filters on it.
     */
    private static final long headid = 2502499809672311808L;

    private static final String FIELD_SCMBIZFIN = "scmbizfin";
    private static final String FIELD_UPGRADE = "upgrade";

    private ScmBizFinanceParamHelper() {
    }


    /**
     * True only when a row with this number exists and is enabled; unlike the header readers, a
     * query failure propagates to the caller.
     */
    public static boolean isSystemCallParamEnabled(String paramNumber) {
        return QueryServiceHelper.exists(ENTITY_SYS_CALL_CONF, new QFilter[]{
                new QFilter("number", "=", paramNumber),
                new QFilter("enable", "=", Boolean.TRUE)
        });
    }

    public static boolean isBizFinParamEnabled() {
        try {
            DynamicObject head = QueryServiceHelper.queryOne("bd_scmbizfin_param",
                    "id," + FIELD_SCMBIZFIN,
                    new QFilter[]{new QFilter("id", "=", headid)});
            return head != null && head.getBoolean(FIELD_SCMBIZFIN);
        } catch (Exception e) {
            logger.warn("业财参数日志 ScmBizFinanceParamHelper#isBizFinParamEnabled: failed", e);
            return false;
        }
    }

    public static boolean isAllLinkageParamEnabled() {
        // Short-circuits left to right, so the header query runs only when both call-config checks
        // pass.
        return isSystemCallParamEnabled(KC0001)
                && isSystemCallParamEnabled(KC0005)
                && isBizFinParamEnabled();
    }

    public static boolean isUpgraded() {
        try {
            DynamicObject head = QueryServiceHelper.queryOne("bd_scmbizfin_param",
                    "id," + FIELD_UPGRADE,
                    new QFilter[]{new QFilter("id", "=", headid)});
            return head != null && head.getBoolean(FIELD_UPGRADE);
        } catch (Exception e) {
            logger.warn("业财参数日志 ScmBizFinanceParamHelper#isUpgraded: failed", e);
            return false;
        }
    }

    public static Map<Long, String> queryEstimateBookMode(Collection<Long> orgIds) {
        if (orgIds == null || orgIds.isEmpty()) {
            // Null or empty input returns an empty map without querying.
            return new HashMap<>(0);
        }
        Map<Long, String> result = new HashMap<>(orgIds.size());
        // Copied to a list so subList can slice it into batches.
        List<Long> orgIdList = new ArrayList<>(orgIds);
        String fields = "entry.org.id as orgId, entry.estimatebookmode as mode";

        for (int i = 0; i < orgIdList.size(); i += QUERY_BATCH_SIZE) {
            List<Long> batch = orgIdList.subList(i, Math.min(i + QUERY_BATCH_SIZE, orgIdList.size()));
            QFilter filter = new QFilter("entry.org", "in", batch);
            filter.and("id", "=", headid);

            for (DynamicObject row : QueryServiceHelper.query(
                    "bd_scmbizfin_param", fields, filter.toArray())) {

                Long orgId = row.getLong("orgId");
                String mode = row.getString("mode");
                // Rows with a missing or zero org, or a null or empty mode, are dropped, so such
                // orgs are absent from the result; a repeated org keeps the last row read.
                if (orgId != null && orgId != 0L && mode != null && !mode.isEmpty()) {
                    result.put(orgId, mode);
                }
            }
        }
        return result;
    }

    public static String queryEstimateBookMode(Long orgId) {
        // A null or zero id returns null without a query.
        if (orgId == null || orgId == 0L) {
            return null;
        }
        QFilter filter = new QFilter("entry.org", "=", orgId);
        filter.and("id", "=", headid);
        DynamicObject row = QueryServiceHelper.queryOne(
                "bd_scmbizfin_param",
                "entry.estimatebookmode as mode",
                filter.toArray());
        // Null when the org has no entry row.
        return row != null ? row.getString("mode") : null;
    }

    /**
     * Returns the one mode shared by every value, or null for a null or empty map or on the first
     * mismatch; e.g. {1:"A",2:"A"} gives "A", {1:"A",2:"B"} gives null.
     */
    public static String checkUniformMode(Map<Long, String> modeMap) {
        if (modeMap == null || modeMap.isEmpty()) {
            return null;
        }
        String uniformMode = null;
        for (String mode : modeMap.values()) {
            if (uniformMode == null) {
                uniformMode = mode;
            } else if (!uniformMode.equals(mode)) {
                return null;
            }
        }
        return uniformMode;
    }

    public static List<String> validateGlAccountBookConsistency(Map<Long, String> orgModeMap) {
        // Always returns a list, empty when there is no input; on failure it returns whatever
        // errors were added before the exception.
        List<String> errors = new ArrayList<>();
        if (orgModeMap == null || orgModeMap.isEmpty()) {
            return errors;
        }
        try {
            Map<Long, Long> orgBookIdMap = new HashMap<>(orgModeMap.size());
            List<Long> orgIdList = new ArrayList<>(orgModeMap.keySet());
            for (int i = 0; i < orgIdList.size(); i += QUERY_BATCH_SIZE) {
                List<Long> batch = orgIdList.subList(i, Math.min(i + QUERY_BATCH_SIZE, orgIdList.size()));
                QFilter filter = new QFilter("entry.org", "in", batch);
                // Skips entries with no book set, so those orgs take no part in the check.
                filter.and(new QFilter("entry.glaccountbook", "!=", 0L));
                filter.and(new QFilter("id", "=", headid));
                for (DynamicObject row : QueryServiceHelper.query(
                        "bd_scmbizfin_param",
                        "entry.org.id as orgId, entry.glaccountbook as bookId",
                        filter.toArray())) {
                    long orgId = row.getLong("orgId");
                    long bookId = row.getLong("bookId");
                    if (orgId != 0L && bookId != 0L) {
                        // Each org maps to one book; a later row for the same org overwrites the
                        // earlier one.
                        orgBookIdMap.put(orgId, bookId);
                    }
                }
            }

            Map<Long, Map<Long, String>> bookOrgModeMap = new HashMap<>(CommonConstant.INIT_SIZE);
            for (Map.Entry<Long, String> entry : orgModeMap.entrySet()) {
                Long bookId = orgBookIdMap.get(entry.getKey());
                // Orgs without a book cannot conflict with anyone and are left out.
                if (bookId == null) {
                    continue;
                }
                bookOrgModeMap
                        .computeIfAbsent(bookId, k -> new HashMap<>(4))
                        .put(entry.getKey(), entry.getValue());
            }

            Map<Long, String> bookDisplayMap = new HashMap<>(bookOrgModeMap.size());
            if (!bookOrgModeMap.isEmpty()) {
                List<Long> bookIdList = new ArrayList<>(bookOrgModeMap.keySet());
                for (int i = 0; i < bookIdList.size(); i += QUERY_BATCH_SIZE) {
                    List<Long> batch = bookIdList.subList(i, Math.min(i + QUERY_BATCH_SIZE, bookIdList.size()));
                    QFilter bookFilter = new QFilter("id", "in", batch);
                    for (DynamicObject book : QueryServiceHelper.query(
                            "gl_accountbook", "id,name,number", bookFilter.toArray())) {
                        long id = book.getLong("id");
                        String name = book.getString("name");
                        String number = book.getString("number");
                        // Builds a label such as "Main(001)" from name "Main" and number "001"; a
                        // null part becomes blank.
                        bookDisplayMap.put(id, (name != null ? name : "") + "(" + (number != null ? number : "") + ")");
                    }
                }
            }

            for (Map.Entry<Long, Map<Long, String>> bookEntry : bookOrgModeMap.entrySet()) {
                Map<Long, String> orgModes = bookEntry.getValue();
                // A book with a single org cannot be inconsistent.
                if (orgModes.size() <= 1) {
                    continue;
                }
                // Each book whose orgs have different modes: record a readable error.
                if (checkUniformMode(orgModes) == null) {
                    StringBuilder detail = new StringBuilder();
                    for (Map.Entry<Long, String> e : orgModes.entrySet()) {
                        if (detail.length() > 0) {
                            detail.append(", ");
                        }
                        // Produces text like "org=101→A, org=102→B"; the order follows HashMap
                        // iteration.
                        detail.append("org=").append(e.getKey()).append("→").append(e.getValue());
                    }
                    // Falls back to the raw book id when no gl_accountbook row was found.
                    String bookDisplay = bookDisplayMap.getOrDefault(
                            bookEntry.getKey(),
                            String.valueOf(bookEntry.getKey()));
                    // The localized template takes the book label as %1$s and the org detail as
                    // %2$s.
                    errors.add(String.format(
                            ResManager.loadKDString(
                                    "会计账簿%1$s下关联组织的暂估记账模式不一致:%2$s",
                                    "ScmBizFinanceParamHelper_1",
                                    "fi-cal-common"),
                            bookDisplay, detail));
                }
            }
        } catch (Exception e) {
            logger.warn("业财参数日志 ScmBizFinanceParamHelper#validateGlAccountBookConsistency: failed", e);
        }
        return errors;
    }
}
