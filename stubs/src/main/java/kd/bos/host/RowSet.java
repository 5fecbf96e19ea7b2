// Stand-in for the host platform (kd.bos): a DataSet over query rows.
package kd.bos.host;

import java.util.Date;
import java.util.Iterator;
import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;

public class RowSet implements DataSet {
    private final List<DynamicObject> rows;

    public RowSet(List<DynamicObject> rows) {
        this.rows = rows;
    }

    @Override
    public DataSet top(int n) {
        return new RowSet(rows.subList(0, Math.min(n, rows.size())));
    }

    @Override
    public void close() {
    }

    @Override
    public Iterator<Row> iterator() {
        return rows.stream().<Row>map(row -> new Row() {
            @Override
            public String getString(String field) {
                return row.getString(field);
            }

            @Override
            public Long getLong(String field) {
                return row.getLong(field);
            }

            @Override
            public Date getDate(String field) {
                return row.getDate(field);
            }
        }).iterator();
    }
}
