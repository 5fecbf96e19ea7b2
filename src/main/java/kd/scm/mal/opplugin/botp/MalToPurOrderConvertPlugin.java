/*
 * Post-processes mall orders converted into purchase orders: it records source mall-order entry
 * ids and attachment panel values, sends the bills to the purchase-order service to fill default
 * values, and rebuilds the target set from the returned bills. The attachment values are then
 * written back by position, because the rebuild drops them. Last, it links each entry to its
 * framework protocol's source bill, tracing mall-order entry to protocol entry to the protocol's
 * source bill.
 */
package kd.scm.mal.opplugin.botp;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.ExtendedDataEntitySet;
import kd.bos.entity.botp.plugin.AbstractConvertPlugIn;
import kd.bos.entity.botp.plugin.args.AfterConvertEventArgs;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.CollectionUtils;

/**
 * 商城订单转换成采购订单后处理插件
 */
public class MalToPurOrderConvertPlugin extends AbstractConvertPlugIn {
	
	/**
	 * Logger used to trace the attachment values and the lookup maps built during contract
	 * linking.
	 */
	private Log log = LogFactory.getLog(this.getClass().getName());
	
	@Override
	public void afterConvert(AfterConvertEventArgs e) {
		super.afterConvert(e);
		
		ExtendedDataEntitySet entitySet = e.getTargetExtDataEntitySet();
        ExtendedDataEntity[] entitys = entitySet.FindByEntityKey(getTgtMainType().toString());
        
        List<DynamicObject> bills = new ArrayList<>(entitys.length);
        Set<Long> malOrderEntryIds = new HashSet<>(1024);
        for (ExtendedDataEntity entity : entitys) {
        	bills.add(entity.getDataEntity());
        }

        for(DynamicObject info : bills){
			DynamicObjectCollection entrys = info.getDynamicObjectCollection("billentry");
			for(DynamicObject row : entrys){
				// An srcbillentryid of 0 means the row has no source entry, so only nonzero ids
				// are passed to the contract lookup.
				if(0 != row.getLong("srcbillentryid")){
					malOrderEntryIds.add(row.getLong("srcbillentryid"));
				}
			}
        }

        // Attachment panel values are captured in bill order, empty ones included so that positions
        // hold, before the target set is rebuilt from the service result.
        Map<String, List<ExtendedDataEntity>> extDataEntityMap = e.getTargetExtDataEntitySet().getExtDataEntityMap();
        List<ExtendedDataEntity> pmPurorderbill = extDataEntityMap.get("pm_purorderbill");
        List<Object> attachmentpanel_info_List=new ArrayList<>(pmPurorderbill.size());
    	if(CollectionUtils.isNotEmpty(pmPurorderbill)){
    		for (ExtendedDataEntity extendedDataEntity : pmPurorderbill) {
    			final Object value = extendedDataEntity.getValue("botp_source_attachmentpanel_infos");
    			attachmentpanel_info_List.add(value);
    		}
    	}
    	
		log.info("MalToPurOrderConvertPlugin.attachmentpanel_info_List"+SerializationUtils.toJsonString(attachmentpanel_info_List));
		//parse之后，再设置附件面板tab值，不然就丢失
		bills = DispatchServiceHelper.invokeBizService(
		        "scmc", 
		        "pm", 
		        "PurOrderService", 
		        "batchSetPODefValue", 
		        new Object[] { bills});
		if (!ObjectUtils.isEmpty(bills)) {
			// Parse replaces the target entities with wrappers around the returned bills, which is
			// why the new list is fetched again from the map afterwards.
			e.getTargetExtDataEntitySet().Parse(bills.toArray(new DynamicObject[0]), this.getTgtMainType());
			Map<String, List<ExtendedDataEntity>> newExtDataEntityMap = e.getTargetExtDataEntitySet().getExtDataEntityMap();
			List<ExtendedDataEntity> newPmPurorderbill = newExtDataEntityMap.get("pm_purorderbill");
			if (newPmPurorderbill != null) {
				// The value at index i goes back to the i-th rebuilt entity, so the pairing holds
				// only while the service returns the bills in the order and count it received.
				for (int i = 0; i < attachmentpanel_info_List.size(); i++) {
					final ExtendedDataEntity extendedDataEntity = newPmPurorderbill.get(i);
					 extendedDataEntity.setValue("botp_source_attachmentpanel_infos", attachmentpanel_info_List.get(i));
				}
			}
		}
		
		if(malOrderEntryIds.size() > 0){
			// Skipped when no row had a source entry id, which avoids an empty "in" query.
			setContract(malOrderEntryIds, bills);
		}
	}
	
	/**
	 * Each target row whose source mall-order entry points to a protocol from source "2" gets
	 * conbillid, conbillnumber and, when known, conbillentryid and conbillrownum. The link values
	 * travel as underscore-joined strings between the maps.
	 */
	private void setContract(Set<Long> malOrderEntryIds, List<DynamicObject> dyos){
		QFilter qFilter = new QFilter("entryentity.id", "in", malOrderEntryIds);
		String selectors = "entryentity.protocolsourceid,entryentity.protocolsourceentryid,"
						 + "entryentity.erpsourcebilltype,entryentity.erpsourceid,"
						 + "entryentity.id,entryentity.erpsourceentryid";
		DynamicObjectCollection malOrders = QueryServiceHelper.query(
					"mal_order",
					selectors, 
					qFilter.toArray());
		
		/*
		 * protocolIds:协同框架单据id集合
		 */
		Set<Long> protocolIds = new HashSet<>(1024);
		for(DynamicObject info : malOrders){
			// Entries whose protocol source id reads as an empty string have no protocol and are
			// left out of both the protocol query and the mall-order map built later.
			if(!info.getString("entryentity.protocolsourceid").isEmpty()){
				protocolIds.add(info.getLong("entryentity.protocolsourceid"));
			}
		}

		log.info("protocolIds = " + protocolIds);
		
		if(protocolIds.size() > 0){
			qFilter = new QFilter("id", "in", protocolIds);
			DynamicObjectCollection protocols = QueryServiceHelper.query("pmm_protocol", 
					"srcid,entryentity1.srcbillentryseq,entryentity1.id,id," +
							"billno,prosource,entryentity1.srcbillid,entryentity1.srcbillentryid,srcbillbillno", 
					qFilter.toArray());
			
			/*
			 * proId_NoMap:
			 * key:协同框架单据id_协同框架单据行id
			 * value:源单id_源单分录id_源单编号_行号
			 */
			Map<String, String> proId_NoMap = new HashMap<>(1024);
			StringBuilder stringBuilder = new StringBuilder();
			StringBuilder keyStrBuilder = new StringBuilder();
			for(DynamicObject info : protocols){
				// Only protocols whose prosource is "2" are mapped; mall-order entries pointing to
				// other protocols get a null value below and are skipped during assignment.
				if("2".equals(info.getString("prosource"))){
					stringBuilder.setLength(0);
					keyStrBuilder.setLength(0);
					
					Long srcbillid = info.getLong("srcid");
					String srcbillbillno = info.getString("srcbillbillno");
					Long srcbillentryid = info.getLong("entryentity1.srcbillentryid");
					Long entryId = info.getLong("entryentity1.id");
					int seq = info.getInt("entryentity1.srcbillentryseq");
					
					// For protocol 500, entry 600, source bill 100, source entry 200, bill number
					// B1 and row 3, this stores "500_600" → "100_200_B1_3".
					stringBuilder.append(srcbillid).append("_").append(srcbillentryid)
								.append("_").append(srcbillbillno)
								.append("_").append(seq);
					
					keyStrBuilder.append(info.getLong("id")).append("_")
								 .append(entryId);
					
					proId_NoMap.put(keyStrBuilder.toString(), stringBuilder.toString());
					
					// A second, header-level key with entry 0 is stored for the same protocol, for
					// example "500_0" → "100_0_B1_0", so a mall-order entry whose protocol entry
					// id is 0 still resolves to the source bill without row data.
					stringBuilder.setLength(0);
					keyStrBuilder.setLength(0);
					stringBuilder.append(srcbillid).append("_").append(0L)
					.append("_").append(srcbillbillno)
					.append("_").append(0);
					
					keyStrBuilder.append(info.getLong("id")).append("_")
								 .append(0L);
					proId_NoMap.put(keyStrBuilder.toString(), stringBuilder.toString());
				}
			}
			log.info("proId_NoMap = " + SerializationUtils.toJsonString(proId_NoMap));
			
			/*
			 * malOrderEid_ProMap:
			 * key:商城订单分录id
			 * value:源单id_源单分录id_源单编号_行号
			 */
			Map<Long, String> malOrderEid_ProMap = new HashMap<>(1024);
			for(DynamicObject info : malOrders){
				if(!info.getString("entryentity.protocolsourceid").isEmpty()){
					keyStrBuilder.setLength(0);
					Long entryId = info.getLong("entryentity.id");
					Long proId = info.getLong("entryentity.protocolsourceid");
					Long proEntryId = info.getLong("entryentity.protocolsourceentryid");
					keyStrBuilder.append(proId).append("_")
								 .append(proEntryId);
					// The key is built the same way as in proId_NoMap; an unmatched key stores
					// null, so containsKey alone does not mean a link was found.
					String proNoStr = proId_NoMap.get(keyStrBuilder.toString());
					malOrderEid_ProMap.put(entryId, proNoStr);
				}
			}
			log.info("malOrderEid_ProMap = " + SerializationUtils.toJsonString(malOrderEid_ProMap));
		
			//源单id_源单分录id_源单编号_行号
			String key;
			String[] proStrs;
			for(DynamicObject dyo : dyos){
				DynamicObjectCollection entryCol = dyo.getDynamicObjectCollection("billentry");
				for(DynamicObject entrydyo : entryCol){
					long srcentryid = entrydyo.getLong("srcbillentryid");
					if(malOrderEid_ProMap.containsKey(srcentryid)){
						
						key = malOrderEid_ProMap.get(srcentryid);
						if(null != key && !key.isEmpty()){
							// Parts are source id, source entry id, bill number and row number in
							// that order; for "100_200_B1_3", conbillid is 100, conbillentryid is
							// 200, conbillrownum is "3" and conbillnumber is "B1".
							proStrs = key.split("_");
							entrydyo.set("conbillid", Long.parseLong(proStrs[0]));

							// With a header-level value such as "100_0_B1_0" the entry id is 0, so
							// only conbillid and conbillnumber are set and the row fields keep
							// their values.
							if(0 != Long.parseLong(proStrs[1]) && !proStrs[1].isEmpty()){
								entrydyo.set("conbillentryid", Long.parseLong(proStrs[1]));
								entrydyo.set("conbillrownum", proStrs[3]);
							}
							
							entrydyo.set("conbillnumber", proStrs[2]);
						}
					}
				}
			}
		}
	}

}
