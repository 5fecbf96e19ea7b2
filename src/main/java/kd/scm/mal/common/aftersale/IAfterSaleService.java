package kd.scm.mal.common.aftersale;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 电商售后服务：提交、刷新进度、取消
 */
public interface IAfterSaleService {

    /** Submits one after-sale service per return row and records them on the request. */
    void submitAfterSale(DynamicObject returnReq);

    /** Copies the platform's step and cancel status onto the request's service bills. */
    void updateAfterServiceSchedule(DynamicObject returnReq);

    /** Cancels the services by number (JD); returns the numbers cancelled. */
    List<Long> cancelAfterSale(List<String> ecOrderIds, List<String> serviceBillNumbers);

    /** Cancels one service of the order row (orderId -> sku); throws when the platform refuses. */
    void cancelAfterSale(Map<String, String> orderIdToSkuNumber, String parentOrderId, String returnType, String serviceBillNumber);
}
