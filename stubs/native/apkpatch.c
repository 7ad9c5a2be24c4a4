/*
 * Stand-in for the hot-update library libapkpatch (not served). It has no diff algorithm: the patch
 * file is the new zip whole. A missing old zip or patch gives a non-zero code.
 */
#include <jni.h>
#include <stdio.h>
#include "com_github_zenrono_ApkPatch.h"

static int copy_file(const char *from, const char *to) {
    FILE *in = fopen(from, "rb");
    if (!in) return 2;
    FILE *out = fopen(to, "wb");
    if (!out) { fclose(in); return 3; }
    char buf[8192];
    size_t n;
    int rc = 0;
    while ((n = fread(buf, 1, sizeof buf, in)) > 0) {
        if (fwrite(buf, 1, n, out) != n) { rc = 4; break; }
    }
    fclose(in);
    if (fclose(out) != 0 && rc == 0) rc = 4;
    return rc;
}

JNIEXPORT jint JNICALL Java_com_github_zenrono_ApkPatch_patch(JNIEnv *env, jclass cls, jstring apkPath,
        jstring patchPath, jstring newApkPath, jlong maxMemorySize, jstring tempPack, jint maxExtractThread) {
    const char *old_zip = (*env)->GetStringUTFChars(env, apkPath, NULL);
    const char *patch = (*env)->GetStringUTFChars(env, patchPath, NULL);
    const char *new_zip = (*env)->GetStringUTFChars(env, newApkPath, NULL);
    FILE *f = fopen(old_zip, "rb");
    int rc = 1;
    if (f) {
        fclose(f);
        rc = copy_file(patch, new_zip);
    }
    (*env)->ReleaseStringUTFChars(env, apkPath, old_zip);
    (*env)->ReleaseStringUTFChars(env, patchPath, patch);
    (*env)->ReleaseStringUTFChars(env, newApkPath, new_zip);
    return rc;
}
