/*
 * Builds purchase request payloads from mall orders and sends them to the EAS purchase request
 * service in one cross-app call. Orders are loaded by primary key with only the header and entry
 * fields the payload needs; each becomes a map of header values plus an "entryentity" list of row
 * maps.
 */
package kd.scm.common.util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;

public class SynOrderUtil {

    /** Sends one EAS purchase request per mall order: header fields and its entry rows. */
    public static void synCreateEasPurRequest(List<Object> pks, String entityName) {
        DynamicObject[] orders = BusinessDataServiceHelper.load(entityName, "billno,org,creator,entryentity.goods,"
                + "entryentity.material,entryentity.qty,entryentity.taxprice,entryentity.taxrate,entryentity.taxamount",
                new QFilter("id", "in", pks).toArray());
        // Pks with no matching order are silently absent, so the payload may hold fewer requests
        // than pks given.
        List<Map<String, Object>> requests = new ArrayList<>(orders.length);
        for (DynamicObject order : orders) {
            Map<String, Object> request = new HashMap<>();
            request.put("srcbillid", order.getPkValue());
            request.put("billno", order.getString("billno"));
            // "org_id" and "creator_id" read the referenced base data ids without loading those
            // objects.
            request.put("org", order.getLong("org_id"));
            request.put("creator", order.getLong("creator_id"));
            List<Map<String, Object>> rows = new ArrayList<>();
            for (DynamicObject entry : order.getDynamicObjectCollection("entryentity")) {
                Map<String, Object> row = new HashMap<>();
                // Entry and order pks travel as srcentryid and srcbillid so the receiver can link
                // back to the source rows.
                row.put("srcentryid", entry.getPkValue());
                row.put("goods", entry.getLong("goods_id"));
                row.put("material", entry.getLong("material_id"));
                row.put("qty", entry.getBigDecimal("qty"));
                row.put("taxprice", entry.getBigDecimal("taxprice"));
                row.put("taxrate", entry.getBigDecimal("taxrate"));
                row.put("taxamount", entry.getBigDecimal("taxamount"));
                rows.add(row);
            }
            request.put("entryentity", rows);
            requests.add(request);
        }
        // One call carries the whole list, wrapped as the single method argument, so every order
        // goes in one request.
        DispatchServiceHelper.invokeBizService("scm", "eas", "IEasPurRequestService", "createPurRequest",
                new Object[] {requests});
    }
}
