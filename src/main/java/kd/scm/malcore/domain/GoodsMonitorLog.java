/*
 * Immutable record of one monitoring hit. All five values are fixed in the constructor and only
 * read through getters. disable and notify are separate flags, and the constructor lets them take
 * any combination.
 */
package kd.scm.malcore.domain;

import java.math.BigDecimal;

/**
 * A goods whose monitored value (e.g. price change, percent) passed the threshold set for it; it either
 * forbids ordering the goods (disable) or only warns (notify).
 */
public class GoodsMonitorLog {
    private final String goodsName;
    private final BigDecimal threshold;
    private final BigDecimal actualValue;
    private final boolean disable;
    private final boolean notify;

    public GoodsMonitorLog(String goodsName, BigDecimal threshold, BigDecimal actualValue, boolean disable, boolean notify) {
        this.goodsName = goodsName;
        this.threshold = threshold;
        this.actualValue = actualValue;
        this.disable = disable;
        this.notify = notify;
    }

    public String getGoodsName() { return goodsName; }
    public BigDecimal getThreshold() { return threshold; }
    public BigDecimal getActualValue() { return actualValue; }
    public boolean isDisable() { return disable; }
    public boolean isNotify() { return notify; }
}
