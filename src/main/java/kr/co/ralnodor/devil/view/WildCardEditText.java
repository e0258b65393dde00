/*
 * A text field that writes each edit into meta.correspondData under the key watch and reports it
 * to a change callback only when it differs from the last reported text. With autoComma on, typed
 * input is stripped of commas and leading zeros, stored and reported in that plain form, then
 * shown with thousands separators. Touches keep the parent from intercepting scrolls until the
 * finger lifts, and focus changes go to an optional focus callback after the current script
 * instance is pointed at this field's meta.
 */
package kr.co.ralnodor.devil.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;

import kr.co.ralnodor.devil.WildCardMeta;
import kr.co.ralnodor.devil.core.javascript.JevilInstance;
import kr.co.ralnodor.devil.core.javascript.JevilUtil;
import kr.co.ralnodor.devil.extra.WildCardTrace;

@SuppressLint("AppCompatCustomView")
public class WildCardEditText extends EditText {
	public interface TextChangeCallback {
		public void onChange(String text);
	}
	public interface TextFocusCallback {
		public void onFocus(boolean focus);
	}

	WildCardMeta meta;
	String watch;
	String lastText="";

	TextChangeCallback textChangeCallback;
	TextFocusCallback textFocusCallback;

	boolean variableHeight =false;
	boolean autoComma=false;
	public WildCardEditText(Context context, WildCardMeta meta, String watch) {
		super(context);
		this.meta=meta;
		this.watch=watch;

		setFocusable(true);
		setFocusableInTouchMode(true);

		setPadding(0,0,0,0);

		// Returns false so the EditText still handles the touch normally.
		setOnTouchListener(new OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				v.getParent().requestDisallowInterceptTouchEvent(true);

				switch (event.getAction() & MotionEvent.ACTION_MASK){
					case MotionEvent.ACTION_UP:
						v.getParent().requestDisallowInterceptTouchEvent(false);
						break;
				}

				return false;
			}
		});
		addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
				long now= System.currentTimeMillis();
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				long now= System.currentTimeMillis();
			}

			@Override
			public void afterTextChanged(Editable s) {
				String text=s.toString();
				// The watcher is detached before setText, otherwise setText would fire
				// afterTextChanged again for the formatted text. Input "007" becomes "7", and
				// "000" becomes "".
				if(autoComma){
					removeTextChangedListener(this);
					text=text.replaceAll(",","");
					text=text.replaceFirst("^0+","");
				}
				// Data and callback get the comma-free digits, not the displayed string.
				updateText(text);
				if(autoComma){
					String commaStr= WildCardEditText.comma(text);
					setText(commaStr);

					// The reformatted length differs from what was typed, so the cursor is moved
					// to the end of what the field kept (a max length may cut the formatted text).
					setSelection(length());
					addTextChangedListener(this);
				}
			}
		});
	}

	public static String comma(String text){
		text=text.replaceAll(",","");
		return addCommas(text,3);
	}

	/**
	 * Groups from the right in chunks of b: "1234567" builds "567", then "234,567", then
	 * "1,234,567". An empty string yields "".
	 */
	public static String addCommas(String number, int b) {
		StringBuilder result = new StringBuilder();
		int current;
		for (current = number.length(); current > 0; current -= b) {
			int start = Math.max(current - b, 0);
			result.insert(0, number.substring(start, current));
			if (start > 0) result.insert(0, ",");
		}
		return result.toString();
	}

	public void setAutoComma(boolean autoComma){
		this.autoComma=autoComma;
	}
	public void updateText(String text){
		try {
			if (meta.correspondData != null) {
				JevilUtil.put(meta.correspondData, watch, text);
			}
			int newLine=0;
			if(isMultiline){
				newLine=text.split("\n").length;
			}
			// lastText starts as "", so clearing an already empty field reports nothing.
			if (textChangeCallback != null&&!lastText.equals(text)) {
				lastText=text;
				// The current script instance is pointed at this field's meta before the callback
				// runs.
				JevilInstance.getCurrentInstance().setMeta(meta);
				textChangeCallback.onChange(text);
			}
		} catch (Exception e) {
			WildCardTrace.e(e);
		}
	}

	public void setTextChangeCallback(TextChangeCallback textChangeCallback) {
		this.textChangeCallback = textChangeCallback;
	}
	public void setTextFocusCallback(TextFocusCallback textFocusCallback){
		setOnFocusChangeListener(new OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if(WildCardEditText.this.textFocusCallback!=null){
					JevilInstance.getCurrentInstance().setMeta(meta);
					WildCardEditText.this.textFocusCallback.onFocus(hasFocus);
				}
			}
		});
		this.textFocusCallback=textFocusCallback;
	}
	/**
	 * Replaces all existing input filters with this single length limit.
	 */
	public void setMaxLength(int length) {
		setFilters(new InputFilter[]{new InputFilter.LengthFilter(length)});
	}
	boolean isMultiline = false;
	int maxLine=1;
	public void setMultiline(int lines) {
		this.isMultiline=true;
		setLines(lines);
		this.maxLine=lines;
	}
	public boolean isMultiline() {
		return isMultiline;
	}

	public void setVariableHeight(boolean variableHeight) {
		this.variableHeight = variableHeight;
	}
	public boolean isVariableHeight() {
		return variableHeight;
	}
	int originalHeight=0;
	public void setOriginalHeight(int originalHeight){
		this.originalHeight=originalHeight;
		setMinHeight(originalHeight);
	}
}
