/*
 * Copies purchase invoice registration data onto e-commerce order records and mall statement
 * records after an event names the registered invoices. handleEvent turns the event's business
 * keys into ids. updateMalBillEcInvoiceStatusByPurInvoice queries the invoice rows once and
 * indexes them by order number, by statement number and by platform. It then loads and saves each
 * platform's orders, then the statement records. The platform value picks the order entity, the
 * loaded fields, the filter field and the field read back as the order number, so getProperties,
 * getQFilter and getOrderIdPropertyName must name the same fields for a platform.
 */
package kd.scm.mal.opplugin.event;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.bec.api.IEventServicePlugin;
import kd.bos.bec.model.EntityEvent;
import kd.bos.bec.model.KDBizEvent;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.scm.common.ecapi.enums.EcPlatformEnum;
import kd.scm.common.store.SRMStoreDataTraceHelper;
import kd.scm.common.util.mal.MalNewOrderUtils;

/**
 * 订阅事件：pur_invoice开票登记
 *
 */
public class MalPurEcInvoiceUpdateEventPlugin implements IEventServicePlugin {
    private static final Log logger = LogFactory.getLog(MalPurEcInvoiceUpdateEventPlugin.class);

    /**
     * Returns the event id on every path; when the event is not an EntityEvent nothing is queried
     * or saved.
     */
    @Override
    public Object handleEvent(KDBizEvent evt) {
        logger.info("MalPurEcInvoiceUpdateEventPlugin start");
        logger.info("EntityEventNumber:" + evt.getEventNumber() + ", EntityEventId" + evt.getEventId());
        EntityEvent entityEvent = null;
        if (evt instanceof EntityEvent) {
            entityEvent = (EntityEvent) evt;
        }
        if (entityEvent == null) {
            logger.info("pur_invoice.updateinvoicestate.executePlugin: evt == null");
            return evt.getEventId();
        }
        // Each business key must parse as a long, otherwise Long.valueOf throws
        // NumberFormatException and no record is updated.
        List<Long> pkIds = new ArrayList<>(entityEvent.getBusinesskeys().size());
        for (String businesskey : entityEvent.getBusinesskeys()) {
            pkIds.add(Long.valueOf(businesskey));
        }
        updateMalBillEcInvoiceStatusByPurInvoice(pkIds);
        logger.info("MalPurEcInvoiceUpdateEventPlugin end");
        return evt.getEventId();
    }

    /**
     * 开票登记保存后同步开票信息到电商的对应的订单及扩展记录相应字段中
     * @param pkIds 采购方开票登记单据id
     */
    private void updateMalBillEcInvoiceStatusByPurInvoice(List<Long> pkIds) {
        //初始化较大容量以避免扩容
        Map<String, List<String>> platformAndEcOrderIds = new HashMap<>(pkIds.size() * 2);
        // Keyed by order number; when several query rows share a number, put keeps the last row
        // read, and that row supplies the values written to the order.
        Map<String, DynamicObject> ecOrderAndInvoice = new HashMap<>(pkIds.size() * 2);
        Map<String, DynamicObject> malStatementNoAndInvoice = new HashMap<>(pkIds.size() * 2);
        Set<String> invTypeList = new HashSet<>(pkIds.size() * 2);
        Set<String> platformList = new HashSet<>(pkIds.size() * 2);
        // The select list mixes header fields with fields of two entries, so one invoice can come
        // back as several rows, one per entry combination.
        DynamicObjectCollection invoiceDynCollection = QueryServiceHelper.query("pur_invoice",
            "id,platform,markid,ecinvoicestate,ecinvoiceresult,invtypeid.number invtype,entryentity1.ecorderno1,entryentity1.malstatdatano1,entryentity.invoicetype,entryentity.invcode,entryentity.invno,entryentity.invamount,entryentity.invtax,entryentity.invoiceamount,entryentity.invdate,entryentity.invaddr",
            new QFilter[]{new QFilter("id", "in", pkIds)});

        for (DynamicObject dynamicObject : invoiceDynCollection) {
            ecOrderAndInvoice.put(dynamicObject.getString("entryentity1.ecorderno1"), dynamicObject);
            malStatementNoAndInvoice.put(dynamicObject.getString("entryentity1.malstatdatano1"), dynamicObject);
            // Groups order numbers by platform for one load per platform; the list may repeat a
            // number, which the in filter tolerates.
            final List<String> ecOrderIds = platformAndEcOrderIds.computeIfAbsent(dynamicObject.getString("platform"), k -> new ArrayList<>());
            ecOrderIds.add(dynamicObject.getString("entryentity1.ecorderno1"));
            invTypeList.add(dynamicObject.getString("invtype"));
            platformList.add(dynamicObject.getString("platform"));
        }

        // Built once before the loop; keys have the form invoiceType_platform, e.g. type T1 on
        // platform P1 is looked up as T1_P1.
        Map<String, String> platform_typeAndEcTypeMap = ierpMapEcInvType(invTypeList, platformList);
        for (final Map.Entry<String, List<String>> entry : platformAndEcOrderIds.entrySet()) {
            String platform = entry.getKey();
            // Loads only orders whose order-number field is in this platform's list, so each
            // loaded order has a key in ecOrderAndInvoice.
            DynamicObject[] ecOrders = BusinessDataServiceHelper.load(MalNewOrderUtils.getPlatformId(platform),
                getProperties(platform),
                getQFilter(entry.getValue(), platform).toArray());

            for (final DynamicObject ecOrder : ecOrders) {
                // Must read the same field that getQFilter filtered on, or the lookup in
                // ecOrderAndInvoice misses.
                String ecOrderId = ecOrder.getString(getOrderIdPropertyName(platform));
                DynamicObject invoice = ecOrderAndInvoice.get(ecOrderId);
                ecOrder.set("invoicestate", invoice.getString("ecinvoicestate"));
                String ecinvoiceresult = invoice.getString("ecinvoiceresult");
                //开票结果超过250字符时截断
                if (StringUtils.isNotBlank(ecinvoiceresult) && ecinvoiceresult.length() > 250) {
                    ecOrder.set("invoiceresult", ecinvoiceresult.substring(0, 250));
                } else {
                    ecOrder.set("invoiceresult", ecinvoiceresult);
                }
                ecOrder.set("invoiceid", invoice.getString("entryentity.invno"));
                ecOrder.set("invoicecode", invoice.getString("entryentity.invcode"));
                ecOrder.set("invoicedate", invoice.getDate("entryentity.invdate"));
                // Field names differ between the two sides: invoiceamount comes from
                // invoiceamount, invoicetax from invtax and invoicetaxamount from invamount.
                ecOrder.set("invoiceamount", invoice.getBigDecimal("entryentity.invoiceamount"));
                ecOrder.set("invoicetax", invoice.getBigDecimal("entryentity.invtax"));
                ecOrder.set("invoicetaxamount", invoice.getBigDecimal("entryentity.invamount"));
                // When no mapping row exists for the type and platform, get returns null and
                // invoicetype is set to null.
                ecOrder.set("invoicetype", platform_typeAndEcTypeMap.get(invoice.getString("invtype") + "_" + invoice.getString("platform")));
                ecOrder.set("invaddress", invoice.getString("entryentity.invaddr"));
                ecOrder.set("markid", invoice.getString("markid"));
            }
            //保存订单开票信息
            SRMStoreDataTraceHelper.saveStoreData(ecOrders);
        }

        // Statement records are matched by bill number against the statement numbers collected
        // from the invoice rows, and only their invoice status changes.
        DynamicObject[] mal_statement_data = BusinessDataServiceHelper.load("mal_statement_data",
            "billno,invoicestatus",
            new QFilter[]{new QFilter("billno", "in", malStatementNoAndInvoice.keySet())});
        for (final DynamicObject data : mal_statement_data) {
            DynamicObject invoice = malStatementNoAndInvoice.get(data.getString("billno"));
            data.set("invoicestatus", invoice.getString("ecinvoicestate"));
        }
        SRMStoreDataTraceHelper.saveStoreData(mal_statement_data);
    }

    /**
     * 批量获取 发票类型 映射关系
     *
     * @param invTypeList 采购方发票类型编码集合
     * @param platformList 电商类型列表
     * @return 采购方发票类型编码_平台类型=映射的电商发票类型编码
     */
    private Map<String, String> ierpMapEcInvType(Set<String> invTypeList, Set<String> platformList) {
        // Both filters apply together, so only mapping rows whose platform and invoice type both
        // occur among the invoices are read.
        QFilter emalTypeFilter = new QFilter("emaltype", "in", platformList);
        QFilter bdinvoicetypeNoFilter = new QFilter("bdinvoicetype.number", "in", invTypeList);
        DynamicObjectCollection invTypeDyn = QueryServiceHelper.query(
            "pbd_invoicetype",
            "emaltype,bdinvoicetype.number,emalinvoicenumber",
            new QFilter[]{ emalTypeFilter, bdinvoicetypeNoFilter }
        );
        // Collectors.toMap throws IllegalStateException if two mapping rows share the same type
        // and platform key.
        Map<String, String> platform_typeAndEcTypeMap = invTypeDyn.stream().collect(Collectors.toMap(e -> e.getString("bdinvoicetype.number") + "_" + e.getString("emaltype"), e -> e.getString("emalinvoicenumber")));
        // An empty result is replaced by a new empty HashMap, so callers always get a map they can
        // query.
        if (platform_typeAndEcTypeMap.isEmpty()) {
            return new HashMap<>();
        }
        return platform_typeAndEcTypeMap;
    }

    /**
     * 获取订单实体动态对象属性集合
     * @param platform 平台类型
     * @return 属性集合
     */
    private String getProperties(String platform) {
        // For ECPLATFORM_JD and ECPLATFORM_JDPRO the order number is held in number, so orderid is
        // not loaded.
        if (EcPlatformEnum.ECPLATFORM_JD.getVal().equals(platform) || EcPlatformEnum.ECPLATFORM_JDPRO.getVal().equals(platform)) {
            return "markid,invoicestate,invoiceid,invoicecode,invoicedate,invoiceamount,invoicetax,invoicetaxamount,invoicetype,invaddress,invoiceresult,number";
        }
        // Other platforms also load orderid, porderid and the entry goods field, and their order
        // number is read from orderid.
        return "markid,invoicestate,invoiceid,invoicecode,invoicedate,invoiceamount,invoicetax,invoicetaxamount,invoicetype,invaddress,invoiceresult,number,orderid,porderid,invoiceresult,entryentity.goods";

    }

    /**
     * 根据平台类型区分订单实体过滤字段
     * @param ecOrderIds 电商订单号集合
     * @param platform 平台类型
     * @return 订单实体过滤条件
     */
    private QFilter getQFilter(List<String> ecOrderIds, String platform) {
        // The field chosen here must match getOrderIdPropertyName for the same platform.
        if (EcPlatformEnum.ECPLATFORM_JD.getVal().equals(platform) || EcPlatformEnum.ECPLATFORM_JDPRO.getVal().equals(platform)) {
            return new QFilter("number", "in", ecOrderIds);
        }
        return new QFilter("orderid", "in", ecOrderIds);
    }

    /**
     * 根据平台类型区分订单实体订单id
     * @param platform 平台类型
     * @return 订单id
     */
    private String getOrderIdPropertyName(String platform) {
        if (EcPlatformEnum.ECPLATFORM_JD.getVal().equals(platform) || EcPlatformEnum.ECPLATFORM_JDPRO.getVal().equals(platform)) {
            return "number";
        }
        return "orderid";
    }

}
