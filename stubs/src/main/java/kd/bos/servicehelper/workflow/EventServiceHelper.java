// Stand-in for the host platform (kd.bos): triggers a business event.
package kd.bos.servicehelper.workflow;

import kd.bos.host.Events;

public class EventServiceHelper {
    public static void triggerEventSubscribe(String eventNumber, String json) {
        Events.publishJson(eventNumber, json);
    }
}
