package com.meituan.robust;

/**
 * Stand-in for the hot-fix framework (not served): with no patch loaded, or one that does not
 * replace the method, proxy gives null and the method's own code runs.
 */
public class PatchProxy {

    public static PatchProxyResult proxy(Object[] paramsArray, Object current, ChangeQuickRedirect redirect,
                                         boolean isStatic, String methodId) {
        // Unpatched, Robust returns isSupported false, not null.
        return redirect == null ? null : redirect.dispatch(methodId, current, paramsArray);
    }
}
