/*
 * Robolectric tests of two login UI pieces. MSDKLoginUIForgetPasswordLayout is inflated from a
 * ViewStub into a bare FrameLayout, filled through its real fields and clicked. Each click's
 * outcome is read from the toast it shows, the MSDKLog lines for the calls it makes and the counts
 * kept by the test listener. MSDKLoginUIClearableEditTextView is built from an attribute set and
 * checked for its preset text, hint and clear icon as focus and text change.
 */
package com.tencent.gcloud.msdk.api.login.ui;

import android.app.Activity;
import android.view.View;
import android.view.ViewStub;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.tencent.gcloud.msdk.api.MSDKPlatform;
import com.tencent.gcloud.msdk.core.R;
import com.tencent.gcloud.msdk.tools.MSDKLog;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The forgot-password panel and the clearable text field. */
@RunWith(RobolectricTestRunner.class)
public class MSDKLoginUITest {
    private Activity game;
    private FrameLayout screen;
    private MSDKLoginUIForgetPasswordLayout panel;
    /**
     * Counts of send and reset clicks passed on to the listener; they rise only when the input
     * passed every check.
     */
    private int sends;
    private int resets;

    @Before
    public void open() {
        game = Robolectric.buildActivity(Activity.class).setup().get();
        MSDKPlatform.initialize(game);
        screen = new FrameLayout(game);
        // A ViewStub inflates into its parent, so the activity gets an empty FrameLayout as
        // content to hold it.
        game.setContentView(screen);
        ShadowLog.clear();
    }

    /** Builds the panel from a ViewStub, as the login UI does. */
    private void openPanel() {
        ViewStub stub = new ViewStub(game);
        screen.addView(stub);
        // 60 is the countdown length in seconds, as the 60s button text in the send test shows.
        panel = new MSDKLoginUIForgetPasswordLayout(game, stub, 60);
        panel.setListener(new MSDKLoginUIForgetPasswordLayout.OnClickListener() {
            public void onSendVerificationCodeButtonClick() {
                sends++;
            }

            public void onResetPasswordButtonClick() {
                resets++;
            }
        });
    }

    private void fill(String account, String code, String password, String again) {
        ((MSDKLoginUIClearableEditTextView) game.findViewById(R.id.msdk_forget_password_enter_mobile_email)).setText(account);
        ((EditText) game.findViewById(R.id.msdk_forget_password_enter_verfication_code)).setText(code);
        ((EditText) game.findViewById(R.id.msdk_forget_password_enter_password)).setText(password);
        ((EditText) game.findViewById(R.id.msdk_forget_password_enter_password_again)).setText(again);
    }

    /** Clicks the button and gives the toast text, "" when no toast showed. */
    private String click(int button) {
        // Resetting first means a toast from an earlier click cannot be taken for this one's.
        ShadowToast.reset();
        game.findViewById(button).performClick();
        // No toast means the click passed every check.
        return ShadowToast.shownToastCount() == 0 ? "" : ShadowToast.getTextOfLatestToast();
    }

    private String log() {
        return ShadowLog.getLogsForTag(MSDKLog.TAG).toString();
    }

    @Test
    public void sendCodeChecksTheAccountAndCountsDown() {
        openPanel();
        int send = R.id.msdk_forget_password_send_verification_code;
        // An empty account is rejected first, then a malformed one; neither reaches the listener.
        assertEquals(game.getString(R.string.please_enter_mobile_email), click(send));
        fill("player@", "", "", "");
        assertEquals(game.getString(R.string.please_enter_valid_email_mobile_number), click(send));
        assertEquals(0, sends);

        // A number with a leading plus passes and is logged with codeType 1 and accountType 2; the
        // email in the reset test is logged with accountType 1.
        fill("+8613800000000", "", "", "");
        assertEquals("", click(send));
        assertTrue(log(), log().contains("Account.requestVerifyCode channel : Passport, account : +8613800000000, codeType : 1, accountType : 2"));
        Button button = game.findViewById(send);
        assertFalse(button.isEnabled());
        // The button is disabled and shows 60s at once; 61 s of looper time runs the countdown out
        // and restores the resend label.
        assertEquals("60s", button.getText().toString());
        shadowOf(game.getMainLooper()).idleFor(Duration.ofSeconds(61));
        assertTrue(button.isEnabled());
        assertEquals(game.getString(R.string.resend_verification_code), button.getText().toString());
        assertEquals(1, sends);
    }

    @Test
    public void resetChecksEachFieldBeforeAskingForTheReset() {
        openPanel();
        int reset = R.id.msdk_forget_password_reset_button;
        // Each row is account, code, password, repeated password and the string resource name of
        // the expected toast; each row has one bad field, and "short", five letters, gives the
        // same toast as an empty password.
        String[][] cases = {
                {"player@example.com", "", "password1", "password1", "please_enter_verification_code"},
                {"player@example.com", "12a4", "password1", "password1", "please_enter_correct_verification_code"},
                {"", "1234", "password1", "password1", "please_enter_mobile_email"},
                {"12ab", "1234", "password1", "password1", "please_enter_valid_email_mobile_number"},
                {"player@example.com", "1234", "", "password1", "please_enter_login_password"},
                {"player@example.com", "1234", "password1", "", "please_enter_login_password_again"},
                {"player@example.com", "1234", "short", "short", "please_enter_login_password"},
                {"player@example.com", "1234", "password1", "password2", "two_password_are_different"},
        };
        for (String[] c : cases) {
            fill(c[0], c[1], c[2], c[3]);
            // The resource name is the assert message, so a failure names its row;
            // ResourceUtil.getStringId turns it into the id whose text is compared.
            assertEquals(c[4], game.getString(ResourceUtil.getStringId(game, c[4])), click(reset));
        }
        // No rejected row may reach resetPassword or the listener.
        assertFalse(log().contains("Account.resetPassword"));
        assertEquals(0, resets);

        fill("player@example.com", "1234", "password1", "password1");
        assertEquals("", click(reset));
        assertTrue(log(), log().contains("Account.resetPassword channel : Passport, account : player@example.com, accountType : 1, verifyCode : 1234"));
        assertEquals(1, resets);
    }

    @Test
    public void clearableFieldShowsItsIconWhileFocusedAndNotEmptyAndClears() {
        // The hint attribute is a string reference, so the field must resolve it to the resource's
        // text.
        MSDKLoginUIClearableEditTextView field = new MSDKLoginUIClearableEditTextView(game, Robolectric.buildAttributeSet()
                .addAttribute(R.attr.text, "preset").addAttribute(R.attr.hint_text, "@string/please_enter_mobile_email").build());
        EditText input = field.findViewById(R.id.etv_input);
        ImageView icon = field.findViewById(R.id.iv_icon);
        Button other = new Button(game);
        screen.addView(field);
        screen.addView(other);
        assertEquals("preset", field.getText());
        assertEquals(game.getString(R.string.please_enter_mobile_email), input.getHint().toString());

        // With focus and text the icon shows; emptying hides it, typing shows it again, and moving
        // focus away hides it even with text.
        input.requestFocus();
        assertEquals(View.VISIBLE, icon.getVisibility());
        input.setText("");
        assertEquals(View.GONE, icon.getVisibility());
        input.setText("typed");
        assertEquals(View.VISIBLE, icon.getVisibility());
        // Lets the plain button take focus from the field here.
        other.setFocusableInTouchMode(true);
        other.requestFocus();
        assertEquals(View.GONE, icon.getVisibility());

        input.requestFocus();
        // Clicking the icon empties the field, which also hides the icon.
        icon.performClick();
        assertEquals("", field.getText());
        assertEquals(View.GONE, icon.getVisibility());
    }
}
