package com.st.stlinkinterface;

/**
 * An error of the probe or of the upgrade protocol, carried as its numeric code.
 */
public class STLinkException extends Exception {

    private final long errorCode;

    public STLinkException(long code) {
        super("STLink error " + code);
        errorCode = code;
    }

    public long getErrorCode() {
        return errorCode;
    }
}
