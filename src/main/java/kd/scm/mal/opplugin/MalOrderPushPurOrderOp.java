/*
 * Only adds the org and bill number fields to the loaded field set; no operation logic runs here.
 */
package kd.scm.mal.opplugin;

import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;

public class MalOrderPushPurOrderOp extends AbstractOperationServicePlugIn {
    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        e.getFieldKeys().add("org");
        e.getFieldKeys().add("billno");
    }
}
