// Stand-in for the host platform: an error code with its message text.
package kd.bos.exception;

import java.io.Serializable;

public class ErrorCode implements Serializable {

    private final String code;
    private final String message;

    public ErrorCode(String code, String message) {
        this.code = code;
        this.message = message;
    }

    public String getMessage() {
        return message;
    }
}
