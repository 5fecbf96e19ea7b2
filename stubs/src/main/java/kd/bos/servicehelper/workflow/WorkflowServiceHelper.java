// Stand-in for the host platform (kd.bos): workflow process instances, kept in the store
// (entity wf_processinstance: businesskey, state "running" / "abandoned").
package kd.bos.servicehelper.workflow;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;
import kd.bos.host.Query;
import kd.bos.host.Store;
import kd.bos.orm.query.QFilter;

public class WorkflowServiceHelper {
    private static List<DynamicObject> running(String businessKey) {
        return Query.load("wf_processinstance", new QFilter("businesskey", "=", businessKey).and("state", "=", "running").toArray());
    }

    public static boolean inProcess(String businessKey) {
        return !running(businessKey).isEmpty();
    }

    public static Long getProcessInstanceIdByBusinessKey(String businessKey) {
        List<DynamicObject> found = running(businessKey);
        return found.isEmpty() ? null : found.get(0).getLong("id");
    }

    public static void abandon(Long processInstanceId) {
        DynamicObject instance = Store.find("wf_processinstance", processInstanceId);
        if (instance == null || !"running".equals(instance.getString("state"))) {
            throw new KDException(new ErrorCode("bos.wf.abandonError", "流程实例不在运行中：" + processInstanceId), "");
        }
        instance.set("state", "abandoned");
        Store.put(instance);
    }
}
