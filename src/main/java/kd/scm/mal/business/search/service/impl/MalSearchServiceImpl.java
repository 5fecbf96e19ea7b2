/*
 * Queries on-shelf goods records with optional field filters, sorts in the query, pages in memory,
 * and returns the goods id and number per hit.
 */
package kd.scm.mal.business.search.service.impl;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.scm.mal.business.search.service.MalSearchService;
import kd.scm.mal.domain.model.search.MalSearchParam;
import kd.scm.mal.domain.model.search.MalSearchResult;

/**
 * Searches the goods records (pmm_prodmanage).
 */
public class MalSearchServiceImpl implements MalSearchService {

    @Override
    public MalSearchResult search(MalSearchParam param, Object context) {
        QFilter filter = new QFilter("shelfstatus", "=", "1");
        if (param.getCustomEsFilterFields() != null) {
            for (Map.Entry<String, Object> field : param.getCustomEsFilterFields().entrySet()) {
                // Collections and arrays become an in filter, and any other value an equality; for
                // example, brand → [1,2] gives brand in (1,2).
                boolean many = field.getValue() instanceof Collection || field.getValue() instanceof Object[];
                filter.and(field.getKey(), many ? "in" : "=", field.getValue());
            }
        }
        // The whole filtered set is loaded and then sliced, so the cost of paging grows with the
        // number of matches.
        DynamicObjectCollection rows = QueryServiceHelper.query("pmm_prodmanage", "id,number", filter.toArray(), param.getSort());
        // pageNum is zero-based: page 0 with size 20 takes rows 0–19. A page past the end gives an
        // empty list, because from is clamped to the row count.
        int from = Math.min(param.getPageNum() * param.getPageSize(), rows.size());
        int to = Math.min(from + param.getPageSize(), rows.size());
        List<Map<String, Object>> data = new ArrayList<>(to - from);
        for (DynamicObject row : rows.subList(from, to)) {
            // A capacity of 4 holds the two keys without resizing.
            Map<String, Object> goods = new HashMap<>(4);
            goods.put("goodsid", row.getLong("id"));
            goods.put("number", row.getString("number"));
            data.add(goods);
        }
        return new MalSearchResult(data);
    }
}
