/*
 * On a received broadcast, installs the crash handler, reads the stored employee id and starts a
 * background task that asks the server whether the installed version is current. The task opens a
 * socket, sends a length-prefixed JSON request and reads a length-prefixed JSON reply. When the
 * result is "old", it streams an APK of the announced size to external storage. It keeps that
 * archive only if its signatures match the installed package's, and onPostExecute then opens the
 * system installer for it. The task reads mContext and emplid, so onReceive must set them before
 * starting it.
 */
package ktk.urzmobile.services;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.util.Log;

import java.io.DataInputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;

import ktk.urzmobile.CustomExceptionHandler;
import ktk.urzmobile.R;
import ktk.urzmobile.Utils;
import ktk.urzmobile.sqlite.DatabaseHandler;

import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.json.simple.parser.ParseException;

public class VersionChecker extends BroadcastReceiver {

    private Context mContext;
    DatabaseHandler db;
    SharedPreferences pref;
    /**
     * Holds "-1" until onReceive reads the preference, and also when no "emplid" is stored.
     */
    String emplid = "-1";

    // Called when the BroadcastReceiver gets an Intent it's listening for
    @Override
    public void onReceive(Context context, Intent intent) {

        Log.v(this.getClass().getName(),"start");

        // The handler is replaced only when the current one is not already a
        // CustomExceptionHandler, so repeated broadcasts keep the existing one.
        if (!(Thread.getDefaultUncaughtExceptionHandler() instanceof CustomExceptionHandler)) {
            Thread.setDefaultUncaughtExceptionHandler(new CustomExceptionHandler());
        }

        mContext = context;
        db = new DatabaseHandler(context);
        pref = PreferenceManager.getDefaultSharedPreferences(mContext);
        // Read here and held in the field, so the background request sends the value as it stood
        // when the broadcast arrived.
        emplid = pref.getString("emplid","-1");

        Utils.execute(new ApkLoader());
        Log.v(this.getClass().getName(),"end");
    }

    class ApkLoader extends AsyncTask<Void, Void, File> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected File doInBackground(Void... params) {
            return downloadApk();
        }

        @Override
        protected void onPostExecute(File result) {
            // A null result covers no update, a failed or cut-short download and a rejected
            // signature; in each case nothing is launched.
            if(result!=null) {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                // NEW_TASK is needed because mContext comes from a receiver, not an Activity.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.setDataAndType(Uri.fromFile(result), "application/vnd.android.package-archive");
                mContext.startActivity(intent);
            }
            super.onPostExecute(result);
        }

        public File downloadApk(){
            File apkFile = null;
            Socket cl = null;
            try {
                String domain = mContext.getResources().getString(R.string.chat_host);
                String port = mContext.getResources().getString(R.string.API_port);

                cl = new Socket();
                // Both the connect and each later blocking read give up after 10 seconds and
                // surface as an IOException.
                cl.connect(new InetSocketAddress(domain, Integer.parseInt(port)), 10000);
                cl.setSoTimeout(10000);
                OutputStream os = cl.getOutputStream();
                DataInputStream is = new DataInputStream(cl.getInputStream());

                PackageManager manager = mContext.getPackageManager();
                PackageInfo pInfo = manager.getPackageInfo(mContext.getPackageName(), 0);

                JSONObject resultJson = new JSONObject();
                resultJson.put("method", "mobile.version");
                resultJson.put("version", pInfo.versionName);
                resultJson.put("id", "1");
                resultJson.put("emplid", emplid);

                byte[] temp = null;

                try {
                    temp = resultJson.toString().getBytes("UTF-8");
                } catch (UnsupportedEncodingException e) {
                    Log.v(this.getClass().getName(),e.toString());
                }

                // Frame layout: payload length as 4 little-endian bytes, then 4 zero reserved
                // bytes, then the UTF-8 JSON. A 300-byte payload gives the header 0x2C 0x01 0x00
                // 0x00 0 0 0 0.
                byte data[] = new byte[8 + temp.length];
                data[0] = (byte) (temp.length & 0xff);
                data[1] = (byte) ((temp.length >> 8) & 0xff);
                data[2] = (byte) ((temp.length >> 16) & 0xff);
                data[3] = (byte) ((temp.length >> 24) & 0xff);
                data[4] = 0;
                data[5] = 0;
                data[6] = 0;
                data[7] = 0;
                System.arraycopy(temp, 0, data, 8, temp.length);

                os.write(data);

                // read size of json object
                int dataSize = (is.readByte() & 0xff);
                // The reply header mirrors the request frame: the length is little-endian, so
                // bytes 0x10 0x00 0x00 0x00 give 16.
                dataSize += (is.readByte() & 0xff) << 8;
                dataSize += (is.readByte() & 0xff) << 16;
                dataSize += (is.readByte() & 0xff) << 24;

                // read reserved space
                for (int i = 0; i < 4; i++)
                    is.readByte();
                byte byteData[] = new byte[dataSize];
                // Blocks until exactly dataSize bytes arrive, or throws EOFException if the stream
                // ends first.
                is.readFully(byteData, 0, dataSize);

                JSONParser parser = new JSONParser();
                JSONObject obj = (JSONObject) parser.parse(new String(byteData, "UTF8"));
                String verStatus = obj.get("result").toString();

                if ("old".equals(verStatus)) {

                    // Unlike the JSON header, this size is read big-endian by
                    // DataInputStream.readInt.
                    int apkSize = is.readInt();

                    /** Creating file **/
                    File mediaStorageDir = new File(
                            Environment
                                    .getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES),
                            "URZ");
                    // Create the storage directory if it does not exist
                    if (!mediaStorageDir.exists()) {
                        if (!mediaStorageDir.mkdirs()) {
                            Log.d("getOutputMediaFile()", "failed to create directory");
                        }
                    }

                    // Create a media file name
                    String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss")
                            .format(new Date());
                    // The name is fixed, so each download overwrites the previous APK in the same
                    // folder.
                    apkFile = new File(mediaStorageDir.getPath(),
                            "URZ" + ".apk");

                    try (FileOutputStream fos = new FileOutputStream(apkFile)) {
                        byte[] b = new byte[196608];
                        int r;
                        // A read may return fewer bytes than the 192 KiB buffer, so the counter
                        // advances by r until apkSize is reached. A negative r means the stream
                        // ended early, and the IOException handler below deletes the partial file.
                        for (int i = 0; i < apkSize; i = i + r) {
                            r = is.read(b);
                            if (r < 0) throw new EOFException();
                            fos.write(b, 0, r);
                        }
                    }

                    // Only an archive signed with the same certificates as the running app is
                    // offered for install.
                    if (!hasSameSignature(manager, apkFile.getPath())) {
                        Log.v(this.getClass().getName(), "apk signature does not match installed package");
                        apkFile.delete();
                        apkFile = null;
                    }
                }

            } catch (IOException e) {
                e.printStackTrace();
                // A download cut short leaves an unverified file, which is not offered for install.
                if (apkFile != null) apkFile.delete();
                apkFile = null;
            } catch (ParseException e) {
                // A malformed reply fails before any file is created, so null is returned.
                e.printStackTrace();
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            } finally {
                // Runs on every path, including after exceptions, so the socket is always
                // released.
                if (cl != null) try {
                    cl.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

            return apkFile;
        }

        private boolean hasSameSignature(PackageManager manager, String path)
                throws PackageManager.NameNotFoundException {
            // Parses the downloaded APK without installing it; a null result means the file could
            // not be read as a package.
            PackageInfo archive = manager.getPackageArchiveInfo(path, PackageManager.GET_SIGNATURES);
            if (archive == null || archive.signatures == null || archive.signatures.length == 0) {
                return false;
            }
            PackageInfo installed = manager.getPackageInfo(mContext.getPackageName(),
                    PackageManager.GET_SIGNATURES);
            // Arrays.equals compares element by element, so count and order of signatures must
            // both match.
            return installed.signatures != null
                    && Arrays.equals(archive.signatures, installed.signatures);
        }

    } // END APKLOADER

}
