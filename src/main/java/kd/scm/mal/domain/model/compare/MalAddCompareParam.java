/*
 * Input for adding goods to a comparison: which goods to compare with which, plus the user,
 * organization and administrative division the comparison is for.
 */
package kd.scm.mal.domain.model.compare;

import java.util.List;
import java.util.Map;

public class MalAddCompareParam {
    /** goods id -> ids of the same-kind goods to compare it with */
    private Map<Long, List<Long>> goodsMap;
    private long opUserId;
    private long orgId;
    private long adminDivisionId;

    /**
     * The map is returned as held, so any changes the caller makes show through.
     */
    public Map<Long, List<Long>> getGoodsMap() { return goodsMap; }
    public void setGoodsMap(Map<Long, List<Long>> goodsMap) { this.goodsMap = goodsMap; }
    public long getOpUserId() { return opUserId; }
    public void setOpUserId(long opUserId) { this.opUserId = opUserId; }
    public long getOrgId() { return orgId; }
    public void setOrgId(long orgId) { this.orgId = orgId; }
    public long getAdminDivisionId() { return adminDivisionId; }
    public void setAdminDivisionId(long adminDivisionId) { this.adminDivisionId = adminDivisionId; }
}
