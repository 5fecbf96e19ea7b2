/*
 * Saves store data entities and logs how many were passed in.
 */
package kd.scm.common.store;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class SRMStoreDataTraceHelper {

    private static final Log log = LogFactory.getLog(SRMStoreDataTraceHelper.class);

    public static void saveStoreData(DynamicObject[] dataEntities) {
        SaveServiceHelper.save(dataEntities);
        // The log line runs only after save returns, so a failing save leaves no count logged.
        log.info("saveStoreData: " + dataEntities.length + " records saved");
    }
}
