/*
 * Owns one open probe handle on a connection's driver. openDevice records the handle, the device
 * info and the API version. Subclasses then fill the shared command and call sendCommand, and
 * closeDevice releases the handle. A deviceHandle of 0 means no probe is open, which is what
 * isConnected reports.
 */
package com.st.stlinkinterface;

import com.st.stlinkinterface.jni.STLinkCmd;
import com.st.stlinkinterface.jni.STLinkDevInfo;
import com.st.stlinkinterface.jni.STLinkUSBDriverJni;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * One open probe on the driver of a connection. Subclasses fill the shared command and send it.
 */
public class STLinkInterface {

    protected final STLinkUSBDriverJni driver;
    protected int interfaceId = 0;
    /* 0 while no probe is open */
    protected long deviceHandle = 0;
    protected STLinkDevInfo deviceInfo;
    protected int apiVersion = 0;
    /* ms */
    protected int timeout = 5000;
    protected final STLinkCmd command = new STLinkCmd();

    public STLinkInterface(STLinkConnection conn) {
        driver = conn.getDriver();
    }

    /*
     * Open the probe at this index of the interface
     */
    public void openDevice(int interfaceId, int deviceIndex, boolean exclusive) throws STLinkException {
        // Device info is fetched before the open, and the fields are set only after both calls
        // succeed, so a failure leaves the earlier handle and info in place.
        STLinkDevInfo devInfo = new STLinkDevInfo();

        int err = driver.getDeviceInfo(interfaceId, deviceIndex, devInfo);
        if (err != 0) {
            throw new STLinkException(err);
        }
        long handle = driver.openDevice(interfaceId, deviceIndex, exclusive);
        // A zero handle means nothing could be opened at that index, and it is reported as error
        // code 4.
        if (handle == 0) {
            throw new STLinkException(4L);
        }
        this.interfaceId = interfaceId;
        deviceHandle = handle;
        deviceInfo = devInfo;
        apiVersion = devInfo.m_apiVersion;
    }

    public void closeDevice() {
        if (deviceHandle != 0) {
            driver.closeDevice(deviceHandle);
            deviceHandle = 0;
        }
    }

    public boolean isConnected() {
        return deviceHandle != 0;
    }

    protected void sendCommand(long handle, int timeout) throws STLinkException {
        // Any nonzero driver result becomes an STLinkException carrying that same code.
        int err = driver.sendCommand(handle, command, timeout);
        if (err != 0) {
            throw new STLinkException(err);
        }
    }

    protected void log(String message) {
        Logger.getLogger(STLinkInterface.class.getName()).log(Level.INFO, message);
    }
}
