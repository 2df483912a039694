/*
 * Drives the single screen that switches quiet mode on and off, sets its attenuation level, offers
 * a quick-settings tile, and runs an optional token tip flow in a bottom sheet. Switch and slider
 * input goes to GameModeController and QuietModePreferences. The real on/off result arrives later
 * through a state broadcast, and renderState then redraws every control from the stored
 * preferences and GameAudioService flags. While a change is pending, uiTransition and
 * transitionSerial lock the switch, with a timeout as a fallback. The tip flow moves the tip body
 * into a sheet, confirms the amount, hands the send to SolanaTipClient, and turns its callbacks
 * into status text or a success panel.
 */
package app.eltabex.seekerquiet;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.StatusBarManager;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.graphics.Typeface;
import android.graphics.drawable.Icon;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.ComponentActivity;
import androidx.appcompat.content.res.AppCompatResources;
import androidx.lifecycle.Lifecycle;

import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.button.MaterialButtonToggleGroup;
import com.google.android.material.card.MaterialCardView;
import com.google.android.material.color.MaterialColors;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.google.android.material.materialswitch.MaterialSwitch;
import com.google.android.material.slider.Slider;
import com.google.android.material.textfield.TextInputLayout;

import java.util.Locale;

public final class MainActivity extends ComponentActivity {
    /**
     * Package-visible log tag, also used by startTip when it logs the tip signature.
     */
    static final String TAG = "SeekerQuiet";

    /**
     * Switch-lock states. UI_IDLE means the switch mirrors the stored active flag; the other two
     * pin it to the pending target until a broadcast or the timeout resets it.
     */
    private static final int UI_IDLE = 0;

    private static final int UI_ENABLING = 1;

    private static final int UI_DISABLING = 2;

    /**
     * How long a switch change may stay unconfirmed before beginUiTransition's fallback unlocks
     * the switch and requests a disable.
     */
    private static final long UI_TRANSITION_TIMEOUT_MS = 3_000L;

    private SolanaTipClient tipClient;

    /**
     * True only while renderState sets the switch and slider from code, so their listeners can
     * tell programmatic changes from user input.
     */
    private boolean rendering;
    private int uiTransition = UI_IDLE;

    /**
     * Bumped on every beginUiTransition so a delayed timeout can see whether a newer transition
     * has replaced the one that scheduled it.
     */
    private int transitionSerial;

    private View tileSection;

    private TextView tileHint;

    private MaterialButton tileButton;

    private MaterialCardView advancedCard;

    private TextView advancedState;

    private Slider levelSlider;

    private TextView levelValue;

    private BottomSheetDialog tipSheet;

    private View tipBodyContainer;

    private View tipFormContainer;

    private View tipSuccessPanel;

    private TextView tipSuccessAmount;

    private View tipExpandHeader;

    private View tipAmountSection;

    private MaterialButtonToggleGroup tipTokenGroup;

    private MaterialButtonToggleGroup tipAmountGroup;

    private MaterialButton tipAmountOne;

    private MaterialButton tipAmountTwo;

    private MaterialButton tipAmountThree;

    private MaterialButton tipAmountCustom;

    private TextInputLayout tipCustomLayout;

    private EditText tipCustomInput;

    private MaterialButton tipSendButton;

    private TextView tipStatus;

    private TextView mainIntro;

    private TextView status;

    private QuietModeAppearance appearance;

    /**
     * Token whose presets, symbol and mint feed the amount buttons, labels and confirmation sheet.
     * It starts as SOL and is changed only by the token group listener.
     */
    private TipConfig.Token selectedTipToken = TipConfig.SOL;

    /**
     * Set by startTip and cleared in onFinished. While true, token changes are ignored, the send
     * button stays disabled and confirmTip returns at once.
     */
    private boolean tipInFlight;

    /**
     * Set when a confirmed tip succeeds and cleared only when the sheet is dismissed while the
     * success panel shows, so the panel survives the sheet being closed or the activity pausing.
     */
    private boolean tipSuccessPending;

    /**
     * Amount and symbol captured at send time, so the success panel shows what was sent even if
     * the selection changed meanwhile.
     */
    private String lastTipAmount;

    private String lastTipSymbol;

    /**
     * Tracks which thumb icon is currently set, so renderState replaces the drawable only when the
     * advanced-applied state actually flips.
     */
    private boolean advancedSwitchIcon;

    /**
     * Any state-change broadcast ends a pending switch transition and redraws from stored state.
     * The timeout runnable then sees UI_IDLE and does nothing.
     */
    private final BroadcastReceiver stateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            uiTransition = UI_IDLE;
            renderState();
        }
    };

    private MaterialSwitch quietSwitch;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(getString(R.string.app_name));
        // Views must exist before bindViews, and bindViews before bindActions and renderState,
        // which dereference the bound fields.
        setContentView(R.layout.activity_main);
        tipClient = new SolanaTipClient(this);
        bindViews();
        bindActions();
        requestNotificationPermission();
        renderState();
        // A tip left pending from an earlier run is reported as an unknown outcome right away; a
        // new send is then blocked by confirmTip until the user reviews it.
        if (tipClient.hasPendingTip()) {
            showTipStatus(getString(R.string.tip_outcome_unknown), true);
        }
    }

    @Override
    public void startActivityForResult(Intent intent, int requestCode, Bundle options) {
        // Anything launched for a result while the tip client reports a send in progress is
        // wrapped by TipWalletSelection.withChooser. The null check covers calls made before
        // onCreate assigns tipClient.
        Intent launch = tipClient != null && tipClient.isInFlight()
                ? TipWalletSelection.withChooser(this, intent)
                : intent;
        super.startActivityForResult(launch, requestCode, options);
    }

    @Override
    @SuppressLint("UnspecifiedRegisterReceiverFlag")
    protected void onStart() {
        super.onStart();
        // The receiver is registered only between onStart and onStop, so a stopped activity gets
        // no broadcasts. The forced render below catches up on anything missed meanwhile.
        IntentFilter filter = new IntentFilter("app.eltabex.seekerquiet.STATE_CHANGED");
        // From Android 13, receivers registered at runtime must declare whether they are exported.
        // Marking this one not exported limits it to broadcasts from this app.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(stateReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(stateReceiver, filter);
        }
        // Any transition left over from before the stop is dropped, because its broadcast may have
        // arrived while unregistered.
        uiTransition = UI_IDLE;
        renderState();
    }

    @Override
    protected void onStop() {
        unregisterReceiver(stateReceiver);
        super.onStop();
    }

    @Override
    protected void onResume() {
        super.onResume();
        appearance.setVisible(true);
        // A success reached while the sheet was closed reopens it here. The posted check runs
        // again because the flag, the sheet or finishing state may change before the post
        // executes.
        if (tipSuccessPending && tipSheet == null) {
            tipBodyContainer.post(() -> {
                if (!isFinishing() && tipSuccessPending && tipSheet == null) {
                    showTipSheet();
                    showTipSuccessPanel();
                }
            });
        }
    }

    @Override
    protected void onPause() {
        appearance.setVisible(false);
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        // The sheet is its own dialog window, so it is dismissed here rather than left to outlive
        // the activity.
        if (tipSheet != null) {
            tipSheet.dismiss();
        }
        super.onDestroy();
    }

    private void bindViews() {
        appearance = new QuietModeAppearance(this);
        quietSwitch = findViewById(R.id.quiet_switch);
        levelSlider = findViewById(R.id.attenuation_slider);
        levelValue = findViewById(R.id.attenuation_value);
        status = findViewById(R.id.quiet_status);
        tileButton = findViewById(R.id.tile_button);
        tileHint = findViewById(R.id.tile_hint);
        tileSection = findViewById(R.id.tile_section);
        mainIntro = findViewById(R.id.main_intro);
        advancedCard = findViewById(R.id.advanced_card);
        advancedState = findViewById(R.id.advanced_state);
        ImageView advancedCardIcon = findViewById(R.id.advanced_card_icon);
        advancedCardIcon.setImageTintList(ColorStateList.valueOf(getColor(R.color.quiet_primary)));
        tipExpandHeader = findViewById(R.id.tip_expand_header);
        ImageView tipExpandIcon = findViewById(R.id.tip_expand_icon);
        tipExpandIcon.setImageTintList(ColorStateList.valueOf(MaterialColors.getColor(
                tipExpandIcon, com.google.android.material.R.attr.colorOnSurfaceVariant)));
        tipBodyContainer = findViewById(R.id.tip_body_container);
        tipFormContainer = findViewById(R.id.tip_form_container);
        tipSuccessPanel = findViewById(R.id.tip_success_panel);
        tipSuccessAmount = findViewById(R.id.tip_success_amount);
        tipAmountSection = findViewById(R.id.tip_amount_section);
        tipTokenGroup = findViewById(R.id.tip_token_group);
        tipAmountGroup = findViewById(R.id.tip_amount_group);
        tipAmountOne = findViewById(R.id.tip_amount_one);
        tipAmountTwo = findViewById(R.id.tip_amount_two);
        tipAmountThree = findViewById(R.id.tip_amount_three);
        tipAmountCustom = findViewById(R.id.tip_amount_custom);
        tipCustomLayout = findViewById(R.id.tip_custom_layout);
        tipCustomInput = findViewById(R.id.tip_custom_input);
        tipSendButton = findViewById(R.id.tip_send_button);
        tipStatus = findViewById(R.id.tip_status);
        // Done button on the success panel. Dismissing runs the sheet's dismiss listener, which
        // clears tipSuccessPending.
        findViewById(R.id.tip_done_button).setOnClickListener(view -> {
            if (tipSheet != null) {
                tipSheet.dismiss();
            }
        });
    }

    private void bindActions() {
        quietSwitch.setOnCheckedChangeListener((button, checked) -> {
            // Skips both renderState's own setChecked calls and taps made while a transition
            // already locks the switch.
            if (rendering || uiTransition != UI_IDLE) {
                return;
            }
            // The transition starts and the switch locks before the controller is called, so a
            // fast state broadcast from the request finds the lock already set and clears it.
            beginUiTransition(checked ? UI_ENABLING : UI_DISABLING);
            if (checked) {
                // Only enabling can fail synchronously here. On failure the stored flag is forced
                // off and an error is recorded, falling back to the exception's simple class name
                // when it has no message; an error already recorded by other code is kept.
                try {
                    GameModeController.requestEnable(this);
                } catch (RuntimeException error) {
                    QuietModePreferences.setActive(this, false);
                    if (QuietModePreferences.getLastError(this).isEmpty()) {
                        QuietModePreferences.setLastError(this, error.getMessage() == null
                                ? error.getClass().getSimpleName() : error.getMessage());
                    }
                    // Unlocking immediately makes the render uncheck the switch. The pending
                    // timeout then finds UI_IDLE instead of UI_ENABLING and skips its disable
                    // request.
                    uiTransition = UI_IDLE;
                    renderState();
                }
            } else {
                GameModeController.requestDisable(this);
            }
        });
        levelSlider.addOnChangeListener((slider, value, fromUser) -> {
            // The slider reports floats, so the value is rounded to whole dB. For example, 11.6
            // becomes 12, shown as "−12 dB".
            int attenuation = Math.round(value);
            levelValue.setText(formatDb(attenuation));
            // Only user moves are persisted; renderState's setValue also fires this listener and
            // must not write the value back.
            if (fromUser) {
                QuietModePreferences.setAttenuationDb(this, attenuation);
            }
        });
        levelSlider.addOnSliderTouchListener(new Slider.OnSliderTouchListener() {
            @Override
            public void onStartTrackingTouch(Slider slider) {
            }

            @Override
            public void onStopTrackingTouch(Slider slider) {
                // Preferences are written on every drag step, but the running mode is updated once
                // on release, and only when quiet mode is active.
                if (QuietModePreferences.isActive(MainActivity.this)) {
                    GameModeController.requestLevelUpdate(MainActivity.this);
                }
            }
        });
        tileButton.setOnClickListener(view -> requestTile());
        advancedCard.setOnClickListener(view -> openAdvancedMode());
        tipExpandHeader.setOnClickListener(view -> showTipSheet());
        tipExpandHeader.setContentDescription(getString(R.string.tip_expand_accessibility));

        tipTokenGroup.addOnButtonCheckedListener((group, checkedId, isChecked) -> {
            // While a send is running the token choice is frozen; setTipControlsEnabled also
            // disables these buttons.
            if (tipInFlight) return;
            if (!isChecked) {
                // Clearing the last token hides the amount choices. The send button then shows the
                // plain label and is disabled by updateTipSendButton.
                if (group.getCheckedButtonId() == View.NO_ID) {
                    tipAmountSection.setVisibility(View.GONE);
                    updateTipSendButton();
                }
                return;
            }
            // Any id other than USDC or SKR maps to SOL. renderTipPresets then relabels the three
            // presets and reselects the first one.
            if (checkedId == R.id.tip_token_usdc) {
                selectedTipToken = TipConfig.USDC;
            } else if (checkedId == R.id.tip_token_skr) {
                selectedTipToken = TipConfig.SKR;
            } else {
                selectedTipToken = TipConfig.SOL;
            }
            renderTipPresets();
            tipAmountSection.setVisibility(View.VISIBLE);
            updateTipSendButton();
        });
        tipAmountGroup.addOnButtonCheckedListener((group, checkedId, isChecked) -> {
            // The custom button sits outside this group. If a preset is unchecked while custom is
            // also off, the same preset is checked again, so one amount always stays selected.
            if (!isChecked) {
                if (group.getCheckedButtonId() == View.NO_ID && !tipAmountCustom.isChecked()) {
                    group.check(checkedId);
                }
                return;
            }
            // Choosing a preset turns custom off and hides its field, clearing any stale
            // validation error, and the hint picks up the current symbol.
            tipAmountCustom.setChecked(false);
            tipCustomLayout.setVisibility(View.GONE);
            tipCustomLayout.setHint(
                    getString(R.string.tip_custom_hint, selectedTipToken.symbol));
            tipCustomLayout.setError(null);
            updateTipSendButton();
        });
        tipAmountCustom.setOnClickListener(view -> {
            // A tap toggles a checkable button, so a tap on an already-checked custom button would
            // turn it off; it is forced back on. This must happen before clearChecked, or the
            // group listener would see no amount chosen and re-check the cleared preset.
            if (!tipAmountCustom.isChecked()) {
                tipAmountCustom.setChecked(true);
            }
            tipAmountGroup.clearChecked();
            tipCustomLayout.setVisibility(View.VISIBLE);
            tipCustomLayout.setHint(
                    getString(R.string.tip_custom_hint, selectedTipToken.symbol));
            tipCustomLayout.setError(null);
            tipCustomInput.requestFocus();
            updateTipSendButton();
        });
        tipCustomInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence sequence, int start, int count,
                                          int after) {
            }

            @Override
            public void onTextChanged(CharSequence sequence, int start, int before, int count) {
                // Every edit refreshes the send label, so a custom amount appears in the button
                // text as it is typed.
                updateTipSendButton();
            }

            @Override
            public void afterTextChanged(Editable editable) {
            }
        });
        tipSendButton.setOnClickListener(view -> confirmTip());
        updateTipSendButton();
    }

    private void showTipSheet() {
        // Only one sheet at a time: tipSheet stays non-null from creation until the dismiss
        // listener runs.
        if (tipSheet != null) {
            return;
        }
        // When a success is pending, the panel set by showTipSuccessPanel is left as is instead of
        // resetting to the form.
        if (!tipSuccessPending) {
            tipFormContainer.setVisibility(View.VISIBLE);
            tipSuccessPanel.setVisibility(View.GONE);
        }

        // Move the tip body out of the main layout into the sheet; it returns on dismiss.
        ViewGroup home = (ViewGroup) tipBodyContainer.getParent();
        // The original index is kept so the dismiss listener can put the body back in the same
        // place. Math.min there keeps the index in range if the parent has fewer children by then.
        int homeIndex = home.indexOfChild(tipBodyContainer);
        home.removeView(tipBodyContainer);
        tipBodyContainer.setVisibility(View.VISIBLE);

        LinearLayout sheetContent = new LinearLayout(this);
        sheetContent.setOrientation(LinearLayout.VERTICAL);
        sheetContent.setPadding(dp(24), dp(12), dp(24), dp(28));

        LinearLayout heading = new LinearLayout(this);
        heading.setGravity(Gravity.CENTER_VERTICAL);
        ImageView mark = new ImageView(this);
        mark.setImageResource(R.drawable.ic_quiet_mode);
        mark.setImageTintList(ColorStateList.valueOf(MaterialColors.getColor(
                mark, androidx.appcompat.R.attr.colorPrimary)));
        LinearLayout.LayoutParams markParams = new LinearLayout.LayoutParams(dp(28), dp(28));
        markParams.setMarginEnd(dp(10));
        heading.addView(mark, markParams);

        TextView title = new TextView(this);
        title.setText(R.string.tip_sheet_title);
        title.setTextAppearance(
                com.google.android.material.R.style.TextAppearance_Material3_TitleMedium);
        title.setTypeface(title.getTypeface(), Typeface.BOLD);
        title.setTextColor(MaterialColors.getColor(title,
                com.google.android.material.R.attr.colorOnSurface));
        heading.addView(title, new LinearLayout.LayoutParams(
                0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));

        ImageButton close = new ImageButton(this);
        close.setImageResource(R.drawable.ic_close_24);
        close.setImageTintList(ColorStateList.valueOf(MaterialColors.getColor(
                close, com.google.android.material.R.attr.colorOnSurfaceVariant)));
        close.setContentDescription(getString(R.string.tip_close));
        TypedValue ripple = new TypedValue();
        if (getTheme().resolveAttribute(android.R.attr.selectableItemBackgroundBorderless,
                ripple, true)) {
            close.setBackgroundResource(ripple.resourceId);
        }
        // tipSheet is assigned before the dialog is shown, so it is non-null whenever this button
        // can be pressed.
        close.setOnClickListener(view -> tipSheet.dismiss());
        heading.addView(close, new LinearLayout.LayoutParams(dp(48), dp(48)));
        sheetContent.addView(heading, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        sheetContent.addView(tipBodyContainer);

        ScrollView scroll = new ScrollView(this);
        scroll.setFillViewport(false);
        scroll.addView(sheetContent);

        BottomSheetDialog dialog = new BottomSheetDialog(this);
        // Assigned before show so the re-entry check at the top and the close button both see the
        // sheet at once.
        tipSheet = dialog;
        dialog.setContentView(scroll);
        dialog.setOnShowListener(ignored -> {
            FrameLayout sheet = dialog.findViewById(
                    com.google.android.material.R.id.design_bottom_sheet);
            if (sheet != null) {
                sheet.setBackgroundResource(R.drawable.tip_sheet_background);
                sheet.setClipToOutline(true);
                BottomSheetBehavior<FrameLayout> behavior = BottomSheetBehavior.from(sheet);
                // The sheet opens fully expanded and, with skipCollapsed, closes without first
                // stopping at a collapsed height.
                behavior.setSkipCollapsed(true);
                behavior.setState(BottomSheetBehavior.STATE_EXPANDED);
            }
        });
        dialog.setOnDismissListener(ignored -> {
            ViewGroup parent = (ViewGroup) tipBodyContainer.getParent();
            if (parent != null) {
                parent.removeView(tipBodyContainer);
            }
            // The body goes back hidden, so the main layout shows it only inside a sheet.
            tipBodyContainer.setVisibility(View.GONE);
            home.addView(tipBodyContainer, Math.min(homeIndex, home.getChildCount()));
            tipSheet = null;
            // The success panel counts as seen only if it was visible when the sheet closed;
            // otherwise onResume will offer it again.
            if (tipSuccessPanel.getVisibility() == View.VISIBLE) {
                tipSuccessPending = false;
            }
        });
        dialog.show();
    }

    private void openAdvancedMode() {
        startActivity(new Intent(this, GameModeActivity.class));
    }

    private void renderTipPresets() {
        // Each token's presets list needs at least three entries. Checking the first preset fires
        // the amount group listener, which also clears custom.
        tipAmountOne.setText(selectedTipToken.presets.get(0));
        tipAmountTwo.setText(selectedTipToken.presets.get(1));
        tipAmountThree.setText(selectedTipToken.presets.get(2));
        tipAmountCustom.setChecked(false);
        tipAmountGroup.check(R.id.tip_amount_one);
        tipCustomLayout.setVisibility(View.GONE);
        tipCustomLayout.setHint(getString(R.string.tip_custom_hint, selectedTipToken.symbol));
        tipCustomLayout.setError(null);
        updateTipSendButton();
    }

    private void updateTipSendButton() {
        // No token means nothing can be sent: plain label, disabled.
        if (tipTokenGroup.getCheckedButtonId() == View.NO_ID) {
            tipSendButton.setText(R.string.tip_send);
            tipSendButton.setEnabled(false);
            return;
        }
        String amount = selectedTipAmount();
        boolean hasAmount = !amount.isEmpty();
        tipSendButton.setText(hasAmount
                ? getString(R.string.tip_send_amount, amount, selectedTipToken.symbol)
                : getString(R.string.tip_send));
        // The label shows any non-empty amount even while a send is running, but the button is
        // enabled only when idle and an amount exists. For example, a custom entry of "  2 " is
        // trimmed to "2" and fills the tip_send_amount format with the symbol.
        tipSendButton.setEnabled(!tipInFlight && hasAmount);
    }

    private void confirmTip() {
        if (tipInFlight) {
            return;
        }
        // A tip with an unresolved outcome must be reviewed before another can start. The review's
        // positive button calls back into this method once the pending tip is acknowledged.
        if (tipClient.hasPendingTip()) {
            showPendingTipReview();
            return;
        }
        if (tipTokenGroup.getCheckedButtonId() == View.NO_ID) {
            showTipStatus(getString(R.string.tip_choose_token), true);
            return;
        }
        String amount = selectedTipAmount();
        // validateAmount returns null when the amount is acceptable, otherwise a message. The
        // message goes on the custom field when it was typed, or to the status line for a preset.
        String validation = TipConfig.validateAmount(selectedTipToken, amount);
        if (validation != null) {
            if (tipAmountCustom.isChecked()) {
                tipCustomLayout.setError(validation);
            } else {
                showTipStatus(validation, true);
            }
            return;
        }
        String recipient = "Hqf7rZRhSQbx5RSpV1GBvVHskQeQQXGLxgzVdDb3iFCN";
        // Shortened to the first four and last five characters around an ellipsis, so any string
        // of at least five characters gives a 10-character label. The full string stays available
        // through copy and the details section.
        String shortened = recipient.substring(0, 4) + "…" + recipient.substring(recipient.length() - 5);

        View summary = getLayoutInflater().inflate(R.layout.dialog_tip_confirm, null);

        ImageView tokenIcon = summary.findViewById(R.id.tip_confirm_token_icon);
        View glow = summary.findViewById(R.id.tip_confirm_glow);
        if (selectedTipToken == TipConfig.USDC) {
            tokenIcon.setImageResource(R.drawable.tip_token_usdc);
            glow.setBackgroundResource(R.drawable.tip_confirm_glow_usdc);
        } else if (selectedTipToken == TipConfig.SKR) {
            // Full-bleed logo: resize it and clip to a circle.
            tokenIcon.setImageResource(R.drawable.tip_token_skr);
            ViewGroup.LayoutParams iconSize = tokenIcon.getLayoutParams();
            iconSize.width = dp(76);
            iconSize.height = dp(76);
            tokenIcon.setLayoutParams(iconSize);
            tokenIcon.setBackgroundResource(R.drawable.tip_token_round_clip);
            tokenIcon.setClipToOutline(true);
            glow.setBackgroundResource(R.drawable.tip_confirm_glow_skr);
        } else {
            tokenIcon.setImageResource(R.drawable.tip_token_sol);
            glow.setBackgroundResource(R.drawable.tip_confirm_glow_sol);
        }

        TextView title = summary.findViewById(R.id.tip_confirm_amount);
        title.setText(getString(R.string.tip_confirm_title, amount, selectedTipToken.symbol));
        TextView recipientShort = summary.findViewById(R.id.tip_confirm_recipient_short);
        recipientShort.setText(shortened);

        ImageButton copyButton = summary.findViewById(R.id.tip_confirm_copy_button);
        TextView copyFeedback = summary.findViewById(R.id.tip_confirm_copy_feedback);
        copyButton.setOnClickListener(view -> {
            ClipboardManager clipboard = getSystemService(ClipboardManager.class);
            if (clipboard != null) {
                clipboard.setPrimaryClip(ClipData.newPlainText(
                        getString(R.string.tip_confirm_recipient_label), recipient));
                copyFeedback.setVisibility(View.VISIBLE);
            }
        });

        TextView detailsToggle = summary.findViewById(R.id.tip_confirm_details_toggle);
        TextView technicalDetails = summary.findViewById(R.id.tip_confirm_full_details);
        StringBuilder details = new StringBuilder(
                getString(R.string.tip_confirm_recipient, recipient));
        // The mint line appears only for tokens whose mint is non-null.
        if (selectedTipToken.mint != null) {
            details.append("\n").append(getString(R.string.tip_confirm_mint, selectedTipToken.mint));
        }
        technicalDetails.setText(details);
        technicalDetails.setTextIsSelectable(true);
        detailsToggle.setOnClickListener(view -> {
            boolean expand = technicalDetails.getVisibility() != View.VISIBLE;
            technicalDetails.setVisibility(expand ? View.VISIBLE : View.GONE);
            detailsToggle.setText(expand ? R.string.tip_hide_details : R.string.tip_show_details);
        });

        BottomSheetDialog confirmation = new BottomSheetDialog(this);
        confirmation.setContentView(summary);
        confirmation.setOnShowListener(ignored -> {
            FrameLayout sheet = confirmation.findViewById(
                    com.google.android.material.R.id.design_bottom_sheet);
            if (sheet != null) {
                sheet.setBackgroundResource(R.drawable.tip_sheet_background);
                sheet.setClipToOutline(true);
                BottomSheetBehavior<FrameLayout> behavior = BottomSheetBehavior.from(sheet);
                behavior.setState(BottomSheetBehavior.STATE_EXPANDED);
            }
            if (confirmation.getWindow() != null) {
                // The window is dimmed heavily behind the confirmation, applied once the dialog is
                // shown and its window exists.
                confirmation.getWindow().setDimAmount(0.88f);
            }
        });
        summary.findViewById(R.id.tip_confirm_cancel_button)
                .setOnClickListener(view -> confirmation.dismiss());
        summary.findViewById(R.id.tip_confirm_close_button)
                .setOnClickListener(view -> confirmation.dismiss());
        summary.findViewById(R.id.tip_confirm_continue_button).setOnClickListener(view -> {
            // The button disables itself first so a second tap during dismissal cannot start a
            // second send. The amount validated above is the one sent, whatever the selection
            // becomes later.
            view.setEnabled(false);
            confirmation.dismiss();
            startTip(amount);
        });
        confirmation.show();
    }

    private void showPendingTipReview() {
        MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(this)
                .setTitle(R.string.tip_check_previous_title)
                .setMessage(R.string.tip_check_previous_message)
                .setNegativeButton(R.string.tip_confirm_cancel, (dialog, which) -> {
                })
                .setPositiveButton(R.string.tip_checked_history, (dialog, which) -> {
                    // acknowledgePendingTip decides whether the pending record can be cleared.
                    // Only then is confirmTip re-run, now past its pending check; otherwise the
                    // outcome is reported as still unknown.
                    if (tipClient.acknowledgePendingTip()) {
                        confirmTip();
                    } else {
                        showTipStatus(getString(R.string.tip_outcome_unknown), true);
                    }
                });
        String signature = tipClient.pendingSignature();
        // The neutral button, which opens the signature on a block explorer web page, is offered
        // only when the pending tip has a signature.
        if (signature != null) {
            builder.setNeutralButton(R.string.tip_view_transaction, (dialog, which) -> {
                Intent explorer = new Intent(Intent.ACTION_VIEW,
                        Uri.parse("https://solscan.io/tx/" + signature));
                try {
                    // With no app able to open the page, the exception is caught and the
                    // unknown-outcome status is shown instead.
                    startActivity(explorer);
                } catch (ActivityNotFoundException ignored) {
                    showTipStatus(getString(R.string.tip_outcome_unknown), true);
                }
            });
        }
        builder.show();
    }

    private String selectedTipAmount() {
        // Checks run in order: preset two, preset three, custom text, then preset one. Preset one
        // is also the fallback when nothing is checked.
        int checked = tipAmountGroup.getCheckedButtonId();
        if (checked == R.id.tip_amount_two) {
            return selectedTipToken.presets.get(1);
        }
        if (checked == R.id.tip_amount_three) {
            return selectedTipToken.presets.get(2);
        }
        if (tipAmountCustom.isChecked()) {
            // Custom input is trimmed and never null, so empty or blank text becomes "" and keeps
            // the send button disabled.
            return tipCustomInput.getText() == null
                    ? "" : tipCustomInput.getText().toString().trim();
        }
        return selectedTipToken.presets.get(0);
    }

    private void startTip(String amount) {
        // The flag is set before setTipControlsEnabled so that its final updateTipSendButton call
        // sees a send in progress and disables the button.
        tipInFlight = true;
        lastTipAmount = amount;
        lastTipSymbol = selectedTipToken.symbol;
        if (tipSheet != null) {
            // Back, swipes and outside taps cannot dismiss the sheet while the send runs, only its
            // close button; onFinished makes it cancelable again.
            tipSheet.setCancelable(false);
        }
        setTipControlsEnabled(false);
        showTipStatus(getString(R.string.tip_preparing), false);
        tipClient.sendTip(selectedTipToken.symbol, amount, new SolanaTipClient.Callback() {
            @Override
            public void onPreparing() {
                showTipStatus(getString(R.string.tip_preparing), false);
            }

            @Override
            public void onAwaitingSignature(boolean recipientAtaCreated) {
                showTipStatus(getString(recipientAtaCreated
                        ? R.string.tip_waiting_wallet_with_ata
                        : R.string.tip_waiting_wallet), false);
            }

            @Override
            public void onSuccess(String signature, boolean confirmed) {
                Log.i(TAG, "Mainnet tip " + (confirmed ? "confirmed" : "submitted") + ": " + signature);
                // Only a confirmed transaction shows the success panel. A submitted but
                // unconfirmed one leaves the form up with a neutral status.
                if (confirmed) {
                    showTipSuccess();
                } else {
                    showTipStatus(getString(R.string.tip_submitted), false);
                }
            }

            @Override
            public void onCancelled() {
                showTipStatus(getString(R.string.tip_cancelled), false);
            }

            @Override
            public void onUncertain() {
                showTipStatus(getString(R.string.tip_outcome_unknown), true);
            }

            @Override
            public void onFailure(String message) {
                showTipStatus(message, true);
            }

            @Override
            public void onFinished() {
                // The flag is cleared before re-enabling so the send button's enabled state is
                // recomputed with the send finished. This callback handles cleanup only; the
                // outcome text comes from the earlier callbacks.
                tipInFlight = false;
                setTipControlsEnabled(true);
                if (tipSheet != null) {
                    tipSheet.setCancelable(true);
                }
            }
        });
    }

    private void setTipControlsEnabled(boolean enabled) {
        // Enabling a ViewGroup does not change its children, so each toggle button is set one by
        // one.
        tipTokenGroup.setEnabled(enabled);
        for (int i = 0; i < tipTokenGroup.getChildCount(); i++) {
            tipTokenGroup.getChildAt(i).setEnabled(enabled);
        }
        tipAmountGroup.setEnabled(enabled);
        for (int i = 0; i < tipAmountGroup.getChildCount(); i++) {
            tipAmountGroup.getChildAt(i).setEnabled(enabled);
        }
        tipAmountCustom.setEnabled(enabled);
        tipCustomInput.setEnabled(enabled);
        updateTipSendButton();
    }

    private void showTipStatus(String message, boolean error) {
        // Any status message switches the sheet back to the form and hides the success panel.
        // Errors use the theme error color; progress uses the muted variant color.
        tipFormContainer.setVisibility(View.VISIBLE);
        tipSuccessPanel.setVisibility(View.GONE);
        tipStatus.setVisibility(View.VISIBLE);
        tipStatus.setText(message);
        int attribute = error
                ? android.R.attr.colorError
                : com.google.android.material.R.attr.colorOnSurfaceVariant;
        tipStatus.setTextColor(MaterialColors.getColor(tipStatus, attribute));
    }

    private void showTipSuccess() {
        // A sheet closed during the send is reopened with the panel at once while the screen is
        // resumed. Otherwise only the flag is set, and onResume reopens the sheet.
        tipSuccessPending = true;
        tipStatus.setVisibility(View.GONE);
        if (tipSheet != null) {
            showTipSuccessPanel();
        } else if (getLifecycle().getCurrentState().isAtLeast(Lifecycle.State.RESUMED)) {
            showTipSheet();
            showTipSuccessPanel();
        }
    }

    private void showTipSuccessPanel() {
        tipFormContainer.setVisibility(View.GONE);
        tipSuccessPanel.setVisibility(View.VISIBLE);
        // Uses the values captured in startTip, not the current selection. The screen reader hears
        // the title, amount and thanks as one announcement.
        tipSuccessAmount.setText(lastTipAmount + " " + lastTipSymbol);
        tipSuccessPanel.announceForAccessibility(
                getString(R.string.tip_sent_title) + ". "
                        + lastTipAmount + " " + lastTipSymbol + ". "
                        + getString(R.string.tip_thank_you));
    }

    private void beginUiTransition(int transition) {
        uiTransition = transition;
        // The serial is captured for the delayed check below.
        int serial = ++transitionSerial;
        renderState();
        // If no state broadcast ends this transition in time, release the control lock
        // and request a disable.
        quietSwitch.postDelayed(() -> {
            // Stops a stale timeout. For example, enabling takes serial 1, a broadcast clears it,
            // and the user enables again with serial 2; when the first runnable fires, the state
            // matches but 1 ≠ 2, so it returns.
            if (uiTransition != transition || transitionSerial != serial) {
                return;
            }
            uiTransition = UI_IDLE;
            // The fallback always requests a disable, whether the stuck transition was enabling or
            // disabling.
            GameModeController.requestDisable(this);
            renderState();
        }, UI_TRANSITION_TIMEOUT_MS);
    }

    private void renderState() {
        boolean active = QuietModePreferences.isActive(this);
        boolean advancedRunning = GameAudioService.active;
        boolean advancedApplied = active && GameAudioService.confirmedLow;
        appearance.setActive(active, advancedApplied);
        int attenuation = QuietModePreferences.getAttenuationDb(this);

        // While enabling the switch shows on, while disabling it shows off, and when idle it
        // follows the stored active flag.
        boolean targetActive = uiTransition == UI_ENABLING
                || (uiTransition == UI_IDLE && active);
        rendering = true;
        quietSwitch.setChecked(targetActive);
        // The switch is usable only when no transition is pending.
        quietSwitch.setEnabled(uiTransition == UI_IDLE);
        levelSlider.setValue(attenuation);
        levelValue.setText(formatDb(attenuation));
        rendering = false;

        // The intro text depends only on whether GameAudioService reports a connection.
        mainIntro.setText(GameAudioService.connected
                ? R.string.intro_advanced : R.string.intro);

        // The switch thumb shows the bolt icon only while the advanced path is applied.
        if (advancedSwitchIcon != advancedApplied) {
            quietSwitch.setThumbIconDrawable(advancedApplied
                    ? AppCompatResources.getDrawable(this, R.drawable.ic_advanced_bolt_24) : null);
            advancedSwitchIcon = advancedApplied;
        }

        int captionColor = getColor(R.color.quiet_hero_caption);
        // Status priority: a pending transition wins, then active, then the last recorded error,
        // then the inactive text. A stored error shows only while inactive.
        if (uiTransition == UI_ENABLING) {
            status.setText(R.string.status_starting);
            status.setTextColor(captionColor);
        } else if (uiTransition == UI_DISABLING) {
            status.setText(R.string.status_stopping);
            status.setTextColor(captionColor);
        } else {
            String error = QuietModePreferences.getLastError(this);
            if (active) {
                status.setText(R.string.hero_active_caption);
                status.setTextColor(captionColor);
            } else if (!error.isEmpty()) {
                status.setText(getString(R.string.status_failed, error));
                status.setTextColor(getColor(R.color.quiet_hero_error));
            } else {
                status.setText(R.string.status_inactive);
                status.setTextColor(captionColor);
            }
        }

        renderTileState();

        // A recovery state is shown only when no advanced session is running. After that the order
        // is: off, connecting, applied, and ready when connected but not applied.
        boolean recovery = GameSetupState.hasRecovery(this) && !advancedRunning;
        advancedState.setText(recovery ? R.string.advanced_state_recovery
                : !advancedRunning ? R.string.advanced_state_off
                : !GameAudioService.connected ? R.string.advanced_state_connecting
                : advancedApplied ? R.string.advanced_state_active
                : R.string.advanced_state_ready);
        // A thicker accent stroke marks the card while an advanced session is running.
        advancedCard.setStrokeWidth(dp(advancedRunning ? 2 : 1));
        advancedCard.setStrokeColor(advancedRunning
                ? getColor(R.color.quiet_primary)
                : MaterialColors.getColor(advancedCard,
                        com.google.android.material.R.attr.colorOutlineVariant));
    }

    private void renderTileState() {
        boolean added = QuietModePreferences.isTileAdded(this);
        // The section is hidden once the tile is recorded as added. The button and hint are reset
        // every time.
        tileSection.setVisibility(added ? View.GONE : View.VISIBLE);
        tileButton.setVisibility(View.VISIBLE);
        tileHint.setText(R.string.tile_hint);
    }

    private int dp(int value) {
        // Density-scaled and rounded. For example, 24 at density 2.75 gives 66 px.
        return Math.round(value * getResources().getDisplayMetrics().density);
    }

    private void requestNotificationPermission() {
        // The notification permission exists only from Android 13, and the request is made only
        // while it is not granted.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
                && checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS)
                != PackageManager.PERMISSION_GRANTED) {
            requestPermissions(new String[]{
                    Manifest.permission.POST_NOTIFICATIONS}, 10);
        }
    }

    private void requestTile() {
        // Before Android 13 the system cannot add a tile on request, so the user is told to add it
        // by hand and sent to Settings.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
            Toast.makeText(this, R.string.tile_manual, Toast.LENGTH_LONG).show();
            startActivity(new Intent(Settings.ACTION_SETTINGS));
            return;
        }
        StatusBarManager statusBar = getSystemService(StatusBarManager.class);
        if (statusBar == null) {
            Toast.makeText(this, R.string.tile_unavailable, Toast.LENGTH_LONG).show();
            return;
        }
        statusBar.requestAddTileService(
                new ComponentName(this, QuietModeTileService.class),
                getString(R.string.tile_label),
                Icon.createWithResource(this, R.drawable.ic_quiet_mode),
                getMainExecutor(),
                result -> {
                    // Both "added" and "already added" count as added. Any other result stores
                    // false, so the tile section shows again after renderTileState.
                    boolean added = result == StatusBarManager.TILE_ADD_REQUEST_RESULT_TILE_ADDED
                            || result == StatusBarManager.TILE_ADD_REQUEST_RESULT_TILE_ALREADY_ADDED;
                    QuietModePreferences.setTileAdded(this, added);
                    renderTileState();
                    int message = result == StatusBarManager.TILE_ADD_REQUEST_RESULT_TILE_ADDED
                            ? R.string.tile_added
                            : result == StatusBarManager.TILE_ADD_REQUEST_RESULT_TILE_ALREADY_ADDED
                            ? R.string.tile_already_added : R.string.tile_not_added;
                    Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                });
    }

    private static String formatDb(int attenuation) {
        // Locale.US keeps ASCII digits, and the leading character is a true minus sign rather than
        // a hyphen. For example, 12 becomes "−12 dB".
        return String.format(Locale.US, "−%d dB", attenuation);
    }
}
