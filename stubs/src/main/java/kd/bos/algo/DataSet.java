// Stand-in for the host platform (kd.bos): a query result read row by row.
package kd.bos.algo;

public interface DataSet extends Iterable<Row>, AutoCloseable {
    DataSet top(int n);

    @Override
    void close();
}
