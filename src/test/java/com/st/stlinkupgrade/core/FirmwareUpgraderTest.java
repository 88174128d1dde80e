/*
 * Tests FirmwareUpgrader through a small subclass, against a driver whose public fields set its
 * replies and whose received list logs every command in order. Each test opens probe 0 on a fresh
 * driver and may change some fields. It then calls the upgrader and checks the parsed values, the
 * error codes thrown, or the logged commands, selected by op and block number through the received
 * and commandBlocks helpers.
 */
package com.st.stlinkupgrade.core;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.st.stlinkinterface.STLinkConnection;
import com.st.stlinkinterface.STLinkException;
import com.st.stlinkinterface.jni.STLinkCmd;
import com.st.stlinkinterface.jni.STLinkUSBDriverJni;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.function.Executable;

class FirmwareUpgraderTest {

    /* The caller's subclass, as the example has it */
    static class Upgrader extends FirmwareUpgrader {
        Upgrader(STLinkConnection conn) {
            super(conn);
        }

        long handle() {
            return deviceHandle;
        }

        String uniqueId() {
            return deviceInfo.m_enumUniqueID;
        }
    }

    private STLinkUSBDriverJni driver;
    private Upgrader upgrader;

    /**
     * A new driver for each test keeps the command log and the changed fields from leaking into
     * later tests.
     */
    @BeforeEach
    void open() throws STLinkException {
        driver = new STLinkUSBDriverJni();
        upgrader = new Upgrader(new STLinkConnection(driver));
        upgrader.openDevice(0, 0, false);
    }

    /**
     * openDevice copies the driver's apiVersion into the upgrader, so a changed value takes effect
     * only after this reopen.
     */
    private void reopenWithApi(int apiVersion) throws STLinkException {
        driver.apiVersion = apiVersion;
        upgrader.openDevice(0, 0, false);
    }

    private void readStatusOfChip(int chipId) throws STLinkException {
        driver.chipId = chipId;
        upgrader.readStatus((byte) 20);
    }

    /* What the probe received under command 0xF3 op */
    private List<STLinkCmd> received(int op) {
        // The & 0xFF is needed because the byte 0xF3 is negative as a Java byte, so a direct
        // comparison with 0xF3 would never match.
        return driver.received.stream()
                .filter(c -> (c.m_cmd[0] & 0xFF) == 0xF3 && c.m_cmd[1] == op)
                .collect(Collectors.toList());
    }

    /* The data of the command blocks (block 0) that start with this command byte */
    private List<String> commandBlocks(int commandByte) {
        // Arrays.toString prints signed bytes, so the expected strings are written in decimal.
        return received(1).stream()
                .filter(c -> c.m_cmd[2] == 0 && c.m_data[0] == commandByte)
                .map(c -> Arrays.toString(c.m_data))
                .collect(Collectors.toList());
    }

    private static void assertError(long code, Executable call) {
        assertEquals(code, assertThrows(STLinkException.class, call).getErrorCode());
    }

    private static byte[] aes(byte[] key, byte[] in, int size) throws Exception {
        Cipher cipher = Cipher.getInstance("AES/ECB/NoPadding");
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"));
        return cipher.doFinal(in, 0, size);
    }

    @Test
    void readVersionSplitsTheVersionWord() throws STLinkException {
        // 0x12000345 splits into major 1, minor 2 and build 837, which is 0x345.
        driver.versionWord = 0x12000345;
        upgrader.readVersion();
        assertEquals(1, upgrader.getMajorVersion());
        assertEquals(2, upgrader.getMinorVersion());
        assertEquals(837, upgrader.getBuildNumber());
    }

    @Test
    void rebootToUpgradeModeReconnectsToTheSameProbe() {
        long before = upgrader.handle();
        upgrader.rebootToUpgradeMode();
        assertTrue(upgrader.isConnected());
        // The reboot makes the driver drop its handle, so the upgrader has to reopen. A new handle
        // with the same unique id shows it found the same probe. Index 1 is the second command
        // logged, and it must carry op 0x01.
        assertNotEquals(before, upgrader.handle());
        assertEquals(driver.uniqueId, upgrader.uniqueId());
        assertEquals(0x01, driver.received.get(1).m_cmd[1]);
    }

    @Test
    void readStatusGivesIdsAndReportsChip1107As1106() throws STLinkException {
        driver.productId = 0x3748;
        driver.apiVersionA = 7;
        driver.apiVersionB = 9;
        readStatusOfChip(1107);
        assertEquals(0x3748, upgrader.getProductId());
        assertEquals(1106, upgrader.getChipId());
        assertEquals(7, upgrader.getApiVersionA());
        assertEquals(9, upgrader.getApiVersionB());
    }

    @Test
    void flashIsLockedOnlyWhenTheStatusByteIsZero() throws STLinkException {
        driver.statusByte = 0;
        upgrader.readStatus((byte) 20);
        assertTrue(upgrader.isFlashLocked());
        driver.statusByte = 3;
        upgrader.readStatus((byte) 20);
        assertFalse(upgrader.isFlashLocked());
    }

    @Test
    void eraseSendsOneCommandASectorOrPage() throws STLinkException {
        readStatusOfChip(1106);
        // Offsets 0 to 0x20000 span the four 16 KiB sectors, the 64 KiB one and sector 5
        upgrader.eraseFlash(0x08000000L, 0x20001L);
        // Each erase has command byte 66 and the sector number in byte 1, one command per sector
        // in address order.
        assertEquals(List.of("[66, 0, 0, 0, 0]", "[66, 1, 0, 0, 0]", "[66, 2, 0, 0, 0]",
                "[66, 3, 0, 0, 0]", "[66, 4, 0, 0, 0]", "[66, 5, 0, 0, 0]"), commandBlocks(66));

        upgrader.eraseRange(0x08000400L, 2);
        // Two pages from 0x08000400 give two command-65 blocks whose bytes 1 to 4 hold the
        // little-endian addresses 0x08000400 and 0x08000800, so the pages are 0x400 bytes each.
        assertEquals(List.of("[65, 0, 4, 0, 8]", "[65, 0, 8, 0, 8]"), commandBlocks(65));
    }

    @Test
    void writeMemorySetsTheAddressAndSendsEncryptedBlocksPerKiB() throws Exception {
        readStatusOfChip(1106);
        // 1044 bytes make one full 1 KiB block and a 20-byte tail. The tail has one whole 16-byte
        // AES block, and its last 4 bytes stay plain.
        byte[] firmware = new byte[1024 + 20];
        for (int i = 0; i < firmware.length; i++) {
            firmware[i] = (byte) (i * 7 + 3);
        }
        upgrader.writeMemory(0x08000000L, firmware, firmware.length, true);

        assertEquals(List.of("[33, 0, 0, 0, 8]", "[33, 0, 4, 0, 8]"), commandBlocks(33));
        // The IV is the challenge (bytes 0-3 and 8-19 of the status) under the API 3 key
        byte[] challenge = {0x48, 0x37, 0x52, 0x04, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12};
        // In the challenge, bytes 0x48 0x37 and 0x52 0x04 are the product id 0x3748 and chip 1106
        // (0x0452) in little-endian order, followed by the driver's 12 bytes.
        byte[] iv = aes("KEY_PLACEHOLDER2".getBytes(StandardCharsets.US_ASCII), challenge, 16);
        // Data blocks carry numbers from 2 upward in m_cmd[2], which separates them from the
        // block-0 command blocks.
        List<STLinkCmd> blocks = received(1).stream().filter(c -> c.m_cmd[2] >= 2).collect(Collectors.toList());
        assertEquals(2, blocks.size());
        for (int b = 0; b < 2; b++) {
            STLinkCmd block = blocks.get(b);
            byte[] plain = Arrays.copyOfRange(firmware, b * 1024, Math.min(firmware.length, (b + 1) * 1024));
            int sum = 0;
            for (byte x : plain) {
                sum += x & 0xFF;
            }
            assertEquals(b + 2, block.m_cmd[2]);
            // The checksum is the unsigned sum of the plain bytes cut to 16 bits, stored
            // little-endian in bytes 4 and 5.
            assertEquals(sum & 0xFFFF, (block.m_cmd[4] & 0xFF) | (block.m_cmd[5] & 0xFF) << 8);
            int whole = plain.length - plain.length % 16;
            // The encrypted challenge serves as the AES key for the data.
            byte[] expected = Arrays.copyOf(aes(iv, plain, whole), plain.length);
            System.arraycopy(plain, whole, expected, whole, plain.length - whole);
            assertArrayEquals(expected, block.m_data);
        }
    }

    @Test
    void readBlockGivesTheBytesTheProbeReturned() throws STLinkException {
        for (int i = 0; i < driver.memory.length; i++) {
            driver.memory[i] = (byte) (255 - i);
        }
        byte[] block = new byte[64];
        upgrader.readBlock(block, 64, true);
        assertArrayEquals(Arrays.copyOf(driver.memory, 64), block);

        upgrader.readBlock(new byte[16], 16, false);
        // The second read's length of 16 appears both in m_cmd[2] and as the data length.
        assertEquals(16, received(0x09).get(1).m_cmd[2]);
        assertEquals(16, received(0x09).get(1).m_dataLength);
    }

    @Test
    void encryptedCommandPassesOnCode5AndFailsOnCodeA() throws STLinkException {
        byte[] header = new byte[7];
        upgrader.sendEncryptedCommand(header, new byte[16], (byte) 1);
        assertEquals(1, received(0x0B).size());

        driver.encryptedCommandCode = 0xA;
        // State code 0xA makes the upgrader send one 0x04 command and then fail with 52. The
        // passing call sent none, so the count is 1.
        assertError(52, () -> upgrader.sendEncryptedCommand(header, new byte[16], (byte) 1));
        assertEquals(1, received(0x04).size());
    }

    @Test
    void exitUpgradeModeReconnectsOnlyWhenAskedAndToleratesLinkLoss() {
        upgrader.exitUpgradeMode(true);
        assertTrue(upgrader.isConnected());
        assertEquals(driver.uniqueId, upgrader.uniqueId());

        driver.exitDropsLink = true;
        // With exitDropsLink set, the driver answers 3. exitUpgradeMode throws nothing, and with
        // false it stays disconnected. Both exits sent op 0x07.
        upgrader.exitUpgradeMode(false);
        assertFalse(upgrader.isConnected());
        assertEquals(2, received(0x07).size());
    }

    @Test
    void readsNeedApiVersion2() throws STLinkException {
        reopenWithApi(1);
        assertError(24, upgrader::readVersion);
        assertError(24, () -> upgrader.readBlock(new byte[64], 64, true));
    }

    @Test
    void rebootNeedsBootState0080() {
        driver.bootState = 0x0021;
        // Boot state 0x0021 gives error 51 and 0x0001 gives error 50, while 0x0080 passes this
        // check.
        assertError(51, upgrader::rebootToUpgradeMode);
        driver.bootState = 0x0001;
        assertError(50, upgrader::rebootToUpgradeMode);

        driver.bootState = 0x0080;
        driver.uniqueId = "a probe that is not the one rebooted";
        // With an accepted boot state, a changed unique id leaves the reconnect without a matching
        // probe, which gives error 4.
        assertError(4, upgrader::rebootToUpgradeMode);
    }

    @Test
    void sectorMapping() throws STLinkException {
        readStatusOfChip(1104);
        upgrader.eraseFlash(0x08120000L, 1);
        // On chip 1104, an erase at 0x08120000 sends 1 in both byte 1 and byte 4. Two bytes from
        // 0x080FFFFF fail with 52.
        assertEquals(List.of("[66, 1, 0, 0, 1]"), commandBlocks(66));
        assertError(52, () -> upgrader.eraseFlash(0x080FFFFFL, 2));

        readStatusOfChip(1106);
        // Chip 1106 maps nothing at 0x08080000, and chip 1200 maps nothing at 0x08000000, so both
        // fail with 52.
        assertError(52, () -> upgrader.eraseFlash(0x08080000L, 1));
        readStatusOfChip(1200);
        assertError(52, () -> upgrader.eraseFlash(0x08000000L, 1));
    }

    @Test
    void writeMemoryBelowApi3ErasesPages() throws STLinkException {
        reopenWithApi(2);
        upgrader.readStatus((byte) 20);
        // Offset 1000 and 100 bytes reach into the second page
        upgrader.writeMemory(0x080003E8L, new byte[100], 100, true);
        // Offset 1000 plus 100 bytes ends at offset 1099, so pages 0 and 1 of 0x400 bytes each are
        // erased with command 65.
        assertEquals(List.of("[65, 0, 0, 0, 8]", "[65, 0, 4, 0, 8]"), commandBlocks(65));
        assertTrue(commandBlocks(66).isEmpty());
    }

    @Test
    void lastBlockUnder16BytesIsRefused() throws STLinkException {
        readStatusOfChip(1106);
        // Ten bytes hold no whole 16-byte AES block, and writing them fails with error 20.
        assertError(20, () -> upgrader.writeMemory(0x08000000L, new byte[10], 10, false));
    }

    @Test
    void sectorEraseMayStayBusyFor5MoreWaits() throws STLinkException {
        readStatusOfChip(1106);
        // busyReads sets how many state reads after each block report busy. Six still succeed, and
        // seven make the erase fail with 52.
        driver.busyReads = 6;
        upgrader.eraseFlash(0x08000000L, 1);
        driver.busyReads = 7;
        assertError(52, () -> upgrader.eraseFlash(0x08000000L, 1));
    }
}
