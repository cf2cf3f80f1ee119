/*
 * Writes device details to logcat under a chosen tag, then on request dumps matching logcat lines
 * to a private file, zips that log folder onto external storage and hands the archive to an email
 * app. The constructor logs build and time details first, so a later saveLogcat, which filters on
 * the same tag, picks them up. send runs the whole chain in order: saveLogcat fills the log
 * directory, zip packs it, and an ACTION_SEND intent carries the archive, a subject holding the
 * app name, version code, model and error flag, and the recipient. zip and zipEntry walk a
 * directory tree recursively into a ZipOutputStream.
 */
package com.peldatia.android.ddayreminder.util;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.util.Log;
import android.widget.Toast;

import com.peldatia.android.ddayreminder.R;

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

public class LogHelper
{
    public String email;
    /**
     * Logcat tag used both when writing entries and in the filter that saveLogcat passes to
     * logcat.
     */
    public String tag;

    private Context mContext;
    private String packageName;

    public LogHelper(Context context, String email, String tag)
    {
        this.email = email;
        this.tag = tag;
        mContext = context;
        packageName = mContext.getPackageName();

        addLog("Build.FINGERPRINT", Build.FINGERPRINT);
        addLog("Build.DEVICE", Build.DEVICE);
        
        addLog("Date", getReadableDateTime(mContext, System.currentTimeMillis()));
        addLog("Time", String.valueOf(System.currentTimeMillis()));
    }

    public void addLog(String key, String value)
    {
        if (!TextUtils.isEmpty(key))
        {
            // Pads the key with spaces up to 20 characters so the values line up; longer keys stay
            // as they are.
            for (int keynum = key.length(); keynum < 20; ++keynum)
                key += " ";

            Log.v(tag, key + " : " + value);
        }
    }

    /**
     * <pre>
     *  saves logcat, zips the saved log to log.zip and sends it by email
     * </pre>
     */
    public void send()
    {
        if (!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED))
        {
            Toast.makeText( mContext, "No SD Card", Toast.LENGTH_LONG ).show();
        }

        // True when any dumped line contains the word Exception, which turns into the Error/OK
        // marker in the subject.
        boolean error = saveLogcat(packageName);

        // Each folder level is created on its own, because mkdir makes only the last directory of
        // a path.
        File dir = new File( Environment.getExternalStorageDirectory().getAbsolutePath() + "/dodol" );
        if ( !dir.exists() )
        {
            dir.mkdir();
        }

        dir = new File( Environment.getExternalStorageDirectory().getAbsolutePath() + "/dodol/" + packageName );
        if ( !dir.exists() )
        {
            dir.mkdir();
        }

        Uri logFileUri = null;
        try
        {
            // Packs the directory that saveLogcat wrote to; if zip throws, the URI stays null and
            // the email goes out with no attachment.
            logFileUri = Uri.parse("file://" + zip("/data/data/" + packageName + "/log/", "/sdcard/dodol/" + packageName + "/log.zip"));
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

        Intent emailLogIntent = new Intent(android.content.Intent.ACTION_SEND);
        emailLogIntent.setType("plain/text");
        emailLogIntent.putExtra(Intent.EXTRA_EMAIL, new String[] { email });
        emailLogIntent.putExtra(
        		Intent.EXTRA_SUBJECT,
        		"[" + mContext.getString(R.string.app_name) + ": "
                        + getVersion(mContext, packageName) + "] "
                        + Build.MODEL.replace(" ", "") + " " + (error ? " Error" : "OK"));
        emailLogIntent.putExtra(Intent.EXTRA_TEXT,
        		mContext.getString(R.string.send_email_to_developer) + "\n");

        if (logFileUri != null)
            emailLogIntent.putExtra(Intent.EXTRA_STREAM, logFileUri );

        mContext.startActivity(emailLogIntent);
    }

    /**
     * Save log from logcat
     */
    public boolean saveLogcat(String packageName)
    {
        boolean error = false;
        Process mLogcatProc = null;
        BufferedReader reader = null;
        FileOutputStream save = null;
        try
        {
            // The -d option dumps the current buffer and exits, so the read loop ends; the filter
            // keeps AndroidRuntime errors, System.err warnings and everything under this tag, and
            // silences all other tags.
            mLogcatProc = Runtime.getRuntime().exec( 
            		new String[] { "logcat", "-d",
                                        "AndroidRuntime:E System.err:W " + tag + ":* *:S" } );

            reader = new BufferedReader( new InputStreamReader( mLogcatProc.getInputStream() ) );

            String line;

            byte[] newline = { 13, 10 };

            String logDir = "/data/data/" + packageName + "/log";
            File dir = new File( logDir );

            if ( !dir.exists() )
                dir.mkdir();

            // Opened without append, so each call replaces the previous log.txt.
            save = new FileOutputStream( dir + "/log.txt" );

            while ((line = reader.readLine()) != null)
            {
                if (!error && line.contains("Exception"))
                {
                    error = true;
                }

                save.write( line.getBytes() );
                // Written after every line as its terminator.
                save.write( newline );
            }

            save.flush();
            save.close();
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }
        finally
        {
            if ( reader != null)
            {
                try
                {
                    reader.close();
                }
                catch (IOException e)
                {
                    e.printStackTrace();
                }
            }
            if ( save != null)
            {
                try
                {
                    save.close();
                }
                catch (IOException e)
                {
                    e.printStackTrace();
                }
            }
        }

        return error;
    }

    private static final int BUFFER_SIZE = 2048;
    private static final int COMPRESSION_LEVEL = 8;

    /**
     * Zip <br>
     * 
     * @param sourcePath root folder path
     * @param output
     * @return output
     * @throws Exception
     */
    public static String zip(String sourcePath, String output) throws Exception
    {
        File sourceFile = new File( sourcePath );
        // A path that is neither a file nor a directory, for example one that does not exist,
        // stops the process before the output file is created.
        if (!sourceFile.isFile() && !sourceFile.isDirectory())
        {
            throw new Exception( "" );
        }
        FileOutputStream fos = null;
        BufferedOutputStream bos = null;
        ZipOutputStream zos = null;

        try
        {
            fos = new FileOutputStream( output );
            bos = new BufferedOutputStream( fos );
            zos = new ZipOutputStream( bos );

            // Level 8 on the Deflater scale of 0 to 9 favours size over speed.
            zos.setLevel( COMPRESSION_LEVEL );
            zipEntry( sourceFile, sourcePath, zos );
            zos.finish();
        }
        finally
        {
            // Closing the zip stream first flushes its data through the buffered and file streams
            // beneath it.
            if (zos != null)
            {
                zos.close();
            }
            if (bos != null)
            {
                bos.close();
            }
            if (fos != null)
            {
                fos.close();
            }
        }
        return output;
    }

    private static void zipEntry(File sourceFile, String sourcePath, ZipOutputStream zos) throws Exception
    {
        if (sourceFile.isDirectory())
        {
            // Directories named .metadata are skipped along with everything inside them.
            if (sourceFile.getName().equalsIgnoreCase( ".metadata" ))
            {
                return;
            }
            // Directories themselves get no entry, so an empty folder does not appear in the
            // archive.
            File[] fileArray = sourceFile.listFiles();
            for (int i = 0; i < fileArray.length; i++)
            {
                zipEntry( fileArray[i], sourcePath, zos );
            }
        }
        else
        {
            BufferedInputStream bis = null;

            try
            {
                String sFilePath = sourceFile.getPath();
                // Entry names are relative to the source root: with root /data/data/pkg/log/ the
                // file /data/data/pkg/log/log.txt becomes log.txt; a root without the trailing
                // slash would leave a leading slash in the name.
                String zipEntryName = sFilePath.substring( sourcePath.length(), sFilePath.length() );

                bis = new BufferedInputStream( new FileInputStream( sourceFile ) );
                ZipEntry zentry = new ZipEntry( zipEntryName );
                // Keeps the file's modification time in the archive entry.
                zentry.setTime( sourceFile.lastModified() );
                zos.putNextEntry( zentry );

                byte[] buffer = new byte[BUFFER_SIZE];
                int cnt = 0;
                while ((cnt = bis.read( buffer, 0, BUFFER_SIZE )) != -1)
                {
                    zos.write( buffer, 0, cnt );
                }
                zos.closeEntry();

            }
            finally
            {
                if (bis != null)
                {
                    bis.close();
                }
            }
        }
    }

    /**
     * Get release version code
     * 
     * @param context Context
     * @return
     */
    public static int getVersion(Context context, String packageName)
    {
        // Stays -1 when the package cannot be found.
        int versionCode = -1;

        try
        {
            PackageInfo pInfo = context.getPackageManager().getPackageInfo(packageName, PackageManager.GET_META_DATA);

            versionCode = pInfo.versionCode;
        }
        catch (PackageManager.NameNotFoundException e)
        {
            e.printStackTrace();
        }
        return versionCode;
    }

    public static String getReadableDateTime(Context context, long time)
    {
        // Yields the date with an abbreviated month plus the time of day, formatted for the
        // device's locale.
        int flags = DateUtils.FORMAT_ABBREV_MONTH |
                DateUtils.FORMAT_SHOW_DATE |
                DateUtils.FORMAT_SHOW_TIME;
        return DateUtils.formatDateTime(context, time, flags);
    }
}
