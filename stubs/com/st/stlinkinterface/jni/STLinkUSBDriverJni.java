/*
 * Stand-in for the Java face of the probe's native USB driver: neither the driver nor a probe is
 * available here, so this class simulates one probe in memory. Its settings are the public fields.
 */
package com.st.stlinkinterface.jni;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class STLinkUSBDriverJni {

    public static final int ACCESS_READ = 1;

    /* Wait in ms that a busy state asks for */
    private static final int BUSY_WAIT = 2;

    public String uniqueId = "0670FF303530434B43184525";
    public int apiVersion = 3;
    public int bootState = 0x0080;
    public int versionWord = 0x12000345;
    public int productId = 0x3748;
    public int chipId = 1106;
    public byte statusByte = 1;
    public byte apiVersionA = 1;
    public byte apiVersionB = 2;
    public byte[] challenge = {1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12};
    /* State reads that say busy after each block */
    public int busyReads = 1;
    /* State code after an encrypted command, and after the 0x04 command that follows an error */
    public int encryptedCommandCode = 5;
    public int codeAfterErrorQuery = 5;
    /* The probe's memory, read by 0xF3 0x09 */
    public byte[] memory = new byte[1024];
    /* Exit answers 3: the reset dropped the link before the reply */
    public boolean exitDropsLink = false;

    /* Every command received, in order, with the data sent with it */
    public final List<STLinkCmd> received = new ArrayList<>();

    private long openHandle = 0;
    private long nextHandle = 1;
    private int stateCode = 2;
    private int busyLeft = 0;

    public int enumerateDevices(int interfaceId) {
        return 1;
    }

    public int getDeviceInfo(int interfaceId, int index, STLinkDevInfo info) {
        if (index != 0) {
            return 4;
        }
        info.m_enumUniqueID = uniqueId;
        info.m_apiVersion = apiVersion;
        return 0;
    }

    /* The handle of the opened probe, 0 when none is at that index */
    public long openDevice(int interfaceId, int index, boolean exclusive) {
        if (index != 0) {
            return 0;
        }
        openHandle = nextHandle++;
        return openHandle;
    }

    public void closeDevice(long handle) {
        if (handle == openHandle) {
            openHandle = 0;
        }
    }

    public int sendCommand(long handle, STLinkCmd cmd, int timeout) {
        if (handle == 0 || handle != openHandle) {
            return 4;
        }
        STLinkCmd copy = new STLinkCmd();
        copy.m_cmd = cmd.m_cmd.clone();
        copy.m_accessType = cmd.m_accessType;
        copy.m_dataLength = cmd.m_dataLength;
        if (cmd.m_accessType != ACCESS_READ && cmd.m_data != null) {
            copy.m_data = Arrays.copyOf(cmd.m_data, cmd.m_dataLength);
        }
        received.add(copy);

        ByteBuffer reply = cmd.m_data == null ? null : ByteBuffer.wrap(cmd.m_data).order(ByteOrder.LITTLE_ENDIAN);
        int group = cmd.m_cmd[0] & 0xFF;
        int op = cmd.m_cmd[1];
        if (group == 0xF9 && op == 0x00) {
            reply.putShort(0, (short) bootState);
        } else if (group == 0xF9 && op == 0x01) {
            reenumerate();
        } else if (group == 0xF3 && op == 0x0A) {
            reply.putInt(0, versionWord);
        } else if (group == 0xF3 && op == 0x08) {
            reply.putShort(0, (short) productId).putShort(2, (short) chipId);
            reply.put(4, statusByte).put(5, apiVersionA).put(6, apiVersionB);
            reply.put(8, challenge, 0, 12);
        } else if (group == 0xF3 && op == 0x03) {
            int code = stateCode;
            int wait = 0;
            if (busyLeft > 0) {
                busyLeft--;
                code = 4;
                wait = BUSY_WAIT;
            }
            reply.put(0, (byte) 0).putInt(1, wait).put(4, (byte) code);
        } else if (group == 0xF3 && op == 0x01) {
            stateCode = 5;
            busyLeft = busyReads;
        } else if (group == 0xF3 && op == 0x06) {
            stateCode = 2;
            busyLeft = 0;
        } else if (group == 0xF3 && op == 0x0B) {
            stateCode = encryptedCommandCode;
        } else if (group == 0xF3 && op == 0x04) {
            stateCode = codeAfterErrorQuery;
        } else if (group == 0xF3 && op == 0x09) {
            int asked = (cmd.m_cmd[2] & 0xFF) | (cmd.m_cmd[3] & 0xFF) << 8;
            System.arraycopy(memory, 0, cmd.m_data, 0, Math.min(asked, Math.min(memory.length, cmd.m_data.length)));
        } else if (group == 0xF3 && op == 0x07) {
            reenumerate();
            if (exitDropsLink) {
                return 3;
            }
        }
        return 0;
    }

    /* The probe resets: its handle is no longer valid and it enumerates again */
    private void reenumerate() {
        openHandle = 0;
        stateCode = 2;
        busyLeft = 0;
    }
}
