/*
 * Produces statements either from mall orders or from a platform, then persists them as bills.
 */
package kd.scm.mal.business.statement.service;

import java.util.Date;
import java.util.List;

import kd.scm.mal.business.statement.entity.MalStatementDataEntity;
import kd.scm.mal.business.statement.entity.MalStatementDataFetchParam;

/**
 * 对账数据服务：抓取对账数据并保存为对账单据（mal_statement_data）
 */
public interface MalStatementDataService {

    List<MalStatementDataEntity> fetch(MalStatementDataFetchParam param);

    /**
     * Platform statements for a date range, each checked against its mall order.
     */
    List<MalStatementDataEntity> fetchByDateRange(Date start, Date end, String platform, Object option);

    /**
     * The same, but for the listed platform order ids.
     */
    List<MalStatementDataEntity> fetchByEcOrderIds(List<String> ecOrderIds, String platform, Object option);

    void saveOrUpdate(List<MalStatementDataEntity> statementDataEntities);
}
