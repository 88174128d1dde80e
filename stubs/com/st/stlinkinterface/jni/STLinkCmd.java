/*
 * Stand-in for the native USB driver's command struct: the probe's driver is not available here.
 */
package com.st.stlinkinterface.jni;

public class STLinkCmd {

    public byte[] m_cmd = new byte[16];
    public int m_accessType;
    public byte[] m_data;
    public int m_dataLength;
}
