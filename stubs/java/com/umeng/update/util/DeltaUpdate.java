/*
 * Stand-in for the old Umeng update SDK's DeltaUpdate, which no registry serves. Its native
 * bspatch library is not here, so it reports itself not initialised and the app downloads whole
 * packages instead of patches.
 */
package com.umeng.update.util;

public class DeltaUpdate {

    public static boolean isInited() {
        return false;
    }

    /**
     * No patcher is loaded; the app only calls this when isInited() is true.
     */
    public static int bspatch(String oldFile, String newFile, String patchFile) {
        return -1;
    }
}
