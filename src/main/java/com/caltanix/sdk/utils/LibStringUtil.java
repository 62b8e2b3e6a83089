/*
 * Static string helpers for reading streams, regex search and replace, joining, MD5 hex digests,
 * trimming, format checks for emails, phone numbers and version strings, and red HTML
 * highlighting. The regex search and replace methods share one PATTERNS map, so a pattern compiled
 * by one call is reused by later calls that build the same key. Each method builds its own key
 * (the raw regex, the regex plus a case flag, or the quoted literal). The validators compile their
 * patterns on every call and do not use the map.
 */
package com.caltanix.sdk.utils;

import android.text.Html;
import android.text.TextUtils;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 将常用字符串操作封装一下放在这里，有新的功能需求补进来
 */
public class LibStringUtil {
    /**
     * 编译过的正则 表达式，用于提高多次调用性能(避免多次编译)
     * thread safe
     */
    private static final ConcurrentHashMap<String, Pattern> PATTERNS = new ConcurrentHashMap<>();

    /**
     * 读取流成字符串，看指定的编码，如果没指定编码直接用toString
     *
     * @return 如果当前流为null则返回""
     */
    public static String readFromStream(InputStream in, String charset) {
        if (in == null) return "";
        // Reads one byte at a time until read() returns -1. The stream is not closed here, so the
        // caller still owns it. An unknown charset name raises UnsupportedEncodingException, an
        // IOException, so it also yields "" and any bytes already read are dropped.
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        int current;
        try {
            while ((current = in.read()) != -1) out.write((byte) current);
            // With no charset, bytes are decoded with the platform default charset.
            if (charset == null) return out.toString();
            else return out.toString(charset);
        } catch (IOException e) {
            return "";
        }
    }

    /**
     * @see LibStringUtil#readFromStream(InputStream, String)
     */
    public static String readFromStream(InputStream in) {
        return readFromStream(in, null);
    }

    /**
     * 判断字符串是否为null或者是为""
     */
    public static boolean isNullOrEmpty(String str) {
        return str == null || str.length() == 0;
    }

    /**
     * 单字符串的正则表达式匹配，标准的取出方法是取group(1)
     * 而如果正则式里面没有group项，那么取出来的是group()
     *
     * @param regexp          正则表达式
     * @param content         要匹配的源
     * @param ignoreCaseFlags 正则的标志位，例如是否无视大小写
     * @return 如果匹配不到会返回""，否则返回匹配的第一个值
     */
    public static String findString(String regexp, String content, boolean ignoreCaseFlags) {
        if (isNullOrEmpty(content)) return "";
        // Case-insensitive patterns are cached under regexp+"true" so they never reuse the
        // case-sensitive entry stored under the bare regexp.
        String key = ignoreCaseFlags ? regexp + "true" : regexp;
        Pattern p;
        if (PATTERNS.containsKey(key)) p = PATTERNS.get(key);
        else if (ignoreCaseFlags) {
            p = Pattern.compile(regexp, Pattern.CASE_INSENSITIVE);
            PATTERNS.put(regexp + "true", p);
        } else {
            p = Pattern.compile(regexp);
            PATTERNS.put(regexp, p);
        }
        Matcher m = p.matcher(content);
        if (m.find()) {
            // With a group, the first group is returned. For "id=(\\d+)" on "x id=42" that is
            // "42". It can be null if group 1 did not take part in the match.
            if (m.groupCount() > 0) return m.group(1);
            else return m.group();
        }
        return "";
    }

    /**
     * @see LibStringUtil#findString(String, String, boolean)
     */
    public static String findString(String regexp, String content) {
        return findString(regexp, content, false);
    }

    /**
     * 单字符串的正则表达式匹配，标准的取出方法是取group(1)
     * 而如果正则式里面没有group项，那么取出来的是group()
     *
     * @param regexp          正则表达式
     * @param content         要匹配的源
     * @param ignoreCaseFlags 正则的标志位，例如是否无视大小写
     * @return 如果匹配不到会返回empty的List，否则返回匹配的值
     */
    public static ArrayList<String> findStrings(String regexp, String content, boolean ignoreCaseFlags) {
        ArrayList<String> out = new ArrayList<>();
        if (isNullOrEmpty(content)) return out;
        Pattern p;
        // The key always carries the flag text ("true" or "false"), unlike findString. A
        // case-sensitive search here is therefore cached separately from findString's bare-regexp
        // entry.
        if (PATTERNS.containsKey(regexp + ignoreCaseFlags)) p = PATTERNS.get(regexp + ignoreCaseFlags);
        else if (ignoreCaseFlags) {
            p = Pattern.compile(regexp, Pattern.CASE_INSENSITIVE);
            PATTERNS.put(regexp + ignoreCaseFlags, p);
        } else {
            p = Pattern.compile(regexp);
            PATTERNS.put(regexp + ignoreCaseFlags, p);
        }
        Matcher m = p.matcher(content);
        // Collects every non-overlapping match in order; each uses the same
        // group(1)-or-whole-match rule as findString.
        while (m.find()) {
            if (m.groupCount() > 0) out.add(m.group(1));
            else out.add(m.group());
        }
        return out;
    }

    /**
     * @see LibStringUtil#findStrings(String, String, boolean)
     */
    public static ArrayList<String> findStrings(String regexp, String content) {
        return findStrings(regexp, content, false);
    }

    /**
     * 正则替换掉字符串全部，正则字符串很容易是因为没有转义.等等而出现问题
     *
     * @param targetString 一串源字符串
     * @param regexp       要替换的正则串
     * @param replacement  替换为的串
     * @return 如果成功返回替换后的串，失败则不然. 见 {@link Matcher#replaceAll(String)}
     */
    public static String replaceAll(String targetString, String regexp, String replacement) {
        Pattern pattern;
        // Keyed by the bare regexp, the same key findString uses without the case flag. Both
        // compile it the same way, so sharing the entry gives the same matches.
        if (PATTERNS.containsKey(regexp)) {
            pattern = PATTERNS.get(regexp);
        } else {
            pattern = Pattern.compile(regexp);
            PATTERNS.put(regexp, pattern);
        }
        Matcher matcher = pattern.matcher(targetString);
        // The replacement is not quoted, so "$1" inserts group 1 and a lone '$' or '\\' in it can
        // throw.
        return matcher.replaceAll(replacement);
    }

    /**
     * 按字面值替换全部子串
     *
     * @param targetString 工作串
     * @param oldstring    要替换的子串
     * @param newstring    要替换为的串
     * @return 新的串
     */
    public static String replace(String targetString, CharSequence oldstring, CharSequence newstring) {
        String oldstr = oldstring.toString();
        Pattern pattern;
        // The quoted form is the key, so a literal "." (cached as "\\Q.\\E") never reuses the
        // any-character pattern replaceAll caches under ".".
        String key = Pattern.quote(oldstr);
        if (PATTERNS.containsKey(key))
            pattern = PATTERNS.get(key);
        else {
            pattern = Pattern.compile(oldstr, Pattern.LITERAL);
            PATTERNS.put(key, pattern);
        }
        Matcher matcher = pattern.matcher(targetString);
        // quoteReplacement makes '$' and '\\' in newstring appear as written.
        return matcher.replaceAll(Matcher.quoteReplacement(newstring.toString()));
    }

    /**
     * 拼接字符串
     *
     * @param fenGe 每个数组item之间用什么分隔
     * @param s     数组
     * @return 拼接后的串
     */
    public static <T> String concat(String fenGe, T[] s) {
        StringBuilder out = new StringBuilder();
        // A separator is appended after every item and the last one is cut off below. For "," and
        // {a,b}, "a,b," becomes "a,b".
        for (T t : s) out.append(t).append(fenGe);
        //最后非空才去掉
        return out.length() > 0 ? out.substring(0, out.length() - fenGe.length()) : "";
    }

    /**
     * 做MD5计算，每个字符只取低8位作为输入字节
     */
    public static String MD5(String s) {
        if (isNullOrEmpty(s)) return "";
        try {
            MessageDigest mdTemp = MessageDigest.getInstance("MD5");
            char[] chars = s.toCharArray();
            byte[] strTemp = new byte[chars.length];
            for (int i = 0; i < chars.length; i++) {
                // The cast keeps only the low 8 bits. Characters above U+00FF lose their high
                // byte, so the digest equals MD5 of the UTF-8 bytes only for ASCII input.
                strTemp[i] = (byte) chars[i];
            }
            byte[] md = mdTemp.digest(strTemp);
            StringBuilder buf = new StringBuilder();
            for (byte aMd : md) {
                int val = ((int) aMd) & 0xff;
                // Pads values below 16 so each byte gives two digits (0x0a -> "0a", 0xff -> "ff"),
                // always 32 hex characters for MD5.
                if (val < 16) buf.append("0");
                buf.append(Integer.toHexString(val));
            }
            return buf.toString();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        return "";
    }

    /**
     * Like String.trim but also strips U+3000 (ideographic space) at both ends. It returns the
     * same instance when nothing is removed, and str must be non-null.
     */
    public static String trim(String str) {
        int st = 0;
        int len = str.length();
        char[] val = str.toCharArray();
        while ((st < len) && ((val[st] <= ' ') || (val[st] == 0x3000))) {
            st++;
        }
        while ((st < len) && ((val[len - 1] <= ' ') || (val[len - 1] == 0x3000))) {
            len--;
        }
        return ((st > 0) || (len < str.length())) ? str.substring(st, len) : str;
    }

    public static boolean isEmail(String email){
        String str = "^[a-z0-9A-Z]([-_|\\.]?[a-z0-9A-Z])+@([a-z0-9A-Z]+(-[a-z0-9A-Z]+)?\\.)+[a-zA-Z]{2,}$";
        Pattern p = Pattern.compile(str);
        Matcher m = p.matcher(email);
        return m.matches();
    }

    public static boolean isPhone(String phone) {
        // Exactly 11 digits starting 13x, 17x, 18x or 15x with x not 4. "15012345678" matches,
        // "15412345678" does not.
        Pattern pattern = Pattern.compile("^((13[0-9])|(15[^4,\\D])|(17[0-9])|(18[0-9]))\\d{8}$");
        Matcher matcher = pattern.matcher(phone);
        return matcher.matches();
    }

    public static CharSequence redString(String str1, String str2, String str3) {
        StringBuffer strBuf = new StringBuffer();
        String type = "#ff0000";
        String value = "5";
        String in = "<font size=" + value + " " + "color=" + type + ">";
        // Only str2 is wrapped in the size-5, #ff0000 font tag. str1 and str3 are not escaped, so
        // any markup in them is also interpreted by Html.fromHtml.
        strBuf.append(str1).append(in).append(str2).append("</font>").append(str3);
        return Html.fromHtml(strBuf.toString());
    }

    /**
     * 版本号校验
     */
    public static boolean isThreeVersion(String current){
        if (current.length() > 0) {
            Pattern p = Pattern.compile("^\\d+\\.\\d+\\.\\d+$");
            Matcher m = p.matcher(current);
            return m.matches();
        } else return false;
    }

    public static boolean isMoreDigitVersion(String current) {
        if (TextUtils.isEmpty(current)) return false;
        // split drops trailing empty strings, so "1.2." yields two parts and then fails the
        // "^\\d+\\.\\d+$" match. Input made only of dots gives length 0.
        String str[] = current.split("\\.");
        StringBuilder builder = new StringBuilder();
        int length = str.length;
        Log.d("LibStringUtil", "isMoreDigitVersion length:" + length);
        if (length == 0) {
            return false;
        }
        // One "\\d+" per part, joined by dots. "1.20.3" builds "^\\d+\\.\\d+\\.\\d+$". With a
        // single part only the first branch runs, giving "^\\d+\\." and a trailing dot, so "12"
        // never matches. True results therefore need two or more numeric parts.
        for (int i = 0; i< length; i++) {
            if (i == 0) {
                builder.append("^\\d+\\.");
            } else if (i == length - 1) {
                builder.append("\\d+$");
            } else {
                builder.append("\\d+\\.");
            }
        }
        String regex = builder.toString();
        Log.d("LibStringUtil", "isMoreDigitVersion:" + regex);
        // Logs a fixed three-part pattern next to the built one for comparison; it plays no part
        // in the result.
        Log.d("LibStringUtil", "isMoreDigitVersion test:^\\d+\\.\\d+\\.\\d+$");
        Pattern p = Pattern.compile(regex);
        Matcher m = p.matcher(current);
        return m.matches();

    }

    /**
     * 把null变为""
     */
    public static String validate(String s) {
        return (s == null ? "" : s);
    }
}
