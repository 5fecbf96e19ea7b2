// Stand-in for the host platform (kd.bos): runs an entity's operation the way the host does:
// the status rule of submit, unsubmit, audit and unaudit, plug-ins and validators from
// metadata/operations.json, the operation's built-in effect, a rollback of the run's store changes
// on an exception before the transaction ends, then the event "entity.opKey".
package kd.bos.servicehelper.operation;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import com.fasterxml.jackson.databind.JsonNode;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.botp.runtime.ConvertOperationResult;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.entity.plugin.args.ReturnOperationArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.entity.validate.ValidationErrorInfo;
import kd.bos.exception.KDBizException;
import kd.bos.host.Events;
import kd.bos.host.Metadata;
import kd.bos.host.Store;
import kd.bos.host.Values;
import kd.bos.servicehelper.botp.ConvertServiceHelper;

public class OperationServiceHelper {
    public static OperationResult executeOperate(String operationKey, String entityName, Object[] data, OperateOption option) {
        OperationResult result = new OperationResult();
        Object snapshot = Store.snapshot();
        boolean committed = false;
        try {
            MainEntityType type = Metadata.entity(entityName);
            JsonNode config = Metadata.operation(entityName, operationKey);
            List<DynamicObject> objs = new ArrayList<>();
            for (Object item : data) {
                DynamicObject obj = item instanceof DynamicObject ? (DynamicObject) item : Store.find(entityName, item);
                if (obj == null) {
                    result.addErrorInfo(new OperateErrorInfo(item, operationKey, "数据不存在：" + item, ErrorLevel.Error));
                } else {
                    objs.add(obj);
                }
            }
            DynamicObject[] all = objs.toArray(new DynamicObject[0]);
            List<AbstractOperationServicePlugIn> plugIns = new ArrayList<>();
            config.path("plugins").forEach(c -> plugIns.add((AbstractOperationServicePlugIn) Metadata.newInstance(c.asText())));
            AddValidatorsEventArgs addValidators = new AddValidatorsEventArgs(all);
            config.path("validators").forEach(c -> addValidators.addValidator((AbstractValidator) Metadata.newInstance(c.asText())));
            for (AbstractOperationServicePlugIn p : plugIns) {
                p.initialize(type, option, result);
                p.onPreparePropertys(new PreparePropertysEventArgs());
            }
            for (AbstractOperationServicePlugIn p : plugIns) {
                p.onAddValidators(addValidators);
            }
            List<ExtendedDataEntity> extended = new ArrayList<>();
            for (int i = 0; i < all.length; i++) {
                extended.add(new ExtendedDataEntity(all[i], i));
            }
            Set<Integer> failed = new HashSet<>();
            String required = statusBefore(kind(config.path("effect"), operationKey));
            for (ExtendedDataEntity e : extended) {
                DynamicObject obj = e.getDataEntity();
                if (required != null && type.fields.containsKey("billstatus") && !required.equals(obj.getString("billstatus"))) {
                    result.addErrorInfo(new OperateErrorInfo(obj.getPkValue(), operationKey, String.format(
                            "%s：单据状态为%s，不能执行此操作。", obj.getString("billno"), obj.getString("billstatus")), ErrorLevel.Error));
                    failed.add(e.getDataEntityIndex());
                }
            }
            for (AbstractValidator v : addValidators.getValidators()) {
                v.initialize(extended.toArray(new ExtendedDataEntity[0]), option);
                v.validate();
                for (ValidationErrorInfo info : v.getValidateResult().getErrors()) {
                    result.addErrorInfo(info);
                    if (info.getLevel() == ErrorLevel.Error) {
                        failed.add(info.getDataEntityIndex());
                    }
                }
                v.getValidateResult().getFeedbackCusOpData().forEach(result.getCustomData()::put);
            }
            extended.removeIf(e -> failed.contains(e.getDataEntityIndex()));
            if (extended.isEmpty()) {
                return result;
            }
            BeforeOperationArgs before = new BeforeOperationArgs(operationKey, extended);
            for (AbstractOperationServicePlugIn p : plugIns) {
                p.beforeExecuteOperationTransaction(before);
                if (before.isCancel()) {
                    throw new KDBizException(before.getCancelMessage());
                }
            }
            DynamicObject[] objects = before.getDataEntities();
            BeginOperationTransactionArgs begin = new BeginOperationTransactionArgs(objects);
            for (AbstractOperationServicePlugIn p : plugIns) {
                p.beginOperationTransaction(begin);
            }
            effect(config.path("effect"), operationKey, entityName, objects, option, result, snapshot);
            for (AbstractOperationServicePlugIn p : plugIns) {
                p.endOperationTransaction(new EndOperationTransactionArgs(objects));
            }
            // The transaction is committed here: a failure after it keeps what the operation stored.
            committed = true;
            for (AbstractOperationServicePlugIn p : plugIns) {
                p.afterExecuteOperationTransaction(new AfterOperationArgs(objects));
            }
            for (AbstractOperationServicePlugIn p : plugIns) {
                p.onReturnOperation(new ReturnOperationArgs());
            }
            for (DynamicObject obj : objects) {
                result.getSuccessPkIds().add(obj.getPkValue());
                result.getBillNos().put(obj.getPkValue(), obj.getString("billno"));
            }
        } catch (RuntimeException e) {
            System.err.println(entityName + "." + operationKey + (committed ? " failed after its transaction:" : " failed, rolled back:"));
            e.printStackTrace();
            if (!committed) {
                Store.restore(snapshot);
            }
            result.getSuccessPkIds().clear();
            result.getBillNos().clear();
            result.addErrorInfo(new OperateErrorInfo(null, operationKey, String.valueOf(e.getMessage()), ErrorLevel.Error));
            return result;
        }
        if (!result.getSuccessPkIds().isEmpty()) {
            List<String> keys = new ArrayList<>();
            result.getSuccessPkIds().forEach(pk -> keys.add(String.valueOf(pk)));
            Events.publishEntityEvent(entityName + "." + operationKey, keys);
        }
        return result;
    }

    /** The built-in effect of the operation on its valid data entities. */
    private static void effect(JsonNode effect, String operationKey, String entityName, DynamicObject[] objects,
                               OperateOption option, OperationResult result, Object snapshot) {
        String kind = kind(effect, operationKey);
        if (effect.has("set")) {
            for (DynamicObject obj : objects) {
                effect.path("set").fields().forEachRemaining(f -> obj.set(f.getKey(), f.getValue().asText()));
                Store.putChanges(obj, snapshot);
            }
        } else if (effect.has("push")) {
            push(effect, entityName, objects, option, result);
        } else if ("delete".equals(kind)) {
            for (DynamicObject obj : objects) {
                Store.remove(entityName, obj.getPkValue());
            }
        } else if ("rowterminate".equals(kind)) {
            ListSelectedRowCollection rows = SerializationUtils.fromJsonString(
                    option.getVariableValue("bos_listselectedrowcollection"), ListSelectedRowCollection.class);
            for (ListSelectedRow row : rows) {
                for (DynamicObject obj : objects) {
                    if (Values.eq(obj.getPkValue(), row.getPrimaryKeyValue())) {
                        obj.getDynamicObjectCollection(row.getEntryEntityKey()).stream()
                                .filter(r -> Values.eq(r.getPkValue(), row.getEntryPrimaryKeyValue()))
                                .forEach(r -> r.set("rowterminate", true));
                        Store.putChanges(obj, snapshot);
                    }
                }
            }
        } else if ("save".equals(kind)) {
            for (DynamicObject obj : objects) {
                stamp(obj, entityName);
                Store.put(obj);
            }
        } else {
            String status = "submit".equals(kind) ? "B" : "audit".equals(kind) ? "C"
                    : "unsubmit".equals(kind) || "unaudit".equals(kind) ? "A" : null;
            String enable = "enable".equals(kind) ? "1" : "disable".equals(kind) ? "0" : null;
            if (status == null && enable == null) {
                return;
            }
            for (DynamicObject obj : objects) {
                if (enable != null) {
                    obj.set("enable", enable);
                } else {
                    obj.set("billstatus", status);
                    if ("C".equals(status) && obj.getDataEntityType().fields.containsKey("auditdate")) {
                        obj.set("auditdate", new Date());
                        obj.set("auditor", RequestContext.get().getCurrUserId());
                    }
                }
                Store.putChanges(obj, snapshot);
            }
        }
    }

    /** The built-in effect's name: the operation key when none is configured, "" for a set or push. */
    private static String kind(JsonNode effect, String operationKey) {
        return effect.isMissingNode() ? operationKey : effect.isTextual() ? effect.asText() : "";
    }

    /** The status a bill must be in for the host to run submit (saved), unsubmit and audit (submitted), unaudit (audited). */
    private static String statusBefore(String kind) {
        return "submit".equals(kind) ? "A" : "unsubmit".equals(kind) || "audit".equals(kind) ? "B" : "unaudit".equals(kind) ? "C" : null;
    }

    /** What a save fills in on a new bill: status, number, creator and creation time. */
    private static void stamp(DynamicObject obj, String entityName) {
        java.util.Map<String, String> fields = obj.getDataEntityType().fields;
        if (fields.containsKey("billstatus") && Values.isEmpty(obj.get("billstatus"))) {
            obj.set("billstatus", "A");
        }
        if (obj.getLong("id") == 0 && !obj.getDataEntityType().stringPk) {
            obj.set("id", Store.newId());
        }
        if (fields.containsKey("billno") && Values.isEmpty(obj.get("billno"))) {
            obj.set("billno", entityName.toUpperCase() + "-" + obj.getPkValue());
        }
        if (obj.getDataEntityType().refs.containsKey("creator") && obj.getLong("creator_id") == 0) {
            obj.set("creator", RequestContext.get().getCurrUserId());
        }
        if (fields.containsKey("createtime") && obj.get("createtime") == null) {
            obj.set("createtime", new Date());
        }
    }

    /** Pushes the entities by the convert rule, then saves and submits the targets when asked. */
    private static void push(JsonNode effect, String entityName, DynamicObject[] objects, OperateOption option,
                             OperationResult result) {
        String target = effect.path("push").asText();
        ConvertOperationResult converted = ConvertServiceHelper.convert(entityName, target, java.util.Arrays.asList(objects), null);
        if (!converted.isSuccess()) {
            throw new KDBizException(converted.getMessage());
        }
        Object[] ids = converted.getTargets().toArray();
        for (String op : new String[]{"save", "submit"}) {
            if (effect.path(op).asBoolean()) {
                OperationResult r = executeOperate(op, target, ids, option);
                for (IOperateInfo info : r.getAllErrorOrValidateInfo()) {
                    OperateErrorInfo error = new OperateErrorInfo(info.getPkValue(), op, info.getMessage(), ((OperateErrorInfo) info).getLevel());
                    error.getErrorCustInfos().put("targetoptype", op);
                    error.getErrorCustInfos().put("targetpkvalue", String.valueOf(info.getPkValue()));
                    result.addErrorInfo(error);
                }
                ids = r.getSuccessPkIds().toArray();
                if ("save".equals(op)) {
                    ConvertServiceHelper.writeBack(entityName, target, java.util.Arrays.asList(objects), r.getSuccessPkIds());
                }
            }
        }
    }
}
