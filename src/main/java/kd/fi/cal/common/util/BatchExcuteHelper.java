/*
 * Wraps the platform save, operate and delete services for callers that pass batching arguments.
 * batchSave and batchOperationexecuteOperate each hand all their entities to one service call.
 * batchDelete streams the ids that match a filter through a DataSet and passes them to deleteByIds
 * in chunks. Each chunk can run in its own new transaction.
 */
package kd.fi.cal.common.util;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.trace.TraceSpan;
import kd.bos.trace.Tracer;

public class BatchExcuteHelper {

    /**
     * Records the start and end of each batchDelete run with its entity, filter and batch size.
     */
    private static final Log logger = LogFactory.getLog(BatchExcuteHelper.class);

    /**
     * Converts the list to an array and saves every object in a single SaveServiceHelper.save
     * call, returning what that call returns.
     */
    public static DynamicObject[] batchSave(List<DynamicObject> objects, int batchSize, int threadNum) {
        return SaveServiceHelper.save(objects.toArray(new DynamicObject[0]));
    }

    public static OperationResult batchOperationexecuteOperate(String operationKey, String entityNumber, DynamicObject[] dataEntities,
                                                               OperateOption option, int batchSize, int threadNum) {
        return OperationServiceHelper.executeOperate(operationKey, entityNumber, dataEntities, option);
    }

    /**
     * A batchSize of zero or less sends every matching id to deleteByIds as one chunk. For
     * example, 2500 ids with batchSize 1000 are deleted as chunks of 1000, 1000 and 500.
     */
    public static void batchDelete(String entity, QFilter filter, int batchSize, boolean newTx) {
        logger.info("分批删除-开始->{}-{}-{}", entity, filter, batchSize);
        try (DataSet ds = QueryServiceHelper.queryDataSet(BatchExcuteHelper.class.getName(), entity, "id", new QFilter[]{filter}, null)) {
            Set<Object> ids = new HashSet<>(16);
            int size = batchSize <= 0 ? Integer.MAX_VALUE : batchSize;
            for (Row row : ds) {
                ids.add(row.get("id"));

                if (ids.size() >= size) {
                    deleteByIds(entity, ids, newTx);
                    // A new set is started because the full set has just been passed to
                    // deleteByIds.
                    ids = new HashSet<>(16);
                }
            }
            // Deletes the remainder that did not fill a whole chunk. An empty remainder skips the
            // call.
            if (ids.size() > 0) {
                deleteByIds(entity, ids, newTx);
            }
        }
        logger.info("分批删除-结束");
    }

    private static void deleteByIds(String entity, Set<Object> ids, boolean newTx) {
        try (TraceSpan span = Tracer.create("deleteByIds-" + entity + "-" + ids.size(), "deleteByIds-" + ids.size())) {
            IDataEntityType dt = EntityMetadataCache.getDataEntityType(entity);
            Object[] idsArray = ids.toArray();
            // Sorts the ids into ascending order before the delete, so every id in a chunk must be
            // comparable with the others.
            Arrays.sort(idsArray);
            if (newTx) {
                // Runs the delete in a new transaction, separate from the caller's, that lasts
                // only for this try block.
                try (TXHandle txHandle = TX.requiresNew()) {
                    DeleteServiceHelper.delete(dt, idsArray);
                }
            } else {
                DeleteServiceHelper.delete(dt, idsArray);
            }
        }
    }

}
