/*
 * Before a purchase scheme is saved, fills an empty unit on each goods entry line with its goods'
 * unit. Lines that already have a unit are left unchanged. The goods unit fields are loaded in
 * onPreparePropertys so the copy can read them.
 */
package kd.scm.mal.opplugin;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;

/**
 * 采购方案保存
 *
 */
public class MalPurSchemeSaveOp extends AbstractOperationServicePlugIn {

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        e.getFieldKeys().add("goodsentry");   // 订货明细
        e.getFieldKeys().add("goods");
        e.getFieldKeys().add("goods.unit");
        e.getFieldKeys().add("goods.unit.id");
        e.getFieldKeys().add("unit");
        e.getFieldKeys().add("unit.id");
    }

    @Override
    public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
        DynamicObject[] dataEntities = e.getDataEntities();
        for(DynamicObject dataEntity : dataEntities){
            DynamicObjectCollection goodsEntryCol = dataEntity.getDynamicObjectCollection("goodsentry");
            if(goodsEntryCol!=null){
               for(DynamicObject entry: goodsEntryCol){
                   // An existing unit always wins, even if it differs from the goods' own unit.
                   Object unit = entry.get("unit");
                   if(unit!=null){
                       // 此方案 该订货明细分录行包含单位，无需处理
                          continue;
                   }

                   // 获取物料的单位
                   Object goods = entry.get("goods");
                   if(goods!=null){
                       // The unit is copied only from a loaded goods object. When the goods has no
                       // unit, the line's unit stays empty and the save goes on.
                       if(goods instanceof DynamicObject){
                           if(((DynamicObject) goods).get("unit")!=null){
                               entry.set("unit",((DynamicObject) goods).get("unit"));
                           }
                       }
                   }
               }
            }
        }
    }
}
