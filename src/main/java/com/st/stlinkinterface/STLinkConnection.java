package com.st.stlinkinterface;

import com.st.stlinkinterface.jni.STLinkUSBDriverJni;

/**
 * The USB driver that an STLinkInterface talks through.
 */
public class STLinkConnection {

    private final STLinkUSBDriverJni driver;

    public STLinkConnection(STLinkUSBDriverJni driver) {
        this.driver = driver;
    }

    public STLinkUSBDriverJni getDriver() {
        return driver;
    }
}
