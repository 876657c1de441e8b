/*
 * Deletes a directory tree while keeping named entries, deletes single files, and strips
 * extensions. DeleteFolder checks existence and hands off to the recursive deleteContents, which
 * uses getFileNameNoEx to match entries against the names to keep.
 */
package com.bririrex.app.sdk.utils.video;

import java.io.File;

public class FileUtils {
    /**
     * Returns true when nothing exists at sPath; otherwise the result of deleteContents.
     */
    public static boolean DeleteFolder(String sPath, String[] sRetainFiles) {
        boolean flag = true;
        File file = new File(sPath);
        // 判断目录或文件是否存在
        if (!file.exists()) {
            return flag;
        }
        return deleteContents(sPath, sRetainFiles);
    }

    /**
     * A separator is appended so the path names a directory; a plain file at path returns false.
     */
    private static boolean deleteContents(String path, String[] sRetainFiles) {
        String temp = null;
        if (!path.endsWith(File.separator)) {
            temp = path + File.separator;
        }else{
            temp = path;
        }
        boolean flag = true;
        File fileDir = new File(temp);
        if (fileDir.exists() && fileDir.isDirectory()) {
            File[] listFiles = fileDir.listFiles();
            if(listFiles != null){
                for(int i=0;i<listFiles.length;i++) {
                    File childFile = listFiles[i];
                    //不删除指定文件或文件夹的内容
                    if (sRetainFiles != null) {
                        String fileName = childFile.getName();
                        String fileEndName = getFileNameNoEx(fileName);
                        boolean retained = false;
                        for (String retainName: sRetainFiles) {
                            if (fileName.equals(retainName) || fileEndName.equals(retainName)) {
                                retained = true;
                                break;
                            }
                        }
                        if (retained) {
                            continue;
                        }
                    }
                    if (childFile.isFile()) {
                        flag = childFile.delete();
                    } else {
                        // Retained names are matched at every depth of the tree.
                        flag = deleteContents(childFile.getAbsolutePath(), sRetainFiles);
                    }
                }
            }else{
                flag = true;
            }
            if (!flag) {
                return false;
            }
            // The directory is deleted only after its contents; if any entry was retained it is
            // not empty, so delete fails and false is returned.
            if (fileDir.delete()) {
                return true;
            } else {
                return false;
            }
        }
        return false;
    }
    /**
     * Null, a missing path or a directory all return true; only a file's failed delete returns
     * false.
     */
    public static boolean deleteFile(String sPath) {
        if (sPath == null) {
            return true;
        }
        File file = new File(sPath);
        if (file.isFile() && file.exists()) {
            return file.delete();
        }
        return true;
    }

    /**
     * 去掉文件名后缀
     * @param fileName 文件名
     */
    public static String getFileNameNoEx(String fileName) {
        // The part from the last dot is dropped: "a.tar.gz" gives "a.tar", ".hidden" gives "", and
        // a name with no dot, null or "" is returned unchanged.
        String value = fileName;
        if ((fileName != null) && (fileName.length() > 0)) {
            int dotIndex = fileName.lastIndexOf('.');
            if ((dotIndex > -1) && (dotIndex < (fileName.length()))) {
                value = fileName.substring(0, dotIndex);
            }
        }
        return value;
    }
}
