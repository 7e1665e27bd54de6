package com.mivotro.vbroker.HIOP;

/**
 * An HTTP request whose request line or headers cannot be parsed; answered with 400.
 */
public class MalformedRequestException extends Exception {
    public MalformedRequestException(String msg) {
        super(msg);
    }
}
