/*
 * Lays six text boxes in an equal-width row and stacks an invisible numeric EditText over them.
 * Touches and keys go to that field, and the boxes only mirror its text. After every change the
 * watcher redraws the boxes and then notifies the listener. It uses the length seen before the
 * change to tell a removal from a full code.
 */
package com.tencent.gcloud.msdk.api.login.ui;

import android.content.Context;
import android.graphics.Color;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

/**
 * The verify code input: a row of digit boxes over one hidden field that takes the digits. The
 * listener hears inputComplete when every box is filled and invalidContent when a digit is
 * taken away again.
 */
public class MSDKVerifyCodeView extends RelativeLayout {

    public static final int BOX_COUNT = 6;
    private static final int BOX_COLOR = Color.parseColor("#E6E6E6");
    private static final int BOX_CURRENT_COLOR = Color.parseColor("#BFDDF0");

    public interface InputCompleteListener {
        void inputComplete();

        void invalidContent();
    }

    private final TextView[] mBoxes = new TextView[BOX_COUNT];
    private final EditText mEditText;
    private InputCompleteListener mListener;

    public MSDKVerifyCodeView(Context context, AttributeSet attrs) {
        super(context, attrs);
        LinearLayout row = new LinearLayout(context);
        int margin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 4, getResources().getDisplayMetrics());
        for (int i = 0; i < BOX_COUNT; i++) {
            TextView box = new TextView(context);
            box.setGravity(Gravity.CENTER);
            box.setTextColor(Color.BLACK);
            box.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
            // Width 0 with weight 1 splits the row equally among the boxes. The 4 dp margin on
            // each side was converted to pixels once, above.
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0, LayoutParams.MATCH_PARENT, 1);
            lp.setMargins(margin, 0, margin, 0);
            row.addView(box, lp);
            mBoxes[i] = box;
        }
        addView(row, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

        mEditText = new EditText(context);
        mEditText.setInputType(InputType.TYPE_CLASS_NUMBER);
        // Caps the text at BOX_COUNT, so showDigits never receives more digits than there are
        // boxes.
        mEditText.setFilters(new InputFilter[]{new InputFilter.LengthFilter(BOX_COUNT)});
        // Transparent text, a transparent background and a hidden cursor make the field invisible.
        // It still takes focus and input, and because it is added after the row it lies on top.
        mEditText.setTextColor(Color.TRANSPARENT);
        mEditText.setBackgroundColor(Color.TRANSPARENT);
        mEditText.setCursorVisible(false);
        mEditText.addTextChangedListener(new TextWatcher() {
            private int mBefore;

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                // Records the length before the edit for afterTextChanged. invalidContent fires
                // only when the text was full and is now shorter, for example 6 to 5. Going from 4
                // to 3 notifies nothing.
                mBefore = s.length();
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // The boxes are redrawn before the listener is told, and also when no listener is
                // set.
                showDigits(s);
                if (mListener == null) {
                    return;
                }
                // Any edit that leaves six digits calls inputComplete. A full code edited into
                // another full code therefore reports again.
                if (s.length() == BOX_COUNT) {
                    mListener.inputComplete();
                } else if (mBefore == BOX_COUNT) {
                    mListener.invalidContent();
                }
            }
        });
        addView(mEditText, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        // Paints the initial state: every box empty and the first one marked as current.
        showDigits("");
    }

    private void showDigits(CharSequence digits) {
        for (int i = 0; i < BOX_COUNT; i++) {
            mBoxes[i].setText(i < digits.length() ? String.valueOf(digits.charAt(i)) : "");
            // The box whose index equals the length is the next one to fill. With six digits no
            // index matches, so no box is marked.
            mBoxes[i].setBackgroundColor(i == digits.length() ? BOX_CURRENT_COLOR : BOX_COLOR);
        }
    }

    public void setInputCompleteListener(InputCompleteListener listener) {
        mListener = listener;
    }

    /** The digits typed so far. */
    public String getEditContent() {
        // May hold fewer than six digits; the caller decides whether the code is complete.
        return mEditText.getText().toString();
    }
}
