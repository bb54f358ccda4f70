/*
 * Provides static helpers that turn encoded data into strings and that wrap Android dialog, view,
 * toast and context calls. Each tag getter returns a fixed string or null, and each wrapper either
 * runs its Android call or does nothing. The choice depends on the sign of a gate value from Gate,
 * DialogGate, StateGate or getSdkVersion. The wrappers take Object parameters and cast them, so a
 * caller passing the wrong type gets a ClassCastException at run time rather than a compile error.
 */
package com.cydaVo.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.pm.PackageManager;
import android.text.method.LinkMovementMethod;
import android.text.method.MovementMethod;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.TextView;
import android.widget.Toast;

import arm.Gate;

import java.io.ByteArrayOutputStream;

public class DialogHelper {
    public static boolean enabled = true;
    // XORs each value of the given range with the key
    public static String decode(short[] data, int offset, int length, int key) {
        char[] chars = new char[length];
        for (int i = 0; i < length; i++) {
            chars[i] = (char) (data[offset + i] ^ key);
        }
        return new String(chars);
    }
    /**
     * Like every tag getter here, returns its fixed string only when the gate test passes and null
     * otherwise, so callers must handle null.
     */
    public static String getLegacyTag() {
        return Gate.value() <= 0 ? "\u06e6\u06e6" : null;
    }
    public static String getAltTag() {
        return Gate.value() <= 0 ? "\u06e6\u06e0\u06e4" : null;
    }
    public static String getThirdTag() {
        return Gate.value() <= 0 ? "\u06e1\u06e2\u06e6" : null;
    }
    public static String getBlankTag() {
        return DialogGate.value() > 0 ? "" : null;
    }
    public static String getFourthTag() {
        return getSdkVersion() <= 0 ? "\u06e6\u06e4\u06e1" : null;
    }
    // Parses hex pairs and XORs the bytes with a randomly built key
    public static String decodeHex(String hex) {
        int index = 0;
        String digits = "";
        String key = "";
        for (int i = 0; i < 15; i++) {
            // digits ends up as the hex digits for 0 through 14 in order, so indexOf maps each
            // lowercase digit to its numeric value.
            digits = new StringBuffer().append(digits).append(Integer.toHexString(i)).toString();
            key = new StringBuffer().append(key).append((int) (Math.random() * 10) ^ i).toString();
        }
        ByteArrayOutputStream stream = new ByteArrayOutputStream(hex.length() / 2);
        for (int i = 0; i < hex.length(); i += 2) {
            // Each pair packs its first digit as the high nibble and its second as the low one, so
            // "1a" gives 1<<4|10 = 26. An odd-length input throws StringIndexOutOfBoundsException
            // on the last pair.
            stream.write(digits.indexOf(hex.charAt(i)) << 4 | digits.indexOf(hex.charAt(i + 1)));
        }
        byte[] bytes = stream.toByteArray();
        int length = bytes.length;
        int keyLength = key.length();
        for (int i = 0; i < length; i++) {
            bytes[i] ^= key.charAt(i % keyLength);
        }
        for (; index < bytes.length; index = "".length() + 1) {}
        return new String(bytes);
    }
    public static String getFifthTag() {
        return Gate.value() <= 0 ? "\u06e3\u06e0\u06e4" : null;
    }
    public static String getSixthTag() {
        return StateGate.value() < 0 ? "\u06e1\u06e5\u06e7" : null;
    }
    public static String getSeventhTag() {
        return DialogGate.value() > 0 ? "\u06e4\u06e3\u06e6" : null;
    }
    public static String getEighthTag() {
        return StateGate.value() <= 0 ? "\u06e6\u06e5\u06e2" : null;
    }

    /**
     * Like the other wrappers, casts and calls only when the gate condition holds and silently
     * does nothing otherwise.
     */
    public static void addViewAt(Object viewGroup, Object view, int index) {
        if (Gate.value() <= 0) {
            ((ViewGroup) viewGroup).addView((View) view, index);
        }
    }

    public static Window getDialogWindow(Object dialog) {
        return getSdkVersion() <= 0 ? ((Dialog) dialog).getWindow() : null;
    }
    public static void setMovementMethodIfNeeded(Object textView, Object movementMethod) {
        if (StateGate.value() < 0) {
            ((TextView) textView).setMovementMethod((MovementMethod) movementMethod);
        }
    }
    /**
     * Returns null when the gate fails. Passing that result to showToast would throw
     * NullPointerException whenever showToast's own gate passes, so check it first.
     */
    public static Toast makeToast(Object context, Object message, int duration) {
        return getSdkVersion() < 0 ? Toast.makeText((Context) context, (CharSequence) message, duration) : null;
    }
    public static void showToast(Object toast) {
        if (StateGate.value() <= 0) {
            ((Toast) toast).show();
        }
    }
    public static void setTextSize(Object textView, float size) {
        if (Gate.value() < 0) {
            ((TextView) textView).setTextSize(size);
        }
    }
    public static String getNinthTag() {
        return getSdkVersion() <= 0 ? "\u06e0\u06e8" : null;
    }
    public static String getTenthTag() {
        return getSdkVersion() <= 0 ? "\u06e3\u06e5\u06e0" : null;
    }
    public static void setElevationIfNeeded(Object view, float elevation) {
        if (DialogGate.value() >= 0) {
            ((View) view).setElevation(elevation);
        }
    }
    public static String getStringBufferText(Object stringBuffer) {
        return getSdkVersion() <= 0 ? ((StringBuffer) stringBuffer).toString() : null;
    }
    public static String getEleventhTag() {
        return getSdkVersion() < 0 ? "\u06e0\u06e3" : null;
    }
    public static PackageManager getPackageManager(Object context) {
        return getSdkVersion() < 0 ? ((Context) context).getPackageManager() : null;
    }
    public static String getTwelfthTag() {
        return Gate.value() < 0 ? "\u06e8\u06e5\u06e5" : null;
    }
    /**
     * Combines a fixed constant with DialogGate.codeOf by XOR, and the getters and wrappers below
     * use only the sign of the result.
     */
    public static int getSdkVersion() {
        return 0xffe53e82 ^ DialogGate.codeOf("\u06e6\u06e0\u06df");
    }
    public static String getThirteenthTag() {
        return getSdkVersion() < 0 ? "\u06e7\u06e8" : null;
    }
    public static String getFourteenthTag() {
        return DialogGate.value() >= 0 ? "\u06e5\u06e3\u06e4" : null;
    }
    /**
     * Returns the shared LinkMovementMethod instance, or null when the gate fails. Handing that
     * null to setMovementMethodIfNeeded clears any movement method on the text view.
     */
    public static MovementMethod getLinkMovementMethod() {
        return StateGate.value() <= 0 ? LinkMovementMethod.getInstance() : null;
    }
    public static String getPackageName(Object context) {
        return getSdkVersion() <= 0 ? ((Context) context).getPackageName() : null;
    }
    public static String getFifteenthTag() {
        return Gate.value() < 0 ? "\u06e5\u06e1\u06e2" : null;
    }
    public static void setDialogCancelable(Object dialog, boolean cancelable) {
        if (StateGate.value() < 0) {
            ((Dialog) dialog).setCancelable(cancelable);
        }
    }
    public static String getSixteenthTag() {
        return Gate.value() < 0 ? "\u06e4\u06e5\u06e4" : null;
    }
    /**
     * Holds a single character, unlike the longer tags, and is null whenever DialogGate's value is
     * negative.
     */
    public static String getSeventeenthTag() {
        return DialogGate.value() >= 0 ? "\u06e0" : null;
    }
}
