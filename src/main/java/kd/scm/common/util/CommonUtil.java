/*
 * Turns a failed operation result into a business exception.
 */
package kd.scm.common.util;

import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDBizException;

public class CommonUtil {

    /** Throws with the result's error details when the operation failed. */
    public static void check(OperationResult result) {
        if (!result.isSuccess()) {
            // The message is every error or validation text of the result, joined one per line by
            // ExceptionUtil.getErrorInfoDetails.
            throw new KDBizException(ExceptionUtil.getErrorInfoDetails(result.getAllErrorOrValidateInfo()));
        }
    }
}
