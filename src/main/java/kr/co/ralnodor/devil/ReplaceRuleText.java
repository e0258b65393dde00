/*
 * Fills a text layer from bound data, optionally translated, and colors the first match of a
 * second bound value. construct reads the text key, the highlight key and color, and whether lines
 * may break between any two characters. applyRule sets the text, then, if a highlight key exists
 * and a match is found, replaces it with a span-styled copy.
 */
package kr.co.ralnodor.devil;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.text.LineBreakConfig;
import android.graphics.text.LineBreaker;
import android.os.Build;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.TextAppearanceSpan;
import android.view.View;
import android.widget.TextView;

import java.util.Map;

import org.json.JSONObject;
import org.mozilla.javascript.NativeObject;

public class ReplaceRuleText extends ReplaceRule {

    /**
     * false means lines may break between any two characters, which applyRule achieves by
     * inserting zero-width spaces.
     */
    boolean wordWrap = false;
    String textContentHighLightKey;
    /**
     * Stays 0, fully transparent, when textContentHighLightColor is absent.
     */
    int textContentHighLightColor;

    @Override
    public void construct(Context context, WildCardMeta wildCardMeta, View parentView, WildCardFrameLayout wildCardFrameLayout, JSONObject replaceJsonLayer, int layerIndex, Map<String, Object> layerAnimProperties) {
        super.construct(context, wildCardMeta,parentView, wildCardFrameLayout, replaceJsonLayer, layerIndex,layerAnimProperties);
        // TEXT
        this.replaceView = wildCardFrameLayout.getChildAt(0);
        this.replaceJsonKey = replaceJsonLayer.optString("textContent");
        if(replaceJsonLayer.has("textContentHighLight")){
            textContentHighLightKey = replaceJsonLayer.optString("textContentHighLight");
        }

        String textContentHighLightColor = replaceJsonLayer.optString("textContentHighLightColor", null);
        if (textContentHighLightColor != null) {
            // Color.parseColor throws IllegalArgumentException for a string it cannot parse, and
            // construct does not catch it.
            this.textContentHighLightColor = Color.parseColor(textContentHighLightColor);
        }

        // wordWrap is true only for lineBreak word_wrap. An absent lineBreak takes the global
        // default, and any other value leaves it false.
        if(replaceJsonLayer.has("lineBreak") && replaceJsonLayer.optString("lineBreak").equals("word_wrap")){
            wordWrap = true;
        }

        if(!replaceJsonLayer.has("lineBreak")){
            wordWrap = WildCardConstructor.defaultWordWrap;
        }
    }

    @Override
    public void applyRule(Context context, WildCardMeta wildCardMeta, NativeObject mainNativeObject) {

        String translatedText = MappingSyntaxInterpreter.interpret(replaceJsonKey,mainNativeObject);
        TextView textView = ((TextView)replaceView);
        // A null result clears the text. Otherwise the value is trimmed, and it is passed with the
        // node name to the translator when one is set.
        if(translatedText != null){
            // 1. 트랜스핸들러가 있으면 번역 요청을 한다.
            if(WildCardConstructor.textTranslater != null){
                // 2. 해당 레이어와 넘겨준다.
                translatedText = WildCardConstructor.textTranslater.trans(translatedText.trim(), nodeName);
            }
            else{
                translatedText = translatedText.trim();
            }

            if(!wordWrap){
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    textView.setBreakStrategy(LineBreaker.BREAK_STRATEGY_SIMPLE);
                }
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    textView.setLineBreakStyle(LineBreakConfig.LINE_BREAK_STYLE_NONE);
                    textView.setLineBreakWordStyle(LineBreakConfig.LINE_BREAK_WORD_STYLE_NONE);
                }
                // Appends a zero-width space after every character except the last, so "abc"
                // becomes a, ZWSP, b, ZWSP, c and a line can break anywhere; this works together
                // with the simple break settings above.
                translatedText = translatedText.replaceAll(".(?!$)", "$0\u200B");
            }
            textView.setText(translatedText);
        }
        else{
            textView.setText("");
        }

        if (textContentHighLightKey != null) {
            String text = MappingSyntaxInterpreter.interpret(textContentHighLightKey, mainNativeObject);
            // When the value was null, the highlight searches an empty string, so nothing matches.
            if (translatedText == null) {
                translatedText = "";
            }
            if (text != null && !text.isEmpty()) {
                // The highlight term gets the same zero-width spaces so that it can match the
                // spaced text.
                if (!wordWrap) text = text.replaceAll(".(?!$)", "$0\u200B");
                SpannableString spannableString = new SpannableString(translatedText);
                ColorStateList foregroundColor = new ColorStateList(new int[][]{new int[]{}}, new int[]{textContentHighLightColor});
                // Keeps bold when the view's typeface is bold. The span changes only color and
                // style, since a size of -1 leaves the text size unchanged.
                int style = textView.getTypeface().isBold() ? Typeface.BOLD : Typeface.NORMAL;
                TextAppearanceSpan textAppearanceSpan = new TextAppearanceSpan(null, style, -1, foregroundColor, null);
                // Only the first case-insensitive match is styled, and end uses the term's length.
                // When there is no match (start -1), the plain text set above stays.
                int start = translatedText.toLowerCase().indexOf(text.toLowerCase());
                int end = start + text.length();
                if (start >= 0 && end <= translatedText.length()) {
                    spannableString.setSpan(textAppearanceSpan, start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    textView.setText(spannableString);
                }
            }
        }
    }
}
