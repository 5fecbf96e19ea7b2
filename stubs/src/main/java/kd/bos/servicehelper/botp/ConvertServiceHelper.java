// Stand-in for the host platform (kd.bos): pushes source bills into target bills by the convert
// rules in metadata/convert.json, calls the rule's plug-in, records the links between rows and
// writes the saved targets' ids back to the source rows when the rule asks.
package kd.bos.servicehelper.botp;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import com.fasterxml.jackson.databind.JsonNode;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.ExtendedDataEntitySet;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.botp.plugin.AbstractConvertPlugIn;
import kd.bos.entity.botp.plugin.args.AfterConvertEventArgs;
import kd.bos.entity.botp.runtime.ConvertOperationResult;
import kd.bos.entity.botp.runtime.PushArgs;
import kd.bos.entity.botp.runtime.SourceBillReport;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.host.Metadata;
import kd.bos.host.Query;
import kd.bos.host.Store;
import kd.bos.host.Values;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class ConvertServiceHelper {
    public static ConvertOperationResult push(PushArgs args) {
        Map<String, Set<String>> selected = new LinkedHashMap<>();
        for (ListSelectedRow row : args.getSelectedRows()) {
            Set<String> entries = selected.computeIfAbsent(String.valueOf(row.getPrimaryKeyValue()), k -> new HashSet<>());
            if (row.getEntryPrimaryKeyValue() != null) {
                entries.add(String.valueOf(row.getEntryPrimaryKeyValue()));
            }
        }
        List<DynamicObject> sources = new ArrayList<>();
        for (String pk : selected.keySet()) {
            DynamicObject source = Store.find(args.getSourceEntityNumber(), pk);
            if (source != null) {
                sources.add(source);
            }
        }
        ConvertOperationResult result = convert(args.getSourceEntityNumber(), args.getTargetEntityNumber(), sources, selected);
        if (result.isSuccess() && args.isAutoSave()) {
            OperationResult save = OperationServiceHelper.executeOperate("save", args.getTargetEntityNumber(),
                    result.getTargets().toArray(new DynamicObject[0]), OperateOption.create());
            if (!save.isSuccess()) {
                result.fail(save.getAllErrorOrValidateInfo().get(0).getMessage());
            }
            writeBack(args.getSourceEntityNumber(), args.getTargetEntityNumber(), sources, save.getSuccessPkIds());
        }
        return result;
    }

    /**
     * Host use: builds the targets of the given sources (only the selected entry rows, when a
     * bill's selection is not empty), one target per source bill and groupBy value.
     */
    public static ConvertOperationResult convert(String source, String target, List<DynamicObject> sources,
                                                 Map<String, Set<String>> selected) {
        ConvertOperationResult result = new ConvertOperationResult();
        JsonNode rule = Metadata.convertRule(source, target);
        if (rule == null) {
            result.fail("no convert rule " + source + " -> " + target);
            return result;
        }
        MainEntityType targetType = Metadata.entity(target);
        String sourceEntry = rule.path("sourceEntry").asText();
        String targetEntry = rule.path("targetEntry").asText();
        List<DynamicObject> links = new ArrayList<>();
        try {
            for (DynamicObject bill : sources) {
                Set<String> rows = selected == null ? null : selected.get(String.valueOf(bill.getPkValue()));
                Map<String, DynamicObject> groups = new LinkedHashMap<>();
                for (DynamicObject row : bill.getDynamicObjectCollection(sourceEntry)) {
                    if (rows != null && !rows.isEmpty() && !rows.contains(String.valueOf(row.getPkValue()))) {
                        continue;
                    }
                    Map<String, DynamicObject> bound = Collections.singletonMap(sourceEntry, row);
                    StringBuilder key = new StringBuilder();
                    for (String path : rule.path("groupBy").asText().split("\\s+")) {
                        key.append(path.isEmpty() ? "" : value(bill, path, bound)).append('|');
                    }
                    DynamicObject t = groups.get(key.toString());
                    if (t == null) {
                        t = new DynamicObject(targetType);
                        t.set("id", Store.newId());
                        map(t, rule.path("header"), bill, bound);
                        groups.put(key.toString(), t);
                    }
                    DynamicObject tr = t.getDynamicObjectCollection(targetEntry).addNew();
                    tr.set("id", Store.newId());
                    map(tr, rule.path("entry"), bill, bound);
                    DynamicObject link = new DynamicObject(Metadata.entity("botp_link"));
                    link.set("sentity", source);
                    link.set("sbillid", bill.getPkValue());
                    link.set("sentryid", row.getPkValue());
                    link.set("tentity", target);
                    link.set("tbillid", t.getPkValue());
                    link.set("tentryid", tr.getPkValue());
                    links.add(link);
                }
                result.getTargets().addAll(groups.values());
                result.getBillReports().add(new SourceBillReport(bill.getString("billno"), !groups.isEmpty(),
                        groups.isEmpty() ? "no rows to push" : ""));
            }
            if (rule.hasNonNull("plugin")) {
                AbstractConvertPlugIn plugIn = (AbstractConvertPlugIn) Metadata.newInstance(rule.path("plugin").asText());
                plugIn.initialize(targetType);
                ExtendedDataEntitySet set = new ExtendedDataEntitySet();
                set.Parse(result.getTargets().toArray(new DynamicObject[0]), targetType);
                plugIn.afterConvert(new AfterConvertEventArgs(set));
                result.getTargets().clear();
                for (ExtendedDataEntity e : set.FindByEntityKey(target)) {
                    result.getTargets().add(e.getDataEntity());
                }
            }
            links.forEach(Store::put);
        } catch (RuntimeException e) {
            result.getTargets().clear();
            result.getBillReports().clear();
            for (DynamicObject bill : sources) {
                result.getBillReports().add(new SourceBillReport(bill.getString("billno"), false, e.getMessage()));
            }
            result.fail(String.valueOf(e.getMessage()));
        }
        if (result.getTargets().isEmpty() && result.isSuccess()) {
            result.fail("no rows to push");
        }
        return result;
    }

    /**
     * The rule's write-back ("writeBack": source entry field): each source row linked to a saved
     * target gets that target bill's id; the sources are saved.
     */
    public static void writeBack(String source, String target, List<DynamicObject> sources, List<Object> savedIds) {
        JsonNode rule = Metadata.convertRule(source, target);
        String field = rule == null ? "" : rule.path("writeBack").asText();
        if (field.isEmpty() || savedIds.isEmpty()) {
            return;
        }
        QFilter filter = new QFilter("sentity", "=", source).and("tentity", "=", target).and("tbillid", "in", savedIds);
        for (DynamicObject link : Query.load("botp_link", filter.toArray())) {
            for (DynamicObject bill : sources) {
                if (Values.eq(bill.getPkValue(), link.get("sbillid"))) {
                    bill.getDynamicObjectCollection(rule.path("sourceEntry").asText()).stream()
                            .filter(r -> Values.eq(r.getPkValue(), link.get("sentryid")))
                            .forEach(r -> r.set(field, link.get("tbillid")));
                }
            }
        }
        SaveServiceHelper.save(sources.toArray(new DynamicObject[0]));
    }

    private static void map(DynamicObject target, JsonNode fields, DynamicObject bill, Map<String, DynamicObject> bound) {
        fields.fields().forEachRemaining(f -> target.set(f.getKey(), value(bill, f.getValue().asText(), bound)));
    }

    private static Object value(DynamicObject bill, String path, Map<String, DynamicObject> bound) {
        return path.startsWith("=") ? path.substring(1) : Query.first(bill, path, bound);
    }
}
