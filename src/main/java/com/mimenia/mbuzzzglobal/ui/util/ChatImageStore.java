/*
 * Stores profile pictures as JPEG files. Other users' pictures go in the app-private "profilepics"
 * directory, each named after the user plus ".jpg"; the user's own picture goes to a public
 * external folder under a running file number. All state is static and is filled by the
 * constructor, so an instance must exist (initDialer in Utils creates one) before the static
 * methods are used. The path of the latest own picture is kept in preferences so that
 * getMyProfilePicToUpload can reload it, and compressForUpload shrinks a bitmap for sending.
 */
package com.mimenia.mbuzzzglobal.ui.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;

import com.mimenia.mbuzzzglobal.api.SipManager;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class ChatImageStore {

    /**
     * These are static so the static helpers can reach them, and each new instance overwrites them
     * with values from its own context.
     */
    static SharedPreferences preferences;
    static Context sContext;
    static File sProfilepicdirectory;
    static File sMyProfilePicDir;

    public ChatImageStore(Context context) {
        sContext = context;
        preferences = context.getSharedPreferences("MyPrefs", Context.MODE_PRIVATE);
        // Context.getDir creates the directory when it is absent, so the exists check that follows
        // is a second guard.
        sProfilepicdirectory = sContext.getDir("profilepics", Context.MODE_PRIVATE);
        if (!sProfilepicdirectory.exists()) {
            sProfilepicdirectory.mkdir();
        }
        File sdcard = Environment.getExternalStorageDirectory();
        // Creating the public folder and its "My Profile Photos" child here lets
        // saveMyProfilePicExtern write without making them; mkdir makes one level only, which is
        // why the parent comes first.
        File directory = new File(sdcard.getAbsolutePath() + "/" + SipManager.DIALER_NAME + "/");//PUBLIC - NORMAL DIR NAME
        if (!directory.exists()) {
            directory.mkdir();
        }
        File myProfilePicDir = new File(directory, "/My Profile Photos/");
        if (!myProfilePicDir.exists()) {
            myProfilePicDir.mkdir();
        }
    }

    public static boolean hasDPImage (String toorfromuser){
        File mypath = new File(sProfilepicdirectory, toorfromuser + ".jpg");
        return mypath.exists();
    }

    public static Bitmap getProfilePic(String toorfromuser) {
        File mypath = new File(sProfilepicdirectory, toorfromuser + ".jpg");

        final BitmapFactory.Options options = new BitmapFactory.Options();
        options.inPreferredConfig = Bitmap.Config.ARGB_8888;

        // decodeFile returns null when the file is missing or cannot be decoded, so callers can
        // check hasDPImage first or test for null.
        return BitmapFactory.decodeFile((mypath) + "", options);
    }

    public static void deleteProfilePic(String toorfromuser) {
        File mypath = new File(sProfilepicdirectory, toorfromuser + ".jpg");
        mypath.delete();
    }

    public static void saveProfilePic(Bitmap bitmapImage, String toorfromuser) {
        File mypath = new File(sProfilepicdirectory, toorfromuser + ".jpg");
        FileOutputStream out = null;
        try {
            out = new FileOutputStream(mypath);
            // Quality 100 keeps the stored copy at full JPEG quality; errors are only logged, so
            // the caller cannot tell whether the file was written.
            bitmapImage.compress(Bitmap.CompressFormat.JPEG, 100, out);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                if (out != null) {
                    out.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    public static String saveMyProfilePicExtern(Bitmap bitmapImage, Context context) {
        String result = null;
        String state = Environment.getExternalStorageState();

        // Returns null when external storage is not mounted, and also when the write below fails.
        if (!Environment.MEDIA_MOUNTED.equals(state)) {
            return result;
        } else {
            File sdcard = Environment.getExternalStorageDirectory();
            File directory = new File(sdcard.getAbsolutePath() + "/" + SipManager.DIALER_NAME + "/My Profile Photos/");

            if (preferences == null) {
                preferences = context.getSharedPreferences("MyPrefs", Context.MODE_PRIVATE);
                sContext = context;
            }

            // The counter starts at 1 when unset and is bumped before use, so the first file is
            // "Img_Profile_002.jpg". The "00" prefix is fixed text, not padding, so counter 9
            // leads to "Img_Profile_0010.jpg".
            int fileindex = preferences.getInt("myprofile_pic_slno", 1);
            fileindex++;

            String filename = "Img_Profile_00" + fileindex + ".jpg";
            File mypath = new File(directory, filename);
            if (mypath.exists()) {
                try {
                    mypath.createNewFile();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            FileOutputStream out = null;
            try {
                out = new FileOutputStream(mypath);
                bitmapImage.compress(Bitmap.CompressFormat.JPEG, 100, out);
                // The counter and upload path are committed only after compress returns, so if
                // opening the stream fails both stay unchanged and the next call reuses the same
                // number.
                SharedPreferences.Editor ed = preferences.edit();
                ed.putInt("myprofile_pic_slno", fileindex);
                ed.putString("profilepic_upload_path", mypath.getAbsolutePath());
                ed.commit();
                result = mypath.getAbsolutePath();
            } catch (Exception e) {
                e.printStackTrace();

            } finally {
                try {
                    if (out != null) {
                        out.close();
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            return result;
        }
    }

    public static Bitmap getMyProfilePicToUpload() {
        Bitmap bitmap = null;
        // Reads the path saved by saveMyProfilePicExtern; the result is null when no path was
        // saved or when decoding fails.
        String path = preferences.getString("profilepic_upload_path", null);
        if (path != null) {
            File mypath = new File(path);
            final BitmapFactory.Options options = new BitmapFactory.Options();
            options.inPreferredConfig = Bitmap.Config.ARGB_8888;
            bitmap = BitmapFactory.decodeFile((mypath) + "", options);
        }
        return bitmap;
    }

    public static byte[] compressForUpload(Bitmap bm) {
        byte[] sendpic = null;
        if (bm != null) {
            ByteArrayOutputStream stream = new ByteArrayOutputStream();
            // Tries quality 100, 95 and so on down to 5, stopping at the first result under 20000
            // bytes; if none is that small, the quality-5 bytes are returned. The reset clears the
            // previous attempt, so each array holds a single JPEG.
            for (int i = 100; i > 0; i = i - 5) {
                stream.reset();
                bm.compress(Bitmap.CompressFormat.JPEG, i, stream);
                sendpic = stream.toByteArray();
                if (sendpic.length < 20000) {
                    break;
                }
            }
            return sendpic;
        } else {
            return null;
        }
    }
}
