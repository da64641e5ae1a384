/*
 * Converts ANSI SGR colour escapes in terminal output into Android text spans and strips
 * special-symbol sequences. colorize walks each Data.REGEX_COLOR match, splits its parameter list,
 * and maps each code through the bold check, getFColor or getBColor onto spans over the matched
 * text. removeSpecSimbols then cuts out each Data.REGEX_SPEC_SIMBOLS match while keeping those
 * spans.
 */
package org.nortavik.unixadmin.util;

import android.graphics.Color;
import android.graphics.Typeface;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.BackgroundColorSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.util.Log;

import java.util.regex.Matcher;

public class TerminalHelper {

    /**
     * Maps 31–37 to a foreground colour, e.g. "32" gives green; 30, any other number, and
     * unparsable input (code stays 100) give black.
     */
    public static int getFColor(String s){
        int color = Color.BLACK;
        int code = 100;
        try {
            code = Integer.valueOf(s);
        } catch (Throwable e) {
            Log.e("", "", e);
        }
        switch (code) {
            case 31:
                color = Color.RED;
                break;
            case 32:
                color = Color.GREEN;
                break;
            case 33:
                color = Color.YELLOW;
                break;
            case 34:
                color = Color.BLUE;
                break;
            case 35:
                color = Color.MAGENTA;
                break;
            case 36:
                color = Color.CYAN;
                break;
            case 37:
                color = Color.WHITE;
                break;
        }
        return color;
    }

    /**
     * Maps 40–46 to a background colour; 47, any other number and unparsable input fall to white.
     */
    public static int getBColor(String s){
        int color = Color.WHITE;
        int code = 100;
        try {
            code = Integer.valueOf(s);
        } catch (Throwable e) {
            Log.e("", "", e);
        }
        switch (code) {
            case 40:
                color = Color.BLACK;
                break;
            case 41:
                color = Color.RED;
                break;
            case 42:
                color = Color.GREEN;
                break;
            case 43:
                color = Color.YELLOW;
                break;
            case 44:
                color = Color.BLUE;
                break;
            case 45:
                color = Color.MAGENTA;
                break;
            case 46:
                color = Color.CYAN;
                break;
        }
        return color;
    }

    public static CharSequence colorize(CharSequence output){
        Matcher matcher = Data.REGEX_COLOR.matcher(output);
        SpannableStringBuilder spannableStringBuilder = new SpannableStringBuilder(output);
        while (matcher.find()) {
            // Group 2 holds the semicolon-separated codes and group 4 the text they style; "01;34"
            // makes that text bold and blue.
            String numbers = matcher.group(2);
            String[] nums = numbers.split(";");
            for (String s : nums) {
                if (s.equals("01")) {
                    // Exclusive-exclusive spans do not grow when text is inserted at their edges.
                    spannableStringBuilder.setSpan(new StyleSpan(Typeface.BOLD), matcher.start(4), matcher.end(4), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                }
                if (containsParamInRange(s, 30, 37)) {
                    spannableStringBuilder.setSpan(new ForegroundColorSpan(TerminalHelper.getFColor(s)), matcher.start(4), matcher.end(4), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                }
                if (containsParamInRange(s, 40, 47)) {
                    spannableStringBuilder.setSpan(new BackgroundColorSpan(TerminalHelper.getBColor(s)), matcher.start(4), matcher.end(4), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                }
            }
        }
        return spannableStringBuilder;
    }

    public static CharSequence removeSpecSimbols(CharSequence output){
        Matcher matcher = Data.REGEX_SPEC_SIMBOLS.matcher(output);
        // Each cut shifts positions, so the matcher is reset on the new text and searches from the
        // start until nothing matches; TextUtils.concat keeps the spans of its Spanned parts.
        while (matcher.find()) {
            CharSequence s1 = output.subSequence(0, matcher.start(0));
            CharSequence s2 = output.subSequence(matcher.end(0), output.length());
            output = TextUtils.concat(s1, s2);
            matcher.reset(output);
        }
        return output;
    }

    /**
     * Inclusive at both ends; "01" parses as 1, and a non-number returns false after logging.
     */
    private static boolean containsParamInRange(String s, Integer min, Integer max){
        boolean result = false;
        try {
            if(min <= Integer.parseInt(s) && Integer.parseInt(s) <= max){
                result = true;
            }
        } catch (Throwable e) {
            Log.e("", "", e);
        }
        return result;
    }

}
