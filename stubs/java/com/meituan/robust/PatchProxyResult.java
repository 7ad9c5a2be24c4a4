package com.meituan.robust;

/**
 * Stand-in for the hot-fix framework (not served): what a patched method returned.
 */
public class PatchProxyResult {

    /**
     * Lacks Robust's isSupported flag.
     */
    public Object result;
}
