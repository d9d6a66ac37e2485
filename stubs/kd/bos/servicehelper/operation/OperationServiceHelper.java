// Stand-in for the host platform: runs an operation on records: "save" and "delete" on the stand-in store; "enable"/"disable" set the records' enable flag.
package kd.bos.servicehelper.operation;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.standin.Store;

public class OperationServiceHelper {

    /**
     * option is ignored here, so no operation variables it carries take effect as they would on
     * the platform.
     */
    public static OperationResult executeOperate(String operation, String entity, DynamicObject[] objects, OperateOption option) {
        List<Object> pks = new ArrayList<>();
        for (DynamicObject obj : objects) {
            if ("save".equals(operation)) {
                Store.save(obj);
            }
            pks.add(obj.getPkValue());
        }
        return "save".equals(operation) ? new OperationResult(new ArrayList<>(), null) : executeOperate(operation, entity, pks.toArray(), option);
    }

    public static OperationResult executeOperate(String operation, String entity, Object[] pks, OperateOption option) {
        List<OperateInfo> errors = new ArrayList<>();
        for (Object pk : pks) {
            DynamicObject record = Store.load(entity, pk);
            if (record == null) {
                errors.add(new OperateInfo(String.format("%s: record %s does not exist", entity, pk)));
            } else if ("delete".equals(operation)) {
                Store.delete(entity, pk);
            } else if ("enable".equals(operation) || "disable".equals(operation)) {
                record.set("enable", "enable".equals(operation) ? "1" : "0");
                Store.save(record);
            } else if (!"save".equals(operation)) {
                errors.add(new OperateInfo(String.format("%s: operation %s is not known", entity, operation)));
            }
        }
        return new OperationResult(errors, errors.isEmpty() ? null : String.format("%s failed", operation));
    }
}
