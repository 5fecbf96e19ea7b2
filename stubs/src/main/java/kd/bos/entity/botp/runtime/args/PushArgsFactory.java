// Stand-in for the host platform (kd.bos): creates push arguments.
package kd.bos.entity.botp.runtime.args;

import kd.bos.entity.botp.runtime.PushArgs;

public class PushArgsFactory {
    public static PushArgs newInstances() {
        return new PushArgs();
    }
}
