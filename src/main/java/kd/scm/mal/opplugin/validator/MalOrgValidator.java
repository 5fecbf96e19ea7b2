/*
 * Checks the organizations on goods-type mall orders and is marked SDK-deprecated. For each order,
 * the applying org must pass the function-code check for "01". When a delegation relation exists,
 * the accounting orgs delegated from the purchase org and from the receiving org are looked up.
 * Both lists must be non-empty, and the settlement org must appear in at least one of them. Every
 * failure adds a separate error, so one order can collect up to three.
 */
package kd.scm.mal.opplugin.validator;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.scm.common.enums.OrgTypeEnum;
import kd.scm.common.util.OrgUtil;
import kd.scm.common.util.mal.MalNewOrderUtils;
import kd.scm.mal.common.org.MalOrgServiceFactory;
import kd.sdk.annotation.SdkDeprecated;

@SdkDeprecated
public class MalOrgValidator extends AbstractValidator {

    /**
     * Makes sure the org, platform and business type fields are loaded on the data entities before
     * validate reads them.
     */
    @Override
    public Set<String> preparePropertys() {
        Set<String> set = super.preparePropertys();
        set.add("platform");
        set.add("businesstype");
        set.add("deporg");
        set.add("rcvorg");
        set.add("settleorg");
        set.add("org");
        return set;
    }

    @Override
    public void validate() {
        for (ExtendedDataEntity dataEntity : this.dataEntities) {
            DynamicObject malOrderDyn = dataEntity.getDataEntity();

            DynamicObject bizType = malOrderDyn.getDynamicObject("businesstype");
            // Orders whose business type is not a goods type skip every org check.
            if (!MalNewOrderUtils.checkIsGoodsBizType(bizType)) {
                continue;
            }

            DynamicObject depDyo = malOrderDyn.getDynamicObject("deporg");
            // The error message treats a failure of function code "01" as the org not being an
            // administrative org.
            if (!OrgUnitServiceHelper.checkOrgFunction(depDyo.getLong("id"), "01")) {
                addErrorMessage(dataEntity, ResManager.loadKDString("当前申请组织不是行政组织，请检查。", "MalOrgValidator_0", "scm-mal-opplugin", new Object[0]));
            }

            // Without a delegation relation, only the applying-org check above applies.
            if (!MalOrgServiceFactory.hasDelegantRalation()) {
                continue;
            }

            DynamicObject invOrg = malOrderDyn.getDynamicObject("rcvorg");// 收货组织
            DynamicObject pursettleOrg = malOrderDyn.getDynamicObject("settleorg");// 核算公司
            DynamicObject purOrg = malOrderDyn.getDynamicObject("org");// 采购组织

            // The settlement org is compared with every delegated org of both lists; an empty list
            // matches nothing.
            List<Long> purToSetIdList = new ArrayList<>(), invToSettIdList = new ArrayList<>();

            // A missing purchase org leaves its list empty, which triggers the "not delegated"
            // error below.
            if (null != purOrg) {
                // 取采购和核算有委托关系的对应核算公司
                purToSetIdList = OrgUtil.getToOrg(OrgTypeEnum.PURCHASE.getVal(),
                        OrgTypeEnum.ACCOUNTING.getVal(), purOrg.getLong("id"));
            }
            if (null != invOrg) {
                invToSettIdList = OrgUtil.getToOrg(OrgTypeEnum.INVENTORY.getVal(),
                        OrgTypeEnum.ACCOUNTING.getVal(), invOrg.getLong("id"));
            }

            // Uses OR, so a delegation missing on either side is reported, not only when both are
            // missing.
            if (purToSetIdList.size() < 1 || invToSettIdList.size() < 1) {
                addErrorMessage(dataEntity,
                        ResManager.loadKDString("采购组织或库存组织未委托核算组织，请先维护委托关系。",
                                "MalOrgValidator_1", "scm-mal-opplugin", new Object[0]));
            }
            // 核算公司须与采购组织或收货组织委托的核算组织一致，否则拦截
            if (!purToSetIdList.contains(pursettleOrg.getLong("id")) && !invToSettIdList.contains(pursettleOrg.getLong("id"))) {
                // Independent of the error above. For example, with purchase list [5], an empty
                // inventory list and settlement org 5, only the "not delegated" error is added,
                // because 5 is found in the purchase list.
                addErrorMessage(dataEntity,
                        ResManager.loadKDString("核算公司与采购组织、收货组织的关系不一致，请修改核算公司。",
                                "MalOrgValidator_2", "scm-mal-opplugin", new Object[0]));
            }
        }
    }
}
