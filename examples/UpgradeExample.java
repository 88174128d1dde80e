/*
 * Flashes a firmware file onto probe 0. It parses the file and an optional start address, opens
 * the probe and prints its id and version, reboots it into upgrade mode, reads its status, writes
 * the whole file at the address and leaves upgrade mode. Any STLinkException stops the run with
 * exit status 1. Subclassing FirmwareUpgrader is what lets main read the protected deviceInfo
 * field.
 */
import com.st.stlinkinterface.STLinkConnection;
import com.st.stlinkinterface.STLinkException;
import com.st.stlinkinterface.jni.STLinkUSBDriverJni;
import com.st.stlinkupgrade.core.FirmwareUpgrader;

import java.nio.file.Files;
import java.nio.file.Path;

/**
 * Upgrades the first probe found (the stand-in probe of stubs/) from a firmware file.
 * Usage: UpgradeExample FIRMWARE_FILE [START_ADDRESS_HEX]
 */
public class UpgradeExample extends FirmwareUpgrader {

    UpgradeExample(STLinkConnection conn) {
        super(conn);
    }

    public static void main(String[] args) throws Exception {
        if (args.length < 1) {
            System.err.println("usage: UpgradeExample FIRMWARE_FILE [START_ADDRESS_HEX]");
            System.exit(1);
        }
        byte[] firmware = Files.readAllBytes(Path.of(args[0]));
        // The 0x prefix is optional and is stripped before parsing in base 16, so "0x08004000" and
        // "08004000" both give 0x08004000. Without a second argument the address is 0x08000000. A
        // malformed value throws NumberFormatException out of main.
        long startAddr = Long.parseLong((args.length > 1 ? args[1] : "0x08000000").replaceFirst("^0[xX]", ""), 16);

        STLinkUSBDriverJni driver = new STLinkUSBDriverJni();
        UpgradeExample upgrader = new UpgradeExample(new STLinkConnection(driver));
        if (driver.enumerateDevices(0) < 1) {
            System.out.println("No probe found.");
            System.exit(1);
        }
        try {
            upgrader.openDevice(0, 0, false);
            System.out.println("Probe " + upgrader.deviceInfo.m_enumUniqueID);

            upgrader.readVersion();
            System.out.println("Version " + upgrader.getMajorVersion() + "." + upgrader.getMinorVersion()
                    + ", build " + upgrader.getBuildNumber());

            upgrader.rebootToUpgradeMode();
            upgrader.readStatus((byte) 20);
            System.out.printf("Product ID 0x%04X, chip ID %d, API version A %d B %d, flash %s%n",
                    upgrader.getProductId(), upgrader.getChipId(), upgrader.getApiVersionA(),
                    upgrader.getApiVersionB(), upgrader.isFlashLocked() ? "locked" : "unlocked");

            upgrader.writeMemory(startAddr, firmware, firmware.length, true);
            // Passing true makes the upgrader reconnect to the same probe afterwards, as the tests
            // check, so the final line prints with the probe open again.
            upgrader.exitUpgradeMode(true);
            System.out.printf("Probe back; %d bytes written at 0x%08X%n", firmware.length, startAddr);
        } catch (STLinkException err) {
            System.out.println("Error " + err.getErrorCode());
            System.exit(1);
        }
    }
}
