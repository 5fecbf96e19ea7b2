/*
 * Static, stateless helpers for moving mall orders downstream. getPushTargetDataList returns
 * unsaved target bills, which the other helpers can adjust before doSaveOperation stores them:
 * supplier and partner lookups, settlement suppliers and business type. doOperation runs any
 * further operation by pk, and the option from createDefaultOpiton can go to both.
 */
package kd.scm.mal.common.util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.botp.runtime.ConvertOperationResult;
import kd.bos.entity.botp.runtime.PushArgs;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.botp.ConvertServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.scm.common.util.CommonUtil;

/**
 * Helpers for the mall's business flow: pushing mall orders to downstream bills and running operations.
 */
public class MalBizFowUtil {

    /** Option for operations the mall runs itself: no permission check, non-strict, no workflow. */
    public static OperateOption createDefaultOpiton() {
        OperateOption option = OperateOption.create();
        // The variables are stored as the strings true and false, not as booleans.
        option.setVariableValue("ishasright", String.valueOf(true));
        option.setVariableValue("isStrict", String.valueOf(false));
        option.setVariableValue("WF", String.valueOf(false));
        return option;
    }

    /**
     * Pushes the selected source rows (rows with "id" and entry id "entryentity") to the target entity
     * without saving, and returns the target bills.
     */
    public static List<DynamicObject> getPushTargetDataList(DynamicObjectCollection rows, String srcEntityKey, String targetEntityKey) {
        // Input rows are flat, one per entry: id gives the bill pk and the entryentity field gives
        // the entry pk.
        List<ListSelectedRow> selectedRows = new ArrayList<>(rows.size());
        for (DynamicObject row : rows) {
            ListSelectedRow selectedRow = new ListSelectedRow(row.getLong("id"));
            selectedRow.setEntryEntityKey("entryentity");
            selectedRow.setEntryPrimaryKeyValue(row.getLong("entryentity"));
            selectedRows.add(selectedRow);
        }
        PushArgs pushArgs = new PushArgs();
        pushArgs.setSourceEntityNumber(srcEntityKey);
        pushArgs.setTargetEntityNumber(targetEntityKey);
        pushArgs.setSelectedRows(selectedRows);
        // autoSave off leaves the target bills unsaved, so the caller must save them.
        pushArgs.setAutoSave(false);
        ConvertOperationResult result = ConvertServiceHelper.push(pushArgs);
        // A failed conversion throws with the converter's message, so no partial list is returned.
        if (!result.isSuccess()) {
            throw new KDBizException(result.getMessage());
        }
        // Targets are loaded through loadRefence against the target entity's metadata, so their
        // reference data is filled in.
        return result.loadTargetDataObjects(BusinessDataServiceHelper::loadRefence, EntityMetadataCache.getDataEntityType(targetEntityKey));
    }

    /**
     * Supplier ids of the bills, with duplicates merged.
     */
    public static Set<Long> getSupplierIdSet(List<DynamicObject> bills) {
        Set<Long> supplierIds = new HashSet<>(bills.size());
        for (DynamicObject bill : bills) {
            supplierIds.add(bill.getLong("supplier.id"));
        }
        return supplierIds;
    }

    /** @return supplier id -> id of its business partner (suppliers without one are left out) */
    public static Map<Long, Object> getBizPartner(Set<Long> supplierIds) {
        Map<Long, Object> partners = new HashMap<>(supplierIds.size());
        for (DynamicObject row : QueryServiceHelper.query("bd_supplier", "id,bizpartner.id bizpartner",
                new QFilter("id", "in", supplierIds).toArray())) {
            // Suppliers whose business partner id is 0 are skipped, and ids with no bd_supplier
            // record are simply absent.
            if (row.getLong("bizpartner") != 0L) {
                partners.put(row.getLong("id"), row.getLong("bizpartner"));
            }
        }
        return partners;
    }

    /** Settlement defaults of a purchase order: its supplier invoices and is paid unless set otherwise. */
    public static void setCenterBalance(DynamicObject purOrder) {
        long supplierId = purOrder.getLong("supplier.id");
        for (String field : new String[]{"invoicesupplier", "receivesupplier"}) {
            // Each field is filled only when it is empty and the bill has a supplier, so values
            // already set are kept; e.g. supplier 100 with receivesupplier 200 gets
            // invoicesupplier 100 and keeps 200.
            if (purOrder.getLong(field + ".id") == 0L && supplierId != 0L) {
                purOrder.set(field, supplierId);
            }
        }
    }

    /** Sets each mall order's business type from the purchase type of its first row that has one. */
    public static void setBizTypeByPurtype(List<DynamicObject> malOrders) {
        for (DynamicObject malOrder : malOrders) {
            for (DynamicObject entry : malOrder.getDynamicObjectCollection("entryentity")) {
                long bizTypeId = entry.getLong("purtype.biztype.id");
                // The first entry with a business type wins and the loop stops; orders with none
                // keep their current businesstype.
                if (bizTypeId != 0L) {
                    malOrder.set("businesstype", bizTypeId);
                    break;
                }
            }
        }
    }

    /**
     * Runs the entity's save operation rather than writing directly, and returns the result
     * unchecked for the caller to inspect.
     */
    public static OperationResult doSaveOperation(String entityName, List<DynamicObject> dataEntities, OperateOption option) {
        return OperationServiceHelper.executeOperate("save", entityName, dataEntities.toArray(new DynamicObject[0]), option);
    }

    /**
     * @param skipEmpty   do nothing when there are no pks
     * @param throwOnFail throw the operation's messages when it fails
     */
    public static void doOperation(String entityName, String operationKey, Object[] pks, OperateOption option,
            boolean skipEmpty, boolean throwOnFail) {
        // With skipEmpty false, an empty pk array still reaches executeOperate.
        if (skipEmpty && pks.length == 0) {
            return;
        }
        OperationResult result = OperationServiceHelper.executeOperate(operationKey, entityName, pks, option);
        // With throwOnFail false, the result is not examined at all.
        if (throwOnFail) {
            CommonUtil.check(result);
        }
    }
}
