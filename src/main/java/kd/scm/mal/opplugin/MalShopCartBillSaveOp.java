/*
 * After shopping-cart bills are saved, gathers the goods ids of rows that have goods and whose
 * goods source is not "1". If any ids are found, it fires the pmm_ecgoods.pricemonitor event
 * subscription with them on a background thread. onPreparePropertys loads the two fields this step
 * reads.
 */
package kd.scm.mal.opplugin;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.servicehelper.workflow.EventServiceHelper;
import kd.bos.threads.ThreadPools;

public class MalShopCartBillSaveOp extends AbstractOperationServicePlugIn {
    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        List<String> fieldKeys = e.getFieldKeys();
        fieldKeys.add("goods");
        fieldKeys.add("goodsource");
    }

    @Override
    public void afterExecuteOperationTransaction(AfterOperationArgs e) {
        DynamicObject[] dataEntities = e.getDataEntities();
        List<Long> ecGoodsIds = new ArrayList<>(dataEntities.length * 2 - 1);
        for (DynamicObject dynamicObject : dataEntities) {
            // 跳过商品来源为1或未填商品的行
            if ("1".equals(dynamicObject.getString("goodsource"))
                    || dynamicObject.get("goods") == null) continue;
            // The goods value may be a loaded object, a string id or a Long id, so each form is
            // turned into a Long; any other type is skipped.
            Object goods = dynamicObject.get("goods");
            if (goods instanceof DynamicObject) {
                // 获取商品ID
                ecGoodsIds.add(dynamicObject.getDynamicObject("goods").getLong("id"));
            } else if (goods instanceof String) {
                // A non-numeric string makes Long.valueOf throw NumberFormatException, which ends
                // this step.
                ecGoodsIds.add(Long.valueOf((String) goods));
            } else if (goods instanceof Long) {
                ecGoodsIds.add((Long) goods);
            }
        }
        // 传参
        Map<String, Object> dataMap = new HashMap<>(8);
        // The ids travel as JSON under the key goodsIds, for example {"goodsIds":[101,102]}.
        dataMap.put("goodsIds", ecGoodsIds);
        // 商品为空时不触发
        if (!ecGoodsIds.isEmpty()) {
            // executeOnce runs the trigger on a pool thread, so the operation does not wait for
            // the event call, and the call happens after the save has committed.
            ThreadPools.executeOnce("Http-request-pool-MalShopCartBillSaveOp-EventService",
                    () -> EventServiceHelper.triggerEventSubscribe(
                            "pmm_ecgoods.pricemonitor",
                            SerializationUtils.toJsonString(dataMap))
            );
        }
    }
}
