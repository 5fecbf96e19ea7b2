/*
 * Loads monitor logs and formats the blocking and warning ones into messages. getGoodsMonitorLogs
 * queries once for logs tied to either the given goods or the given pools. The two message methods
 * filter the same collection by different flags, so one load can feed both.
 */
package kd.scm.mal.business.service;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.StringJoiner;
import java.util.function.Predicate;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.scm.malcore.domain.GoodsMonitorLog;

/**
 * Reads the goods monitor logs (mal_goodsmonitorlog: goods, prodpool, threshold, actualvalue,
 * disable, notify) of goods, or of the product pools of self goods.
 */
public class MalGoodsMonitorLogService {

    public Collection<GoodsMonitorLog> getGoodsMonitorLogs(List<String> goodsIds, List<Long> goodsPoolIds) {
        // The condition is or, not and: a log matching either list is returned.
        QFilter filter = new QFilter("goods.id", "in", goodsIds).or("prodpool", "in", goodsPoolIds);
        List<GoodsMonitorLog> logs = new ArrayList<>();
        for (DynamicObject row : QueryServiceHelper.query("mal_goodsmonitorlog",
                "goods.name goodsname,prodpool,threshold,actualvalue,disable,notify", filter.toArray())) {
            // When the goods name is blank, the prodpool value labels the log instead.
            String name = row.getString("goodsname");
            logs.add(new GoodsMonitorLog(StringUtils.isBlank(name) ? row.getString("prodpool") : name,
                    row.getBigDecimal("threshold"), row.getBigDecimal("actualvalue"), row.getBoolean("disable"), row.getBoolean("notify")));
        }
        return logs;
    }

    /** @return the logs that forbid ordering, joined; empty when none */
    public String getDisableDetailMsg(Collection<GoodsMonitorLog> logs) {
        return detail(logs, GoodsMonitorLog::isDisable);
    }

    /** @return the logs that only warn, joined; empty when none */
    public String getNotifyDetailMsg(Collection<GoodsMonitorLog> logs) {
        return detail(logs, GoodsMonitorLog::isNotify);
    }

    private String detail(Collection<GoodsMonitorLog> logs, Predicate<GoodsMonitorLog> which) {
        // Entries are joined by a full-width semicolon. No matching log gives an empty string.
        StringJoiner joiner = new StringJoiner("；");
        for (GoodsMonitorLog log : logs) {
            // A log with both flags set appears in both messages.
            if (which.test(log)) {
                // Threshold and actual value lose their trailing zeros, so 10.00 and 12.50 show as
                // 10 and 12.5. A null threshold or actual value throws here.
                joiner.add(ResManager.loadKDString("{0}（阈值{1}，实际{2}）", "MalGoodsMonitorLogService_0", "scm-mal-business",
                        log.getGoodsName(), log.getThreshold().stripTrailingZeros().toPlainString(),
                        log.getActualValue().stripTrailingZeros().toPlainString()));
            }
        }
        return joiner.toString();
    }
}
