/*
 * Single-method callback whose finish() takes no arguments and returns nothing.
 */
package cc.valsanor.sy.mdt.inter;

public interface OnDateExecutorFinishResultListener {
    void finish();
}
