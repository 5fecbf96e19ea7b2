// Stand-in for the host platform (kd.bos): follows the links recorded by pushes (botp_link).
package kd.bos.servicehelper.botp;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.botp.runtime.BFRow;
import kd.bos.entity.botp.runtime.BFRowId;
import kd.bos.host.Query;
import kd.bos.host.Store;
import kd.bos.orm.query.QFilter;

public class BFTrackerServiceHelper {
    /** The target rows (of bills that still exist) pushed from the given source rows. */
    public static List<BFRow> loadTargetRowIds(String srcEntity, String srcEntryKey, Long[] srcBillIds,
                                               Long[] srcEntryIds, OperateOption option) {
        QFilter filter = new QFilter("sentity", "=", srcEntity).and("sbillid", "in", srcBillIds).and("sentryid", "in", srcEntryIds);
        List<BFRow> rows = new ArrayList<>();
        for (DynamicObject link : Query.load("botp_link", filter.toArray())) {
            if (Store.find(link.getString("tentity"), link.get("tbillid")) != null) {
                rows.add(new BFRow(new BFRowId(link.getLong("tbillid"), link.getLong("tentryid")),
                        new BFRowId(link.getLong("sbillid"), link.getLong("sentryid"))));
            }
        }
        return rows;
    }
}
