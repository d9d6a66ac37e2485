// Stand-in for the host platform: a source of rows for Algo.createDataSet.
package kd.bos.algo;

import java.io.Serializable;

public interface Input extends Serializable {
}
