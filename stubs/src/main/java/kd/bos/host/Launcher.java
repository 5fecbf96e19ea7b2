// Stand-in for the host platform (kd.bos): the host's part. Seeds the store from a data file, runs
// an operation, publishes an event or sets an inventory bill's book date, then prints the result
// and every record of the store as JSON.
//   operate <data.json> <entity> <opKey> <ids|all> [name=value ...]
//   event <data.json> <eventNumber> <businessKey>...   |   event <data.json> <eventNumber> --json '<json>'
//   bookdate <data.json> <entity> <id>
package kd.bos.host;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.scm.mal.opplugin.scmc.CloseDateHelper;

public final class Launcher {
    private Launcher() {
    }

    public static void main(String[] args) throws Exception {
        if (args.length < 3) {
            System.err.println("usage: operate <data.json> <entity> <opKey> <ids|all> [name=value ...] | "
                    + "event <data.json> <eventNumber> <businessKey>... | event <data.json> <eventNumber> --json <json> | "
                    + "bookdate <data.json> <entity> <id>");
            System.exit(2);
        }
        Store.seedFile(args[1]);
        Map<String, Object> out = new LinkedHashMap<>();
        if ("operate".equals(args[0])) {
            out.put("result", describe(operate(args[2], args[3], args[4], Arrays.copyOfRange(args, 5, args.length))));
        } else if ("event".equals(args[0])) {
            out.put("returned", "--json".equals(args[3]) ? Events.publishJson(args[2], args[4])
                    : Events.publish(new kd.bos.bec.model.EntityEvent(Store.newId(), args[2], Arrays.asList(Arrays.copyOfRange(args, 3, args.length)))));
        } else {
            DynamicObject bill = Store.find(args[2], args[3]);
            CloseDateHelper.initBookDate(args[2], bill);
            out.put("bookdate", Store.plain(bill.get("bookdate")));
        }
        out.put("store", Store.dump());
        System.out.println(Store.toJson(out));
    }

    public static OperationResult operate(String entity, String opKey, String ids, String... variables) {
        OperateOption option = OperateOption.create();
        for (String v : variables) {
            option.setVariableValue(v.substring(0, v.indexOf('=')), v.substring(v.indexOf('=') + 1));
        }
        List<Object> pks = new ArrayList<>();
        if ("all".equals(ids)) {
            Store.records(entity).forEach(r -> pks.add(r.getPkValue()));
        } else {
            pks.addAll(Arrays.asList(ids.split(",")));
        }
        return OperationServiceHelper.executeOperate(opKey, entity, pks.toArray(), option);
    }

    public static Map<String, Object> describe(OperationResult result) {
        Map<String, Object> r = new LinkedHashMap<>();
        r.put("success", result.isSuccess());
        r.put("successPkIds", result.getSuccessPkIds());
        r.put("billNos", result.getBillNos());
        r.put("message", result.getMessage());
        List<Object> errors = new ArrayList<>();
        for (IOperateInfo info : result.getAllErrorOrValidateInfo()) {
            OperateErrorInfo e = (OperateErrorInfo) info;
            Map<String, Object> m = new LinkedHashMap<>();
            m.put("pk", e.getPkValue());
            m.put("level", e.getLevel());
            m.put("title", e.getTitle());
            m.put("message", e.getMessage());
            if (!e.getErrorCustInfos().isEmpty()) {
                m.put("custInfos", e.getErrorCustInfos());
            }
            errors.add(m);
        }
        r.put("errors", errors);
        r.put("customData", result.getCustomData());
        return r;
    }
}
