/*
 * Static logging helper: error passes a message to write, which filters it against the configured
 * level before sending it to Android's log. If file logging is on, write also appends the message
 * to a per-day text file on external storage. All settings are static fields shared by every
 * caller.
 */
package com.talvovio.tmk.codec;

import android.os.Environment;
import android.util.Log;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class Logger {
    private static Boolean consoleEnabled = true;
    private static Boolean fileEnabled = true;
    private static char level = 'v';
    private static String logDir = "/sdcard/";
    private static int index = 0;
    private static String fileName = "Log.txt";

    private static SimpleDateFormat formatTime = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");// 创建一个日期格式化对象

    private static SimpleDateFormat formatDate = new SimpleDateFormat("yyyy-MM-dd");// 创建一个日期格式化对象

    /*
     *
     * d = debug i = info
     *
     * e = error v = verbose w = warn
     */
    public static void error(String tag, String msg) {
        write(tag, msg, 'e');
    }

    private static void write(String tag, String msg, char level) {
        if (consoleEnabled) {
            // A configured level of v lets every message through to its matching Log method; a
            // message that fails its check falls through to Log.v rather than being dropped.
            if ('e' == level && ('e' == Logger.level || 'v' == Logger.level)) {
                Log.e(tag, msg);
            } else if ('w' == level
                    && ('w' == Logger.level || 'v' == Logger.level)) {
                Log.w(tag, msg);
            } else if ('d' == level
                    && ('d' == Logger.level || 'v' == Logger.level)) {
                Log.d(tag, msg);
            } else if ('i' == level
                    && ('d' == Logger.level || 'v' == Logger.level)) {
                Log.i(tag, msg);
            } else {
                Log.v(tag, msg);
            }
            // File output is nested inside the console check, so turning console output off also
            // stops file logging.
            if (fileEnabled) {
                writeToFile(String.valueOf(level), tag, msg);
            }
        }
    }

    private static void writeToFile(String level, String tag, String msg) {
        Date date = new Date();// 获取当前时间
        String recentDate = formatDate.format(date);
        // 将一个Date时间按照一个简单的时间格式形成一个字符串
        String recentTime = formatTime.format(date);

        String LogInfo = recentTime + "    " + level + "    " + tag + "    "
                + msg;

        File externalPath = Environment.getExternalStorageDirectory();
        // The file name is the yyyy-MM-dd date joined directly to Log.txt, so each day gets its
        // own file in the external storage root.
        File myfileName = new File(externalPath.toString(), recentDate+fileName);

        FileWriter fileWritter = null;
        try {
            // The file is opened in append mode and closed after one line, so earlier entries are
            // kept and each call pays for one open and close.
            fileWritter = new FileWriter(myfileName, true);

            BufferedWriter logWriter = new BufferedWriter(fileWritter);

            logWriter.write(LogInfo);// 把数据写入到日志文件中
            logWriter.newLine();// 写完后，换到下一行继续

            logWriter.close();

            fileWritter.close();

        } catch (IOException e) {
            e.printStackTrace();
        }

    }
}
