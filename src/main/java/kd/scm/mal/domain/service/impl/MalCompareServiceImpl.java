/*
 * Builds and saves price compare records in three passes. It first collects every ordered and
 * compared goods id once, then loads them all in one MalGoods.batchInstance call with prices taken
 * from the platform. For each ordered goods it then builds a record from that goods plus its
 * compared goods that are on shelf, and marks each row against the lowest tax price among them.
 * All records are saved together, and their new keys are returned by ordered goods id.
 */
package kd.scm.mal.domain.service.impl;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.scm.mal.domain.model.compare.MalAddCompareParam;
import kd.scm.mal.domain.model.goods.MalGoods;
import kd.scm.mal.domain.model.goods.MalMatGoodsInitParam;
import kd.scm.mal.domain.service.IMalCompareService;

/**
 * A compare record (mal_compareprice) holds one goods ordered (row isadd) and its same-kind goods on
 * shelf, each with its current tax-included price; a row's compareresult is "1" when another goods of
 * the record is cheaper, else "0".
 */
public class MalCompareServiceImpl implements IMalCompareService {

    @Override
    public Map<Long, Long> addComparePriceRecord(MalAddCompareParam param) {
        // The LinkedHashSet drops ids shared by several ordered goods, so each goods is loaded
        // once, in first-seen order.
        Set<Long> goodsIds = new LinkedHashSet<>();
        for (Map.Entry<Long, List<Long>> entry : param.getGoodsMap().entrySet()) {
            goodsIds.add(entry.getKey());
            goodsIds.addAll(entry.getValue());
        }
        List<MalMatGoodsInitParam> initParams = new ArrayList<>(goodsIds.size());
        for (Long goodsId : goodsIds) {
            // Every goods gets quantity 1 and the param's division and org, and platform is passed
            // as null.
            MalMatGoodsInitParam initParam = MalMatGoodsInitParam.buildGeneralParam(goodsId, null, BigDecimal.ONE,
                    String.valueOf(param.getAdminDivisionId()), param.getOrgId());
            initParam.setQueryPriceFromApi(true);
            initParams.add(initParam);
        }
        Map<Long, MalGoods> goodsMap = MalGoods.batchInstance(initParams, false, false);

        Map<Long, DynamicObject> records = new HashMap<>();
        for (Map.Entry<Long, List<Long>> entry : param.getGoodsMap().entrySet()) {
            MalGoods ordered = goodsMap.get(entry.getKey());
            // An ordered goods that could not be loaded gets no record and no entry in the
            // returned map.
            if (ordered == null) {
                continue;
            }
            List<MalGoods> compared = new ArrayList<>();
            compared.add(ordered);
            for (Long goodsId : entry.getValue()) {
                // Compared goods that were not loaded or are off shelf are left out. The ordered
                // goods itself is kept even when it is off shelf.
                if (goodsMap.containsKey(goodsId) && goodsMap.get(goodsId).isOnShelf()) {
                    compared.add(goodsMap.get(goodsId));
                }
            }
            // Example: prices 100 (the ordered goods), 90 and 120 give a minimum of 90. The 100
            // and 120 rows get "1" and the 90 row gets "0". When several goods tie at the lowest
            // price, all of them get "0".
            BigDecimal minPrice = ordered.getTaxPrice();
            for (MalGoods goods : compared) {
                minPrice = minPrice.min(goods.getTaxPrice());
            }
            DynamicObject record = BusinessDataServiceHelper.newDynamicObject("mal_compareprice");
            record.set("goods", ordered.getId());
            record.set("org", param.getOrgId());
            record.set("creator", param.getOpUserId());
            record.set("admindivision", param.getAdminDivisionId());
            DynamicObjectCollection rows = record.getDynamicObjectCollection("entryentity");
            for (MalGoods goods : compared) {
                DynamicObject row = rows.addNew();
                row.set("goods", goods.getId());
                row.set("taxprice", goods.getTaxPrice());
                // This is an identity check, and it works because goodsMap holds one object per
                // id. If the ordered id also appears in its own compared list, both of those rows
                // are flagged.
                row.set("isadd", goods == ordered);
                row.set("compareresult", goods.getTaxPrice().compareTo(minPrice) > 0 ? "1" : "0");
            }
            records.put(entry.getKey(), record);
        }
        // All records are saved in one batch call, and an empty map still reaches save as an empty
        // array.
        SaveServiceHelper.save(records.values().toArray(new DynamicObject[0]));
        Map<Long, Long> compareIds = new HashMap<>(records.size());
        for (Map.Entry<Long, DynamicObject> entry : records.entrySet()) {
            // The key is read after the save, once the new records have one, and it is cast to
            // Long.
            compareIds.put(entry.getKey(), (Long) entry.getValue().getPkValue());
        }
        return compareIds;
    }
}
