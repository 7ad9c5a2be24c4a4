package com.meituan.robust;

/**
 * Stand-in for the hot-fix framework (not served): a loaded patch. It answers for the methods it
 * replaces, and null for the others.
 */
public interface ChangeQuickRedirect {

    /**
     * Robust splits this into isSupport and accessDispatch.
     */
    PatchProxyResult dispatch(String methodId, Object current, Object[] params);
}
