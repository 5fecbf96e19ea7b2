/*
 * Runs a same-kind price comparison for newly placed mall orders and records the outcome on their
 * entries. handleEvent reads order ids, goods ids, org, user and an optional address from the
 * event's JSON source. It fetches each goods' same-kind rule from the pmm service and searches for
 * up to nine other goods per rule. The compare service turns those lists into one comparison id
 * per goods. getLowPriceGoodsIdByCompareId reads those comparisons, and
 * writeCompareId2OrderByOrderId stamps the id and a result code onto the matching order entries
 * and saves them.
 */
package kd.scm.mal.opplugin.event;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.bec.api.IEventServicePlugin;
import kd.bos.bec.model.JsonEvent;
import kd.bos.bec.model.KDBizEvent;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.scm.mal.business.factory.MalBusinessFactory;
import kd.scm.mal.business.search.service.MalSearchService;
import kd.scm.mal.domain.model.compare.MalAddCompareParam;
import kd.scm.mal.domain.model.search.MalSearchParam;
import kd.scm.mal.domain.model.search.MalSearchResult;
import kd.scm.mal.domain.service.DomainServiceFactory;
import kd.scm.mal.domain.service.IMalCompareService;
import kd.scm.malcore.domain.GoodsSameRule;

/***
 * 商城制单比价
 */
public class MalPlaceOrderMakeOrderEventPlugin implements IEventServicePlugin {

    private static final Log logger = LogFactory.getLog(MalPlaceOrderMakeOrderEventPlugin.class);

    public MalPlaceOrderMakeOrderEventPlugin() {
    }

    /**
     * Each return hands back the event id; a non-JSON event, an empty parameter list, or a missing
     * orderIds, goodsIds, orgId or opuserId ends handling before any service call.
     */
    @Override
    public Object handleEvent(KDBizEvent evt) {
        logger.info("mal_placeorder_makeorder start");
        logger.info("EntityEventNumber:" + evt.getEventNumber() + ", EntityEventId" + evt.getEventId());
        JsonEvent jsonEvent = null;
        if (evt instanceof JsonEvent) {
            jsonEvent = (JsonEvent) evt;
        }
        if (jsonEvent == null) {
            logger.info("mal_placeorder_makeorder_placeorder_makeorder: evt == null");
            return evt.getEventId();
        }
        String dataSource = evt.getSource();
        // The source is parsed as a JSON array, and only its first element, read as a map, is
        // used.
        List<Object> params = SerializationUtils.fromJsonString(dataSource, List.class);
        if (params.size() == 0) {
            return evt.getEventId();
        }
        Map<String, Object> dataMap = (Map<String, Object>) params.get(0);
        //订单id
        if (null == dataMap.get("orderIds")) {
            return evt.getEventId();
        }
        List<Long> orderIds = (List<Long>) dataMap.get("orderIds");
        //商品id
        if (null == dataMap.get("goodsIds")) {
            return evt.getEventId();
        }
        List<Long> goodsIds = (List<Long>) dataMap.get("goodsIds");
        //orgid
        if (null == dataMap.get("orgId")) {
            return evt.getEventId();
        }
        // String.valueOf lets orgId arrive as either a JSON number or a numeric string; a
        // non-numeric value throws NumberFormatException.
        long orgId = Long.parseLong(String.valueOf(dataMap.get("orgId")));
        //userid
        if (null == dataMap.get("opuserId")) {
            return evt.getEventId();
        }
        // When addressId is absent it stays 0 and is still passed on as the admin division id.
        long addressId = 0;
        //未做配送地没有addressid
        if (dataMap.get("addressId") != null) {
            addressId = Long.parseLong(String.valueOf(dataMap.get("addressId")));
        }
        long userId = Long.parseLong(String.valueOf(dataMap.get("opuserId")));
        logger.info("param=" + dataSource);
        // 存放同款商品 key:商品Id value：同款商品Id列表
        Map<Long, List<Long>> goodsId_SameKindMap = new HashMap<>(16);
        if (goodsIds.size() == 0) {
            return evt.getEventId();
        }
        // The rule service receives a de-duplicated goods id set and returns rules keyed by goods
        // id; goods with no rule get no comparison.
        Map<Long/*商品id*/, GoodsSameRule> goodsSameRuleMap = DispatchServiceHelper.invokeBizService("scm", "pmm", "IPmmGoodsSameRuleService", "batchGetSameGoodsRuleEsFilterByGoodsIds"
                , new Object[]{new HashSet<>(goodsIds)});
        if (null == goodsSameRuleMap || goodsSameRuleMap.size() == 0) {
            return evt.getEventId();
        }
        //检测是否同款比价
        Collection<GoodsSameRule> values = goodsSameRuleMap.values();
        GoodsSameRule[] goodsSameRules = values.toArray(new GoodsSameRule[0]);
        // Only the first rule among the map's values decides whether comparison runs; if that rule
        // is off, no goods is compared even when other rules allow it.
        if (!goodsSameRules[0].isAutoCompare()) {
            return evt.getEventId();
        }
        for (Map.Entry<Long, GoodsSameRule> sameRuleEntry : goodsSameRuleMap.entrySet()) {
            GoodsSameRule goodsSameRule = sameRuleEntry.getValue();
            //原商品id
            long goodsId = sameRuleEntry.getKey();
            // A rule without ES filter fields is skipped, so its goods gets no entry in
            // goodsId_SameKindMap.
            if (goodsSameRule.getEsFilterFields() == null || goodsSameRule.getEsFilterFields().size() == 0) {
                continue;
            }
            MalSearchParam malSearchParam = new MalSearchParam();
            malSearchParam.setCustomEsFilterFields(goodsSameRule.getEsFilterFields());
            malSearchParam.setSort(goodsSameRule.getSort());
            // One page of ten hits is requested so that nine others usually remain after the goods
            // itself is removed; for example, hits G1..G10 for goods G3 yield G1, G2 and G4..G10.
            malSearchParam.setPageNum(0);
            malSearchParam.setPageSize(10);
            MalSearchResult malSearchResult = MalBusinessFactory.serviceOf(MalSearchService.class).search(malSearchParam, null);
            List<Map<String, Object>> resultData = malSearchResult.getResultData();
            //最多取9个
            List<Long> sameKindIds = new ArrayList<>(16);
            for (Map<String, Object> resultDataMap : resultData) {
                long resGoodsId = Long.parseLong(String.valueOf(resultDataMap.get("goodsid")));
                if (goodsId == resGoodsId) {
                    continue;
                }
                sameKindIds.add(resGoodsId);
                // The cap of nine also applies when the goods itself is not among the hits, which
                // drops the tenth result.
                if (sameKindIds.size() == 9) {
                    break;
                }
            }
            // Goods whose search found only themselves are left out, so the compare service sees
            // only goods with at least one alternative.
            if (sameKindIds.size() > 0) {
                goodsId_SameKindMap.put(goodsId, sameKindIds);
            }
        }
        logger.info("goodsId_SameKindMap=" + SerializationUtils.toJsonString(goodsId_SameKindMap));
        if (goodsId_SameKindMap.size() > 0) {
            //写入比价表
            MalAddCompareParam malAddCompareParam = new MalAddCompareParam();
            malAddCompareParam.setGoodsMap(goodsId_SameKindMap);
            malAddCompareParam.setOpUserId(userId);
            malAddCompareParam.setOrgId(orgId);
            malAddCompareParam.setAdminDivisionId(addressId);
            IMalCompareService compareService = DomainServiceFactory.serviceOf(IMalCompareService.class);
            // The returned map links each goods to its comparison record id; when it is empty, no
            // order is updated.
            Map<Long /*商品*/, Long /*同款比价表id*/> goodsId_CompareIdMap = compareService.addComparePriceRecord(malAddCompareParam);
            if(goodsId_CompareIdMap.size()>0){
                logger.info("goodsId_CompareIdMap=" + SerializationUtils.toJsonString(goodsId_CompareIdMap));
                //有比价信息，找到有更优惠价格的商品id
                Set<Long> compareIds = new HashSet<>(16);
                for (Map.Entry<Long, Long> compareIdEntry : goodsId_CompareIdMap.entrySet()) {
                    compareIds.add(compareIdEntry.getValue());
                }
                Set<Long> lowPriceGoodsIdByCompareId = getLowPriceGoodsIdByCompareId(compareIds);
                logger.info("lowPriceGoodsIdByCompareId=" + SerializationUtils.toJsonString(lowPriceGoodsIdByCompareId));
                //回写订单分录
                writeCompareId2OrderByOrderId(lowPriceGoodsIdByCompareId, goodsId_CompareIdMap, orderIds);
            }
        }
        logger.info("mal_placeOrder_makeOrder---end");
        return evt.getEventId();
    }

    /**
     * For each entry whose goods has a comparison id, writes that id as a string and sets
     * compareresult to "B" if the goods is in the low-price set, otherwise "C"; entries without
     * goods or without a comparison keep their values.
     */
    private void writeCompareId2OrderByOrderId(Set<Long> lowPriceGoodsIdByCompareId, Map<Long, Long> goodsId_compareIdMap, List<Long> orderIds) {
        QFilter qFilter = new QFilter("id", "in", orderIds);
        DynamicObject[] orders = BusinessDataServiceHelper.load("mal_order", "entryentity.goods,entryentity.compareid,entryentity.compareresult", qFilter.toArray());
        for (DynamicObject order:orders){
            DynamicObjectCollection entry = order.getDynamicObjectCollection("entryentity");
            for (DynamicObject row: entry){
                if (null == row.get("goods")){
                    continue;
                }
                //商品id
                long goodsId = row.getLong("goods.id");
                if (null == goodsId_compareIdMap.get(goodsId)){
                    continue;
                }
                row.set("compareid",String.valueOf(goodsId_compareIdMap.get(goodsId)));
                if (lowPriceGoodsIdByCompareId.contains(goodsId)){
                    row.set("compareresult","B");
                }else{
                    row.set("compareresult","C");
                }
            }
        }
        // The orders are saved in one batch, and only if the load returned any.
        if (orders.length>0){
            SaveServiceHelper.save(orders);
        }
    }

    /**
     * Reads the entries of the given comparison records as flattened rows and collects the goods
     * of entries where isadd is true and compareresult is "1"; for example, entries (G5, true,
     * "1") and (G6, false, "1") yield {G5}, so an order entry is marked "B" only when its own
     * goods id is in this set.
     */
    private Set<Long> getLowPriceGoodsIdByCompareId(Set<Long> compareIds) {
        Set<Long> lowerPriceGoodIds = new HashSet<>(16);
        QFilter qFilter = new QFilter("id", "in", compareIds);
        DynamicObjectCollection mal_compareprice = QueryServiceHelper.query("mal_compareprice", "entryentity.isadd,entryentity.compareresult,entryentity.goods", qFilter.toArray());
        for (DynamicObject row: mal_compareprice){
            boolean isAdd = row.getBoolean("entryentity.isadd");
            String compareresult = row.getString("entryentity.compareresult");
            long goodsId = row.getLong("entryentity.goods");
            if (isAdd && "1".equals(compareresult)){
                lowerPriceGoodIds.add(goodsId);
            }
        }
        return lowerPriceGoodIds;
    }
}
