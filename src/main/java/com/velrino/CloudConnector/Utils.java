package com.velrino.CloudConnector;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;

import com.velrino.VPN.Certificate;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;
import java.nio.charset.Charset;
import java.nio.charset.CharsetEncoder;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

public final class Utils implements MessageConstants {

    static String toCertTypeCode(int type) {
        switch (type) {
            case 0:
                return "c";
            case 1:
            case 2:
            case 4:
            case 5:
                return "p";
            case 3:
                return "r";
            case 6:
                return "t";
            default:
                return "p";
        }
    }

    public static String formatIpAddress(long ip) {
        if (ip == 0) {
            return ApplicationManager.getAppContext().getString(R.string.invalidIpAddress);
        }
        StringBuilder ipStr = new StringBuilder();
        ipStr.append((ip >>> 24) & 255);
        ipStr.append(".");
        ipStr.append((ip >>> 16) & 255);
        ipStr.append(".");
        ipStr.append((ip >>> 8) & 255);
        ipStr.append(".");
        ipStr.append(ip & 255);
        return ipStr.toString();
    }

    static String getKeyFilePath(Context ctx, String uiKeyGuid) {
        return new File(ctx.getFileStreamPath("certs").getAbsolutePath(), "key" + uiKeyGuid + ".p12").getAbsolutePath();
    }

    static String getIntentString(Intent intent, String name) {
        String value = intent.getStringExtra(name);
        if (value == null) {
            return "";
        }
        return value;
    }

    static String getQueryParam(Uri uri, String paramName) {
        String value = "";
        if (uri != null) {
            value = uri.getQueryParameter(paramName);
            if (value == null) {
                value = "";
            } else {
                value = value.replace("+", " ");
            }
        }
        return value;
    }

    static String getBundleString(Bundle bundle, String name) {
        String value = bundle.getString(name);
        if (value == null) {
            return "";
        }
        return value;
    }

    public static String getCertUser(String subject, String delimeter) {
        Map<String, String> subjMap = new HashMap();
        for (String part : subject.split(delimeter)) {
            if (!isNullOrEmpty(part)) {
                String[] nameVal = part.split("=", 2);
                if (nameVal.length < 2) {
                    Logger.error("bad name part: '" + part + "'");
                } else {
                    String key = nameVal[0].trim().toUpperCase();
                    if (!subjMap.containsKey(key)) {
                        subjMap.put(key, nameVal[1].trim());
                    }
                }
            }
        }
        if (subjMap.containsKey("UID")) {
            return subjMap.get("UID");
        }
        if (subjMap.containsKey("CN")) {
            return subjMap.get("CN");
        }
        return "certificate user";
    }

    static Map getCertInfoFromFile(String fileName, char[] password) {
        Certificate cert = null;
        try {
            cert = new Certificate(fileName, password);
        } catch (Exception e) {
            Logger.error("In Utils.certInfoFromFile():", e);
            return null;
        }
        Map result = new HashMap();
        result.put("subject", cert.subject);
        if (cert.issuer.startsWith("O = ")) {
            cert.issuer = cert.issuer.substring(4);
        } else if (cert.issuer.toUpperCase().contains("CN")) {
            String id = getCertUser(cert.issuer, ",");
            if (!(isNullOrEmpty(id) || id.equals("certificate user"))) {
                cert.issuer = id;
            }
        }
        result.put("issuer", cert.issuer);
        result.put("certuser", cert.user);
        result.put("serial", cert.serial_number);
        String notBefore = parseAsn1Time(cert.not_before);
        if (notBefore != null) {
            result.put("not_before", notBefore);
            String notAfter = parseAsn1Time(cert.not_after);
            if (notAfter != null) {
                result.put("not_after", notAfter);
                result.put("p12file", cert.file_name);
                result.put("type", "pkcs#12");
                return result;
            }
        }
        return null;
    }

    public static UUID getDeviceId(Context context) {
        UUID uuid = null;
        try {
            SharedPreferences preferences = context.getSharedPreferences("Nemo", 0);
            String deviceIdStr = preferences.getString("devID", "");
            if (isNullOrEmpty(deviceIdStr)) {
                UUID devId = UUID.randomUUID();
                if (!preferences.edit().putString("devID", devId.toString()).commit()) {
                    Logger.error("In Utils.getDeviceId(): failed to save device ID to shared preferences");
                }
                uuid = devId;
                Logger.debug("In Utils.getDeviceId(): DEV_ID_KEY was empty return " + uuid);
            } else {
                uuid = UUID.fromString(deviceIdStr);
                Logger.debug("In Utils.getDeviceId(): DEV_ID_KEY is not empty retuen  " + uuid);
            }
        } catch (Exception e) {
            Logger.error("In Utils.getDeviceId(): out with exception " + e);
            uuid = UUID.randomUUID();
        }
        return uuid;
    }

    public static void copyFile(File src, File dest) throws IOException {
        FileChannel srcChannel = null;
        if (!dest.exists()) {
            dest.createNewFile();
        }
        FileChannel dstChannel = null;
        FileOutputStream outStream = null;
        FileInputStream inStream = null;
        try {
            inStream = new FileInputStream(src);
            srcChannel = inStream.getChannel();
            outStream = new FileOutputStream(dest);
            dstChannel = outStream.getChannel();
            long size = srcChannel.size();
            long pos = 0;
            while (pos < size) {
                pos += dstChannel.transferFrom(srcChannel, pos, size - pos);
                dstChannel.position(pos);
            }
        } catch (Throwable th) {
            if (srcChannel != null) {
                srcChannel.close();
            } else if (inStream != null) {
                inStream.close();
            }
            if (dstChannel != null) {
                dstChannel.close();
            } else if (outStream != null) {
                outStream.close();
            }
            throw th;
        }
        if (srcChannel != null) {
            srcChannel.close();
        } else {
            inStream.close();
        }
        if (dstChannel != null) {
            dstChannel.close();
        } else {
            outStream.close();
        }
    }

    public static void wipe(char[] buf) {
        if (buf != null) {
            Arrays.fill(buf, '\u0000');
        }
    }

    public static boolean meetsComplexityRules(PasswordStats stats, Map policy) {
        if (stats == null) {
            return !Boolean.parseBoolean((String) policy.get("cert_pass_req"));
        }

        if (stats.length < Integer.decode((String) policy.get("cert_pass_min_len")).intValue()) {
            return false;
        }
        if (Boolean.parseBoolean((String) policy.get("cert_pass_alphanum")) && (!stats.hasLetters || !stats.hasDigits)) {
            return false;
        }
        if (stats.symbolCount >= Integer.decode((String) policy.get("cert_pass_min_complex")).intValue()) {
            return true;
        }
        return false;
    }

    public static boolean isNullOrEmpty(String str) {
        return str == null || str.length() == 0;
    }

    static public boolean meetsPasswordPolicy(char[] password, Map policy) {
        int minLen = Integer.decode((String) policy.get("cert_pass_min_len"));
        boolean alphaNum = Boolean.parseBoolean((String) policy.get("cert_pass_alphanum"));
        int minComplex = Integer.decode((String) policy.get("cert_pass_min_complex"));

        if (password.length < minLen) {
            return false;
        }

        boolean hasAlpha = false;
        boolean hasNum = false;
        int symbolCount = 0;
        CharsetEncoder encoder = Charset.forName("US-ASCII").newEncoder();

        for (char ch : password) {
            if (!encoder.canEncode(ch)) {
                return false;
            }
            else if (ch >= 'A' && ch <= 'Z') {
                hasAlpha = true;
            } else if (ch >= 'a' && ch <= 'z') {
                hasAlpha = true;
            } else if (ch >= '0' && ch <= '9') {
                hasNum = true;
            } else {
                ++symbolCount;
            }
        }

        if (alphaNum && (!hasAlpha || !hasNum)) {
            return false;
        }

        return symbolCount >= minComplex;
    }

    static char[] concatChars(Object... fields) {
        int length = 0;
        for (Object obj : fields) {
            if (obj instanceof char[]) {
                length += ((char[]) obj).length;
            } else {
                CharSequence cs = obj instanceof CharSequence ? (CharSequence) obj : obj.toString();
                length += cs.length();
            }
        }
        char[] concatenation = new char[length];
        int pos = 0;
        for (Object obj : fields) {
            if (obj instanceof char[]) {
                int fieldLength = ((char[]) obj).length;
                System.arraycopy(obj, 0, concatenation, pos, fieldLength);
                pos += fieldLength;
            } else {
                CharSequence cs = obj instanceof CharSequence ? (CharSequence) obj : obj.toString();
                for (int i = 0; i < cs.length(); i++) {
                    concatenation[pos] = cs.charAt(i);
                    pos++;
                }
            }
        }
        return concatenation;
    }

    public static int stringToIndex(String type) {
        int res;
        String[] certTypes = ApplicationManager.getAppContext().getResources().getStringArray(R.array.cert_types);
        if (type == null || type.isEmpty()) {
            res = 1;
        } else {
            type = type.replace(" ", "");
            if (type.compareToIgnoreCase(certTypes[1].replace(" ", "")) == 0) {
                res = 1;
            } else if (type.compareToIgnoreCase(certTypes[0].replace(" ", "")) == 0) {
                res = 0;
            } else if (type.compareToIgnoreCase(certTypes[2].replace(" ", "")) == 0) {
                res = 2;
            } else if (type.compareToIgnoreCase(certTypes[3].replace(" ", "")) == 0) {
                res = 3;
            } else if (type.compareToIgnoreCase(certTypes[5].replace(" ", "")) == 0) {
                res = 5;
            } else if (type.compareToIgnoreCase(certTypes[4].replace(" ", "")) == 0) {
                res = 4;
            } else if (type.compareToIgnoreCase(certTypes[6].replace(" ", "")) == 0) {
                res = 6;
            } else {
                res = 1;
            }
        }
        return res;
    }

    public static PasswordStats analyzePassword(char[] password) {
        if (password == null) {
            return null;
        }

        PasswordStats stats = new PasswordStats();
        stats.length = password.length;
        for (char ch : password) {
            if (ch >= 'A' && ch <= 'Z') {
                stats.hasLetters = true;
            } else if (ch < 'a' || ch > 'z') {
                if (ch < '0' || ch > '9') {
                    stats.symbolCount++;
                } else {
                    stats.hasDigits = true;
                }
            } else {
                stats.hasLetters = true;
            }
        }
        return stats;
    }

    public static String formatIpAddressReversed(long ip) {
        if (ip == 0) {
            return "0.0.0.0";
        }
        StringBuilder ipStr = new StringBuilder();
        ipStr.append(ip & 255);
        ipStr.append(".");
        ipStr.append((ip >>> 8) & 255);
        ipStr.append(".");
        ipStr.append((ip >>> 16) & 255);
        ipStr.append(".");
        ipStr.append((ip >>> 24) & 255);
        return ipStr.toString();
    }

    static Map getKeyChainCertInfo(Context context, String alias) {
        Certificate cert;
        try {
            cert = new Certificate(context, alias);
        } catch (Exception e) {
            return null;
        }
        Map result = new HashMap();
        result.put("subject", cert.subject);
        if (cert.issuer.startsWith("O = ")) {
            cert.issuer = cert.issuer.substring(4);
        }
        result.put("issuer", cert.issuer);
        result.put("certuser", cert.user);
        result.put("serial", cert.serial_number);
        result.put("not_before", cert.not_before);
        result.put("not_after", cert.not_after);
        result.put("alias", alias);
        result.put("type", "KeyChain");
        return result;
    }

    public static int tunnelTypeIndex(String tunnelType) {
        int index = 0;
        String dkam = ApplicationManager.getAppContext().getString(R.string.dkam);
        if (dkam == null || tunnelType == null) {
            return 1;
        }
        if (!dkam.equals(tunnelType)) {
            index = 1;
        }
        return index;
    }

    public static String formatTimestamp(long timestamp) {
        return new SimpleDateFormat("E HH:mm:ss").format(new Date(timestamp * 1000));
    }

    public static byte[] stringToBytes(String input) {
        byte[] b = null;
        if (input != null) {
            String[] s = input.split(" ");
            b = new byte[s.length];
            int i = 0;
            while (i < b.length) {
                try {
                    b[i] = Integer.decode(s[i]).byteValue();
                    i++;
                } catch (NumberFormatException e) {
                    Logger.error("In Utils.stob(): invalid string", e);
                    return null;
                }
            }
        }
        return b;
    }

    private static String parseAsn1Time(String time) {
        String formatStr = null;
        switch (time.length()) {
            case 11:
                if (time.charAt(10) == 'Z') {
                    if (time.charAt(0) >= '5') {
                        formatStr = "yyyyMMddHHmmz";
                        time = "19" + time.substring(0, 10) + "UTC";
                        break;
                    }
                    formatStr = "yyyyMMddHHmmz";
                    time = "20" + time.substring(0, 10) + "UTC";
                    break;
                }
                break;
            case 13:
                if (time.charAt(12) == 'Z') {
                    if (time.charAt(0) >= '5') {
                        formatStr = "yyyyMMddHHmmssz";
                        time = "19" + time.substring(0, 12) + "UTC";
                        break;
                    }
                    formatStr = "yyyyMMddHHmmssz";
                    time = "20" + time.substring(0, 12) + "UTC";
                    break;
                }
                break;
        }
        if (formatStr != null) {
            SimpleDateFormat tf = new SimpleDateFormat(formatStr, Locale.ROOT);
            try {
                Date t = tf.parse(time);
                return Long.toString(t.getTime());
            } catch (ParseException e) {
                Logger.error("Failed to parse time stamp format='" + formatStr + "', input='" + time + "'", e);
                return null;
            }
        }
        Logger.error("Unable to recognize ASN1Time format, input='" + time + "'");
        return null;
    }
}
