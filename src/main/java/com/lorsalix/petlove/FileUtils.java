/*
 * Static helpers that check, create, copy, move, rename and delete files and directory trees
 * through java.io.File. The directory operations walk a tree recursively. copyDirectory descends
 * into subdirectories and hands each regular file to copyFile. moveDirectory recreates the tree
 * and renames each file into it. clearDirectory reuses deleteDirectory for its subdirectories. No
 * state is kept between calls, most methods return false at once for a null or empty path, and
 * copyFile catches its own I/O exceptions and reports them as false.
 */
package com.lorsalix.petlove;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.ArrayList;

public class FileUtils
{
    public static boolean fileExists(String strFilePath) {
        if(strFilePath == null || strFilePath.isEmpty())
            return false;

        File destFile = new File(strFilePath);

        return destFile.exists();
    }

    /**
     * mkdirs also creates any missing parent directories. A directory that already exists yields
     * false, not true. For example, "/a/b/c" with only "/a" present creates b and c and returns
     * true, and a second call returns false.
     */
    public static boolean makeDirectories(String strDirectory) {
        if(strDirectory == null || strDirectory.isEmpty())
            return false;

        File dir = new File(strDirectory);
        boolean rst = false;

        if(!dir.exists())
            rst = dir.mkdirs();

        return rst;
    }


    /**
     * 复制文件夹
     * @param strDirSrc  源文件夹
     * @param strDirDest 目标文件夹
     * @return 源文件夹存在且可列出内容时返回true
     */
    public static boolean copyDirectory(String strDirSrc, String strDirDest) {
        if(strDirSrc == null || strDirSrc.isEmpty() || strDirDest == null || strDirDest.isEmpty())
            return false;

        File dirSrc = new File(strDirSrc);
        File dirDest = new File(strDirDest);
        if(!dirSrc.exists())
            return false;

        // The destination is created before the listing, so an empty source still produces an
        // empty destination directory.
        if(!dirDest.exists())
            dirDest.mkdirs();

        // listFiles returns null when the path is not a directory or cannot be read, so a regular
        // file passed as the source ends here with false.
        File[] files = dirSrc.listFiles();
        if(files == null)
            return false;

        // Children map to the same names under the destination. With source /s, destination /d and
        // a child folder img holding a.png, the recursive call for img copies it to /d/img/a.png.
        for(File file : files) {
            String strPathSrc = file.getAbsolutePath();
            // The target path is the child's name placed under strDirDest.
            String strPathDst = new File(dirDest, file.getName()).getPath();

            if(file.isDirectory()) {
                copyDirectory(strPathSrc, strPathDst);
            }
            else {
                copyFile(strPathSrc, strPathDst);
            }
        }

        return true;
    }

    /**
     * 移动文件夹
     * @param strDirSrc  移动的文件夹路径
     * @param strDirDest 目标文件夹路径（必须不存在）
     *
     * @return 源文件夹存在、目标不存在且可列出内容时返回true
     */
    public static boolean moveDirectory(String strDirSrc, String strDirDest) {
        if(strDirSrc == null || strDirSrc.isEmpty() || strDirDest == null || strDirDest.isEmpty())
            return false;

        boolean rst = false;

        File dirSrc = new File(strDirSrc);
        File dirDest = new File(strDirDest);

        // The destination must be absent. Because it is then freshly created and empty, every
        // recursive call for a subdirectory also finds its own destination absent and passes this
        // same check.
        if(!dirSrc.exists() || dirDest.exists())
            return false;

        dirDest.mkdirs();

        File[] files = dirSrc.listFiles();
        if(files == null)
            return false;

        for(File file : files) {
            String strPathSrc = file.getAbsolutePath();
            String strPathDst = new File(dirDest, file.getName()).getPath();

            if(file.isDirectory()) {
                moveDirectory(strPathSrc, strPathDst);
            }
            else
                file.renameTo(new File(strPathDst));
        }

        rst = true;

        return rst;
    }

    public static boolean deleteDirectory(String strDir) {
        if(strDir == null || strDir.isEmpty())
            return false;

        boolean rst = false;

        File dir = new File(strDir);
        if(!dir.exists())
            return false;

        File[] files = dir.listFiles();
        if(files == null)
            return false;

        // Children go first because File.delete cannot remove a non-empty directory. Each
        // recursive call empties and removes its subdirectory before the directory itself is
        // deleted below.
        for(File file : files) {
            if(file.isDirectory())
                deleteDirectory(file.getAbsolutePath());
            else
                file.delete();
        }

        dir.delete();
        rst = true;

        return rst;
    }

    /**
     * 清除文件夹下所有的文件和文件夹
     * @param strDir 应该清除的文件夹
     * @return 如果清除成功返回true
     */
    public static boolean clearDirectory(String strDir) {
        if (strDir == null || strDir.isEmpty())
            return false;

        boolean rst = false;

        File destDir = new File(strDir);
        if (!destDir.exists())
            return false;

        File[] listFiles = destDir.listFiles();
        if (listFiles == null)
            return false;

        // This is the same walk as deleteDirectory, but the root itself is kept, so strDir is left
        // existing and empty.
        for (File destFileChild : listFiles) {
            if (destFileChild.isDirectory())
                FileUtils.deleteDirectory(destFileChild.getAbsolutePath());
            else
                destFileChild.delete();
        }

        rst = true;

        return rst;
    }

    public static boolean pathExists(String strDirSrc) {
        // Unlike fileExists there is no null or empty guard here. A null path makes the File
        // constructor throw NullPointerException.
        return new File(strDirSrc).exists();
    }

    /**
     * 复制单个文件
     * @param strPathSrc  源文件路径
     * @param strPathDest 目标文件路径
     * @return 如果成功返回true
     */
    public static boolean copyFile(String strPathSrc, String strPathDest) {
        BufferedInputStream   in  = null;
        FileInputStream       fis = null;
        RandomAccessFile      out = null;
        boolean               rst = false;

        try {
            // Mode "rw" creates the destination if it is missing. setLength(0) drops its old
            // content: a 10-byte destination overwritten by a 4-byte source would otherwise keep
            // its last 6 bytes.
            out = new RandomAccessFile(strPathDest, "rw");
            out.setLength(0);
            fis = new FileInputStream(new File(strPathSrc));
            in  = new BufferedInputStream(fis);

            // 2097152 is 2 × 1024 × 1024, so each read moves up to 2 MiB.
            byte[] buffer = new byte[2097152];
            int len = 0;

            // Only len bytes are written per pass. For a 5,000,000-byte file the passes write
            // 2,097,152, 2,097,152 and then 805,696 bytes, and the next read returns -1.
            while ((len = in.read(buffer)) != -1)
                out.write(buffer, 0, len);

            // Each stream is nulled right after its explicit close, so the finally block closes
            // only what an exception left open.
            out.close();
            out = null;
            in.close();
            in = null;
            fis.close();
            fis = null;

            rst = true;
        }
        catch (FileNotFoundException e) {

        } catch (IOException e) {

        } finally {
            if (out != null) {
                try {
                    out.close();
                }
                catch (Exception e) {

                }
            }

            if (in != null) {
                try {
                    in.close();
                }
                catch (Exception e) {

                }
            }

            if (fis != null) {
                try {
                    fis.close();
                }
                catch (Exception e) {

                }
            }
        }

        return rst;
    }

    /**
     * 重命名文件夹
     * @param strDirSrc  被重命名的文件夹
     * @param strDirDest 重命名之后的文件夹
     * @return 如果重命名成功返回true
     */
    public static boolean renameFile(String strDirSrc, String strDirDest) {
        if(strDirSrc == null || strDirSrc.isEmpty() || strDirDest == null || strDirDest.isEmpty())
            return false;

        boolean rst = false;

        File fileSrc  = new File(strDirSrc);
        File fileDest = new File(strDirDest);
        // The rename happens only when the source exists and the target does not. It applies to
        // files and directories alike.
        if(fileSrc.exists() && !fileDest.exists())
            rst = fileSrc.renameTo(fileDest);

        return rst;
    }

    /**
     * 删除单个文件
     * @param strFilePath 应该删除的文件路径
     * @return 如果成功返回true
     */
    public static boolean deleteFile(String strFilePath) {
        if (strFilePath == null || strFilePath.isEmpty())
            return false;

        boolean rst = false;

        File destFile = new File(strFilePath);

        if (destFile.exists())
        {
            destFile.delete();
            rst = true;
        }

        return rst;
    }

    /**
     * 删除多个文件，不存在的忽略
     * @param listFilePath 应该删除的文件
     * @return 如果成功返回true
     */
    public static boolean deleteFiles(ArrayList<String> listFilePath) {
        // Each path goes through deleteFile, so null, empty or missing entries are skipped. The
        // list itself must be non-null, and the method returns true whatever happens to each
        // entry.
        for (String filePath : listFilePath) {
            FileUtils.deleteFile(filePath);
        }

        return true;
    }

}
