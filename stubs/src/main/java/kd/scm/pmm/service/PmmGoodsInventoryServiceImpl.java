// Stand-in for the goods application's inventory service (scm/pmm IPmmGoodsInventoryService): changes the locked (lockqty) and current (inventoryqty) quantities on pmm_prodmanage records.
package kd.scm.pmm.service;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.scm.malcore.domain.GoodsInventoryHandleOrder;
import kd.scm.malcore.domain.GoodsInventoryHandleParam;
import kd.scm.malcore.domain.GoodsInventoryHandleSku;

public class PmmGoodsInventoryServiceImpl {

    /** 提交：锁定库存 */
    public void addGoodsLockInventoryQty(GoodsInventoryHandleParam param) {
        change(param, 1, 0);
    }

    /** 撤销提交、取消已提交订单：释放锁定 */
    public void cancelGoodsLockInventoryQty(GoodsInventoryHandleParam param) {
        change(param, -1, 0);
    }

    /** 审核：锁定数量出库，扣减当前库存 */
    public void confirmGoodsLockInventoryQty(GoodsInventoryHandleParam param) {
        change(param, -1, -1);
    }

    /** 取消已审核订单：退回当前库存 */
    public void addGoodsCurrentInventoryQty(GoodsInventoryHandleParam param) {
        change(param, 0, 1);
    }

    private void change(GoodsInventoryHandleParam param, int lockSign, int currentSign) {
        Map<Long, BigDecimal> qtyMap = new HashMap<>();
        for (GoodsInventoryHandleOrder order : param.getGoodsInventoryHandleOrderList()) {
            for (GoodsInventoryHandleSku sku : order.getSkuList()) {
                qtyMap.merge(sku.getGoodsId(), sku.getQty(), BigDecimal::add);
            }
        }
        DynamicObject[] goodsDyns = BusinessDataServiceHelper.load("pmm_prodmanage", "lockqty,inventoryqty",
                new QFilter[]{new QFilter("id", "in", qtyMap.keySet())});
        for (DynamicObject goods : goodsDyns) {
            BigDecimal qty = qtyMap.get(goods.getPkValue());
            goods.set("lockqty", goods.getBigDecimal("lockqty").add(qty.multiply(BigDecimal.valueOf(lockSign))));
            goods.set("inventoryqty", goods.getBigDecimal("inventoryqty").add(qty.multiply(BigDecimal.valueOf(currentSign))));
        }
        SaveServiceHelper.save(goodsDyns);
    }
}
