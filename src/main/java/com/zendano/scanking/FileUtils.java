/*
 * Static helpers that append a line of text to a file, creating the directory and file first when
 * needed. Each method catches and prints its exceptions, so callers get no error signal.
 */
package com.zendano.scanking;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;

public class FileUtils {

    private static final String TAG = "FileUtils";

    /**
     * The path is filePath + fileName with no separator added, so "logs/" and "scan.txt" give
     * "logs/scan.txt", while "logs" gives "logsscan.txt".
     */
    public static void writeTxtToFile(String strcontent, String filePath, String fileName) {
        //生成文件夹之后，再生成文件，不然会出错
        makeFile(filePath, fileName);
        String strFilePath = filePath + fileName;
        // 每次写入时，都换行写
        String strContent = strcontent + "\r\n";
        try {
            File file = new File(strFilePath);
             if (!file.exists()) {
                // 没有父地段文件夹将新建
                    file.getParentFile().mkdirs();//文件夹不存在 新建
                      //IO流创建文件
                    file.createNewFile();//文件不存在 新建
             }
            // "rwd" mode writes content synchronously to storage on each write; the file is
            // closed even if the write throws.
            try (RandomAccessFile raf = new RandomAccessFile(file, "rwd")) {
                // 将文件记录指针移动到文件尾
                raf.seek(file.length());
                // getBytes uses the platform default charset.
                raf.write(strContent.getBytes());
            }

        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * 生成文件
     */
    public static File makeFile(String filePath, String fileName) {
        // 生成文件夹
        makeDirectory(filePath);
        //IO流生成文件
        File file = null;
        try {
            file = new File(filePath + fileName);
            if (!file.exists()) {
                file.createNewFile();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        // Returned even when createNewFile failed, so a non-null result does not prove the file
        // exists.
        return file;
    }

    /**
     * 生成文件夹
     */
    public static void makeDirectory(String filePath) {
        try {
            File file = new File(filePath);
            //判断是否存在该文件夹  不存在则创建
            if (!file.exists()) {
                //创建文件夹
                file.mkdir();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
