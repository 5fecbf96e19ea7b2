/*
 * Runs operations on statement data and statement rules, plus two invoice events. It checks the
 * purchase checks, platform orders, scheduled jobs and plans that each one writes. Confirm pushes
 * checks, update_data and updateinvoice refetch platform state, enable and disable manage one job
 * and plan per rule, and fetchdata depends on mal_param. Every test starts from
 * mal_statement.json.
 */
package kd.scm.mal.statement;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.GregorianCalendar;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.scm.mal.JobTestSupport;

class StatementJobsTest extends JobTestSupport {
    private static final String SD = "mal_statement_data", RULE = "mal_statement_rule";

    @BeforeEach
    void setUp() {
        seed("mal_statement.json");
    }

    private static String str(String entity, Object id, String field) {
        return rec(entity, id).getString(field);
    }

    private static String rowQty(Object statementId) {
        return rec(SD, statementId).getDynamicObjectCollection("entryentity").get(0).getBigDecimal("qty").stripTrailingZeros().toPlainString();
    }

    @Test
    void confirmPushesSubmittedChecks() {
        // Gives one submitted check per statement, and the message lists the new bill numbers
        // joined with 、.
        OperationResult r = run(SD, "confirm", "301,303");
        List<DynamicObject> checks = all("pur_check");
        assertEquals(Arrays.asList("MSD-J1", "MSD-MO-1"), values(checks, "statementno"));
        assertEquals(Arrays.asList("B", "B"), values(checks, "billstatus"));
        assertEquals("确认对账成功。（对账单号：" + String.join("、", values(checks, "billno")) + "）", r.getMessage());
    }

    @Test
    void confirmRefusesDifferencesAndIssuedInvoices() {
        // With a difference on 302 and status C on 301, three refusals come back joined by " | "
        // and only the check for MSD-J1 is written.
        put(SD, 302, "checkresult", "B");
        put(SD, 301, "checkstatus", "C");
        OperationResult r = run(SD, "confirm", "301,302,304,305");
        assertEquals("仅当该电商子订单下所有对账结果为无差异时，才能生成对账开票。 | 对账结果为无差异时，才能生成对账开票。"
                + " | 已生成开票单，不支持此操作。", errors(r));
        assertEquals(Arrays.asList("MSD-J1"), values(all("pur_check"), "statementno"));
    }

    @Test
    void confirmTakesPlatformRowsByOrderIdAndPlatform() {
        // Only 301 is confirmed, yet two checks come out, because rows are taken along by order id
        // and platform.
        put(SD, 304, "platform", "jd", "ecorderid", "J1", "checkresult", "A");
        put(SD, 305, "platform", "zkh", "ecorderid", "J1");
        run(SD, "confirm", "301");
        assertEquals(Arrays.asList("MSD-J1", "MSD-X"), values(all("pur_check"), "statementno"));
    }

    @Test
    void updateDataRefetchesStatements() {
        // Setting 303's result to B lets the refetch be seen restoring A.
        put(SD, 303, "checkresult", "B");
        // 302 has no ecorderid: it is refetched by its localecorderid K1 and refreshed, not duplicated.
        put(SD, 302, "ecorderid", "");
        run(SD, "update_data", "301,302,303");
        assertEquals("B", str(SD, 301, "checkresult"));
        assertEquals("6", rec(SD, 301).getDynamicObjectCollection("entryentity").get(0).getBigDecimal("taxprice").toPlainString());
        assertEquals("4", rowQty(302));
        assertEquals("A", str(SD, 303, "checkresult"));
        // The record count stays at 5, so the refetch adds no statement.
        assertEquals(5, all(SD).size());
    }

    @Test
    void zkhLookBackFollowsRule() {
        // GregorianCalendar months count from 0. The seeded rule gives quantity 3, and switching
        // rule 401 to ByWeeks gives 4.
        put(SD, 302, "createtime", new GregorianCalendar(2024, 2, 12).getTime());
        run(SD, "update_data", "302");
        assertEquals("3", rowQty(302));
        put(RULE, 401, "repeatmode", "ByWeeks");
        run(SD, "update_data", "302");
        assertEquals("4", rowQty(302));
    }

    @Test
    void updateInvoiceTakesPlatformOrderState() {
        // Jd order 701 gets the result issued; statement 301 gets status 2 and 302 gets status 1
        // with the result applied.
        run(SD, "updateinvoice", "301,302");
        assertEquals("issued", str("pbd_jdorder", 701, "invoiceresult"));
        assertEquals(Arrays.asList("2", "issued", "1", "applied"), Arrays.asList(str(SD, 301, "invoicestatus"),
                str(SD, 301, "invoiceresult"), str(SD, 302, "invoicestatus"), str(SD, 302, "invoiceresult")));
    }

    @Test
    void updateInvoiceFallsBackToLocalOrderId() {
        // Without an ecorderid, 301 is still matched through its local order id, while 305 keeps
        // an empty status.
        put(SD, 301, "ecorderid", "");
        run(SD, "updateinvoice", "301,305");
        assertEquals("2", str(SD, 301, "invoicestatus"));
        assertTrue(str(SD, 305, "invoicestatus").isEmpty());
    }

    @Test
    void enableCreatesTaskJobAndPlan() {
        // Rule 401 gets an enabled job, mal_R1, on task definition 71 and a ByDays plan with
        // period 3, and only one task definition exists; 402 gets no job.
        run(RULE, "enable", "401,402");
        String job = str(RULE, 401, "job_define"), plan = str(RULE, 401, "job_schedule");
        assertEquals(Arrays.asList("1", "71", "mal_R1"), Arrays.asList(str("sch_job", job, "enable"),
                str("sch_job", job, "taskdefineid"), str("sch_job", job, "number")));
        assertEquals(Arrays.asList("1", job, "ByDays", "3"), Arrays.asList(str("sch_schedule", plan, "enable"),
                str("sch_schedule", plan, "jobid"), str("sch_schedule", plan, "repeatmode"), str("sch_schedule", plan, "period")));
        assertEquals(Arrays.asList("71"), values(all("sch_taskdefine"), "id"));
        assertNull(rec(RULE, 402).get("job_define"));
    }

    @Test
    void enableKeepsTheRulesJobId() {
        // Rule 403's existing job 73 is kept, and its task definition is R3_task.
        run(RULE, "enable", "403");
        assertEquals(Arrays.asList("73"), values(all("sch_job"), "id"));
        assertEquals("R3_task", str("sch_taskdefine", str("sch_job", 73, "taskdefineid"), "number"));
    }

    @Test
    void disableDeletesPlanAndJob() {
        run(RULE, "disable", "403");
        assertEquals(0, all("sch_job").size() + all("sch_schedule").size());
        assertEquals(Arrays.asList("0", null, null), Arrays.asList(str(RULE, 403, "enable"),
                str(RULE, 403, "job_define"), str(RULE, 403, "job_schedule")));
    }

    @Test
    void unauditRunsDisable() {
        // Unaudit returns the rule to A and removes the job and plan as disable does.
        run(RULE, "unaudit", "403");
        assertEquals(0, all("sch_job").size() + all("sch_schedule").size());
        assertEquals(Arrays.asList("A", "0", null), Arrays.asList(str(RULE, 403, "billstatus"),
                str(RULE, 403, "enable"), str(RULE, 403, "job_define")));
    }

    @Test
    void fetchDataNeedsUnifiedStatementForSelf() {
        // Rule 402 is refused while unified statements are off, and 401 still succeeds.
        OperationResult r = run(RULE, "fetchdata", "401,402");
        assertEquals("系统参数电商对账和自建对账入口统一未开启。", errors(r));
        assertEquals(Arrays.asList(401L), r.getSuccessPkIds());
        put("mal_param", 1, "unifiedstatement", true);
        assertEquals("", errors(run(RULE, "fetchdata", "402")));
    }

    @Test
    void invoiceEventCopiesInvoiceOntoOrdersAndStatements() {
        // The invoice fields of 601 are copied onto jd order 701, and statement 301 gets status 2.
        event("pur_invoice.updateinvoicestate", "601");
        assertEquals(Arrays.asList("2", "R", "N01", "C01", "10", "1.3", "11.3", "2", "http://inv/1", "M1"),
                Arrays.asList("invoicestate invoiceresult invoiceid invoicecode invoiceamount invoicetax invoicetaxamount invoicetype invaddress markid"
                        .split(" ")).stream().map(f -> str("pbd_jdorder", 701, f)).collect(java.util.stream.Collectors.toList()));
        assertEquals("2", str(SD, 301, "invoicestatus"));
    }

    @Test
    void invoiceEventCutsResultAndMapsTypePerPlatform() {
        // A 300-character result is cut to 250, and the invoice type maps per platform: 2 for jd
        // and ZV for zkh.
        char[] text = new char[300];
        Arrays.fill(text, 'x');
        put("pur_invoice", 601, "ecinvoiceresult", new String(text));
        event("pur_invoice.updateinvoicestate", "601", "602");
        assertEquals(250, str("pbd_jdorder", 701, "invoiceresult").length());
        assertEquals(Arrays.asList("2", "ZV", "2"), Arrays.asList(str("pbd_jdorder", 701, "invoicetype"),
                str("pbd_order_zkh", 711, "invoicetype"), str(SD, 302, "invoicestatus")));
    }
}
