// Stand-in for the host platform (kd.bos): the outcome of a push for one source bill.
package kd.bos.entity.botp.runtime;

public class SourceBillReport {
    private final String billNo;
    private final boolean success;
    private final String failMessage;

    public SourceBillReport(String billNo, boolean success, String failMessage) {
        this.billNo = billNo;
        this.success = success;
        this.failMessage = failMessage;
    }

    public String getBillNo() {
        return billNo;
    }

    public boolean isSuccess() {
        return success;
    }

    public String getFailMessage() {
        return failMessage;
    }
}
