/*
 * Wraps an edit text and a clear icon in one RelativeLayout that reads its starting text and hint
 * from XML attributes. The view listens to its own edit text for focus and text changes. The icon
 * is shown only while the field has focus and is not empty, and tapping it empties the field.
 * hasFocus, kept by onFocusChange, decides whether text edits may show the icon.
 */
package com.tencent.gcloud.msdk.api.login.ui;

import android.content.Context;
import android.content.res.TypedArray;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.tencent.gcloud.msdk.core.R;

public class MSDKLoginUIClearableEditTextView extends RelativeLayout implements TextWatcher, View.OnClickListener, View.OnFocusChangeListener {

  private MSDKLoginUIEditTextView mEditTextView;
  private ImageView mImageView;
  private boolean hasFocus;

  /**
   * Both shorter constructors chain to the three-argument one, so the inflation and attribute
   * reading happen for every construction path.
   */
  public MSDKLoginUIClearableEditTextView(Context context) {
    this(context, null);
  }

  public MSDKLoginUIClearableEditTextView(Context context, AttributeSet attrs) {
    this(context, attrs, 0);
  }

  public MSDKLoginUIClearableEditTextView(Context context, AttributeSet attrs , int defStyleAttr) {
    super(context, attrs, defStyleAttr);
    LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    // The layout is inflated into this view, which is why initView can find the children with
    // findViewById.
    inflater.inflate(R.layout.msdk_login_ui_clearable_edittext_view, this);

    TypedArray attributes = context.obtainStyledAttributes(attrs, R.styleable.MSDKLoginUIClearableEditTextView);
    initView(attributes);
    // The TypedArray is recycled only after initView has read the text and hint from it.
    attributes.recycle();
  }

  private void initView (TypedArray attributes) {
    mEditTextView = findViewById(R.id.etv_input);
    mImageView = findViewById(R.id.iv_icon);
    String text = attributes.getString(R.styleable.MSDKLoginUIClearableEditTextView_text);
    String hintText = attributes.getString(R.styleable.MSDKLoginUIClearableEditTextView_hint_text);
    mEditTextView.setText(text);
    mEditTextView.setHint(hintText);
    // Preset text shows the icon at once, even before the field gets focus.
    if (mEditTextView.getText().length() > 0) {
      mImageView.setVisibility(VISIBLE);
    }

    mImageView.setOnClickListener(this);
    mEditTextView.setOnKeyListener(new OnKeyListener() {
      @Override
      public boolean onKey(View v, int keyCode, KeyEvent event) {
        // Returning false leaves every key event to the edit text's normal handling.
        return false;
      }
    });
    mEditTextView.setOnFocusChangeListener(this);
    mEditTextView.addTextChangedListener(this);
  }

  @Override
  public void beforeTextChanged(CharSequence s, int start, int count, int after) {

  }

  @Override
  public void onTextChanged(CharSequence s, int start, int before, int count) {
    // Text changes made while unfocused, such as setText from code, never show the icon.
    if (hasFocus) {
      mImageView.setVisibility(mEditTextView.getText().length() > 0 ? VISIBLE : GONE);
    }
  }

  @Override
  public void afterTextChanged(Editable editable) {

  }

  public void setText(String text) {
    mEditTextView.setText(text);
  }

  public String getText() {
    return mEditTextView.getText().toString();
  }

  @Override
  public void onClick(View view) {
    if(view.getId() == R.id.iv_icon) {
      // Setting empty text also fires onTextChanged, which hides the icon when focused. Hiding it
      // here covers the unfocused case too.
      mEditTextView.setText("");
      mImageView.setVisibility(GONE);
    }
  }

  @Override
  public void onFocusChange(View view, boolean focused) {
    hasFocus = focused;
    // When focus returns, the icon comes back only if text is present, and losing focus always
    // hides it.
    if (hasFocus) {
      mImageView.setVisibility(mEditTextView.getText().length() > 0 ? VISIBLE : GONE);
    } else {
      mImageView.setVisibility(GONE);
    }
  }
}
