package app.zalvario.tv.relay;

import java.io.IOException;

/** An error carrying a Node-style errno / node:http error code (e.g. "ECONNREFUSED", "ETIMEDOUT"). */
final class UpError extends IOException {
    private static final long serialVersionUID = 1L;
    /**
     * The same string is also passed to IOException as the message.
     */
    final String code;

    UpError(String code) {
        super(code);
        this.code = code;
    }
}
