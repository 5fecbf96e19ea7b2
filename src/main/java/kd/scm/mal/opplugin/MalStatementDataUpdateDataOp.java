/*
 * Refreshes statement data from its sources at the start of the operation transaction. Selected
 * statements are split into two groups. Self-operated ones are fetched again by mall order id
 * through the ZJ service. Platform ones are fetched per platform by order id through the STANDARD
 * service. For the ZKH platform the fetch instead uses a date window, built from the earliest
 * creation time and the ZKH statement rule, and is then narrowed to the selected orders. Every
 * fetched batch is written back with saveOrUpdate.
 */
package kd.scm.mal.opplugin;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.api.RepeatModeEnum;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.scm.common.ecapi.enums.EcPlatformEnum;
import kd.scm.common.util.DateUtil;
import kd.scm.mal.business.factory.MalBusinessFactory;
import kd.scm.mal.business.statement.entity.MalEcStatementData;
import kd.scm.mal.business.statement.entity.MalStatementDataEntity;
import kd.scm.mal.business.statement.entity.MalStatementDataFetchParam;
import kd.scm.mal.business.statement.enums.MalFetchTypeEnum;
import kd.scm.mal.business.statement.service.MalStatementDataService;

/**
 * 对账单据列表服务</br>
 * 以及从电商平台更新单据数据
 */
public final class MalStatementDataUpdateDataOp extends AbstractOperationServicePlugIn {

    /**
     * Service key for the self-operated statement service; platform statements use "STANDARD"
     * instead.
     */
    private static final String KEY_ZJ_STANDARD = "ZJ";


    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        e.getFieldKeys().add("platform");
        e.getFieldKeys().add("ecorderid");
        e.getFieldKeys().add("localecorderid");
        e.getFieldKeys().add("createtime");
        e.getFieldKeys().add("malorderid");
    }


    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        DynamicObject[] dataEntities = e.getDataEntities();
        // The initial capacity is four times the entity count; for example, 5 entities give 20.
        Map<String, List<String>> platform2EcOrderIds = new HashMap<>(dataEntities.length << 2);
        Set<Long> malOrderIds = new HashSet<>();
        Date startDate = null;
        // The window ends one day after now, so statements created today fall inside it.
        Date endDate = DateUtil.addDays(TimeServiceHelper.now(), 1);
        for (DynamicObject dataEntity : dataEntities) {
            String platform = dataEntity.getString("platform");
            if (EcPlatformEnum.ECPLATFORM_SELF.getVal().equals(platform)) {
                malOrderIds.add(dataEntity.getLong("malorderid"));
            } else {
                List<String> ecOrderIds = platform2EcOrderIds.computeIfAbsent(platform, key -> new ArrayList<>());
                String ecorderid = dataEntity.getString("ecorderid");
                // If the platform order id is blank, the local order id is used for matching
                // instead.
                if (StringUtils.isBlank(ecorderid)) {
                    ecorderid = dataEntity.getString("localecorderid");
                }
                ecOrderIds.add(ecorderid);
                // 取最早的创建时间作为startDate
                Date createtime = dataEntity.getDate("createtime");
                // Keeps the earliest creation time across platform statements of every platform;
                // for example, the 10th and the 3rd give the 3rd. Only the ZKH branch uses it.
                if (startDate == null || startDate.after(createtime)) {
                    startDate = createtime;
                }
            }
        }

        // The rule is looked up for the ZKH platform from the cache, and it shapes only the start
        // of the window.
        DynamicObject ruleDyn = BusinessDataServiceHelper.loadSingleFromCache("mal_statement_rule",
                new QFilter[]{new QFilter("ecadmit.platform", "=", EcPlatformEnum.ECPLATFORM_ZKH.getVal())});
        if (startDate != null) {
            if (ruleDyn != null) {
                int cycleNum = ruleDyn.getInt("cyclenum");
                // valueOf throws IllegalArgumentException if repeatmode does not name a
                // RepeatModeEnum constant.
                RepeatModeEnum repeatMode = RepeatModeEnum.valueOf(ruleDyn.getString("repeatmode"));
                if (repeatMode == RepeatModeEnum.ByDays) {
                    // The window moves back by cyclenum days; for example, an earliest time on the
                    // 20th with cyclenum 15 gives a window from the 5th to tomorrow.
                    startDate = DateUtil.addDays(startDate, -cycleNum);
                } else {
                    // 非按天模式,默认一周内
                    startDate = DateUtil.addDays(startDate, -7);
                }
            } else {
                // 默认一周
                startDate = DateUtil.addDays(startDate, -7);
            }
        }

        if (!platform2EcOrderIds.isEmpty()) {
            // 按照平台进行抓取
            for (Map.Entry<String, List<String>> entry : platform2EcOrderIds.entrySet()) {
                String platform = entry.getKey();
                if (EcPlatformEnum.ECPLATFORM_SELF.getVal().equals(platform)) {
                    continue;
                }
                List<String> ecOrderIds = entry.getValue();

                // The STANDARD service serves every platform and is fetched again on each pass of
                // the loop.
                MalStatementDataService statementDataService = MalBusinessFactory.getServiceThrowable(MalStatementDataService.class, "STANDARD");
                if (EcPlatformEnum.ECPLATFORM_ZKH.getVal().equals(platform) && startDate != null) {
                    // 按照时间筛查，然后通过订单进行筛查
                    List<MalStatementDataEntity> malStatementDataEntities = statementDataService.fetchByDateRange(startDate, endDate, platform, null);
                    // 过滤掉非ecOrderId内的对账单
                    malStatementDataEntities.removeIf(malStatementDataEntity -> {
                        MalEcStatementData ecStatementData = malStatementDataEntity.getEcStatementData();
                        if (ecStatementData == null) {
                            return true;
                        }
                        return !ecOrderIds.contains(ecStatementData.getEcOrderId());
                    });
                    statementDataService.saveOrUpdate(malStatementDataEntities);
                    // continue skips the order-id fetch, so a ZKH platform is fetched by date
                    // range only.
                    continue;
                }
                // Platforms other than ZKH, and ZKH when startDate is null, are fetched directly
                // by their order id lists.
                List<MalStatementDataEntity> statementDataEntities = statementDataService.fetchByEcOrderIds(ecOrderIds, platform, null);
                statementDataService.saveOrUpdate(statementDataEntities);
            }
        }

        if (!malOrderIds.isEmpty()) {
            // Self-operated statements are fetched in one call by mall order id, with the fetch
            // type set to BY_MALORDER.
            MalStatementDataService statementDataService = MalBusinessFactory.getServiceThrowable(MalStatementDataService.class, KEY_ZJ_STANDARD);
            MalStatementDataFetchParam fetchParam = new MalStatementDataFetchParam();
            fetchParam.setMalOrderIds(malOrderIds);
            fetchParam.setPlatform(EcPlatformEnum.ECPLATFORM_SELF.getVal());
            fetchParam.setFetchType(MalFetchTypeEnum.BY_MALORDER.getVal());
            List<MalStatementDataEntity> statementDataEntities = statementDataService.fetch(fetchParam);
            statementDataService.saveOrUpdate(statementDataEntities);
        }
    }
}
