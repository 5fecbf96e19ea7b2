package kd.scm.malcore.domain;

/**
 * An administrative division (bd_admindivision) goods are delivered to.
 */
public class MalAdminDivisionInfo {
    private final long id;
    private final String fullName;

    public MalAdminDivisionInfo(long id, String fullName) {
        this.id = id;
        this.fullName = fullName;
    }

    public long getId() { return id; }
    public String getFullName() { return fullName; }
}
