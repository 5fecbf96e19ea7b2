/*
 * Describes one bill's inventory change for the goods inventory service: the operation, entity and
 * bill that caused it, the audit date, and the goods lines with their quantities. It is
 * Serializable, as are the sku lines it holds.
 */
package kd.scm.malcore.domain;

import java.io.Serializable;
import java.util.Date;
import java.util.List;

public class GoodsInventoryHandleOrder implements Serializable {
    private static final long serialVersionUID = 1L;
    /** the operation causing the change: submit, unsubmit, audit, cancel */
    private String operationName;
    private String entityName;
    private String billNo;
    private Date auditDate;
    /**
     * Each item is one goods with the quantity to change. The list is stored and returned as
     * given.
     */
    private List<GoodsInventoryHandleSku> skuList;

    public String getOperationName() { return operationName; }
    public void setOperationName(String operationName) { this.operationName = operationName; }
    public String getEntityName() { return entityName; }
    public void setEntityName(String entityName) { this.entityName = entityName; }
    public String getBillNo() { return billNo; }
    public void setBillNo(String billNo) { this.billNo = billNo; }
    public Date getAuditDate() { return auditDate; }
    public void setAuditDate(Date auditDate) { this.auditDate = auditDate; }
    public List<GoodsInventoryHandleSku> getSkuList() { return skuList; }
    public void setSkuList(List<GoodsInventoryHandleSku> skuList) { this.skuList = skuList; }
}
