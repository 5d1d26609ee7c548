/*
 * Downloads a zip archive of keys from a URL and token, unpacks it into the app's private files
 * directory, and reports success to a listener. onPreExecute takes a partial wake lock.
 * doInBackground streams the archive to keys.zip in the cache directory, unpacks it, and deletes
 * it. onPostExecute releases the lock and passes the boolean result on. Parameters arrive as the
 * URL first and the token second.
 */
package com.galnevik.sellanor;

import android.content.Context;
import android.os.AsyncTask;
import android.os.PowerManager;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

class DownloadKeysTask extends AsyncTask<String, Integer, Boolean> {

    private static final String OUT_FILE = "keys.zip";
    private Context context;
    private PowerManager.WakeLock mWakeLock;
    private File mPrivateFilesDir;
    private File mOutputFile;
    private ServDataExchanger.OnKeysDownloaded mKeysDownloadedListener;

    public DownloadKeysTask(Context context, ServDataExchanger.OnKeysDownloaded oKeysDownloadedListener) {
        this.context = context;
        // Any leftover archive, such as one kept after a cancelled download, is removed here
        // before a new one is written.
        mOutputFile = new File(context.getCacheDir(), OUT_FILE);

        if (mOutputFile.exists())
            mOutputFile.delete();

        mKeysDownloadedListener = oKeysDownloadedListener;
        mPrivateFilesDir = context.getFilesDir();
    }

    /**
     * Unpacks the zip archive into the private files directory.
     * @return true if all entries were extracted
     */
    private boolean unpackZip(File srcFile) {

        // res becomes true only after every entry has been written. An I/O error or a rejected
        // path returns false, but entries written before the failure stay in the directory.
        boolean res = false;
        ZipInputStream zis = null;
        FileOutputStream fout = null;

        try
        {
            FileInputStream fis = new FileInputStream(srcFile);
            zis = new ZipInputStream(new BufferedInputStream(fis));
            ZipEntry ze;

            while ((ze = zis.getNextEntry()) != null) {

                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                byte[] buffer = new byte[1024];
                int count;
                String str = ze.getName();

                File outFile = new File(mPrivateFilesDir, str);


                // Check zip
                try {
                    ensureZipPathSafety(outFile, mPrivateFilesDir.getAbsolutePath());
                } catch (Exception e) {
               // Rethrown as SecurityException so the outer catch handles it like an I/O error and
               // the method returns false.
               throw new SecurityException();
                }

                // An existing file of the same name is replaced by the archive's version.
                if (outFile.exists())
                    outFile.delete();


                fout = new FileOutputStream(outFile);

                // Each chunk read is written straight through, so an entry's full size never sits
                // in memory.
                while ((count = zis.read(buffer)) != -1) {
                    baos.write(buffer, 0, count);
                    byte[] bytes = baos.toByteArray();
                    fout.write(bytes);
                    baos.reset();
                }

                fout.close();
                zis.closeEntry();
            }

            zis.close();
            res = true;

        } catch(IOException | SecurityException e) {
            e.printStackTrace();
        } finally {
            try {
                if (fout != null)
                    fout.close();
                if (zis != null)
                    zis.close();
            } catch (IOException ignored) {
            }
        }

        return  res;
    }

    /**
     * Canonical paths resolve ".." and symbolic links, so an entry such as "../x" ends up outside
     * the directory and fails the prefix test. The appended separator keeps a sibling such as
     * "files2" from matching "files"; the directory itself also fails.
     */
    private void ensureZipPathSafety(final File outputFile, final String destDirectory) throws Exception {

        String destDirCanonicalPath = (new File(destDirectory)).getCanonicalPath();

        String outputFilePath = outputFile.getCanonicalPath();

        if (!outputFilePath.startsWith(destDirCanonicalPath + File.separator)) {

            throw new Exception(String.format("Found Zip Path Traversal Vulnerability with %s", outputFilePath));

        }
    }
    /**
     * Downloads the keys archive and unpacks it into the private files directory.
     */
    private boolean downloadKeys(String serverUrl, String tokenStr) {

        int fileLength = 0;
        HttpURLConnection oConnection = null;
        InputStream input = null;
        OutputStream output = null;

        try {

            URL url = new URL(serverUrl + "&token=" + tokenStr);
            Log.d("CONFIG_URL", "config url:" + serverUrl);
            oConnection = (HttpURLConnection) url.openConnection();
            oConnection.setConnectTimeout(2000);
            oConnection.setReadTimeout(2000) ;
            oConnection.connect();

            // Returning here still runs the finally block, which closes the streams and
            // disconnects.
            if (oConnection.getResponseCode() != HttpURLConnection.HTTP_OK)
                return false;

            // This is -1 when the server sends no length, and then no progress is published.
            fileLength = oConnection.getContentLength();

            input = oConnection.getInputStream();
            output = new FileOutputStream(mOutputFile);
            byte data[] = new byte[4096];
            long total = 0;
            int count;

            while ((count = input.read(data)) != -1) {
                // A cancel returns before the unpack and delete below, so the partial keys.zip
                // stays until the next task's constructor removes it.
                if (isCancelled()) {
                    input.close();
                    return false;
                }

                total += count;
                // E.g. 2048 bytes of 4096 publishes 50.
                if (fileLength > 0)
                    publishProgress((int) (total * 100 / fileLength));

                output.write(data, 0, count);
            }


        } catch(Exception e) {
            // Any failure skips unpacking entirely.
            return false;
        } finally {
            try {
                if (output != null)
                    output.close();
                if (input != null)
                    input.close();
            } catch (IOException ignored) {
            }

            if (oConnection != null)
                oConnection.disconnect();
        }

        // Runs only after the finally block has closed the file, so the archive is complete on
        // disk; it is deleted whether or not unpacking succeeded.
        boolean res = unpackZip(mOutputFile);
        if (mOutputFile.exists())
            mOutputFile.delete();
        return res;
    }

    /**
     * void onPreExecute()
     *      Runs on the UI thread before doInBackground(Params...).
     */
    @Override
    protected void onPreExecute(){
        // take CPU lock to prevent CPU from going off if the user
        // presses the power button during download
        PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        // The lock is tagged with the class name and is released in onPostExecute.
        mWakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK,
                getClass().getName());
        mWakeLock.acquire();
    }



    /**
     * void onPostExecute(Boolean result)
     *      Runs on the UI thread after doInBackground(Params...).
     */
    // true for successful download, false - errors
    @Override
    protected void onPostExecute(Boolean result) {

        mWakeLock.release();
        if (mKeysDownloadedListener != null) {
            mKeysDownloadedListener.onKeysDownloaded(result);
        }
    }

    @Override
    protected Boolean doInBackground(String... sUrl) {


        // Expects at least two arguments; fewer throws ArrayIndexOutOfBoundsException on the
        // background thread.
        return downloadKeys(sUrl[0], sUrl[1]);
    }
}
