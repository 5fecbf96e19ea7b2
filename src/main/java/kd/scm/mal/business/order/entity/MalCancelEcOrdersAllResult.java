/*
 * Holds the outcome of cancelling a batch of platform orders: a success count, a summary title,
 * the joined error text and one result per order in request order.
 */
package kd.scm.mal.business.order.entity;

import java.util.ArrayList;
import java.util.List;

/**
 * 批量取消电商订单的结果（序列化后放入操作结果）
 */
public class MalCancelEcOrdersAllResult {
    private int successNum;
    private String cancelResultMessageTitle;
    private String errorMessage;
    /**
     * Starts as an empty list so the service can add results directly; the setter replaces the
     * whole list.
     */
    private List<MalEcOrderCancelResult> malEcOrderCancelResults = new ArrayList<>();

    public int getSuccessNum() {
        return successNum;
    }

    public void setSuccessNum(int successNum) {
        this.successNum = successNum;
    }

    public String getCancelResultMessageTitle() {
        return cancelResultMessageTitle;
    }

    public void setCancelResultMessageTitle(String cancelResultMessageTitle) {
        this.cancelResultMessageTitle = cancelResultMessageTitle;
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    public void setErrorMessage(String errorMessage) {
        this.errorMessage = errorMessage;
    }

    public List<MalEcOrderCancelResult> getMalEcOrderCancelResults() {
        return malEcOrderCancelResults;
    }

    public void setMalEcOrderCancelResults(List<MalEcOrderCancelResult> malEcOrderCancelResults) {
        this.malEcOrderCancelResults = malEcOrderCancelResults;
    }
}
