/*
 * Works out the latest closing date that applies to an inventory bill and uses it to fill in the
 * bill's booking date. getInvCloseDate groups the bill's warehouses by organization, turns them
 * into one OR filter and reads the newest close record. getCalCloseDate collects the owners on the
 * entries, asks the fi/cal CalCloseService for their close dates and keeps the latest.
 * getCloseDateMap picks the later of the two and tags where it came from, and initBookDate moves
 * the booking date past that date. All methods are static and share no state.
 */
package kd.scm.mal.opplugin.scmc;

import java.util.Arrays;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntityType;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 描述 :关闭日期工具类
 */
public class CloseDateHelper {

    /**
     * Entity names whose entries carry an "afterentity" sub-collection with its own warehouse1
     * field. getAllOwnerIds never reads out-owners for these names.
     */
    public static final List<String> TRANSFORMBILL = Arrays.asList(
            "im_assembbill", "im_adjustbill", "im_disassemblebill");

    /**
     * 功能描述：获取关闭日期，closeDate:存货关账日期与核算关账日期中较晚的一个，key:来源（inv 存货，cal 核算）
     */
    public static Map<String, Object> getCloseDateMap(String entityName, DynamicObject bill) {
        // dateSource starts as "inv" and switches to "cal" only when the calculated date is
        // chosen.
        Map<String, Object> closeDateMap = new HashMap<>(2);
        String dateSource = "inv";
        Date invCloseDate = getInvCloseDate(entityName, bill);
        Date calCloseDate = getCalCloseDate(entityName, bill);
        // Returns null, not an empty map, when neither source has a date. initBookDate treats null
        // as "no close date" and falls back to the business date.
        if (null == invCloseDate && null == calCloseDate) {
            return null;
        }
        Date closeDate;
        if (null != invCloseDate && null != calCloseDate) {
            // Equal dates make after() false, so the cal date wins the tie. For example, two
            // identical dates give key "cal".
            if (invCloseDate.after(calCloseDate)) {
                closeDate = invCloseDate;
            } else {
                closeDate = calCloseDate;
                dateSource = "cal";
            }
        } else if (null == invCloseDate) {
            closeDate = calCloseDate;
            dateSource = "cal";
        } else {
            closeDate = invCloseDate;
        }
        closeDateMap.put("closeDate", closeDate);
        closeDateMap.put("key", dateSource);
        return closeDateMap;
    }

    /**
     * 获取存货关闭日期：取关账记录中最新的一条记录上的关账日期。
     * 每个单据可有多个组织，取各个组织及仓库下关账日期最大的那一个日期。
     *
     * @param bill 单据
     * @return java.util.date
     */
    public static Date getInvCloseDate(String entityName, DynamicObject bill) {
        // Keys are organization ids and values are the warehouse ids seen under that organization.
        HashMap<Long, Set<Long>> orgWarehouseMap = getAllOrgWarehouseMap(entityName, bill);
        QFilter closeFilter = buildOrgWarehousesFilter(orgWarehouseMap);
        // With no organization/warehouse pair there is nothing to filter on, so the result is no
        // close date rather than a query over every record.
        if (closeFilter == null) {
            return null;
        }
        Date closeDate = null;
        closeFilter.and(new QFilter("isdelete", "<>", true));
        // Rows are sorted by closedate descending and cut to one, so the loop assigns at most once
        // and yields the latest date across all matching pairs. try-with-resources closes the
        // DataSet.
        try (DataSet dataSet = QueryServiceHelper.queryDataSet("im_closeaccountrecord",
                "im_closeaccountrecord", "closedate", closeFilter.toArray(),
                "closedate desc").top(1)) {
            for (Row row : dataSet) {
                closeDate = row.getDate("closedate");
            }
        }
        return closeDate;
    }

    private static HashMap<Long, Set<Long>> getAllOrgWarehouseMap(String entityName, DynamicObject bill) {
        DynamicObjectCollection entrys = bill.getDynamicObjectCollection("billentry");
        HashMap<Long, Set<Long>> orgWarehouseMap = new HashMap<>(16);
        for (DynamicObject entry : entrys) {
            DynamicObject warehouseDyc = entry.getDynamicObject("warehouse");
            // The organization comes from the bill header, so every entry's warehouse is filed
            // under the same org key.
            DynamicObject orgDyc = bill.getDynamicObject("org");
            getAllOrgWarehouse(orgWarehouseMap, orgDyc, warehouseDyc);
            // Direct transfer bills also file each entry's out warehouse under the header outorg.
            if (entityName.equals("im_transdirbill")) {
                DynamicObject outWarehouseDyc = entry.getDynamicObject("outwarehouse");
                DynamicObject outOrg = bill.getDynamicObject("outorg");
                getAllOrgWarehouse(orgWarehouseMap, outOrg, outWarehouseDyc);
            }
            if (TRANSFORMBILL.contains(entityName)) {
                DynamicObjectCollection afterEntryDycs = entry.getDynamicObjectCollection("afterentity");
                for (DynamicObject afterDyc : afterEntryDycs) {
                    DynamicObject afterWarehouseDyc = afterDyc.getDynamicObject("warehouse1");
                    // Warehouses from the after-conversion rows are filed under the header org,
                    // the same as the entry warehouse.
                    getAllOrgWarehouse(orgWarehouseMap, orgDyc, afterWarehouseDyc);
                }
            }
        }
        return orgWarehouseMap;
    }

    private static void getAllOrgWarehouse(HashMap<Long, Set<Long>> orgWarehouseMap, DynamicObject org, DynamicObject warehouse) {
        // Pairs missing either side are skipped. isNull also treats empty strings, collections,
        // arrays and maps as missing.
        if (isNull(org) || isNull(warehouse)) {
            return;
        }
        // Primary keys are cast to Long, so both the org and the warehouse must have Long ids.
        orgWarehouseMap.computeIfAbsent((Long) org.getPkValue(), k -> new HashSet<>());
        orgWarehouseMap.get(org.getPkValue()).add((Long) warehouse.getPkValue());
    }

    /**
     * Returns true for null and for an empty String, StringBuffer, collection, Object array or
     * map. Any other object gives false.
     */
    public static boolean isNull(Object o) {
        if (o == null) {
            return true;
        }
        if (o instanceof String && ((String) o).length() == 0) {
            return true;
        }
        if (o instanceof StringBuffer && ((StringBuffer) o).length() == 0) {
            return true;
        }
        if (o instanceof List && ((List) o).size() == 0) {
            return true;
        }
        if (o instanceof Collection && ((Collection) o).size() == 0) {
            return true;
        }
        if (o instanceof Object[] && ((Object[]) o).length == 0) {
            return true;
        }
        return o instanceof Map && ((Map) o).size() == 0;
    }

    /**
     * Each organization yields (warehouse.id in its set AND org.id = key), and these are ORed
     * together. For example, {1:{10,11}, 2:{20}} gives (warehouse in (10,11) and org 1) or
     * (warehouse in (20) and org 2). An empty map returns null.
     */
    private static QFilter buildOrgWarehousesFilter(Map<Long, Set<Long>> orgWarehouseMap) {
        // 关账记录查询条件 (组织_上 and 仓库_上) or (组织_下 and 仓库_下) or (组织_中 and 仓库_中)
        QFilter orgWarehouseFilters = null;
        for (Map.Entry<Long, Set<Long>> entry : orgWarehouseMap.entrySet()) {
            QFilter orgf = new QFilter("org.id", "=", entry.getKey());
            QFilter orgWarehousef = new QFilter("warehouse.id", "in", entry.getValue().toArray());
            orgWarehousef.and(orgf);
            orgWarehouseFilters = orgWarehouseFilters == null ? orgWarehousef : orgWarehouseFilters.or(orgWarehousef);
        }
        return orgWarehouseFilters;
    }

    /**
     * 获取所有货主id
     *
     * @param entityName 实体
     * @param entrys   单据分录
     * @return java.util.Set<java.lang.Long>
     */
    public static Set<Long> getAllOwnerIds(String entityName, DynamicObjectCollection entrys) {
        // The set removes duplicates, so each owner is sent to the service once.
        Set<Long> ownerIds = new HashSet<>(16);
        for (DynamicObject entry : entrys) {
            Object owner = entry.get("owner");
            if (owner != null) {
                Long ownerId = ((DynamicObject) owner).getLong("id");
                ownerIds.add(ownerId);
            }
            // 转换单及移位单不取调出货主
            if (TRANSFORMBILL.contains(entityName)
                    || "im_locationtransfer".equals(entityName)
                    || entry.get("outowner") == null) {
                continue;
            }
            // Reached only for other bill types whose outowner is non-null, so the cast here never
            // sees null.
            Object outOwner = entry.get("outowner");
            Long outOwnerId = ((DynamicObject) outOwner).getLong("id");
            ownerIds.add(outOwnerId);
        }
        return ownerIds;
    }


    /**
     * 获取核算关闭日期，所有单据涉及的所有货主，返回核算最新关账日期
     *
     * @param bill 单据
     * @return java.util.date
     */
    public static Date getCalCloseDate(String entityName, DynamicObject bill) {
        DynamicObjectCollection entrys = bill.getDynamicObjectCollection("billentry");
        Set<Long> ownerIds = getAllOwnerIds(entityName, entrys);
        // The reply's "closeDate" entry maps each owner id to an array whose first element is that
        // owner's close date.
        Map<String, Map<Long, Object[]>> ownerCloseDate = DispatchServiceHelper
                .invokeBizService("fi", "cal", "CalCloseService", "getOwnerCloseDate", new Object[]{ownerIds});
        Map<Long, Object[]> closeDateMap = ownerCloseDate.get("closeDate");
        Date calCloseDate = null;
        // Keeps the latest date across owners. For example, owners closed on day 10 and day 20
        // give day 20. An empty map leaves the result null.
        for (Object[] closeDate : closeDateMap.values()) {
            Date singleOwnerCloseDate = (Date) closeDate[0];
            if (calCloseDate == null) {
                calCloseDate = singleOwnerCloseDate;
            } else {
                calCloseDate = calCloseDate.after(singleOwnerCloseDate) ? calCloseDate : singleOwnerCloseDate;
            }
        }
        return calCloseDate;
    }


    /**
     * 流水账日期不能小于等于上次关闭日期要加一天，时间以最后一次实际关账日期为准
     */
    public static void initBookDate(String entityId, DynamicObject bill) {
        // Bills whose entity has no bookdate field are left untouched.
        boolean bookDateBill = isExistField(EntityMetadataCache.getDataEntityType(entityId), "bookdate");
        if (!bookDateBill) {
            return;
        }

        // 优先从单据上取账务日期，已有则不处理
        Date bookDate = (Date) bill.get("bookdate");
        Date bizDate = (Date) bill.get("biztime");
        if (null != bookDate) {
            return;
        }

        // 业务日期早于关账日期后一天时取关账日期后一天，否则取业务日期，无业务日期取当前日期
        Map<String, Object> closeDateMap = getCloseDateMap(entityId, bill);
        if (null != closeDateMap) {
            Date closeDate = (Date) closeDateMap.get("closeDate");
            // The booking date must fall strictly after the close date, so the earliest allowed
            // value is close date plus one day, time of day included. For example, close day 10
            // and biztime day 8 give day 11, while biztime day 12 is kept.
            Date addDate = addOneDay(closeDate);
            if (null != bizDate && bizDate.before(addDate)) {
                bookDate = addDate;
            } else {
                bookDate = null == bizDate ? new Date() : bizDate;
            }
        } else {
            // With no close date from either source, the business date is used, or the current
            // time when it is absent.
            bookDate = null == bizDate ? new Date() : bizDate;
        }
        bill.set("bookdate", bookDate);
    }


    /**
     * 判断字段是否存在
     *
     * @param entityType  实体对象
     * @param fieldName  字段key
     * @return 是否存在
     */
    public static boolean isExistField(IDataEntityType entityType, String fieldName) {

        boolean isExist = false;

        // The cast requires the passed type to be an EntityType. Any other IDataEntityType
        // implementation throws ClassCastException.
        IDataEntityProperty dataEntityProperty = ((EntityType) entityType).findProperty(fieldName);

        if (dataEntityProperty != null) {
            isExist = true;
        }

        return isExist;
    }

    /**
     * Adds one calendar day in the default time zone and keeps the time of day; month and year
     * ends roll over.
     */
    public static Date addOneDay(Date date) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        calendar.add(Calendar.DAY_OF_YEAR, 1);
        return calendar.getTime();
    }
}
