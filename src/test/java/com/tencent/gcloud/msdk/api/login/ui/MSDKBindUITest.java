/*
 * Each step is checked through the MSDKLog lines the UI writes for its outgoing calls, and the
 * next answer is fed in only after that line appears. Per-test MSDKConfig values are written
 * straight into the map held in IT's sConfig field and put back after each test. The main looper
 * is advanced by hand to check the close delay and the resend countdowns.
 */
package com.tencent.gcloud.msdk.api.login.ui;

import android.app.Activity;
import android.app.Dialog;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.tencent.gcloud.msdk.api.MSDKPlatform;
import com.tencent.gcloud.msdk.api.account.MSDKAccountRet;
import com.tencent.gcloud.msdk.api.login.MSDKLoginParams;
import com.tencent.gcloud.msdk.api.login.MSDKLoginRet;
import com.tencent.gcloud.msdk.core.R;
import com.tencent.gcloud.msdk.tools.IT;
import com.tencent.gcloud.msdk.tools.MSDKLog;
import com.tencent.gcloud.msdk.view.ToolBarWebView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.HashMap;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The email bind flow, driven as the core drives it: openBindUI, then its answers through the two checks. */
@RunWith(RobolectricTestRunner.class)
public class MSDKBindUITest {
    private Activity game;
    /**
     * JUnit builds a new test object per test, so each test has its own MSDKBindUI; the answer
     * helpers call the same object that openBindUI started.
     */
    private final MSDKBindUI ui = new MSDKBindUI();
    /**
     * Decor view of the dialog or of the game window, set by openBindUI; every view lookup
     * searches under it.
     */
    private View root;
    /**
     * Value each overridden key had before its first override in this test, possibly null, so
     * restoreConfig can put it back.
     */
    private final Map<String, String> savedConfig = new HashMap<>();

    @Before
    public void open() {
        game = Robolectric.buildActivity(Activity.class).setup().get();
        MSDKPlatform.initialize(game);
        // no msdk activity (a WeChat agent an earlier test left) is on top of the game's
        MSDKPlatform.setActivityCur(null);
        ShadowLog.clear();
    }

    @After
    @SuppressWarnings("unchecked")
    public void restoreConfig() throws Exception {
        // Puts each saved value back, a null one included, so one test's overrides do not reach
        // the next test through the static map.
        for (Map.Entry<String, String> e : savedConfig.entrySet()) {
            config().put(e.getKey(), e.getValue());
        }
    }

    @SuppressWarnings("unchecked")
    private Map<String, String> config() throws Exception {
        // The result of getConfig is discarded; only the call matters, and it is made before
        // sConfig is read by reflection.
        IT.getConfig("", "");
        Field f = IT.class.getDeclaredField("sConfig");
        f.setAccessible(true);
        return (Map<String, String>) f.get(null);
    }

    /** A game's own MSDKConfig.ini value, for this test only. */
    private void config(String key, String value) throws Exception {
        // Only the first override of a key records the old value, so overriding a key twice in one
        // test still restores the value from before the test.
        if (!savedConfig.containsKey(key)) {
            savedConfig.put(key, config().get(key));
        }
        config().put(key, value);
    }

    private void openBindUI(boolean dialog) {
        MSDKLoginParams params = new MSDKLoginParams();
        // isUE4Engine picks where the screen goes: true shows an MSDKBindUIDialog, false puts the
        // views in the game activity's window.
        params.extraJson = "{\"isUE4Engine\":" + dialog + "}";
        ui.openBindUI("seq-bind", params);
        // A dialog's views are not in the activity's window, so lookups must start at the dialog's
        // own decor view.
        root = dialog ? ShadowDialog.getLatestDialog().getWindow().getDecorView() : game.getWindow().getDecorView();
    }

    private <T extends View> T view(int id) {
        return root.findViewById(id);
    }

    private String text(int id) {
        return ((TextView) view(id)).getText().toString();
    }

    /** The last msdk log line holding part, or null. */
    private static String log(String part) {
        // Later matches overwrite found, so the newest line wins when a call was logged more than
        // once, as after Back or Resend.
        String found = null;
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(MSDKLog.TAG)) {
            if (item.msg.contains(part)) {
                found = item.msg;
            }
        }
        return found;
    }

    private void next(String email) {
        ((EditText) view(R.id.msdk_bind_email_input_edittext)).setText(email);
        view(R.id.msdk_bind_ui_email_next_button).performClick();
    }

    private boolean account(int method, int isRegister) {
        MSDKAccountRet ret = new MSDKAccountRet();
        ret.methodNameID = method;
        ret.isRegister = isRegister;
        // Tests expect true while the bind UI is open and false after it has closed.
        return ui.checkHandleAccountRetInBindUI(ret, "test");
    }

    /** Next, then the core answers: not registered, code sent. */
    private void sendCodeTo(String email) {
        next(email);
        // Order checked: the register-status call is logged, then its answer with methodNameID
        // 1315 and isRegister 0 leads to the verify-code call, and the 1311 answer moves on to
        // code entry.
        assertTrue(log("Account.getRegisterStatus").contains("account : " + email));
        assertTrue(account(1315, 0));
        assertTrue(log("Account.requestVerifyCode").contains("account : " + email));
        assertTrue(account(1311, 0));
    }

    private void confirm(String code) {
        MSDKVerifyCodeView codeView = view(R.id.msdk_bind_verify_code_layout);
        ((EditText) codeView.getChildAt(1)).setText(code);
        // The code is typed into child 1 of MSDKVerifyCodeView; getEditContent must give it back
        // before Confirm is pressed.
        assertEquals(code, codeView.getEditContent());
        view(R.id.msdk_bind_ui_email_confirm_button).performClick();
    }

    @Test
    public void bindsAnEmailInTheDialogAndClosesThreeSecondsAfterSuccess() {
        openBindUI(true);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog instanceof MSDKBindUIDialog && dialog.isShowing());
        // Next is disabled right after opening, before any email is typed.
        assertFalse(view(R.id.msdk_bind_ui_email_next_button).isEnabled());
        next("not-an-email");
        assertEquals(View.VISIBLE, view(R.id.msdk_bind_email_notice_textview).getVisibility());
        // An invalid address shows the notice and makes no register-status call.
        assertNull(log("Account.getRegisterStatus"));

        sendCodeTo("player@example.com");
        assertEquals(View.INVISIBLE, view(R.id.layout_msdk_bind_ui_enter_email).getVisibility());
        assertTrue(text(R.id.msdk_bind_verification_sent_notification).contains("player@example.com"));

        confirm("123456");
        String bind = log("Login.bind channel : Passport");
        // verifyCode goes out as a JSON number, next to the account, language and loginWithCode
        // type.
        assertTrue(bind, bind.contains("\"verifyCode\":123456") && bind.contains("\"account\":\"player@example.com\"")
                && bind.contains("\"langType\":\"en_US\"") && bind.contains("\"type\":\"loginWithCode\""));

        // A failing bind answer is consumed (true), and the code notice shows the valid-code text
        // while the dialog stays open.
        assertTrue(ui.checkHandleInBindUI(new MSDKLoginRet(113, 9999, 2114, "wrong code"), "test"));
        assertEquals(View.VISIBLE, view(R.id.msdk_bind_verify_code_notice).getVisibility());
        assertEquals(game.getString(R.string.msdk_bind_enter_valid_verification_code), text(R.id.msdk_bind_verify_code_notice));

        // A successful answer returns false and shows the success layout; the dialog is still up
        // at 2 s and gone by 4 s, and after that account answers are no longer handled.
        assertFalse(ui.checkHandleInBindUI(new MSDKLoginRet(113, 0, 0, ""), "test"));
        assertEquals(View.VISIBLE, view(R.id.msdk_bindui_success_layout).getVisibility());
        shadowOf(game.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertTrue(dialog.isShowing());
        shadowOf(game.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertFalse(dialog.isShowing());
        assertFalse(account(1315, 0));
    }

    @Test
    public void anExistingAccountShowsItsNoticeAndCloseReportsTheCancel() {
        openBindUI(false);
        View container = view(R.id.layout_msdk_bind_ui_enter_email).getRootView();
        next("taken@example.com");
        // isRegister 1 shows the account-exists notice and no code is requested.
        assertTrue(account(1315, 1));
        assertEquals(game.getString(R.string.msdk_bind_account_exists), text(R.id.msdk_bind_email_notice_textview));
        assertNull(log("Account.requestVerifyCode"));

        view(R.id.msdk_bind_ui_close).performClick();
        // Close reports a cancel: what IT.getLastRet(101) gives has methodNameID 127, retCode 2
        // and thirdCode 2, and the views leave the game window.
        MSDKLoginRet ret = (MSDKLoginRet) IT.getLastRet(101);
        assertEquals(127, ret.methodNameID);
        assertEquals(2, ret.retCode);
        assertEquals(2, ret.thirdCode);
        assertNull(game.findViewById(R.id.msdk_bind_ui_close));
        // Once closed, the UI no longer handles a bind answer.
        assertFalse(ui.checkHandleInBindUI(new MSDKLoginRet(113, 0, 0, ""), "test"));
    }

    @Test
    public void afterBackTheNewEmailIsBoundAndResentAndResendRestartsItsCountdown() {
        openBindUI(true);
        sendCodeTo("first@example.com");
        // Back returns to the email step; the second address then goes through both checks again
        // and is the one used by the bind and the resend.
        view(R.id.msdk_bind_ui_back).performClick();
        assertEquals(View.VISIBLE, view(R.id.layout_msdk_bind_ui_enter_email).getVisibility());
        sendCodeTo("second@example.com");
        assertTrue(text(R.id.msdk_bind_verification_sent_notification).contains("second@example.com"));
        confirm("654321");
        assertTrue(log("Login.bind").contains("\"account\":\"second@example.com\""));

        TextView resend = view(R.id.msdk_bind_resend);
        ShadowLog.clear();
        // Resend requests a code again for the current email.
        resend.performClick();
        assertTrue(log("Account.requestVerifyCode").contains("account : second@example.com"));
        shadowOf(game.getMainLooper()).idleFor(Duration.ofMillis(40500));
        resend.performClick();
        // the first countdown is stopped: its tick at 51 s would show 9
        shadowOf(game.getMainLooper()).idleFor(Duration.ofMillis(10700));
        // A countdown restarted from 60 at 40.5 s shows about 49 at 51.2 s, while the first one's
        // tick would show 9, so a value of at least 48 shows the old countdown no longer writes.
        assertTrue(resend.getText().toString(), Integer.parseInt(resend.getText().toString()) >= 48);
        shadowOf(game.getMainLooper()).idleFor(Duration.ofSeconds(60));
        // A further minute runs every countdown out and the resend text comes back.
        assertEquals(game.getString(R.string.msdk_bind_resend), resend.getText().toString());
    }

    @Test
    public void aShorterConfiguredCodeLengthCutsTheCodeAndATooShortCodeSendsNoBind() throws Exception {
        // A configured length of 4 makes the UI send only the first four digits of a six-digit
        // code.
        config("MSDK_BIND_UI_VERIFY_CODE_LENGTH", "4");
        openBindUI(true);
        sendCodeTo("player@example.com");
        confirm("123456");
        // The trailing comma shows the number ends after 1234.
        assertTrue(log("Login.bind").contains("\"verifyCode\":1234,"));
        ShadowLog.clear();
        // Two digits, fewer than the configured 4, send no bind at all.
        confirm("12");
        assertNull(log("Login.bind"));
    }

    @Test
    public void termsAndPolicyNeedTheCheckboxAndOpenTheirPagesAboveTheBindDialog() throws Exception {
        // Both page addresses are configured so each link has a page to open.
        config("MSDK_BIND_UI_TERMS_OF_SERVICES_URL", "http://127.0.0.1/terms.html");
        config("MSDK_BIND_UI_PRIVACY_POLICY_URL", "http://127.0.0.1/privacy.html");
        openBindUI(true);
        Dialog bindDialog = ShadowDialog.getLatestDialog();
        ((EditText) view(R.id.msdk_bind_email_input_edittext)).setText("player@example.com");
        // With terms configured, a valid email alone leaves Next disabled; ticking the checkbox
        // enables it.
        assertFalse(view(R.id.msdk_bind_ui_email_next_button).isEnabled());
        view(R.id.msdk_bind_ui_send_email_notice_checkbox).performClick();
        assertTrue(view(R.id.msdk_bind_ui_email_next_button).isEnabled());

        TextView links = view(R.id.msdk_bind_ui_terms_and_policy_text);
        Spanned text = (Spanned) links.getText();
        ClickableSpan[] spans = text.getSpans(0, text.length(), ClickableSpan.class);
        // One clickable span per page; the span's own text tells which page it should open.
        assertEquals(2, spans.length);
        for (ClickableSpan span : spans) {
            String page = text.subSequence(text.getSpanStart(span), text.getSpanEnd(span)).toString();
            span.onClick(links);
            String url = page.equals(game.getString(R.string.msdk_bind_terms_of_service)) ? "terms.html" : "privacy.html";
            // the page is in the web view's own dialog, the one showing; closing it leaves the bind dialog
            Dialog pageDialog = ShadowDialog.getLatestDialog();
            assertTrue(page, pageDialog != bindDialog && pageDialog.isShowing());
            ToolBarWebView web = (ToolBarWebView) ((ViewGroup) pageDialog.findViewById(android.R.id.content)).getChildAt(0);
            // The page's web view loads the address configured for that link.
            assertEquals("http://127.0.0.1/" + url, shadowOf(web.getWebView()).getLastLoadedUrl());
            // Back closes only the page's dialog; the bind dialog under it stays showing.
            pageDialog.onBackPressed();
            assertFalse(pageDialog.isShowing());
            assertTrue(bindDialog.isShowing());
        }
    }
}
