/*
 * Static helpers that build strings from mixed values and either return the text or pass it with a
 * tag to a_2.b, u.f or Log.v. Several append to a builder the caller supplies, so that buffer
 * keeps growing, and the text passed on is its whole content, not just the new piece. The rest
 * build layout params, compute a scaled value, index a list from the end or fill a map.
 */
package app.text;

import android.util.Log;
import android.widget.RelativeLayout;

import androidx.fragment.app.Fragment;

import com.heytap.nearx.okhttp3.Call;
import com.ixtavio.cmn.an.f.a_2;
import com.obrenix.adengine.lk_sdk.u;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class TextHelper {
  /**
   * The tag comes last here but is passed first to a_2.b.
   */
  public static void logStrings(String prefix, String suffix, String tag) {
    a_2.b(tag, prefix + suffix);
  }

  public static void logBoolean(String prefix, boolean val, String tag) {
    a_2.b(tag, prefix + val);
  }

  /**
   * With sb holding "count=" and i as 3, a_2.b receives "count=3", and sb keeps that text
   * afterwards.
   */
  public static void appendIntAndLog(StringBuilder sb, int i, String tag) {
    sb.append(i);
    a_2.b(tag, sb.toString());
  }

  /**
   * Only appends; nothing is passed on or returned.
   */
  public static void appendFourParts(StringBuilder sb, int a, String p1, int b, String p2) {
    sb.append(a);
    sb.append(p1);
    sb.append(b);
    sb.append(p2);
  }

  public static void appendObjectAndLog(StringBuilder sb, Object obj, String tag) {
    sb.append(obj);
    a_2.b(tag, sb.toString());
  }

  public static void appendCharPart(StringBuilder sb, String str, char c, String part) {
    sb.append(str);
    sb.append(c);
    sb.append(part);
  }

  public static void appendAndLog(StringBuilder sb, String str, String tag) {
    sb.append(str);
    a_2.b(tag, sb.toString());
  }

  public static void appendThree(StringBuilder sb, String s1, String s2, String s3) {
    sb.append(s1);
    sb.append(s2);
    sb.append(s3);
  }

  /**
   * Appends the URL of the call's request after whatever sb already holds.
   */
  public static String urlOf(Call call, StringBuilder sb) {
    sb.append(call.request().url());
    return sb.toString();
  }

  public static void appendFour(StringBuilder sb, String s1, String s2, String s3, String s4) {
    sb.append(s1);
    sb.append(s2);
    sb.append(s3);
    sb.append(s4);
  }

  public static void appendBooleanAndLog(StringBuilder sb, boolean b, String tag) {
    sb.append(b);
    a_2.b(tag, sb.toString());
  }

  public static String concatIntSuffix(String prefix, int value) {
    return prefix + value;
  }

  public static String concatMixed(String prefix, int a, String mid, int b) {
    return prefix + a + mid + b;
  }

  public static String concatLong(String prefix, long value) {
    return prefix + value;
  }

  /**
   * The fragment is rendered through toString, and a null fragment becomes the text null.
   */
  public static String concatFragment(String prefix, Fragment f, String suffix) {
    return prefix + f + suffix;
  }

  public static String concatFile(String prefix, File file) {
    return prefix + file;
  }

  /**
   * Base 10, baseRef 4, scale 2 and delta 1 give (10 - 4) * 2 + 1 = 13.
   */
  public static float scaleAndOffset(float base, float baseRef, float scale, float delta) {
    return ((base - baseRef) * scale) + delta;
  }

  /**
   * The rule goes through addRule(int), which takes a verb with no anchor view.
   */
  public static RelativeLayout.LayoutParams createCenteredLayoutParams(int width, int height, int rule) {
    RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(width, height);
    params.addRule(rule);
    return params;
  }

  public static String concat(String a, String b) {
    return a + b;
  }

  public static String concatChar(String a, String b, char suffix) {
    return a + b + suffix;
  }

  public static String concatInt(String a, String b, int value) {
    return a + b + value;
  }

  public static String concat3(String a, String b, String c) {
    return a + b + c;
  }

  public static String concatList(String prefix, List list) {
    return prefix + list;
  }

  public static String appendIntChar(StringBuilder sb, int value, char suffix) {
    sb.append(value);
    sb.append(suffix);
    return sb.toString();
  }

  public static String replaceAndAppend(StringBuilder sb, int start, int end,
      String replacement, char suffix) {
    // Replaces the characters from start up to end, then appends suffix; an end past the length is
    // clamped, while a negative start, or a start above the length or above end, throws
    // StringIndexOutOfBoundsException.
    return sb.replace(start, end, replacement).append(suffix).toString();
  }

  public static String appendIntString(StringBuilder sb, int value, String suffix) {
    sb.append(value);
    sb.append(suffix);
    return sb.toString();
  }

  public static String appendTwoChars(StringBuilder sb, String text, char a, char b) {
    sb.append(text);
    sb.append(a);
    sb.append(b);
    return sb.toString();
  }

  public static String appendTwoStrings(StringBuilder sb, String a, String b) {
    sb.append(a);
    sb.append(b);
    return sb.toString();
  }

  /**
   * An offsetFromEnd of 1 returns the last element and size returns the first; 0 or more than size
   * throws IndexOutOfBoundsException.
   */
  public static Object getFromEnd(ArrayList list, int offsetFromEnd) {
    return list.get(list.size() - offsetFromEnd);
  }

  public static String appendThreeStrings(StringBuilder sb, String a, String b, String c) {
    sb.append(a);
    sb.append(b);
    sb.append(c);
    return sb.toString();
  }

  public static StringBuilder newBuilder(String text) {
    return new StringBuilder().append(text);
  }

  public static StringBuilder newBuilderIntString(String text, int value, String more) {
    return new StringBuilder().append(text).append(value).append(more);
  }

  public static StringBuilder newBuilderFiveParts(String s1, int value, String s2, int value2, String s3) {
    return new StringBuilder().append(s1).append(value).append(s2).append(value2).append(s3);
  }

  public static StringBuilder newBuilderLong(String prefix, long value, String suffix) {
    return new StringBuilder().append(prefix).append(value).append(suffix);
  }

  public static StringBuilder newBuilderTwo(String text, String text2) {
    return new StringBuilder().append(text).append(text2);
  }

  public static StringBuilder newBuilderThree(String text, String text2, String text3) {
    return new StringBuilder().append(text).append(text2).append(text3);
  }

  public static StringBuilder newBuilderFive(String text, String text2, String text3, String text4, String text5) {
    return new StringBuilder().append(text).append(text2).append(text3).append(text4).append(text5);
  }

  /**
   * Float division, so a b of 0 gives Infinity or NaN instead of an exception.
   */
  public static void logRatio(float a, float b, StringBuilder sb, u commands, String tag) {
    sb.append(a / b);
    commands.f(tag, sb.toString());
  }

  /**
   * Values are boxed to Integer; when keys repeat, the later put wins.
   */
  public static void putIntsInMap(int val1, HashMap map, String k1, int val2, String k2,
      int val3, String k3, int val4, String k4) {
    map.put(k1, val1);
    map.put(k2, val2);
    map.put(k3, val3);
    map.put(k4, val4);
  }

  /**
   * The number comes first: 5 and "px" give "5px".
   */
  public static String prefixInt(int value, String suffix) {
    return value + suffix;
  }

  public static void logConcatInt(String prefix, int value, String tag) {
    a_2.b(tag, prefix + value);
  }

  public static void logFragment(String prefix, Fragment f, String tag) {
    // Calls Android's Log.v directly instead of a_2.b.
    Log.v(tag, prefix + f);
  }
}
