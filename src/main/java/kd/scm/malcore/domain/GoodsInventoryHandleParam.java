/*
 * Wraps the list of per-order inventory changes sent in one request. The list is stored and
 * returned as given, and it is null until set.
 */
package kd.scm.malcore.domain;

import java.io.Serializable;
import java.util.List;

/**
 * Inventory change of self goods asked of the goods inventory service, per mall order.
 */
public class GoodsInventoryHandleParam implements Serializable {
    private static final long serialVersionUID = 1L;
    private List<GoodsInventoryHandleOrder> goodsInventoryHandleOrderList;

    public List<GoodsInventoryHandleOrder> getGoodsInventoryHandleOrderList() { return goodsInventoryHandleOrderList; }
    public void setGoodsInventoryHandleOrderList(List<GoodsInventoryHandleOrder> list) { this.goodsInventoryHandleOrderList = list; }
}
