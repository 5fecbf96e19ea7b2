/*
 * Exercises the mall order cancel operation and the mal_order.cancel event against
 * mal_order_cancel.json, checking order and row status, stock, plan quantities, purchase orders
 * and platform order states afterwards. Tests call seed() again mid-test to reload the fixture, so
 * a second scenario never sees the first one's writes. Status is compared as one compact string
 * built from the header billstatus and each entry's entrystatus.
 */
package kd.scm.mal.cancel;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.host.Store;
import kd.scm.mal.JobTestSupport;

class MalOrderCancelTest extends JobTestSupport {
    /**
     * SEL and JD_SEL are option variables that name a single entry id; without them the cancel
     * covers the whole order.
     */
    private static final String ORDER = "mal_order", SEL = "entryIds=[\"91021\"]", JD_SEL = "entryIds=[\"91031\"]";

    @BeforeEach
    void seed() {
        seed("mal_order_cancel.json");
    }

    /**
     * Joins one field of an entry collection with commas, e.g. two rows with rowterminate true and
     * false read "true,false".
     */
    private static String rows(String entity, Object id, String entry, String field) {
        return String.join(",", values(rec(entity, id).getDynamicObjectCollection(entry), field));
    }

    private static String status(Object order) {
        // Builds header:rows, so an order at Z with two entries at F reads "Z:F,F".
        return rec(ORDER, order).getString("billstatus") + ":" + rows(ORDER, order, "entryentity", "entrystatus");
    }

    private static String str(String entity, Object id, String field) {
        return rec(entity, id).getString(field);
    }

    private static String plan() {
        // Always reads mal_plan 1, so the string lists joinqty per plan row in order.
        return rows("mal_plan", 1, "entryentity", "joinqty");
    }

    private static OperationResult ok(OperationResult r) {
        // The joined error text is the assertion message, so a failing cancel shows its reasons.
        assertTrue(r.isSuccess(), errors(r));
        return r;
    }

    @Test
    void cancelsSubmittedSelfOrder() {
        ok(run(ORDER, "cancel", 9101));
        assertEquals("Z:F,F", status(9101));
        assertEquals("0", str("pmm_prodmanage", 500, "lockqty"));
        assertEquals("100", str("pmm_prodmanage", 500, "inventoryqty"));
        assertEquals("3,5,5,5", plan());

        // seed() is the @BeforeEach method, reloading the fixture so 9101 is uncancelled again
        // before the two ids are cancelled in one batch.
        seed();
        ok(run(ORDER, "cancel", "9101,9102"));
        assertEquals("Z:F,F", status(9101));
        assertEquals("Z:F,F,F", status(9102));
    }

    @Test
    void terminatesLinkedPmRowsOnlyWithCqConfig() {
        // With mal_apiconfig 1 as seeded the event leaves rowterminate false; only after enable is
        // set does the same event terminate the first row of 901 and the row of 902, while 903
        // stays untouched.
        event("mal_order.cancel", "9107");
        assertEquals("false,false", rows("pm_purorderbill", 901, "billentry", "rowterminate"));
        put("mal_apiconfig", 1, "enable", true);
        event("mal_order.cancel", "9107");
        assertEquals("true,false", rows("pm_purorderbill", 901, "billentry", "rowterminate"));
        assertEquals("true", rows("pm_purorderbill", 902, "billentry", "rowterminate"));
        assertEquals("false", rows("pm_purorderbill", 903, "billentry", "rowterminate"));
    }

    @Test
    void auditedSelfOrderPartialCancelTakesMergedPackage() {
        // Only entry 91021 is named, so the order stays C with its third row still A; inventoryqty
        // rises to 103 and the second plan row drops from 5 to 4.
        ok(run(ORDER, "cancel", 9102, SEL));
        assertEquals("C:F,F,A", status(9102));
        assertEquals("Z,Z,A", rows(ORDER, 9102, "entryentity", "erpbillstatus"));
        assertEquals("D", str("pur_order", 701, "billstatus"));
        assertEquals("C", str("pur_order", 702, "billstatus"));
        assertEquals("103", str("pmm_prodmanage", 500, "inventoryqty"));
        assertEquals("5,4,5,5", plan());
        assertEquals("abandoned", str("wf_processinstance", 31, "state"));

        seed();
        // The first entry's erpbillstatus is set to C before the second run; afterwards that row
        // keeps C and pur_order 701 ends at B rather than D.
        DynamicObject order = rec(ORDER, 9102);
        order.getDynamicObjectCollection("entryentity").get(0).set("erpbillstatus", "C");
        Store.put(order);
        ok(run(ORDER, "cancel", 9102, SEL));
        assertEquals("C:F,A,A", status(9102));
        assertEquals("C,A,A", rows(ORDER, 9102, "entryentity", "erpbillstatus"));
        assertEquals("B", str("pur_order", 701, "billstatus"));
    }

    @Test
    void auditedSelfOrderWholeCancelByDefaultByParamOrUnderXk() {
        // No entry selection cancels the whole order: status Z, inventory 107, and the third plan
        // row drops to 1.
        ok(run(ORDER, "cancel", 9102));
        assertEquals("Z:F,F,F", status(9102));
        assertEquals("D", str("pur_order", 702, "billstatus"));
        assertEquals("107", str("pmm_prodmanage", 500, "inventoryqty"));
        assertEquals("5,4,1,5", plan());

        seed();
        // With paramvalue N even the SEL run cancels all three rows, giving the same result as a
        // whole cancel.
        put("pur_updateparamconfig", 1, "paramvalue", "N");
        ok(run(ORDER, "cancel", 9102, SEL));
        assertEquals("Z:F,F,F", status(9102));

        seed();
        // Enabling mal_apiconfig 2 also gives a whole cancel, but here pur_order 701 ends at B.
        put("mal_apiconfig", 2, "enable", true);
        ok(run(ORDER, "cancel", 9102));
        assertEquals("Z:F,F,F", status(9102));
        assertEquals("B", str("pur_order", 701, "billstatus"));
    }

    @Test
    void validatorRefusesProcessedOrGeneratingPurchaseOrder() {
        // cfmstatus B on pur_order 702 is what makes the checks refuse 9102.
        put("pur_order", 702, "cfmstatus", "B");
        // An order refused first in the batch leaves the next order's checks in force.
        String errors = errors(run(ORDER, "cancel", "9104,9102"));
        // Both orders' messages must appear in the joined text, and neither order's status
        // changes.
        assertTrue(errors.contains("正在生成") && errors.contains("PO-2已被处理"), errors);
        assertEquals("C:A,A,A", status(9102));
        assertEquals("C:A", status(9104));
        // A non-self order first in the batch leaves the self order's checks in force.
        errors = errors(run(ORDER, "cancel", "9105,9102"));
        assertTrue(errors.contains("PO-2已被处理"), errors);
        assertEquals("C:A,A,A", status(9102));
        // A cancel limited to entry 91021 still succeeds while pur_order 702 keeps cfmstatus B.
        ok(run(ORDER, "cancel", 9102, SEL));

        // Setting consume on bos_log_asyncop 2 lifts the refusal of 9104, which then cancels to
        // Z:F.
        put("bos_log_asyncop", 2, "consume", true);
        ok(run(ORDER, "cancel", 9104));
        assertEquals("Z:F", status(9104));
    }

    @Test
    void jdCancelsWholePlatformOrdersAndMarksOnlyCancelledRows() {
        // Only entry 91031 is selected, yet ecp_order 2 goes to 0 as a whole; only pbd_jdorder 802
        // is marked 0 while 801 and 803 stay 1.
        OperationResult r = ok(run(ORDER, "cancel", 9103, JD_SEL));
        assertEquals("C:F,F,A", status(9103));
        assertEquals("0", str("ecp_order", 2, "orderstate"));
        assertEquals("1", str("ecp_order", 3, "orderstate"));
        assertEquals("1", str("pbd_jdorder", 801, "jdorderstate"));
        assertEquals("0", str("pbd_jdorder", 802, "jdorderstate"));
        assertEquals("1", str("pbd_jdorder", 803, "jdorderstate"));
        // The platform result comes back as JSON text in custom data under
        // malCancelEcOrdersAllResult; successNum 1 means one platform order was cancelled.
        assertTrue(r.getCustomData().get("malCancelEcOrdersAllResult").contains("\"successNum\":1"));
        assertEquals("5,5,5,4", plan());

        seed();
        // With ecp_order 3 already at 0 the whole cancel still ends at C:F,F,A, and the result
        // text names JD102.
        put("ecp_order", 3, "orderstate", "0");
        r = ok(run(ORDER, "cancel", 9103));
        assertEquals("C:F,F,A", status(9103));
        assertTrue(r.getCustomData().get("malCancelEcOrdersAllResult").contains("JD102"));

        seed();
        // From a clean seed the whole cancel reaches Z:F,F,F and pbd_jdorder 801 is marked 0.
        ok(run(ORDER, "cancel", 9103));
        assertEquals("Z:F,F,F", status(9103));
        assertEquals("0", str("pbd_jdorder", 801, "jdorderstate"));
    }

    @Test
    void jdTotalFailureStopsLocalCancelAndIsmsgSkipsPlatform() {
        // With ecp_order 2 already at 0 the platform cancel fails entirely, so the local cancel
        // stops and the order stays C:A,A,A.
        put("ecp_order", 2, "orderstate", "0");
        assertTrue(errors(run(ORDER, "cancel", 9103, JD_SEL)).contains("订单JD101已取消"));
        assertEquals("C:A,A,A", status(9103));
        // With opSource=mal_order the same failure is reported only in custom data as successNum
        // 0, the operation succeeds, and status and plan stay untouched.
        OperationResult r = ok(run(ORDER, "cancel", 9103, JD_SEL, "opSource=mal_order"));
        assertEquals("C:A,A,A", status(9103));
        assertTrue(r.getCustomData().get("malCancelEcOrdersAllResult").contains("\"successNum\":0"));
        assertEquals("5,5,5,5", plan());

        seed();
        // ismsg=1 cancels locally to Z:F,F,F while ecp_order 3 keeps orderstate 1.
        ok(run(ORDER, "cancel", 9103, "ismsg=1"));
        assertEquals("Z:F,F,F", status(9103));
        assertEquals("1", str("ecp_order", 3, "orderstate"));
    }

    @Test
    void otherPlatformCancelsOnPlatformOrReportsItsRefusal() {
        // 9105 is on another platform; success sets both its ecp_order and pbd_order_xy rows to 0.
        ok(run(ORDER, "cancel", 9105));
        assertEquals("Z:F", status(9105));
        assertEquals("0", str("ecp_order", 5, "orderstate"));
        assertEquals("0", str("pbd_order_xy", 811, "orderstate"));

        seed();
        // A platform order already at 0 makes the cancel fail with the platform's refusal text and
        // leaves 9105 at B:A.
        put("ecp_order", 5, "orderstate", "0");
        assertTrue(errors(run(ORDER, "cancel", 9105)).contains("西域取消订单失败，订单XY1已取消"));
        assertEquals("B:A", status(9105));

        seed();
        // With billstatus C the cancel succeeds, sets pur_order 705 to D and leaves ecp_order 5 at
        // 1.
        put(ORDER, 9105, "billstatus", "C");
        ok(run(ORDER, "cancel", 9105));
        assertEquals("D", str("pur_order", 705, "billstatus"));
        assertEquals("1", str("ecp_order", 5, "orderstate"));
    }

    @Test
    void oldVersionSendsJdCancelRequestAndReadsItsAnswer() {
        // malversion false selects the old flow, which records the platform's answer in
        // jdorderstatus.
        put("mal_param", 1, "malversion", false);
        ok(run(ORDER, "cancel", 9106));
        assertEquals("cancel", str(ORDER, 9106, "jdorderstatus"));
        assertEquals("0", str("ecp_order", 4, "orderstate"));
        assertEquals("0", str("pbd_jdorder", 804, "jdorderstate"));

        // A second cancel of the already cancelled order, now set to C, fails with the
        // cancel-failure message.
        put(ORDER, 9106, "billstatus", "C");
        assertTrue(errors(run(ORDER, "cancel", 9106)).contains("取消订单失败"));

        seed();
        put("mal_param", 1, "malversion", false);
        // With ecp_order 4 already at 0 the local cancel still completes, but jdorderstatus is not
        // set to cancel.
        put("ecp_order", 4, "orderstate", "0");
        ok(run(ORDER, "cancel", 9106));
        assertEquals("Z:F", status(9106));
        assertFalse("cancel".equals(str(ORDER, 9106, "jdorderstatus")));
    }
}
