/*
 * Checks mall order entries before the operation runs. Each material must be enabled, and its
 * business attributes must include the one linked to the entry's purchase type through that type's
 * line type. Orders on a platform other than the self-built one may use only one purchase type.
 * Errors are attached to the order, and one order can collect several.
 */
package kd.scm.mal.opplugin.validator;

import java.util.HashSet;
import java.util.Objects;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.scm.common.ecapi.enums.EcPlatformEnum;
import kd.scm.common.util.mal.MalNewOrderUtils;
import kd.scm.mal.common.util.MalPlaceOrderUtils;

/**
 * @Description 商城订单物料与采购类型校验器
 */
public class MalMaterialAndPurTypeValidator extends AbstractValidator {

    @Override
    public Set<String> preparePropertys() {
        Set<String> set = super.preparePropertys();
        set.add("platform");
        set.add("entryentity.material");
        set.add("entryentity.material.enable");
        return set;
    }

    @Override
    public void validate() {
        for (ExtendedDataEntity dataEntity : this.dataEntities) {
            DynamicObject malOrderDyn = dataEntity.getDataEntity();
            DynamicObjectCollection entryCol = malOrderDyn.getDynamicObjectCollection("entryentity");
            // The attribute match below is skipped entirely when the order's business type counts
            // as goods.
            boolean isGoodsBizType = MalNewOrderUtils.checkIsGoodsBizType(malOrderDyn.getDynamicObject("businesstype"));
            // Collects the distinct purchase type ids of the order. It is filled only for
            // platforms other than the self-built one.
            Set<Long> repeatPurtypeIdSet = new HashSet<>();
            for (DynamicObject entry : entryCol) {
                if (!EcPlatformEnum.ECPLATFORM_SELF.getVal().equals(malOrderDyn.getString("platform"))) {
                    repeatPurtypeIdSet.add(entry.getLong("purtype_id"));
                }

                DynamicObject materialDyn = entry.getDynamicObject("material");
                DynamicObject purtypeDyn = entry.getDynamicObject("purtype");
                if (!Objects.isNull(materialDyn)) {
                    // A material whose serviceattribute value is held as a String skips both the
                    // enable check and the match check for that entry.
                    if (materialDyn.containsProperty("serviceattribute") && materialDyn.get("serviceattribute") instanceof String) {
                        continue;
                    }

                    if (materialDyn.containsProperty("enable") && !materialDyn.getBoolean("enable")) {
                        this.addErrorMessage(dataEntity, ResManager.loadKDString("物料“{0}”已禁用，请重新选择物料。", "MalMaterialAndPurTypeValidator_2", "scm-mal-opplugin", new Object[]{materialDyn.getString("name")}));
                    } else if (purtypeDyn != null && materialDyn.containsProperty("serviceattribute") && !isGoodsBizType) {
                        Set<Long> serviceAttrIdSet = MalPlaceOrderUtils.getServiceAttrIdSetByMaterial(materialDyn);
                        Long serviceAttrIdByPurType = this.getServiceAttrByPurType(purtypeDyn);
                        // Fails when either side has an attribute and the material's set lacks the
                        // purchase type's id. For example, {5,7} with 7 passes, {5} with 7 fails,
                        // an empty set with 0 passes and an empty set with 7 fails.
                        if ((!serviceAttrIdSet.isEmpty() || serviceAttrIdByPurType != 0L) && !serviceAttrIdSet.contains(serviceAttrIdByPurType)) {
                            this.addErrorMessage(dataEntity, ResManager.loadKDString("{0}与{1}关系不匹配，请联系管理员正确维护物料的业务属性与采购类型中行类型关联的业务属性。", "MalMaterialAndPurTypeValidator_0", "scm-mal-opplugin", new Object[]{materialDyn.getString("name"), purtypeDyn.getString("name")}));
                        }
                    }
                }
            }

            // More than one distinct purchase type adds a single error for the order, not one per
            // entry.
            if (repeatPurtypeIdSet.size() > 1) {
                this.addErrorMessage(dataEntity, ResManager.loadKDString("一个电商订单只支持一种采购类型，请修改采购类型或重选商品。", "MalMaterialAndPurTypeValidator_1", "scm-mal-opplugin", new Object[0]));
            }
        }
    }

    /**
     * Follows the purchase type to its line type and returns that line type's serviceattribute id.
     * It returns 0 when the purchase type, line type id or cached line type is missing, so 0
     * stands for "no attribute" in the match check.
     */
    private Long getServiceAttrByPurType(DynamicObject purTypeDyn) {
        if (purTypeDyn != null) {
            Object lineTypeId = purTypeDyn.get("linetype.id");
            if (lineTypeId != null) {
                DynamicObject lineType = BusinessDataServiceHelper.loadSingleFromCache(lineTypeId, "bd_linetype");
                if (lineType != null) {
                    return lineType.getLong("serviceattribute.id");
                }
            }
        }

        return 0L;
    }
}
