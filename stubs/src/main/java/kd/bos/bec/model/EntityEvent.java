// Stand-in for the host platform (kd.bos): the event of an entity's operation, with the bill ids.
package kd.bos.bec.model;

import java.util.List;

public class EntityEvent extends KDBizEvent {
    private final List<String> businesskeys;

    public EntityEvent(Object eventId, String eventNumber, List<String> businesskeys) {
        super(eventId, eventNumber, String.join(",", businesskeys));
        this.businesskeys = businesskeys;
    }

    public List<String> getBusinesskeys() {
        return businesskeys;
    }
}
