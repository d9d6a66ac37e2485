// Stand-in for the host platform: an input that supplies its own rows through an iterator.
package kd.bos.algo;

import java.util.Iterator;

public interface CustomizedInput extends Input {

    RowMeta getRowMeta();

    Iterator<Object[]> createIterator();

    void close();
}
