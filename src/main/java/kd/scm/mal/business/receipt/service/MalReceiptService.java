/*
 * Resolves an administrative division id to a MalAdminDivisionInfo.
 */
package kd.scm.mal.business.receipt.service;

import kd.scm.malcore.domain.MalAdminDivisionInfo;

public interface MalReceiptService {

    /** @return the division, or null when there is none with that id */
    MalAdminDivisionInfo getAdminDivisionInfoByAdminDivisionId(Long adminDivisionId);
}
