/*
 * Stops the cancellation of self-operated mall orders whose linked purchase orders have already
 * been handled or are still being generated. validate reads the operation variables first and
 * returns early when "ismsg" is set or when no order in the batch is self-operated. It then loads
 * the linked purchase orders through MalOrderUtil. Under the new mall logic, it also keeps the
 * newest async-operation log for each audited order's bill number. Each audited self-operated
 * order is then checked entry by entry: entries with a found purchase order feed one joined error
 * listing the processed bills, and entries with no purchase bill number are judged by that newest
 * log.
 */
package kd.scm.mal.opplugin.validator;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.OperateOptionPrivate;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.scm.common.ecapi.enums.EcPlatformEnum;
import kd.scm.common.enums.BillStatusEnum;
import kd.scm.common.enums.ConfirmStatusEnum;
import kd.scm.mal.opplugin.util.MalOrderUtil;

/**
 * 商城订单取消订单校验器
 */
public class MalOrderValidator extends AbstractValidator {

    private static String PROCESSING = "A";

    @Override
    public void validate() {
        // The cast assumes the operation option is an OperateOptionPrivate, because only that type
        // exposes the raw variable map used here.
        OperateOptionPrivate operation = (OperateOptionPrivate) this.getOption();
        Map<String, String> paramMap = operation.getVariables();

        // "entryIds" is a JSON array of entry ids as strings. When it is absent or empty, the list
        // stays empty and every entry is checked (see the entry filter below).
        String entrIdListStr = paramMap.get("entryIds");
        List<String> entrIdList = new ArrayList<String>(16);
        if (!StringUtils.isEmpty(entrIdListStr)) {
            entrIdList = (List<String>) SerializationUtils.fromJsonString(entrIdListStr, List.class);
        }

        String ismsg = paramMap.get("ismsg");
        // ismsg有值时不做校验
        if (!StringUtils.isEmpty(ismsg)) {
            return;
        }

        // Each entity's own platform decides; a batch without a self order is skipped.
        // 非自营平台不做校验
        if (Arrays.stream(this.dataEntities).noneMatch(dataEntity -> EcPlatformEnum.ECPLATFORM_SELF.getVal().equals(dataEntity.getDataEntity().get("platform")))) {
            return;
        }
        // The purchase orders are looked up below by each entry's "erpbillnumber". A number
        // missing from this map sends the entry down the log-based path or skips it.
        Map<String, DynamicObject> purOrderStatusMap = MalOrderUtil.getPurOrderBillDynMap(this.dataEntities);
        // Only audited orders are checked in the second pass, so only their bill numbers are
        // needed for the log query.
        Set<String> billnos = new HashSet<String>(1024);
        for (ExtendedDataEntity dataEntity : this.dataEntities) {
            DynamicObject dyo = dataEntity.getDataEntity();
            String state = dyo.getString("billstatus");
            if (StringUtils.equalsIgnoreCase(BillStatusEnum.AUDIT.getVal(), state)) {
                billnos.add(dyo.getString("billno"));
            }
        }

        // Holds the single newest log row per mall bill number. It is filled only when the new
        // mall logic is on and at least one audited order exists.
        Map<String, DynamicObject> billno_LogInfos = new HashMap<>(1024);

        // When this is false, no logs are queried and the "being generated" check is skipped
        // entirely.
        boolean defaultMalVersion = kd.scm.common.util.MalOrderUtil.getDefaultMalVersion(); // 是否使用新版商城逻辑
        if (defaultMalVersion && billnos.size() > 0) {
            // The rows come sorted newest first, but the loop still compares exetime, so the kept
            // row does not depend on that order. For example, rows at 10:05 and 10:00 keep 10:05,
            // and on equal times the first row read stays.
            DynamicObjectCollection logDyCol = QueryServiceHelper.query("bos_log_asyncop", "exetime,entity,consume,billno,log_tag,success",
                new QFilter[] { new QFilter("billno", "in", billnos) }, "exetime desc");
            for (DynamicObject info : logDyCol) {
                Date exetime = info.getDate("exetime");
                String billno = info.getString("billno");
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
        }

        // The first pass above only gathers data; errors are attached per entity in this pass.
        for (ExtendedDataEntity dataEntity : this.dataEntities) {
            StringBuilder errorMsg = new StringBuilder();
            DynamicObject dyo = dataEntity.getDataEntity();
            String state = dyo.getString("billstatus");
            // Entities that are not audited or not self-operated pass without any check, even
            // though the batch as a whole was not skipped.
            if (StringUtils.equalsIgnoreCase(BillStatusEnum.AUDIT.getVal(), state) && EcPlatformEnum.ECPLATFORM_SELF.getVal().equals(dyo.get("platform"))) {
                DynamicObjectCollection dyoCol = dataEntity.getDataEntity().getDynamicObjectCollection("entryentity");
                // A set, so a purchase bill referenced by several entries is listed once in the
                // message.
                Set<String> tarBillnos = new HashSet<String>(16);
                for (DynamicObject entryDyo : dyoCol) {
                    // 传入了分录id时，只针对这些分录来判断
                    if (entrIdList.size() > 0 && !entrIdList.contains(entryDyo.getString("id"))) {
                        continue;
                    }
                    String purBillNo = entryDyo.getString("erpbillnumber");
                    DynamicObject purBill = purOrderStatusMap.get(purBillNo);
                    if (purBill != null) {
                        String purBillStatus = purBill.getString("billstatus");
                        String cfmStatus = purBill.getString("cfmstatus");
                        // 已审核的采购订单(非未确认状态），关闭或已变更的采购单
                        if ((StringUtils.equalsIgnoreCase(BillStatusEnum.AUDIT.getVal(), purBillStatus)
                            && !StringUtils.equalsIgnoreCase(cfmStatus, ConfirmStatusEnum.UNCONFIRM.getVal()))
                            || StringUtils.equalsIgnoreCase(BillStatusEnum.CLOSED.getVal(), purBillStatus)
                            || StringUtils.equalsIgnoreCase(BillStatusEnum.CHANGED.getVal(), purBillStatus)) {
                            tarBillnos.add(purBillNo);
                        }
                        // An entry whose purchase order was found never reaches the log check,
                        // whether or not that order counts as processed.
                        continue;
                    }

                    // An entry with a purchase bill number that is not in the map is skipped
                    // silently. Only entries with no purchase bill number fall through to the log
                    // check.
                    if (!StringUtils.isEmpty(purBillNo)) {
                        continue;
                    }
                    String billno = dyo.getString("billno");

                    // 新版商城逻辑：按最新的异步任务日志判断采购单据是否正在生成
                    // 消费了且成功，或者未消费且未成功时，视为正在生成，不允许取消订单
                    if (defaultMalVersion && null != billno_LogInfos.get(billno)) {
                        DynamicObject logInfo = billno_LogInfos.get(billno);
                        // Blocking truth table: consume=false and success=false blocks;
                        // consume=true and success=true blocks; the two mixed combinations let the
                        // cancel through.
                        if ((!logInfo.getBoolean("consume") && !logInfo.getBoolean("success"))
                            || (logInfo.getBoolean("consume") && logInfo.getBoolean("success"))) {
                            errorMsg.append(ResManager.loadKDString("单据对应的采购订单正在生成，不允许取消订单。",
                                "MalOrderValidator_1", "scm-mal-opplugin", new Object[0]));
                            addErrorMessage(dataEntity, errorMsg.toString());
                            // Leaves the entry loop after the first such error, so one entity gets
                            // at most one "being generated" message. Purchase bills already
                            // collected in tarBillnos are still reported below.
                            break;
                        }
                    }
                }
                if (tarBillnos.size() > 0) {
                    StringBuilder stringBuilder = new StringBuilder();
                    // Each number is followed by '、', and the last separator is cut off below. For
                    // example, {PO1, PO2} becomes "PO1、PO2", in set iteration order.
                    for (String billno : tarBillnos) {
                        stringBuilder.append(billno).append('、');
                    }

                    if (stringBuilder.length() > 0) {
                        String billnoStr = stringBuilder.substring(0, stringBuilder.length() - 1);
                        // The joined numbers fill the {0} placeholder of the localized message.
                        String msg = ResManager.loadKDString("商城订单关联的采购订单：{0}已被处理，不允许取消订单。", "MalOrderValidator_0", "scm-mal-opplugin", billnoStr);
                        addErrorMessage(dataEntity, msg);
                    }
                }
            }
        }
    }

}
