/*
 * Holds whether a confirm call succeeded and its error text.
 */
package kd.scm.mal.business.order.entity;

/**
 * 电商订单确认（确认收货）结果
 */
public class MalEcOrderConfirmResult {
    private boolean success;
    private String errorMsg;

    public boolean isSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    public String getErrorMsg() {
        return errorMsg;
    }

    public void setErrorMsg(String errorMsg) {
        this.errorMsg = errorMsg;
    }
}
