package com.st.stlinkupgrade.core;

/**
 * Bank and sector of a flash address, as computeSector finds them.
 */
class SectorLocation {

    long bank;
    long sector;
}
