// Stand-in for Fast Android Networking (com.androidnetworking): request failure carrying its cause.
package com.androidnetworking.error;

/**
 * Only the cause is kept; the library's ANError also has code, body and detail.
 */
public class ANError extends Exception {

    public ANError(Throwable cause) {
        super(cause);
    }
}
