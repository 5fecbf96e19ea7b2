/*
 * Runs mall order save and audit in the old flow against mal_order_old.json and mal_order_cq.json,
 * covering tax amount recalculation, save validators, pur_order push by bizflow, EAS-type requests
 * and pm_purorderbill push. To make a target bill refuse an operation, it reaches Metadata's
 * private static OPERATIONS node by reflection and registers the Refuse validator there. tearDown
 * removes those entries after each test so the next test sees the registry without them.
 */
package kd.scm.mal.order;

import static kd.scm.mal.order.MalOrderJobsTest.MO;
import static kd.scm.mal.order.MalOrderJobsTest.num;
import static kd.scm.mal.order.MalOrderJobsTest.row;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.Field;
import java.math.BigDecimal;
import java.util.Arrays;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.fasterxml.jackson.databind.node.ObjectNode;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.host.Metadata;
import kd.bos.host.Store;
import kd.scm.mal.JobTestSupport;

/** Mall order jobs of the old version (example/mal_order_old.json, example/mal_order_cq.json). */
class MalOrderOldVersionTest extends JobTestSupport {

    /** The purchase application refusing an operation on its bill. */
    public static class Refuse extends AbstractValidator {
        /**
         * Adds one error per data entity, so every bill the operation receives is refused.
         */
        @Override
        public void validate() {
            for (ExtendedDataEntity e : dataEntities) {
                addErrorMessage(e, "refused");
            }
        }
    }

    @BeforeEach
    void setUp() {
        seed("mal_order_old.json");
    }

    @AfterEach
    void tearDown() throws Exception {
        // Drops the whole pur_order entry a test created, but only the submit operation under
        // pm_purorderbill, whose entry exists as seeded.
        registry().remove("pur_order");
        ((ObjectNode) registry().get("pm_purorderbill")).remove("submit");
    }

    private static ObjectNode registry() throws Exception {
        // The field is private static, so get(null) reads it after setAccessible; the cast expects
        // a Jackson ObjectNode keyed by entity.
        Field f = Metadata.class.getDeclaredField("OPERATIONS");
        f.setAccessible(true);
        return (ObjectNode) f.get(null);
    }

    /**
     * The entity node must already exist, since ObjectNode.get returns null for a missing key and
     * putObject would then throw NullPointerException.
     */
    private static void refuse(String entity, String opKey) throws Exception {
        ((ObjectNode) registry().get(entity)).putObject(opKey).putArray("validators").add(Refuse.class.getName());
    }

    private static String taxAmountAfterSave(String... variables) {
        // Reseeds on every call so each variant starts from the same order 9101.
        seed("mal_order_old.json");
        assertTrue(run(MO, "save", 9101, variables).isSuccess());
        return row(MO, 9101, 0).getString("taxamount");
    }

    @Test
    void saveSetsTypesFromCacheRecalculatesAndSyncsMapping() {
        // supplierIsHasTailDiffMap maps supplier id to a flag; with 300 set to true the order
        // totals 69.93.
        assertTrue(run(MO, "save", 9101, "supplierIsHasTailDiffMap={\"300\":\"true\"}").isSuccess());
        DynamicObject order = rec(MO, 9101);
        assertEquals(Arrays.asList("1317361223599179776", "120", "7", "A"), Arrays.asList(order.getString("billtype_id"),
                order.getString("businesstype_id"), order.getString("receipt_id"), order.getString("billstatus")));
        assertEquals("69.93", num(MO, 9101, "sumtaxamount"));
        assertEquals("61.88", row(MO, 9101, 0).getBigDecimal("amount").toPlainString());
        // Save also writes material 800 onto pmm_prodmanage 510.
        assertEquals("800", rec("pmm_prodmanage", 510).getString("material_id"));
    }

    @Test
    void tailDifferenceDecidesTheCalculation() {
        // A false flag for 300, or a flag only for supplier 301, gives 69.92, one cent less; with
        // no map the row's taxamount is 0.
        assertEquals("69.92", taxAmountAfterSave("supplierIsHasTailDiffMap={\"300\":\"false\"}"));
        assertEquals("69.92", taxAmountAfterSave("supplierIsHasTailDiffMap={\"301\":\"true\"}"));
        assertEquals("0", taxAmountAfterSave());
    }

    @Test
    void saveRegistryValidators() {
        DynamicObject order = rec(MO, 9101);
        // A fractional qty of 7.5 and a second row for goods 510 with material 800 disabled trip
        // three validators, reported in order, and billstatus stays empty.
        order.getDynamicObjectCollection("entryentity").get(0).set("qty", new BigDecimal("7.5"));
        order.getDynamicObjectCollection("entryentity").addNew().set("goods", 510);
        Store.put(order);
        put("bd_material", 800, "enable", false);
        assertEquals("电商商品下单数量仅支持整数，请修改。商品编码：J510。 | 物料“Paper”已禁用，请重新选择物料。 | "
                + "一个电商订单只支持一种采购类型，请修改采购类型或重选商品。", errors(run(MO, "save", 9101)));
        assertEquals("", rec(MO, 9101).getString("billstatus"));
    }

    @Test
    void auditPushesAuditedPurOrder() {
        // Audit pushes an audited pur_order and sets the row's erpbillstatus to B; the entry links
        // to source entry 91021 and to its own bill number and ids.
        assertTrue(run(MO, "audit", 9102).isSuccess());
        assertEquals("C", rec(MO, 9102).getString("billstatus"));
        assertEquals("B", row(MO, 9102, 0).getString("erpbillstatus"));
        DynamicObject po = all("pur_order").get(0);
        assertEquals(Arrays.asList("C", "A", "110", "400", "2", "300", "69.93"), Arrays.asList(po.getString("billstatus"), po.getString("cfmstatus"),
                po.getString("biztype"), po.getString("bizpartner_id"), po.getString("creator_id"), po.getString("receivesupplier_id"),
                po.getBigDecimal("sumtaxamount").toPlainString()));
        DynamicObject entry = po.getDynamicObjectCollection("materialentry").get(0);
        assertEquals(Arrays.asList("100", po.getString("billno"), po.getString("id"), entry.getString("id"), "91021"),
                Arrays.asList(entry.getString("entrysettleorg_id"), entry.getString("pobillno"), entry.getString("pobillid"),
                        entry.getString("poentryid"), entry.getString("srcentryid")));
    }

    @Test
    void auditByBizflow() {
        // bizflow decides the pushed bill's status: ERP_PURORDER gives B, and an empty flow gives
        // A with an empty cfmstatus.
        put("mal_param", 1, "bizflow", "ERP_PURORDER");
        assertTrue(run(MO, "audit", 9102).isSuccess());
        assertEquals("B", all("pur_order").get(0).getString("billstatus"));

        seed("mal_order_old.json");
        put("mal_param", 1, "bizflow", "");
        assertTrue(run(MO, "audit", 9102).isSuccess());
        assertEquals("A", all("pur_order").get(0).getString("billstatus"));
        assertEquals("", all("pur_order").get(0).getString("cfmstatus"));

        // The ERP purchase-request flow with an EAS config sends the EAS request, no push.
        seed("mal_order_old.json");
        // ERP_PURREQUEST with config 2 enabled as type EAS writes an eas_purrequest for 9102 and
        // pushes no pur_order.
        put("mal_param", 1, "bizflow", "ERP_PURREQUEST");
        put("mal_apiconfig", 2, "type", "EAS", "enable", true);
        assertTrue(run(MO, "audit", 9102).isSuccess());
        assertEquals("C", rec(MO, 9102).getString("billstatus"));
        assertTrue(all("pur_order").isEmpty());
        assertEquals(Arrays.asList("9102"), values(all("eas_purrequest"), "srcbillid"));
    }

    @Test
    void auditRollsBackWhenTargetIsRefused() throws Exception {
        // pur_order has no registry entry as seeded, so one is created before refuse adds the
        // audit validator.
        registry().putObject("pur_order");
        refuse("pur_order", "audit");
        // The refused target audit rolls back the push: no pur_order remains and 9102 stays at B.
        assertEquals("目标单据审核异常，请联系管理员。", errors(run(MO, "audit", 9102)));
        assertTrue(all("pur_order").isEmpty());
        assertEquals("B", rec(MO, 9102).getString("billstatus"));

        seed("mal_order_cq.json");
        // pm_purorderbill is already in the registry, so only submit is added, and the refused
        // submit rolls back as well.
        refuse("pm_purorderbill", "submit");
        assertTrue(errors(run(MO, "audit", 9201)).startsWith("目标单据提交异常"));
        assertTrue(all("pm_purorderbill").isEmpty());
        assertEquals("B", rec(MO, 9201).getString("billstatus"));
    }

    @Test
    void auditWithCqConfigPushesPmPurOrder() {
        seed("mal_order_cq.json");
        // Auditing two orders in one call pushes two pm_purorderbill bills, audited, with creator
        // 2 and supplier 300.
        assertTrue(run(MO, "audit", "9201,9202").isSuccess());
        DynamicObject bill = all("pm_purorderbill").get(0);
        assertEquals(Arrays.asList("C", "2", "300"), Arrays.asList(bill.getString("billstatus"), bill.getString("creator_id"),
                bill.getString("providersupplier_id")));
        // The first order's creator (2) stands for the batch: 9202's bill too, though its creator is 1.
        DynamicObject second = all("pm_purorderbill").get(1);
        assertEquals(Arrays.asList("2", "2", "2"), Arrays.asList(bill.getString("modifier_id"),
                second.getString("creator_id"), second.getString("modifier_id")));
        DynamicObject entry = bill.getDynamicObjectCollection("billentry").get(0);
        // The first entry links to source entry 92011 and to contract CT-1 with bill 60, entry 61
        // and row 1.
        assertEquals(Arrays.asList("92011", "60", "61", "1", "CT-1"), Arrays.asList(entry.getString("srcbillentryid"),
                entry.getString("conbillid"), entry.getString("conbillentryid"), entry.getString("conbillrownum"), entry.getString("conbillnumber")));
    }
}
