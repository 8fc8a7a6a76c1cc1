package com.lanretro.http.support;

/**
 * Extra (non-standard) HTTP status codes and constants not in Apache HttpStatus.
 */
public final class HttpStatusExtra {

    /**
     * HTTP status code (429) indicating too many requests made (per specified throttle rate).
     *
     * @see <a href="https://tools.ietf.org/html/rfc6585#section-4">RFC 6585 HTTP Status Codes for Too Many Requests</a>
     */
    public static final int SC_TOO_MANY_REQUESTS = 429;

    private HttpStatusExtra() {}
}
