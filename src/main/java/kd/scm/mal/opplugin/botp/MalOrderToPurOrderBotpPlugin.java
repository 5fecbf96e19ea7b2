/*
 * Runs after mall orders are converted into collaborative purchase orders and fills fields on each
 * target bill. A first pass collects supplier ids so that business partners are looked up once in
 * a batch. A second pass sets the business type, partner, totals, balance data and confirmation
 * status on each bill, and derives each entry's settlement organization from the first entry's
 * receiving organization. A final step gives every target bill the creator of one source mall
 * order.
 */
package kd.scm.mal.opplugin.botp;

import java.util.HashSet;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.ExtendedDataEntitySet;
import kd.bos.entity.botp.plugin.AbstractConvertPlugIn;
import kd.bos.entity.botp.plugin.args.AfterConvertEventArgs;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.scm.common.enums.BizTypeEnum;
import kd.scm.common.util.MalOrderUtil;
import kd.scm.common.util.cal.Cal4DynamicObj;
import kd.scm.mal.common.enums.MalBizflowParamEnum;
import kd.scm.mal.common.util.MalBizFowUtil;

/**
 * 商城订单 转换 协同订单 后处理插件
 */
public class MalOrderToPurOrderBotpPlugin extends AbstractConvertPlugIn {
    
    /**
     * Logger named after the runtime class; it is used only for the entry message below.
     */
    private final Log log = LogFactory.getLog(this.getClass().getName());

    @Override
    public void afterConvert(AfterConvertEventArgs e) {

        super.afterConvert(e);

        log.info("商城订单转换协同订单后处理botp插件");

        // Only entities of the target main type are handled, so any other entity keys in the set
        // are left as they are.
        ExtendedDataEntitySet entitySet = e.getTargetExtDataEntitySet();
        
        ExtendedDataEntity[] entitys = entitySet.FindByEntityKey(getTgtMainType().toString());
        
        // A set removes duplicate suppliers, so each supplier is looked up only once in the batch
        // partner query.
        Set<Long> supplierIdSet = new HashSet<>(entitys.length);
        
        for (ExtendedDataEntity entity : entitys) {
            DynamicObject dataEntity = entity.getDataEntity();
            supplierIdSet.add(dataEntity.getLong("supplier_id"));
        }
        
        // Partner ids are keyed by supplier id; suppliers with no partner have no entry, and the
        // loop below then skips them.
        Map<Long,Object> bizPartnerMap = MalBizFowUtil.getBizPartner(supplierIdSet);
        
        // Read once before the loop, since the same business-flow parameter applies to every bill.
        String bizflow = MalOrderUtil.getBizFlowParam();
        
        Long malOrderId = null;
        
        for (ExtendedDataEntity entity : entitys) {
            
            DynamicObject dataEntity = entity.getDataEntity();
            
            // Only the first bill with a non-empty material entry sets this id, so the creator
            // applied at the end comes from that one source order even when the bills came from
            // several orders.
            if(malOrderId == null){
                DynamicObjectCollection entryCol = dataEntity.getDynamicObjectCollection("materialentry");
                if(!entryCol.isEmpty()){
                    malOrderId = entryCol.get(0).getLong("srcbillid");
                }
            }
            
            // 业务类型，协同单全部参数化为标准类型
            dataEntity.set("biztype", BizTypeEnum.PUR_STANDARD.getVal());

            Long supplierId = dataEntity.getLong("supplier.id");
            
            Object bizPartner = bizPartnerMap.get(supplierId);
            
            //客户不能为空时才更新
            if(bizPartner != null){
                dataEntity.set("bizpartner_id", bizPartner);
            }

            // Totals are recalculated from the material entries after the bill fields are set and
            // before the center balance is set.
            Cal4DynamicObj.calSum(dataEntity, "materialentry");
            
            MalBizFowUtil.setCenterBalance(dataEntity);
            
            // Bills are pre-marked with confirmation status "A" only when the configured flow
            // equals the mall-order value, compared without regard to case.
            if(StringUtils.equalsIgnoreCase(bizflow, MalBizflowParamEnum.MALORDER.getVal())){
                dataEntity.set("cfmstatus", "A");
            }
            
            DynamicObjectCollection entryCol = dataEntity.getDynamicObjectCollection("materialentry");
            if(null != entryCol && entryCol.size() > 0){
                long settleOrgId = 0L;
        		// Only the first entry's receiving organization is used, and its company then
        		// applies to all entries of this bill.
        		DynamicObject entryRevOrg = entryCol.get(0).getDynamicObject("entryrcvorg");
        		if(!Objects.isNull(entryRevOrg)) {
        		    Long orgId = entryRevOrg.getLong("id");
                    // A receiving organization with no matching accounting company stops the whole
                    // conversion with a business exception rather than leaving the settlement
                    // organization empty.
                    Map<String,Object> result = OrgUnitServiceHelper.getCompanyByOrg(orgId, Boolean.FALSE, Boolean.TRUE);
                    if(result.isEmpty()) {
                        throw new KDBizException(ResManager.loadKDString("获取不到核算组织，请检查库存组织与核算组织的对应关系。","MalOrderToPurOrderBotpPlugin_0","scm-mal-opplugin",new Object[0]));
                    }
                    settleOrgId = Long.parseLong(result.get("id").toString());
        		}
        		for(DynamicObject entrydyo : entryCol){
        			// A settlement organization already set on an entry is kept, and nothing is
        			// filled when the first entry has no receiving organization, because
        			// settleOrgId stays 0.
        			if((settleOrgId != 0L)&& (null == entrydyo.get("entrysettleorg"))) {
        				entrydyo.set("entrysettleorg",settleOrgId);
        			}
        		}
            }
        }
        
        if(malOrderId != null){
            
            // Only creator.id is selected, and the result is null when the source order is not
            // found, in which case the creators are left unchanged.
            DynamicObject malOrderDyn = QueryServiceHelper.queryOne("mal_order", "creator.id", new QFilter[] {
                    new QFilter("id", "=", malOrderId)
            });
            
            if(malOrderDyn != null){
                for (ExtendedDataEntity entity : entitys) {
                    DynamicObject dataEntity = entity.getDataEntity();
                    dataEntity.set("creator", malOrderDyn.getLong("creator.id"));
                }
            }
        }
    }

}
