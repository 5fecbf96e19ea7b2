/*
 * Input to fetch: which mall orders to read, and the platform value stamped on every resulting
 * statement.
 */
package kd.scm.mal.business.statement.entity;

import java.util.Set;

/**
 * 对账数据抓取参数
 */
public class MalStatementDataFetchParam {
    /**
     * Matched against mal_order ids; each order that still has live rows yields one statement.
     */
    private Set<Long> malOrderIds;
    private String platform;
    private String fetchType;

    public Set<Long> getMalOrderIds() {
        return malOrderIds;
    }

    public void setMalOrderIds(Set<Long> malOrderIds) {
        this.malOrderIds = malOrderIds;
    }

    public String getPlatform() {
        return platform;
    }

    public void setPlatform(String platform) {
        this.platform = platform;
    }

    public void setFetchType(String fetchType) {
        this.fetchType = fetchType;
    }
}
