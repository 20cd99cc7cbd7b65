package com.lorvalin.down;

import com.umeng.update.util.DeltaUpdate;

/**
 * 增量升级
 */
public class DeltaPatcher {

    /**
     * 是否引入增量更新库
     * @return false，本地无bspatch依赖库；true，引入成功
     */
    public static boolean isInited() {
        return DeltaUpdate.isInited();
    }

    /**
     * 增量更新操作
     * @param oldApk 存储apk于已有app
     * @param newApk app增量更新的版本
     * @param patch 更新的增量
     * @return
     */
    public static int applyPatch(String oldApk, String newApk, String patch) {
        // The result of DeltaUpdate.bspatch is passed back unchanged; call isInited first.
        return DeltaUpdate.bspatch(oldApk, newApk, patch);
    }
}
