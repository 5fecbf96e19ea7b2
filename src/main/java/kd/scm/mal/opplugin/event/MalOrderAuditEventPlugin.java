/*
 * Handles a business event by doing nothing except returning the event's id.
 */
package kd.scm.mal.opplugin.event;

import kd.bos.bec.api.IEventServicePlugin;
import kd.bos.bec.model.KDBizEvent;

@Deprecated
public class MalOrderAuditEventPlugin implements IEventServicePlugin {
    public MalOrderAuditEventPlugin() {
    }

    public Object handleEvent(KDBizEvent evt) {
        return evt.getEventId();
    }
}
