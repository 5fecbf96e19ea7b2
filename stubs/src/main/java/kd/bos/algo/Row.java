// Stand-in for the host platform (kd.bos): one row of a DataSet.
package kd.bos.algo;

import java.util.Date;

public interface Row {
    String getString(String field);

    Long getLong(String field);

    Date getDate(String field);
}
