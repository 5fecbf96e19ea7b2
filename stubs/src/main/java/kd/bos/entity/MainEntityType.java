// Stand-in for the host platform (kd.bos): the main entity type of a bill.
package kd.bos.entity;

public class MainEntityType extends EntityType {
    public MainEntityType(String name) {
        super(name);
    }
}
