/*
 * Before the operation's transaction runs, and only when the default mall version flag is on,
 * confirms each valid order with its e-commerce platform and keeps only the orders that pass.
 * Self-operated orders pass at once. Other orders need the confirm-order switch to equal "1" and
 * are then confirmed through a platform-specific service that the business factory returns. An
 * order whose platform has no such service also passes. Each rejected order gets an error in the
 * operation result and is removed from the valid entities, so the transaction continues only for
 * the orders that passed.
 */
package kd.scm.mal.opplugin;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.entity.validate.ValidationErrorInfo;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.scm.common.ecapi.enums.EcPlatformEnum;
import kd.scm.common.util.MalOrderUtil;
import kd.scm.mal.business.factory.MalBusinessFactory;
import kd.scm.mal.business.order.entity.MalEcOrderConfirmResult;
import kd.scm.mal.business.order.service.MalEcOrderConfirmService;

/**
 * 商城 订单确认 操作插件
 */
public class MalOrderConfirmEcOrderOp extends AbstractOperationServicePlugIn {

    /**
     * Shared logger; it records the start of the operation and any exceptions from confirmation.
     */
    private static Log log = LogFactory.getLog(MalOrderConfirmEcOrderOp.class);

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        // Declares the fields read later; confirmEcOrder reads platform and jdorderid from each
        // order.
        e.getFieldKeys().add("entryentity");
        e.getFieldKeys().add("entryentity.goods");
        e.getFieldKeys().add("platform");
        e.getFieldKeys().add("org");
        e.getFieldKeys().add("order");
        e.getFieldKeys().add("entryentity.erpsourceentryid");
        e.getFieldKeys().add("entryentity.qty");
        e.getFieldKeys().add("billno");
        e.getFieldKeys().add("billstatus");
        e.getFieldKeys().add("jdorderid");
        e.getFieldKeys().add("platform");
    }

    @Override
    public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
        log.info("MalOrderConfirmEcOrderOp.begin");
        // When the flag is false nothing is checked and every valid entity stays in the list
        // unchanged.
        boolean isNewVersion = MalOrderUtil.getDefaultMalVersion();
        if (isNewVersion) {
            confirmEcOrder(e);
        }
    }

    /**
     * 确认电商订单
     */
    private void confirmEcOrder(BeforeOperationArgs e) {
        // Read once before the loop. Only the exact value "1" allows confirmation; any other
        // value, including null, rejects every order that is not self-operated.
        String confirmOrder = MalOrderUtil.confirmOrder();
        List<ExtendedDataEntity> passDataEntitys = new ArrayList<>();
        // Builds passDataEntitys in the same order as the valid entities, so their order is kept
        // when the list is replaced at the end.
        for (ExtendedDataEntity dataEntity : e.getValidExtDataEntities()) {
            DynamicObject dynamicObject = dataEntity.getDataEntity();
            if (EcPlatformEnum.ECPLATFORM_SELF.getVal().equals(dynamicObject.getString("platform"))) {
                //商城自营订单无需确认电商订单,直接通过
                passDataEntitys.add(dataEntity);
                continue;
            }
            // This check comes after the self-operated check, so self-operated orders pass even
            // when confirmation is switched off.
            if (!"1".equals(confirmOrder)) {
                addErrMessage(dataEntity, ResManager.loadKDString("电商正式下单关闭时，不允许审核商城订单（因审核后会生成正式的电商订单）。",
                        "MalOrderAuditOp_8", "scm-mal-opplugin", new Object[] {dynamicObject.getString("jdorderid")}));
                continue;
            }
            try {
                // The service is looked up per order by its platform code, so one batch can use
                // different services.
                MalEcOrderConfirmService malEcOrderConfirmService = MalBusinessFactory.serviceOf(MalEcOrderConfirmService.class,dynamicObject.getString("platform"));
                if (malEcOrderConfirmService != null) {
                    MalEcOrderConfirmResult malEcOrderConfirmResult =
                            malEcOrderConfirmService.confirmEcOrder(dynamicObject.getString("jdorderid"), dynamicObject.getString("platform"));
                    // An unsuccessful result records an error and leaves the entity out of
                    // passDataEntitys.
                    if (malEcOrderConfirmResult.isSuccess()) {
                        passDataEntitys.add(dataEntity);
                    } else {
                        addErrMessage(dataEntity, ResManager.loadKDString("{0}订单确认失败。",
                                "MalOrderAuditOp_7", "scm-mal-opplugin", new Object[] {dynamicObject.getString("jdorderid")}));
                    }
                } else {
                    // A platform with no confirm service has nothing to confirm, so the order passes.
                    passDataEntitys.add(dataEntity);
                }
            } catch (Exception exception) {
                // A failure is logged and recorded with the same message as an unsuccessful
                // result, and the loop goes on with the next order.
                log.info("MalOrderConfirmEcOrderOp.confirmEcOrder error:" + exception.getMessage() + ";stackTrace:" + Arrays.toString(exception.getStackTrace()));
                addErrMessage(dataEntity, ResManager.loadKDString("{0}订单确认失败。",
                        "MalOrderAuditOp_7", "scm-mal-opplugin", new Object[] {dynamicObject.getString("jdorderid")}));
            }
        }
        // The valid list is replaced in place: it is cleared and refilled. Entities that got an
        // error are dropped from the rest of the operation.
        e.getValidExtDataEntities().clear();
        e.getValidExtDataEntities().addAll(passDataEntitys);
    }

    /**
     * 添加错误消息
     */
    private void addErrMessage(ExtendedDataEntity dataEntity, String errMsg) {
        // The error is tied to the entity's primary key and data index. The row index is always 0,
        // so it points at the order header and not at an entry line.
        Object pkId = dataEntity.getDataEntity().getPkValue();
        int dataIndex = dataEntity.getDataEntityIndex();
        int rowIndex = 0;
        ErrorLevel errorLevel = ErrorLevel.Error;
        String msg = ResManager.loadKDString("商城订单确认电商订单失败","MalOrderConfirmEcOrderOp_0",
                "scm-mal-opplugin", new Object[0]);
        ValidationErrorInfo errInfo = new ValidationErrorInfo("", pkId, dataIndex, rowIndex,
                "BeforeExecuteOperationTransaction",msg , errMsg, errorLevel);
        // Only adds the error to the operation result; nothing is thrown, so the loop keeps
        // running.
        this.operationResult.addErrorInfo(errInfo);
    }

}
