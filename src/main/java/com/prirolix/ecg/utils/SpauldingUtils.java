/*
 * Static helpers that order a string map by its values, copy one stream into another, decode bytes
 * as UTF-8 text line by line, and tint buttons to match their enabled state. The button helpers
 * read isEnabled when called and, on Lollipop and later, use ValueAnimator with ArgbEvaluator to
 * animate from the other state's color to the current one. On older releases they apply fixed
 * drawables or colors instead. The shorter overloads fill in defaults and delegate to the full
 * versions.
 */
package com.prirolix.ecg.utils;

import android.animation.ArgbEvaluator;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.res.ColorStateList;
import android.os.Build;
import android.support.v7.widget.AppCompatButton;
import android.support.v7.widget.AppCompatImageButton;

import com.prirolix.ecg.R;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class SpauldingUtils {

    /**
     * code use to sort a Map based on its values instead of its key
     */
    public static LinkedHashMap<String, String> sortMapByValues(Map<String, String> passedMap) {
        // Walks the values in ascending order and, for each one, takes the first unused key, in
        // ascending key order, that maps to it; removing that key lets duplicate values each claim
        // a different key. This is quadratic in map size, and values must not be null. Example:
        // {b=1, a=2, c=1} gives values [1,1,2] and keys [a,b,c], so the result is b=1, c=1, a=2.
        List<String> mapKeys = new ArrayList<>(passedMap.keySet());
        List<String> mapValues = new ArrayList<>(passedMap.values());
        Collections.sort(mapValues);
        Collections.sort(mapKeys);
        LinkedHashMap<String, String> sortedMap =
                new LinkedHashMap<String, String>();

        Iterator<String> it = mapValues.iterator();

        while(it.hasNext()) {
            String val = it.next();
            Iterator<String> keyIt = mapKeys.iterator();

            while (keyIt.hasNext()) {
                String key = keyIt.next();
                String comp1 = passedMap.get(key);

                if (comp1.equals(val)) {
                    keyIt.remove();
                    sortedMap.put(key, val);
                    break;
                }
            }
        }

        return  sortedMap;
    }


    /**
     * Copies in 1024-byte chunks until read signals the end, then closes both streams in the
     * finally block even when a read or write throws, so callers must not reuse either stream
     * afterwards.
     */
    public static void copyBetweenStreams(  final InputStream is,
                                            final OutputStream os) throws IOException {
        int len;
        byte[] buf = new byte[1024];

        try {
            // read returns -1 at end of stream; the > 0 test also ends the loop on a zero-length
            // read.
            while((len = is.read(buf)) > 0) {
                os.write(buf, 0, len);
            }
        }
        finally {
            is.close();
            os.close();
        }
    }

    /**
     * readLine strips \n, \r or \r\n, and each line gets a single '\n' back, so all line endings
     * become \n and a final newline is added even when the input lacks one. Null input, an empty
     * array and any IOException all give an empty string.
     */
    public static String stringFromByteArray(final byte[] bytes) {
        if(bytes == null) {
            return "";
        }

        StringBuffer stringBuffer = new StringBuffer();
        InputStream _is = new ByteArrayInputStream(bytes);
        BufferedReader reader = null;

        try {
            reader = new BufferedReader(
                new InputStreamReader(_is, "UTF-8"));

            String inputLine;

            while ((inputLine = reader.readLine()) != null) {
                stringBuffer.append(inputLine).append('\n');
            }

            return stringBuffer.toString();
        }
        catch (IOException e) {
            return "";
        }
    }

    /**
     * Delegates with fade on, using the given color ints.
     */
    public static void tintImageButtonState(final Activity                  activity,
                                      final AppCompatImageButton            button,
                                            final Integer                   colorFrom,
                                            final Integer                   colorTo,
                                            final int                       fallbackDrawableEnabled,
                                            final int                       fallbackDrawableDisabled) {
        tintImageButtonState(activity, button, colorFrom, colorTo,
                fallbackDrawableEnabled, fallbackDrawableDisabled, true);
    }

    public static void tintImageButtonState(final Activity                  activity,
                                      final AppCompatImageButton            button,
                                            final int                       fallbackDrawableEnabled,
                                            final int                       fallbackDrawableDisabled) {
        // With these defaults an enabled button ends white and a disabled one ends
        // primaryColorExtraDark.
        tintImageButtonState(activity, button,
                activity.getResources().getColor(android.R.color.white),
                activity.getResources().getColor(R.color.primaryColorExtraDark),
                fallbackDrawableEnabled, fallbackDrawableDisabled, true);
    }

    /**
     * Tints according to button.isEnabled(), so call it after changing the enabled state.
     * colorFrom is the enabled color and colorTo the disabled one, both as color ints, while the
     * fallback arguments are drawable resource IDs used before Lollipop.
     */
    public static void tintImageButtonState(final Activity                  activity,
                                      final AppCompatImageButton            button,
                                            Integer                         colorFrom,
                                            Integer                         colorTo,
                                            final int                       fallbackDrawableEnabled,
                                            final int                       fallbackDrawableDisabled,
                                            boolean                         fade) {
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP){
            // After the swap an enabled button animates from colorTo and ends on colorFrom, while
            // a disabled one animates from colorFrom and ends on colorTo.
            if(button.isEnabled()) {
                Integer tmp = colorFrom;
                colorFrom = colorTo;
                colorTo = tmp;
            }

            ValueAnimator colorAnimation = ValueAnimator.ofObject(new ArgbEvaluator(), colorFrom, colorTo);
            // A zero duration still runs the listener, which applies the end color at once with no
            // visible fade.
            colorAnimation.setDuration(fade ? 500 : 0);

            colorAnimation.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animator) {
                    // Each frame replaces the tint with a single-color ColorStateList, so every
                    // view state shows the same interpolated color.
                    button.setImageTintList(ColorStateList.valueOf((Integer)
                            animator.getAnimatedValue()));
                }
            });

            colorAnimation.start();
        }else {
            button.setImageResource(button.isEnabled() ? fallbackDrawableEnabled : fallbackDrawableDisabled);
        }
    }

    public static void tintTextButtonState(final Activity                   activity,
                                           final AppCompatButton            button,
                                           final int                        fallbackColorEnabled,
                                           final int                        fallbackColorDisabled) {
        tintTextButtonState(activity, button, fallbackColorEnabled, fallbackColorDisabled, true);
     }

    /**
     * Unlike the image variant, the fallback arguments here are color resource IDs resolved
     * through the activity's resources. Example: a button that was just disabled fades from the
     * enabled color to the disabled color over 500 ms.
     */
    public static void tintTextButtonState(final Activity                   activity,
                                           final AppCompatButton            button,
                                           final int                        fallbackColorEnabled,
                                           final int                        fallbackColorDisabled,
                                           boolean                          fade) {
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP){
            Integer colorFrom = activity.getResources().getColor(button.isEnabled() ?
                    fallbackColorDisabled : fallbackColorEnabled),
                    colorTo = activity.getResources().getColor(!button.isEnabled() ?
                            fallbackColorDisabled : fallbackColorEnabled);

            ValueAnimator colorAnimation = ValueAnimator.ofObject(new ArgbEvaluator(), colorFrom, colorTo);
            colorAnimation.setDuration(fade ? 500 : 0);

            colorAnimation.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animator) {
                    button.setTextColor(ColorStateList.valueOf(((Integer)
                            animator.getAnimatedValue())));
                }
            });

            colorAnimation.start();
        }else {
            // Before Lollipop the current state's color is set at once, with no animation.
            button.setTextColor(activity.getResources().getColor(
                    !button.isEnabled() ? fallbackColorDisabled : fallbackColorEnabled));
        }
    }
}
