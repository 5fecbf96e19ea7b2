/*
 * Pairs one order's statement data with the platform it came from, the mall order it was matched
 * to and the check result; only the check result can change after construction.
 */
package kd.scm.mal.business.statement.entity;

/**
 * 对账单据数据：电商对账数据及对应的商城订单和对账结果
 */
public class MalStatementDataEntity {
    private final String platform;
    /**
     * 0 when no mall order row matched the platform order.
     */
    private final long malOrderId;
    /**
     * Empty when nothing matched; for self statements it holds the mall order billno.
     */
    private final String localEcOrderId;
    private final MalEcStatementData ecStatementData;
    private String checkResult;

    public MalStatementDataEntity(String platform, long malOrderId, String localEcOrderId, MalEcStatementData ecStatementData) {
        this.platform = platform;
        this.malOrderId = malOrderId;
        this.localEcOrderId = localEcOrderId;
        this.ecStatementData = ecStatementData;
    }

    public String getPlatform() {
        return platform;
    }

    public long getMalOrderId() {
        return malOrderId;
    }

    public String getLocalEcOrderId() {
        return localEcOrderId;
    }

    public MalEcStatementData getEcStatementData() {
        return ecStatementData;
    }

    public String getCheckResult() {
        return checkResult;
    }

    public void setCheckResult(String checkResult) {
        this.checkResult = checkResult;
    }
}
