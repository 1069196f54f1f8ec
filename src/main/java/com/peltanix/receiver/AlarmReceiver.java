/*
 * Uploads log files when a broadcast with the log-upload action arrives. If the network check
 * passes and the log directory has entries, a pool thread sends a single multipart POST. It
 * includes the directory's files that are 1 byte to 1 MiB and fall in a last-modified window. The
 * endpoint depends on a stored environment preference, and a system property can override it. For
 * HTTPS, the connection gets an SSLContext whose trust manager checks the auth type and the leaf
 * certificate's validity, then defers to the platform trust manager. On HTTP 200, every entry in
 * the log directory is copied to an upload directory, and sources whose copies match in length are
 * deleted.
 */
package com.peltanix.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.nordavik.Library.util.L;
import com.nordavik.Library.util.NetUtils;
import com.peltanix.utils.Constants;
import com.peltanix.utils.Util;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.GeneralSecurityException;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

public class AlarmReceiver extends BroadcastReceiver {

    /**
     * Network and file I/O run here instead of on the thread that calls onReceive.
     */
    ExecutorService executor = Executors.newFixedThreadPool(3);

    /**
     * File names are appended to this path directly, so it must end with a separator.
     */
    String logDir = "/sdcard/Buglist/";

    @Override
    public void onReceive(Context context, Intent intent) {
        // Any failure is printed and swallowed, and other actions are ignored.
        try {
            String action = intent.getAction();
            L.i("AlarmReceiver", "[AlarmReceiver] onReceive - " + action);
            if ("android.intent.log.upload".equals(action)) {
                scheduleUpload(context);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void scheduleUpload(final Context context) {
        // The check runs on the calling thread, so nothing is queued when offline or when there
        // are no logs.
        if (!canUpload(context))
            return;

        executor.execute(new Runnable() {
            @Override
            public void run() {
                uploadFile(context);
            }
        });
    }

    private void uploadFile(Context context) {
        L.i("AlarmReceiver", "uploadFile begin...");

        File[] localFiles = new File(logDir).listFiles();

        // This must match the Content-Type header. Each part opens with "--" plus the boundary,
        // and the body ends with "--" plus the boundary plus "--".
        String BOUNDARY = "****"; // 分界线
        String fileName = new SimpleDateFormat("yyyyMMdd").format(new Date());

        // 服务器的域名
        URL url;
        DataOutputStream outputStream = null; // 写数据
        HttpURLConnection connection = null;
        try {
            SharedPreferences sharedPreferences = context.getSharedPreferences(
                    Constants.FIRST_START_APP, Context.MODE_PRIVATE);
            // 0, which is also the value when unset, picks the first endpoint. Any other value
            // picks the second, and the system property wins over the literal default.
            int evn = sharedPreferences.getInt(Constants.CLOUD_EVN, 0);
            if (evn == 0) {
                url = new URL(System.getProperty("joylite.logupload.url", "https://stag.ipc.logs.io.example:30011/apis/v1/logfile/logfile/upload/app/android/resource?uid=12345&access_token=9999"));
            } else {
                url = new URL(System.getProperty("joylite.logupload.cn.url", "https://stag.ipc.logs.cn.example:30011/apis/v1/logfile/logfile/upload/app/android/resource?uid=12345&access_token=9999"));
            }
            connection = (HttpURLConnection) url.openConnection();
            // Only HTTPS connections get the custom trust setup.
            if (connection instanceof HttpsURLConnection) {
                setupSslTrust((HttpsURLConnection) connection);
            }
            // 设置允许输入输出
            connection.setDoInput(true); // 允许输入
            connection.setDoOutput(true); // 允许输出
            connection.setUseCaches(false); // 不允许使用缓存

            // 设置请求方式
            connection.setRequestMethod("POST");
            connection.setRequestProperty("Accept", "*/*");
            connection.setRequestProperty("Connection", "Keep-Alive");
            connection.setRequestProperty("Charset", "UTF-8");

            connection.setRequestProperty("Content-Type", "multipart/form-data;boundary=" + BOUNDARY);
            connection.setRequestProperty("TimeStamp", System.currentTimeMillis() + "");
            connection.setRequestProperty("FileName", fileName);

            outputStream = new DataOutputStream(connection.getOutputStream());

            // Files are kept when their lastModified falls within these two bounds, both ends
            // inclusive.
            long beginTime = Util.getTimesOneDay(-3);
            long endTime = Util.getTimesOneDay(0);

            for (int i = 0; i < localFiles.length; i++) {
                String localName = localFiles[i].getPath();//本地文件路径
                long lastModify = localFiles[i].lastModified();//文件最后更新时间
                if (lastModify >= beginTime && lastModify <= endTime) {
                    // Files larger than 1048576 bytes or empty are left out of the body. They are
                    // still moved later if the upload succeeds.
                    if (localFiles[i].length() <= 1024 * 1024
                            && localFiles[i].length() != 0) {
                        String uploadFile = localName.substring(localName.lastIndexOf("/") + 1);
                        String newFileName = uploadFile;
                        // Each part is a boundary line, a Content-Disposition naming the last path
                        // segment, a blank line, the raw bytes and a trailing CRLF.
                        outputStream.writeBytes("--" + BOUNDARY+ "\r\n");
                        outputStream.writeBytes("Content-Disposition: form-data; name=\"file\";filename=\""
                                + newFileName + "\"" + "\r\n");
                        outputStream.writeBytes("\r\n");

                        FileInputStream fileInputStream = new FileInputStream(localName);
                        try {
                            // put file to outputstream
                            byte[] buffer = new byte[1024];
                            int count = 0;
                            while ((count = fileInputStream.read(buffer)) != -1) {
                                outputStream.write(buffer, 0, count);
                            }
                            outputStream.writeBytes("\r\n");
                        } finally {
                            fileInputStream.close();
                        }
                    }
                }
            }
            // The closing boundary is written even when no file matched, which sends a multipart
            // body with no parts.
            outputStream.writeBytes("--" + BOUNDARY + "--" + "\r\n");
            outputStream.flush();

            // Reading the code completes the request. For codes of 400 and above, getInputStream
            // throws, so the error stream is read instead.
            int resultCode = connection.getResponseCode();
            InputStream inStream;
            inStream = resultCode >= 400 ? connection.getErrorStream() : connection
                    .getInputStream();

            BufferedReader reader = new BufferedReader(new InputStreamReader(
                    inStream, "UTF-8"));
            String line = "";
            StringBuffer resultBuffer = new StringBuffer();

            while ((line = reader.readLine()) != null) {
                resultBuffer.append(line);
                resultBuffer.append("\r\n");
            }
            reader.close();
            L.i("AlarmReceiver", "return result = " + resultBuffer.toString().toString());
            outputStream.close();
            // Only exactly 200 moves the files, so other 2xx codes leave them to be sent again.
            if (resultCode == HttpURLConnection.HTTP_OK) {
                moveFiles(logDir, "/sdcard/Upload/");
            }
        } catch (Exception e) {
            L.i("AlarmReceiver", "exception " + e.getMessage());
            e.printStackTrace();
        } finally {
            // Runs after an exception as well, and the stream may already be closed here.
            closeQuietly(outputStream);
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    /**
     * Does nothing for null, and prints any close failure instead of throwing it.
     */
    private static void closeQuietly(Closeable c) {
        if (c == null) {
            return;
        }
        try {
            c.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private static TrustManager certificateTrustManager = new X509TrustManager() {
        private X509Certificate[] clientCertChain;

        public X509Certificate[] getAcceptedIssuers() {
            return null;
        }

        // Empty chains or auth types throw IllegalArgumentException. Auth types outside the four
        // listed, or a leaf certificate outside its validity period, throw CertificateException.
        // Only then is the whole chain checked by the platform trust manager.
        public void checkServerTrusted(java.security.cert.X509Certificate[] x509Certificates, String s) throws java.security.cert.CertificateException {
            if (x509Certificates == null || x509Certificates.length == 0) {
                throw new IllegalArgumentException("Certificate is null or empty");
            } else if (s == null || s.length() == 0) {
                throw new IllegalArgumentException("Authtype is null or empty");
            } else if (!"ECDHE_RSA".equalsIgnoreCase(s) && !"ECDHE_ECDSA".equalsIgnoreCase(s) && !"RSA".equalsIgnoreCase(s) && !"ECDSA".equalsIgnoreCase(s)) {
                throw new CertificateException("Certificate is not trust");
            }
            try {
                x509Certificates[0].checkValidity();
            } catch (Exception e) {
                throw new CertificateException("Certificate is not valid or trusted");
            }
            platformTrustManager().checkServerTrusted(x509Certificates, s);
        }

        public void checkClientTrusted(X509Certificate[] client, String authType) {
            if (clientCertChain == null) {
                clientCertChain = client;
                System.out.println("init at checkClientTrusted");
            }
        }
    };

    /**
     * A factory for the default algorithm, initialised with a null KeyStore, uses the system trust
     * store. The first X509TrustManager it offers is returned. Security errors are wrapped so they
     * surface as certificate failures during the handshake.
     */
    private static X509TrustManager platformTrustManager() throws CertificateException {
        try {
            TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            factory.init((KeyStore) null);
            for (TrustManager manager : factory.getTrustManagers()) {
                if (manager instanceof X509TrustManager) {
                    return (X509TrustManager) manager;
                }
            }
        } catch (GeneralSecurityException e) {
            throw new CertificateException(e);
        }
        throw new CertificateException("No X509TrustManager available");
    }

    private boolean canUpload(Context mContext) {
        // Only status 1 passes. Beyond that, an empty directory blocks the upload and a plain file
        // at the path allows it.
        if (NetUtils.getNetworkStatus(mContext) != 1) {
            return false;
        }
        File file = new File(logDir);
        if (!file.exists()) {
            return false;
        }
        if (file.isDirectory()) {
            return file.list().length != 0;
        }
        return true;
    }

    /**
     * Copies in 1 KiB chunks. Failures are only printed, so moveFiles detects an incomplete copy
     * by comparing lengths.
     */
    private void copyFile(String localFile, String destFile) {
        L.i("AlarmReceiver", "copyToFiles...");
        InputStream inStream = null;
        FileOutputStream fs = null;
        try {
            inStream = new FileInputStream(localFile); // 读入原文件
            fs = new FileOutputStream(destFile);
            byte[] buffer = new byte[1024];
            int length;
            while ((length = inStream.read(buffer)) > 0) {
                fs.write(buffer, 0, length);
            }
            inStream.close();
            fs.close();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            closeQuietly(inStream);
            closeQuietly(fs);
        }
    }

    private void moveFiles(String srcPath, String dstPath) {
        File sourceFile = new File(srcPath);
        if (!sourceFile.exists()) {
            return;
        }
        File[] localFiles = sourceFile.listFiles();

        sourceFile = new File(dstPath);
        if (!sourceFile.exists()) {
            // mkdir creates one level only, so the parent of the destination has to exist.
            sourceFile.mkdir();
        }
        List<File> copied = new ArrayList<File>();
        for (int i = 0; i < localFiles.length; i++) {
            String localName = localFiles[i].getPath();
            String destName = dstPath + localFiles[i].getName();
            copyFile(localName, destName);
            File destFile = new File(destName);
            if (localFiles[i].isFile() && destFile.isFile()
                    && destFile.length() == localFiles[i].length()) {
                copied.add(localFiles[i]);
            }
        }
        // Sources whose copies are complete are deleted after all copies are made; dstPath must
        // end with a separator, since names are appended to it directly.
        deleteFiles(copied.toArray(new File[0]));
    }

    /**
     * The results of delete() are not checked, so true means only that no exception occurred.
     */
    private boolean deleteFiles(File[] fileList) {
        try {
            for (int i = 0; i < fileList.length; i++) {
                fileList[i].delete();
            }
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    HostnameVerifier hostnameVerifier = new HostnameVerifier() {
        @Override
        public boolean verify(String s, SSLSession sslSession) {
            // Looks up the default verifier at each check and passes the host and session to it.
            return HttpsURLConnection.getDefaultHostnameVerifier().verify(s, sslSession);
        }
    };

    private void setupSslTrust(HttpsURLConnection conn) {
        L.i("SslSetup", "setConnectionCA...");
        conn.setHostnameVerifier(hostnameVerifier);
        // The trust manager is the only one given. Passing null for key managers means no client
        // certificate is offered.
        TrustManager[] tm = {certificateTrustManager};
        SSLContext sslContext = null;
        try {
            sslContext = SSLContext.getInstance("SSL");
            sslContext.init(null, tm, new SecureRandom());
            conn.setSSLSocketFactory(sslContext.getSocketFactory());
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        } catch (KeyManagementException e) {
            e.printStackTrace();
        }
    }
}
