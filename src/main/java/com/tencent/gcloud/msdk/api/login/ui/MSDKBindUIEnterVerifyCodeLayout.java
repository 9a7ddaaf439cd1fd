/*
 * Builds the verify-code step of an email bind flow inside a ViewStub, showing which address the
 * code went to and turning the typed code into a bind request. The constructor inflates the stub,
 * finds the child views and wires two buttons. Confirm reads the code from MSDKVerifyCodeView,
 * packs it with the email, language and opt-in flag into JSON, and calls MSDKPlatform.Login.bind.
 * Resend asks for a new code and runs a CountDownTimer on the resend label. mEmailAccount and
 * mTimer are shared by those handlers, and destroyView stops the timer and drops all view
 * references.
 */
package com.tencent.gcloud.msdk.api.login.ui;

import android.app.Activity;
import android.os.CountDownTimer;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.tencent.gcloud.msdk.api.MSDKPlatform;
import com.tencent.gcloud.msdk.core.R;
import com.tencent.gcloud.msdk.tools.IT;
import com.tencent.gcloud.msdk.tools.MSDKLog;

import org.json.JSONObject;

public class MSDKBindUIEnterVerifyCodeLayout {

  private Activity mActivity;
  private int mCountDownTime;
  private boolean isInputCompleted = false;
  private String mEmailAccount = null;
  private String mEnteredVerifyCode = "";

  private ViewStub mEnterVerifyCodeViewStub;
  private ViewGroup mEnterVerifyCodeLayout;
  private CheckBox mReceiveEmailCheckbox;
  private TextView mVerifyCodeSentTextView, mVerifyCodeNoticeTextView;
  private RelativeLayout mBindEnterVerifyCodeHomeLayout;
  private ViewGroup mReceiveEmailCheckBoxGroup;
  private MSDKVerifyCodeView mVerifyCodeView;
  private Button mConfirmButton;
  private TextView mResendTextView;

  private CountDownTimer mTimer;

  /**
   * Set through setListener; it is told only after a bind request has actually been sent.
   */
  private OnClickListener listener;

  public interface OnClickListener {
    void onConfirmButtonClick();
  }

  /**
   * ViewStub.inflate may run only once per stub, so each stub can back just one instance of this
   * class.
   */
  public MSDKBindUIEnterVerifyCodeLayout(Activity activity, ViewStub viewStub,  final int countDownTime, final String emailAccount) {
    mActivity = activity;
    mCountDownTime = countDownTime;
    mEmailAccount = emailAccount;

    mEnterVerifyCodeViewStub = viewStub;
    mEnterVerifyCodeViewStub.setLayoutResource(R.layout.layout_msdk_bind_ui_enter_verifycode);
    mEnterVerifyCodeLayout = (ViewGroup)mEnterVerifyCodeViewStub.inflate();

    mReceiveEmailCheckbox = mEnterVerifyCodeLayout.findViewById(R.id.msdk_bind_ui_receive_email_notice_checkbox);
    mVerifyCodeSentTextView = mEnterVerifyCodeLayout.findViewById(R.id.msdk_bind_verification_sent_notification);
    mVerifyCodeNoticeTextView = mEnterVerifyCodeLayout.findViewById(R.id.msdk_bind_verify_code_notice);
    mBindEnterVerifyCodeHomeLayout = mEnterVerifyCodeLayout.findViewById(R.id.msdk_bind_enter_verify_code_home_layout);
    mReceiveEmailCheckBoxGroup = mEnterVerifyCodeLayout.findViewById(R.id.msdk_bind_receive_email_check_group);

    // Must come after mVerifyCodeSentTextView is found, because setEmailAccount writes into it.
    setEmailAccount(emailAccount);

    //Set validate view
    mVerifyCodeView = mEnterVerifyCodeLayout.findViewById(R.id.msdk_bind_verify_code_layout);
    mVerifyCodeView.setInputCompleteListener(new MSDKVerifyCodeView.InputCompleteListener() {
      @Override
      public void inputComplete() {
      }

      @Override
      public void invalidContent() {
      }
    });

    mConfirmButton = mEnterVerifyCodeLayout.findViewById(R.id.msdk_bind_ui_email_confirm_button);
    mConfirmButton.setOnClickListener(new View.OnClickListener() {
      public void onClick(View view) {
        //start bind action;
        JSONObject jsonObject = new JSONObject();
        try {
          jsonObject.put(MSDKLoginUIConst.MSDK_LOGIN_UI_TYPE, "loginWithCode");
          // The code is read at click time, so whatever is typed when Confirm is pressed is what
          // gets sent.
          mEnteredVerifyCode = mVerifyCodeView.getEditContent();
          // An empty entry only logs and returns, so no bind is attempted and the listener is not
          // called.
          if(mEnteredVerifyCode == null || mEnteredVerifyCode.isEmpty()) {
            MSDKLog.d("#### test - please input verifycode");
            return;
          }
          // The configured length defaults to 6. Only a smaller value trims the entry, e.g. a
          // config of 4 turns "123456" into "1234".
          int verifyCodeLength = IT.getConfig(MSDKBindUI.MSDK_BIND_UI_VERIFY_CODE_LENGTH, 6);
          if (verifyCodeLength < 6){
            mEnteredVerifyCode = mEnteredVerifyCode.substring(0, verifyCodeLength);
          }
          // The code is sent as an int. A non-numeric entry makes parseInt throw, which the catch
          // below logs before returning without binding.
          jsonObject.put(MSDKLoginUIConst.MSDK_LOGIN_UI_VERIFYCODE , Integer.parseInt(mEnteredVerifyCode));
          jsonObject.put(MSDKLoginUIConst.MSDK_LOGIN_UI_ACCOUNT, mEmailAccount);
          jsonObject.put(MSDKLoginUIConst.MSDK_LOGIN_UI_ACCOUNT_TYPE, 1);
          String langType = IT.getConfig(MSDKBindUI.MSDK_BIND_UI_LANG_TYPE_PARAM, "en_US");
          jsonObject.put(MSDKLoginUIConst.MSDK_LOGIN_UI_LANGUAGE_TYPE, langType);
          // The opt-in checkbox becomes 1 when checked and 0 when not.
          if(mReceiveEmailCheckbox.isChecked()) {
            jsonObject.put(MSDKLoginUIConst.MSDK_LOGIN_UI_IS_RECEIVE_EMAIL, 1);
          } else {
            jsonObject.put(MSDKLoginUIConst.MSDK_LOGIN_UI_IS_RECEIVE_EMAIL, 0);
          }
        } catch (Exception e) {
          MSDKLog.e("parse json error: " + e.getMessage());
          return;
        }
        // This is reached only when the whole JSON was built without an exception.
        MSDKPlatform.Login.bind("Passport", "", "", jsonObject.toString());
        if (listener != null) {
          listener.onConfirmButtonClick();
        }
      }
    });

    mResendTextView = mEnterVerifyCodeLayout.findViewById(R.id.msdk_bind_resend);
    mResendTextView.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        MSDKLog.d("resend verify code button clicked");
        // 重新请求验证码
        String langType = IT.getConfig(MSDKBindUI.MSDK_BIND_UI_LANG_TYPE_PARAM, "en_US");
        // Each click sends a new code request before the countdown starts.
        MSDKPlatform.Account.requestVerifyCode("Passport", mEmailAccount, 2, 1, langType, "", "");
        //倒计时
        if (mResendTextView != null) {
          // Any running timer is cancelled first, so repeated clicks never leave two timers
          // writing to the same label.
          cancelTimer();
          // The seconds are turned into milliseconds with a 1 s tick, e.g. 60 gives 60000 ms. The
          // label then shows the whole seconds left until onFinish restores the resend text.
          mTimer = new CountDownTimer(mCountDownTime * 1000, 1000) {
            @Override
            public void onTick(long millisUntilFinished) {
              // These null checks keep callbacks from touching the label once destroyView has
              // cleared it.
              if (mResendTextView != null) {
                mResendTextView.setText("" + (millisUntilFinished / 1000));
              }
            }

            @Override
            public void onFinish() {
              if (mResendTextView != null) {
                mResendTextView.setText(R.string.msdk_bind_resend);
              }
            }
          }.start();
        }
      }
    });
  }

  /**
   * The email that Confirm binds and Resend asks a code for, shown in the "sent to" notice.
   */
  public void setEmailAccount(String emailAccount) {
    mEmailAccount = emailAccount;
    // The notice template is filled with the email, then the email's first position in that text
    // is found so that only it is coloured.
    String bindNotice = String.format(mActivity.getResources().getString(R.string.msdk_bind_verification_sent_notification), mEmailAccount);
    int color = mActivity.getResources().getColor(R.color.msdk_clickable_text_color_2d98d3);
    int start = bindNotice.indexOf(String.valueOf(mEmailAccount));
    ForegroundColorSpan span = new ForegroundColorSpan(color);
    SpannableStringBuilder builder = new SpannableStringBuilder(bindNotice);
    // The span covers exactly the email's characters, from start to start plus its length.
    builder.setSpan(span, start, start + mEmailAccount.length(), Spanned.SPAN_EXCLUSIVE_INCLUSIVE);

    mVerifyCodeSentTextView.setText(builder);
  }

  public void setVisibility(int visible) {
    mEnterVerifyCodeLayout.setVisibility(visible);
  }

  /**
   * Resets mTimer to null so that later calls, and the next Resend click, see that no timer is
   * running.
   */
  private void cancelTimer(){
    if (mTimer != null) {
      mTimer.cancel();
      mTimer = null;
    }
  }

  public void showVerifyCodeNotice(int visible){
    if(mVerifyCodeNoticeTextView != null) {
      mVerifyCodeNoticeTextView.setVisibility(visible);
    }
  }

  public void setVerifyCodeNoticeText(String notice){
    if(mVerifyCodeNoticeTextView != null) {
      mVerifyCodeNoticeTextView.setText(notice);
    }
  }

  public void showEnterVerifyCodeHome(int visible) {
    if (mBindEnterVerifyCodeHomeLayout != null) {
      mBindEnterVerifyCodeHomeLayout.setVisibility(visible);
    }
  }

  /**
   * The timer is cancelled before the views are dropped. setEmailAccount and setVisibility use
   * their fields without null checks, so they must not be called after this.
   */
  public void destroyView () {
    cancelTimer();
    mEmailAccount = null;
    mActivity = null;
    mEnterVerifyCodeViewStub = null;
    mEnterVerifyCodeLayout = null;
    mReceiveEmailCheckbox = null;
    mReceiveEmailCheckBoxGroup = null;
    mConfirmButton = null;
    mResendTextView = null;
    mVerifyCodeView = null;
    mBindEnterVerifyCodeHomeLayout = null;
    mVerifyCodeNoticeTextView = null;
  }

  public void setListener(OnClickListener clickListener) {
    this.listener = clickListener;
  }

  public void setReceiveEmailGroupVisible(int visible){
    if(mReceiveEmailCheckBoxGroup != null){
      mReceiveEmailCheckBoxGroup.setVisibility(visible);
    }
  }


}
