// Stand-in for the host platform: options handed to an operation (none are read here).
package kd.bos.dataentity;

import java.io.Serializable;

public class OperateOption implements Serializable {

    public static OperateOption create() {
        return new OperateOption();
    }
}
