/*
 * Drives a firmware upgrade of a USB-attached device over the inherited command channel: each
 * operation fills the shared 16-byte command header, attaches a data buffer and sends it. A
 * typical flow reboots the device into upgrade mode and reconnects by unique ID, then calls
 * readStatus to learn product and chip identity and to derive the block-encryption value from a
 * challenge. writeMemory then erases (by sector for API 3 and up, by 1 KiB page below that) and
 * writes 1 KiB blocks, and exitUpgradeMode restarts the device. Each flash step sends a small
 * control block through writeBlock, then waitForReady polls refreshStatus, and steps expect status
 * code 5 afterwards. All methods share one command object and the status fields, so calls must not
 * overlap.
 */
package com.st.stlinkupgrade.core;

import com.st.stlinkinterface.STLinkConnection;
import com.st.stlinkinterface.STLinkException;
import com.st.stlinkinterface.STLinkInterface;
import com.st.stlinkinterface.jni.STLinkDevInfo;
import com.st.stlinkinterface.jni.STLinkUSBDriverJni;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;
import java.util.logging.Level;
import java.util.logging.Logger;

import lombok.SneakyThrows;

/**
 * Adds upgrade-mode commands to the inherited device interface, which supplies apiVersion,
 * command, driver, deviceHandle, deviceInfo and timeout.
 */
public class FirmwareUpgrader extends STLinkInterface {

    /**
     * Filled by readStatus from the encrypted challenge, then passed to Crypto.encrypt by
     * writeBlock for every block numbered 2 or more, so readStatus must run before the first such
     * block.
     */
    private byte[] cryptoIv = new byte[16];
    /**
     * 16 bytes built by readStatus from bytes 0-3 and 8-19 of its 20-byte status reply.
     */
    protected byte[] challengeResponse = new byte[16];
    /**
     * Key used by readStatus when apiVersion is below 3; currentKey is used from 3 up.
     */
    private byte[] legacyKey = new byte[16];
    private byte[] currentKey = new byte[16];
    private int productId = 0;
    private int chipId = 0;
    /**
     * Byte 4 of the readStatus reply; isFlashLocked reads it.
     */
    protected byte statusByte = 0;
    /**
     * Byte 4 of the refreshStatus reply; the flash steps accept 0, 2 or 5 as idle, 4 as the state
     * in which a wait is expected, and 5 after a step ends.
     */
    private byte statusCode = 0;
    private byte statusFlag = 0;
    /**
     * Milliseconds to sleep, from the 24-bit value in refreshStatus bytes 1-3.
     */
    private int waitCount = 0;
    private int majorVersion = 0;
    private int minorVersion = 0;
    private int buildNumber = 0;
    private byte apiVersionA =0;
    private byte apiVersionB=0;
    
    /**
     * Loads the two 16-byte keys before any status read needs them.
     */
    public FirmwareUpgrader(STLinkConnection conn) {
        super(conn);
        Crypto.loadKey("KEY_PLACEHOLDER1", legacyKey);
        Crypto.loadKey("KEY_PLACEHOLDER2", currentKey);
    }

    protected final int getProductId() {
        return productId;
    }

    protected final int getChipId() {
        return chipId;
    }

    protected final byte getApiVersionB() {
        return apiVersionB;
    }

    protected final byte getApiVersionA() {
        return apiVersionA;
    }
    
    /**
     * Reads one block into blockData with command F3 09; the caller's buffer must hold at least
     * the clamped size.
     */
    protected final void readBlock(byte[] blockData, int readSize, boolean firstBlock) throws STLinkException{

        int firstBlockFlag = 0;
        int maxReadSize = 0;

        // API versions 0 and 1 lack this command and get error 24.
        if (apiVersion < 2) {
            throw new STLinkException(24L);
        }

        // API 2 and 3 cap a read at 64 bytes; API 4 and up allow 512 and pass the first-block flag
        // in byte 4.
        if (apiVersion <= 3) {
            maxReadSize = 64;
        } else {
            maxReadSize = 512;
            if (firstBlock) {
                firstBlockFlag = 1;
            }
        }

        // The clamp is not reported back, so a caller asking 1000 bytes on API 4 gets 512 (cmd
        // bytes 2-3 = 00 02).
        if (readSize > maxReadSize) {
            readSize = maxReadSize;
        }

        command.m_cmd[0] = (byte) 0xF3;
        command.m_cmd[1] = 0x9;
        command.m_cmd[2] = (byte) (readSize);
        command.m_cmd[3] = (byte) (readSize >> 8);
        command.m_cmd[4] = (byte) (firstBlockFlag);

        for (int i = 5; i < 16; i++) {
            command.m_cmd[i] = 0x00;
        }

        command.m_accessType = STLinkUSBDriverJni.ACCESS_READ;
        command.m_data = blockData;
        command.m_dataLength = readSize;

        sendCommand(deviceHandle, timeout);
    }

    /*
     * Read STLink version
     */
    protected final void readVersion() throws STLinkException{

        // The version reply is 16 bytes, of which only the first 32-bit word is decoded.
        byte[] data = new byte[16];

        if (apiVersion < 2) {
            throw new STLinkException(24L);
        }

        command.m_cmd[0]=(byte) 0xF3;
        command.m_cmd[1]=0xA;

        for (int i = 2; i < 16; i++) {
            command.m_cmd[i] = 0x00;
        }

        command.m_accessType = STLinkUSBDriverJni.ACCESS_READ;
        command.m_data = data;
        command.m_dataLength = 16;

        sendCommand(deviceHandle, timeout);
        
        // Little-endian word split as 4 bits major, 4 bits minor, 24 bits build: 0x21000005 gives
        // 2, 1 and 5.
        ByteBuffer b = ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN);
        int iVersion= b.getInt(0);

        majorVersion = (iVersion >> 28) & 0xf;
        minorVersion = (iVersion >> 24) & 0xf;
        buildNumber = iVersion & 0xffffff;
    }

    public final int getBuildNumber(){
        return buildNumber;
    }

    public final int getMinorVersion(){
        return minorVersion;
    }

    public final int getMajorVersion(){
        return majorVersion;
    }

    /*
     * Flash locked detection
     */
    public final boolean isFlashLocked(){
        // A status byte of 0 means locked. Any other value reads as unlocked.
        if (statusByte == 0)
        {
            return true;
        } else {
            return false;
        }
    }
    
    /**
     * An interrupt is logged and not rethrown, so the caller continues after a shortened wait.
     */
    private static void sleep(long v){
        try {
            Thread.sleep(v);
        } catch (InterruptedException ex) {
            Logger.getLogger(FirmwareUpgrader.class.getName()).log(Level.SEVERE, null, ex);
        }
    }

    /*
     * Connect back to the device when reset or exit from FUMP mode (programming)
     */
    private void reconnectDevice(String deviceID) throws STLinkException {
        // Closes the current handle, re-enumerates and reopens the device whose unique ID matches
        // deviceID.
        STLinkDevInfo devInfo;
        long nDevice = 0;
        closeDevice();
        nDevice = driver.enumerateDevices(0);
        // -1 from enumeration maps to error 29; no devices maps to error 4.
        if (nDevice == -1) {
            throw new STLinkException(29L);
        }
        if (nDevice == 0) {
            throw new STLinkException(4L);
        }
        devInfo = new STLinkDevInfo();

        for (int i = 0; i < nDevice; i++) {
            driver.getDeviceInfo(interfaceId, i, devInfo);
            if (devInfo.m_enumUniqueID.equals(deviceID)) {
                openDevice(interfaceId, i, false);
                return;
            }

        }
        // Error 4 when no match is found is what the retry loops treat as not back yet.
        throw new STLinkException(4L);
    }

    /*
     * Enter the programmation mode
     */
    @SneakyThrows
    protected final void rebootToUpgradeMode() {

        // Command F9 00 returns a 2-byte little-endian boot state; 0x0080 allows the switch,
        // 0x0021 gives error 51, anything else error 50.
        byte[] dfuStatus = new byte[2];

        command.m_cmd[0] = (byte) 0xF9;
        command.m_cmd[1] = 0x0;

        for (int i = 2; i < 16; i++) {
            command.m_cmd[i] = 0x00;
        }

        command.m_accessType = STLinkUSBDriverJni.ACCESS_READ;
        command.m_data = dfuStatus;
        command.m_dataLength = dfuStatus.length;

        try {
            // A failed send is reported as error 50, the same as an unexpected state.
            sendCommand(deviceHandle, timeout);
        } catch (STLinkException err) {
            throw new STLinkException(50L);
        }

        short bootState = (short) (((dfuStatus[1] << 8) & 0xFF00) + (dfuStatus[0] & 0xFF));

        if (bootState == 0x0080) {

            // Reuses the header with byte 1 set to 1 and no data; sent through the driver directly
            // instead of sendCommand.
            command.m_cmd[1] = 0x1;
            command.m_dataLength = 0;

            /* Memorize unique ID */
            String deviceUniqueId = deviceInfo.m_enumUniqueID;
            // The unique ID is captured before closeDevice so the reconnect can match the
            // reappeared device.
            boolean waitForReconnect = true;

            driver.sendCommand(deviceHandle, command, timeout);

            closeDevice();

            sleep(1500);

            // 1.5 s, then up to 50 tries 300 ms apart, about 16.5 s in all, before error 4 is
            // raised. Any error other than 4 stops the wait at once.
            int retryCount = 50;

            while (waitForReconnect && retryCount != 0) {
                retryCount--;
                sleep(300);
                try {
                    reconnectDevice(deviceUniqueId);
                    waitForReconnect = false;
                } catch (STLinkException err) {
                    if (err.getErrorCode() == 4L) {
                        /* device not back yet, retry */
                    } else {
                        throw err;
                    }
                }
            }
            if (waitForReconnect) {
                throw new STLinkException(4L);
            }
        } else if (bootState == 0x0021) {
            throw new STLinkException(51L);
        } else {
            throw new STLinkException(50L);
        }
    }

    /*
     * Write a n-blocks
     */
    private void writeBlock(int nBlockNumber, int nDataSize, byte[] pData) throws STLinkException {

        // Sends one block with command F3 01: block number in bytes 2-3, 16-bit checksum in 4-5,
        // size in 6-7, all little-endian.
        byte data[];
        long sum = 0;

        if (!isConnected()) {
            throw new STLinkException(4L);
        }

        // The checksum is the byte sum of the plain data before encryption; bytes 33,0,0,0,8 give
        // 41, so cmd bytes 4-5 are 41 and 0.
        for (int i = 0; i < nDataSize; i++) {
            sum += pData[i] & 0xFF;
        }

        // Blocks 0 and 1 carry control commands sent in clear; numbers 2 and up are data and are
        // encrypted with cryptoIv into a new buffer.
        if (nBlockNumber >= 2) {
            data = new byte[nDataSize];

            // Encrypted blocks must be at least 16 bytes, else error 20.
            if (nDataSize < 16) {
                throw new STLinkException(20L);
            }

            //Encryption
            Crypto.encrypt(pData, data, cryptoIv, nDataSize);
        } else {
            data = pData;
        }

        command.m_cmd[0] = (byte) 0xF3;
        command.m_cmd[1] = 0x1;

        command.m_cmd[2] = (byte) (nBlockNumber);
        command.m_cmd[3] = (byte) (nBlockNumber >> 8);

        command.m_cmd[4] = (byte) (sum & 0xFF);
        command.m_cmd[5] = (byte) ((sum >> 8) & 0xFF);

        command.m_cmd[6] = (byte) (nDataSize);
        command.m_cmd[7] = (byte) (nDataSize >> 8);


        for (int i = 8; i < 16; i++) {
            command.m_cmd[i] = 0x00;
        }

        command.m_accessType = 0;
        command.m_data = data;
        command.m_dataLength = nDataSize;

        sendCommand(deviceHandle, timeout);

    }

    /*
     * Read the status
     */
    protected final void readStatus(byte reqSize) throws STLinkException{

        // Command F3 08 01 reads a 20-byte status: product ID, chip ID, status byte, API bytes and
        // challenge.
        if (!isConnected()) {
            throw new STLinkException(4L);
        }
        command.m_cmd[0] = (byte) 0xF3;
        command.m_cmd[1] = 0x8;
        command.m_cmd[2] = 0x1;

        for (int i = 3; i < 16; i++) {
            command.m_cmd[i] = 0x00;
        }

        command.m_accessType = STLinkUSBDriverJni.ACCESS_READ;

        /* 20 Byte Buffer */
        byte data[] = new byte[20];
        command.m_data = data;
        command.m_dataLength = 20;

        try {
            sendCommand(deviceHandle, timeout);
        } catch (STLinkException err) {

            // With apiVersion 0, error 3 is tolerated and the buffer is decoded as received.
            if (apiVersion == 0 && err.getErrorCode() == 3L) {
            /* Error 3 is ignored for API version 0; go ahead with the data. */
            } else {
                throw err;
            }
        }

        // Little-endian 16-bit value: bytes 0x34, 0x12 give 0x1234.
        productId = (data[0] & 0xFF) | ((data[1]<<8 & 0xFF00));

        // Chip ID and the API bytes 5 and 6 are only read from API 3 up; below that they are
        // zeroed, so computeSector will reject any address.
        if (apiVersion >= 3) {
            chipId = (data[2] & 0xFF) | ((data[3]<<8 & 0xFF00));
            // Chip id 1107 is reported as 1106, with byte 2 of the data patched to match
		if (chipId == 1107){
			// data[2] is patched before the copy below, so the challenge also reflects chip ID
			// 1106.
			data[2]=(byte)82;
			chipId=1106;
		}
            apiVersionA = data[5];
            apiVersionB = data[6];
        } else {
            chipId = 0;
            apiVersionA = 0x00;
            apiVersionB = 0x00;
        }
        statusByte = data[4];

        // Challenge is bytes 0-3 plus 8-19, 16 in all; byte 4 and the API bytes 5-7 are left out.
        System.arraycopy(data, 0, challengeResponse, 0, 4);
        System.arraycopy(data, 8, challengeResponse, 4, 12);
        // cryptoIv sits where writeBlock puts its output buffer, so the result of encrypting the
        // challenge with the version's key lands there.
        if (apiVersion < 3) {
            Crypto.encrypt(challengeResponse, cryptoIv, legacyKey, 16);
        } else {
            Crypto.encrypt(challengeResponse, cryptoIv, currentKey, 16);
        }

    }
    
    /**
     * Command F3 03 reads the 6-byte run status into statusFlag, waitCount and statusCode; byte 6
     * of the header holds 6, equal to the reply length.
     */
    private void refreshStatus() throws STLinkException{

        if (!isConnected()) {
            throw new STLinkException(4L);
        }

        command.m_cmd[0] = (byte) 0xF3;
        command.m_cmd[1] = 0x3;

        for (int i = 2; i < 16; i++) {
            command.m_cmd[i] = 0x00;
        }
        command.m_cmd[6] = 6;
        command.m_accessType = STLinkUSBDriverJni.ACCESS_READ;

        byte data[] = new byte[6];
        command.m_data = data;
        command.m_dataLength = 6;

        sendCommand(deviceHandle, timeout);

        statusCode = data[4];
        statusFlag = data[0];
        // 24-bit little-endian: bytes 1-3 of 0x10, 0x00, 0x00 give 16 ms.
        waitCount = ((data[3]<<16)& 0xFF0000)|((data[2]<<8)& 0xFF00)|(data[1]&0xFF);
             
    }
    
    /**
     * Expects a pending step (flag 0, code 4), else error 52; sleeps waitCount ms, then re-reads
     * status so callers can check the outcome.
     */
    private void waitForReady() throws STLinkException{
        refreshStatus();
        if (statusFlag != 0 || statusCode != 4) {
            throw new STLinkException(52L);
        }
        // A reported wait of 0 becomes 1 ms so the device still gets a pause.
        if (waitCount == 0) {
            waitCount = 1;
        }
        sleep(waitCount);
        refreshStatus();
    }
    
    /**
     * Command F3 06 with no data; callers re-read status afterwards.
     */
    private void resetDevice() throws STLinkException{
        if (!isConnected()) {
            throw new STLinkException(4L);
        }

        command.m_cmd[0] = (byte) 0xF3;
        command.m_cmd[1] = 0x6;
        for (int i = 2; i < 16; i++) {
            command.m_cmd[i] = 0x00;
        }
        command.m_accessType = STLinkUSBDriverJni.ACCESS_READ;
        command.m_data = null;
        command.m_dataLength = 0;

        sendCommand(deviceHandle, timeout);
    }
    
    /**
     * Sends payload with command F3 0B, copying bytes 2-6 of cmdHeader (so it needs at least 7
     * bytes) and cmdVal in byte 7.
     */
    protected final void sendEncryptedCommand(byte[] cmdHeader, byte[] payload,byte cmdVal) throws STLinkException{
        if (!isConnected()) {
            throw new STLinkException(4L);
        }

        command.m_cmd[0] = (byte) 0xF3;
        command.m_cmd[1] = 0xB;
        command.m_cmd[2]=cmdHeader[2];
        command.m_cmd[3]=cmdHeader[3];
        command.m_cmd[4]=cmdHeader[4];
        command.m_cmd[5]=cmdHeader[5];
        command.m_cmd[6]=cmdHeader[6];
        command.m_cmd[7] = cmdVal;

        for (int i = 8; i < 16; i++) {
            command.m_cmd[i] = 0x00;
        }

        command.m_accessType = 0;
        command.m_data = payload;
        command.m_dataLength = payload.length;

        sendCommand(deviceHandle, timeout);
        refreshStatus();
        // Code 0xA is a failure: command F3 04 is sent, the status is re-read only to choose the
        // log message, and error 52 always follows.
        if (statusCode == 0xA) {
            if (!isConnected()) {
                throw new STLinkException(4L);
            }

            command.m_cmd[0] = (byte) 0xF3;
            command.m_cmd[1] = 0x4;
            for (int i = 2; i < 16; i++) {
                command.m_cmd[i] = 0x00;
            }
            command.m_accessType = STLinkUSBDriverJni.ACCESS_READ;
            command.m_data = null;
            command.m_dataLength = 0;

            sendCommand(deviceHandle, timeout);

            refreshStatus();

            if (statusCode == 0x0
                    || statusCode == 0x2
                    || statusCode == 0x5) {
                log("Firmware authentication error issue.");
            } else {
                log("Firmware error issue.");
            }
            throw new STLinkException(52L);
        } else if ((statusCode != 0x5
                && statusCode != 0x0
                && statusCode != 0x2)
                || statusFlag != 0) {
            log("Firmware error issue.");
            throw new STLinkException(52L);
        }
    }
    
    /**
     * Lombok's SneakyThrows lets STLinkException leave without a throws clause.
     */
    @SneakyThrows
    protected final void exitUpgradeMode(boolean waitForReconnect){

        if (!isConnected()) {
            throw new STLinkException(4L);
        }

        /* Remember unique id first */
        String deviceUniqueId = deviceInfo.m_enumUniqueID;
        // Command F3 07 leaves upgrade mode; the device resets, and the handle is closed even if
        // error 3 was ignored.
        command.m_cmd[0] = (byte) 0xF3;
        command.m_cmd[1] = 0x7;
        for (int i = 2; i < 16; i++) {
            command.m_cmd[i] = 0x00;
        }

        command.m_accessType = STLinkUSBDriverJni.ACCESS_READ;
        command.m_data = null;
        command.m_dataLength = 0;
        try {
            sendCommand(deviceHandle, timeout);
        } catch (STLinkException err) {
            if (3L == err.getErrorCode()) {
            /* due to reset, usb com can be lost occasionally. */
            /* Ignore the received error */
                log("Ignore USB com lost due to reset when exiting upgrade mode.");
            } else {
                throw err;
            }
        }

        this.closeDevice();

        // The parameter doubles as the loop flag; the wait is 1.5 s plus up to 20 tries 300 ms
        // apart, about 7.5 s, before error 4.
        if (waitForReconnect) {
            sleep(1500);
            int retryCount = 20;
            
            while (waitForReconnect && retryCount != 0) {
                        retryCount--;
                sleep(300);
                try {
                    reconnectDevice(deviceUniqueId);
                    waitForReconnect = false;
                } catch (STLinkException err) {
                    if (err.getErrorCode() == 4L) {
                        /* device not back yet, retry */
                    } else {
                        throw err;
                    }
                }
            }
            if (waitForReconnect) {
                throw new STLinkException(4L);
            }
        }
    }
    
    /**
     * Maps a flash address to bank and sector for chip IDs 1106 and 1104; other IDs and
     * out-of-range addresses get error 52.
     */
    private SectorLocation computeSector(long writeAddr) throws STLinkException{
        SectorLocation computedSector = new SectorLocation();
        
        if (chipId == 1106){
            // Chip 1106 has a single 512 KiB bank from 0x08000000.
            if ((writeAddr < 0x08000000L) || (writeAddr >= (0x08000000L + 0x80000L))) {
                throw new STLinkException(52L);
            }
            
            long adjustedAddr;
            long sectorId;

            // Sector in bank 0
            // S0 -> S3 : 16 kBytes
            // S4       : 64 kBytes
            // S5 and up: 128 kBytes
            adjustedAddr = writeAddr - 0x08000000L;
            if (adjustedAddr >= 0x20000L) {
                // From 128 KiB on, sectors are 128 KiB and numbered from 4: offset 0x60000 gives 4
                // + 3 = 7.
                sectorId = 4 + ( adjustedAddr / 0x20000L );
            } else if (adjustedAddr >= 0x10000L) {
                sectorId = 4;
                // 4 sectors of 16kB in Bank 0
            } else {
                // Get the associated 16kB sector ID in Bank 0
                sectorId = adjustedAddr / 0x4000L;
            }
            computedSector.sector = sectorId;
            computedSector.bank = 0;
            
        } else if(chipId == 1104){         
            // Chip 1104 has two 1 MiB banks of 128 KiB sectors; 0x08120000 is bank 1, sector 1.
            if ( ( writeAddr < 0x08000000L ) || 
                 ( writeAddr >= ( 0x08000000L + 0x100000L * 2 ) ) )
            {
                throw new STLinkException(52L);
            }
            
            long sectorId;
            long adjustedAddr;

            // Define bank
            if (writeAddr < ( 0x08000000L + 0x100000L )) {
                computedSector.bank = 0;
                adjustedAddr = writeAddr - 0x08000000L;
            } else {
                computedSector.bank = 1;
                adjustedAddr = writeAddr - 0x08000000L - 0x100000L;
            }
            sectorId = adjustedAddr / 0x20000L;
            computedSector.sector = sectorId;
        } else {
            throw new STLinkException(52L);
        }
        return computedSector;
               
    }
    
    /**
     * Erases every sector from the one holding startAddr to the one holding the last byte, which
     * must be in the same bank.
     */
    protected final void eraseFlash(long startAddr,long binByteSize) throws STLinkException{
        
        long startBank, endBank;
        long startSector, endSector;
        long currentSectorId;
        SectorLocation endSectorInfo,startSectorInfo;

        startSectorInfo = this.computeSector(startAddr);
        endSectorInfo = this.computeSector(startAddr + binByteSize - 1);

        startBank = startSectorInfo.bank;
        endBank = endSectorInfo.bank;

        startSector = startSectorInfo.sector;
        endSector = endSectorInfo.sector;
        
        if (startBank != endBank) {
            throw new STLinkException(52L);
        }
        
        // Status outside 0, 2 and 5 gets a reset and a second check; still outside, error 52.
        refreshStatus();
        
        if (statusCode != 0 && statusCode != 2 && statusCode != 5) {
            resetDevice();
        }
        
        refreshStatus();
        if (statusCode == 0 || statusCode == 2 || statusCode == 5) {
            /* OK */
        } else {
            throw new STLinkException(52L);
        }
        
        currentSectorId = startSector;
        
        while (currentSectorId <= endSector ) {

            byte[] bankAndSectorBufferData = new byte[5];

            // Sector erase command: bank in the top byte, sector in the lower 24 bits
            bankAndSectorBufferData[0] = 66;
            // Payload is 66 then a little-endian word with the bank in the top byte: bank 1,
            // sector 3 gives 03 00 00 01.
            ByteBuffer.wrap(bankAndSectorBufferData).order(ByteOrder.LITTLE_ENDIAN).putInt(1,(int)(((startBank << 24)& 0xFF000000) | (currentSectorId& 0x00FFFFFF)));
            writeBlock(0,5,bankAndSectorBufferData);
            
            waitForReady();
            
            // From API 3, an erase still pending (flag 0, code 4) is polled up to 5 more times,
            // sleeping waitCount each; it must then report 5.
            if (statusCode != 5) {
                if (apiVersion >= 3) {
                    int retry = 5;
                    if(statusFlag == 0 && statusCode == 4){
                        while((retry > 0) && (statusFlag == 0 && statusCode == 4)){
                            retry--;
                            sleep(waitCount);
                            refreshStatus();
                        }
                    }
                }
                if (statusCode != 5) {
                    throw new STLinkException(52L);
                }
            }
            currentSectorId++;

        }     
    }
    
    /**
     * Erases pageCount 1 KiB pages from erasedAddr, one page command per page; a count of 0 or
     * less erases nothing.
     */
    protected final void eraseRange(long erasedAddr,long pageCount) throws STLinkException{
        
        long pageAddr;
        
        refreshStatus();
        if (statusCode != 0 && statusCode != 2 && statusCode != 5) {
            resetDevice();
        }
        
        refreshStatus();
        if(statusCode != 0 && statusCode != 2 && statusCode != 5){
            throw new STLinkException(52L);
        }
        while (pageCount-- > 0) {
            byte[] pageEraseData = new byte[5];
            pageAddr = erasedAddr;
            // Address 0x08000400 with count 2 erases pages 0x08000400 and 0x08000800.
            erasedAddr += 1024;
            // Page erase command followed by the page address
            pageEraseData[0] = 65;
            // Payload is 65 then the page address as a little-endian 32-bit word.
            ByteBuffer.wrap(pageEraseData).order(ByteOrder.LITTLE_ENDIAN).putInt(1,(int)pageAddr);
            writeBlock(0,5,pageEraseData);
            waitForReady();
            
            if(statusCode != 5){
                throw new STLinkException(52L);
            }
        }
        
    }
    
    /**
     * Optionally erases, then writes dataSize bytes of bufferData in 1 KiB blocks, each preceded
     * by a set-address command.
     */
    protected final void writeMemory(long startAddr,byte[] bufferData,long dataSize,boolean doFlashErase) throws STLinkException{
        
        long writeSize;
        int blockMaxSize;
        long pageCount;
        long adjustedWriteAddr;
        long adjustedWriteSize;
        
        if(doFlashErase){
            if (apiVersion >= 3){
                eraseFlash(startAddr,dataSize);
            } else {
                // Page count covering [startAddr, startAddr+dataSize): start 0x08000300, size 1280
                // gives 1 page, offset 768, rest 256; unaligned, so erase starts 0x08000000 with 2
                // pages, and 768+256 = 1024 needs no third.
                long eraseStartAddr = startAddr;
                pageCount = dataSize / 1024;
                adjustedWriteAddr = startAddr % 1024;
                adjustedWriteSize = dataSize % 1024;
                
                if (adjustedWriteAddr != 0) {
                    // Align the erase address on a page boundary and set pageCount accordingly
                    eraseStartAddr -= adjustedWriteAddr;
                    pageCount++;
                    if ((adjustedWriteAddr + adjustedWriteSize) > 1024) {
                        // Add one page to write from this page to the next
                        pageCount++;
                    }
                } else {
                    // Aligned start: offset is 0, so any remainder adds a page; 1500 bytes give 1
                    // + 1 = 2.
                    if (adjustedWriteSize > adjustedWriteAddr) {
                        // Add one page to write with this one
                        pageCount++;
                    }
                }

                eraseRange(eraseStartAddr,pageCount);
                
            }
        }
        
        blockMaxSize = 1024;
        writeSize = dataSize;
        
        // Data blocks are numbered from 2
        int blockIndex = 2;

        int blockCount = 0;
        
        // 2100 bytes become blocks of 1024, 1024 and 52 at offsets 0, 1024 and 2048, numbered 2, 3
        // and 4.
        while (writeSize > 0) {
            
            int blockSize = blockMaxSize;
            byte[] currentBlockBuffer;
            
            if (writeSize < blockMaxSize){
                blockSize = (int)writeSize;
            }
                
            // Each block needs status 5 from the last step; else a reset must bring it to 2 or
            // error 52.
            refreshStatus();
            if (statusCode != 5) {
                resetDevice();
                refreshStatus();
                if(statusCode != 2){
                    throw new STLinkException(52L);
                }
            }
            
            long internalAddr = startAddr + blockCount * blockMaxSize;
            
            byte setAddressData[] = new byte[5];
            
            // Set address command followed by the block address
            setAddressData[0] = 33;
            // Payload 33 followed by the block's address as a little-endian 32-bit word, sent as
            // block 0.
            ByteBuffer.wrap(setAddressData).order(ByteOrder.LITTLE_ENDIAN).putInt(1,(int)(internalAddr));
            writeBlock(0, 5, setAddressData);
            
            waitForReady();
            
            if (statusCode != 5){
                throw new STLinkException(52L);
            }
            
            currentBlockBuffer = Arrays.copyOfRange(bufferData,blockCount*blockMaxSize,blockCount*blockMaxSize + blockSize);
            
            // Numbers from 2 are encrypted, so a final block under 16 bytes fails in writeBlock
            // with error 20.
            writeBlock(blockIndex,blockSize,currentBlockBuffer);
            
            waitForReady();
            
            if((statusCode != 5) || (statusFlag != 0)){
                throw new STLinkException(52L);
            }
            
            writeSize -= blockSize;
            blockIndex++;
            blockCount++;
            
        }
        
    }
    
}
