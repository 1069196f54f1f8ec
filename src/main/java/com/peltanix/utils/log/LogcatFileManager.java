/*
 * Copies this process's logcat output into a timestamped text file under the app's external files
 * folder, using a background thread. startLogcatManager prepares the folder and starts a reader
 * thread. That thread appends each logcat line that contains the process id, then closes the
 * process, reader and file when it ends. stopLogcatManager only signals that thread and drops the
 * reference, so a later start creates a fresh thread and file.
 */
package com.peltanix.utils.log;

import android.content.Context;

import com.nordavik.Library.util.L;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.text.SimpleDateFormat;
import java.util.Date;

public class LogcatFileManager {
    private static LogcatFileManager instance;
    private LogcatReaderThread logThread = null;
    private static String folderPath;
    /**
     * Timestamp to the second in the log file name, so each new thread writes its own file unless
     * two start within the same second.
     */
    private SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMddHHmmss");
    private int processId = android.os.Process.myPid();


    private LogcatFileManager() {

    }

    private void startThread(String dir) {
        L.i("LogcatFileManager_dev","start..=");
        setFolderPath(dir);

        // Replaces the slash-terminated value that setFolderPath just stored with dir as given.
        // The thread joins it to the file name through File, so the trailing slash is not needed
        // there.
        LogcatFileManager.folderPath = dir;
        if (logThread == null) {
            logThread = new LogcatReaderThread(String.valueOf(processId), LogcatFileManager.folderPath);
        }
        logThread.start();
    }

    public static LogcatFileManager getInstance() {
        if (instance == null) {
            instance = new LogcatFileManager();
        }
        return instance;
    }

    public void startLogcatManager(Context context) {
        L.i("LogcatFileManager_dev","startLogcatManager...");
        startThread(context.getExternalFilesDir("").getAbsolutePath());

    }

    public void stopLogcatManager() {
        L.i("LogcatFileManager_dev","stopLogcatManager...");
        stopThread();

    }

    private class LogcatReaderThread extends Thread {

        private BufferedReader reader = null;
        private Process process;
        /**
         * Volatile because terminate is called from another thread while run reads the flag.
         */
        private volatile boolean running = true;
        String command = null;
        private FileOutputStream output = null;
        String lineSeparator = System.getProperty("line.separator");
        private String pid = null;

        public LogcatReaderThread(String pid, String dir) {
            this.pid = pid;

            try {
                // Opened in append mode, so an existing file of the same name is extended. If
                // opening fails, output stays null and run reads logcat without writing anything.
                output = new FileOutputStream(new File(dir, "logcache_" + dateFormat.format(new Date()) + ".txt"), true);
            } catch (FileNotFoundException e) {
                e.printStackTrace();


            }


            //只打印error和info日志
            command = "logcat -v time *:e   *:i | grep \"(" + pid + ")\"";
        }


        public void terminate() {
            this.running = false;
        }

        public void run() {
            try {
                process = Runtime.getRuntime().exec(command);
                reader = new BufferedReader(new InputStreamReader(process.getInputStream()));
                String line = null;
                // The flag is checked only between lines, so terminate takes effect once the next
                // line arrives or the stream ends.
                while (running && (line = reader.readLine()) != null) {
                    if (!running) {
                        L.i("LogcatFileManager_dev", "get logs stop");
                        break;
                    }
                    if (line.length() == 0) {
                        L.i("LogcatFileManager_dev", "get logs no line");
                        continue;
                    }
                    // Lines lacking the pid text are skipped, and each kept line is followed by
                    // the platform line separator.
                    if (output != null && line.contains(pid)) {
                        output.write(line.getBytes());
                        output.write(lineSeparator.getBytes());
                    }
                }
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                // Runs after a normal end, a stop or an I/O error, destroying the logcat process
                // and closing the reader and file.
                if (process != null) {
                    process.destroy();
                    process = null;
                }
                if (reader != null) {
                    try {
                        reader.close();
                        reader = null;
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
                if (output != null) {
                    try {
                        output.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    output = null;
                }
            }
        }

    }


    private void setFolderPath(String dir) {
        L.i("LogcatFileManager_dev", "setFolderPath..=" + dir);
        File file = new File(dir);
        if (!file.exists()) {
            file.mkdirs();
        }
        if (!file.isDirectory()) {
            L.i("LogcatFileManager_dev", "The logcat folder path is not a directory");
        }
        folderPath = dir;
        if (!folderPath.endsWith("/")) {
            folderPath += "/";
        }
        L.i("LogcatFileManager_dev", "setFolderPath2..=" + folderPath);
    }


    private void stopThread() {
        L.i("LogcatFileManager_dev", "stop..=");
        // Does not wait for the thread, which closes its file on its own once run sees the cleared
        // flag.
        if (logThread != null) {
            logThread.terminate();
            logThread = null;
        }

    }

}
