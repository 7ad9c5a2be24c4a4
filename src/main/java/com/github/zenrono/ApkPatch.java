/*
 * Builds a new version's data on the device by applying binary patches to two zipped bundles: a
 * per-ABI archive and an assets_bin_Data archive. It extracts both under files/<version> and
 * points Boostrap at that directory. patchAndUse is the entry point: it seeds the old archives
 * from the APK assets when needed, runs the native patch for each bundle and then unzips the
 * result. The static context must be assigned before any call, since every path derives from it.
 * The static initializer loads the native library that implements patch.
 */
package com.github.zenrono;

import android.content.Context;
import android.util.Log;

import com.unity3d.player.ToolHelper;

import io.github.noodle1983.Boostrap;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class ApkPatch {
    /**
     * Must be set before patchAndUse or test run; both dereference it with no null check.
     */
    public static Context context;

    /**
     * Returns 0 only when both patches return 0, both archives extract and useDataDir returns null
     * or empty. Every other outcome, thrown exceptions included, yields -1, and a native error
     * code is only logged. Example with readOldVersion A and version B: files/Zip/<abi>_A.zip is
     * patched into files/Zip/<abi>_B.zip and extracted into files/B, then the assets archive goes
     * into files/B/assets_bin_Data.
     */
    public static int patchAndUse(String patchPath, String assetsPatchPath, String version, String readOldVersion) {

        int outCode=-1;
        try {
            Log.i("test###","test " +ToolHelper.getVersionName(context));
            Log.i("test###","test1 " +readOldVersion );
            String abiZipName = ToolHelper.getAbi()+"_" + readOldVersion + ".zip";
            String assetsZipName = "assets_bin_Data_" + readOldVersion + ".zip";
           // The bundled archives are copied out only when the installed version equals
           // readOldVersion; otherwise the old archives must already be in files/Zip from an
           // earlier run.
           if (ToolHelper.getVersionName(context).equals(readOldVersion)) {
               Log.i("test###","test2 " +readOldVersion );
               ApkPatch.copyAssetsFile2Phone(context, abiZipName);
               ApkPatch.copyAssetsFile2Phone(context, assetsZipName);


           }
            String outPath=context.getApplicationContext().getFilesDir().getPath()+File.separator+"Zip/";
            String oldZipPath = outPath + abiZipName;
            String newZipPath = outPath + ToolHelper.getAbi()+ "_" + version + ".zip";
            // Both patch runs share the same Temp working directory, one after the other.
            String outPutPath =context.getApplicationContext().getFilesDir().getPath()+ File.separator+"Temp";
            String outDataDir = context.getApplicationContext().getFilesDir().getPath()+File.separator+version;
            long memoryLimit = 100 * 1024 * 1024;//内存限额  100MB
            int threadNum = 3;//线程数
            // Argument order follows the native signature, with the temp directory before the
            // thread count.
            outCode = ApkPatch.patch(oldZipPath, patchPath, newZipPath, memoryLimit, outPutPath, threadNum);//#补丁合成方法调用
            if (outCode != 0) {
                Log.e("patch outCode",  patchPath + "patch error"+outCode);
                return -1;
            }
            // false keeps the patched archive in files/Zip after extraction.
            unZipFile(newZipPath, outDataDir, false);//#解压缩方法调用
           String oldAssetsZipPath = outPath +  assetsZipName;
            String newAssetsZipPath = outPath + "assets_bin_Data_" + version + ".zip";
            String assetsOutPutPath = context.getApplicationContext().getFilesDir().getPath()+File.separator+"Temp";
            String outAssetsDataDir = context.getApplicationContext().getFilesDir().getPath()+File.separator + version + "/assets_bin_Data";
            outCode = ApkPatch.patch(oldAssetsZipPath, assetsPatchPath, newAssetsZipPath, memoryLimit, assetsOutPutPath, threadNum);//#补丁合成方法调用
                if (outCode != 0) {
                    Log.e("patch outCode", "patch assets_bin_Data error"+outCode);
                    return -1;
                }
              unZipFile(newAssetsZipPath, outAssetsDataDir, false);//#解压缩方法调用

            // Gets the version directory and the current process id; a non-empty returned string
            // is logged and treated as failure.
            outPath = Boostrap.useDataDir(context.getApplicationContext().getFilesDir().getPath()+File.separator+version, android.os.Process.myPid());
            if(outPath!=null && !outPath.isEmpty()) {
                Log.e("Boostrap", outPath);
                return -1;

            }
            // Runs only after every earlier step has succeeded.
            deleteDirectory(context.getApplicationContext().getExternalFilesDir("il2cpp").getPath());
            return 0;

        } catch (Exception e) {
            Log.e("ApkPatch", e.toString());

        }

        return -1;
    }

    /**
     * Copies the asset fileName to files/Zip/fileName, creating the Zip directory if needed. An
     * existing non-empty target is left untouched, so repeated calls copy once. IO errors are
     * printed, not thrown, so callers carry on and the later patch step reports the failure.
     */
    public static void copyAssetsFile2Phone(Context context, String fileName) {
        try (InputStream is = context.getAssets().open(fileName)) {

            File file = new File(context.getApplicationContext().getFilesDir().getPath() + File.separator+"Zip/" + fileName);

            if (!file.exists() || file.length() == 0) {

                File zipDir = new File(context.getApplicationContext().getFilesDir().getPath() + File.separator+"Zip");
                if (!zipDir.exists()) {
                    zipDir.mkdir();

                }


                FileOutputStream fos = new FileOutputStream(file);

                int len = -1;

                byte[] buf = new byte[1024];

                while ((len = is.read(buf)) != -1) {

                    fos.write(buf, 0, len);

                }

                fos.flush();

                is.close();

                fos.close();

            }

        } catch (IOException e) {

            e.printStackTrace();

        }

    }
    /**
     * Deletes the directory tree depth-first and returns true only when the directory itself is
     * removed. It returns false at once for a missing path or a non-directory, and it stops at the
     * first child that fails to delete.
     */
    public static boolean deleteDirectory(String dir) {
        //如果dir不以文件分隔符结尾，自动添加文件分隔符
        if (!dir.endsWith(File.separator)) {
            dir = dir + File.separator;
        }
        File dirFile = new File(dir);
        //如果dir对应的文件不存在，或者不是一个目录，则退出
        if ((!dirFile.exists()) || (!dirFile.isDirectory())) {
            return false;
        }
        boolean flag = true;
        //删除文件夹下的所有文件(包括子目录)
        File[] files = dirFile.listFiles();
        for (int i = 0; i < files.length; i++) {
            //删除子文件
            if (files[i].isFile()) {

                flag = deleteFile(files[i].getAbsolutePath());
                if (!flag) {
                    break;
                }
            } //删除子目录
            else {
                flag = deleteDirectory(files[i].getAbsolutePath());
                if (!flag) {
                    break;
                }
            }
        }

        if (!flag) {

            return false;
        }

        //删除当前目录
        return dirFile.delete();
    }

    /**
     * True only when the path is a regular file and the delete succeeds; a directory or a missing
     * path gives false.
     */
    public static boolean deleteFile(String fileName) {
        File file = new File(fileName);
        if (file.isFile() && file.exists()) {
            return file.delete();
        }
        return false;
    }

    /**
     * Extracts every entry under unzipPath, creating parent folders as needed, and lets exceptions
     * propagate to the caller. Each entry path goes through entryFile, so an entry that resolves
     * outside the target stops extraction with an IOException. With isDel, the archive is deleted
     * only after a full extraction and only if its name ends in .zip.
     */
    public static void unZipFile(String zipFilePath, String unzipPath, boolean isDel) throws Exception {

        //1.创建ZipFile，zipFile代表压缩文件
        ZipFile zipFile = null;
        try {
            zipFile = new ZipFile(zipFilePath);
            //2.获取压缩文件中包含的每一个zipEntry对象
            Enumeration<? extends ZipEntry> entries = zipFile.entries();
            ZipEntry zipEntry = null;
            //3.遍历每一个zipEntry,按目录结构创建文件
            while (entries.hasMoreElements()) {

                zipEntry = entries.nextElement();

                String entryName = zipEntry.getName();

                //如果zipentry为目录
                if (zipEntry.isDirectory()) {
                    File folder = entryFile(unzipPath, entryName);
                    //不存在则创建
                    if (!folder.exists()) {
                        folder.mkdirs();
                    }
                } else {
                    // For file entries, a trailing .zip is dropped from the target, so
                    // out/data.zip becomes out/data.
                    if (unzipPath.endsWith(".zip")) unzipPath = unzipPath.substring(0, unzipPath.lastIndexOf(".zip"));
                    File folder = entryFile(unzipPath, entryName).getParentFile();
                    if (!folder.exists()) {
                        folder.mkdirs();
                    }
                    //outputStream读取zipEntry 写入对应的文件
                    OutputStream outputStream = new BufferedOutputStream(new FileOutputStream(entryFile(unzipPath, entryName)));

                    BufferedInputStream bufferedInputStream = new BufferedInputStream(zipFile.getInputStream(zipEntry));
                    byte[] readContent = new byte[1024];
                    int readCount = bufferedInputStream.read(readContent);
                    while (readCount != -1) {
                        outputStream.write(readContent, 0, readCount);
                        readCount = bufferedInputStream.read(readContent);
                    }
                    outputStream.close();
                    bufferedInputStream.close();
                }
            }
            //关闭文件
            zipFile.close();
            if (isDel) {     //解压之后删除ZIP文件

                File zip = new File(zipFilePath);
                if (zip.exists() && zip.getName().endsWith(".zip")) {
                    zip.delete();//删除即可
                }
            }

        } catch (Exception e) {
           throw e;
        } finally {
            if (zipFile != null) {
                zipFile.close();
            }
        }
    }

    /**
     * Canonicalizes both paths, resolving ".." and links, and requires the target to equal the
     * base or lie under base plus a separator. With base /x/out, "../y" resolves to /x/y and is
     * rejected. The separator suffix also keeps /x/outside from passing as a prefix match.
     */
    private static File entryFile(String baseDir, String entryName) throws IOException {
        File base = new File(baseDir).getCanonicalFile();
        File target = new File(baseDir + "/" + entryName).getCanonicalFile();
        if (!target.equals(base) && !target.getPath().startsWith(base.getPath() + File.separator)) {
            throw new IOException("Zip entry is outside of the target dir: " + entryName);
        }
        return target;
    }
    static {
        // Runs when the class is initialized; if the library cannot be loaded, an
        // UnsatisfiedLinkError is thrown then and the class cannot be used.
        System.loadLibrary("apkpatch");
    }


    /**
     * apk补丁合成
     *
     * @param apkPath
     *            包名 包路径
     * @param patchFilePath
     *            补丁路径
     * @param newApkPath
     *            合成后新apk地址
     * @param maxMemorySize
     *            最大内存限制
     * @param maxExtractThread
     *            最大线程数
     * @param tempPack
     *            构建补丁文件目录
     */


    public static native int patch(final String apkPath, String patchFilePath, String newApkPath, long maxMemorySize, String tempPack, int maxExtractThread);

    /**
     * Copies the current version's assets archive and a fixed patch file into files/Zip, runs the
     * native patch into a new archive there and logs the returned code. It does not extract
     * anything, and exceptions are only logged.
     */
    public static void test(){
        try {
            Log.i("test###","1test ");
            String dest = "assets_bin_Data_"+ToolHelper.getVersionName(context)+".zip";
            ApkPatch.copyAssetsFile2Phone(context, dest);
            ApkPatch.copyAssetsFile2Phone(context, "assets_bin_Data_2.0.05_2.0.06.pat");
            Log.i("test###","2test ");

            String apkPath =  context.getApplicationContext().getFilesDir().getPath()+File.separator+"Zip/"+dest;

            String patch =  context.getApplicationContext().getFilesDir().getPath()+File.separator+"Zip/"+"assets_bin_Data_2.0.05_2.0.06.pat";

            String newApkPath =  context.getApplicationContext().getFilesDir().getPath()+File.separator+"Zip/"+"assets_bin_Data_2.0.06.zip";

            long memoryLimit = 100 * 1024 * 1024;//内存限额  100MB
            String outputTemp =  context.getApplicationContext().getFilesDir().getPath()+File.separator+"Temp";
            int threadNum = 3;//线程数
            Log.i("test###",apkPath);
            Log.i("test###",patch);
            int errorCode = ApkPatch.patch(apkPath, patch, newApkPath, memoryLimit, outputTemp, threadNum);//apk补丁合成方法调用
            Log.i("test###","test " +errorCode);
        }catch (Exception e){
            Log.e("test###",e.toString());
        }

    }


}
