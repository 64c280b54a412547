/*
 * Downloads one zip archive from a URL into a chosen storage directory, resuming a partial file
 * with an HTTP Range request. It then unpacks the archive into a subdirectory named after the
 * archive and writes a "name.version" marker holding "version,size", which isExpansionAvailable
 * compares on later calls. choiceStorage sets storagePath, possibly through a dialog, and reports
 * back through ExpansionChoice. run parses the file name from the URL, saves the path to
 * preferences, and then downloads and unzips. Progress goes to the Cordova CallbackContext as
 * JSON, errors as numeric codes, and cancelRequest is polled inside both copy loops.
 */
package cz.solnenex.amoscore.expansion;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;
import android.text.format.Formatter;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.SocketException;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.net.ssl.SSLException;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.PluginResult;
import org.json.JSONException;
import org.json.JSONObject;

/*
 * Class used to download a single external storage expansion file.
 */

public class Expansion implements Runnable {

    /**
     * Preference key for the chosen storage directory. Both public constructors read it, falling
     * back to the app's external files directory, and startDownloadProcess writes it.
     */
    public static final String PREFS_STORAGE_PATH = "StoragePath";

    /**
     * The phase reported as "state" in each progress JSON by createResponse: NONE -1, DOWNLOADING
     * 0, VALIDATING 1, UNPACKAGING 2. APK_NO_NEEDED falls to the default, -1.
     */
    private enum STATUS {
        NONE,
        DOWNLOADING,
        VALIDATING,
        UNPACKAGING,
        APK_NO_NEEDED;
    }

    /**
     * Internal error kinds. sendErrorResponse gives only some of them distinct numeric codes and
     * maps the rest to 6.
     */
    private enum RESP_ERROR {
        JSON_OBJECT,
        NO_CONNECTION,
        DOWNLOAD_CLIENT_NOT_INIT,
        DOWNLOAD_FAILED,
        UNZIP_FAILED,
        VALIDATION_FAILED,
        VALIDATION_CRC_FAILED,
        FILE_VERSION_NOT_CREATED,
        WRONG_EXP_FILE_VERSION,
        WRONG_EXP_FILE_SIZE,
        NOT_ENOUGH_FREESPACE,
        WRONG_URL_ADDRESS,
        DIR_NOT_DELETED
    }

    ;

    private static final String LOG_TAG = "Downloader";
    /**
     * Suffix of the marker file that sits beside the unpacked directory; for example, "data.zip"
     * gives "data.version".
     */
    private static final String CACHED_FILE_EXTENSION = ".version";
    private static final String CACHED_FILE_SEPARATOR_APK = ";";
    /**
     * Separates version and size in the marker content, for example "3,1048576".
     */
    private static final String CACHED_FILE_SEPARATOR = ",";

    private String expUrl = null;
    private String expVersion = null;
    private String expSize = null;
    private String expFilename = null;
    /**
     * cacheZipPathFile is the full path of the zip on disk, set in downloadFile and read by
     * unzipFile. cacheZipFile is the last URL path segment, such as "data.zip". cacheZipFilename
     * is that segment without its extension, such as "data", and names both the unpack directory
     * and the marker.
     */
    private String cacheZipPathFile = null;
    private String cacheZipFile = null;
    private String cacheZipFilename = null;


    private Activity activity = null;
    private CallbackContext callbackContext = null;

    private STATUS status = STATUS.NONE;

    /**
     * Checked once per chunk in downloadFile and unzipFile; when true, they stop copying and
     * return false.
     */
    private boolean cancelRequest = false;


    /**
     * Size of each network read; every read that returns data triggers one progress callback.
     */
    private static final int BUFFER_SIZE = 10 * 1024 * 1024; //10MB
    private static final int BUFFER_SIZE_UNZIP = 1024;

    /**
     * Directory holding the zip, the unpack subdirectory and the marker file;
     * getBaseExternalStoragePath appends a separator to it.
     */
    private String storagePath = "";

    /**
     * Leaves activity and callbackContext null and storagePath empty.
     */
    Expansion() {

    }

    /**
     * Constructor without expansion file parameters.
     *
     * @param activity
     * @param callbackContext
     */
    public Expansion(Activity activity, CallbackContext callbackContext) {
        this.activity = activity;
        this.callbackContext = callbackContext;

        // getPreferences uses a file private to this activity, so every Expansion built on the
        // same activity sees the same stored path.
        SharedPreferences settings = activity.getPreferences(Activity.MODE_PRIVATE);
        storagePath = settings.getString(PREFS_STORAGE_PATH, this.activity.getExternalFilesDir(null).getPath());
    }

    /**
     * General constructor
     *
     * @param expVersion
     * @param expSize
     * @param expUrl
     * @param filename
     * @param activity
     * @param callbackContext
     */
    public Expansion(String expVersion, String expSize, String expUrl, String filename, Activity activity, CallbackContext callbackContext) {
        this.expVersion = expVersion;
        this.expSize = expSize;
        this.expUrl = expUrl;
        this.activity = activity;
        this.callbackContext = callbackContext;

        SharedPreferences settings = activity.getPreferences(Activity.MODE_PRIVATE);
        storagePath = settings.getString(PREFS_STORAGE_PATH, this.activity.getExternalFilesDir(null).getPath());
    }

    public void setCancelRequest(boolean request) {
        Log.d(LOG_TAG, "setCancelRequest invoked");
        cancelRequest = request;
    }

    //main run - downloading and unpackaging
    public void run() {
        // The zip name comes from the URL's path: "/files/data.zip" sets cacheZipFile to
        // "data.zip" and cacheZipFilename to "data".
        try {
            parsePathFile(new URL(expUrl).getPath());
        } catch (Exception e) {
            e.printStackTrace();
            sendErrorResponse(RESP_ERROR.WRONG_URL_ADDRESS);
        }

        startDownloadProcess();
    }

    /**
     * From KitKat on, getExternalFilesDirs returns one app directory per storage volume. With a
     * single volume the choice is made at once; otherwise a dialog asks the user. ec.onChoice runs
     * only after storagePath is set; in the dialog case it runs later, on the UI thread.
     */
    public void choiceStorage(ExpansionChoice ec) {
        File[] fl;
        File singleFile = activity.getExternalFilesDir(null);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            fl = activity.getExternalFilesDirs(null);

            if (fl.length == 1) {
                storagePath = fl[0].getPath();
                ec.onChoice();
            } else
                choiceStorage(fl, ec);
        } else {
            storagePath = singleFile.getPath();
            ec.onChoice();
        }
    }

    /**
     * With noadd true, returns the base directory plus a separator; otherwise also appends the
     * unpack directory, so "/storage/x" becomes "/storage/x/data/". cacheZipFilename must already
     * be parsed, or the literal "null" ends up in the path.
     */
    public String getBaseExternalStoragePath(boolean noadd) {
        String path = storagePath + File.separator;
        if (noadd) {
            return path;
        } else {
            return path + cacheZipFilename + File.separator;
        }
    }

    /**
     * Volana metoda ze strany PlugInu pro validaci expansion souboru.
     * ValidCacheFileVersion -> nepotrebuje zapocitavat cacheZiPathFile.
     *
     * @param expVersion -> verze expansion souboru
     * @param expSize    -> delka souboru v bytech
     * @param expUrl     -> URL ze ktere se ma expansion soubor stahnout
     * @return 0 - nezabalena verze je kompatibilní s očekávanou verzí.
     * 1 - není možno provést validaci verze archivu - poškození archivu
     * 2 - soubor verze neexistuje
     * 3 - zadana verze je odlisna od navalene verze
     * 4 - zadana velikost je odlesna od navalene velikosti
     * 5 - external storage is not readable - card is not in device
     */
    public int isExpansionAvailable(String expVersion, String expSize, String expUrl) {
        // Stores the arguments in the fields so that validCacheFileVersion, and any later run, use
        // these values.
        this.expVersion = expVersion;
        this.expSize = expSize;
        this.expUrl = expUrl;

        try {
            parsePathFile(new URL(expUrl).getPath());
        } catch (Exception e) {
            e.printStackTrace();
            sendErrorResponse(RESP_ERROR.WRONG_URL_ADDRESS);
        }

        // pokud nelze cist extarni storage, tak končím s errorem 5
        if (!isExternalStorageReadable()) {
            Log.d(LOG_TAG, "External storage is not readable! ");
            return 5;
        } else {
            return validCacheFileVersion();
        }

    }

    // returns true if enough free space
    boolean isFreeSpaceAvailable(long filesize, String dir) {
        Log.d(LOG_TAG, "Cache path:" + dir);

        long freespace = getFreespace(dir);

        Log.d(LOG_TAG, freespace + " bytes free on:" + dir);
        Log.d(LOG_TAG, filesize + " bytes need");

        if (filesize > freespace) {
            return false;
        } else {
            return true;
        }
    }

    /**
     * Get space available on the external storage in Bytes.
     *
     * @param path
     * @return long with available space in Bytes
     */
    private long getFreespace(String path) {
        long space = 0;
        final StatFs stats = new StatFs(path);

        // od API 18 se použije getAvailableBytes, jinak výpočet z bloků
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            space = stats.getAvailableBytes();
        } else {
            // Before API 18, free space is block size times available blocks. The long casts keep
            // the product from overflowing int; for example, 4096 × 1,000,000 is about 4.1e9.
            space = (long) stats.getBlockSize() * (long) stats.getAvailableBlocks();
        }

        return space;
    }


    /**
     * Uloží cestu úložiště, stáhne a rozbalí expansion soubor.
     */
    private void startDownloadProcess() {
        // 0. zapis cestu do preferenci
        SharedPreferences settings = activity.getPreferences(Activity.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putString(PREFS_STORAGE_PATH, storagePath);
        editor.commit();

        // 1. overi a nastaví cestu k externímu storage
        if (!isExternalStorageWritable()) {
            Log.e(LOG_TAG, "External directory is not writable: " + getBaseExternalStoragePath(true));
            sendErrorResponse(RESP_ERROR.NOT_ENOUGH_FREESPACE);
        }
        // 2. zahájí download
        else if (downloadFile()) {
            // 3. zahájí unpackage
            unzipFile();
        }
    }

    /**
     * The dialog items are "internal", "external", then "others 2", "others 3" and so on. Each
     * item index therefore equals its index in fl and selects that directory directly. Cancelling
     * the dialog falls back to fl[0].
     */
    private void choiceStorage(final File[] fl, final ExpansionChoice ec) {
        final Resources res = activity.getResources();

        activity.runOnUiThread(new Runnable() {
            public void run() {
                String packageName = activity.getPackageName();

                String title = res.getString(res.getIdentifier("exp_choice_title", "string", packageName));
                String sInt = res.getString(res.getIdentifier("exp_choice_storage_internal", "string", packageName));
                String sExt = res.getString(res.getIdentifier("exp_choice_storage_external", "string", packageName));
                String sOth = res.getString(res.getIdentifier("exp_choice_storage_others", "string", packageName));

                ArrayList<String> storageAlts = new ArrayList<>();
                storageAlts.add(sInt);
                storageAlts.add(sExt);

                // For example, four volumes give the labels internal, external, others 2 and
                // others 3.
                if (fl.length > 2) {
                    for (int i = 2; i < fl.length; i++) {
                        storageAlts.add(sOth + " " + i);
                    }
                }

                CharSequence[] storage = storageAlts.toArray(new CharSequence[storageAlts.size()]);

                AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                builder
                        .setTitle(title)
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                storagePath = fl[0].getPath();
                                ec.onChoice();
                            }
                        })
                        .setItems(storage, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int index) {
                                storagePath = fl[index].getPath();
                                ec.onChoice();
                            }
                        });
                builder.create();
                builder.show();
            }
        });
    }

    /**
     * Helper function that converts bytes to human readable format.
     *
     * @param size
     * @return
     */
    private String readableFileSize(long size) {
        return Formatter.formatFileSize(activity.getApplicationContext(), size);
    }

    // Checks if external storage is available for read and write
    private boolean isExternalStorageWritable() {
        String path = getBaseExternalStoragePath(true);
        File dir = new File(path);
        return isExternalStorageWritable(dir);
    }

    /**
     * On API 21 and later, checks the state of the volume containing dir; earlier versions can
     * only query primary external storage.
     */
    private boolean isExternalStorageWritable(File dir) {
        String state;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            state = Environment.getExternalStorageState(dir);
        } else {
            state = Environment.getExternalStorageState();
        }
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            return true;
        }
        return false;
    }

    // Checks if external storage is available to at least read
    private boolean isExternalStorageReadable() {
        String path = getBaseExternalStoragePath(true);
        File dir = new File(path);
        return isExternalStorageReadable(dir);
    }

    //metoda pro API21 parametr dir
    private boolean isExternalStorageReadable(File dir) {
        String state;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            state = Environment.getExternalStorageState(dir);
        } else {
            state = Environment.getExternalStorageState();
        }
        // A read-only mount is enough for reading, unlike the writable check, which requires
        // MEDIA_MOUNTED.
        if (Environment.MEDIA_MOUNTED.equals(state) || Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)) {
            return true;
        }
        return false;
    }

    private boolean downloadFile() {
        long downloadedBytes = 0;
        long totalLength = 0;

        status = STATUS.DOWNLOADING;

        try {

            // 1.1 - Create URL, zip file name is already parsed
            URL u = new URL(expUrl);
            Log.d(LOG_TAG, "Zip filename from URL: " + cacheZipFile);

            // 1.2 - Set download  path
            String path = getBaseExternalStoragePath(true);
            // The zip sits directly in the base directory, next to the unpack directory and not
            // inside it.
            cacheZipPathFile = path + cacheZipFile;

            // 1.3 - Delete all files except downloading zip file
            deleteDirRecursively(path, false, cacheZipPathFile);


            // 1.4 - Check for already downloaded zip file - localLength
            downloadedBytes = new File(cacheZipPathFile).length();
            Log.d(LOG_TAG, "Downloaded file size:" + downloadedBytes);


            // 1.5 - Try to connect on HTTP URL and if already downloader some portion of file resume download
            URLConnection c = u.openConnection();

            //Sets the "Range"property in the request header to request a subrange.
            if (downloadedBytes > 0) {
                // For example, 1000 bytes already on disk give "bytes=1000-", asking only for the
                // rest.
                c.setRequestProperty("Range", "bytes=" + downloadedBytes + "-");
            }

            c.setDoInput(true);
            c.connect();

            // a server that ignores the range sends the whole file again
            int responseCode = ((HttpURLConnection) c).getResponseCode();
            if (responseCode == HttpURLConnection.HTTP_OK) {
                downloadedBytes = 0;
            }


            // 1.6.1 - Read the size of the file to download
            String header = c.getHeaderField("content-length");
            long remoteLength;
            if (header != null && !header.isEmpty()) {
                Log.d(LOG_TAG, " ... file size - setup:" + expSize);
                Log.d(LOG_TAG, " ... file size - http:" + header);

                // On a 206 reply, content-length counts only the remaining part.
                remoteLength = Long.parseLong(header);
            } else {
                // Without the header, the remaining length is estimated from the expected total
                // size expSize.
                remoteLength = Long.parseLong(expSize) - downloadedBytes;
            }
            Log.d(LOG_TAG, "File length to download:" + remoteLength);

            // 1.6.2 - Verify the existence of free space on external storage
            long filesize = remoteLength - downloadedBytes;
            filesize += remoteLength;
            if (!isFreeSpaceAvailable(filesize, path)) {
                sendErrorResponse(RESP_ERROR.NOT_ENOUGH_FREESPACE);
                return false;
            }

            // 1.7
            //first check if file not downloaded already and send message to client
            status = STATUS.DOWNLOADING;

            // The server rejected the range, which the code takes to mean the file on disk is
            // complete. It reports finished with downloadedBytes as both counts and returns true,
            // so unzipping still runs.
            if (responseCode == 416) {
                Log.d(LOG_TAG, "File " + expUrl + " already downloaded at " + cacheZipPathFile);
                sendProgress(downloadedBytes, downloadedBytes, true, false);
                return true;
            }
            //File does not exist - start downloading
            else {
                Log.d(LOG_TAG, "Start downloading file from: " + expUrl + " with length " + remoteLength + "" + cacheZipPathFile);

                InputStream is = new BufferedInputStream(c.getInputStream());
                // Opens the file in append mode when resuming, so the new bytes follow the partial
                // data.
                OutputStream os = new BufferedOutputStream(new FileOutputStream(cacheZipPathFile, downloadedBytes > 0));

                byte[] data = new byte[BUFFER_SIZE];

                long bytesRead = 0;

                // The progress total is the remaining length plus what was already on disk; for
                // example, 600 + 400 = 1000, so the first callback reports at least 400/1000.
                totalLength = remoteLength + downloadedBytes;

                // Each chunk is reported, written and flushed before the cancel flag is checked,
                // so a cancelled download keeps a consistent partial file to resume from.
                while ((bytesRead = is.read(data)) != -1) {
                    downloadedBytes += bytesRead;
                    sendProgress(downloadedBytes, totalLength, false, false);
                    os.write(data, 0, (int) bytesRead);
                    os.flush();
                    if (cancelRequest) {
                        Log.d(LOG_TAG, "Cancel Request when downloading file...");
                        os.flush();
                        os.close();
                        is.close();
                        return false;
                    }

                }
                os.flush();
                os.close();
                is.close();
            }
        } catch (SocketException e) {
            e.printStackTrace();
            sendErrorResponse(RESP_ERROR.NO_CONNECTION);
            return false;
        } catch (SSLException e) {
            e.printStackTrace();
            sendErrorResponse(RESP_ERROR.NO_CONNECTION);
            return false;
        } catch (Exception e) {
            e.printStackTrace();
            sendErrorResponse(RESP_ERROR.DOWNLOAD_FAILED);
            return false;
        }

        // Final download message, with finished set to true. activeTransfers is false, so the
        // callback stays open for the unzip progress that follows.
        sendProgress(totalLength, totalLength, true, false);

        return true;
    }

    /**
     * Get file name from set request
     *
     * @param url
     * @return file name
     */
    private String getFilenameFromUrl(URL url) {
        // Takes the text after the last "/" in the URL path.
        String expFilename = null;

        String[] arr = url.getPath().split("/");
        expFilename = arr[arr.length - 1];

        return expFilename;
    }

    /**
     * The last segment must contain a "."; otherwise lastIndexOf returns -1, substring throws, and
     * callers catch that as WRONG_URL_ADDRESS. "archive.v2.zip" gives "archive.v2".
     */
    private void parsePathFile(String path) {
        String[] arr = path.split("/");
        cacheZipFile = arr[arr.length - 1];

        int lastIdx = cacheZipFile.lastIndexOf(".");
        cacheZipFilename = cacheZipFile.substring(0, lastIdx);
    }

    /**
     * Delete directory or file including the directory itself.
     */
    private void deleteDirRecursively(String path) {
        deleteDirRecursively(path, true, null);
    }

    /**
     * Delete directory content recursively, the directory itself only if isDel = true.
     * The file exc and .AppData files are kept.
     */
    private void deleteDirRecursively(String path, Boolean isDel, String exc) {
        // Directories are recursed into, passing isDel true, so each subdirectory is removed once
        // emptied. Files are deleted unless exc is non-null and the path matches exc (ignoring
        // case) or ends in ".AppData". With exc null, every file is deleted.
        File f = new File(path);

        if (f.isDirectory()) {
            Log.v(LOG_TAG, "delete dir start:" + f.getAbsolutePath());

            f.list();
            for (String child : f.list()) {
                deleteDirRecursively(f.getAbsolutePath() + File.separator + child, true, exc);
            }
            Log.v(LOG_TAG, "delete dir end:" + f.getAbsolutePath());

            if (isDel) {
                f.delete();
            }
        } else {

            if (exc == null
                    || !(path.equalsIgnoreCase(exc)
                    // hack - dont delete AppData - .AppData File!!!
                    || path.endsWith(".AppData"))) {
                Log.v(LOG_TAG, "delete file:" + f.getAbsolutePath());
                f.delete();
            }
        }

    }

    private boolean unzipFile() {
        status = STATUS.UNPACKAGING;

        //check if file exist
        Log.d(LOG_TAG, "" + cacheZipPathFile);
        File f = new File(cacheZipPathFile);
        if (!f.exists()) {
            Log.v(LOG_TAG, "File " + cacheZipPathFile + " not exists");
            return false;
        }
        // expSize is replaced by the real zip length, so the marker records the size of the file
        // actually downloaded.
        expSize = Long.toString(f.length());

        //remove files from base dir
        String path = getBaseExternalStoragePath(false);
        // Drops the trailing separator that getBaseExternalStoragePath(false) adds.
        File baseDir = new File(path.substring(0, path.length() - 1));

        Log.d(LOG_TAG, "base dir to be created:" + baseDir.getAbsolutePath() + " isDirectory:" + baseDir.isDirectory());

        // An existing unpack directory is deleted completely and recreated, so no files from an
        // earlier archive stay mixed with the new ones.
        if (!baseDir.exists()) {
            Log.v(LOG_TAG, "base dir created - not exists ");
            baseDir.mkdirs();
            Log.v(LOG_TAG, "base dir created - exists test:" + baseDir.exists());
        } else {
            Log.v(LOG_TAG, "base dir exists delete");

            try {
                deleteDirRecursively(baseDir.getAbsolutePath());
            } catch (Exception e) {
                e.printStackTrace();
                sendErrorResponse(RESP_ERROR.DIR_NOT_DELETED);
                return false;
            }

            Log.v(LOG_TAG, "base dir deleted - exists test:" + baseDir.exists());
            baseDir.mkdirs();
            Log.v(LOG_TAG, "base dir created - exists test:" + baseDir.exists());
        }
        byte[] buffer = new byte[BUFFER_SIZE_UNZIP];

        InputStream zin = null;
        ZipInputStream zipfile = null;
        // unzipedLenght counts uncompressed bytes written, while totalLength is the compressed zip
        // size.
        long totalLength = f.length();
        long unzipedLenght = 0;

        try {

            zin = new FileInputStream(cacheZipPathFile);
            zipfile = new ZipInputStream(new BufferedInputStream(zin));

            ZipEntry entry;
            String fileName;

            while ((entry = zipfile.getNextEntry()) != null) {
                if (cancelRequest) {
                    Log.d(LOG_TAG, "Cancel Request when unzipping file...");
                    return false;
                }

                if (!entry.isDirectory()) {
                    fileName = path + entry.getName();
                    Log.v(LOG_TAG, "create file:" + fileName);

                    File newFile = new File(fileName);
                    // Canonical paths resolve "..", so an entry such as "../x" that would land
                    // outside baseDir is rejected. The IOException is caught below and reported as
                    // UNZIP_FAILED.
                    if (!isInsideDir(baseDir, newFile)) {
                        throw new IOException("Zip entry outside of target directory: " + entry.getName());
                    }
                    BufferedOutputStream fout = new BufferedOutputStream(new FileOutputStream(newFile));

                    int ziplen = 0;
                    while ((ziplen = zipfile.read(buffer)) != -1) {
                        fout.write(buffer, 0, ziplen);
                        unzipedLenght += ziplen;
                        if (cancelRequest) {
                            Log.d(LOG_TAG, "Cancel Request when unzipping file...");
                            fout.flush();
                            fout.close();
                            return false;
                        }
                    }

                    fout.flush();
                    fout.close();
                } else {

                    fileName = path + entry.getName();
                    Log.v(LOG_TAG, "create dir:" + fileName);
                    File newFile = new File(fileName);
                    if (!isInsideDir(baseDir, newFile)) {
                        throw new IOException("Zip entry outside of target directory: " + entry.getName());
                    }
                    if (!newFile.exists()) {
                        newFile.mkdirs();
                    }
                }

                // Sends one progress message per entry, after that entry has been handled.
                sendProgress(unzipedLenght, totalLength, false, false);
            }
            zipfile.close();
        } catch (Exception e) {
            e.printStackTrace();

            sendErrorResponse(RESP_ERROR.UNZIP_FAILED);
            return false;
        }

        // The marker is written only after every entry has been extracted without error or cancel.
        writeCacheFileVersion();
        // activeTransfers true adds the unpack path and clears keepCallback, so this message
        // closes the Cordova callback.
        sendProgress(unzipedLenght, totalLength, true, true);

        //remove zip file
        f.delete();
        return true;
    }


    /**
     * Accepts the directory itself or paths under it plus a separator, so "/a/data2" does not pass
     * as being inside "/a/data".
     */
    private static boolean isInsideDir(File dir, File file) throws IOException {
        String base = dir.getCanonicalPath();
        String target = file.getCanonicalPath();
        return target.equals(base) || target.startsWith(base + File.separator);
    }

    /**
     * Marker content; for example, version "3" and size "1048576" give "3,1048576".
     */
    String genValidStr() {
        String value = expVersion + CACHED_FILE_SEPARATOR + expSize;
        return value;
    }

    boolean writeCacheFileVersion() {
        String path = getBaseExternalStoragePath(true);
        File f = new File(path + cacheZipFilename + CACHED_FILE_EXTENSION);

        String value = genValidStr();

        try {
            FileOutputStream fos = new FileOutputStream(f);
            fos.write(value.getBytes());
            fos.flush();
            fos.close();
        } catch (IOException e) {
            e.printStackTrace();
            sendErrorResponse(RESP_ERROR.FILE_VERSION_NOT_CREATED);
            return false;
        }

        return true;
    }

    /**
     * Reads the marker (at most 10240 bytes in one read) and splits it on ",". Returns 2 if the
     * file is missing, 3 if the first field differs from expVersion, 4 if the second differs from
     * expSize, 1 on an IOException, and 0 otherwise. For example, marker "3,1048576" with expSize
     * "1048577" gives 4.
     */
    int validCacheFileVersion() {
        String path = getBaseExternalStoragePath(true);
        File f = new File(path + cacheZipFilename + CACHED_FILE_EXTENSION);

        if (!f.exists()) {
            Log.d(LOG_TAG, "file " + path + cacheZipFilename + CACHED_FILE_EXTENSION + " not exists");
            return 2;
        }

        byte[] buffer = new byte[10240];
        FileInputStream fis;
        int count;

        try {
            fis = new FileInputStream(f);
            count = fis.read(buffer);
            fis.close();

            String valueCached = new String(buffer).substring(0, count);

            //compare expected validation string with cached one
            String[] arr = valueCached.split(CACHED_FILE_SEPARATOR);
            count = expVersion.compareTo(arr[0]);
            if (count != 0) {
                return 3;
            }
            count = expSize.compareTo(arr[1]);
            if (count != 0) {
                return 4;
            }
        } catch (IOException e) {
            e.printStackTrace();

            return 1;
        }

        return 0;
    }

    /**
     * Codes passed to callbackContext.error: NO_CONNECTION 1, VALIDATION_CRC_FAILED 2,
     * UNZIP_FAILED 3, WRONG_EXP_FILE_VERSION 4, WRONG_EXP_FILE_SIZE 5, NOT_ENOUGH_FREESPACE 7.
     * Every other kind, such as DOWNLOAD_FAILED or WRONG_URL_ADDRESS, gives 6.
     */
    void sendErrorResponse(RESP_ERROR resp_error) {
        int err;
        switch (resp_error) {
            case NO_CONNECTION:
                err = 1;
                break;
            case VALIDATION_CRC_FAILED:
                err = 2;
                break;
            case UNZIP_FAILED:
                err = 3;
                break;
            case WRONG_EXP_FILE_VERSION:
                err = 4;
                break;
            case WRONG_EXP_FILE_SIZE:
                err = 5;
                break;
            case NOT_ENOUGH_FREESPACE:
                err = 7;
                break;
            default:
                err = 6;
        }

        callbackContext.error(err);
    }

    void sendProgress(long downloadBytes, long totalBytes, boolean finished, boolean activeTransfers) {

        String path = "";
        if (activeTransfers) {
            path = getBaseExternalStoragePath(false);
        }

        // The ratio is a double, for example 400/1000 = 0.4. A total of 0 gives NaN or infinity,
        // which JSONObject.put rejects, so createResponse returns null and an error is sent
        // instead.
        double progress = (double) downloadBytes / totalBytes;
        JSONObject items = createResponse(progress, downloadBytes, totalBytes, finished, path);

        if (items == null) {
            sendErrorResponse(RESP_ERROR.JSON_OBJECT);
            Log.d(LOG_TAG, "JSON object not created as a response");
        } else {
            PluginResult result = new PluginResult(PluginResult.Status.OK, items);
            // The callback stays open while transfers continue and is released only on the final
            // unzip message.
            result.setKeepCallback(!activeTransfers);
            callbackContext.sendPluginResult(result);
        }
    }

    /**
     * Builds the JSON with keys state, progress, bytesDownloaded, bytesTotal, finished and path,
     * taking state from the current status field. Returns null if any put throws JSONException.
     */
    JSONObject createResponse(double progress, long downloadedBytes, long totalBytes, boolean finished, String path) {
        int state = -1;

        switch (status) {
            case NONE:
                state = -1;
                break;
            case DOWNLOADING:
                state = 0;
                break;
            case VALIDATING:
                state = 1;
                break;
            case UNPACKAGING:
                state = 2;
                break;
            default:
                state = -1;
        }

        Log.v(LOG_TAG, "Progress: " + progress + " " + downloadedBytes + " " + totalBytes + " " + finished + " " + path);

        JSONObject items = new JSONObject();
        try {
            items.put("state", state);
            items.put("progress", progress);
            items.put("bytesDownloaded", downloadedBytes);
            items.put("bytesTotal", totalBytes);
            items.put("finished", finished);
            items.put("path", path);

            return items;
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }
    }

}
