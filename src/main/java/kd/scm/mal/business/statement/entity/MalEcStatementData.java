/*
 * Holds one order's statement: its id, its creation time and a mutable line list that callers fill
 * in place through getItems.
 */
package kd.scm.mal.business.statement.entity;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

/**
 * 一个电商（子）订单的对账数据；items: [{sku, qty, taxPrice, amount, entryId, goodsId (of the matched mall order row)}]
 */
public class MalEcStatementData {
    private final String ecOrderId;
    /**
     * Null for self statements built from mall orders; saveOrUpdate then uses the current time.
     */
    private final Date createTime;
    private final List<Map<String, Object>> items = new ArrayList<>();

    public MalEcStatementData(String ecOrderId, Date createTime) {
        this.ecOrderId = ecOrderId;
        this.createTime = createTime;
    }

    public String getEcOrderId() {
        return ecOrderId;
    }

    public Date getCreateTime() {
        return createTime;
    }

    public List<Map<String, Object>> getItems() {
        return items;
    }
}
