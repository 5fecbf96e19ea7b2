/*
 * Holds one goods search request as plain fields with getters and setters: the filter map, the
 * order-by text and the paging values. It sets no defaults, so the map and the sort stay null, and
 * the page number and page size stay 0, until they are set.
 */
package kd.scm.mal.domain.model.search;

import java.util.Map;

/**
 * Goods search: every custom filter field must equal its value (or be in it, for a collection);
 * sort is an order-by text such as "taxprice asc"; pages count from 0.
 */
public class MalSearchParam {
    private Map<String, Object> customEsFilterFields;
    private String sort;
    private int pageNum;
    private int pageSize;

    public Map<String, Object> getCustomEsFilterFields() { return customEsFilterFields; }
    public void setCustomEsFilterFields(Map<String, Object> customEsFilterFields) { this.customEsFilterFields = customEsFilterFields; }
    public String getSort() { return sort; }
    public void setSort(String sort) { this.sort = sort; }
    public int getPageNum() { return pageNum; }
    public void setPageNum(int pageNum) { this.pageNum = pageNum; }
    public int getPageSize() { return pageSize; }
    public void setPageSize(int pageSize) { this.pageSize = pageSize; }
}
