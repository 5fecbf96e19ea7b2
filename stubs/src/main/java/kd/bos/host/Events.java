// Stand-in for the host platform (kd.bos): publishes business events to the subscribers in
// metadata/events.json; an event nobody subscribes to is recorded in the store (bec_event).
package kd.bos.host;

import java.util.List;

import kd.bos.bec.api.IEventServicePlugin;
import kd.bos.bec.model.EntityEvent;
import kd.bos.bec.model.JsonEvent;
import kd.bos.bec.model.KDBizEvent;
import kd.bos.dataentity.entity.DynamicObject;

public final class Events {
    private Events() {
    }

    /** Runs each subscriber; returns the last one's return value. */
    public static Object publish(KDBizEvent event) {
        List<String> subscribers = Metadata.subscribers(event.getEventNumber());
        Object returned = null;
        for (String className : subscribers) {
            returned = ((IEventServicePlugin) Metadata.newInstance(className)).handleEvent(event);
        }
        return returned;
    }

    /** After an operation: a subscriber's failure is logged, the operation stands. */
    public static void publishEntityEvent(String number, List<String> keys) {
        try {
            publish(new EntityEvent(Store.newId(), number, keys));
        } catch (RuntimeException e) {
            System.err.println("event " + number + " failed:");
            e.printStackTrace();
        }
    }

    public static Object publishJson(String number, String json) {
        if (Metadata.subscribers(number).isEmpty()) {
            DynamicObject record = new DynamicObject(Metadata.entity("bec_event"));
            record.set("eventnumber", number);
            record.set("source", json);
            Store.put(record);
            return null;
        }
        return publish(new JsonEvent(Store.newId(), number, json));
    }
}
