/*
 * Recomputes the JD address number of each address record. The number is built from the record's
 * administrative division and map address, cached per division within the batch, and all records
 * are saved at the end. getJdAdrNum queries the JD address API with the division's full name plus
 * the map address, and joins the returned ids with underscores.
 */
package kd.scm.mal.opplugin;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.scm.common.ecapi.jd.JdApiUtil;
import kd.scm.mal.common.util.MalAddressUtil;

import net.sf.json.JSONObject;

public class MalRepairJdAdrOp extends AbstractOperationServicePlugIn {

	private static Log log = LogFactory.getLog(MalRepairJdAdrOp.class);

	@Override
	public void onPreparePropertys(PreparePropertysEventArgs e) {
		e.getFieldKeys().add("jdaddressnum");
		e.getFieldKeys().add("address");
		e.getFieldKeys().add("mapaddress");
	}

	@Override
	public void beginOperationTransaction(BeginOperationTransactionArgs e) {
		DynamicObject[] addrDynArr = e.getDataEntities();
		// Keyed by the division id in "address" only. Two records in one division share the first
		// computed number even if their map addresses differ.
		Map<String, String> adrAdmindMap = new HashMap<>();
		for (DynamicObject dyn : addrDynArr) {
			if (!adrAdmindMap.containsKey(dyn.getString("address"))) {
				String jdAdrNum = getJdAdrNum(dyn);
				adrAdmindMap.put(dyn.getString("address"), jdAdrNum);
				dyn.set("jdaddressnum", jdAdrNum);
			} else {
				dyn.set("jdaddressnum", adrAdmindMap.get(dyn.getString("address")));
			}
		}
		// Every record is saved in one call, including those that received the single-space
		// failure value.
		SaveServiceHelper.save(addrDynArr);
	}

	/**
	 * Returns a single space when the division is missing, has two or fewer name parts, or any
	 * step throws. The exception is only logged.
	 */
	public String getJdAdrNum(DynamicObject dyn) {
		try {
			DynamicObject addressDyn = MalAddressUtil.getAdmindivisionById(dyn.getString("address"));
			if (null == addressDyn) {
				return " ";
			}
			String[] adminArr = addressDyn.getString("fullname").split("_");
			// The full name is split on "_". A name such as "A_B" gives two parts and returns the
			// space without calling the API.
			if (adminArr.length <= 2) {
				return " ";
			}
			JSONObject jdAdr = JSONObject.fromObject(JdApiUtil.getAddressJonString(addressDyn.getString("fullname") + "_" + dyn.getString("mapaddress")));
			StringBuilder sb = new StringBuilder();
			sb.append(jdAdr.getString("provinceId")).append('_').append(jdAdr.getString("cityId")).append('_').append(jdAdr.getString("countyId")).append('_');
			// A townId that reads as the text "null" becomes 0. For example, province 1, city 2,
			// county 3 and no town give "1_2_3_0".
			if ("null".equals(jdAdr.getString("townId"))) {
				sb.append('0');
			} else {
				sb.append(jdAdr.getString("townId"));
			}
			return sb.toString();
		} catch (Exception e) {
			log.warn("获取京东地址编码失败。\n" + e.getMessage(), e);
		}
		return " ";
	}
}
