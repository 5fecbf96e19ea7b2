// Stand-in for the goods application's material mapping service (scm/pmm IPmmMatMappingService): writes each goods' material onto its pmm_prodmanage record.
package kd.scm.pmm.service;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class PmmMatMappingServiceImpl {

    public void syncProdMaterialMapping(Map<Long, Long> prodAndMaterialMap) {
        DynamicObject[] goodsDyns = BusinessDataServiceHelper.load("pmm_prodmanage", "material",
                new QFilter[]{new QFilter("id", "in", prodAndMaterialMap.keySet())});
        for (DynamicObject goods : goodsDyns) {
            goods.set("material", prodAndMaterialMap.get(goods.getPkValue()));
        }
        SaveServiceHelper.save(goodsDyns);
    }
}
