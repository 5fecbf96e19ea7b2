/*
 * Holds only the division's id, which is set once in the constructor.
 */
package kd.scm.malcore.domain;

/**
 * An administrative division (bd_admindivision) goods are delivered to.
 */
public class MalAdminDivisionInfo {
    private final long id;

    public MalAdminDivisionInfo(long id) {
        this.id = id;
    }
}
