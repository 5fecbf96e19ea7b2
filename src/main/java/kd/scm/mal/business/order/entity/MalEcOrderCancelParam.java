/*
 * Carries what one cancel request needs; the shown cancel service sends token and ecOrderId in its
 * request body.
 */
package kd.scm.mal.business.order.entity;

/**
 * 电商订单取消参数
 */
public class MalEcOrderCancelParam {
    private String platForm;
    private String ecOrderId;
    private String token;

    public String getPlatForm() {
        return platForm;
    }

    public void setPlatForm(String platForm) {
        this.platForm = platForm;
    }

    public String getEcOrderId() {
        return ecOrderId;
    }

    public void setEcOrderId(String ecOrderId) {
        this.ecOrderId = ecOrderId;
    }

    public String getToken() {
        return token;
    }

    public void setToken(String token) {
        this.token = token;
    }
}
