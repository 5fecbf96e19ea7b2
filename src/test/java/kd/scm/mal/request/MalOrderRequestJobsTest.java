/*
 * Runs operations on the mall order request 2001 and checks what they write. Save fills in the
 * status and the number. Submit checks the goods rows, pushes one mall order per platform and
 * raises the joined quantity of plan 800. Unsubmit and audit act on the linked orders, and
 * recalchange reprices the rows. In the seed, rows 0 and 1 end up on the self order and row 2 on
 * the jd order, and the error text of a run joins its messages with " | ".
 */
package kd.scm.mal.request;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.host.Store;
import kd.scm.mal.JobTestSupport;

class MalOrderRequestJobsTest extends JobTestSupport {
    private static final String REQ = "mal_orderrequest";

    @BeforeEach
    void setUp() {
        // Loaded before every test so each one starts from the same records; tests reload it again
        // when a later step needs a fresh start.
        seed("mal_orderrequest.json");
    }

    private static List<DynamicObject> rows() {
        return rec(REQ, 2001).getDynamicObjectCollection("entryentity");
    }

    /**
     * The index is 0-based, and the request is written back with Store.put so that the next run
     * sees the change.
     */
    private static void putRow(int index, String field, Object value) {
        DynamicObject req = rec(REQ, 2001);
        req.getDynamicObjectCollection("entryentity").get(index).set(field, value);
        Store.put(req);
    }

    /**
     * stripTrailingZeros makes a stored 4.00 compare as "4". Plan row 0 holds a joined quantity of
     * 2, and row 0 of the request adds its quantity of 2 on submit.
     */
    private static String planJoinQty() {
        return rec("mal_plan", 800).getDynamicObjectCollection("entryentity").get(0).getBigDecimal("joinqty").stripTrailingZeros().toPlainString();
    }

    @Test
    void save() {
        // Blanks both fields so save must fill them: status A and a number made of the upper-cased
        // entity key and the id. The empty note of the first row stays empty.
        put(REQ, 2001, "billstatus", "", "billno", "");
        assertTrue(run(REQ, "save", 2001).isSuccess());
        assertEquals("A", rec(REQ, 2001).getString("billstatus"));
        assertEquals("MAL_ORDERREQUEST-2001", rec(REQ, 2001).getString("billno"));
        assertEquals(Arrays.asList("", "self note", "jd note"), values(rows(), "note"));
    }

    @Test
    void submitPushesOrdersAndLinksThem() {
        // Submit succeeds but still reports warnings, namely the jd price change from 19 to 20 and
        // Ink's monitor threshold (10 allowed, 12 actual).
        OperationResult result = run(REQ, "submit", 2001);
        assertTrue(result.isSuccess(), errors(result));
        assertTrue(errors(result).contains("商品J600的价格发生了变动，变动前“19”，变动后“20”。"));
        assertTrue(errors(result).contains("部分商品超出了企业规定的监控阈值，请谨慎操作。Ink（阈值10，实际12）。"));
        assertEquals("B", rec(REQ, 2001).getString("billstatus"));
        assertEquals(Arrays.asList("41", "41", "41"), values(rows(), "invoicetype_id"));
        // The empty note of the first self row is filled with the self note.
        assertEquals(Arrays.asList("self note", "self note", "jd note"), values(rows(), "note"));
        List<DynamicObject> orders = all("mal_order");
        assertEquals(Arrays.asList("self", "jd"), values(orders, "platform"));
        assertEquals(Arrays.asList("B", "B"), values(orders, "billstatus"));
        assertEquals(Arrays.asList("self note", "jd note"), values(orders, "note"));
        // One order per platform, self first, and only the jd order has an invoice type, "1".
        assertEquals(Arrays.asList("", "1"), values(orders, "invtype"));
        List<DynamicObject> selfRows = orders.get(0).getDynamicObjectCollection("entryentity");
        // The first self row keeps its purchase-apply source entry 7001, while the second row is
        // sourced from the request itself.
        assertEquals(Arrays.asList("pm_purapplybill", "mal_orderrequest"), values(selfRows, "erpsourcebilltype"));
        assertEquals(Arrays.asList("7001", "20012"), values(selfRows, "erpsourceentryid"));
        String selfId = orders.get(0).getString("id");
        String jdId = orders.get(1).getString("id");
        assertEquals(Arrays.asList(selfId, selfId, jdId), values(rows(), "malorderid"));
        // The seeded 2 plus row 0's quantity of 2 gives 4.
        assertEquals("4", planJoinQty());
    }

    @Test
    void submitCancelsOnEmptyGoodsOrMissingInvoiceType() {
        // Request 2002 has no goods and 2003 has a jd row without an invoice type; each is refused
        // with a single message.
        assertEquals("商品清单不能为空。", errors(run(REQ, "submit", 2002)));
        assertEquals("请填写京东商品清单的“发票类型”。", errors(run(REQ, "submit", 2003)));
        // Clearing the supplier does not change the outcome, so the invoice-type check does not
        // rest on the supplier.
        DynamicObject noSupplier = rec(REQ, 2003);
        noSupplier.getDynamicObjectCollection("entryentity").get(0).set("supplier", null);
        Store.put(noSupplier);
        assertEquals("请填写京东商品清单的“发票类型”。", errors(run(REQ, "submit", 2003)));
        // A jd row without an invoice type cancels the whole submit: no order is written and the
        // status stays A.
        putRow(2, "invoicetype", null);
        assertTrue(errors(run(REQ, "submit", 2001)).endsWith("| 请填写京东商品清单的“发票类型”。"));
        assertTrue(all("mal_order").isEmpty());
        assertEquals("A", rec(REQ, 2001).getString("billstatus"));
        // A self row without an invoice type does not block submit.
        seed("mal_orderrequest.json");
        putRow(1, "invoicetype", null);
        assertTrue(run(REQ, "submit", 2001).isSuccess());
    }

    @Test
    void submitValidators() {
        // Disabling monitor log 71 turns the threshold warning into a refusal, while
        // IGNORE_MONITOR drops even the warning.
        put("mal_goodsmonitorlog", 71, "disable", true);
        OperationResult result = run(REQ, "submit", 2001);
        assertFalse(result.isSuccess());
        assertTrue(errors(result).contains("部分商品超出了企业规定的监控阈值，禁止下单，请重新选择。Ink（阈值10，实际12）。"));
        result = run(REQ, "submit", 2001, "IGNORE_MONITOR=true");
        assertTrue(result.isSuccess(), errors(result));
        assertFalse(errors(result).contains("监控阈值"));

        seed("mal_orderrequest.json");
        // Quantity 9 on row 0 is over its maximum, and VALIDATE_REPAIRE_QTY maps the row's key to
        // the allowed 8.
        putRow(0, "qty", 9);
        result = run(REQ, "submit", 2001);
        assertTrue(errors(result).contains("存在部分商品的下单数量超出最大申请数量。"));
        assertEquals("{\"MAX_PURCHASE_PREFIX-8001\":\"8\"}", result.getCustomData().get("VALIDATE_REPAIRE_QTY"));
        // A joined quantity of 10 leaves a maximum of 0.
        DynamicObject plan = rec("mal_plan", 800);
        plan.getDynamicObjectCollection("entryentity").get(0).set("joinqty", 10);
        Store.put(plan);
        assertTrue(errors(run(REQ, "submit", 2001)).contains("商品“Pen”的最大可申请数量为0，请重新选择商品。"));

        seed("mal_orderrequest.json");
        putRow(0, "qty", 9);
        putRow(2, "srcbilltype", "pm_purapplybill");
        putRow(2, "srcentryid", "7002");
        assertTrue(errors(run(REQ, "submit", 2001)).contains("存在部分商品的下单数量超出最大申请数量。"));

        seed("mal_orderrequest.json");
        put("mal_address", 7, "address", null);
        assertTrue(errors(run(REQ, "submit", 2001)).contains("商品J600的价格发生了变动"));

        seed("mal_orderrequest.json");
        // Quantity 3 of G501 is below the minimum order of 4 and above the stock of 2; both are
        // reported in one run.
        put("pmm_prodmanage", 501, "inventoryqty", 2, "minorderqty", 4);
        result = run(REQ, "submit", 2001);
        assertTrue(errors(result).contains("商品G501的下单数量3小于起订量4。"), errors(result));
        assertTrue(errors(result).contains("商品G501库存不足，下单数量3，可用库存2。"), errors(result));
        assertTrue(all("mal_order").isEmpty());
    }

    @Test
    void submitFailsWhenAnOrderSubmitFails() {
        // Quantity 0 on the second row fails the pushed order, and the request is rolled back: no
        // orders, status A and a joined quantity of 2.
        putRow(1, "qty", 0);
        OperationResult result = run(REQ, "submit", 2001);
        assertFalse(result.isSuccess());
        assertTrue(errors(result).endsWith("第2行商品为空或数量不大于0。"), errors(result));
        assertTrue(all("mal_order").isEmpty());
        assertEquals("A", rec(REQ, 2001).getString("billstatus"));
        assertEquals("2", planJoinQty());
    }

    @Test
    void unsubmitDeletesLinkedOrders() {
        run(REQ, "submit", 2001);
        String jdId = rows().get(2).getString("malorderid");
        // Only the jd order id is passed, yet both linked orders are deleted.
        OperationResult result = run(REQ, "unsubmit", 2001, "ismsg=true", "malOrderIds=[" + jdId + "]");
        assertTrue(result.isSuccess(), errors(result));
        assertEquals("A", rec(REQ, 2001).getString("billstatus"));
        assertTrue(all("mal_order").isEmpty());
        assertEquals("2", planJoinQty());
    }

    @Test
    void auditAuditsSubmittedLinkedOrders() {
        run(REQ, "submit", 2001);
        String selfId = rows().get(0).getString("malorderid");
        // With the self order back at A, audit turns only the still-submitted jd order to C.
        put("mal_order", selfId, "billstatus", "A");
        assertTrue(run(REQ, "audit", 2001).isSuccess());
        assertEquals("C", rec(REQ, 2001).getString("billstatus"));
        assertEquals(Arrays.asList("A", "C"), values(all("mal_order"), "billstatus"));
    }

    @Test
    void recalchange() {
        assertTrue(run(REQ, "recalchange", 2001).isSuccess());
        // Row 2 takes the new price 21 and keeps 19 as its old price.
        put("ecp_goods", 61, "taxprice", 21);
        assertTrue(run(REQ, "recalchange", 2001).isSuccess());
        List<DynamicObject> rows = rows();
        assertEquals("21", rows.get(2).getBigDecimal("goodsprice").stripTrailingZeros().toPlainString());
        assertEquals("19", rows.get(2).getBigDecimal("oldgoodsprice").stripTrailingZeros().toPlainString());
        // Subtotals are per platform: the self rows give 22.6 + 15 = 37.6 and the jd row gives 21,
        // so the header sums 37.6 + 21 = 58.6.
        assertEquals(Arrays.asList("22.6", "15", "21"), plain(values(rows, "goodsamount")));
        assertEquals(Arrays.asList("2", "5", "1"), plain(values(rows, "sumqty")));
        assertEquals(Arrays.asList("37.6", "37.6", "21"), plain(values(rows, "subtotalamount")));
        assertEquals(Arrays.asList("0", "0", "0"), plain(values(rows, "freight")));
        assertEquals(Arrays.asList("13", "13", "13"), values(rows, "taxrateid_id"));
        assertEquals("58.6", rec(REQ, 2001).getBigDecimal("sumamount").stripTrailingZeros().toPlainString());
    }

    /**
     * Rewrites the list in place, so "22.60" compares as "22.6".
     */
    private static List<String> plain(List<String> numbers) {
        numbers.replaceAll(n -> new java.math.BigDecimal(n).stripTrailingZeros().toPlainString());
        return numbers;
    }
}
