/*
 * Collects diagnostic logs and hands them to a mail app. The constructor writes device and time
 * header lines to logcat through addLog under the given tag. send() first calls saveLogcat to dump
 * filtered logcat into the app's private log directory. It then zips that directory onto external
 * storage and starts an ACTION_SEND intent addressed to email. The subject carries the app label,
 * version code, device model and whether any dumped line mentioned "Exception".
 */
package com.peldatia.android.library.loghelper;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.util.Log;
import android.widget.Toast;

import com.peldatia.android.library.ui.R;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class LogHelper {

    /**
     * Deflate level for ZipOutputStream.setLevel, on the 0 to 9 scale where higher favours smaller
     * output over speed.
     */
    private static final int COMPRESSION_LEVEL = 8;
    /**
     * Chunk size in bytes (2048) for copying each file's contents into its zip entry.
     */
    private static final int BUFFER_SIZE = 1024 * 2;

    public String email;
    /**
     * Logcat tag used both when addLog writes lines and in saveLogcat's filter, so header lines
     * written here end up in the dump.
     */
    public String tag;

    private String packageName;
    private Context mContext;

    /**
     * tag is assigned before the addLog calls because addLog writes under it; the header lines go
     * to logcat, not to a file, and only reach the mail once send dumps logcat.
     */
    public LogHelper(Context context, String email, String tag) {
        this.email = email;
        this.tag = tag;

        mContext = context;
        packageName = mContext.getPackageName();

        addLog("Build.FINGERPRINT", Build.FINGERPRINT);
        addLog("Build.DEVICE", Build.DEVICE);
        addLog("Date", getReadableDateTime(mContext, System.currentTimeMillis()));
        addLog("Time", String.valueOf(System.currentTimeMillis()));
    }

    /**
     * Pads the key with spaces to 20 characters so values line up; e.g. "Date" (4 chars) gains 16
     * spaces before " : ". Keys of 20 or more characters stay as they are, and a null or empty key
     * drops the line.
     */
    public void addLog(String key, String value) {

        if (TextUtils.isEmpty(key)) {
            return;
        }

        for (int i = key.length(); i < 20; i++) {
            key += " ";
        }

        Log.v(tag, key + " : " + value);
    }

    public void send() {

        if (!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {

            Toast.makeText(mContext, "No SD Card", Toast.LENGTH_LONG).show();

        }

        // The logcat dump must run before zipping so that log.txt exists in the directory being
        // archived.
        boolean isException = saveLogcat(packageName);

        // mkdir creates only one level, so the shared parent directory is made before the
        // per-package one.
        String saveDir = Environment.getExternalStorageDirectory().getAbsolutePath() + "/dodol";
        File dodelPath = new File(saveDir);
        if (!dodelPath.exists()) {
            dodelPath.mkdir();
        }

        saveDir = Environment.getExternalStorageDirectory().getAbsolutePath() + "/dodol/" + packageName;
        File dodelAppPath = new File(saveDir);
        if (!dodelAppPath.exists()) {
            dodelAppPath.mkdir();
        }

        Uri zipPath = null;
        try {
            // If zip throws, for instance because the source directory does not exist, zipPath
            // stays null and the mail is sent without an attachment.
            zipPath = Uri.parse("file://" + zip("/data/data/" + packageName + "/log/", "/sdcard/dodol/" + packageName + "/log.zip"));
        } catch (Exception e1) {
            e1.printStackTrace();
        }

        // 단일 수신자 메일로 발송하기 위해 Intent.ACTION_SEND

        Intent it = new Intent(Intent.ACTION_SEND);

        // 수신자가 될 이메일 주소 s[] 에 대입

        String[] s = {
                email
        };

        // 이메일 plain 텍스트로 보내기 위해(img 등 보내지 않기 위해) 설정

        it.setType("plain/text");

        // s[]를 EXTRA_EMAIL로 설정

        it.putExtra(Intent.EXTRA_EMAIL, s);

        // 이메일 제목 설정

        it.putExtra(Intent.EXTRA_SUBJECT, "[" + getAppName(mContext) + ": " + getVersion(mContext, packageName) + "] " + Build.MODEL.replace(" ", "") + " " + (isException ? " Error" : "OK"));

        // 이메일 내용 설정

        it.putExtra(Intent.EXTRA_TEXT, mContext.getString(R.string.logHelper_send_email_to_developer) + "\n");

        if (zipPath != null) {
            it.putExtra(Intent.EXTRA_STREAM, zipPath);
        }

        mContext.startActivity(it);
    }

    /**
     * Returns true when any dumped line contains "Exception" (case-sensitive); an IOException is
     * printed and the flag keeps whatever value it had reached.
     */
    public boolean saveLogcat(String packageName) {

        boolean isException = false;

        BufferedReader br = null;
        try {

            // The -d option makes logcat print its buffer and exit, so readLine below reaches end
            // of stream. The filter string names AndroidRuntime at E, System.err at W, this tag at
            // any level, and *:S for everything else.
            Process process = Runtime.getRuntime().exec(new String[]{"logcat", "-d", "AndroidRuntime:E System.err:W " + tag + ":* *:S"});
            br = new BufferedReader(new InputStreamReader(process.getInputStream()));

            // CR LF bytes written after each line.
            byte[] newline = {
                    0xd, 0xa
            };
            File destDiretory = new File("/data/data/" + packageName + "/log");
            if (!destDiretory.exists()) {
                destDiretory.mkdir();
            }
            // Each call overwrites log.txt rather than appending.
            FileOutputStream fos = new FileOutputStream(destDiretory + "/" + "log.txt");

            String line = "";
            while ((line = br.readLine()) != null) {
                if (line.contains("Exception")) {
                    isException = true;
                }
                fos.write(line.getBytes());
                fos.write(newline);
            }

            fos.flush();
            fos.close();

        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (br != null) {
                try {
                    br.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        return isException;
    }

    /**
     * Archives a file or a whole directory tree and returns desPath so the caller can build a file
     * URI. It throws when sourceDir is neither a file nor a directory.
     */
    public static String zip(String sourceDir, String desPath) throws Exception {

        File currentDir = new File(sourceDir);

        if (!currentDir.isFile() && !currentDir.isDirectory()) {
            throw new Exception("");
        }

        FileOutputStream fos = null;
        BufferedOutputStream bos = null;
        ZipOutputStream zos = null;
        try {
            fos = new FileOutputStream(desPath);
            bos = new BufferedOutputStream(fos);
            zos = new ZipOutputStream(bos);
            zos.setLevel(COMPRESSION_LEVEL);

            zipEntry(currentDir, sourceDir, zos);
            // finish writes the zip central directory before the streams close.
            zos.finish();
        } finally {
            if (zos != null) {
                zos.close();
            }
            if (bos != null) {
                bos.close();
            }
            if (fos != null) {
                fos.close();
            }
        }

        return desPath;
    }

    /**
     * Walks the tree recursively, skipping any directory named .metadata at any depth; empty
     * directories yield no entries. Entry names strip the sourceDir prefix, e.g. sourceDir
     * "/data/data/p/log/" and file "/data/data/p/log/log.txt" give "log.txt".
     */
    private static void zipEntry(File sourceFile, String sourceDir, ZipOutputStream zos) throws Exception {

        // 디렉토리인 경우
        if (sourceFile.isDirectory()) {
            if (sourceFile.getName().equalsIgnoreCase(".metadata")) { // .metadata 디렉토리 return
                return;
            }
            File[] fileArray = sourceFile.listFiles(); // sourceFile 의 하위 파일 리스트
            for (int i = 0; i < fileArray.length; i++) {
                zipEntry(fileArray[i], sourceDir, zos); // 재귀 호출
            }
        } else { // 파일인 경우
            BufferedInputStream bis = null;
            try {
                String sFilePath = sourceFile.getPath();
                // zip 엔트리를 생성
                String zipEntryName = sFilePath.substring(sourceDir.length(), sFilePath.length());
                bis = new BufferedInputStream(new FileInputStream(sourceFile));
                ZipEntry zentry = new ZipEntry(zipEntryName);
                // Keeps the file's modification time in the archive.
                zentry.setTime(sourceFile.lastModified());
                zos.putNextEntry(zentry);
                // Stream 을 이용해서 zip 파일을 생성

                byte[] buffer = new byte[BUFFER_SIZE];
                int cnt = 0;
                while ((cnt = bis.read(buffer, 0, BUFFER_SIZE)) != -1) {
                    zos.write(buffer, 0, cnt);
                }
                zos.closeEntry();
            } finally {
                if (bis != null) {
                    bis.close();
                }
            }
        }
    }

    /**
     * Returns the package's versionCode, or -1 when the package is not found.
     */
    public static int getVersion(Context context, String packageName) {
        int ret = -1;
        try {
            PackageInfo pInfo = context.getPackageManager().getPackageInfo(packageName, PackageManager.GET_META_DATA);
            ret = pInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        return ret;
    }

    /**
     * Formats with abbreviated month, date and time, following the device locale.
     */
    public static String getReadableDateTime(Context context, long time) {
        int flags = DateUtils.FORMAT_ABBREV_MONTH;

        flags |= DateUtils.FORMAT_SHOW_TIME;
        flags |= DateUtils.FORMAT_SHOW_DATE;
        String readableTime = DateUtils.formatDateTime(context, time, flags);
        return readableTime;
    }

    /**
     * Uses the application label, falling back to the package name when the application info
     * lookup fails.
     */
    public static String getAppName(Context context) {
        final PackageManager pm = context.getPackageManager();
        ApplicationInfo ai;
        try {
            ai = pm.getApplicationInfo(context.getPackageName(), 0);
        } catch (final PackageManager.NameNotFoundException e) {
            ai = null;
        }
        final String applicationName = (String) (ai != null ? pm.getApplicationLabel(ai) : context.getPackageName());

        return applicationName;
    }
}
