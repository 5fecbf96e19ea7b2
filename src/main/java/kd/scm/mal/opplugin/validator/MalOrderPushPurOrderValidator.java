/*
 * Blocks pushing a mall order to a downstream purchase order in two cases: every entry already
 * carries an ERP bill number, or an audited order's newest async-operation log is neither consumed
 * nor successful. The check runs only when MalOrderUtil reports the default mall version. A first
 * pass over the orders raises the already-pushed error and gathers the bill numbers of audited
 * orders. One query against bos_log_asyncop then keeps the newest log per bill number. A second
 * pass over all orders checks that log.
 */
package kd.scm.mal.opplugin.validator;

import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.scm.common.enums.BillStatusEnum;
import kd.scm.common.util.MalOrderUtil;

public class MalOrderPushPurOrderValidator extends AbstractValidator {
    @Override
    public Set<String> preparePropertys() {
        // Adds the bill number, async status and entry ERP bill numbers to the fields loaded for
        // the orders being validated.
        Set<String> propertys = super.preparePropertys();
        propertys.add("billno");
        propertys.add("asyncstatus");
        propertys.add("entryentity.erpbillnumber");
        return propertys;
    }

    @Override
    public void validate() {
        //1、仅默认电商版本需要校验
        if (!MalOrderUtil.getDefaultMalVersion()) {
            return;
        }

        // A set, so a bill number shared by several orders appears once in the IN filter of the
        // log query.
        Set<String> billnos = new HashSet<>(1024);
        for (ExtendedDataEntity dataEntity : dataEntities) {
            DynamicObject dyo = dataEntity.getDataEntity();
            String state = dyo.getString("billstatus");
            DynamicObjectCollection entryentity = dyo.getDynamicObjectCollection("entryentity");
            //a、若已经产生过采购订单则不允许重复操作。
            boolean allPush = true;
            for (DynamicObject entry : entryentity) {
                if (StringUtils.isBlank(entry.getString("erpbillnumber"))) {
                    allPush = false;
                    break;
                }
            }
            if (allPush) {
                addErrorMessage(dataEntity, ResManager.loadKDString("已存在下游采购订单，不需要重复生成。", "MalOrderPushPurOrderValidator_1", "scm-mal-opplugin", new Object[0]));
            }

            //c、生成采购订单之前，需要确保采购申请单是否已经生成异步的操作日志，如果有则需要判定当前物料是否已经生成采购订单，不允许重复生成
            //如果不是已审核则不需要判定
            if (StringUtils.equalsIgnoreCase(BillStatusEnum.AUDIT.getVal(), state)) {
                // Only audited orders take part in the log check. Others never reach the query, so
                // the second pass finds no log for them and skips them.
                billnos.add(dyo.getString("billno"));
            }
        }

        //如果不存在则直接退出该次操作
        if (billnos.isEmpty()) {
            return;
        }

        // Maps each bill number to its newest async log row, filled from the query below.
        Map<String, DynamicObject> billno_LogInfos = new HashMap<>(1024);
        //查询异步相应的处理记录，用以判断是否已经存在异步处理记录，若存在，则不允许重复操作。
        DynamicObjectCollection logDyCol = QueryServiceHelper.query("bos_log_asyncop", "exetime,entity,consume,billno,log_tag,success",
                new QFilter[]{new QFilter("billno", "in", billnos)}, "exetime desc");
        for (DynamicObject info : logDyCol) {
            Date exetime = info.getDate("exetime");
            String billno = info.getString("billno");
            // Rows come sorted by exetime descending, so the first row per bill number is normally
            // kept. A later row replaces it only if its time is strictly after, so equal times
            // keep the first. Example: rows at 10:05 then 10:00 keep the 10:05 row.
            if (null == billno_LogInfos.get(billno)) {
                billno_LogInfos.put(billno, info);
            } else {
                DynamicObject oldInfo = billno_LogInfos.get(billno);
                Date oldExetime = oldInfo.getDate("exetime");
                if (exetime.after(oldExetime)) {
                    billno_LogInfos.put(billno, info);
                }
            }
        }
        for (ExtendedDataEntity dataEntity : dataEntities) {
            DynamicObject dyo = dataEntity.getDataEntity();
            String billno = dyo.getString("billno");
            // Orders without a log row are not audited or have no async record, and pass this
            // check.
            if (null == billno_LogInfos.get(billno)) {
                continue;
            } else {
                DynamicObject logInfo = billno_LogInfos.get(billno);
                //尚未消费且未成功时说明仍在生成中，不能重复操作
                if (!logInfo.getBoolean("consume") && !logInfo.getBoolean("success")) {
                    addErrorMessage(dataEntity, ResManager.loadKDString("单据对应的ERP订单正在生成，不允许重复操作。", "MalOrderPushPurOrderValidator_0", "scm-mal-opplugin", new Object[0]));
                }
            }
        }
    }
}
