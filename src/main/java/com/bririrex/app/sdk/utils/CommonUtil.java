/*
 * Static helpers for an Android app: a same-day check, a recursive binary search, dp/px
 * conversion, big-endian reads, storage space queries, dotted version comparison, SHA digests, and
 * archive handling. The three extractors share one pattern. They open a stream and walk its
 * entries, passing each name through getEntryFile so it must resolve inside destPath. Each entry
 * then becomes a directory or a copied file, and a finally block closes the streams and optionally
 * deletes the source. doUnTarGz first asks DeviceUtils whether the camera model takes the native
 * SrUntar path. zipFiles drives the recursive zipFile, which adds one entry per regular file to a
 * shared ZipOutputStream.
 */
package com.bririrex.app.sdk.utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.os.StatFs;
import android.provider.MediaStore;

import com.qiniu.android.dns.util.Hex;
import com.bririrex.app.sdk.AppConfig;
import com.bririrex.app.sdk.bz.device.model.CameraDevice;
import com.bririrex.app.sdk.common.DeviceUtils;
import com.bririrex.jni.sruntar.SrUntarMgr;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.MessageDigest;
import java.util.Calendar;
import java.util.Date;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.apache.commons.compress.archivers.ArchiveStreamFactory;
import org.apache.commons.compress.archivers.tar.TarArchiveEntry;
import org.apache.commons.compress.archivers.tar.TarArchiveInputStream;
import org.apache.commons.compress.archivers.zip.ZipArchiveEntry;
import org.apache.commons.compress.archivers.zip.ZipArchiveInputStream;
import org.apache.commons.compress.compressors.gzip.GzipCompressorInputStream;
import org.apache.commons.compress.utils.IOUtils;

@SuppressWarnings("deprecation")
public class CommonUtil {
    
	/**
	 * Buffer size for zipFile reads and for the buffered streams in zipFiles: 524288 bytes.
	 */
	public static final int BUFF_SIZE = 512 * 1024;
	public static final String ZIP_SUFFIX = ".zip";
	private static String TAG = "CommonUtil";
	
	 /**
	  * Returns true when time, in epoch milliseconds, falls on the same calendar day as now in the
	  * default time zone; a zero time also counts as today. Year and day-of-year are compared, so
	  * the same date in another year gives false.
	  */
	 public static boolean IsToday(long time) {
		 if(time==0){
		     return true;
		 }
         try {
            Calendar pre = Calendar.getInstance();
            Date predate = new Date(System.currentTimeMillis());
            pre.setTime(predate);

            Calendar cal = Calendar.getInstance();
            Date date = new Date(time);
            cal.setTime(date);

            if (cal.get(Calendar.YEAR) == (pre.get(Calendar.YEAR))) {
                int diffDay = cal.get(Calendar.DAY_OF_YEAR) - pre.get(Calendar.DAY_OF_YEAR);

                if (diffDay == 0) {
                    return true;
                }
            }
        } catch (Exception e) {
        }
        return false;
    }
	
	/**
	 * Recursive search over srcArray sorted ascending, between start and end inclusive; returns
	 * the index of key or -1. Example: {1,3,5,7}, 0, 3, key 5: mid 1 holds 3, key is larger, so
	 * search 2..3; mid 2 holds 5 and is returned.
	 */
	public static int binSearch(int srcArray[], int start, int end, int key) {
		int mid = start + (end - start) / 2;// 其中mid表示中间的位置，要拿去跟要查找的key值比较的元素的位置
		if (srcArray[mid] == key)
			return mid;
		if (start >= end)// 表示从数组中间分开的两个数组，一个只有一个值而且不是要找的，另外一个没有数了，表示找不到了
			return -1;
		else if (key > srcArray[mid]) {// 表示要找的数比中间大
			mid = mid + 1;
			return binSearch(srcArray, mid, end, key);
		} else if (key < srcArray[mid]) {// 表示要找的数比中间小
			mid = mid - 1;
			return binSearch(srcArray, start, mid, key);
		} else
			return -1;
	}
	
	  /**
     * 根据手机的分辨率从 dp 的单位 转成为 px(像素)
     */
    public static int dip2px(Context context, float dpValue) {
        final float scale = context.getResources().getDisplayMetrics().density;
        // Adding 0.5 before the int cast rounds to nearest for positive values, e.g. 10dp at
        // density 2.75 gives 27.5 + 0.5, so 28px.
        return (int) (dpValue * scale + 0.5f);
    }
    
    /**
     * True only for non-empty text that Integer.valueOf accepts, so a segment beyond int range
     * such as 99999999999 counts as non-numeric and versionCompare compares it as text.
     */
    private static boolean isAllNum(String oper) {
        if (!StringUtils.isEmpty(oper)) {
            try {
                @SuppressWarnings("unused")
                Integer value = Integer.valueOf(oper);
                return true;
            } catch (Exception e) {
            }
        }
        return false;
    }
    
    /**
     * True for the listed AppConfig.appType values and false for every other value.
     */
    public static boolean isVYouApp(){
        switch (AppConfig.appType) {
            case DDPai:
            case Custom_jac_app:
            case Custom_ami_app:
            case Custom_tuhu_app:
            case Custom_sdk_app:
            case Custom_suning_app:
            case Custom_cre_app:
                return true;
            default:
                return false;
        }
    }
    
    /**
     * 根据手机的分辨从 px(像素) 的单位 转成为 dp
     */
    public static int px2dip(Context context, float pxValue) {
        final float scale = context.getResources().getDisplayMetrics().density;
        // Inverse of dip2px with the same rounding: 28px at density 2.75 gives 10.18 + 0.5, cast
        // to 10dp.
        return (int) (pxValue / scale + 0.5f);
    }
    
    /**
     * Reads four bytes from offset as a big-endian unsigned value in a long, so a set high bit
     * does not make it negative: bytes FF 00 00 01 give 4278190081. Each shifted byte is masked to
     * drop sign extension. The caller must keep offset + 3 within b.
     */
    public static long readUint32(byte[] b, int offset) {
      //将数组中从offset开始的4个字节按大端序转换成无符号数
      long l = (0l | b[offset + 0] << 24 & 0xff000000l) | (b[offset + 1] << 16 & 0x00ff0000l) | 
              (b[offset + 2] << 8 & 0x0000ff00l) | b[offset + 3] & 0x000000ffl;
      return l;
    }
    
    
    public static boolean sdCardIsAvailable() {
        String sdStatus = android.os.Environment.getExternalStorageState();
        // Only the MEDIA_MOUNTED state counts as usable; a read-only mount returns false.
        if (!sdStatus.equals(android.os.Environment.MEDIA_MOUNTED)) { // 检测sd是否可用
            return false;
        }
        return true;
    }
    
    public static boolean enoughSpaceOnSdCard(long updateSize) {
        if (!sdCardIsAvailable())
            return false;
        // Strictly less than the free bytes, so a size equal to the free space is refused; also
        // false when external storage is not mounted.
        return updateSize < getRealSizeOnSdcard();
    }
    
    public static long getRealSizeOnPhone() {
        File path = Environment.getDataDirectory();
        StatFs stat = new StatFs(path.getPath());
        long blockSize = stat.getBlockSize();
        long availableBlocks = stat.getAvailableBlocks();
        // The int block counts are held in longs before multiplying, so large volumes do not
        // overflow int.
        return availableBlocks * blockSize;
    }
    
    public static boolean enoughSpaceOnPhone(long size) {
        return getRealSizeOnPhone() > size;
    }
    
    public static long getRealSizeOnSdcard() {
        File path = new File(Environment.getExternalStorageDirectory().getAbsolutePath());
        StatFs stat = new StatFs(path.getPath());
        long blockSize = stat.getBlockSize();
        return stat.getAvailableBlocks() * blockSize;
    }
    
    /**
     * Compares dot-separated versions segment by segment and returns 1, -1 or 0. Numeric segments
     * compare as numbers, so 1.10 is above 1.9; other segments compare as lower-case text, so 1.0b
     * is above 1.0a. If str2 has more segments after all of str1 match, str1 is lower: 1.2 vs
     * 1.2.1 gives -1.
     */
    public static int versionCompare(String str1, String str2) {
        String[] vals1 = str1.split("\\.");
        String[] vals2 = str2.split("\\.");
        int i = 0;
        try {
            while (i < vals1.length) {
                // 某一位为文字时不能转换为数值，按字符串进行对比
                if (isAllNum(vals1[i]) && isAllNum(vals2[i])) {
                    int num1 = Integer.parseInt(vals1[i]);
                    int num2 = Integer.parseInt(vals2[i]);
                    if (num1 > num2) {
                        return 1;
                    }
                    if (num1 < num2) {
                        return -1;
                    }
                } else {
                    int diff = vals1[i].toLowerCase().compareTo(vals2[i].toLowerCase());
                    if (diff != 0) {
                        return diff > 0 ? 1 : -1;
                    }
                }
                i++;
            }
            if (i < vals2.length) {
                return -1;
            }
        } catch (Exception ex) {
            VLog.e("versionCompare", ex);
            try {
                int diff = str1.compareTo(str2);
                if (diff != 0) {
                    return diff > 0 ? 1 : -1;
                }
            } catch (Exception e) {
            }
        }
        return 0;
    }
    
    public static boolean hasCamera(Activity activity) {
        PackageManager pm = activity.getPackageManager();
        // Checks that some installed activity handles the image-capture intent, not that the
        // device has camera hardware.
        return !pm.queryIntentActivities(new Intent(MediaStore.ACTION_IMAGE_CAPTURE),
                PackageManager.MATCH_DEFAULT_ONLY).isEmpty();
    }
    
    /**
     * Returns the SHA-1 digest of the UTF-8 bytes as a hex string from Hex.encodeHexString, or an
     * empty string if hashing fails.
     */
    public static String getSHA1Str(String str) {
        MessageDigest messageDigest;
        String encodeStr = "";
        try {
            messageDigest = MessageDigest.getInstance("SHA-1");
            byte[] hash = messageDigest.digest(str.getBytes("UTF-8"));
            encodeStr = Hex.encodeHexString(hash);
        } catch (Exception e) {
            encodeStr = "";
        }
        return encodeStr;
    }

    /**
     * Same as getSHA1Str, with SHA-256.
     */
    public static String getSHA256Str(String str) {
        MessageDigest messageDigest;
        String encodeStr = "";
        try {
            messageDigest = MessageDigest.getInstance("SHA-256");
            byte[] hash = messageDigest.digest(str.getBytes("UTF-8"));
            encodeStr = Hex.encodeHexString(hash);
        } catch (Exception e) {
            encodeStr = "";
        }
        return encodeStr;
    }
    
    /**
     * Returns the first underscore-separated token that parses as a long, or 0 if none does.
     * Example: cam_20001_x gives 20001; a token such as 20001.mp4 does not parse and is skipped.
     */
    public static long getVedioTimeByFileName(String videoName) {
        String[] str = videoName.split("_");
        int i = 0;
        
        for (; i < str.length; i++) {
            try {
               return Long.parseLong(str[i]);
            } catch (Exception e) {
            }
        }
        return 0L;
    }
    
    //解压tar.gz文件
    public static boolean doUnTarGz(CameraDevice device, String tarFile, String destPath, boolean isdeleteSource) {    
        //部分设备使用SrUntar解压
        if (DeviceUtils.useSrUntar(device.model)) {
            // The native path extracts into destPath plus temp, then moves each top-level item
            // from there into destPath. Both paths are built by plain concatenation, so destPath
            // needs its trailing separator for the moved names to land inside it.
            String tempPath = destPath + "temp";
            FileUtils.createIfNoExists(tempPath);
            int result = SrUntarMgr.doSrUntar(tarFile, tempPath);
            VLog.v(TAG, "dountargz:" + result + " tarfile:" + tarFile + " destpath:" + tempPath);
            // The source is deleted before the result is checked, so with isdeleteSource it is
            // removed even when extraction failed.
            if (isdeleteSource) {
                new File(tarFile).delete();
            }
            if(result == 0){
                File[] files = (new File(tempPath)).listFiles();
                // A failed rename is only logged; the method still returns true.
                for (File file : files) {
                    String moveToPath = destPath + file.getName();
                    boolean isMove = file.renameTo(new File(moveToPath));
                    VLog.v(TAG, "isMove:" + isMove + " " + moveToPath);
                }
                return true;
            }
            return false;
        } else {
            // Streaming path: file, buffer, gzip decompressor, tar reader, closed through the
            // outermost stream held in gzisAndTarIs.
            File filePos = new File(tarFile);
            InputStream gzisAndTarIs = null;
            OutputStream unzippedOutputStream = null;
            try {
                FileInputStream fin = new FileInputStream(filePos);
                // Holding the raw file stream first means the finally block still closes the file
                // if building the gzip or tar stream throws; once the tar stream exists it
                // replaces it, and closing it closes the whole chain.
                gzisAndTarIs = fin;
                BufferedInputStream in = new BufferedInputStream(fin);
                GzipCompressorInputStream gzis = new GzipCompressorInputStream(in);
                TarArchiveInputStream tarInputStream = new TarArchiveInputStream(gzis);
                gzisAndTarIs = tarInputStream;
                TarArchiveEntry entry;
                while ((entry = (TarArchiveEntry) tarInputStream.getNextEntry()) != null) {
                    String entryName = entry.getName();
                    VLog.v(TAG, "entryName:" + entryName + " tarFile:" + tarFile);
                    // Every occurrence of _A is removed from entry names before they map to disk,
                    // e.g. log_A.txt becomes log.txt.
                    entryName = entryName.replace("_A", "");
                    // Throws when the entry would resolve outside destPath; the catch then returns
                    // false, leaving files already extracted in place.
                    File innerFile = getEntryFile(destPath, entryName);
                    if (entry.isDirectory()) {
                        if (!innerFile.exists()) {
                            innerFile.mkdirs();
                        }
                    } else {
                        // Parents are created because an archive may list a file without its
                        // directory entry.
                        innerFile.getParentFile().mkdirs();
                        OutputStream outputStream = new FileOutputStream(innerFile);
                        unzippedOutputStream = outputStream;
                        // The tar stream reads only to the end of the current entry, so the copy
                        // writes just that file's bytes.
                        IOUtils.copy(gzisAndTarIs, outputStream);
                        outputStream.close();
                    }
    
                }
            } catch (Exception e) {
                VLog.e("unTarFile", e);
                return false;
            } finally {
                // Closing and optional deletion run on both success and failure.
                IoUtils.closeSilently(gzisAndTarIs);
                IoUtils.closeSilently(unzippedOutputStream);
                if (isdeleteSource) {
                    filePos.delete();
                }
            }
        }
        return true;
    }
    
    //解压tar文件
    public static boolean unTar(String tarFile, String destPath, boolean isdeleteSource) {
        // Same entry handling as the streaming branch of doUnTarGz, for an uncompressed tar opened
        // through ArchiveStreamFactory.
        File filePos = new File(tarFile);
        TarArchiveInputStream tarInputStream = null;
        OutputStream unzippedOutputStream = null;
        try {
            FileInputStream fin = new FileInputStream(filePos);
            tarInputStream = (TarArchiveInputStream) new ArchiveStreamFactory().createArchiveInputStream("tar", fin);   
            TarArchiveEntry entry;
            while ((entry = (TarArchiveEntry) tarInputStream.getNextEntry()) != null) {
                String entryName = entry.getName();
                VLog.v(TAG, "entryName:" + entryName);
                entryName = entryName.replace("_A", "");
                File innerFile = getEntryFile(destPath, entryName);
                if (entry.isDirectory()) {
                    if (!innerFile.exists()) {
                        innerFile.mkdirs();
                    }
                } else {
                    innerFile.getParentFile().mkdirs();
                    OutputStream outputStream = new FileOutputStream(innerFile);
                    unzippedOutputStream = outputStream;
                    IOUtils.copy(tarInputStream, outputStream);
                    outputStream.close();
                }

            }
        } catch (Exception e) {
            VLog.e("unTarFile", e);
            return false;
        } finally {
            IoUtils.closeSilently(tarInputStream);
            IoUtils.closeSilently(unzippedOutputStream);
            if (isdeleteSource) {
                filePos.delete();
            }
        }
        return true;
    }
    
    /**
     * 解压zip文件
     * @param tarFile,
     * @param destPath
     * @return boolean
     */
    public static boolean unZip(String tarFile, String destPath,boolean isdeleteSource) {
        // Same as unTar for a zip archive; the _A removal and the getEntryFile check apply to
        // every entry here too.
        File filePos = new File(tarFile);
        ZipArchiveInputStream tarInputStream = null;
        OutputStream unzippedOutputStream = null;
        try {
            FileInputStream fin = new FileInputStream(filePos);
            tarInputStream = (ZipArchiveInputStream) new ArchiveStreamFactory().createArchiveInputStream("zip",
                    fin);
            ZipArchiveEntry entry;
            while ((entry = (ZipArchiveEntry) tarInputStream.getNextEntry()) != null) {
                String entryName = entry.getName();
                VLog.v(TAG, "entryName:" + entryName);
                entryName = entryName.replace("_A", "");
                File innerFile = getEntryFile(destPath, entryName);
                if (entry.isDirectory()) {
                    if (!innerFile.exists()) {
                        innerFile.mkdirs();
                    }
                } else {
                    innerFile.getParentFile().mkdirs();
                    OutputStream outputStream = new FileOutputStream(innerFile);
                    unzippedOutputStream = outputStream;
                    IOUtils.copy(tarInputStream, outputStream);
                    outputStream.close();
                }

            }
        } catch (Exception e) {
            VLog.e("unTarFile", e);
            return false;
        } finally {
            IoUtils.closeSilently(tarInputStream);
            IoUtils.closeSilently(unzippedOutputStream);
            if (isdeleteSource) {
                filePos.delete();
            }
        }
        return true;
    }
    
    /**
     * Resolves entryName under destPath and checks by canonical paths, with .. and symlinks
     * resolved, that it stays inside. The separator-ended prefix stops sibling names matching:
     * with base /data/out, /data/out/a passes but /data/out2/a and ../x throw IOException.
     */
    private static File getEntryFile(String destPath, String entryName) throws IOException {
        File innerFile = new File(destPath, entryName);
        String basePath = new File(destPath, ".").getCanonicalPath();
        String innerPath = innerFile.getCanonicalPath();
        String basePrefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
        if (!innerPath.equals(basePath) && !innerPath.startsWith(basePrefix)) {
            throw new IOException("Entry is outside of the target dir: " + entryName);
        }
        return innerFile;
    }
    
    /**
     * Writes every file or directory in srcFiles into one new zip at zipFile, each under rootPath.
     * Read errors on a single file are logged inside zipFile and that file is skipped, so the
     * archive may lack some files. Only failing to open zipFile stops the method early, and
     * nothing is thrown to the caller.
     */
    public static void zipFiles(java.util.List<File> srcFiles, File zipFile, String rootPath) {
        // 定义输入输出流对象
        ZipOutputStream out = null;
        try {
            out = new ZipOutputStream(new BufferedOutputStream(
                    new FileOutputStream(zipFile), BUFF_SIZE));
            // 遍历源文件
            for (File srcFile : srcFiles) {
                zipFile(srcFile, out, rootPath);
            }
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } finally {
            try {
                if (null != out)
                    out.close();
            } catch (IOException e) {
                VLog.e("CommonUtil.zipFiles", e);
            }
        }
    }
    
    /**
     * 压缩文件
     * @param srcFiles 需要压缩的文件或目录
     * @param out zip输出流
     * @param parentPath 在zip中的父路径
     */
    private static void zipFile(File srcFiles, ZipOutputStream out, String parentPath) {
        // The entry path is parentPath joined to the name, or the bare name when parentPath is
        // blank: rootPath a and file b.txt give a/b.txt with Android's / separator.
        String filePath = parentPath + (parentPath.trim().length() == 0 ? "" : File.separator)
                + srcFiles.getName();
        // Directories add no entry of their own; their children recurse with this path as parent,
        // so empty directories are left out of the archive.
        if (srcFiles.isDirectory()) {
            File[] files = srcFiles.listFiles();
            // listFiles returns null when the directory cannot be read; it is then skipped.
            if (files == null) {
                return;
            }
            for (File file : files) {
                zipFile(file, out, filePath);
            }
        } else {
            BufferedInputStream in = null;
            byte[] buf = new byte[BUFF_SIZE];
            try {
                in = new BufferedInputStream(new FileInputStream(srcFiles), BUFF_SIZE);// 创建输入流读取文件
                out.putNextEntry(new ZipEntry(filePath)); // 将每一个文件用一个entry表示，写入文件路径
                int len;
                // 将源文件写入到zip文件中
                while ((len = in.read(buf)) != -1) {
                    out.write(buf, 0, len);
                }
                in.close();
                // Flush and closeEntry finish this entry before the next putNextEntry on the
                // shared stream.
                out.flush();
                out.closeEntry();
            } catch (FileNotFoundException e) {
                VLog.e("CommonUtil.zipFile", e);
            } catch (IOException e) {
                VLog.e("CommonUtil.zipFile", e);
            } finally {
                IoUtils.closeSilently(in);
            }
        }
    }
}
