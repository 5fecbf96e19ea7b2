/*
 * Publishes mall events against mal_misc_events.json and checks what the subscribers write: the
 * mal_order.audit result, pur_order.audit write-backs to mall order rows and to ecp_order 601, and
 * the mal_placeorder_makeorder JSON event that builds mal_compareprice records. Helpers read mall
 * order 9001's entries by index and ecp_order 601's submitstate.
 */
package kd.scm.mal.misc;

import static org.junit.jupiter.api.Assertions.*;

import java.util.Arrays;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.bec.model.EntityEvent;
import kd.bos.host.Events;
import kd.scm.mal.JobTestSupport;

class MallEventsTest extends JobTestSupport {
    /**
     * One array element naming mall order 9001, goods 501 and 502, and the org, user and address;
     * a test strips opuserId by string replace to send a payload without it.
     */
    private static final String MAKE_ORDER = "[{\"orderIds\":[9001],\"goodsIds\":[501,502],\"orgId\":100,\"opuserId\":1,\"addressId\":13}]";

    @BeforeEach
    void seed() {
        seed("mal_misc_events.json");
    }

    private static String row(int index, String field) {
        // Rows keep collection order, so index 2 is the third entry of 9001.
        return values(rec("mal_order", 9001).getDynamicObjectCollection("entryentity"), field).get(index);
    }

    private static String confirmed() {
        return rec("ecp_order", 601).getString("submitstate");
    }

    @Test
    void malOrderAuditEventReturnsItsId() {
        // The event is built here so its id is fixed at 77; the subscriber returns that id as a
        // Long.
        assertEquals(77L, Events.publish(new EntityEvent(77L, "mal_order.audit", Arrays.asList("9001"))));
    }

    @Test
    void purOrderAuditWritesBackToMallOrders() {
        // After one event with three purchase order ids, 9001's first row has PO-1, status C,
        // erplogstatus B and sumorderqty 3, its third row gets no number, and 9002 ends with async
        // status B.
        event("pur_order.audit", "7001", "7002", "7003");
        assertEquals(Arrays.asList("PO-1", "C", "B", "3"), Arrays.asList(row(0, "erpbillnumber"), row(0, "erpbillstatus"),
                row(0, "erplogstatus"), row(0, "sumorderqty")));
        assertEquals("", row(2, "erpbillnumber"));
        assertEquals("A", rec("mal_order", 9001).getString("asyncstatus"));
        assertEquals("D", rec("mal_order", 9002).getDynamicObjectCollection("entryentity").get(0).getString("erplogstatus"));
        assertEquals("B", rec("mal_order", 9002).getString("asyncstatus"));
        assertEquals("1", confirmed());
    }

    @Test
    void purOrderAuditBranches() {
        // cfmstatus C, srctype 1 on 7003 and bizflow MALORDER together give erplogstatus C and
        // async status B, and ecp_order 601 stays unconfirmed.
        put("pur_order", 7001, "cfmstatus", "C");
        put("pur_order", 7003, "srctype", "1");
        put("mal_param", 1, "bizflow", "MALORDER");
        event("pur_order.audit", "7001", "7003");
        assertEquals("C", row(0, "erplogstatus"));
        assertEquals("B", rec("mal_order", 9001).getString("asyncstatus"));
        assertEquals("0", confirmed());

        seed("mal_misc_events.json");
        // With api config 2 disabled and malversion false nothing is written back; turning
        // malversion on again makes the next event confirm 601.
        put("mal_apiconfig", 2, "enable", false);
        put("mal_param", 1, "malversion", false);
        event("pur_order.audit", "7001", "7002");
        assertEquals("", row(0, "erpbillnumber"));
        assertEquals("0", confirmed());

        put("mal_param", 1, "malversion", true);
        event("pur_order.audit", "7002");
        assertEquals("1", confirmed());
    }

    @Test
    void makeOrderEventComparesSameGoods() {
        Events.publishJson("mal_placeorder_makeorder", MAKE_ORDER);
        // Two compare records are made; the third row has no match, so its compareresult stays
        // empty.
        assertEquals(2, all("mal_compareprice").size());
        assertEquals(Arrays.asList("B", "C", ""), values(rec("mal_order", 9001).getDynamicObjectCollection("entryentity"), "compareresult"));
        // Finds the compare record through the id stored on 9001's first row; its second entry is
        // goods 504.
        assertEquals("504", values(rec("mal_compareprice", row(0, "compareid")).getDynamicObjectCollection("entryentity"), "goods").get(1));
    }

    @Test
    void makeOrderEventSkipsWithoutRuleOrSameGoods() {
        // Moving 505 to pool P3 leaves the second goods unmatched: one compare record, and the
        // second row stays empty.
        put("pmm_prodmanage", 505, "prodpool", "P3");
        Events.publishJson("mal_placeorder_makeorder", MAKE_ORDER);
        assertEquals(Arrays.asList("B", ""), Arrays.asList(row(0, "compareresult"), row(1, "compareresult")));
        assertEquals(1, all("mal_compareprice").size());

        seed("mal_misc_events.json");
        // With autocompare off no record is made, and a payload without opuserId makes none
        // either, so both are needed.
        put("pmm_goodssamerule", 3, "autocompare", false);
        Events.publishJson("mal_placeorder_makeorder", MAKE_ORDER);
        put("pmm_goodssamerule", 3, "autocompare", true);
        Events.publishJson("mal_placeorder_makeorder", MAKE_ORDER.replace("\"opuserId\":1,", ""));
        assertTrue(all("mal_compareprice").isEmpty());
        assertEquals("", row(0, "compareresult"));
    }
}
