// Stand-in for the host platform: the business role of a balance column (dimension or main field).
package kd.bos.entity.balance;

public enum BizDataType {
    DIM, MAIN
}
