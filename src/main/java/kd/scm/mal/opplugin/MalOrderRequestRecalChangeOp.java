/*
 * Recalculates order request values that may change, such as prices, taxes, discounts, freight and
 * totals. For each valid request, getMalToPlaceOrderParam turns the goods entries into a
 * place-order parameter, and MalPlaceOrderService.toPlaceOrder groups the result per supplier.
 * doUpdateInfoMayChange then writes the returned item and supplier figures back onto the matching
 * entries in place and sets the header sum amount.
 */
package kd.scm.mal.opplugin;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.scm.mal.business.factory.MalBusinessFactory;
import kd.scm.mal.business.placeorder.entity.MalPlaceOrderEntity;
import kd.scm.mal.business.placeorder.entity.MalPlaceOrderItem;
import kd.scm.mal.business.placeorder.entity.MalToPlaceOrderItem;
import kd.scm.mal.business.placeorder.entity.MalToPlaceOrderParam;
import kd.scm.mal.business.placeorder.service.MalPlaceOrderService;
import kd.scm.mal.business.placeorder.vo.MalPlaceOrderVo;

/**
 * 重算商城订单单据中可能变化的数据
 */
public class MalOrderRequestRecalChangeOp extends AbstractOperationServicePlugIn {

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        // Every field is loaded because whole entry rows are read to build the parameter and then
        // overwritten with recalculated values.
        e.getFieldKeys().addAll(billEntityType.getAllFields().keySet());
    }

    @Override
    public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
        super.beforeExecuteOperationTransaction(e);
        for (ExtendedDataEntity obj : e.getValidExtDataEntities()) {
            DynamicObject malOrderRequestDyn = obj.getDataEntity();
            MalPlaceOrderVo malPlaceOrderVo = this.getMalPlaceOrderVo(malOrderRequestDyn);
            doUpdateInfoMayChange(malOrderRequestDyn, malPlaceOrderVo);
        }
    }

    private void doUpdateInfoMayChange(DynamicObject malOrderRequestDyn, MalPlaceOrderVo malPlaceOrderVo) {
        // 将供应商聚好的散单数据平铺
        Map<String, MalPlaceOrderEntity> malPlaceOrderEntityMap = malPlaceOrderVo.getSupplierIdToPlaceOrderEntityMap();
        DynamicObjectCollection entryCol = malOrderRequestDyn.getDynamicObjectCollection("entryentity");
        // Capacity is four times the entry count, e.g. 5 entries give 20; keyed by goods ID only,
        // so if two suppliers return the same goods ID the later item wins.
        Map<Long, MalPlaceOrderItem> goodsId2ItemMap = new HashMap<>(entryCol.size() << 2);
        for (MalPlaceOrderEntity malPlaceOrderEntity : malPlaceOrderEntityMap.values()) {
            for (int i = 0; i < malPlaceOrderEntity.getPlaceOrderItemList().size(); i++) {
                MalPlaceOrderItem malPlaceOrderItem = malPlaceOrderEntity.getPlaceOrderItemList().get(i);
                goodsId2ItemMap.put(malPlaceOrderItem.getGoodsId(), malPlaceOrderItem);
            }
        }

        // 当前供应商累计数量
        long supplierId = 0L;
        // Running quantity per run of adjacent entries with the same supplier_id, compared by
        // supplier_id rather than the master ID used for the lookup below: supplier A qty 2, A qty
        // 3, B qty 1 gives sumqty 2, 5 and 1, and a later A after B starts again from its own qty.
        BigDecimal sumQty = BigDecimal.ZERO;
        for (DynamicObject entry : entryCol) {
            // 将聚单返回的可能变化的数据更新到商品清单上
            long goodsId = entry.getLong("goods_id");
            MalPlaceOrderItem malPlaceOrderItem = goodsId2ItemMap.get(goodsId);
            // Entries whose goods were not returned, including those left out for having no goods,
            // keep all their old values and neither add to nor reset the running quantity.
            if (malPlaceOrderItem != null) {
                entry.set("goodsimg", malPlaceOrderItem.getThumbnail());// 产品图片
                entry.set("minorderqty", malPlaceOrderItem.getMinOrderQty());// 最小起订量
                // A blank protocol number from the service leaves the existing one in place.
                if (StringUtils.isNotBlank(malPlaceOrderItem.getProtocolNo())){
                    entry.set("protocolno", malPlaceOrderItem.getProtocolNo());// 协议单号
                }
                entry.set("goods_id", malPlaceOrderItem.getGoodsId());// 内部商品ID
                // The original price is captured once, while oldgoodsprice is still zero: a first
                // run with goodsprice 10 and new price 9 stores 10 then 9, and a later run keeps
                // 10. This must happen before goodsprice is overwritten below.
                if (entry.getBigDecimal("oldgoodsprice").compareTo(BigDecimal.ZERO) == 0){
                    entry.set("oldgoodsprice", entry.getBigDecimal("goodsprice"));//原价
                }
                entry.set("goodsprice", malPlaceOrderItem.getGoodsPrice());// 商品单价
                entry.set("goodsamount", malPlaceOrderItem.getGoodsAmount());// 商品总金额
                entry.set("extamount", malPlaceOrderItem.getExtAmount());// 折扣
                entry.set("avgfreight", malPlaceOrderItem.getAvgFreight());// 分摊运费

                entry.set("taxprice", malPlaceOrderItem.getTaxPrice());// 含税单价
                entry.set("taxamount", malPlaceOrderItem.getTaxAmount());// 含税金额
                entry.set("taxrateid_id", malPlaceOrderItem.getTaxRateId());// 税率ID


                // Supplier totals are keyed by the supplier's master ID as a string; an entry with
                // no supplier looks up key "0".
                long masterSupplierId = 0L;
                DynamicObject supplierDyn = entry.getDynamicObject("supplier");
                if (supplierDyn != null) {
                    masterSupplierId = supplierDyn.getLong("masterid");
                }
                MalPlaceOrderEntity malPlaceOrderEntity = malPlaceOrderEntityMap.get(String.valueOf(masterSupplierId));
                // If no supplier entry matches, the four supplier-level totals keep their previous
                // values.
                if (malPlaceOrderEntity != null) {
                    // 供应商运费
                    entry.set("freight", malPlaceOrderEntity.getFreight()); // 单个供应商的运费
                    // 小计
                    entry.set("subtotalamount", malPlaceOrderEntity.getSubTotalAmount());// 单个供应商的小计
                    // 累计折扣
                    entry.set("sumextamount", malPlaceOrderEntity.getTotalExtAmount());// 单个供应商的折扣
                    // 累计商品金额
                    entry.set("sumgoodsamount", malPlaceOrderEntity.getTotalGoodsAmt());// 单个供应商的商品总金额
                }

                // 累计数量
                if (entry.getLong("supplier_id") == supplierId) {
                    sumQty = sumQty.add(entry.getBigDecimal("qty"));
                } else {
                    sumQty = entry.getBigDecimal("qty");
                    supplierId = entry.getLong("supplier_id");// 切换到新的供应商
                }
                entry.set("sumqty", sumQty);
            }
        }
        // Set even when no entry matched, so the header total always takes the service result.
        malOrderRequestDyn.set("sumamount", malPlaceOrderVo.getSumAmount());// 整单商品总金额
    }

    /**
     * 根据单据数据获取散单数据，但不进行修改
     *
     * @param malOrderRequestDyn 商城订单单据
     * @return 供应商维度的散单数据
     */
    private MalPlaceOrderVo getMalPlaceOrderVo(DynamicObject malOrderRequestDyn) {
        MalToPlaceOrderParam malToPlaceOrderParam = this.getMalToPlaceOrderParam(malOrderRequestDyn);
        return MalBusinessFactory.serviceOf(MalPlaceOrderService.class).toPlaceOrder(malToPlaceOrderParam);
    }

    /**
     * 根据商品清单构造聚单服务所需的参数
     *
     * @param malOrderRequestDyn 商城订单单据
     * @return 聚单服务所需的数据
     */
    private MalToPlaceOrderParam getMalToPlaceOrderParam(DynamicObject malOrderRequestDyn) {
        DynamicObjectCollection entryCol = malOrderRequestDyn.getDynamicObjectCollection("entryentity");
        MalToPlaceOrderParam malToPlaceOrderParam = new MalToPlaceOrderParam();
        malToPlaceOrderParam.setDptOrgId(malOrderRequestDyn.getLong("deporg_id"));
        List<MalToPlaceOrderItem> malToPlaceOrderItems = new ArrayList<>(entryCol.size());
        for (DynamicObject entry : entryCol) {
            MalToPlaceOrderItem malToPlaceOrderItem = new MalToPlaceOrderItem();
            DynamicObject goodsDyn = entry.getDynamicObject("goods");
            // Entries without a goods object are left out of the parameter, so they receive no
            // recalculated item.
            if (goodsDyn != null) {
                malToPlaceOrderItem.setGoodsId(entry.getLong("goods_id"));
                malToPlaceOrderItem.setGoodsNumber(goodsDyn.getString("number"));
                malToPlaceOrderItem.setPlatform(entry.getString("platform"));
                malToPlaceOrderItem.setQty(entry.getBigDecimal("qty"));
                malToPlaceOrderItems.add(malToPlaceOrderItem);
            }
        }
        malToPlaceOrderParam.setMalToPlaceOrderItemList(malToPlaceOrderItems);
        malToPlaceOrderParam.setValidateGoodsForPlaceOrder(false);
        return malToPlaceOrderParam;
    }

}
