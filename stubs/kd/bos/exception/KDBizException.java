// Stand-in for the host platform: a business rule failure with a message.
package kd.bos.exception;

public class KDBizException extends KDException {

    public KDBizException(String message) {
        super(new ErrorCode("bos.bizException", message));
    }
}
