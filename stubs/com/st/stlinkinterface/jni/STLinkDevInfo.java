/*
 * Stand-in for the native USB driver's device info: the probe's driver is not available here.
 */
package com.st.stlinkinterface.jni;

public class STLinkDevInfo {

    public String m_enumUniqueID;
    /* The probe's upgrade API version */
    public int m_apiVersion;
}
