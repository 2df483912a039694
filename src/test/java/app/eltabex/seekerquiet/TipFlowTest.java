/*
 * Runs the tip flow end to end under Robolectric: MainActivity opens its tip sheet, the test picks
 * a token and an amount, confirms, answers the wallet's association activity, then checks the
 * status, the success panel, the RPC traffic and the stored attempt. Each test starts a new
 * RpcStandIn and points MainnetRpcClient at it through a system property before any activity is
 * built. Part of the sending finishes on other threads, so results are awaited by looping the main
 * looper. The confirmation and review dialogs are found as the latest dialog shown, which makes
 * the order of taps matter.
 */
package app.eltabex.seekerquiet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.funkatronics.encoders.Base58;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.textfield.TextInputLayout;
import com.solana.mobilewalletadapter.clientlib.StandInWallet;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

import solana.rpc.RpcStandIn;

@RunWith(RobolectricTestRunner.class)
public class TipFlowTest {
    /**
     * The tip recipient; the confirmation shows it shortened to its first four and last five
     * characters.
     */
    private static final String RECIPIENT = "Hqf7rZRhSQbx5RSpV1GBvVHskQeQQXGLxgzVdDb3iFCN";
    private RpcStandIn rpc;
    private MainActivity activity;
    /** The tip body, which the app moves into the tip sheet while it is open. */
    private View body;
    /**
     * Every text set on the tip status, in order, so passing states such as preparing can still be
     * checked after they have been replaced.
     */
    private final List<String> statuses = new ArrayList<>();

    @Before
    public void startRpc() throws Exception {
        // A new RpcStandIn per test keeps request counts and stored transactions from carrying
        // over between tests.
        rpc = RpcStandIn.start();
        System.setProperty(MainnetRpcClient.ENDPOINT_PROPERTY, rpc.url());
    }

    @After
    public void stopRpc() {
        rpc.close();
    }

    private static void installWallet() {
        // Registers an activity of another package for VIEW intents on the solana-wallet scheme so
        // that the app's chooser has a target; without it the send ends with the no-wallet status.
        ComponentName wallet = new ComponentName("com.example.wallet", "com.example.wallet.Associate");
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataScheme("solana-wallet");
        shadowOf(Host.app().getPackageManager()).addActivityIfNotPresent(wallet);
        shadowOf(Host.app().getPackageManager()).addIntentFilterForActivity(wallet, filter);
    }

    private void open() {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ((TextView) activity.findViewById(R.id.tip_status)).addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) { }

            @Override public void onTextChanged(CharSequence s, int start, int before, int count) { }

            @Override public void afterTextChanged(Editable text) { statuses.add(text.toString()); }
        });
        openSheet();
    }

    private void openSheet() {
        activity.findViewById(R.id.tip_expand_header).performClick();
        Host.idle();
        // Idling first lets the sheet show, so the latest dialog is the sheet and not an earlier
        // one.
        body = ShadowDialog.getLatestDialog().findViewById(R.id.tip_body_container);
    }

    private String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /** Taps send and continue on the confirmation, returning the confirmation's view. */
    private View sendAndContinue() {
        body.findViewById(R.id.tip_send_button).performClick();
        Host.idle();
        Dialog confirmation = ShadowDialog.getLatestDialog();
        View amount = confirmation.findViewById(R.id.tip_confirm_amount);
        assertNotNull(amount);
        // Finding the amount view confirms that the latest dialog is the confirmation.
        View root = amount.getRootView();
        confirmation.findViewById(R.id.tip_confirm_continue_button).performClick();
        return root;
    }

    /** Ends the wallet's association activity with this result, as the wallet app would. */
    private Intent answerWallet(int resultCode) throws InterruptedException {
        ShadowActivity shadow = shadowOf(activity);
        // The association is started from work finished on another thread, so the test waits for
        // it before taking it and feeding back the result.
        Host.await(() -> shadow.peekNextStartedActivityForResult() != null);
        Intent association = shadow.getNextStartedActivityForResult().intent;
        shadow.receiveResult(association, resultCode, null);
        return association;
    }

    private String string(int id) {
        return activity.getString(id);
    }

    @Test
    public void tipSendsThroughTheWalletToSuccess() throws Exception {
        installWallet();
        open();
        body.findViewById(R.id.tip_token_sol).performClick();
        assertEquals(View.VISIBLE, body.findViewById(R.id.tip_amount_section).getVisibility());
        // For SOL the second preset is 0.05, and the first, 0.01, is preselected, which the send
        // button repeats.
        assertEquals("0.05", text(body, R.id.tip_amount_two));
        assertTrue(((MaterialButton) body.findViewById(R.id.tip_amount_one)).isChecked());
        assertEquals("Send 0.01 SOL", text(body, R.id.tip_send_button));

        body.findViewById(R.id.tip_send_button).performClick();
        Host.idle();
        Dialog confirmation = ShadowDialog.getLatestDialog();
        assertEquals(activity.getString(R.string.tip_confirm_title, "0.01", "SOL"),
                text(confirmation.findViewById(R.id.tip_confirm_amount).getRootView(), R.id.tip_confirm_amount));
        TextView recipient = confirmation.findViewById(R.id.tip_confirm_recipient_short);
        // "Hqf7…3iFCN" is the first four and last five characters of RECIPIENT.
        assertEquals("Hqf7…3iFCN", recipient.getText().toString());
        // Opening the details shows the full recipient.
        confirmation.findViewById(R.id.tip_confirm_details_toggle).performClick();
        TextView details = confirmation.findViewById(R.id.tip_confirm_full_details);
        assertEquals(View.VISIBLE, details.getVisibility());
        assertTrue(details.getText().toString().contains(RECIPIENT));
        confirmation.findViewById(R.id.tip_confirm_continue_button).performClick();

        // The association intent went out through the app's wallet chooser.
        Intent launched = answerWallet(Activity.RESULT_OK);
        View success = body.findViewById(R.id.tip_success_panel);
        Host.await(() -> success.isShown());
        // The wallet was reached through ACTION_CHOOSER wrapping an intent whose scheme is
        // solana-wallet.
        assertEquals(Intent.ACTION_CHOOSER, launched.getAction());
        assertEquals("solana-wallet", launched.<Intent>getParcelableExtra(Intent.EXTRA_INTENT).getScheme());
        assertEquals("0.01 SOL", text(body, R.id.tip_success_amount));
        // containsAll ignores order and extra entries, so it only requires that both preparing and
        // waiting appeared.
        assertTrue(statuses.containsAll(Arrays.asList(string(R.string.tip_preparing), string(R.string.tip_waiting_wallet))));

        // The app logs the signature; the RPC stand-in holds that transaction, paid by the wallet.
        String logged = ShadowLog.getLogsForTag(MainActivity.TAG).stream()
                .filter(item -> item.msg.startsWith("Mainnet tip confirmed: ")).findFirst().get().msg;
        // The prefix "Mainnet tip confirmed: " is 23 characters long, so the rest of the message
        // is the signature that RpcStandIn stored.
        RpcStandIn.Transaction sent = RpcStandIn.parse(rpc.transaction(logged.substring(23)));
        // The first account key, the fee payer, is StandInWallet's public key in base58.
        assertEquals(Base58.encodeToString(StandInWallet.INSTANCE.getPublicKey()), sent.accounts.get(0));
        // System Program transfer data is a 4-byte little-endian instruction index followed by the
        // u64 lamports, so the long at offset 4 is 10_000_000 lamports, which is 0.01 SOL at 1e9
        // lamports per SOL.
        assertEquals(10_000_000L, ByteBuffer.wrap(sent.instructions.get(0).data)
                .order(ByteOrder.LITTLE_ENDIAN).getLong(4));
        // A confirmed tip leaves no stored attempt.
        assertFalse(new TipAttemptStore(activity).read() != null);

        // USDC with a custom amount: too many decimals stays on the field; 2.5 opens the account.
        body.findViewById(R.id.tip_done_button).performClick();
        Host.idle();
        openSheet();
        body.findViewById(R.id.tip_token_usdc).performClick();
        body.findViewById(R.id.tip_amount_custom).performClick();
        EditText custom = body.findViewById(R.id.tip_custom_input);
        // Seven decimals is more than USDC's six, so the send is refused and the field shows the
        // same message that validateAmount returns.
        custom.setText("1.1234567");
        body.findViewById(R.id.tip_send_button).performClick();
        assertEquals(TipConfig.validateAmount(TipConfig.USDC, "1.1234567"),
                ((TextInputLayout) body.findViewById(R.id.tip_custom_layout)).getError().toString());
        custom.setText("2.5");
        // Clearing the list limits the next check to this second send.
        statuses.clear();
        sendAndContinue();
        answerWallet(Activity.RESULT_OK);
        Host.await(() -> success.isShown());
        assertEquals("2.5 USDC", text(body, R.id.tip_success_amount));
        assertTrue(statuses.contains(string(R.string.tip_waiting_wallet_with_ata)));
    }

    @Test
    public void successAfterTheSheetWasClosedDuringTheSendIsShown() throws Exception {
        installWallet();
        open();
        // The sheet is captured now, because the confirmation will become the latest dialog.
        Dialog sheet = ShadowDialog.getLatestDialog();
        body.findViewById(R.id.tip_token_sol).performClick();
        sendAndContinue();
        // The sheet's close button still works while the tip is being sent.
        ArrayList<View> close = new ArrayList<>();
        // The close button is found by its content description in the sheet's window.
        sheet.getWindow().getDecorView().findViewsWithText(close, string(R.string.tip_close),
                View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
        close.get(0).performClick();
        Host.idle();
        assertFalse(sheet.isShowing());
        answerWallet(Activity.RESULT_OK);
        View success = body.findViewById(R.id.tip_success_panel);
        // Success still reaches the body after the sheet has been dismissed, and isShown is
        // awaited because confirmation finishes on another thread.
        Host.await(() -> success.isShown());
        assertEquals("0.01 SOL", text(body, R.id.tip_success_amount));
    }

    @Test
    public void tipWithoutAWalletSaysSo() throws Exception {
        open();
        body.findViewById(R.id.tip_token_sol).performClick();
        sendAndContinue();
        TextView status = body.findViewById(R.id.tip_status);
        // With no wallet installed, the send ends with the no-wallet status, the send button is
        // enabled again and no attempt stays stored.
        Host.await(() -> string(R.string.tip_no_wallet).contentEquals(status.getText()));
        assertTrue(body.findViewById(R.id.tip_send_button).isEnabled());
        assertEquals(null, new TipAttemptStore(activity).read());
    }

    @Test
    public void walletDeclineCancelsTheTip() throws Exception {
        installWallet();
        open();
        body.findViewById(R.id.tip_token_sol).performClick();
        sendAndContinue();
        // A cancelled association leaves RpcStandIn with zero requests, and no attempt is stored.
        answerWallet(Activity.RESULT_CANCELED);
        TextView status = body.findViewById(R.id.tip_status);
        Host.await(() -> string(R.string.tip_cancelled).contentEquals(status.getText()));
        assertEquals(0, rpc.requests());
        assertEquals(null, new TipAttemptStore(activity).read());
    }

    @Test
    public void pendingTipIsReviewedBeforeTheNextOne() {
        // An attempt already marked submitted, with an 88-character signature, is waiting when the
        // screen opens.
        TipAttemptStore store = new TipAttemptStore(Host.app());
        store.begin("SOL", "0.05");
        store.markSubmitted("4".repeat(88));
        open();
        // Its outcome is unknown, so the status says so, and the next send shows a review dialog
        // first.
        assertEquals(string(R.string.tip_outcome_unknown), text(body, R.id.tip_status));
        body.findViewById(R.id.tip_token_sol).performClick();
        body.findViewById(R.id.tip_send_button).performClick();
        Host.idle();
        AlertDialog review = (AlertDialog) ShadowDialog.getLatestDialog();
        // The neutral button offers to view the transaction.
        Button explorer = review.getButton(AlertDialog.BUTTON_NEUTRAL);
        assertEquals(string(R.string.tip_view_transaction), explorer.getText().toString());
        assertEquals(View.VISIBLE, explorer.getVisibility());

        // Accepting the review clears the stored attempt and goes on to the usual confirmation for
        // the new 0.01 SOL tip.
        review.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Host.idle();
        assertEquals(null, store.read());
        Dialog confirmation = ShadowDialog.getLatestDialog();
        assertEquals(activity.getString(R.string.tip_confirm_title, "0.01", "SOL"),
                ((TextView) confirmation.findViewById(R.id.tip_confirm_amount)).getText().toString());
    }
}
