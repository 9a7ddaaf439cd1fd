/*
 * Drives a forgot-password form inflated from a view stub, which collects an account (email or
 * mobile number), a new password typed twice and a verification code. The send-code button
 * validates the account, asks the account API for a code, then disables itself behind a countdown
 * timer that re-enables it when time runs out. The reset button validates every field in a fixed
 * order and then calls the account API's resetPassword. An optional listener is told after each
 * request is issued. Owners show or hide the form with setVisibility, stop the countdown with
 * cancelTimer and release view references with destoryView.
 */
package com.tencent.gcloud.msdk.api.login.ui;

import android.app.Activity;
import android.os.CountDownTimer;
import android.text.InputType;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.Button;

import com.tencent.gcloud.msdk.api.MSDKPlatform;
import com.tencent.gcloud.msdk.core.R;
import com.tencent.gcloud.msdk.tools.IT;
import com.tencent.gcloud.msdk.tools.MSDKLog;

import org.json.JSONObject;

/**
 * One instance serves as the click handler for both of its buttons, and onClick tells them apart
 * by view id.
 */
public class MSDKLoginUIForgetPasswordLayout implements View.OnClickListener {

    private Activity mActivity;
    /**
     * Countdown length in seconds; the timer multiplies it by 1000, so 60 gives a 60000 ms
     * countdown.
     */
    private int mCountDownTime;

    private ViewStub mForgotPasswordViewStub;
    private ViewGroup mForgetPasswordLayout;
    private MSDKLoginUIClearableEditTextView mEnterMobileEmailEditText;
    private MSDKLoginUIEditTextView mEnterPasswordEditText;
    private MSDKLoginUIEditTextView mEnterPasswordAgainEditText;
    private MSDKLoginUIEditTextView mEnterVerificationCodeEditText;
    private Button mSendVerificationCodeButton;
    private Button mResetPasswordButton;

    private OnClickListener listener;

    /**
     * Inflates the stub at once; a ViewStub can be inflated only once, so each stub backs a single
     * instance of this class.
     */
    public MSDKLoginUIForgetPasswordLayout(Activity activity, ViewStub forgetPasswordViewStub, int countDownTime) {
        this.mActivity = activity;
        this.mCountDownTime = countDownTime;
        this.mForgotPasswordViewStub = forgetPasswordViewStub;
        this.mForgotPasswordViewStub.setLayoutResource(R.layout.layout_msdk_forget_password);
        this.mForgetPasswordLayout = (ViewGroup) this.mForgotPasswordViewStub.inflate();

        this.mEnterMobileEmailEditText = mForgetPasswordLayout.findViewById(R.id.msdk_forget_password_enter_mobile_email);
        this.mEnterPasswordEditText = mForgetPasswordLayout.findViewById(R.id.msdk_forget_password_enter_password);
        // Both the text class and the password variation flag are needed for the field to mask
        // typed characters.
        mEnterPasswordEditText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        this.mEnterPasswordAgainEditText = mForgetPasswordLayout.findViewById(R.id.msdk_forget_password_enter_password_again);
        mEnterPasswordAgainEditText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        this.mEnterVerificationCodeEditText = mForgetPasswordLayout.findViewById(R.id.msdk_forget_password_enter_verfication_code);
        this.mSendVerificationCodeButton = mForgetPasswordLayout.findViewById(R.id.msdk_forget_password_send_verification_code);
        this.mSendVerificationCodeButton.setOnClickListener(this);
        this.mResetPasswordButton = mForgetPasswordLayout.findViewById(R.id.msdk_forget_password_reset_button);
        this.mResetPasswordButton.setOnClickListener(this);
    }

    /**
     * The null check lets this and the other getters return an empty string instead of throwing
     * once destoryView has cleared the fields.
     */
    public String getMobileEmailText() {
        if (mEnterMobileEmailEditText != null) {
            return mEnterMobileEmailEditText.getText().toString();
        } else {
            return "";
        }
    }

    public String getLoginPassword() {
        if (mEnterPasswordEditText != null) {
            return mEnterPasswordEditText.getText().toString();
        } else {
            return "";
        }
    }

    public String getLoginPasswordAgain() {
        if (mEnterPasswordAgainEditText != null) {
            return mEnterPasswordAgainEditText.getText().toString();
        } else {
            return "";
        }
    }

    public String getVerificationCode() {
        if (mEnterVerificationCodeEditText != null) {
            return mEnterVerificationCodeEditText.getText().toString();
        } else {
            return "";
        }
    }

    /**
     * Needs the inflated layout, so it must not be called after destoryView, which sets
     * mForgetPasswordLayout to null.
     */
    public void setVisibility(int visibility) {
        mForgetPasswordLayout.setVisibility(visibility);
    }

    /**
     * Unlike the getters, this has no null checks, so it is only valid while the views are still
     * held.
     */
    public void clearAllEditTextContents() {
        mEnterMobileEmailEditText.setText("");
        mEnterPasswordEditText.setText("");
        mEnterPasswordAgainEditText.setText("");
        mEnterVerificationCodeEditText.setText("");
    }

    /**
     * 点击事件
     */
    @Override
    public void onClick(View v) {
        int vId = v.getId();

        // All four fields are read before branching, so each branch validates one snapshot of what
        // the user typed.
        String mobileEmail = mEnterMobileEmailEditText.getText().toString();
        String loginPassword = mEnterPasswordEditText.getText().toString();
        String loginPasswordAgain = mEnterPasswordAgainEditText.getText().toString();
        String verificationCodeStr = mEnterVerificationCodeEditText.getText().toString();

        // Clicks from any other view id match neither branch and do nothing.
        if (R.id.msdk_forget_password_send_verification_code == vId) {
            // 如果输入的账号为空
            if (IT.isEmpty(mobileEmail)) {
                MSDKLog.d("the input account is empty");
                int checkID = ResourceUtil.getStringId(mActivity, "please_enter_mobile_email");
                String text = mActivity.getResources().getString(checkID);
                MSDKLoginUIToast.getInstance().showToast(mActivity, text);
                return;
            }

            // 判断输入的是邮箱还是手机号
            String provider = "";
            // The email check runs first, so input that would pass both checks is treated as an
            // email.
            if (MSDKLoginUIUtils.isValidEmail(mobileEmail)) {
                provider = "Email";
                MSDKLog.d("the input is valid email: " + mobileEmail);
            } else if (MSDKLoginUIUtils.isValidMobile(mobileEmail)) {
                provider = "SMS";
                MSDKLog.d("the input is valid mobile number: " + mobileEmail);
            } else {
                MSDKLog.d("the email or mobile number is invalid: " + mobileEmail);
                int checkID = ResourceUtil.getStringId(mActivity, "please_enter_valid_email_mobile_number");
                String text = mActivity.getResources().getString(checkID);
                MSDKLoginUIToast.getInstance().showToast(mActivity, text);
                return;
            }

            // 请求验证码
            JSONObject jsonObject = new JSONObject();
            // The empty JSONObject serialises to "{}" as the extra-data argument; the channel
            // argument is 2 for SMS and 1 for email, and the other literals are passed unchanged.
            MSDKPlatform.Account.requestVerifyCode("Passport", mobileEmail, 1, provider.equals("SMS") ? 2 : 1, "en", "", jsonObject.toString());

            // 按钮变为不可点击状态
            mSendVerificationCodeButton.setEnabled(false);

            // 启动倒计时
            mSendVerificationCodeButton.setText(mCountDownTime + "s");
            // For 60 seconds the button first shows "60s", and the first tick, arriving just after
            // start with about 59999 ms left, shows "59s" because the division truncates. The
            // product is computed in int before widening to long.
            timer = new CountDownTimer(mCountDownTime * 1000, 1000L) {
                @Override
                public void onTick(long millisUntilFinished) {
                    // Ticks keep arriving until cancelTimer runs, so the button may already have
                    // been set to null by destoryView.
                    if (mSendVerificationCodeButton != null) {
                        mSendVerificationCodeButton.setText(millisUntilFinished / 1000L + "s");
                    }
                }

                @Override
                public void onFinish() {
                    // When the countdown ends, the button is enabled again and shows the resend
                    // label.
                    if (mSendVerificationCodeButton != null) {
                        mSendVerificationCodeButton.setEnabled(true);
                        mSendVerificationCodeButton.setText(R.string.resend_verification_code);
                    }
                }
            }.start();

            // The code request and the countdown have already started, so a missing listener only
            // skips the notification.
            if (listener == null) {
                MSDKLog.d("Please set MSDKLoginUIMobileEmailLayout.OnClickListener if you want to handle the click event");
                return;
            }

            listener.onSendVerificationCodeButtonClick();
        } else if (R.id.msdk_forget_password_reset_button == vId) {
            // 如果输入的验证码为空
            if (IT.isEmpty(verificationCodeStr)) {
                MSDKLog.d("the verification code is empty");
                int checkID = ResourceUtil.getStringId(mActivity, "please_enter_verification_code");
                String text = mActivity.getResources().getString(checkID);

                MSDKLoginUIToast.getInstance().showToast(mActivity, text);
                return;
            }

            // 尝试将验证码字符串转为整型
            int verificationCode;
            try {
                // Non-digit input, or a value above 2147483647, throws and lands in the catch
                // block below.
                verificationCode = Integer.parseInt(verificationCodeStr);
            } catch (NumberFormatException e) {
                MSDKLog.d("verification code string to int error: " + e.getMessage());
                int checkID = ResourceUtil.getStringId(mActivity, "please_enter_correct_verification_code");
                String text = mActivity.getResources().getString(checkID);
                MSDKLoginUIToast.getInstance().showToast(mActivity, text);
                return;
            }

            // 如果输入的账号为空
            if (IT.isEmpty(mobileEmail)) {
                MSDKLog.d("the input account is empty");
                int checkID = ResourceUtil.getStringId(mActivity, "please_enter_mobile_email");
                String text = mActivity.getResources().getString(checkID);
                MSDKLoginUIToast.getInstance().showToast(mActivity, text);
                return;
            }

            // 判断输入的是邮箱还是手机号
            String provider = "";
            if (MSDKLoginUIUtils.isValidEmail(mobileEmail)) {
                provider = "Email";
                MSDKLog.d("the input is valid email: " + mobileEmail);
            } else if (MSDKLoginUIUtils.isValidMobile(mobileEmail)) {
                provider = "SMS";
                MSDKLog.d("the input is valid mobile number: " + mobileEmail);
            } else {
                MSDKLog.d("the email or mobile number is invalid: " + mobileEmail);
                int checkID = ResourceUtil.getStringId(mActivity, "please_enter_valid_email_mobile_number");
                String text = mActivity.getResources().getString(checkID);
                MSDKLoginUIToast.getInstance().showToast(mActivity, text);
                return;
            }

            // 如果输入的密码为空
            if (IT.isEmpty(loginPassword)) {
                MSDKLog.d("the input password is empty");
                int checkID = ResourceUtil.getStringId(mActivity, "please_enter_login_password");
                String text = mActivity.getResources().getString(checkID);
                MSDKLoginUIToast.getInstance().showToast(mActivity, text);
                return;
            }

            // 如果输入的重复密码为空
            if (IT.isEmpty(loginPasswordAgain)) {
                MSDKLog.d("the input password again is empty");
                int checkID = ResourceUtil.getStringId(mActivity, "please_enter_login_password_again");
                String text = mActivity.getResources().getString(checkID);
                MSDKLoginUIToast.getInstance().showToast(mActivity, text);
                return;
            }

            // 判断输入密码的合理性
            if (loginPassword.length() < 8 || loginPasswordAgain.length() < 8) {
                MSDKLog.d("the input password is too short");
                int checkID = ResourceUtil.getStringId(mActivity, "please_enter_login_password");
                String text = mActivity.getResources().getString(checkID);
                MSDKLoginUIToast.getInstance().showToast(mActivity, text);
                return;
            }

            // 比较两次输入的密码是否一致
            if (!loginPassword.equals(loginPasswordAgain)) {
                int checkID = ResourceUtil.getStringId(mActivity, "two_password_are_different");
                String text = mActivity.getResources().getString(checkID);
                MSDKLoginUIToast.getInstance().showToast(mActivity, text);
                return;
            }

            JSONObject jsonObject = new JSONObject();
            // Only the first password is sent, since the check above guarantees both entries are
            // equal. The channel argument uses the same SMS-to-2, email-to-1 mapping as the code
            // request.
            MSDKPlatform.Account.resetPassword("Passport", mobileEmail, loginPassword, provider.equals("SMS") ? 2 : 1, verificationCode, "en", "", jsonObject.toString());

            if (listener == null) {
                MSDKLog.d("Please set MSDKLoginUIMobileEmailLayout.OnClickListener if you want to handle the click event");
                return;
            }

            listener.onResetPasswordButtonClick();
        }
    }

    public void setListener(OnClickListener listener) {
        this.listener = listener;
    }

    /**
     * Each callback is invoked from onClick after its account API call has been issued, and only
     * if a listener was set through setListener.
     */
    public interface OnClickListener {
        /**
         * 发送验证码按钮事件
         */
        void onSendVerificationCodeButtonClick();

        /**
         * 重置密码按钮事件
         */
        void onResetPasswordButtonClick();
    }

    /**
     * Holds only the most recent countdown. The send button stays disabled while it runs, so a
     * second click cannot normally start another timer.
     */
    private CountDownTimer timer;
    // 销毁
    public void destoryView() {
        MSDKLog.d("MSDKLoginUIForgetPasswordLayout destroyed.");
        mEnterMobileEmailEditText = null;
        mEnterPasswordEditText = null;
        mEnterPasswordAgainEditText = null;
        mEnterVerificationCodeEditText = null;
        if (mSendVerificationCodeButton != null) {
            mSendVerificationCodeButton.setOnClickListener(null);
            mSendVerificationCodeButton = null;
        }
        if (mResetPasswordButton != null) {
            mResetPasswordButton.setOnClickListener(null);
            mResetPasswordButton = null;
        }
        mForgetPasswordLayout = null;

        mForgotPasswordViewStub = null;
    }

    /**
     * Stops any running countdown and at once restores the resend label and enabled state, even if
     * no timer was ever started.
     */
    public void cancelTimer(){
        if (null != timer) {
            timer.cancel();
        }
        if (mSendVerificationCodeButton != null) {
            mSendVerificationCodeButton.setEnabled(true);
            mSendVerificationCodeButton.setText(R.string.resend_verification_code);
        }
    }
}
