/*
 * Defines the analytics event types the app manager logs, as public static final EventType
 * constants grouped into nested classes. Within each nested class every EventType.create call
 * shares one first argument: "ui", "universal_stub", "firstparty" or "release_info_fetch". The
 * second argument is a snake_case name, usually "oxygen_" plus that shared value plus a suffix
 * taken from the field name. The code keeps no state beyond the constants, and each nested class
 * builds its constants once, when that class is first initialized.
 */
package com.facebook.oxygen.appmanager.analytics;

import com.facebook.analytics2.logger.EventType;

/**
 * Event constants are grouped by nested class. Within a class, every constant passes the same
 * first argument to EventType.create. Every second string in this file is unique, so a new constant should
 * follow both patterns.
 */
public class AppManagerEvents {
  /**
   * Holds every constant whose first argument is "ui", including the notification events further
   * down, whose strings drop the "ui_" part. Because this is a separate static class, its
   * constants are created when it is first touched, not when the outer class loads.
   */
  public static class UiEvents {
    /**
     * Starts the form most UI constants follow: "oxygen_ui_" and then the field name in
     * snake_case. stubActivityExited below differs from this one only in its last word.
     */
    public static final EventType stubActivityEntered =
        EventType.create(
            "ui",
            "oxygen_ui_stub_activity_entered");

    public static final EventType stubActivityExited =
        EventType.create(
            "ui",
            "oxygen_ui_stub_activity_exited");

    /**
     * This constant and the next three share the form oxygen_ui_<kind>_flow_started, where kind is
     * install, update, progress or retry, so a new flow kind keeps that form.
     */
    public static final EventType uiInstallFlowStarted =
        EventType.create(
            "ui",
            "oxygen_ui_install_flow_started");

    public static final EventType uiUpdateFlowStarted =
        EventType.create(
            "ui",
            "oxygen_ui_update_flow_started");

    public static final EventType uiProgressFlowStarted =
        EventType.create(
            "ui",
            "oxygen_ui_progress_flow_started");

    public static final EventType uiRetryFlowStarted =
        EventType.create(
            "ui",
            "oxygen_ui_retry_flow_started");

    /**
     * This constant and the next four use the on_ prefix for single user actions: download,
     * install, update, retry and canceled.
     */
    public static final EventType onDownload =
        EventType.create(
            "ui",
            "oxygen_ui_on_download");

    public static final EventType onInstall =
        EventType.create(
            "ui",
            "oxygen_ui_on_install");

    public static final EventType onUpdate =
        EventType.create(
            "ui",
            "oxygen_ui_on_update");

    public static final EventType onRetry =
        EventType.create(
            "ui",
            "oxygen_ui_on_retry");

    public static final EventType onCanceled =
        EventType.create(
            "ui",
            "oxygen_ui_on_canceled");

    public static final EventType onPrefsOpened =
        EventType.create(
            "ui",
            "oxygen_ui_on_prefs_opened");

    /**
     * The string follows the field name rather than the neighbours' on_ prefix, so it is
     * oxygen_ui_main_opened.
     */
    public static final EventType mainOpened =
        EventType.create(
            "ui",
            "oxygen_ui_main_opened");

    /**
     * stubRedirect and stubRedirectToFullApp share a prefix, so a match on oxygen_ui_stub_redirect
     * alone catches both. Keep this in mind before adding further stub_redirect variants.
     */
    public static final EventType stubRedirect =
        EventType.create(
            "ui",
            "oxygen_ui_stub_redirect");

    public static final EventType stubRedirectToFullApp =
        EventType.create(
            "ui",
            "oxygen_ui_stub_redirect_to_full_app");

    /**
     * The three cellular-download-dialog constants cover the dialog being shown and then one of
     * two outcomes. The shown string ends in _showed although the field says Shown, so any search
     * must use the string form.
     */
    public static final EventType onCellularDownloadDialogShown =
        EventType.create(
            "ui",
            "oxygen_ui_on_cellular_download_dialog_showed");

    public static final EventType onCellularDownloadDialogUserAgreed =
        EventType.create(
            "ui",
            "oxygen_ui_on_cellular_download_dialog_user_agreed");

    public static final EventType onCellularDownloadDialogInstallLater =
        EventType.create(
            "ui",
            "oxygen_ui_on_cellular_download_dialog_install_later");

    public static final EventType onLocaleSelectorLinkClicked =
        EventType.create(
            "ui",
            "oxygen_ui_on_locale_selector_link_clicked");

    /**
     * Fragment-shown events put the screen variant (v2, v3, mba) in the name. A new variant needs
     * its own constant, because nothing here takes the variant as a parameter.
     */
    public static final EventType onAppDetailsV2FragmentShown =
        EventType.create(
            "ui",
            "oxygen_ui_on_app_details_v2_fragment_shown");

    public static final EventType onAppDetailsV3FragmentShown =
        EventType.create(
            "ui",
            "oxygen_ui_on_app_details_v3_fragment_shown");

    public static final EventType onAppDetailsMbaFragmentShown =
        EventType.create(
            "ui",
            "oxygen_ui_on_app_details_mba_fragment_shown");

    /**
     * The update-progress screen follows the same rule: the unversioned name and the _v2 name are
     * separate events.
     */
    public static final EventType onUpdateProgressFragmentShown =
        EventType.create(
            "ui",
            "oxygen_ui_on_update_progress_fragment_shown");

    public static final EventType onUpdateProgressV2FragmentShown =
        EventType.create(
            "ui",
            "oxygen_ui_on_update_progress_v2_fragment_shown");

    /**
     * Shown and clicked events come in pairs, both for this dialog and for the use-mobile button
     * below, and each string of a pair differs only in its final word.
     */
    public static final EventType onNetworkFailureDialogShown =
        EventType.create(
            "ui",
            "oxygen_ui_on_network_failure_dialog_shown");

    public static final EventType onNetworkFailureDialogButtonClicked =
        EventType.create(
            "ui",
            "oxygen_ui_on_network_failure_dialog_button_clicked");

    public static final EventType onUseMobileButtonShown =
        EventType.create(
            "ui",
            "oxygen_ui_on_use_mobile_button_shown");

    public static final EventType onUseMobileButtonClicked =
        EventType.create(
            "ui",
            "oxygen_ui_on_use_mobile_button_clicked");

    /**
     * Keeps qe as it stands in the field name. The same abbreviation appears in the not_in_qe
     * error strings further down.
     */
    public static final EventType onQeLoadingScreenShown =
        EventType.create(
            "ui",
            "oxygen_ui_on_qe_loading_screen_shown");

    /**
     * The three auto-start constants separate intended from triggered. The stub variant adds _stub
     * only to the intended name, and no stub form of the triggered event exists.
     */
    public static final EventType onAutoStartIntended =
        EventType.create(
            "ui",
            "oxygen_ui_on_auto_start_intended");

    public static final EventType onAutoStartIntendedStub =
        EventType.create(
            "ui",
            "oxygen_ui_on_auto_start_intended_stub");

    public static final EventType onAutoStartTriggered =
        EventType.create(
            "ui",
            "oxygen_ui_on_auto_start_triggered");

    /**
     * These two constants differ from the file's indentation but not from its naming rule: the
     * strings are still oxygen_ui_ plus the field name.
     */
    public static final EventType onNetworkSettingsButtonClicked =
            EventType.create(
                    "ui",
                    "oxygen_ui_on_network_settings_button_clicked");

    public static final EventType onNetworkSettingsButtonShown =
            EventType.create(
                    "ui",
                    "oxygen_ui_on_network_settings_button_shown");

    /**
     * The two early_tos constants have no on_ prefix. onTosFooterShown below is a separate event
     * with its own string, not a variant of these.
     */
    public static final EventType earlyTosAccepted =
        EventType.create(
            "ui",
            "oxygen_ui_early_tos_accepted");

    public static final EventType earlyTosShown =
        EventType.create(
            "ui",
            "oxygen_ui_early_tos_shown");

    /**
     * The try group covers four events: the button shown, the dialog shown, the click and the
     * dialog canceled. Field names and strings use the same abbreviation as it stands.
     */
    public static final EventType tryFbliteButtonShown =
        EventType.create(
            "ui",
            "oxygen_ui_try_fblite_button_shown");

    public static final EventType tryFbliteDialogShown =
        EventType.create(
            "ui",
            "oxygen_ui_try_fblite_dialog_shown");

    public static final EventType tryFbliteClicked =
        EventType.create(
            "ui",
            "oxygen_ui_try_fblite_clicked");

    public static final EventType tryFbliteDialogCanceled =
        EventType.create(
            "ui",
            "oxygen_ui_try_fblite_dialog_canceled");

    public static final EventType onTosFooterShown =
        EventType.create(
            "ui",
            "oxygen_ui_on_tos_footer_shown");

    public static final EventType onInstallButtonClicked =
        EventType.create(
            "ui",
            "oxygen_ui_on_install_button_clicked");

    public static final EventType onInstallButtonShown =
        EventType.create(
            "ui",
            "oxygen_ui_on_install_button_shown");

    public static final EventType onUpsellViewShown =
        EventType.create(
            "ui",
            "oxygen_ui_on_upsell_view_shown");

    /**
     * Unlike its neighbours, this constant is named after a session id rather than a screen or
     * action, and its string follows the usual oxygen_ui_on_ form.
     */
    public static final EventType onXappSessionId =
        EventType.create(
            "ui",
            "oxygen_ui_on_xapp_session_id");

    public static final EventType onNotNowButtonClicked =
        EventType.create(
            "ui",
            "oxygen_ui_on_not_now_button_clicked");

    public static final EventType onNotNowButtonShown =
        EventType.create(
            "ui",
            "oxygen_ui_on_not_now_button_shown");

    /**
     * These two constants put on after the subject instead of before it, and the strings copy that
     * order. As a result, they do not match a prefix of oxygen_ui_on_.
     */
    public static final EventType viewDetailsOnClicked =
            EventType.create(
                    "ui",
                    "oxygen_ui_view_details_on_clicked");

    public static final EventType productDetailsOnShown =
            EventType.create(
                    "ui",
                    "oxygen_ui_product_details_on_shown");

    /**
     * Here autostart is written as one word, while the auto-start constants above write
     * auto_start. A search across both groups needs both spellings.
     */
    public static final EventType onAutostartToastShown =
            EventType.create(
                    "ui",
                    "oxygen_ui_on_autostart_toast_shown");

    public static final EventType onAutostartLandingScreenShown =
            EventType.create(
                    "ui",
                    "oxygen_ui_on_autostart_landing_screen_shown");

    /**
     * From here to the end of the class, the strings start with "oxygen_" and leave out "ui_",
     * although the first argument stays "ui". A prefix match on oxygen_ui_ misses all of them.
     */
    public static final EventType failRetryNotifSent =
        EventType.create(
            "ui",
            "oxygen_fail_retry_notif_sent");

    public static final EventType failRetryNotifShown =
        EventType.create(
            "ui",
            "oxygen_fail_retry_notif_shown");

    /**
     * The series runs sent, shown, scheduled and scheduled_not_sent, then the error_ events. The
     * cancel_retry and leave_restriction series below reuse the same suffixes.
     */
    public static final EventType failRetryNotifScheduled =
        EventType.create(
            "ui",
            "oxygen_fail_retry_notif_scheduled");

    public static final EventType failRetryNotifScheduledNotSent =
        EventType.create(
            "ui",
            "oxygen_fail_retry_notif_scheduled_not_sent");

    /**
     * Each error_ suffix names one condition: no stub, full app installed, stub disabled,
     * notifications disabled, or scheduled while not in qe.
     */
    public static final EventType failRetryNotifErrorNoStub =
        EventType.create(
            "ui",
            "oxygen_fail_retry_notif_error_no_stub");

    public static final EventType failRetryNotifErrorFullAppInstalled =
        EventType.create(
            "ui",
            "oxygen_fail_retry_notif_error_full_app_installed");

    public static final EventType failRetryNotifErrorStubDisabled =
        EventType.create(
            "ui",
            "oxygen_fail_retry_notif_error_stub_disabled");

    public static final EventType failRetryNotifErrorNotificationDisabled =
        EventType.create(
            "ui",
            "oxygen_fail_retry_notif_error_notification_disabled");

    public static final EventType failRetryNotifErrorScheduledNotInQe =
        EventType.create(
            "ui",
            "oxygen_fail_retry_notif_error_scheduled_not_in_qe");

    /**
     * The cancel_retry series repeats the fail_retry suffixes one for one, so a change to one
     * series' suffix set belongs in the other as well.
     */
    public static final EventType cancelRetryNotifSent =
        EventType.create(
            "ui",
            "oxygen_cancel_retry_notif_sent");

    public static final EventType cancelRetryNotifShown =
        EventType.create(
            "ui",
            "oxygen_cancel_retry_notif_shown");

    public static final EventType cancelRetryNotifScheduled =
        EventType.create(
            "ui",
            "oxygen_cancel_retry_notif_scheduled");

    public static final EventType cancelRetryNotifScheduledNotSent =
        EventType.create(
            "ui",
            "oxygen_cancel_retry_notif_scheduled_not_sent");

    public static final EventType cancelRetryNotifErrorNoStub =
        EventType.create(
            "ui",
            "oxygen_cancel_retry_notif_error_no_stub");

    public static final EventType cancelRetryNotifErrorFullAppInstalled =
        EventType.create(
            "ui",
            "oxygen_cancel_retry_notif_error_full_app_installed");

    public static final EventType cancelRetryNotifErrorStubDisabled =
        EventType.create(
            "ui",
            "oxygen_cancel_retry_notif_error_stub_disabled");

    public static final EventType cancelRetryNotifErrorNotificationDisabled =
        EventType.create(
            "ui",
            "oxygen_cancel_retry_notif_error_notification_disabled");

    public static final EventType cancelRetryNotifErrorScheduledNotInQe =
        EventType.create(
            "ui",
            "oxygen_cancel_retry_notif_error_scheduled_not_in_qe");

    /**
     * The install-success series crosses manual or auto with zr or non_zr, and only manual non_zr
     * is split further into low, medium and high. That gives six shown events here and six
     * matching clicked events below.
     */
    public static final EventType installSuccessManualZrNotifShown =
        EventType.create(
            "ui",
            "oxygen_install_success_manual_zr_notif_shown");

    public static final EventType installSuccessManualNonZrLowNotifShown =
        EventType.create(
            "ui",
            "oxygen_install_success_manual_non_zr_low_notif_shown");

    public static final EventType installSuccessManualNonZrMediumNotifShown =
        EventType.create(
            "ui",
            "oxygen_install_success_manual_non_zr_medium_notif_shown");

    public static final EventType installSuccessManualNonZrHighNotifShown =
        EventType.create(
            "ui",
            "oxygen_install_success_manual_non_zr_high_notif_shown");

    public static final EventType installSuccessAutoZrNotifShown =
        EventType.create(
            "ui",
            "oxygen_install_success_auto_zr_notif_shown");

    public static final EventType installSuccessAutoNonZrNotifShown =
        EventType.create(
            "ui",
            "oxygen_install_success_auto_non_zr_notif_shown");

    /**
     * The clicked events list the variants in the same order as the shown events above. Each
     * clicked string is its shown string with shown replaced by clicked.
     */
    public static final EventType installSuccessManualZrNotifClicked =
        EventType.create(
            "ui",
            "oxygen_install_success_manual_zr_notif_clicked");

    public static final EventType installSuccessManualNonZrLowNotifClicked =
        EventType.create(
            "ui",
            "oxygen_install_success_manual_non_zr_low_notif_clicked");

    public static final EventType installSuccessManualNonZrMediumNotifClicked =
        EventType.create(
            "ui",
            "oxygen_install_success_manual_non_zr_medium_notif_clicked");

    public static final EventType installSuccessManualNonZrHighNotifClicked =
        EventType.create(
            "ui",
            "oxygen_install_success_manual_non_zr_high_notif_clicked");

    public static final EventType installSuccessAutoZrNotifClicked =
        EventType.create(
            "ui",
            "oxygen_install_success_auto_zr_notif_clicked");

    public static final EventType installSuccessAutoNonZrNotifClicked =
        EventType.create(
            "ui",
            "oxygen_install_success_auto_non_zr_notif_clicked");

    /**
     * The leave_restriction series has the same suffixes as fail_retry and cancel_retry, except
     * for its last error, which is error_not_in_qe rather than error_scheduled_not_in_qe.
     */
    public static final EventType leaveRestrictionNotifSent =
        EventType.create(
            "ui",
            "oxygen_leave_restriction_notif_sent");

    public static final EventType leaveRestrictionNotifShown =
        EventType.create(
            "ui",
            "oxygen_leave_restriction_notif_shown");

    public static final EventType leaveRestrictionNotifScheduled =
        EventType.create(
            "ui",
            "oxygen_leave_restriction_notif_scheduled");

    public static final EventType leaveRestrictionNotifScheduledNotSent =
        EventType.create(
            "ui",
            "oxygen_leave_restriction_notif_scheduled_not_sent");

    public static final EventType leaveRestrictionNotifErrorNoStub =
        EventType.create(
            "ui",
            "oxygen_leave_restriction_notif_error_no_stub");

    public static final EventType leaveRestrictionNotifErrorFullAppInstalled =
        EventType.create(
            "ui",
            "oxygen_leave_restriction_notif_error_full_app_installed");

    public static final EventType leaveRestrictionNotifErrorStubDisabled =
        EventType.create(
            "ui",
            "oxygen_leave_restriction_notif_error_stub_disabled");

    public static final EventType leaveRestrictionNotifErrorNotificationDisabled =
        EventType.create(
            "ui",
            "oxygen_leave_restriction_notif_error_notification_disabled");

    public static final EventType leaveRestrictionNotifErrorNotInQe =
        EventType.create(
            "ui",
            "oxygen_leave_restriction_notif_error_not_in_qe");
  }

  /**
   * Both strings are oxygen_universal_stub_ plus choice or alternative_app, without the Event
   * ending that the field names carry.
   */
  public static class UniversalStubEvents {
    public static final EventType choiceEvent =
        EventType.create(
            "universal_stub",
            "oxygen_universal_stub_choice");

    public static final EventType alternativeAppEvent =
        EventType.create(
            "universal_stub",
            "oxygen_universal_stub_alternative_app");
  }

  /**
   * All six field names end in Event, which the strings leave out. Each string is
   * oxygen_firstparty_ plus the rest of the field name in snake_case.
   */
  public static class FirstPartyEvents {
    public static final EventType forcedUpdateCheckEvent =
        EventType.create(
            "firstparty",
            "oxygen_firstparty_forced_update_check");

    /**
     * Scheduled and executing are two separate events for the forced sync check, while the
     * constant above uses update instead of sync. The three share no prefix beyond forced_.
     */
    public static final EventType forcedSyncCheckScheduledEvent =
        EventType.create(
            "firstparty",
            "oxygen_firstparty_forced_sync_check_scheduled");

    public static final EventType forcedSyncCheckExecutingEvent =
        EventType.create(
            "firstparty",
            "oxygen_firstparty_forced_sync_check_executing");

    public static final EventType tosAcceptedEvent =
        EventType.create(
            "firstparty",
            "oxygen_firstparty_tos_accepted");

    public static final EventType appUninstalledEvent =
        EventType.create(
            "firstparty",
            "oxygen_firstparty_app_uninstalled");

    public static final EventType appInstalledEvent =
        EventType.create(
            "firstparty",
            "oxygen_firstparty_app_installed");
  }

  /**
   * A started event and two outcomes, succeeded or failed. Each string is
   * oxygen_release_info_fetch_ plus that word.
   */
  public static class ReleaseInfoFetchEvents {
    public static final EventType releaseInfoFetchStartedEvent =
        EventType.create(
            "release_info_fetch",
            "oxygen_release_info_fetch_started");

    public static final EventType releaseInfoFetchSucceededEvent =
        EventType.create(
            "release_info_fetch",
            "oxygen_release_info_fetch_succeeded");

    public static final EventType releaseInfoFetchFailedEvent =
        EventType.create(
            "release_info_fetch",
            "oxygen_release_info_fetch_failed");
  }
}
