/*
 * Confirms statement data by pushing it through a conversion rule into pur_check bills, then
 * saving and submitting them. All of the work runs after the operation's transaction. Platform
 * statements add their order id and platform to the query, and self-operated statements add their
 * own id; the query then gathers every statement entry to convert. If every source bill converts,
 * the targets are saved, submitted, and their bill numbers are reported in the operation message.
 * Otherwise the per-bill failure texts are joined and thrown as a business exception.
 */
package kd.scm.mal.opplugin;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.botp.runtime.ConvertOperationResult;
import kd.bos.entity.botp.runtime.PushArgs;
import kd.bos.entity.botp.runtime.SourceBillReport;
import kd.bos.entity.botp.runtime.args.PushArgsFactory;
import kd.bos.entity.datamodel.IRefrencedataProvider;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.botp.ConvertServiceHelper;
import kd.scm.common.ecapi.enums.EcPlatformEnum;
import kd.scm.mal.common.util.MalBizFowUtil;

/**
 * 电商中心-对账单据管理-确认对账服务
 */
public final class MalStatementDataConfirmOp extends AbstractOperationServicePlugIn {

    private static final Log log = LogFactory.getLog(MalStatementDataConfirmOp.class);


    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        // These fields are loaded with the entities; the entries themselves are re-read later by
        // query rather than from these objects.
        e.getFieldKeys().add("platform");
        e.getFieldKeys().add("ecorderid");
        e.getFieldKeys().add("localecorderid");
        e.getFieldKeys().add("createtime");
        e.getFieldKeys().add("entryentity");
        e.getFieldKeys().add("entryentity.id");
        e.getFieldKeys().add("entryentity.entryid");
        e.getFieldKeys().add("billno");
        e.getFieldKeys().add("checkresult");
    }

    /**
     * Nothing happens before or inside the transaction; this class does all its work in
     * afterExecuteOperationTransaction.
     */
    @Override
    public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
    }

    @Override
    public void endOperationTransaction(EndOperationTransactionArgs e) {
    }

    @Override
    public void afterExecuteOperationTransaction(AfterOperationArgs e) {
        DynamicObject[] dataEntities = e.getDataEntities();
        // Sets remove duplicates, so several statements on one platform order add that order id
        // only once.
        Set<String> ecOrderIdSet = new HashSet<>(64);
        Set<String> platformSet = new HashSet<>(16);
        Set<Long> statementIdSet = new HashSet<>(64);
        for (DynamicObject dyn : dataEntities) {
            String platform = dyn.getString("platform");
            if (!EcPlatformEnum.ECPLATFORM_SELF.getVal().equals(platform)) {
                ecOrderIdSet.add(dyn.getString("ecorderid"));
                platformSet.add(platform);
            } else {
                statementIdSet.add(dyn.getLong("id"));
            }
        }

        PushArgs pushArgs = PushArgsFactory.newInstances();
        // 单据转换设置
        pushArgs.setAppId("mal");
        pushArgs.setHasRight(true);
        pushArgs.addCustomParam("botp_requiredatamutex", String.valueOf(true));

        pushArgs.setSourceEntityNumber("mal_statement_data");
        pushArgs.setTargetEntityNumber("pur_check");
        // With auto-save the push stores the targets. They are loaded and saved again below, and
        // the primary keys and bill numbers used for submit and for the message come from that
        // second save.
        pushArgs.setAutoSave(true);

        // 构造对账单列表选中行
        List<ListSelectedRow> selectedRowList = new ArrayList<>(1024);

        // Platform statements match on order id and platform, and self-operated ones on id, with
        // the two conditions joined by or. For example, ecorderid in {A} and platform in {P}, or
        // id in {7}. Any statement whose order id and platform each fall in the sets is selected,
        // including ones sharing an order with a selected statement.
        QFilter filter = new QFilter("ecorderid", "in", ecOrderIdSet).and("platform", "in", platformSet);
        filter.or("id", "in", statementIdSet);

        // The trace id is used as the DataSet's algo key.
        String traceId = RequestContext.get().getTraceId();
        // Each row is one statement entry, so a statement with three entries gives three selected
        // rows with the same primary key. The try-with-resources block closes the DataSet.
        try (DataSet dataSet = QueryServiceHelper.queryDataSet(traceId, "mal_statement_data", "id,entryentity.id", filter.toArray(), null)) {
            for (Row row : dataSet) {
                ListSelectedRow listSelectedRow = new ListSelectedRow();
                listSelectedRow.setEntryEntityKey("entryentity");
                listSelectedRow.setEntryPrimaryKeyValue(row.getLong("entryentity.id"));
                listSelectedRow.setPrimaryKeyValue(row.getLong("id"));
                selectedRowList.add(listSelectedRow);
            }
        }

        pushArgs.setSelectedRows(selectedRowList);

        ConvertOperationResult convertResult = ConvertServiceHelper.push(pushArgs);

        StringBuilder sb = new StringBuilder();
        boolean success = true;
        for (SourceBillReport sourceBillReport : convertResult.getBillReports()) {
            if (!sourceBillReport.isSuccess()) {
                String detail = sourceBillReport.getFailMessage();
                if (StringUtils.isNotBlank(detail)) {
                    // The message is split on the full-width colon and the part after the first
                    // colon is kept; for example, "X：reason：more" keeps "reason". A message
                    // without a colon is kept whole.
                    String[] detailSplit = sourceBillReport.getFailMessage().split("：");
                    if (detailSplit.length > 1) {
                        detail = detailSplit[1];
                    }
                    sb.append(sourceBillReport.getBillNo()).append("：")
                            .append(detail).append(System.lineSeparator());
                }
                // A failed bill with a blank message adds no line but still marks failure, which
                // leads to the fallback message below.
                success = false;
            }
        }
        if (success) {
            // 处理下游单据的提交
            MainEntityType mainType = EntityMetadataCache.getDataEntityType(pushArgs.getTargetEntityNumber());
            // Referenced data for the converted target objects is loaded through
            // BusinessDataServiceHelper.loadRefence.
            IRefrencedataProvider refDataProvider = BusinessDataServiceHelper::loadRefence;
            List<DynamicObject> targetDatas = convertResult.loadTargetDataObjects(refDataProvider, mainType);
            OperationResult saveResult = MalBizFowUtil.doSaveOperation(pushArgs.getTargetEntityNumber(), targetDatas, MalBizFowUtil.createDefaultOpiton());
            OperateOption option = MalBizFowUtil.createDefaultOpiton();
            // Submit uses a fresh default option with the WF variable removed, and only the keys
            // the save reports as successful are submitted.
            option.removeVariable("WF");
            MalBizFowUtil.doOperation("pur_check", "submit", saveResult.getSuccessPkIds().toArray(), option, true, true);

            // The saved bill numbers are joined with 、 to fill {0}; for example, CK001、CK002.
            String msg = ResManager.loadKDString("确认对账成功。（对账单号：{0}）", "MalStatementDataConfirmOp_0", "scm-mal-opplugin", StringUtils.join(saveResult.getBillNos().values().toArray(), "、"));
            OperationResult operationResult = this.getOperationResult();
            operationResult.setMessage(msg);
        } else {
            String msg = sb.toString();
            if (StringUtils.isBlank(msg)) {
                msg = convertResult.getMessage();
            }
            // The exception carries the per-bill lines, or the conversion's overall message when
            // no failed bill had text.
            throw new KDBizException(msg);
        }
    }

}
