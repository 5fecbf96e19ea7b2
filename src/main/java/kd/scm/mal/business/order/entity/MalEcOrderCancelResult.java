/*
 * Pairs a platform order id with whether its cancel call succeeded; the no-argument constructor
 * and setters let it be filled property by property.
 */
package kd.scm.mal.business.order.entity;

/**
 * 单个电商订单的取消结果
 */
public class MalEcOrderCancelResult {
    private String ecOrderId;
    private boolean success;

    public MalEcOrderCancelResult() {
    }

    public MalEcOrderCancelResult(String ecOrderId, boolean success) {
        this.ecOrderId = ecOrderId;
        this.success = success;
    }

    public String getEcOrderId() {
        return ecOrderId;
    }

    public void setEcOrderId(String ecOrderId) {
        this.ecOrderId = ecOrderId;
    }

    public boolean isSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }
}
