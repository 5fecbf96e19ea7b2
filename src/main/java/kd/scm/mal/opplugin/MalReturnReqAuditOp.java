/*
 * When a return request is audited, each request is first passed to the after-sale service chosen
 * by its platform value. Afterwards, the quantities on all request entries are summed per source
 * entry id. Each sum is added to the cumulative requested-return quantity on matching mall order
 * entries and on purchase order material entries that carry the same source entry id.
 * Self-operated mall orders also get their return amount recomputed from the new cumulative
 * quantity. Both order sets are saved at the end.
 */
package kd.scm.mal.opplugin;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.scm.common.enums.ProductSourceEnum;
import kd.scm.mal.common.aftersale.AfterSaleFactory;
import kd.scm.mal.common.aftersale.IAfterSaleService;

public class MalReturnReqAuditOp extends AbstractOperationServicePlugIn {
    /**
     * Used only to record that each of the two write-backs finished.
     */
    private static final Log log = LogFactory.getLog(MalReturnReqAuditOp.class);

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {

        // Registers the fields to load with the request entities, so that the after-sale
        // submission and the quantity write-back below can read them.
        e.getFieldKeys().add("jdserviceid");
        e.getFieldKeys().add("poentryid");
        e.getFieldKeys().add("qty");
        e.getFieldKeys().add("platform");
        e.getFieldKeys().add("goods.number");
        e.getFieldKeys().add("settleorg.id");
        e.getFieldKeys().add("srcentryid");
        e.getFieldKeys().add("address");
        e.getFieldKeys().add("linkman");
        e.getFieldKeys().add("phone");
        e.getFieldKeys().add("email");
        e.getFieldKeys().add("pickwaretype");
        e.getFieldKeys().add("goods.qty");
        e.getFieldKeys().add("taxprice");
        e.getFieldKeys().add("returntype");
        e.getFieldKeys().add("jdchildorderid");
        e.getFieldKeys().add("retreason");
        e.getFieldKeys().add("retreasoncode");
        e.getFieldKeys().add("bank");
        e.getFieldKeys().add("cardusername");
        e.getFieldKeys().add("cardnumber");
        e.getFieldKeys().add("ecsource");
        e.getFieldKeys().add("ecorder");
        e.getFieldKeys().add("admindivision");
        e.getFieldKeys().add("aftersaleentry");
        e.getFieldKeys().add("servicetime");
        e.getFieldKeys().add("aftersaleentry.afservicebill");
        e.getFieldKeys().add("aftersaleentry.afservicebill.id");
        e.getFieldKeys().add("aftersaleentry.afservicebill.number");
    }

    @Override
    public void endOperationTransaction(EndOperationTransactionArgs e) {
        // Every request is submitted before any quantity is written back. When the factory returns
        // no service for a platform, submission is skipped, but that request's quantities are
        // still counted below.
        for (DynamicObject dyn : e.getDataEntities()) {
            String source = dyn.getString("platform");
            // 根据订单来源确定由哪一个售后服务处理
            IAfterSaleService afterSaleService = AfterSaleFactory.getAfterSaleServiceBySource(source);
            if (null != afterSaleService) {
                afterSaleService.submitAfterSale(dyn);
            }
        }
        // 反写商城订单退货数量等
        Map<String, BigDecimal> returnQtyMap = new HashMap<>();
        for (DynamicObject dyn : e.getDataEntities()) {
            DynamicObjectCollection entryCol = dyn.getDynamicObjectCollection("entryentity");
            for (DynamicObject entry : entryCol) {
                // Quantities of entries sharing a source entry id are added together across the
                // whole batch: two entries with srcentryid 101 and qty 2 and 3 give 101 -> 5.
                returnQtyMap.merge(entry.getString("srcentryid"), entry.getBigDecimal("qty"), BigDecimal::add);
            }
        }
        // The write-back runs once for the whole batch, so each order is loaded and saved at most
        // once per audit.
        writeBackOrderReturnQty(returnQtyMap);
    }

    /**
     * 反写商城订单和采购订单的已申请退货数量
     */
    private void writeBackOrderReturnQty(Map<String, BigDecimal> returnQtyMap) {
        String selectMalOrderField =
                "entryentity,entryentity.sumreturnreqqty,entryentity.returnamount,entryentity.taxprice,platform";
        // Map keys are entry ids held as strings and converted to Long for the id filter, so a
        // non-numeric key throws here; the capacity is twice the key count.
        Set<Long> malOrderEntryIdSet = new HashSet<>(returnQtyMap.size() * 2);
        returnQtyMap.keySet().forEach(entryId -> malOrderEntryIdSet.add(Long.valueOf(entryId)));
        // Loads only the listed fields of mall orders having at least one matching entry; their
        // other entries come along too, hence the id check below.
        DynamicObject[] malOrderCol =
                BusinessDataServiceHelper.load("mal_order", selectMalOrderField,
                        new QFilter[] {new QFilter("entryentity.id", "in", malOrderEntryIdSet)});
        for (int i = 0; i < malOrderCol.length; i++) {
            DynamicObjectCollection entryCol = malOrderCol[i].getDynamicObjectCollection("entryentity");
            for (DynamicObject entry : entryCol) {
                // Entries of a loaded order whose id is not in the map keep their old values.
                if (returnQtyMap.containsKey(entry.getString("id"))) {
                    BigDecimal returnQty = returnQtyMap.get(entry.getString("id"));
                    BigDecimal oldSumReturnReqQty = entry.getBigDecimal("sumreturnreqqty");
                    // The batch quantity is added to the stored total: a stored 4 plus a batch sum
                    // of 5 gives 9.
                    BigDecimal newSumReturnReqQty = returnQty.add(oldSumReturnReqQty);
                    // 自营商品更新退货总金额
                    if (ProductSourceEnum.PRODUCTSOURCE_SELF.getVal().equals(malOrderCol[i].getString("platform"))) {
                        // The amount is taken from the whole cumulative quantity, not from the
                        // increment: 9 at a tax price of 12.5 gives 112.5, replacing the earlier
                        // amount.
                        BigDecimal returnAmount = newSumReturnReqQty.multiply(entry.getBigDecimal("taxprice"));
                        entry.set("returnamount", returnAmount);
                    }
                    entry.set("sumreturnreqqty", newSumReturnReqQty);
                }
            }
        }
        // Saves every loaded mall order, including the entries that were left unchanged.
        SaveServiceHelper.save(malOrderCol);
        log.info("@@反写商城订单退货数量和退货金额成功");
        // 回写采购订单已申请退货数量
        String selectPurOrderField = "materialentry,materialentry.sumreturnreqqty,materialentry.srcentryid";
        // Purchase order entries are matched through their srcentryid against the same string
        // keys, so the summed quantity is added on the purchase side as well.
        DynamicObject[] purOrderCol = BusinessDataServiceHelper.load("pur_order", selectPurOrderField,
            new QFilter[] {new QFilter("materialentry.srcentryid", "in", returnQtyMap.keySet())});
        for (int i = 0; i < purOrderCol.length; i++) {
            DynamicObjectCollection entryCol = purOrderCol[i].getDynamicObjectCollection("materialentry");
            for (DynamicObject entry : entryCol) {
                if (returnQtyMap.containsKey(entry.getString("srcentryid"))) {
                    BigDecimal returnQty = returnQtyMap.get(entry.getString("srcentryid"));
                    BigDecimal oldSumReturnReqQty = entry.getBigDecimal("sumreturnreqqty");
                    BigDecimal newSumReturnReqQty = returnQty.add(oldSumReturnReqQty);
                    // Only the quantity changes on the purchase side; no amount is computed here.
                    entry.set("sumreturnreqqty", newSumReturnReqQty);
                }
            }
        }
        SaveServiceHelper.save(purOrderCol);
        log.info("@@反写采购订单退货数量成功");
    }
}
