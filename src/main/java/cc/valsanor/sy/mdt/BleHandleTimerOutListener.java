/*
 * Single-method callback; BleBase's implementation cancels the pending operation timeout and
 * ignores tag.
 */
package cc.valsanor.sy.mdt;

/**
 * 执行器超时监听
 */

public interface BleHandleTimerOutListener {
    void timeOut(boolean tag);
}
