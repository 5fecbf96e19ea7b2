// Stand-in for the host platform (kd.bos): a bill row (bill id and entry id) in a link lookup.
package kd.bos.entity.botp.runtime;

public class BFRowId {
    private final Long billId;
    private final Long entryId;

    public BFRowId(Long billId, Long entryId) {
        this.billId = billId;
        this.entryId = entryId;
    }

    public Long getBillId() {
        return billId;
    }

    public Long getEntryId() {
        return entryId;
    }
}
