// Stand-in for the goods application's same-goods rule service (scm/pmm IPmmGoodsSameRuleService): rules from entity pmm_goodssamerule {enable "1", prodpool (blank = every pool), fields (comma list of goods fields that same goods share), autocompare, sort}.
package kd.scm.pmm.service;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.scm.malcore.domain.GoodsSameRule;

public class PmmGoodsSameRuleServiceImpl {

    /** 每个商品取第一条适用的启用规则，检索条件为规则字段取该商品的值 */
    public Map<Long, GoodsSameRule> batchGetSameGoodsRuleEsFilterByGoodsIds(Set<Long> goodsIds) {
        DynamicObjectCollection rules = QueryServiceHelper.query("pmm_goodssamerule", "prodpool,fields,autocompare,sort",
                new QFilter[]{new QFilter("enable", "=", "1")});
        Map<Long, GoodsSameRule> result = new HashMap<>();
        for (DynamicObject goods : BusinessDataServiceHelper.load("pmm_prodmanage", "prodpool",
                new QFilter[]{new QFilter("id", "in", goodsIds)})) {
            for (DynamicObject rule : rules) {
                String pool = rule.getString("prodpool");
                if (StringUtils.isBlank(pool) || pool.equals(goods.getString("prodpool"))) {
                    Map<String, Object> filterFields = new HashMap<>();
                    for (String field : rule.getString("fields").split(",")) {
                        if (!field.trim().isEmpty()) {
                            filterFields.put(field.trim(), goods.getString(field.trim()));
                        }
                    }
                    GoodsSameRule sameRule = new GoodsSameRule();
                    sameRule.setEsFilterFields(filterFields);
                    sameRule.setAutoCompare(rule.getBoolean("autocompare"));
                    sameRule.setSort(rule.getString("sort"));
                    result.put((Long) goods.getPkValue(), sameRule);
                    break;
                }
            }
        }
        return result;
    }
}
