package com.facebook.oxygen.appmanager.analytics;

import com.facebook.analytics2.logger.d;

/**
 * Event constants are grouped by nested class. Within a class, every constant passes the same
 * first argument to d.a. Every second string in this file is unique, so a new constant should
 * follow both patterns.
 */
public class AppManagerEvents {
  /**
   * Every entry here uses the first argument "ui". Names start with "oxygen_ui_" up to the
   * autostart landing screen. From the retry notifications on, they start with "oxygen_" without
   * "ui_".
   */
  public static class UiEvents {
    public static final d stubActivityEntered =
        d.a(
            "ui",
            "oxygen_ui_stub_activity_entered");

    public static final d stubActivityExited =
        d.a(
            "ui",
            "oxygen_ui_stub_activity_exited");

    /**
     * There are four flow-start events: install, update, progress and retry.
     */
    public static final d uiInstallFlowStarted =
        d.a(
            "ui",
            "oxygen_ui_install_flow_started");

    public static final d uiUpdateFlowStarted =
        d.a(
            "ui",
            "oxygen_ui_update_flow_started");

    public static final d uiProgressFlowStarted =
        d.a(
            "ui",
            "oxygen_ui_progress_flow_started");

    public static final d uiRetryFlowStarted =
        d.a(
            "ui",
            "oxygen_ui_retry_flow_started");

    /**
     * The action events cover the same four flows plus cancel, using "on_" names instead of
     * "flow_started".
     */
    public static final d onDownload =
        d.a(
            "ui",
            "oxygen_ui_on_download");

    public static final d onInstall =
        d.a(
            "ui",
            "oxygen_ui_on_install");

    public static final d onUpdate =
        d.a(
            "ui",
            "oxygen_ui_on_update");

    public static final d onRetry =
        d.a(
            "ui",
            "oxygen_ui_on_retry");

    public static final d onCanceled =
        d.a(
            "ui",
            "oxygen_ui_on_canceled");

    public static final d onPrefsOpened =
        d.a(
            "ui",
            "oxygen_ui_on_prefs_opened");

    public static final d mainOpened =
        d.a(
            "ui",
            "oxygen_ui_main_opened");

    public static final d stubRedirect =
        d.a(
            "ui",
            "oxygen_ui_stub_redirect");

    public static final d stubRedirectToFullApp =
        d.a(
            "ui",
            "oxygen_ui_stub_redirect_to_full_app");

    /**
     * The event string ends in "showed" while the field says "Shown"; the logged name is the
     * string, not the field.
     */
    public static final d onCellularDownloadDialogShown =
        d.a(
            "ui",
            "oxygen_ui_on_cellular_download_dialog_showed");

    /**
     * The cellular dialog has two separate outcome constants, user agreed and install later.
     */
    public static final d onCellularDownloadDialogUserAgreed =
        d.a(
            "ui",
            "oxygen_ui_on_cellular_download_dialog_user_agreed");

    public static final d onCellularDownloadDialogInstallLater =
        d.a(
            "ui",
            "oxygen_ui_on_cellular_download_dialog_install_later");

    public static final d onLocaleSelectorLinkClicked =
        d.a(
            "ui",
            "oxygen_ui_on_locale_selector_link_clicked");

    /**
     * The V2, V3 and Mba detail fragments each have their own event, so another fragment variant
     * needs its own constant.
     */
    public static final d onAppDetailsV2FragmentShown =
        d.a(
            "ui",
            "oxygen_ui_on_app_details_v2_fragment_shown");

    public static final d onAppDetailsV3FragmentShown =
        d.a(
            "ui",
            "oxygen_ui_on_app_details_v3_fragment_shown");

    public static final d onAppDetailsMbaFragmentShown =
        d.a(
            "ui",
            "oxygen_ui_on_app_details_mba_fragment_shown");

    /**
     * The progress fragment has a V1 and a V2 event, told apart only by "v2_" in the name.
     */
    public static final d onUpdateProgressFragmentShown =
        d.a(
            "ui",
            "oxygen_ui_on_update_progress_fragment_shown");

    public static final d onUpdateProgressV2FragmentShown =
        d.a(
            "ui",
            "oxygen_ui_on_update_progress_v2_fragment_shown");

    public static final d onNetworkFailureDialogShown =
        d.a(
            "ui",
            "oxygen_ui_on_network_failure_dialog_shown");

    public static final d onNetworkFailureDialogButtonClicked =
        d.a(
            "ui",
            "oxygen_ui_on_network_failure_dialog_button_clicked");

    /**
     * Each button has separate shown and clicked constants, so the two counts can be compared.
     */
    public static final d onUseMobileButtonShown =
        d.a(
            "ui",
            "oxygen_ui_on_use_mobile_button_shown");

    public static final d onUseMobileButtonClicked =
        d.a(
            "ui",
            "oxygen_ui_on_use_mobile_button_clicked");

    public static final d onQeLoadingScreenShown =
        d.a(
            "ui",
            "oxygen_ui_on_qe_loading_screen_shown");

    public static final d onAutoStartIntended =
        d.a(
            "ui",
            "oxygen_ui_on_auto_start_intended");

    public static final d onAutoStartIntendedStub =
        d.a(
            "ui",
            "oxygen_ui_on_auto_start_intended_stub");

    public static final d onAutoStartTriggered =
        d.a(
            "ui",
            "oxygen_ui_on_auto_start_triggered");

    /**
     * These two differ only in indentation; their strings follow the same "oxygen_ui_on_" pattern.
     */
    public static final d onNetworkSettingsButtonClicked =
            d.a(
                    "ui",
                    "oxygen_ui_on_network_settings_button_clicked");

    public static final d onNetworkSettingsButtonShown =
            d.a(
                    "ui",
                    "oxygen_ui_on_network_settings_button_shown");

    /**
     * Accepted is declared before shown, but declaration order has no effect on logging.
     */
    public static final d earlyTosAccepted =
        d.a(
            "ui",
            "oxygen_ui_early_tos_accepted");

    public static final d earlyTosShown =
        d.a(
            "ui",
            "oxygen_ui_early_tos_shown");

    public static final d tryFbliteButtonShown =
        d.a(
            "ui",
            "oxygen_ui_try_fblite_button_shown");

    public static final d tryFbliteDialogShown =
        d.a(
            "ui",
            "oxygen_ui_try_fblite_dialog_shown");

    public static final d tryFbliteClicked =
        d.a(
            "ui",
            "oxygen_ui_try_fblite_clicked");

    public static final d tryFbliteDialogCanceled =
        d.a(
            "ui",
            "oxygen_ui_try_fblite_dialog_canceled");

    public static final d onTosFooterShown =
        d.a(
            "ui",
            "oxygen_ui_on_tos_footer_shown");

    public static final d onInstallButtonClicked =
        d.a(
            "ui",
            "oxygen_ui_on_install_button_clicked");

    public static final d onInstallButtonShown =
        d.a(
            "ui",
            "oxygen_ui_on_install_button_shown");

    public static final d onUpsellViewShown =
        d.a(
            "ui",
            "oxygen_ui_on_upsell_view_shown");

    public static final d onXappSessionId =
        d.a(
            "ui",
            "oxygen_ui_on_xapp_session_id");

    public static final d onNotNowButtonClicked =
        d.a(
            "ui",
            "oxygen_ui_on_not_now_button_clicked");

    public static final d onNotNowButtonShown =
        d.a(
            "ui",
            "oxygen_ui_on_not_now_button_shown");

    public static final d viewDetailsOnClicked =
            d.a(
                    "ui",
                    "oxygen_ui_view_details_on_clicked");

    public static final d productDetailsOnShown =
            d.a(
                    "ui",
                    "oxygen_ui_product_details_on_shown");

    public static final d onAutostartToastShown =
            d.a(
                    "ui",
                    "oxygen_ui_on_autostart_toast_shown");

    public static final d onAutostartLandingScreenShown =
            d.a(
                    "ui",
                    "oxygen_ui_on_autostart_landing_screen_shown");

    /**
     * The fail-retry family has four lifecycle events (sent, shown, scheduled, scheduled_not_sent)
     * and five error events.
     */
    public static final d failRetryNotifSent =
        d.a(
            "ui",
            "oxygen_fail_retry_notif_sent");

    public static final d failRetryNotifShown =
        d.a(
            "ui",
            "oxygen_fail_retry_notif_shown");

    public static final d failRetryNotifScheduled =
        d.a(
            "ui",
            "oxygen_fail_retry_notif_scheduled");

    public static final d failRetryNotifScheduledNotSent =
        d.a(
            "ui",
            "oxygen_fail_retry_notif_scheduled_not_sent");

    public static final d failRetryNotifErrorNoStub =
        d.a(
            "ui",
            "oxygen_fail_retry_notif_error_no_stub");

    public static final d failRetryNotifErrorFullAppInstalled =
        d.a(
            "ui",
            "oxygen_fail_retry_notif_error_full_app_installed");

    public static final d failRetryNotifErrorStubDisabled =
        d.a(
            "ui",
            "oxygen_fail_retry_notif_error_stub_disabled");

    public static final d failRetryNotifErrorNotificationDisabled =
        d.a(
            "ui",
            "oxygen_fail_retry_notif_error_notification_disabled");

    /**
     * This error string contains "scheduled_not_in_qe".
     */
    public static final d failRetryNotifErrorScheduledNotInQe =
        d.a(
            "ui",
            "oxygen_fail_retry_notif_error_scheduled_not_in_qe");

    /**
     * The cancel-retry family mirrors the fail-retry family name for name, with "cancel" in place
     * of "fail".
     */
    public static final d cancelRetryNotifSent =
        d.a(
            "ui",
            "oxygen_cancel_retry_notif_sent");

    public static final d cancelRetryNotifShown =
        d.a(
            "ui",
            "oxygen_cancel_retry_notif_shown");

    public static final d cancelRetryNotifScheduled =
        d.a(
            "ui",
            "oxygen_cancel_retry_notif_scheduled");

    public static final d cancelRetryNotifScheduledNotSent =
        d.a(
            "ui",
            "oxygen_cancel_retry_notif_scheduled_not_sent");

    public static final d cancelRetryNotifErrorNoStub =
        d.a(
            "ui",
            "oxygen_cancel_retry_notif_error_no_stub");

    public static final d cancelRetryNotifErrorFullAppInstalled =
        d.a(
            "ui",
            "oxygen_cancel_retry_notif_error_full_app_installed");

    public static final d cancelRetryNotifErrorStubDisabled =
        d.a(
            "ui",
            "oxygen_cancel_retry_notif_error_stub_disabled");

    public static final d cancelRetryNotifErrorNotificationDisabled =
        d.a(
            "ui",
            "oxygen_cancel_retry_notif_error_notification_disabled");

    public static final d cancelRetryNotifErrorScheduledNotInQe =
        d.a(
            "ui",
            "oxygen_cancel_retry_notif_error_scheduled_not_in_qe");

    /**
     * There are six install-success variants: manual zr, manual non-zr low, medium and high, auto
     * zr, and auto non-zr. Each has a shown event here and a clicked event below.
     */
    public static final d installSuccessManualZrNotifShown =
        d.a(
            "ui",
            "oxygen_install_success_manual_zr_notif_shown");

    public static final d installSuccessManualNonZrLowNotifShown =
        d.a(
            "ui",
            "oxygen_install_success_manual_non_zr_low_notif_shown");

    public static final d installSuccessManualNonZrMediumNotifShown =
        d.a(
            "ui",
            "oxygen_install_success_manual_non_zr_medium_notif_shown");

    public static final d installSuccessManualNonZrHighNotifShown =
        d.a(
            "ui",
            "oxygen_install_success_manual_non_zr_high_notif_shown");

    public static final d installSuccessAutoZrNotifShown =
        d.a(
            "ui",
            "oxygen_install_success_auto_zr_notif_shown");

    public static final d installSuccessAutoNonZrNotifShown =
        d.a(
            "ui",
            "oxygen_install_success_auto_non_zr_notif_shown");

    /**
     * The clicked events follow the same six variants, in the same order as the shown events
     * above.
     */
    public static final d installSuccessManualZrNotifClicked =
        d.a(
            "ui",
            "oxygen_install_success_manual_zr_notif_clicked");

    public static final d installSuccessManualNonZrLowNotifClicked =
        d.a(
            "ui",
            "oxygen_install_success_manual_non_zr_low_notif_clicked");

    public static final d installSuccessManualNonZrMediumNotifClicked =
        d.a(
            "ui",
            "oxygen_install_success_manual_non_zr_medium_notif_clicked");

    public static final d installSuccessManualNonZrHighNotifClicked =
        d.a(
            "ui",
            "oxygen_install_success_manual_non_zr_high_notif_clicked");

    public static final d installSuccessAutoZrNotifClicked =
        d.a(
            "ui",
            "oxygen_install_success_auto_zr_notif_clicked");

    public static final d installSuccessAutoNonZrNotifClicked =
        d.a(
            "ui",
            "oxygen_install_success_auto_non_zr_notif_clicked");

    /**
     * The leave-restriction family uses the same four lifecycle events and five errors as the
     * retry families.
     */
    public static final d leaveRestrictionNotifSent =
        d.a(
            "ui",
            "oxygen_leave_restriction_notif_sent");

    public static final d leaveRestrictionNotifShown =
        d.a(
            "ui",
            "oxygen_leave_restriction_notif_shown");

    public static final d leaveRestrictionNotifScheduled =
        d.a(
            "ui",
            "oxygen_leave_restriction_notif_scheduled");

    public static final d leaveRestrictionNotifScheduledNotSent =
        d.a(
            "ui",
            "oxygen_leave_restriction_notif_scheduled_not_sent");

    public static final d leaveRestrictionNotifErrorNoStub =
        d.a(
            "ui",
            "oxygen_leave_restriction_notif_error_no_stub");

    public static final d leaveRestrictionNotifErrorFullAppInstalled =
        d.a(
            "ui",
            "oxygen_leave_restriction_notif_error_full_app_installed");

    public static final d leaveRestrictionNotifErrorStubDisabled =
        d.a(
            "ui",
            "oxygen_leave_restriction_notif_error_stub_disabled");

    public static final d leaveRestrictionNotifErrorNotificationDisabled =
        d.a(
            "ui",
            "oxygen_leave_restriction_notif_error_notification_disabled");

    /**
     * Unlike the fail and cancel families, this not-in-QE error string has no "scheduled_".
     */
    public static final d leaveRestrictionNotifErrorNotInQe =
        d.a(
            "ui",
            "oxygen_leave_restriction_notif_error_not_in_qe");
  }

  /**
   * Both events here use the first argument "universal_stub".
   */
  public static class UniversalStubEvents {
    public static final d choiceEvent =
        d.a(
            "universal_stub",
            "oxygen_universal_stub_choice");

    public static final d alternativeAppEvent =
        d.a(
            "universal_stub",
            "oxygen_universal_stub_alternative_app");
  }

  /**
   * "firstparty" has no underscore, both in the first argument and in every event name.
   */
  public static class FirstPartyEvents {
    public static final d forcedUpdateCheckEvent =
        d.a(
            "firstparty",
            "oxygen_firstparty_forced_update_check");

    public static final d forcedSyncCheckScheduledEvent =
        d.a(
            "firstparty",
            "oxygen_firstparty_forced_sync_check_scheduled");

    public static final d forcedSyncCheckExecutingEvent =
        d.a(
            "firstparty",
            "oxygen_firstparty_forced_sync_check_executing");

    public static final d tosAcceptedEvent =
        d.a(
            "firstparty",
            "oxygen_firstparty_tos_accepted");

    public static final d appUninstalledEvent =
        d.a(
            "firstparty",
            "oxygen_firstparty_app_uninstalled");

    public static final d appInstalledEvent =
        d.a(
            "firstparty",
            "oxygen_firstparty_app_installed");
  }

  /**
   * These three events share "release_info_fetch": started, succeeded and failed.
   */
  public static class ReleaseInfoFetchEvents {
    public static final d releaseInfoFetchStartedEvent =
        d.a(
            "release_info_fetch",
            "oxygen_release_info_fetch_started");

    public static final d releaseInfoFetchSucceededEvent =
        d.a(
            "release_info_fetch",
            "oxygen_release_info_fetch_succeeded");

    public static final d releaseInfoFetchFailedEvent =
        d.a(
            "release_info_fetch",
            "oxygen_release_info_fetch_failed");
  }
}
