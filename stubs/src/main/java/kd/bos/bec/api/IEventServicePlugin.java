// Stand-in for the host platform (kd.bos): a subscriber of business events.
package kd.bos.bec.api;

import kd.bos.bec.model.KDBizEvent;

public interface IEventServicePlugin {
    Object handleEvent(KDBizEvent evt);
}
