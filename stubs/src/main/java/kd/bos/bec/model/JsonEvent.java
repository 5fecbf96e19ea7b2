// Stand-in for the host platform (kd.bos): an event whose source is a JSON text.
package kd.bos.bec.model;

public class JsonEvent extends KDBizEvent {
    public JsonEvent(Object eventId, String eventNumber, String json) {
        super(eventId, eventNumber, json);
    }
}
