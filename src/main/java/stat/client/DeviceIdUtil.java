/*
 * Gives the device a lasting identifier for the stats client. The id is the lowercase MD5 hex of a
 * random UUID, created on the first request and stored in a ".DEVICES" file so that later calls
 * read it back. readDeviceId and saveDeviceId find that file through getDeviceFile, whose location
 * depends on whether external storage is mounted at the moment of each call. toHex and md5 are the
 * hashing helpers on the path that creates the id.
 */
package stat.client;

import android.content.Context;
import android.os.Environment;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.Writer;
import java.security.MessageDigest;
import java.util.UUID;

public class DeviceIdUtil {
    /**
     * Writes two hex digits per byte: a negative byte is lifted into 0..255 and values below 16
     * get a leading zero. So byte -1 becomes "ff" and byte 10 becomes "0a", and the output is
     * twice the input length.
     */
    public static String toHex(byte[] data, boolean upperCase) {
        StringBuffer sb = new StringBuffer();
        int i;

        for (i = 0; i < data.length; i++) {
            int value = data[i];
            if (value < 0) {
                value += 256;
            }
            if (value < 16) {
                sb.append("0");
            }
            sb.append(Integer.toHexString(value));
        }
        String result = sb.toString();
        if (upperCase) {
            result = result.toUpperCase();
        } else {
            result = result.toLowerCase();
        }

        return result;
    }

    /**
     * Picks aray/cache/devices/.DEVICES under external storage when it is mounted, otherwise under
     * the app's files directory, creating the folders first. If the mount state changes between
     * calls, reads and writes reach different files and a new id can be generated.
     */
    private static File getDeviceFile(Context context) {
        File deviceFile = null;

        if (Environment.getExternalStorageState().equals(
                Environment.MEDIA_MOUNTED)) {
            File saveDir = new File(
                    Environment.getExternalStorageDirectory(), "aray/cache/devices");
            if (!saveDir.exists()) {
                saveDir.mkdirs();
            }

            deviceFile = new File(saveDir, ".DEVICES");

        } else {
            File saveDir = new File(context.getFilesDir(), "aray/cache/devices");
            if (!saveDir.exists()) {
                saveDir.mkdirs();
            }

            deviceFile = new File(saveDir, ".DEVICES");

        }

        return deviceFile;
    }

    /**
     * Hashes the default-charset bytes of input into 32 hex digits. If the digest cannot be
     * computed it returns an empty string.
     */
    public static String md5(String input, boolean upperCase) {
        String md = "";
        try {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            byte[] info = digest.digest(input.getBytes());
            md = toHex(info, upperCase);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return md;
    }

    public static String getDeviceId(Context context) {
        String deviceId = readDeviceId(context);

        StringBuffer phoneSign = new StringBuffer();
        // Any non-empty stored text is returned as is. A missing file (null) or an empty one falls
        // through to creating a new id.
        if (deviceId != null && !"".equals(deviceId)) {
            return deviceId;
        }

        // No stored id yet: hash a random UUID and persist it
        if (phoneSign.length() <= 0) {
            String uuid = UUID.randomUUID().toString();
            uuid = uuid.replace("-", "");
            phoneSign.append(uuid);
        }

        // The hashed input is a random UUID with its dashes removed, so the id is 32 lowercase hex
        // digits and takes nothing from the hardware.
        deviceId = md5(phoneSign.toString(), false);
        if (phoneSign.length() > 0) {
            // Stored so the next call returns the same id. A failed write is only printed, and the
            // next call then creates another id.
            saveDeviceId(deviceId, context);

        }

        return deviceId;
    }

    /**
     * Reads the whole file as UTF-8 text, newlines included. Any IOException, including a missing
     * file, yields null.
     */
    public static String readDeviceId(Context context) {
        File deviceIdFile = getDeviceFile(context);

        StringBuffer sb = new StringBuffer();
        int tmp;
        try {
            FileInputStream fis = new FileInputStream(deviceIdFile);
            InputStreamReader inputStreamReader = new InputStreamReader(fis,
                    "UTF-8");
            Reader in = new BufferedReader(inputStreamReader);
            while ((tmp = in.read()) > -1) {
                sb.append((char) tmp);
            }
            in.close();

            return sb.toString();
        } catch (IOException e) {
            e.printStackTrace();
        }

        return null;
    }

    /**
     * Replaces the file contents with deviceId in UTF-8; write errors are printed and swallowed.
     */
    public static void saveDeviceId(String deviceId, Context context) {
        File deviceIdFile = getDeviceFile(context);

        FileOutputStream output;
        try {
            output = new FileOutputStream(deviceIdFile);
            Writer writer = new OutputStreamWriter(output, "UTF-8");
            writer.write(deviceId);
            writer.close();
        } catch (IOException e) {
            e.printStackTrace();
        }

    }

}
