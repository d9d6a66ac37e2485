// Stand-in for the host platform: the outcome of an operation: its messages; success when there are none.
package kd.bos.entity.operate.result;

import java.util.ArrayList;
import java.util.List;

public class OperationResult {

    private final List<IOperateInfo> infos;
    private final String message;

    public OperationResult(List<? extends IOperateInfo> infos, String message) {
        this.infos = new ArrayList<>(infos);
        this.message = message;
    }

    public boolean isSuccess() {
        return infos.isEmpty();
    }

    public String getMessage() {
        return message;
    }

    public List<IOperateInfo> getAllErrorOrValidateInfo() {
        return infos;
    }
}
