/*
 * Integer preference edited through a dialog that holds an optional centered message and a
 * SeekBar. When the dialog view is built, the bar starts at the stored value, or at the XML
 * default captured earlier by onGetDefaultValue. Only a positive close writes the bar's progress
 * back as an int, and onDialogClosed relies on onCreateDialogView having created mSeekBar first.
 */
package jp.co.renreza.util;

import android.content.Context;
import android.content.res.TypedArray;
import android.preference.DialogPreference;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

/**
 * [概要]<br>
 * シンプルなSeekBarプリファレンスクラス<br>
 *<br>
 * ＜使用方法＞<br>
 * preferenceのXMLにパッケージ名も含めたこのクラスの完全修飾名を要素名として記述します。<br>
 * ダイアログのOKで閉じたときにSeekBarの値がintとして保存されます。<br>
 *
 */
public class DmSeekBarPreference extends DialogPreference {
    // デフォルト値
    private int mDefaultValue;
    /**
     * Recreated on every onCreateDialogView call, so onDialogClosed reads the bar from the most
     * recent dialog.
     */
    private SeekBar mSeekBar;

    public DmSeekBarPreference(Context context, AttributeSet attrs) {
        this(context, attrs, android.R.attr.dialogPreferenceStyle);
    }

    public DmSeekBarPreference(Context context, AttributeSet attrs,
            int defStyle) {
        super(context, attrs, defStyle);
        // 値をプリファレンスに保存する
        setPersistent(true);
    }

    @Override
    protected View onCreateDialogView() {
        LinearLayout layout = new LinearLayout(getContext());
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setPadding(10, 5, 10, 5);

        // The message view is added only when a dialog message was set, so the layout may hold
        // just the SeekBar.
        CharSequence dialogMessage = getDialogMessage();
        if (dialogMessage != null) {
            TextView tv = new TextView(getContext());
            tv.setText(dialogMessage);
            tv.setGravity(Gravity.CENTER_HORIZONTAL);
            layout.addView(tv, new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.FILL_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT));
        }

        mSeekBar = new SeekBar(getContext());
        // No max is set, so the SeekBar keeps its default range of 0 to 100, and a stored value
        // outside that range is clamped by the bar.
        mSeekBar.setProgress(getValue());
        layout.addView(mSeekBar, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.FILL_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT));

        return layout;
    }

    @Override
    protected void onBindDialogView(View view) {
        super.onBindDialogView(view);
    }

    @Override
    protected Object onGetDefaultValue(TypedArray attrs, int index) {
        // The field lets getValue fall back to the XML default before anything is persisted; 0 is
        // used when the attribute yields no integer.
        mDefaultValue = attrs.getInteger(index, 0);
        return mDefaultValue;
    }

    @Override
    protected void onDialogClosed(boolean positiveResult) {
        if (positiveResult) {
            // Cancel or back leaves the stored value unchanged.
            persistInt(mSeekBar.getProgress());
        }
        super.onDialogClosed(positiveResult);
    }

    private int getValue() {
        // Returns the stored int, or mDefaultValue when nothing is stored under this preference's
        // key.
        return this.getPersistedInt(mDefaultValue);
    }
}
