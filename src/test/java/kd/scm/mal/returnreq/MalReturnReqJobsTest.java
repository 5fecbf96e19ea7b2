/*
 * Runs the return-request operations and the purchase-return audit event. It checks what they
 * write to the platforms' after-sale services (ecp_afterservice), the local service bills
 * (pbd_eafservicebill), the requested return quantities of mall and purchase orders, and statement
 * data. Each test starts from mal_returnreq.json, and qtys packs all the quantities into one
 * string that a single assertion can compare.
 */
package kd.scm.mal.returnreq;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.scm.mal.JobTestSupport;

class MalReturnReqJobsTest extends JobTestSupport {

    @BeforeEach
    void setUp() {
        seed("mal_returnreq.json");
    }

    private static DynamicObject row(String entity, Object id, String entry, int i) {
        return rec(entity, id).getDynamicObjectCollection(entry).get(i);
    }

    /** Requested-return qty of the mall order rows 7011, 7021, 7031 and the purchase order rows. */
    private static String qtys() {
        // Each group puts a mall order row's quantity directly before purchase row i's, so "22 11
        // 22 50" means 2 and 2, 1 and 1, 2 and 2, then a return amount of 50 on order 703. This
        // reads correctly only while every quantity is a single digit.
        StringBuilder s = new StringBuilder();
        for (int i = 0; i < 3; i++) {
            s.append(row("mal_order", 701 + i, "entryentity", 0).getBigDecimal("sumreturnreqqty").intValue())
                    .append(row("pur_order", 801, "materialentry", i).getBigDecimal("sumreturnreqqty").intValue()).append(' ');
        }
        return s.append(row("mal_order", 703, "entryentity", 0).getBigDecimal("returnamount").intValue()).toString();
    }

    private static String cfm(Object id) {
        return rec("mal_returnreq", id).getString("cfmstatus");
    }

    private static String step(Object id) {
        return rec("pbd_eafservicebill", id).getString("afsservicestep");
    }

    private static int stmQty(Object id) {
        return row("mal_statement_data", id, "entryentity", 0).getBigDecimal("qty").intValue();
    }

    @Test
    void auditSubmitsAfterSaleAndAddsReturnQty() {
        // 3 and 10 are two requests on the same row 7031: their quantities add up.
        OperationResult r = run("mal_returnreq", "audit", "1,2,3,10");
        assertTrue(r.isSuccess(), errors(r));
        List<DynamicObject> services = all("ecp_afterservice");
        // Three services are seeded, so audit adds two, for requests 1 and 2, at indexes 3 and 4.
        assertEquals(5, services.size());
        for (int id = 1; id <= 2; id++) {
            DynamicObject bill = row("mal_returnreq", id, "aftersaleentry", 0).getDynamicObject("afservicebill");
            DynamicObject s = services.get(2 + id);
            assertEquals(s.getString("number"), bill.getString("number"));
            assertEquals(s.getString("orderid"), bill.getString("orderid"));
            // Each new service bill starts at step 申请.
            assertEquals("申请", bill.getString("afsservicestep"));
        }
        DynamicObject jd = services.get(3);
        assertEquals("7100 JDSKU1 2", jd.getString("orderid") + " " + jd.getString("sku") + " " + jd.getBigDecimal("qty").intValue());
        assertEquals("7200", services.get(4).getString("orderid"));
        // Request 3 gets no after-sale row, though its quantity still counts.
        assertTrue(rec("mal_returnreq", 3).getDynamicObjectCollection("aftersaleentry").isEmpty());
        // Row 7031 goes from 2 to 5 because requests 3 and 10 together add 3. The other rows
        // double, and order 703's return amount rises from 50 to 125.
        assertEquals("44 22 55 125", qtys());
        assertEquals(0, row("mal_order", 701, "entryentity", 0).getBigDecimal("returnamount").signum());
    }

    @Test
    void auditRefusedByPlatformWritesNothing() {
        // Renumbering jd order 601 makes the platform refuse request 1, and request 2 is listed
        // first so that an accepted service comes before the refusal.
        put("pbd_jdorder", 601, "number", "7999");
        OperationResult r = run("mal_returnreq", "audit", "2,1");
        assertTrue(errors(r).contains("7999"), errors(r));
        // The platform keeps the service it accepted for 2; nothing is written locally.
        assertEquals(4, all("ecp_afterservice").size());
        assertEquals(3, all("pbd_eafservicebill").size());
        assertEquals("22 11 22 50", qtys());
        assertEquals("B", rec("mal_returnreq", 2).getString("billstatus"));
    }

    @Test
    void finishSetsFinished() {
        // Only request 4 moves to D; request 5 keeps G.
        assertTrue(run("mal_returnreq", "finish", 4).isSuccess());
        assertEquals("D", cfm(4));
        assertEquals("G", cfm(5));
    }

    @Test
    void updateScheduleRefreshesServiceAndStatement() {
        // Bill 901 reaches 完成, and statement 1101 changes from 5 to 4 and gets entry id 7011,
        // while 1102 is left as it was.
        assertTrue(run("mal_returnreq", "updateschedule", 4).isSuccess());
        assertEquals("完成", step(901));
        assertEquals("0", rec("pbd_eafservicebill", 901).getString("cancelstatus"));
        assertEquals(4, stmQty(1101));
        assertEquals(7011L, row("mal_statement_data", 1101, "entryentity", 0).getLong("entryid"));
        assertEquals(0L, row("mal_statement_data", 1102, "entryentity", 0).getLong("entryid"));
    }

    @Test
    void updateStatementDataUpdatesRowsOfItsOrders() {
        // Request 6 writes entry 7021 and a tax amount of 60 onto statement 1102 and leaves 1101
        // as it was.
        assertTrue(run("mal_returnreq", "updatestatementdata", 6).isSuccess());
        DynamicObject r = row("mal_statement_data", 1102, "entryentity", 0);
        assertEquals("7021 60", r.getString("entryid") + " " + r.getBigDecimal("taxamount").intValue());
        assertEquals(5, stmQty(1101));
        assertEquals(0L, row("mal_statement_data", 1101, "entryentity", 0).getLong("entryid"));
    }

    @Test
    void finishedRequestsSkipScheduleButNotStatementUpdate() {
        // A finished request skips the schedule refresh but still updates its statement.
        put("mal_returnreq", 4, "cfmstatus", "D");
        assertTrue(run("mal_returnreq", "updateschedule", 4).isSuccess());
        assertEquals("申请", step(901));
        assertEquals(5, stmQty(1101));
        assertTrue(run("mal_returnreq", "updatestatementdata", 4).isSuccess());
        assertEquals(4, stmQty(1101));
    }

    @Test
    void cancelCancelsServicesAndWritesBackOnce() {
        // Bill 903 of request 9 stays at 申请. The quantities fall from 2 to 1, 1 to 0 and 50 to 25,
        // and all three requests move to E.
        OperationResult r = run("mal_returnreq", "cancel", "5,6,9");
        assertTrue(r.isSuccess(), errors(r));
        assertEquals("[完成, 取消, 取消]", values(all("ecp_afterservice"), "step").toString());
        assertEquals("取消 0", step(902) + " " + rec("pbd_eafservicebill", 902).getString("cancelstatus"));
        assertEquals("申请", step(903));
        assertEquals("11 00 11 25", qtys());
        assertEquals("EEE", cfm(5) + cfm(6) + cfm(9));
    }

    @Test
    void cancelRefusals() {
        // Request 7 is already cancelled and 8 is finished; the messages come in id order and no
        // id succeeds.
        OperationResult r = run("mal_returnreq", "cancel", "7,8");
        assertEquals("售后申请已取消，不能重复取消。 | 售后申请已完成，不能取消。", errors(r));
        assertTrue(r.getSuccessPkIds().isEmpty());
        // JD: a service the platform cannot cancel (5001 is finished) fails the whole batch
        r = run("mal_returnreq", "cancel", "5,4");
        assertEquals("取消售后申请失败，请联系管理员。", errors(r));
        // The platform keeps 5's service 5002 cancelled; the local service bill 902 is rolled back.
        assertEquals("取消", all("ecp_afterservice").get(1).getString("step"));
        assertEquals("申请", step(902));
        assertEquals("GB", cfm(5) + cfm(4));
        // other platforms: the platform refuses the first service
        put("ecp_afterservice", 623, "step", "完成");
        r = run("mal_returnreq", "cancel", 6);
        assertTrue(errors(r).contains("5003"), errors(r));
        assertEquals("B", cfm(6));
        assertEquals("22 11 22 50", qtys());
    }

    @Test
    void purReturnAuditFinishesConfirmedRequestsOfItsRows() {
        // Only requests 4 and 5 move to D; 1 stays A and 6 stays B.
        event("pur_return.audit", "1201");
        assertEquals("ADDB", cfm(1) + cfm(4) + cfm(5) + cfm(6));
    }
}
