/*
 * Resolves a division id with a single bd_admindivision query that reads only the id, then wraps
 * it in MalAdminDivisionInfo.
 */
package kd.scm.mal.business.receipt.service.impl;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.scm.mal.business.receipt.service.MalReceiptService;
import kd.scm.malcore.domain.MalAdminDivisionInfo;

public class MalReceiptServiceImpl implements MalReceiptService {

    @Override
    public MalAdminDivisionInfo getAdminDivisionInfoByAdminDivisionId(Long adminDivisionId) {
        DynamicObject row = QueryServiceHelper.queryOne("bd_admindivision", "id",
                new QFilter[]{new QFilter("id", "=", adminDivisionId)});
        // A missing row returns null instead of throwing.
        return row == null ? null : new MalAdminDivisionInfo(row.getLong("id"));
    }
}
