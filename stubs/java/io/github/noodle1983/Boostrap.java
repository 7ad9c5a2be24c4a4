package io.github.noodle1983;

import android.os.Build;

import java.io.File;

/**
 * Stand-in for the hot-update loader's native side (not served): it tells the running ABI and
 * checks the data folder that the Unity runtime is switched to; switching a real runtime is not
 * rebuilt here.
 */
public class Boostrap {

    public static String getAbi() {
        return Build.SUPPORTED_ABIS[0];
    }

    /**
     * Null when dir holds the unzipped data, else the error's text.
     */
    public static String useDataDir(String dir, int pid) {
        String[] files = new File(dir).list();
        if (files == null || files.length == 0) {
            return "no data in " + dir;
        }
        System.out.println("Boostrap.useDataDir(" + dir + ", " + pid + ")");
        return null;
    }
}
