/*
 * Exercises mall order operations of the new flow against mal_order.json: save under a refused
 * licence, submit and unsubmit with their lock and plan quantities, audit and platform
 * confirmation, receipt confirmation, split, delete and push to pur_order. One test drives
 * MalOrderSaveOp directly to get past the licence check. MalOrderOldVersionTest imports the static
 * helpers MO, num and row. Quantities are compared as stripped plain strings, so 9.000 reads "9".
 */
package kd.scm.mal.order;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.host.Metadata;
import kd.bos.host.Store;
import kd.scm.mal.opplugin.MalOrderSaveOp;
import kd.scm.mal.JobTestSupport;

/** Mall order jobs of the new version (example/mal_order.json). */
class MalOrderJobsTest extends JobTestSupport {
    static final String MO = "mal_order";

    @BeforeEach
    void setUp() {
        seed("mal_order.json");
    }

    /**
     * Always reads entryentity, and an index past its end throws.
     */
    static DynamicObject row(String entity, Object id, int index) {
        return rec(entity, id).getDynamicObjectCollection("entryentity").get(index);
    }

    static String num(String entity, Object id, String field) {
        return rec(entity, id).getBigDecimal(field).stripTrailingZeros().toPlainString();
    }

    /**
     * Plan 60 is fixed, so the index only picks the plan row.
     */
    static String planJoinQty(int index) {
        return row("mal_plan", 60, index).getBigDecimal("joinqty").stripTrailingZeros().toPlainString();
    }

    static DynamicObject ecp(String orderId) {
        // Matches ecp_order on its orderid text; Optional.get throws NoSuchElementException when
        // no row matches.
        return all("ecp_order").stream().filter(o -> orderId.equals(o.getString("orderid"))).findFirst().get();
    }

    @Test
    void saveRunsEveryValidatorBehindTheRefusingLicence() {
        // Both ids are refused, yet every validator still reports, so the joined text holds the
        // licence message with a count of 2 and each goods message for G501.
        OperationResult result = run(MO, "save", "9001,9003");
        assertTrue(result.getSuccessPkIds().isEmpty());
        String errors = errors(result);
        assertTrue(errors.contains("商城应用未通过授权检查：应用 mal 未获得许可，2 张单据未通过。"), errors);
        assertTrue(errors.contains("商品已下架，不允许下单。商品编码：G501。"));
        assertTrue(errors.contains("商品在收货地址所在区域不可售。商品编码：G501。"));
        assertTrue(errors.contains("商品G501的下单数量3超过最大下单量2。"));
        assertTrue(errors.contains("商品G501已下架。"));
    }

    /** Begins behind the licence check: the save plug-in submits a JD order without a platform order. */
    @Test
    void saveSubmitsANewOrderToItsPlatformBehindTheLicence() {
        // Clearing ecorderid and jdorderid and setting paytype 4 makes the order look new to the
        // save plug-in.
        put(MO, 9002, "ecorderid", null, "jdorderid", "", "paytype", 4);
        DynamicObject order = rec(MO, 9002);
        MalOrderSaveOp op = new MalOrderSaveOp();
        // The plug-in needs initialize with entity metadata, options and a result before its
        // transaction hook can run.
        op.initialize(Metadata.entity(MO), OperateOption.create(), new OperationResult());
        op.beforeExecuteOperationTransaction(new BeforeOperationArgs("save",
                new ArrayList<>(Collections.singletonList(new ExtendedDataEntity(order, 0)))));
        // The plug-in stores the new pbd_jdorder id in ecorderid and its number in jdorderid, with
        // jdorderstatus confirm and orderstatus 1.
        DynamicObject parent = rec("pbd_jdorder", order.getLong("ecorderid_id"));
        assertEquals(Arrays.asList(order.getString("jdorderid"), "confirm", "1"),
                Arrays.asList(parent.getString("number"), order.getString("jdorderstatus"), order.getString("orderstatus")));
        DynamicObject entry = order.getDynamicObjectCollection("entryentity").get(0);
        // Entry 0 points at that parent with taxprice 11.3 and taxrate 13, and the ecp_order row
        // for the new number carries qty 2.
        assertEquals(Arrays.asList(parent.getString("id"), "11.3", "13"), Arrays.asList(entry.getString("order"),
                entry.getBigDecimal("taxprice").stripTrailingZeros().toPlainString(), entry.getBigDecimal("taxrate").stripTrailingZeros().toPlainString()));
        assertEquals("2", ecp(order.getString("jdorderid")).getDynamicObjectCollection("entryentity").get(0).getBigDecimal("qty").stripTrailingZeros().toPlainString());
    }

    @Test
    void submitLocksSelfGoodsAndJoinsPlanQty() {
        // Submit moves 9001 to B, sets lockqty 9, joins plan rows to 4 and 2, and leaves remainqty
        // 6 on the first plan row.
        assertTrue(run(MO, "submit", 9001).isSuccess());
        assertEquals("B", rec(MO, 9001).getString("billstatus"));
        assertEquals("9", num("pmm_prodmanage", 500, "lockqty"));
        assertEquals(Arrays.asList("4", "2"), Arrays.asList(planJoinQty(0), planJoinQty(1)));
        assertEquals("6", row("mal_plan", 60, 0).getBigDecimal("remainqty").stripTrailingZeros().toPlainString());
    }

    @Test
    void submitValidators() {
        // Org functions 02,05 and a null receipt refuse 9001, while 9004 is refused for not being
        // a draft; nothing is locked, so lockqty stays 2.
        put("bos_org", 100, "orgfunctions", "02,05");
        put(MO, 9001, "receipt", null);
        String errors = errors(run(MO, "submit", "9001,9004"));
        assertTrue(errors.contains("请填写收货地址。"), errors);
        assertTrue(errors.contains("只有暂存状态的订单才能提交。"));
        assertTrue(errors.contains("当前申请组织不是行政组织，请检查。"));
        assertEquals("2", num("pmm_prodmanage", 500, "lockqty"));

        seed("mal_order.json");
        // With settleorg 101 and bos_org_biz 6 delegating to 101 the submit passes; back at A with
        // no rcvorg, the order then gets both org messages, joined in order.
        put(MO, 9001, "settleorg", 101);
        put("bos_org_biz", 6, "toorg", 101);
        assertTrue(run(MO, "submit", 9001).isSuccess());
        put(MO, 9001, "billstatus", "A", "rcvorg", null);
        assertEquals("采购组织或库存组织未委托核算组织，请先维护委托关系。 | 核算公司与采购组织、收货组织的关系不一致，请修改核算公司。", errors(run(MO, "submit", 9001)));
    }

    @Test
    void unsubmitReleasesLockAndPlanQty() {
        // Unsubmit returns 9004 to A, frees lockqty to 0 and clears the second plan row's joined
        // qty.
        assertTrue(run(MO, "unsubmit", 9004).isSuccess());
        assertEquals("A", rec(MO, 9004).getString("billstatus"));
        assertEquals("0", num("pmm_prodmanage", 500, "lockqty"));
        assertEquals("0", planJoinQty(1));
    }

    @Test
    void auditConfirmsPlatformOrdersAndSelfInventory() {
        // 9005's platform refuses confirmation, so only 9002 and 9004 audit, and 9005 stays at B
        // with one message.
        OperationResult result = run(MO, "audit", "9002,9004,9005");
        assertEquals(Arrays.asList(9002L, 9004L), result.getSuccessPkIds());
        assertEquals("JD999订单确认失败。", errors(result));
        assertEquals("B", rec(MO, 9005).getString("billstatus"));
        assertEquals("C", rec(MO, 9002).getString("billstatus"));
        assertEquals("1", ecp("JD101").getString("submitstate"));
        // After audit 9002's first row points at child pbd_jdorder JD101, whose jdorderid is
        // JD100.
        DynamicObject child = rec("pbd_jdorder", row(MO, 9002, 0).getString("order_id"));
        assertEquals(Arrays.asList("JD101", "JD100"), Arrays.asList(child.getString("number"), child.getString("jdorderid")));
        assertEquals("C", rec(MO, 9004).getString("billstatus"));
        // 9004 is a self order: inventory drops to 98 and its lock is released to 0.
        assertEquals(Arrays.asList("98", "0"), Arrays.asList(num("pmm_prodmanage", 500, "inventoryqty"), num("pmm_prodmanage", 500, "lockqty")));
    }

    @Test
    void confirmEcOrderNeedsTheSwitchForPlatformOrders() {
        // With the switch on both succeed, JD100 is submitted, and the row is repointed at child
        // JD101.
        OperationResult result = run(MO, "confirmecorder", "9002,9004");
        assertEquals(Arrays.asList(9002L, 9004L), result.getSuccessPkIds());
        assertEquals("1", ecp("JD100").getString("submitstate"));
        assertEquals("JD101", rec("pbd_jdorder", row(MO, 9002, 0).getString("order_id")).getString("number"));

        seed("mal_order.json");
        // confirmorder 0 refuses only the platform order 9002; its ecp_order stays at 0 and the
        // row keeps order 700.
        put("mal_param", 1, "confirmorder", "0");
        result = run(MO, "confirmecorder", "9002,9004");
        assertEquals(Collections.singletonList(9004L), result.getSuccessPkIds());
        assertTrue(errors(result).contains("电商正式下单关闭时，不允许审核商城订单"));
        assertEquals("0", ecp("JD100").getString("submitstate"));
        assertEquals("700", row(MO, 9002, 0).getString("order_id"));

        seed("mal_order.json");
        // With platform other, 9005 passes the confirm too.
        put(MO, 9005, "platform", "other");
        assertEquals(Arrays.asList(9004L, 9005L), run(MO, "confirmecorder", "9004,9005").getSuccessPkIds());
    }

    @Test
    void ecConfirmRefreshesPlatformStatesThenConfirmsReceipt() {
        // Four orders on different platforms are refreshed and confirmed: each platform row moves
        // to state 2 and each ecp_order state to 1.
        assertTrue(run(MO, "ecconfirm", "9006,9007,9008,9009").isSuccess());
        assertEquals("2", rec("pbd_order_cg", 730).getString("orderstate"));
        assertEquals(Arrays.asList("2", "2"), Arrays.asList(rec("pbd_jdorder", 702).getString("jdstate"), rec("pbd_order_zkh", 720).getString("state")));
        assertEquals(Arrays.asList("2", "1"), Arrays.asList(rec("pbd_order_xy", 710).getString("state"), rec("pbd_order_xy", 710).getString("submitstate")));
        assertEquals(Arrays.asList("1", "1", "1"), Arrays.asList(ecp("JD200").getString("state"), ecp("JD201").getString("state"), ecp("XY300").getString("state")));
        assertEquals("1", ecp("ZKH500").getString("state"));

        seed("mal_order.json");
        // 9002 at C with JD100 unconfirmed gives one message prefixed with the bill number MO-2.
        put(MO, 9002, "billstatus", "C");
        assertEquals("MO-2：订单JD100未确认", errors(run(MO, "ecconfirm", "9002,9006")));
        // Raised after the operation's transaction: 9006 stays received at the platform and refreshed locally.
        assertEquals(Arrays.asList("1", "2"), Arrays.asList(ecp("JD200").getString("state"), rec("pbd_jdorder", 702).getString("jdstate")));
    }

    @Test
    void splitPointsRowsAtJdChildOrders() {
        // The operation reports doSplitOrder true in custom data, and the row now points at child
        // JD101 with state 1.
        OperationResult result = run(MO, "splitecorder", "9002,9004");
        assertEquals("true", result.getCustomData().get("doSplitOrder"));
        DynamicObject child = rec("pbd_jdorder", row(MO, 9002, 0).getString("order_id"));
        assertEquals(Arrays.asList("JD101", "JD100", "1"), Arrays.asList(child.getString("number"), child.getString("jdorderid"), child.getString("jdorderstate")));
    }

    @Test
    void deleteCancelsThePlatformOrderUnlessClosedFromMessages() {
        // ismsg=true with malOrderIds deletes 9002 but leaves JD100 at orderstate 1, while a plain
        // delete of both orders sets both ecp orders to 0.
        assertTrue(run(MO, "delete", 9002, "ismsg=true", "malOrderIds=[9002]").isSuccess());
        assertNull(rec(MO, 9002));
        assertEquals("1", ecp("JD100").getString("orderstate"));

        seed("mal_order.json");
        assertTrue(run(MO, "delete", "9002,9004").isSuccess());
        assertEquals(Arrays.asList("0", "0"), Arrays.asList(ecp("JD100").getString("orderstate"), ecp("JD101").getString("orderstate")));
        assertTrue(all(MO).stream().noneMatch(o -> o.getLong("id") == 9002 || o.getLong("id") == 9004));
    }

    @Test
    void pushPurOrder() {
        // 9006's ERP order is already generating, so only 9002 pushes; the one new pur_order
        // carries source MO-2, status A, invoice supplier 300 and biztype 110.
        OperationResult result = run(MO, "pushpurorder", "9002,9006");
        assertEquals(Collections.singletonList(9002L), result.getSuccessPkIds());
        assertEquals("单据对应的ERP订单正在生成，不允许重复操作。", errors(result));
        DynamicObject purOrder = all("pur_order").get(0);
        assertEquals("MO-2", purOrder.getDynamicObjectCollection("materialentry").get(0).getString("srcbillnumber"));
        assertEquals(Arrays.asList("A", "300", "110"), Arrays.asList(purOrder.getString("billstatus"), purOrder.getString("invoicesupplier_id"), purOrder.getString("biztype")));
    }

    @Test
    void pushPurOrderValidator() {
        DynamicObject order = rec(MO, 9002);
        // A row that already holds an erpbillnumber makes the push refuse 9002.
        order.getDynamicObjectCollection("entryentity").get(0).set("erpbillnumber", "PO-1");
        Store.put(order);
        assertEquals("已存在下游采购订单，不需要重复生成。", errors(run(MO, "pushpurorder", 9002)));
        // With the later exetime 9006 pushes; with the earlier one it pushes once the order is at
        // B.
        put("bos_log_asyncop", 81, "exetime", "2024-05-03 10:00:00");
        assertTrue(run(MO, "pushpurorder", 9006).isSuccess());
        put("bos_log_asyncop", 81, "exetime", "2024-05-01 10:00:00");
        put(MO, 9006, "billstatus", "B");
        assertTrue(run(MO, "pushpurorder", 9006).isSuccess());
        put(MO, 9006, "billstatus", "C");
        // malversion false then pushes both again, making four pur_order rows with the two earlier
        // pushes.
        put("mal_param", 1, "malversion", false);
        assertTrue(run(MO, "pushpurorder", "9002,9006").isSuccess());
        assertEquals(4, all("pur_order").size());
    }
}
