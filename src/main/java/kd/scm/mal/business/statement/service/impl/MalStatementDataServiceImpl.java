/*
 * Builds statement entities in two ways and writes them as mal_statement_data bills. fetch turns
 * live mall order rows into self statements. fetchByDateRange and fetchByEcOrderIds take platform
 * statements from EcGroupApiUtil.getStatements and pass them to check, which compares each line's
 * sku, net quantity and tax price with the mall order placed under the platform's parent order id.
 * saveOrUpdate then finds or creates one bill per statement and replaces its lines.
 */
package kd.scm.mal.business.statement.service.impl;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.scm.common.ecapi.enums.EcPlatformEnum;
import kd.scm.common.helper.apiconnector.api.util.EcGroupApiUtil;
import kd.scm.mal.business.statement.entity.MalEcStatementData;
import kd.scm.mal.business.statement.entity.MalStatementDataEntity;
import kd.scm.mal.business.statement.entity.MalStatementDataFetchParam;
import kd.scm.mal.business.statement.enums.MalCheckResultEnum;
import kd.scm.mal.business.statement.service.MalStatementDataService;

/**
 * 对账数据服务（"STANDARD" 电商平台、"ZJ" 自营共用）：电商订单的对账数据取自电商平台并与商城订单核对，
 * 自营订单的对账数据取自商城订单本身。
 */
public class MalStatementDataServiceImpl implements MalStatementDataService {
    /**
     * Entry-level query: each result row is one order entry, with its order's id and billno
     * repeated; the aliases are the keys read below.
     */
    private static final String ROW_FIELDS = "id,billno,entryentity.id entryid,entryentity.goods goods,entryentity.goods.number sku,"
            + "entryentity.qty qty,entryentity.sumreturnreqqty returnqty,entryentity.taxprice taxprice";

    /** Self-operated statements, one per mall order: its live rows less the return-requested qty. */
    @Override
    public List<MalStatementDataEntity> fetch(MalStatementDataFetchParam param) {
        // The linked map keeps orders in the sequence their first row arrives and gathers all rows
        // of one order into one entity.
        Map<Long, MalStatementDataEntity> map = new LinkedHashMap<>();
        for (DynamicObject row : malOrderRows(new QFilter("id", "in", param.getMalOrderIds()))) {
            // The billno serves as both the local order id and the statement's order id, with no
            // creation time.
            MalStatementDataEntity entity = map.computeIfAbsent(row.getLong("id"), id -> new MalStatementDataEntity(param.getPlatform(),
                    id, row.getString("billno"), new MalEcStatementData(row.getString("billno"), null)));
            // No comparison is made here: the statement is the mall order itself, so it always
            // counts as matching.
            entity.setCheckResult(MalCheckResultEnum.NO_DIFF.getVal());
            entity.getEcStatementData().getItems().add(item(row.getString("sku"), qty(row), row.getBigDecimal("taxprice"), row));
        }
        return new ArrayList<>(map.values());
    }

    @Override
    public List<MalStatementDataEntity> fetchByDateRange(Date start, Date end, String platform, Object option) {
        return check(platform, EcGroupApiUtil.getStatements(platform, null, start, end));
    }

    @Override
    public List<MalStatementDataEntity> fetchByEcOrderIds(List<String> ecOrderIds, String platform, Object option) {
        return check(platform, EcGroupApiUtil.getStatements(platform, ecOrderIds, null, null));
    }

    /** Compares each platform statement line with the mall order row of the same goods (qty and tax price). */
    @SuppressWarnings("unchecked")
    private List<MalStatementDataEntity> check(String platform, List<Map<String, Object>> statements) {
        List<MalStatementDataEntity> list = new ArrayList<>();
        for (Map<String, Object> s : statements) {
            String orderId = (String) s.get("orderId");
            // Child orders are looked up under their parent id; with no parent, the order's own id
            // is used.
            String parentId = StringUtils.isBlank(s.get("parentOrderId")) ? orderId : (String) s.get("parentOrderId");
            // Mall rows are matched by jdorderid within the statement's platform, and every row of
            // that order is a candidate for every line.
            DynamicObjectCollection rows = malOrderRows(new QFilter("jdorderid", "=", parentId).and("platform", "=", platform));
            Map<String, DynamicObject> skuRows = new HashMap<>();
            // If two rows share a sku, the later one wins and only it is compared.
            rows.forEach(row -> skuRows.put(row.getString("sku"), row));
            MalEcStatementData data = new MalEcStatementData(orderId, (Date) s.get("createTime"));
            boolean same = true;
            for (Map<String, Object> line : (List<Map<String, Object>>) s.get("items")) {
                DynamicObject row = skuRows.get(line.get("sku"));
                // A line matches only if a row with its sku exists and its quantity and tax price
                // are equal by value, so 2.0 equals 2.00; mall rows missing from the statement are
                // not checked.
                same &= row != null && qty(row).compareTo((BigDecimal) line.get("qty")) == 0
                        && row.getBigDecimal("taxprice").compareTo((BigDecimal) line.get("taxPrice")) == 0;
                // Lines keep the platform's figures, not the mall row's, and are still added after
                // a mismatch; row may be null.
                data.getItems().add(item((String) line.get("sku"), (BigDecimal) line.get("qty"), (BigDecimal) line.get("taxPrice"), row));
            }
            MalStatementDataEntity entity = new MalStatementDataEntity(platform, rows.isEmpty() ? 0L : rows.get(0).getLong("id"),
                    rows.isEmpty() ? "" : rows.get(0).getString("billno"), data);
            entity.setCheckResult((same ? MalCheckResultEnum.NO_DIFF : MalCheckResultEnum.WITH_DIFF).getVal());
            list.add(entity);
        }
        return list;
    }

    /** Mall order rows (not cancelled) of the orders matching the filter. */
    private static DynamicObjectCollection malOrderRows(QFilter filter) {
        // The filter works per entry: rows with entrystatus F are dropped, so an order whose every
        // row is F returns no rows at all.
        return QueryServiceHelper.query("mal_order", ROW_FIELDS, filter.and("entryentity.entrystatus", "!=", "F").toArray());
    }

    /**
     * Net quantity is ordered less return-requested: 10 ordered with 4 requested gives 6.
     */
    private static BigDecimal qty(DynamicObject row) {
        return row.getBigDecimal("qty").subtract(row.getBigDecimal("returnqty"));
    }

    /** A statement line; row is the matching mall order row (null when none). */
    private static Map<String, Object> item(String sku, BigDecimal qty, BigDecimal taxPrice, DynamicObject row) {
        Map<String, Object> item = new HashMap<>();
        item.put("sku", sku);
        item.put("qty", qty);
        item.put("taxPrice", taxPrice);
        // Amount is quantity times tax price, e.g. 3 at 12.50 gives 37.50; both values must be
        // non-null.
        item.put("amount", qty.multiply(taxPrice));
        item.put("entryId", row == null ? null : row.get("entryid"));
        item.put("goodsId", row == null ? null : row.get("goods"));
        return item;
    }

    /** Writes each statement into its mal_statement_data bill (by platform order, held in ecorderid or localecorderid, or by mall order when self-operated). */
    @Override
    public void saveOrUpdate(List<MalStatementDataEntity> statementDataEntities) {
        for (MalStatementDataEntity entity : statementDataEntities) {
            MalEcStatementData data = entity.getEcStatementData();
            boolean self = EcPlatformEnum.ECPLATFORM_SELF.getVal().equals(entity.getPlatform());
            // Self bills are keyed by mall order id; platform bills by the order id, found in
            // either ecorderid or localecorderid.
            QFilter filter = self ? new QFilter("malorderid", "=", entity.getMalOrderId())
                    : new QFilter("ecorderid", "=", data.getEcOrderId()).or("localecorderid", "=", data.getEcOrderId());
            DynamicObject[] old = BusinessDataServiceHelper.load("mal_statement_data", "id",
                    filter.and("platform", "=", entity.getPlatform()).toArray());
            DynamicObject bill = old.length > 0 ? old[0] : BusinessDataServiceHelper.newDynamicObject("mal_statement_data");
            // Billno, platform and createtime are written only for new bills; every field below is
            // overwritten on each call.
            if (old.length == 0) {
                bill.set("billno", "MSD-" + data.getEcOrderId());
                bill.set("platform", entity.getPlatform());
                bill.set("createtime", data.getCreateTime() == null ? TimeServiceHelper.now() : data.getCreateTime());
            }
            // Self bills store an empty platform order id, which is why they are found by
            // malorderid instead.
            bill.set("ecorderid", self ? "" : data.getEcOrderId());
            bill.set("localecorderid", entity.getLocalEcOrderId());
            bill.set("malorderid", entity.getMalOrderId());
            bill.set("checkresult", entity.getCheckResult());
            DynamicObjectCollection rows = bill.getDynamicObjectCollection("entryentity");
            // Clearing first makes a repeat save replace the lines instead of appending
            // duplicates.
            rows.clear();
            for (Map<String, Object> item : data.getItems()) {
                DynamicObject row = rows.addNew();
                row.set("goods", item.get("goodsId"));
                row.set("goodsnumber", item.get("sku"));
                row.set("qty", item.get("qty"));
                row.set("taxprice", item.get("taxPrice"));
                row.set("taxamount", item.get("amount"));
                row.set("entryid", item.get("entryId"));
            }
            SaveServiceHelper.save(new DynamicObject[]{bill});
        }
    }
}
