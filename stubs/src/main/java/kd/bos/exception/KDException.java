// Stand-in for the host platform (kd.bos): the platform's unchecked exception; its message is the
// error code's message formatted with the arguments.
package kd.bos.exception;

import java.text.MessageFormat;

public class KDException extends RuntimeException {
    private final ErrorCode errorCode;

    public KDException(ErrorCode errorCode, Object... args) {
        super(args.length == 0 ? errorCode.getMessage() : MessageFormat.format(errorCode.getMessage(), args));
        this.errorCode = errorCode;
    }

    public ErrorCode getErrorCode() {
        return errorCode;
    }
}
