/*
 * Stand-in for the device API of the programmer. The real API drives a debug probe and a chip,
 * which these machines lack; this one simulates a single target so that the program's own code
 * runs. The target's device id is read from the system property target.deviceId (default 1154)
 * and its Auth ID from target.authId (default 255), both when they are used.
 */
package com.st.api;

import java.util.Arrays;
import java.util.List;

public class Programmer {

    /**
     * General information of the connected target.
     */
    public static class GeneralInf {
        public int deviceId;
    }

    private static final Programmer instance = new Programmer();
    private static final List<Integer> FOUR_WORD_KEY_IDS = List.of(1161, 1113, 1108, 1102, 1103, 1114);
    private static final long ERASED_WORD = 0xFFFFFFFFL;

    private boolean connected = false;
    private String probe = "";
    private boolean targetInterface = false;
    private long[] oem1Key = null;
    private long[] oem2Key = null;
    private Long bsKey = null;

    public static Programmer getInstance() {
        return instance;
    }

    /** Takes the probe settings used by the next connection or unlock; one access port is simulated. */
    public void setProbeConfig(String sProbe, int iAccessPort) {
        probe = sProbe;
    }

    /** Connects to the target through the configured probe: 1 on success. */
    public int connect() {
        connected = !probe.isEmpty();
        return connected ? 1 : 0;
    }

    public void disconnect() {
        connected = false;
        targetInterface = false;
    }

    /** The connected target's information, null while not connected. */
    public GeneralInf getDeviceGeneralInf() {
        if (!connected) {
            return null;
        }
        GeneralInf inf = new GeneralInf();
        inf.deviceId = Integer.getInteger("target.deviceId", 1154);
        return inf;
    }

    public int checkDeviceConnection() {
        return connected ? 1 : 0;
    }

    public int getAuthID() {
        return connected ? Integer.getInteger("target.authId", 255) : 0;
    }

    public int getOEMLockstatus() {
        return (oem1Key != null ? 1 : 0) + (oem2Key != null ? 2 : 0);
    }

    public int LockRDP1(long first, long second, long third, long forth) {
        if (!connected) {
            return 0;
        }
        oem1Key = keyOrNone(new long[] {first, second, third, forth});
        return 1;
    }

    public int UnLockRDP1(long first, long second, long third, long forth) {
        return matches(oem1Key, new long[] {first, second, third, forth}) ? 1 : 0;
    }

    public int DisablePswdRDP1() {
        if (!connected) {
            return 0;
        }
        oem1Key = null;
        return 1;
    }

    public int LockRDP2(long first, long second, long third, long forth) {
        if (!connected) {
            return 0;
        }
        oem2Key = keyOrNone(new long[] {first, second, third, forth});
        return 1;
    }

    /** ST-LINK unlock; needs CreateTargetInterfaceWithoutConnection first. */
    public int UnLockRDP2(long first, long second, long third, long forth, int iAccessPort) {
        return targetInterface && matches(oem2Key, new long[] {first, second, third, forth}) ? 1 : 0;
    }

    /** J-Link unlock; needs the J-Link probe settings. */
    public int UnLockRDP2Jlink(long first, long second, long third, long forth, int iAccessPort) {
        return probe.equals("JLINK") && matches(oem2Key, new long[] {first, second, third, forth}) ? 1 : 0;
    }

    public int DisablePswdRDP2() {
        if (!connected) {
            return 0;
        }
        oem2Key = null;
        return 1;
    }

    public int CreateTargetInterfaceWithoutConnection(String sProbe) {
        probe = sProbe;
        targetInterface = true;
        return 1;
    }

    /** Stores the boundary-scan key (lock, needs a connection) or checks it (unlock). */
    public boolean bsLock(long key, boolean lock) {
        if (lock) {
            if (connected) {
                bsKey = key;
            }
            return connected;
        }
        return bsKey != null && bsKey == key;
    }

    private int keyWords() {
        return FOUR_WORD_KEY_IDS.contains(Integer.getInteger("target.deviceId", 1154)) ? 4 : 2;
    }

    private long[] keyOrNone(long[] key) {
        long[] words = Arrays.copyOf(key, keyWords());
        return Arrays.stream(words).allMatch(w -> w == ERASED_WORD) ? null : words;
    }

    private boolean matches(long[] stored, long[] key) {
        return stored != null && Arrays.equals(stored, Arrays.copyOf(key, keyWords()));
    }
}
