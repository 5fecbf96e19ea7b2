/*
 * Serializable holder for the same-kind goods rule. Its filter map and sort text have the same
 * shapes as customEsFilterFields and sort in MalSearchParam. autoCompare is false until set.
 */
package kd.scm.malcore.domain;

import java.io.Serializable;
import java.util.Map;

/**
 * How to find goods of the same kind as one goods: the goods fields and values the others must
 * match, their order (order-by text, e.g. "taxprice asc"), and whether to compare prices when ordering.
 */
public class GoodsSameRule implements Serializable {
    private static final long serialVersionUID = 1L;
    private Map<String, Object> esFilterFields;
    private String sort;
    private boolean autoCompare;

    public Map<String, Object> getEsFilterFields() { return esFilterFields; }
    public void setEsFilterFields(Map<String, Object> esFilterFields) { this.esFilterFields = esFilterFields; }
    public String getSort() { return sort; }
    public void setSort(String sort) { this.sort = sort; }
    public boolean isAutoCompare() { return autoCompare; }
    public void setAutoCompare(boolean autoCompare) { this.autoCompare = autoCompare; }
}
