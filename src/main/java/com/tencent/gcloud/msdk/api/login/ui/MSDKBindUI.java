/*
 * Runs an email-binding screen on the current activity, shown either as a view added to the
 * content frame or as a full-screen dialog, depending on the isUE4Engine flag from the login
 * params. openBindUI reads configuration and calls initBindUIView, which inflates the layout and
 * wires the email field, the terms checkbox and the buttons. Next asks MSDKPlatform.Account for
 * the email's register status. Results come back through checkHandleAccountRetInBindUI and
 * checkHandleInBindUI, which move the screen between the email page, the verify-code page and the
 * success page. isBindUIOpen gates both handlers, and destroyBindUIView tears the views down and
 * clears their references, so a later open inflates a new layout.
 */
package com.tencent.gcloud.msdk.api.login.ui;

import android.app.Activity;
import android.content.Context;
import android.graphics.Typeface;
import android.os.CountDownTimer;
import android.text.Editable;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextPaint;
import android.text.TextWatcher;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.UnderlineSpan;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.tencent.gcloud.msdk.api.MSDKPlatform;
import com.tencent.gcloud.msdk.api.account.MSDKAccountRet;
import com.tencent.gcloud.msdk.api.login.MSDKLoginParams;
import com.tencent.gcloud.msdk.api.login.MSDKLoginRet;
import com.tencent.gcloud.msdk.core.R;
import com.tencent.gcloud.msdk.tools.IT;
import com.tencent.gcloud.msdk.tools.MSDKLog;

/**
 * Keeps every view reference in instance fields between openBindUI and destroyBindUIView, and acts
 * as the listener for the verify-code layout.
 */
public class MSDKBindUI implements MSDKBindUIEnterVerifyCodeLayout.OnClickListener {

    /**
     * Config key for the language passed to getRegisterStatus and requestVerifyCode; when it is
     * not configured, "en_US" is used.
     */
    public static String MSDK_BIND_UI_LANG_TYPE_PARAM = "MSDK_BIND_UI_LANG_TYPE_PARAM";
    public static String MSDK_BIND_UI_VERIFY_CODE_LENGTH = "MSDK_BIND_UI_VERIFY_CODE_LENGTH";
    /**
     * Key read from loginParams.extraJson to choose between the dialog path and the content-view
     * path in both init and destroy.
     */
    public static final String MSDK_BIND_UI_IS_UE4_ENGINE = "isUE4Engine";
    /**
     * When this value or the privacy URL is empty or "NONE", the terms and policy checkbox group
     * is hidden.
     */
    public static String MSDK_BIND_UI_TERMS_OF_SERVICES_URL = "MSDK_BIND_UI_TERMS_OF_SERVICES_URL";
    public static String MSDK_BIND_UI_PRIVACY_POLICY_URL = "MSDK_BIND_UI_PRIVACY_POLICY_URL";

    private Activity mActivity;

    private RelativeLayout mCloseButton;
    private Button mNextButton;

    private EditText mEmailEditText;
    private TextView mNoticeTextView;

    private ViewGroup mParentLayout;
    private ViewGroup mBindUIContainerLayout;
    private MSDKBindUIDialog mBindUIContainerDialog;
    private ViewGroup mBindUIEnterEmailLayout;
    private ViewGroup mTermsPolicyCheckGroup;
    private MSDKBindUIEnterVerifyCodeLayout mBindUIEnterVerifyCodeLayout;
    private RelativeLayout mBackButton;
    private ViewGroup mBindUISuccessLayout;

    /**
     * Set true in initBindUIView and false on close and in destroyBindUIView; while false, both
     * check methods return false without touching any view.
     */
    private boolean isBindUIOpen = false;
    /**
     * Overwritten on every openBindUI, so the true default only matters if init runs without an
     * open.
     */
    private boolean isUE4Engine = true;
    /**
     * Set only on the content-view path, so that destroyBindUIView can remove exactly this view
     * from the parent.
     */
    private ViewGroup mCurrentView;
    private String mEmailAccount;
    /**
     * Sequence id from openBindUI, sent back with the close result so the caller can match it.
     */
    private String mSeqId;
    private TextView mTermsAndPolicyTextView;
    private CheckBox mPolicyCheckBox;
    /**
     * Taken from the last successful register-status result; it decides whether the verify-code
     * page shows its receive-email group.
     */
    private boolean mIsAlreadyReceiveEmail;

    private String termsUrl = "";
    private String privacyUrl = "";
    /**
     * When true, Next needs both a non-empty email and a checked box; when false, only a non-empty
     * email.
     */
    private boolean shouldShowCheckboxGroup;

    /**
     * Reads the engine flag and the URLs before building the views, because initBindUIView
     * branches on isUE4Engine and shouldShowCheckboxGroup.
     */
    public void openBindUI(String seq, MSDKLoginParams loginParams) {
        MSDKLog.d("openBindUI invoked");
        mSeqId = seq;

        isUE4Engine = IT.getJsonBoolean(loginParams.extraJson, MSDK_BIND_UI_IS_UE4_ENGINE);

        termsUrl = IT.getConfig(MSDK_BIND_UI_TERMS_OF_SERVICES_URL, "");
        privacyUrl = IT.getConfig(MSDK_BIND_UI_PRIVACY_POLICY_URL, "");

        // Both URLs must be usable for the group to show; for example, a set terms URL with
        // privacyUrl "NONE" still gives false, so the group is hidden.
        shouldShowCheckboxGroup = true;
        if ("NONE".equals(termsUrl) || "".equals(termsUrl)){
            shouldShowCheckboxGroup = false;
        }
        if ("NONE".equals(privacyUrl) || "".equals(privacyUrl)){
            shouldShowCheckboxGroup = false;
        }

        initBindUIView();

    }

    /**
     * Builds the screen on the activity from MSDKPlatform.getActivityCur and attaches listeners
     * that share the fields above. The container is inflated only when mBindUIContainerLayout is
     * null, which holds after destroyBindUIView clears it.
     */
    private void initBindUIView() {
        MSDKLog.d("initLoginUIView invoked");
        setActivity(MSDKPlatform.getActivityCur());

        isBindUIOpen = true;

        LayoutInflater inflater = null;

        // Content-view path: the inflater comes from the activity and the parent is the window's
        // content frame, looked up once and cached until destroy.
        if (isUE4Engine == false) {
            MSDKLog.d("initBindUIView - Unity implementation");
            inflater = LayoutInflater.from(mActivity);
            if (null == mParentLayout) {
                mParentLayout = mActivity.getWindow().getDecorView().findViewById(android.R.id.content);
            }
        } else {
            MSDKLog.d("initBindUIView - UE4 implementation");
            inflater = (LayoutInflater) mActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        if (mBindUIContainerLayout == null) {
            // Inflated with no parent; each path below attaches it itself, to the content frame or
            // to the dialog.
            mBindUIContainerLayout = (ViewGroup) inflater.inflate(R.layout.msdk_bind_ui_container, null, false);
        }

        if (isUE4Engine == false) {
            MSDKLog.d("initBindUIView - Unity implementation");
            // Remembered so destroyBindUIView removes this same view from mParentLayout.
            mCurrentView = mBindUIContainerLayout;
            mParentLayout.addView(mCurrentView);
            mBindUIContainerLayout.setVisibility(View.VISIBLE);
        } else {
            MSDKLog.d("initBindUIView - UE4 implementation");
            // Dialog path: not cancelable, so the back key cannot dismiss it. The close button is
            // the user's way out, and it reports a result. The dim amount is set after show to
            // keep the game visible behind it.
            mBindUIContainerDialog = new MSDKBindUIDialog(mActivity, R.style.DialogTransparentFullScreen);
            mBindUIContainerDialog.setCancelable(false);
            mBindUIContainerDialog.setContentView(mBindUIContainerLayout);
            mBindUIContainerDialog.show();
            mBindUIContainerDialog.getWindow().setDimAmount(0.0f);
        }

        mEmailEditText = mBindUIContainerLayout.findViewById(R.id.msdk_bind_email_input_edittext);
        // Switches the email field between the italic hint style when empty and normal text at a
        // fixed pixel size, then recomputes whether Next is enabled.
        mEmailEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                if (mEmailEditText != null) {
                    String emailAccount = mEmailEditText.getText().toString();
                    if (emailAccount != null && emailAccount.isEmpty() == false) {
                        mEmailEditText.setTypeface(null, Typeface.NORMAL);
                        mEmailEditText.setTextSize(TypedValue.COMPLEX_UNIT_PX , mActivity.getResources().getDimension(R.dimen.msdk_bind_ui_text_size_17_5));
                    } else {
                        //小tips文字设置为斜体
                        mEmailEditText.setTypeface(null, Typeface.ITALIC);
                    }
                }

                // Must match the rule in the checkbox listener. mPolicyCheckBox is assigned only
                // when the group is shown, so this branch is the only place it is read.
                if (shouldShowCheckboxGroup){
                    if (mEmailEditText.getText().length() > 0 && mPolicyCheckBox.isChecked()) {
                        mNextButton.setEnabled(true);
                    } else {
                        mNextButton.setEnabled(false);
                    }
                } else {
                    if (mEmailEditText.getText().length() > 0) {
                        mNextButton.setEnabled(true);
                    } else {
                        mNextButton.setEnabled(false);
                    }
                }
            }
        });

        mNoticeTextView = mBindUIContainerLayout.findViewById(R.id.msdk_bind_email_notice_textview);



        mBindUIEnterEmailLayout = mBindUIContainerLayout.findViewById(R.id.layout_msdk_bind_ui_enter_email);
        mBindUISuccessLayout = mBindUIContainerLayout.findViewById(R.id.msdk_bindui_success_layout);

        // Looked up in both cases, because the else branch below needs it to hide the group.
        mTermsPolicyCheckGroup = mBindUIContainerLayout.findViewById(R.id.msdk_bind_email_check_group);
        if (shouldShowCheckboxGroup) {
            mTermsAndPolicyTextView = mBindUIContainerLayout.findViewById(R.id.msdk_bind_ui_terms_and_policy_text);
            String bindTermsText = mActivity.getResources().getString(R.string.msdk_bind_and);

            String terms = mActivity.getResources().getString(R.string.msdk_bind_terms_of_service);
            String policy = mActivity.getResources().getString(R.string.msdk_bind_privacy_policy);

            // The msdk_bind_and string must take the two names as format arguments so both appear
            // in text; indexOf finds the first occurrence of each, and the spans below cover
            // exactly those ranges.
            String text = String.format(bindTermsText, terms, policy);
            final int highlightColorValue = mActivity.getResources().getColor(R.color.msdk_clickable_text_color_2d98d3);

            int termsIndex = text.indexOf(terms);
            int policyIndex = text.indexOf(policy);
            SpannableStringBuilder spanText = new SpannableStringBuilder(text);

            // Tapping the terms phrase opens termsUrl through the MSDK web view.
            ClickableSpan termsClickSpan = new ClickableSpan() {
                @Override
                public void onClick(View widget) {
                    MSDKLog.d("## terms is clicked");
                    MSDKPlatform.WebView.openUrl(termsUrl, 1, false, true, "", false);
                }
            };

            ClickableSpan policyClickSpan = new ClickableSpan() {
                @Override
                public void onClick(View widget) {
                    MSDKLog.d("## policy is clicked");
                    // privacyUrl is non-empty whenever this span exists, because the group is
                    // built only when both URLs are set.
                    if (!privacyUrl.isEmpty()) {
                        MSDKPlatform.WebView.openUrl(privacyUrl, 1, false, true, "", false);
                    }
                }
            };

            spanText.setSpan(termsClickSpan, termsIndex, termsIndex + terms.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            spanText.setSpan(policyClickSpan, policyIndex, policyIndex + policy.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

            // The override replaces the base drawing, so the linked phrases are painted in the
            // highlight color taken above.
            UnderlineSpan termsUnderlineSpan = new UnderlineSpan() {
                @Override
                public void updateDrawState(TextPaint ds) {
                    ds.setColor(highlightColorValue);
                }
            };
            UnderlineSpan policyUnderlineSpan = new UnderlineSpan() {
                @Override
                public void updateDrawState(TextPaint ds) {
                    ds.setColor(highlightColorValue);
                }
            };
            spanText.setSpan(termsUnderlineSpan, termsIndex, termsIndex + terms.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            spanText.setSpan(policyUnderlineSpan, policyIndex, policyIndex + policy.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

            mTermsAndPolicyTextView.setText(spanText);
            // Without LinkMovementMethod the TextView would not pass taps to the ClickableSpans.
            mTermsAndPolicyTextView.setMovementMethod(LinkMovementMethod.getInstance());

            mPolicyCheckBox = mBindUIContainerLayout.findViewById(R.id.msdk_bind_ui_send_email_notice_checkbox);
            // Uses the new checked state directly with the current email length, giving the same
            // rule as the text watcher.
            mPolicyCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    if (mEmailEditText.getText().length() > 0 && isChecked) {
                        mNextButton.setEnabled(true);
                    } else {
                        mNextButton.setEnabled(false);
                    }
                }
            });

        } else {
            MSDKLog.d("MSDK_BIND_UI_TERMS_OF_SERVICES_URL and MSDK_BIND_UI_PRIVACY_POLICY_URL not config, will not show terms and privacy");
            // INVISIBLE keeps the group's space in the layout, so the rest of the page does not
            // shift.
            mTermsPolicyCheckGroup.setVisibility(View.INVISIBLE);
        }

        mBackButton = mBindUIContainerLayout.findViewById(R.id.msdk_bind_ui_back);
        // Returns from the verify-code page to the email page. mBindUIEnterVerifyCodeLayout exists
        // only after a successful verify-code send, and that same step is what makes this button
        // visible.
        mBackButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //点击设置邮箱返回
                mBindUIEnterVerifyCodeLayout.setVisibility(View.INVISIBLE);
                mBindUIEnterEmailLayout.setVisibility(View.VISIBLE);
                mBackButton.setVisibility(View.INVISIBLE);
            }
        });

        mCloseButton = mBindUIContainerLayout.findViewById(R.id.msdk_bind_ui_close);
        // Reports a close result (method 127, codes 2 and 2) through plugin callback 101 with
        // mSeqId, then tears the screen down.
        mCloseButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MSDKLog.d("MSDKLoginUI - close button clicked");
                //通知游戏绑定界面被用户关闭，方法ID为127
                MSDKLoginRet loginRet = new MSDKLoginRet(
                        127,
                        2,
                        2,
                        "the bind ui is closed by user.");
                IT.onPluginRetCallback(101, loginRet, mSeqId);

                mBindUIContainerLayout.setVisibility(View.GONE);
                // Cleared here as well as in destroyBindUIView, so results arriving after close
                // are ignored.
                isBindUIOpen = false;
                destroyBindUIView();
            }
        });

        mNextButton = mBindUIContainerLayout.findViewById(R.id.msdk_bind_ui_email_next_button);
        // Checks the email format locally first. A valid address starts the server register-status
        // check, whose answer is handled in the 1315 branch of checkHandleAccountRetInBindUI. An
        // invalid one shows the invalid-email notice without any server call.
        mNextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                //points for clicked Email next button.
                if (MSDKLoginUIUtils.isValidEmail(mEmailEditText.getText().toString())) {
                    String lang = IT.getConfig(MSDK_BIND_UI_LANG_TYPE_PARAM, "en_US");
                    MSDKPlatform.Account.getRegisterStatus("Passport", mEmailEditText.getText().toString(),
                            1, lang, "", "");
                } else {
                    // The notice may still hold a server message from an earlier account result.
                    mNoticeTextView.setText(R.string.msdk_bind_invalid_email);
                    mNoticeTextView.setVisibility(View.VISIBLE);
                }

            }
        });
    }

    //set activity
    public void setActivity(Activity activity) {
        // Replaced on every init with the current activity, so resources and system services come
        // from the activity the screen is on.
        mActivity = activity;
    }

    /**
     * Returns whether the bind UI consumed the login result. It returns false when closed, true
     * for any method other than 113, true for a failed bind and false for a successful one. On
     * success, teardown is only scheduled and the caller can still handle the result.
     */
    public boolean checkHandleInBindUI(MSDKLoginRet loginRet, String fanName) {
        MSDKLog.d("[ " + fanName + " ] checkHandleInBindUI invoked, loginRet: " + loginRet);
        if (isBindUIOpen == false) {
            MSDKLog.d("[ " + fanName + " ] bind ui is not opened, no need to hanle in ui");
            return false;
        }

        // 113: bind
        if (loginRet.methodNameID == 113) {
            // On success the back and close buttons are hidden so the user cannot leave during the
            // success page, and the verify-code page's home section is hidden.
            if (loginRet.retCode == 0) {
                if (mBackButton != null) {
                    mBackButton.setVisibility(View.GONE);
                }
                if (mCloseButton != null) {
                    mCloseButton.setVisibility(View.GONE);
                }
                if (mBindUISuccessLayout != null) {
                    mBindUISuccessLayout.setVisibility(View.VISIBLE);
                }
                if (mBindUIEnterVerifyCodeLayout != null) {
                    mBindUIEnterVerifyCodeLayout.showEnterVerifyCodeHome(View.INVISIBLE);
                }
                // A 3000 ms timer with 1000 ms ticks that do nothing. Only onFinish matters: the
                // success page stays up for three seconds before destroyBindUIView runs.
                new CountDownTimer(3 * 1000, 1000) {
                    @Override
                    public void onTick(long millisUntilFinished) {

                    }

                    @Override
                    public void onFinish() {
                        destroyBindUIView();
                    }
                }.start();
            } else {
                MSDKLog.d("bind failed with msg " + loginRet.thirdCode + ", " + loginRet.thirdMsg);
                // 2114: wrong verify code
                if (loginRet.thirdCode == 2114){
                    String noticeText = mActivity.getResources().getString(R.string.msdk_bind_enter_valid_verification_code);
                    mBindUIEnterVerifyCodeLayout.setVerifyCodeNoticeText(noticeText);
                    mBindUIEnterVerifyCodeLayout.showVerifyCodeNotice(View.VISIBLE);
                } else{
                    mBindUIEnterVerifyCodeLayout.setVerifyCodeNoticeText(loginRet.retMsg);
                    mBindUIEnterVerifyCodeLayout.showVerifyCodeNotice(View.VISIBLE);
                }

                return true;
            }

            return false;
        }

        return true;
    }

    /**
     * Returns false only while the UI is closed; when it is open, every account result, including
     * unknown method ids, is treated as consumed.
     */
    public boolean checkHandleAccountRetInBindUI(MSDKAccountRet accountRet, String fanName) {
        MSDKLog.d("[ " + fanName + " ] checkHandleAccountRetInBindUI invoked, accountRet: " + accountRet);
        if (isBindUIOpen == false) {
            MSDKLog.d("[ " + fanName + " ] bind ui is not opened, no need to hanle in ui");
            return false;
        }

        // 1315: get register status, 1311: request verify code
        if (accountRet.methodNameID == 1315) {
            if (accountRet.retCode == 0) {
                // Only the value 1 counts as already receiving email; any other value is treated
                // as not.
                if (accountRet.isReceiveEmail == 1){
                    mIsAlreadyReceiveEmail = true;
                }else{
                    mIsAlreadyReceiveEmail = false;
                }
                // isRegister 1 stops the flow with an account-exists notice. Any other value
                // requests a verify code for the email currently in the field, and that result
                // comes back as 1311.
                if (accountRet.isRegister == 1) {
                    MSDKLog.d("account exists and registered");
                    String noticeText = mActivity.getResources().getString(R.string.msdk_bind_account_exists);
                    mNoticeTextView.setText(noticeText);
                    mNoticeTextView.setVisibility(View.VISIBLE);
                } else {
                    MSDKLog.d("account not exists, continue send verify code");
                    String lang = IT.getConfig(MSDK_BIND_UI_LANG_TYPE_PARAM, "en_US");
                    MSDKPlatform.Account.requestVerifyCode("Passport", mEmailEditText.getText().toString(), 2, 1, lang, "", "");
                }
            } else {
                MSDKLog.d("check register status error: " + accountRet.retCode + " message: " + accountRet.retMsg);
                mNoticeTextView.setText(accountRet.retMsg);
                mNoticeTextView.setVisibility(View.VISIBLE);
            }
            return true;
        } else if (accountRet.methodNameID == 1311) {
            // Verify-code send result. A success hides the email page, shows back, and shows the
            // verify-code page for the address just used.
            if (accountRet.retCode == 0) {
                MSDKLog.d("[ " + fanName + " ] send verify code success, go to enter verify code page");
                if (mBackButton != null) {
                    mBackButton.setVisibility(View.VISIBLE);
                }
                if (mBindUIEnterEmailLayout != null) {
                    mBindUIEnterEmailLayout.setVisibility(View.INVISIBLE);
                }

                // The stub is inflated only once per open. Later successful sends reuse this
                // layout and hand it the email the code was sent to, until destroyBindUIView
                // clears it.
                mEmailAccount = mEmailEditText.getText().toString();
                // Built from the ViewStub with a 60 on the first success after each open. Later
                // successes reuse it and only update the email, for example after the user goes
                // back and resends to a different address.
                if (mBindUIEnterVerifyCodeLayout == null) {
                    ViewStub enterVerifyCodeStub = mBindUIContainerLayout.findViewById(R.id.layout_msdk_bind_ui_enter_verify_code);
                    mBindUIEnterVerifyCodeLayout = new MSDKBindUIEnterVerifyCodeLayout(mActivity,
                            enterVerifyCodeStub, 60, mEmailAccount);
                } else {
                    mBindUIEnterVerifyCodeLayout.setEmailAccount(mEmailAccount);
                }

                mBindUIEnterVerifyCodeLayout.setVisibility(View.VISIBLE);
                // Reads the flag stored by the preceding 1315 result, so the receive-email group
                // is hidden when that account already receives email.
                if (mIsAlreadyReceiveEmail == true){
                    mBindUIEnterVerifyCodeLayout.setReceiveEmailGroupVisible(View.INVISIBLE);
                }else{
                    mBindUIEnterVerifyCodeLayout.setReceiveEmailGroupVisible(View.VISIBLE);
                }
                // Set on every success, so the listener is attached whether the layout was just
                // created or reused.
                mBindUIEnterVerifyCodeLayout.setListener(this);
            } else {
                mNoticeTextView.setText(accountRet.retMsg);
                mNoticeTextView.setVisibility(View.VISIBLE);
            }
            return true;
        }else{
            // Unrecognized account method ids are still reported as handled while the UI is open.
            return true;
        }
    }

    /**
     * Hides the soft keyboard first, then removes the view or dismisses the dialog depending on
     * the engine flag, and clears view references. Called from close and from the success timer.
     */
    private void destroyBindUIView() {
        if (mActivity != null) {
            InputMethodManager imm = (InputMethodManager) mActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
            if (imm != null) {
                imm.hideSoftInputFromWindow(mActivity.getWindow().getDecorView().getWindowToken(), 0);
            }
        }

        if (isUE4Engine == false) {
            MSDKLog.d("destroyBindUIView - Unity implementation");
            if (mParentLayout != null) {
                // Detaches the container from the content frame, then empties it; mParentLayout is
                // null only when this path never ran init.
                mParentLayout.removeView(mCurrentView);
            }
            if (mCurrentView != null) {
                mCurrentView.removeAllViews();
            }
        } else {
            MSDKLog.d("destroyBindUIView - UE4 implementation");
            if (mBindUIContainerDialog != null) {
                mBindUIContainerDialog.dismiss();
            }
        }
        if (isUE4Engine == false) {
            MSDKLog.d("destroyBindUIView - Unity implementation");
            mCurrentView = null;
            mParentLayout = null;
        } else {
            MSDKLog.d("destroyBindUIView - UE4 implementation");
            mBindUIContainerDialog = null;
        }
        // The verify-code layout gets its own destroyView before the reference is dropped, so its
        // resources are released and the next open builds a fresh one.
        if (mBindUIEnterVerifyCodeLayout != null) {
            mBindUIEnterVerifyCodeLayout.destroyView();
        }
        mCloseButton = null;
        mBindUIContainerLayout = null;
        mNextButton = null;
        mEmailEditText = null;
        mNoticeTextView = null;
        mBindUIEnterVerifyCodeLayout = null;
        mBindUISuccessLayout = null;
        // After this, both check methods return false until openBindUI runs again.
        isBindUIOpen = false;
    }

    /**
     * Confirm clicks from the verify-code layout are received here, but this class takes no action
     * on them.
     */
    @Override
    public void onConfirmButtonClick() {

    }
}
