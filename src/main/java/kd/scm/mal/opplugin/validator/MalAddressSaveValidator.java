/*
 * Validates buyer address records before save: how deep the administrative division goes, the
 * phone and email format, and the default-address rules. One query loads every referenced
 * bd_admindivision row for the whole batch, and each entity is then checked against its row. An
 * entity whose division row is not found gets none of the checks. The default-address check
 * queries the current user's other default addresses once per entity.
 */
package kd.scm.mal.opplugin.validator;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.scm.common.util.ValidateMatchUtil;
import kd.scm.mal.common.util.MalAddressUtil;

/**
 * @Description 买家地址保存校验器
 */
public class MalAddressSaveValidator extends AbstractValidator {

    /**
     * Adds the fields that validate reads so they are loaded on the data entities.
     */
    @Override
    public Set<String> preparePropertys() {
        Set<String> set = super.preparePropertys();
        set.add("address");
        set.add("phone");
        set.add("email");
        set.add("default");
        set.add("number");
        return set;
    }

    @Override
    public void validate() {

        // Gathers the division ids of all entities so a single query serves the batch.
        Set<Long> admindivisionIdSet = new HashSet<>(dataEntities.length);
        for (ExtendedDataEntity dataEntity : dataEntities) {
            DynamicObject addressDyn = dataEntity.getDataEntity();
            admindivisionIdSet.add(addressDyn.getLong("address"));
        }
        DynamicObjectCollection admindivisionDyns =
                QueryServiceHelper.query("bd_admindivision", "id,fullname,level,country.number,country.twocountrycode", new QFilter[]{new QFilter("id", "in", admindivisionIdSet.toArray(new Object[0]))});

        // Keyed by the id as the query returns it. The lookup below uses getLong, so it matches
        // only when those ids are Long.
        Map<Object, DynamicObject> admindivisionDynMap = new HashMap<>();
        for (DynamicObject admindivisionDyn : admindivisionDyns) {
            admindivisionDynMap.put(admindivisionDyn.get("id"), admindivisionDyn);
        }

        for (ExtendedDataEntity dataEntity : dataEntities) {
            DynamicObject addressDyn = dataEntity.getDataEntity();
            admindivisionIdSet.add(addressDyn.getLong("address"));
            DynamicObject admindivisionDyn = admindivisionDynMap.get(addressDyn.getLong("address"));
            // Addresses whose division id matches no row skip every check below, including phone,
            // email and default.
            if (admindivisionDyn != null) {
                int level = admindivisionDyn.getInt("level");
                String fullName = admindivisionDyn.getString("fullname");
                // Chinese divisions (country number 001 or two-letter code CN) need level 3, and
                // level 2 is accepted only for a name MalAddressUtil reports as a municipality.
                // Other countries need level 1. For example, a Chinese level-2 non-municipality
                // fails and a foreign level 0 fails.
                if (level < 3 && ("001".equals(admindivisionDyn.getString("country.number")) || "CN".equals(admindivisionDyn.getString("country.twocountrycode")))) {
                    if (MalAddressUtil.isMunicipality(fullName)) {
                        if (level < 2) {
                            this.addErrorMessage(dataEntity, ResManager.loadKDString("请填写完整“省市区”。", "MalAddressSaveValidator_0", "scm-mal-opplugin", new Object[0]));
                        }
                    } else {
                        this.addErrorMessage(dataEntity, ResManager.loadKDString("请填写完整“省市区”。", "MalAddressSaveValidator_0", "scm-mal-opplugin", new Object[0]));
                    }
                } else if (level < 1) {
                    this.addErrorMessage(dataEntity, ResManager.loadKDString("请填写完整“省市区”。", "MalAddressSaveValidator_0", "scm-mal-opplugin", new Object[0]));
                }

                String phone = addressDyn.getString("phone");
                // An empty phone is allowed. A non-empty one passes if either the landline check
                // or the mobile number check accepts it.
                if (StringUtils.isNotEmpty(phone) && !ValidateMatchUtil.isTel(phone) && !StringUtils.isPhoneNumberValid(phone)) {
                    this.addErrorMessage(dataEntity, ResManager.loadKDString("填写的联系方式有误，请重新填写您的手机号码或固定电话。", "MalAddressSaveValidator_1", "scm-mal-opplugin", new Object[0]));
                }

                String email = addressDyn.getString("email");
                if (StringUtils.isNotEmpty(email) && !ValidateMatchUtil.isEmail(email)) {
                    this.addErrorMessage(dataEntity, ResManager.loadKDString("邮箱格式不对。", "MalAddressSaveValidator_2", "scm-mal-opplugin", new Object[0]));
                }

                boolean isDefault = addressDyn.getBoolean("default");
                // Finds other default addresses created by the current user, leaving out this
                // record by its number.
                QFilter filter = new QFilter("creator.id", "=", RequestContext.get().getCurrUserId()).and("default", "=", true).and("number", "!=", addressDyn.getString("number"));
                Map<Object, DynamicObject> defaultAddressDynMap = BusinessDataServiceHelper.loadFromCache("mal_address", "default,number", new QFilter[]{filter});
                // A non-default address saves only if the user already has another default. In
                // effect the user's first address must be the default.
                if (!isDefault && defaultAddressDynMap.size() == 0) {
                    this.addErrorMessage(dataEntity, ResManager.loadKDString("请保存一个默认地址。", "MalAddressSaveValidator_3", "scm-mal-opplugin", new Object[0]));
                }

                // An address marked default must also be enabled.
                if (isDefault && !addressDyn.getBoolean("enable")) {
                    this.addErrorMessage(dataEntity, ResManager.loadKDString("地址已禁用，不允许设为默认地址。", "MalAddressSaveValidator_4", "scm-mal-opplugin", new Object[0]));
                }
            }
        }

    }
}
