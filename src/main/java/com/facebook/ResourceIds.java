/*
 * Supplies integer identifiers, sorted into nested classes by resource kind, plus one block that
 * pairs an attribute array with index constants into it; nothing here is computed and no class has
 * methods. Every value is written as an int literal or an array of them. A field either gets its
 * literal on the declaration, making it a compile-time constant that the Java compiler copies into
 * callers, or is left blank and assigned in its class's static block, so it is read at run time.
 * Each nested class initializes on its own, at the first run-time read of one of its non-constant
 * fields, and no assignment reads another field.
 */
package com.facebook;

/**
 * Serves only as a namespace. Its one field, iconIds, is set up when the outer class initializes.
 * Each nested class is static and initializes separately, so reading a member of StringRes or
 * IdRes never runs the iconIds initializer, and reading iconIds never runs any nested static
 * block. The nested classes do not refer to one another, so any one of them can be edited without
 * touching the rest, as long as the field names callers compile against stay the same.
 */
public class ResourceIds {
    /**
     * Holds 2131296382 and 2131296383, the same numbers as DrawableRes.fb_ic_checkmark_filled_16
     * and DrawableRes.fb_ic_cross_filled_16. They are written as literals rather than references
     * to those fields, so changing either drawable value leaves this array as it is until it is
     * edited too. Index 0 pairs with the checkmark value and index 1 with the cross value. The
     * final modifier fixes only the array reference: any element can still be overwritten, and
     * every reader shares this one array, so treat its contents as read-only.
     */
    public static final int[] iconIds = {2131296382, 2131296383};

    /**
     * Pairs the GlyphButton array with fourteen index constants, each naming a position in that
     * array rather than an identifier of its own. For example, GlyphButton_android_textSize is 0
     * and selects 16842901, and GlyphButton_textAppearance is 13 and selects 2130969146. All
     * fifteen members are assigned in the static block below, so none of them is a compile-time
     * constant, none can serve as a switch label, and the first read of any of them runs that
     * block.
     */
    public static class StyleableGlyphButton {
        /**
         * Position 7, which selects 16843118 in GlyphButton. The four drawable positions run 6 to
         * 9 in top, bottom, left, right order, while the declarations here follow name order, so
         * declaration order says nothing about array position.
         */
        public static final int GlyphButton_android_drawableBottom;
        /**
         * Position 8 in GlyphButton, selecting 16843119; it lies between drawableBottom at 7 and
         * drawableRight at 9.
         */
        public static final int GlyphButton_android_drawableLeft;
        /**
         * Position 10, selecting 16843121, directly after the four drawable slots 6 to 9. Name
         * order puts it between drawableLeft (8) and drawableRight (9), even though its index is
         * larger than both.
         */
        public static final int GlyphButton_android_drawablePadding;
        /**
         * Position 9, selecting 16843120, the last of the four consecutive drawable slots.
         */
        public static final int GlyphButton_android_drawableRight;
        /**
         * Position 6, selecting 16843117, the first of the drawable slots; it is declared after
         * the others only because of its name.
         */
        public static final int GlyphButton_android_drawableTop;
        /**
         * Position 12, selecting 16843692, the last of the thirteen elements below 2130000000.
         */
        public static final int GlyphButton_android_fontFamily;
        /**
         * Position 5, selecting 16843091; the next element, at 6, jumps to 16843117.
         */
        public static final int GlyphButton_android_maxLines;
        /**
         * Position 4, selecting 16843087, the first element after the run 16842901 to 16842904 at
         * positions 0 to 3.
         */
        public static final int GlyphButton_android_text;
        /**
         * Position 11, selecting 16843660, which follows 16843121 at position 10 with a gap of
         * 539.
         */
        public static final int GlyphButton_android_textAllCaps;
        /**
         * Position 3, selecting 16842904, the last of the four consecutive values that open the
         * array.
         */
        public static final int GlyphButton_android_textColor;
        /**
         * Position 0, selecting 16842901, the smallest element; a lookup that uses this index
         * reads the first slot.
         */
        public static final int GlyphButton_android_textSize;
        /**
         * Position 2, selecting 16842903, between typeface at 1 and textColor at 3.
         */
        public static final int GlyphButton_android_textStyle;
        /**
         * Position 1, selecting 16842902, one above the value at textSize's position 0.
         */
        public static final int GlyphButton_android_typeface;
        /**
         * Position 13, the last slot, selecting 2130969146. It is the only index constant whose
         * name lacks the android_ part and the only element above 2 billion, so the largest value
         * sits at the highest index.
         */
        public static final int GlyphButton_textAppearance;
        /**
         * Holds fourteen values whose positions are what the index constants above name, with each
         * of 0 through 13 used by exactly one constant. Inserting or removing an element shifts
         * every later position, so each affected index constant must change with it; for example,
         * inserting a value before 16843087 would move the text slot from 4 to 5. As with iconIds,
         * final protects only the reference, so the elements must be treated as read-only.
         */
        public static final int[] GlyphButton;

        static {
            // Runs once, when StyleableGlyphButton initializes. Each blank final must be assigned
            // exactly once here, or the class will not compile, and no assignment reads another
            // field, so the lines can be reordered freely. The array assignment and the index
            // assignments must still agree, because nothing checks that an index lands on the
            // intended element.
            GlyphButton_android_drawableBottom = 7;
            GlyphButton_android_drawableLeft = 8;
            GlyphButton_android_drawablePadding = 10;
            GlyphButton_android_drawableRight = 9;
            GlyphButton_android_drawableTop = 6;
            GlyphButton_android_fontFamily = 12;
            GlyphButton_android_maxLines = 5;
            GlyphButton_android_text = 4;
            GlyphButton_android_textAllCaps = 11;
            GlyphButton_android_textColor = 3;
            GlyphButton_android_textSize = 0;
            GlyphButton_android_textStyle = 2;
            GlyphButton_android_typeface = 1;
            GlyphButton_textAppearance = 13;
            // Lists the values in ascending order, from 16842901 up to 2130969146. The order
            // matters only through the index constants: position k here is what any index constant
            // equal to k selects, so changing order without renumbering those constants silently
            // selects the wrong value.
            GlyphButton = new int[]{16842901, 16842902, 16842903, 16842904, 16843087, 16843091, 16843117, 16843118,
                    16843119, 16843120, 16843121, 16843660, 16843692, 2130969146};
        }
    }

    /**
     * Maps style names to ids. Most fields are compile-time constants, while four
     * (Animation_Dialog_Download, Theme_AppManager_Base_Dialog, Theme_AppManager_NoActionBar and
     * Theme_Dialog) are blank finals filled in by the static block. Because of that split, case
     * StyleRes.Animation_Dialog is a legal switch label but case
     * StyleRes.Animation_Dialog_Download is not, and a caller reading only the constants never
     * triggers StyleRes initialization.
     */
    public static class StyleRes {
        /**
         * A compile-time constant: code in other classes that reads it gets 2131886083 copied into
         * its own bytecode. Changing the number here therefore reaches those callers only when
         * they are recompiled.
         */
        public static final int Animation = 2131886083;
        public static final int Animation_Dialog = 2131886088;
        /**
         * Blank final, set to 2131886089 in the static block, one above Animation_Dialog's
         * 2131886088. Reading it at run time initializes StyleRes if that has not happened yet,
         * and callers see a new value without recompiling, unlike the constant fields around it.
         */
        public static final int Animation_Dialog_Download;
        public static final int AppDetailTitleTextStyle = 2131886091;
        public static final int AppDetailsBackButtonBackground = 2131886092;
        public static final int AppManager_AppInfo_Button = 2131886093;
        public static final int AppManager_AppInfo_Preference_TextView_Headline_Meta = 2131886094;
        public static final int AppManager_AppInfo_Preferences_TextView_Headline = 2131886095;
        public static final int AppManager_AppInfo_TextView_Base = 2131886096;
        public static final int AppManager_AppInfo_TextView_Headline = 2131886097;
        public static final int AppManager_AppInfo_TextView_Headline_Meta = 2131886098;
        public static final int AppManager_AppInfo_TextView_Label = 2131886099;
        public static final int AppManager_AppInfo_TextView_Label_Description = 2131886100;
        public static final int AppManager_AppInfo_TextView_Label_Meta = 2131886101;
        public static final int AppManager_AppInfo_TextView_Label_Name = 2131886102;
        public static final int AppManager_AppInfo_TextView_Title = 2131886103;
        public static final int AppManager_AppInfo_TextView_Title_Description = 2131886104;
        public static final int AppManager_AppInfo_TextView_Title_Preferences = 2131886105;
        public static final int AppManager_AppInfo_Toolbar_TextView = 2131886106;
        public static final int AppSizeTextStyle = 2131886107;
        /**
         * Has 2131886298, while the similarly named Widget_AppCompat_ProgressBar_Horizontal
         * further down has 2131886723. Each name carries its own number, so similar names must not
         * be taken to mean related or interchangeable values.
         */
        public static final int Base_Widget_AppCompat_ProgressBar_Horizontal = 2131886298;
        public static final int CheckBoxTheme = 2131886327;
        public static final int CrashReporButtonStyle = 2131886328;
        public static final int OxpProgressHorizontal = 2131886340;
        public static final int ProductDetailSubtitleTextStyle = 2131886355;
        public static final int ProductDetailTitleTextStyle = 2131886356;
        public static final int TextAppearance = 2131886406;
        public static final int TextAppearance_About_ActionBar_Title = 2131886407;
        public static final int TextAppearance_AppManager_About_PopupMenu_Large = 2131886456;
        public static final int TextAppearance_AppManager_About_PopupMenu_Small = 2131886457;
        public static final int TextAppearance_Dialog = 2131886474;
        public static final int TextAppearance_Dialog_Button = 2131886475;
        public static final int TextAppearance_Dialog_Button_Primary = 2131886476;
        public static final int TextAppearance_Dialog_Warning = 2131886477;
        public static final int TextAppearance_OxpInternal_Large = 2131886494;
        public static final int TextAppearance_OxpInternal_Small = 2131886495;
        public static final int TextAppearance_OxpInternal_SmallDark = 2131886496;
        public static final int TextAppearance_OzoneUi = 2131886497;
        public static final int TextAppearance_OzoneUi_Card = 2131886498;
        public static final int TextAppearance_OzoneUi_Card_Body = 2131886499;
        public static final int TextAppearance_OzoneUi_Card_Title = 2131886500;
        public static final int TextAppearance_OzoneUi_ContentRow = 2131886501;
        public static final int TextAppearance_OzoneUi_ContentRow_AccessoryText = 2131886502;
        public static final int TextAppearance_OzoneUi_ContentRow_Subtitle = 2131886503;
        public static final int TextAppearance_OzoneUi_ContentRow_Title = 2131886504;
        public static final int TextAppearance_OzoneUi_Widget = 2131886505;
        public static final int TextAppearance_OzoneUi_Widget_Button = 2131886506;
        public static final int TextAppearance_OzoneUi_Widget_Button_Inverse = 2131886507;
        public static final int TextAppearance_OzoneUi_Widget_Button_Secondary = 2131886508;
        public static final int TextAppearance_Permission = 2131886509;
        public static final int TextAppearance_Permission_Item = 2131886510;
        public static final int TextAppearance_Permission_SubItem = 2131886511;
        public static final int TextAppearance_TitleBar = 2131886512;
        public static final int TextAppearance_TitleBar_Button = 2131886513;
        public static final int TextAppearance_TitleBar_Description = 2131886514;
        public static final int TextAppearance_TitleBar_Subtitle = 2131886515;
        public static final int TextAppearance_TitleBar_Title = 2131886516;
        public static final int TextAppearance_TitleBar_TitleNoIcon = 2131886517;
        /**
         * Starts the Theme group at 2131886521. The following Theme_AppManager fields form one
         * unbroken run from 2131886544 to 2131886558, and that run mixes constants with the blank
         * finals Base_Dialog (2131886549) and NoActionBar (2131886551), so whether a field is
         * constant or blank has no bearing on its number.
         */
        public static final int Theme = 2131886521;
        public static final int Theme_AppManager = 2131886544;
        public static final int Theme_AppManager_About = 2131886545;
        public static final int Theme_AppManager_AppInfo = 2131886546;
        public static final int Theme_AppManager_AppInfo_Base = 2131886547;
        public static final int Theme_AppManager_Base = 2131886548;
        /**
         * Blank final, assigned 2131886549 below, which fills the slot between
         * Theme_AppManager_Base (2131886548) and Theme_AppManager_Dialog (2131886550).
         */
        public static final int Theme_AppManager_Base_Dialog;
        public static final int Theme_AppManager_Dialog = 2131886550;
        /**
         * Blank final, assigned 2131886551 below, between Theme_AppManager_Dialog (2131886550) and
         * Theme_AppManager_Overlay (2131886552). Since it is not a constant, code that must use it
         * as a switch label or annotation value will not compile.
         */
        public static final int Theme_AppManager_NoActionBar;
        public static final int Theme_AppManager_Overlay = 2131886552;
        public static final int Theme_AppManager_Overlay_NoActionBar = 2131886553;
        public static final int Theme_AppManager_Parent = 2131886554;
        public static final int Theme_AppManager_Parent_Dialog = 2131886555;
        public static final int Theme_AppManager_StubInstall = 2131886556;
        public static final int Theme_AppManager_Transparent = 2131886557;
        public static final int Theme_AppManager_Transparent_NoAnimation = 2131886558;
        /**
         * Blank final, assigned 2131886565 below. That number falls between
         * Theme_AppManager_Transparent_NoAnimation (2131886558) and Theme_Overlay (2131886615), so
         * it does not belong to the consecutive Theme_AppManager run.
         */
        public static final int Theme_Dialog;
        public static final int Theme_Overlay = 2131886615;
        public static final int TitleTextStyle = 2131886664;
        public static final int Widget = 2131886665;
        public static final int Widget_AppCompat_ProgressBar_Horizontal = 2131886723;
        public static final int Widget_AppManager_Button = 2131886739;
        public static final int Widget_AppManager_Button_Borderless = 2131886740;
        public static final int Widget_AppManager_Dialog_Button_Borderless = 2131886741;
        public static final int Widget_Dialog = 2131886755;
        public static final int Widget_Dialog_Button = 2131886756;
        public static final int Widget_Dialog_Button_Bordered = 2131886757;
        public static final int Widget_Dialog_Button_Inverse = 2131886758;
        /**
         * Has 2131886855. The number just above, 2131886856, belongs to
         * Widget_Ozone_ProgressBar_Horizontal at the end of the class, and the OzoneUi button run
         * follows at 2131886857 to 2131886863.
         */
        public static final int Widget_NotNow_Button_Rounded = 2131886855;
        public static final int Widget_OzoneUi_Button = 2131886857;
        public static final int Widget_OzoneUi_Button_Inverse = 2131886858;
        public static final int Widget_OzoneUi_Button_Rounded = 2131886859;
        public static final int Widget_OzoneUi_Button_Rounded_Upsell = 2131886860;
        public static final int Widget_OzoneUi_Button_Rounded_V2 = 2131886861;
        public static final int Widget_OzoneUi_Button_Rounded_V3 = 2131886862;
        public static final int Widget_OzoneUi_Button_Rounded_V4 = 2131886863;
        /**
         * Declared last but numbered 2131886856, below the seven fields just before it (2131886857
         * to 2131886863). The names are ordered by character code, and 'U' in OzoneUi sorts before
         * '_', so declaration order does not follow numeric order and no code should assume it
         * does.
         */
        public static final int Widget_Ozone_ProgressBar_Horizontal = 2131886856;

        static {
            // Runs once, on the first run-time read of one of the four blank finals; reading only
            // constants never runs it. The four assignments are independent literals, so their
            // order does not matter, but each must stay, because a blank static final left
            // unassigned is a compile error.
            Animation_Dialog_Download = 2131886089;
            Theme_AppManager_Base_Dialog = 2131886549;
            Theme_AppManager_NoActionBar = 2131886551;
            Theme_Dialog = 2131886565;
        }
    }

    /**
     * Maps string names to ids. Most fields here are blank finals assigned in the static block, so
     * reading them at run time initializes StringRes, and they cannot be switch labels. The inline
     * ones, such as app_icon_image_view_description, are constants copied into callers. Values
     * rise with the declarations in runs: app_icon_image_view_description is 2131820573, and the
     * two blank finals after it take 2131820574 and 2131820575.
     */
    public static class StringRes {
        /**
         * Blank final, assigned 2131820544 in the static block, below
         * app_icon_image_view_description's 2131820573. Its leading underscores come first in
         * character-code order, which is why it is declared first.
         */
        public static final int __external__pagesmanager_app_name;
        /**
         * Compile-time constant 2131820573, directly before the blank finals
         * app_not_installed_dialog_message (2131820574) and app_not_installed_dialog_title
         * (2131820575), so the constant/blank split runs across consecutive numbers.
         */
        public static final int app_icon_image_view_description = 2131820573;
        public static final int app_not_installed_dialog_message;
        public static final int app_not_installed_dialog_title;
        /**
         * These six fields begin with appamanager_ rather than the appmanager_ prefix the rest of
         * the class uses, so a search or filter on "appmanager_" misses them. Their values run
         * 2131820576 and then 2131820579 to 2131820583.
         */
        public static final int appamanager_preloaded_appmanager_disabled = 2131820576;
        public static final int appamanager_preloaded_cancel = 2131820579;
        public static final int appamanager_preloaded_enable_appmanager = 2131820580;
        public static final int appamanager_preloaded_go_to_settings = 2131820581;
        public static final int appamanager_preloaded_installer_disabled = 2131820582;
        public static final int appamanager_preloaded_turn_on = 2131820583;
        /**
         * Blank final, 2131820587 in the static block. The about group mixes forms: version code
         * through trademarks take 2131820587 to 2131820599 and 2131820612 at run time, while the
         * label and menu entries between them (2131820600 to 2131820611) are constants.
         */
        public static final int appmanager_about_app_version_code;
        public static final int appmanager_about_app_version_name;
        public static final int appmanager_about_cancel_button;
        public static final int appmanager_about_checking_for_updates;
        public static final int appmanager_about_disable_button;
        public static final int appmanager_about_disable_dialog_message;
        public static final int appmanager_about_disable_dialog_title;
        public static final int appmanager_about_facebook;
        public static final int appmanager_about_facebook_inc;
        /**
         * Compile-time constant 2131820600. The menu constants after it step unevenly: 2131820601,
         * 2131820604, 2131820607, 2131820610, 2131820611, so neighbouring numbers cannot be
         * derived from one another.
         */
        public static final int appmanager_about_label = 2131820600;
        public static final int appmanager_about_menu_check_updates = 2131820601;
        public static final int appmanager_about_menu_disable_apps = 2131820604;
        public static final int appmanager_about_menu_disable_updates = 2131820607;
        public static final int appmanager_about_menu_terms_of_service = 2131820610;
        public static final int appmanager_about_menu_third_party_notices = 2131820611;
        public static final int appmanager_about_trademarks;
        public static final int appmanager_app_info_about_label = 2131820613;
        public static final int appmanager_app_info_app_list_button = 2131820614;
        /**
         * Starts a pattern of groups of four blank finals, ending in app_descr, contact_address,
         * developer_email and developer_name, with consecutive values; this group takes 2131820615
         * to 2131820618. The later groups keep the same suffix order, so each group's four numbers
         * rise in that order.
         */
        public static final int appmanager_app_info_app_manager_app_descr;
        public static final int appmanager_app_info_app_manager_contact_address;
        public static final int appmanager_app_info_app_manager_developer_email;
        public static final int appmanager_app_info_app_manager_developer_name;
        /**
         * Compile-time constant 2131820619. The five constants after it (2131820620 to 2131820625)
         * continue the run, and then the next group of four blank finals resumes at 2131820626.
         */
        public static final int appmanager_app_info_back_button_description = 2131820619;
        public static final int appmanager_app_info_developer_contact_address_label = 2131820620;
        public static final int appmanager_app_info_developer_contact_email_label = 2131820621;
        public static final int appmanager_app_info_developer_contact_title = 2131820622;
        public static final int appmanager_app_info_developer_contact_website = 2131820623;
        public static final int appmanager_app_info_error_descr = 2131820624;
        public static final int appmanager_app_info_error_title = 2131820625;
        public static final int appmanager_app_info_fb4a_app_descr;
        public static final int appmanager_app_info_fb4a_contact_address;
        public static final int appmanager_app_info_fb4a_developer_email;
        public static final int appmanager_app_info_fb4a_developer_name;
        public static final int appmanager_app_info_fblite_app_descr;
        public static final int appmanager_app_info_fblite_contact_address;
        public static final int appmanager_app_info_fblite_developer_email;
        public static final int appmanager_app_info_fblite_developer_name;
        public static final int appmanager_app_info_ig_app_descr;
        public static final int appmanager_app_info_ig_contact_address;
        public static final int appmanager_app_info_ig_developer_email;
        public static final int appmanager_app_info_ig_developer_name;
        public static final int appmanager_app_info_iglite_app_descr;
        public static final int appmanager_app_info_iglite_contact_address;
        public static final int appmanager_app_info_iglite_developer_email;
        public static final int appmanager_app_info_iglite_developer_name;
        public static final int appmanager_app_info_installed_list_descr;
        public static final int appmanager_app_info_installed_list_empty_descr;
        public static final int appmanager_app_info_installed_list_title;
        public static final int appmanager_app_info_installer_app_descr;
        public static final int appmanager_app_info_installer_contact_address;
        public static final int appmanager_app_info_installer_developer_email;
        public static final int appmanager_app_info_installer_developer_name;
        public static final int appmanager_app_info_mlite_app_descr;
        public static final int appmanager_app_info_mlite_contact_address;
        public static final int appmanager_app_info_mlite_developer_email;
        public static final int appmanager_app_info_mlite_developer_name;
        public static final int appmanager_app_info_orca_app_descr;
        public static final int appmanager_app_info_orca_contact_address;
        public static final int appmanager_app_info_orca_developer_email;
        public static final int appmanager_app_info_orca_developer_name;
        public static final int appmanager_app_info_other_apps_list_descr;
        public static final int appmanager_app_info_other_apps_list_empty_descr;
        public static final int appmanager_app_info_other_apps_list_title;
        public static final int appmanager_app_info_pages_app_descr;
        public static final int appmanager_app_info_pages_contact_address;
        public static final int appmanager_app_info_pages_developer_email;
        public static final int appmanager_app_info_pages_developer_name;
        public static final int appmanager_app_info_services_app_descr;
        public static final int appmanager_app_info_services_contact_address;
        public static final int appmanager_app_info_services_developer_email;
        public static final int appmanager_app_info_services_developer_name;
        /**
         * Blank final 2131820668, while the fields after it alternate: the auto-update summary,
         * button description and notifications description are constants (2131820669 to
         * 2131820671), the next two are blank (2131820672, 2131820673), and the update-available
         * summary is a constant again (2131820674).
         */
        public static final int appmanager_app_info_settings_auto_update_headline;
        public static final int appmanager_app_info_settings_auto_update_summary = 2131820669;
        public static final int appmanager_app_info_settings_button_description = 2131820670;
        public static final int appmanager_app_info_settings_notifications_descr = 2131820671;
        public static final int appmanager_app_info_settings_surface_title;
        public static final int appmanager_app_info_settings_update_available_headline;
        public static final int appmanager_app_info_settings_update_available_summary = 2131820674;
        public static final int appmanager_app_info_updated_list_descr;
        public static final int appmanager_app_info_updated_list_empty_descr;
        public static final int appmanager_app_info_updated_list_title;
        public static final int appmanager_app_info_version_label = 2131820678;
        public static final int appmanager_app_info_whatsapp_app_descr;
        public static final int appmanager_app_info_whatsapp_contact_address;
        public static final int appmanager_app_info_whatsapp_developer_email;
        public static final int appmanager_app_info_whatsapp_developer_name;
        /**
         * Blank final, 2131820683 at run time, followed by the constant placeholder at 2131820684;
         * code that switches on these values can use the placeholder as a case label but not this
         * field.
         */
        public static final int appmanager_app_name;
        public static final int appmanager_app_size_placeholder = 2131820684;
        public static final int appmanager_cancel_update_dialog_cancel_button;
        public static final int appmanager_cancel_update_dialog_continue_button;
        public static final int appmanager_cancel_update_dialog_message;
        public static final int appmanager_cancel_update_dialog_title;
        public static final int appmanager_channel_download_success_high_label;
        public static final int appmanager_channel_download_success_label;
        public static final int appmanager_channel_download_success_low_label;
        public static final int appmanager_channel_download_success_medium_label;
        public static final int appmanager_channel_group_all_apps_label;
        public static final int appmanager_channel_group_home_label;
        public static final int appmanager_channel_group_oculus_label;
        public static final int appmanager_channel_group_other_label;
        public static final int appmanager_channel_group_provisioning_label;
        public static final int appmanager_channel_grouping;
        public static final int appmanager_channel_home_label;
        public static final int appmanager_channel_install_retry_label;
        public static final int appmanager_channel_leave_restriction_label;
        public static final int appmanager_channel_misc_label;
        public static final int appmanager_channel_provisioning_label;
        public static final int appmanager_channel_update_available_label;
        public static final int appmanager_channel_update_installed_label;
        /**
         * Blank final 2131820710, while its lowercase variant below is the constant 2131820712.
         * The two are separate ids, so code must pick the one it means rather than derive one from
         * the other.
         */
        public static final int appmanager_continue_tos;
        public static final int appmanager_continue_tos_lowercase = 2131820712;
        /**
         * Compile-time constants 2131820714 and 2131820717, with the blank crashreport title after
         * them at 2131820720, three above the send button.
         */
        public static final int appmanager_crashreport_context_dialog = 2131820714;
        public static final int appmanager_crashreport_send_button = 2131820717;
        public static final int appmanager_crashreport_title;
        public static final int appmanager_default_notif_install_retry_content;
        public static final int appmanager_default_notif_leave_restriction_content;
        public static final int appmanager_default_notif_leave_restriction_title;
        public static final int appmanager_detected_low_storage_dialog_body;
        public static final int appmanager_detected_low_storage_dialog_body_lite;
        public static final int appmanager_detected_low_storage_dialog_button;
        public static final int appmanager_detected_low_storage_dialog_title;
        public static final int appmanager_dialog_cancel = 2131820729;
        public static final int appmanager_finished_activity_fail_text;
        public static final int appmanager_finished_activity_success_text;
        public static final int appmanager_install_accept_and_install;
        public static final int appmanager_install_accept_and_update;
        public static final int appmanager_install_failed;
        public static final int appmanager_install_failed_accept;
        public static final int appmanager_install_failed_insufficient_storage_body_install;
        public static final int appmanager_install_failed_insufficient_storage_body_lite;
        public static final int appmanager_install_failed_insufficient_storage_body_update;
        public static final int appmanager_install_failed_insufficient_storage_manage_button;
        public static final int appmanager_install_failed_insufficient_storage_manage_button_lower;
        public static final int appmanager_install_failed_insufficient_storage_title;
        public static final int appmanager_install_failed_network_body_install;
        public static final int appmanager_install_failed_network_body_update;
        public static final int appmanager_install_failed_network_button;
        public static final int appmanager_install_failed_network_button_lower;
        public static final int appmanager_install_failed_network_title;
        public static final int appmanager_install_failed_retry;
        public static final int appmanager_install_failed_retry_later;
        public static final int appmanager_install_failed_title;
        public static final int appmanager_install_needs_access_to;
        public static final int appmanager_install_network_failed;
        public static final int appmanager_install_network_failed_title;
        public static final int appmanager_install_not_available;
        public static final int appmanager_install_not_available_title;
        public static final int appmanager_install_progress_download_complete;
        public static final int appmanager_install_progress_download_failed;
        public static final int appmanager_install_progress_downloading;
        public static final int appmanager_install_progress_downloading_paused;
        public static final int appmanager_install_progress_downloading_pending;
        public static final int appmanager_install_progress_downloading_waiting_network;
        public static final int appmanager_install_progress_downloading_waiting_network_wifi;
        public static final int appmanager_install_progress_downloading_waiting_retry;
        public static final int appmanager_install_progress_installing;
        public static final int appmanager_install_progress_preparing_to_install;
        public static final int appmanager_install_progress_preparing_to_update;
        public static final int appmanager_install_progress_queued_download;
        public static final int appmanager_install_progress_queued_install;
        public static final int appmanager_install_progress_size_downloading;
        public static final int appmanager_install_progress_verifying;
        public static final int appmanager_install_success_notif_content_auto_download_non_zr;
        public static final int appmanager_install_success_notif_content_manual_install_non_zr;
        public static final int appmanager_install_success_notif_content_zr;
        public static final int appmanager_install_success_notif_title_auto_download;
        public static final int appmanager_install_success_notif_title_manual_install;
        public static final int appmanager_localapk_setup_text;
        /**
         * This cross-install dialog run is all constants: 2131820787, 2131820788, 2131820789, then
         * 2131820792, 2131820793 and 2131820794 for the checkbox description below. The preceding
         * field, appmanager_localapk_setup_text, is blank at 2131820786, so the run starts one
         * number past it.
         */
        public static final int appmanager_messenger_cross_install_dialog_message_after = 2131820787;
        public static final int appmanager_messenger_cross_install_dialog_message_before = 2131820788;
        public static final int appmanager_messenger_cross_install_dialog_primary_button = 2131820789;
        public static final int appmanager_messenger_cross_install_dialog_secondary_button = 2131820792;
        public static final int appmanager_messenger_cross_install_dialog_title = 2131820793;
        public static final int appmanager_network_dialog_mobile_consent_checkbox_description = 2131820794;
        public static final int appmanager_network_use_wifi_only;
        public static final int appmanager_not_now;
        public static final int appmanager_not_now_lower;
        public static final int appmanager_notif_action_button_download_over_data;
        public static final int appmanager_notif_action_button_update_now;
        public static final int appmanager_notif_blocked_update;
        public static final int appmanager_notif_download_failed;
        public static final int appmanager_notif_downloaded;
        public static final int appmanager_notif_downloading_app;
        public static final int appmanager_notif_downloading_paused;
        public static final int appmanager_notif_downloading_pending;
        public static final int appmanager_notif_downloading_waiting_network;
        public static final int appmanager_notif_downloading_waiting_network_wifi;
        public static final int appmanager_notif_downloading_waiting_retry;
        public static final int appmanager_notif_install_failed;
        public static final int appmanager_notif_installed;
        public static final int appmanager_notif_installing_app;
        public static final int appmanager_notif_oculus_bundled_text;
        public static final int appmanager_notif_oculus_bundled_title;
        public static final int appmanager_notif_queued_download_app;
        public static final int appmanager_notif_queued_install_app;
        public static final int appmanager_notif_setting_up;
        public static final int appmanager_notif_update_failed;
        public static final int appmanager_notif_updated;
        public static final int appmanager_notif_verifying_app;
        public static final int appmanager_preloaded_enable_installer = 2131820828;
        public static final int appmanager_preloaded_playstore_link_text = 2131820829;
        public static final int appmanager_report_not_sent_title;
        public static final int appmanager_report_sent_title;
        public static final int appmanager_tos_subtitle = 2131820832;
        public static final int appmanager_tos_title = 2131820833;
        public static final int appmanager_try_facebook_lite;
        public static final int appmanager_try_facebook_lite_description;
        public static final int appmanager_try_facebook_lite_lower;
        public static final int appmanager_try_facebook_lite_title;
        public static final int appmanager_update_network_use_wifi_only;
        public static final int appmanager_update_use_any_network;
        public static final int appmanager_update_use_network;
        public static final int appmanager_use_any_network;
        public static final int appmanager_use_network;
        public static final int appmanager_web_install_button_label;
        public static final int appmanager_web_install_message_title_appname;
        public static final int appmanager_wifi_upsell_notif_text;
        public static final int appmanager_wifi_upsell_notif_title;
        public static final int appmanager_zero_rated_notif_update_upsell;
        public static final int appmanager_zero_rated_notif_update_upsell_alternate;
        /**
         * A pair of constants, 2131820870 and 2131820871; the auto-update fields after them are
         * blank finals at 2131820872 to 2131820874.
         */
        public static final int auto_start_landing_default_text = 2131820870;
        public static final int auto_start_toast_default_text = 2131820871;
        public static final int auto_update_off_summary;
        public static final int auto_update_setting_summary;
        public static final int auto_update_setting_title;
        /**
         * Compile-time constant 2131820875. The eight blank upsell fields below take 2131820877 to
         * 2131820883 and then 2131820885, so the last one skips a number.
         */
        public static final int back_button_description = 2131820875;
        public static final int bundled_upsell_facebook_default_install_button_text;
        public static final int bundled_upsell_facebook_default_install_toast_text;
        public static final int bundled_upsell_facebook_default_subtitle_text;
        public static final int bundled_upsell_facebook_default_title_text;
        public static final int bundled_upsell_messenger_default_install_button_text;
        public static final int bundled_upsell_messenger_default_install_toast_text;
        public static final int bundled_upsell_messenger_default_subtitle_text;
        public static final int bundled_upsell_messenger_default_title_text;
        /**
         * Four blank finals with consecutive values 2131820886 to 2131820889, assigned in the same
         * order they are declared.
         */
        public static final int byte_size_bytes;
        public static final int byte_size_kb;
        public static final int byte_size_mb;
        public static final int byte_size_mb_decimal_digit;
        public static final int cross_install_apps_connector = 2131820895;
        /**
         * Compile-time constants 2131820896 and 2131820897, with the same-named send-report field
         * below being a blank final at 2131820898. IdRes declares fields with these same three
         * names but different numbers (2131230952 to 2131230954), so always qualify them with
         * their class; a static import on demand of both classes makes an unqualified use
         * ambiguous and fails to compile.
         */
        public static final int deviceinfo_menu_about = 2131820896;
        public static final int deviceinfo_menu_refresh = 2131820897;
        public static final int deviceinfo_menu_sendreport;
        public static final int deviceinfo_msg_sendreport;
        public static final int deviceinfo_toolbar_title;
        public static final int failed_show_network_settings;
        public static final int fb4a_app_name;
        public static final int fb4a_install_description;
        public static final int fb4a_learn_more;
        /**
         * Compile-time constant 2131820909, one below the blank app-name field that follows at
         * 2131820910. A launcher-name id and an app-name id are separate numbers, so one cannot
         * stand in for the other.
         */
        public static final int fblite_app_launcher_name = 2131820909;
        public static final int fblite_app_name;
        public static final int fblite_learn_more;
        public static final int fetch_release_info_failure_notification_text;
        public static final int fetch_release_info_failure_notification_title;
        public static final int html_url_link_builder;
        public static final int ig_install_description;
        public static final int ig_learn_more;
        public static final int ig_privacy_url;
        public static final int ig_tos_url;
        public static final int iglite_app_name;
        public static final int iglite_learn_more;
        public static final int iglite_privacy_url;
        public static final int iglite_tos_url;
        public static final int initial_distribution_gk_fetch_notification_text;
        public static final int initial_distribution_gk_fetch_notification_title;
        public static final int initial_distribution_install_notification_text;
        public static final int initial_distribution_install_notification_title;
        public static final int instagram_app_name;
        public static final int install_button_disabled_text;
        public static final int install_button_disabled_text_ig;
        public static final int install_button_label_install;
        public static final int install_button_label_install_free;
        public static final int install_button_label_install_v2;
        public static final int install_button_label_update;
        public static final int install_button_label_update_free;
        public static final int install_button_label_update_v2;
        public static final int install_message;
        public static final int installer_app_name;
        public static final int lite_install_description;
        /**
         * Six compile-time constants, 2131820946 to 2131820951, in an unbroken run; the blank
         * field just before them is at 2131820945 and the next blank after them at 2131820956.
         */
        public static final int locale_selector_dot_separator = 2131820946;
        public static final int locale_selector_first_option_dummy_locale = 2131820947;
        public static final int locale_selector_more_label = 2131820948;
        public static final int locale_selector_second_option_dummy_locale = 2131820949;
        public static final int manage_app_updates = 2131820950;
        public static final int manage_app_updates_description = 2131820951;
        public static final int messenger_app_name;
        public static final int messenger_install_description;
        public static final int missing_installer;
        /**
         * Compile-time constant 2131820959, one below the blank app-name field at 2131820960. The
         * two consent fields after that are constants again (2131820961, 2131820962).
         */
        public static final int mlite_app_launcher_name = 2131820959;
        public static final int mlite_app_name;
        public static final int mobile_consent_setting_summary = 2131820961;
        public static final int mobile_consent_setting_title = 2131820962;
        public static final int mobile_data_app_size_checkbox_text;
        public static final int mobile_data_button_text;
        public static final int mobile_data_checkbox_text;
        /**
         * Compile-time constant 2131820968, three above the blank mobile_data_checkbox_text at
         * 2131820965; the network dialog title that follows jumps to 2131821004.
         */
        public static final int mobile_data_future_consent_checkbox_text = 2131820968;
        public static final int network_dialog_title;
        public static final int network_failure_default_subtitle_text;
        public static final int network_failure_default_title_text;
        public static final int network_settings_button_text;
        public static final int network_update_dialog_title;
        public static final int no_managed_first_party_apps_dialog_message;
        public static final int no_managed_first_party_apps_dialog_title;
        /**
         * Compile-time constant 2131821011, followed by the blank not_now_button_text at
         * 2131821012 and the constant not_now_button_text_v2 at 2131821013. Code choosing between
         * the plain and v2 labels picks between two distinct ids, only one of which is a constant.
         */
        public static final int no_new_permissions = 2131821011;
        public static final int not_now_button_text;
        public static final int not_now_button_text_v2 = 2131821013;
        public static final int orca_learn_more;
        /**
         * Starts a run from 2131821020 to 2131821027 that is all constants except
         * privacy_policy_url, which is a blank final at 2131821022 in the middle of it.
         */
        public static final int permission_details_item = 2131821020;
        public static final int privacy_button_text = 2131821021;
        public static final int privacy_policy_url;
        public static final int product_details_size_text = 2131821023;
        public static final int product_details_text_placeholder = 2131821024;
        public static final int product_details_title_text = 2131821025;
        public static final int product_details_version_text = 2131821026;
        public static final int program_name = 2131821027;
        public static final int retry_dialog_network_settings;
        public static final int services_app_name = 2131821032;
        /**
         * Compile-time constant 2131821033. IdRes also has a field named short_data_disclaimer,
         * with 2131231289, so the qualifying class decides which number an unqualified static
         * import resolves to, and importing both on demand makes the bare name ambiguous.
         */
        public static final int short_data_disclaimer = 2131821033;
        public static final int stub_message_tile_update_appname;
        public static final int stub_message_tile_update_appname_size;
        public static final int stub_message_title_install_appname;
        public static final int stub_message_title_install_appname_size;
        public static final int stub_message_title_welcome_appname;
        public static final int stubinstall_enable_dialog_message;
        public static final int stubinstall_enable_dialog_settings;
        public static final int stubinstall_enable_dialog_title;
        public static final int stubinstall_playstore_link_text;
        /**
         * Compile-time constant 2131821046, one below the blank terms_url at 2131821047.
         */
        public static final int terms_button_text = 2131821046;
        public static final int terms_url;
        public static final int tos_dialog_ig_text;
        public static final int tos_dialog_ig_text_terms;
        public static final int tos_dialog_ig_title;
        public static final int tos_dialog_text;
        public static final int tos_dialog_text_learnmore;
        public static final int tos_dialog_text_privacy;
        public static final int tos_dialog_text_terms;
        public static final int tos_dialog_title;
        /**
         * Spelled univeral_ as it stands, unlike the universal_ fields after it, so a search on
         * "universal_" misses it; its value is 2131821058, one below
         * universal_downgrade_learn_more.
         */
        public static final int univeral_downgrade_learn_more_url;
        public static final int universal_downgrade_learn_more;
        public static final int universal_downgrade_msg;
        public static final int universal_downgrade_title;
        public static final int universal_messenger_downgrade_msg;
        public static final int universal_messenger_downgrade_title;
        public static final int universal_messenger_upgrade_msg;
        public static final int universal_messenger_upgrade_title;
        public static final int universal_upgrade_downgrade_cancel;
        public static final int universal_upgrade_downgrade_install;
        public static final int universal_upgrade_msg;
        public static final int universal_upgrade_title;
        public static final int unowned_permission_group;
        public static final int update_button_label;
        /**
         * Compile-time constant 2131821076, between the blank update_button_label (2131821073) and
         * update_message (2131821077). The two free variants below are constants at 2131821079 and
         * 2131821080.
         */
        public static final int update_cancel_text = 2131821076;
        public static final int update_message;
        public static final int update_message_free = 2131821079;
        public static final int update_message_free_alternate = 2131821080;
        public static final int update_message_without_appname;
        public static final int update_network_status_text;
        public static final int update_no_network_connection_subtitle_text;
        public static final int update_no_network_connection_title_text;
        public static final int update_settings_category_title;
        public static final int update_title_no_stub_install_text;
        public static final int update_title_setting_up_text;
        public static final int update_title_text;
        public static final int update_use_mobile_data_button_text;
        /**
         * Blank finals 2131821097 and 2131821098 for the host and scheme. They are read at run
         * time, so a caller that copies them into its own constant will not compile.
         */
        public static final int uri_host;
        public static final int uri_scheme;
        public static final int use_mobile_data_default_subtitle_text;
        /**
         * Compile-time constant 2131821100, the only constant among the last eight fields of this
         * class.
         */
        public static final int view_details_text = 2131821100;
        public static final int wa_privacy_url;
        public static final int wa_tos_url;
        public static final int whatsapp_app_name;
        public static final int zero_rating_install_free_text;
        /**
         * Last declared field, a blank final assigned 2131821105 as the final line of the static
         * block.
         */
        public static final int zero_rating_update_free_text;

        static {
            // Runs once, on the first run-time read of any blank final above. Every assignment is
            // an independent literal, so the order of lines carries no meaning, but each declared
            // blank final must be assigned exactly once here: removing a line or adding a second
            // assignment for the same field fails to compile.
            __external__pagesmanager_app_name = 2131820544;
            app_not_installed_dialog_message = 2131820574;
            app_not_installed_dialog_title = 2131820575;
            appmanager_about_app_version_code = 2131820587;
            appmanager_about_app_version_name = 2131820588;
            appmanager_about_cancel_button = 2131820589;
            appmanager_about_checking_for_updates = 2131820590;
            appmanager_about_disable_button = 2131820591;
            appmanager_about_disable_dialog_message = 2131820594;
            appmanager_about_disable_dialog_title = 2131820597;
            appmanager_about_facebook = 2131820598;
            appmanager_about_facebook_inc = 2131820599;
            appmanager_about_trademarks = 2131820612;
            appmanager_app_info_app_manager_app_descr = 2131820615;
            appmanager_app_info_app_manager_contact_address = 2131820616;
            appmanager_app_info_app_manager_developer_email = 2131820617;
            appmanager_app_info_app_manager_developer_name = 2131820618;
            appmanager_app_info_fb4a_app_descr = 2131820626;
            appmanager_app_info_fb4a_contact_address = 2131820627;
            appmanager_app_info_fb4a_developer_email = 2131820628;
            appmanager_app_info_fb4a_developer_name = 2131820629;
            appmanager_app_info_fblite_app_descr = 2131820630;
            appmanager_app_info_fblite_contact_address = 2131820631;
            appmanager_app_info_fblite_developer_email = 2131820632;
            appmanager_app_info_fblite_developer_name = 2131820633;
            appmanager_app_info_ig_app_descr = 2131820634;
            appmanager_app_info_ig_contact_address = 2131820635;
            appmanager_app_info_ig_developer_email = 2131820636;
            appmanager_app_info_ig_developer_name = 2131820637;
            appmanager_app_info_iglite_app_descr = 2131820638;
            appmanager_app_info_iglite_contact_address = 2131820639;
            appmanager_app_info_iglite_developer_email = 2131820640;
            appmanager_app_info_iglite_developer_name = 2131820641;
            appmanager_app_info_installed_list_descr = 2131820642;
            appmanager_app_info_installed_list_empty_descr = 2131820643;
            appmanager_app_info_installed_list_title = 2131820644;
            appmanager_app_info_installer_app_descr = 2131820645;
            appmanager_app_info_installer_contact_address = 2131820646;
            appmanager_app_info_installer_developer_email = 2131820647;
            appmanager_app_info_installer_developer_name = 2131820648;
            appmanager_app_info_mlite_app_descr = 2131820649;
            appmanager_app_info_mlite_contact_address = 2131820650;
            appmanager_app_info_mlite_developer_email = 2131820651;
            appmanager_app_info_mlite_developer_name = 2131820652;
            appmanager_app_info_orca_app_descr = 2131820653;
            appmanager_app_info_orca_contact_address = 2131820654;
            appmanager_app_info_orca_developer_email = 2131820655;
            appmanager_app_info_orca_developer_name = 2131820656;
            appmanager_app_info_other_apps_list_descr = 2131820657;
            appmanager_app_info_other_apps_list_empty_descr = 2131820658;
            appmanager_app_info_other_apps_list_title = 2131820659;
            appmanager_app_info_pages_app_descr = 2131820660;
            appmanager_app_info_pages_contact_address = 2131820661;
            appmanager_app_info_pages_developer_email = 2131820662;
            appmanager_app_info_pages_developer_name = 2131820663;
            appmanager_app_info_services_app_descr = 2131820664;
            appmanager_app_info_services_contact_address = 2131820665;
            appmanager_app_info_services_developer_email = 2131820666;
            appmanager_app_info_services_developer_name = 2131820667;
            appmanager_app_info_settings_auto_update_headline = 2131820668;
            appmanager_app_info_settings_surface_title = 2131820672;
            appmanager_app_info_settings_update_available_headline = 2131820673;
            appmanager_app_info_updated_list_descr = 2131820675;
            appmanager_app_info_updated_list_empty_descr = 2131820676;
            appmanager_app_info_updated_list_title = 2131820677;
            appmanager_app_info_whatsapp_app_descr = 2131820679;
            appmanager_app_info_whatsapp_contact_address = 2131820680;
            appmanager_app_info_whatsapp_developer_email = 2131820681;
            appmanager_app_info_whatsapp_developer_name = 2131820682;
            appmanager_app_name = 2131820683;
            appmanager_cancel_update_dialog_cancel_button = 2131820685;
            appmanager_cancel_update_dialog_continue_button = 2131820686;
            appmanager_cancel_update_dialog_message = 2131820687;
            appmanager_cancel_update_dialog_title = 2131820690;
            appmanager_channel_download_success_high_label = 2131820691;
            appmanager_channel_download_success_label = 2131820692;
            appmanager_channel_download_success_low_label = 2131820693;
            appmanager_channel_download_success_medium_label = 2131820694;
            appmanager_channel_group_all_apps_label = 2131820695;
            appmanager_channel_group_home_label = 2131820696;
            appmanager_channel_group_oculus_label = 2131820697;
            appmanager_channel_group_other_label = 2131820698;
            appmanager_channel_group_provisioning_label = 2131820699;
            appmanager_channel_grouping = 2131820700;
            appmanager_channel_home_label = 2131820703;
            appmanager_channel_install_retry_label = 2131820704;
            appmanager_channel_leave_restriction_label = 2131820705;
            appmanager_channel_misc_label = 2131820706;
            appmanager_channel_provisioning_label = 2131820707;
            appmanager_channel_update_available_label = 2131820708;
            appmanager_channel_update_installed_label = 2131820709;
            appmanager_continue_tos = 2131820710;
            appmanager_crashreport_title = 2131820720;
            appmanager_default_notif_install_retry_content = 2131820721;
            appmanager_default_notif_leave_restriction_content = 2131820722;
            appmanager_default_notif_leave_restriction_title = 2131820723;
            appmanager_detected_low_storage_dialog_body = 2131820724;
            appmanager_detected_low_storage_dialog_body_lite = 2131820725;
            appmanager_detected_low_storage_dialog_button = 2131820727;
            appmanager_detected_low_storage_dialog_title = 2131820728;
            appmanager_finished_activity_fail_text = 2131820730;
            appmanager_finished_activity_success_text = 2131820731;
            appmanager_install_accept_and_install = 2131820732;
            appmanager_install_accept_and_update = 2131820735;
            appmanager_install_failed = 2131820738;
            appmanager_install_failed_accept = 2131820739;
            appmanager_install_failed_insufficient_storage_body_install = 2131820740;
            appmanager_install_failed_insufficient_storage_body_lite = 2131820741;
            appmanager_install_failed_insufficient_storage_body_update = 2131820742;
            appmanager_install_failed_insufficient_storage_manage_button = 2131820743;
            appmanager_install_failed_insufficient_storage_manage_button_lower = 2131820744;
            appmanager_install_failed_insufficient_storage_title = 2131820745;
            appmanager_install_failed_network_body_install = 2131820746;
            appmanager_install_failed_network_body_update = 2131820749;
            appmanager_install_failed_network_button = 2131820752;
            appmanager_install_failed_network_button_lower = 2131820753;
            appmanager_install_failed_network_title = 2131820754;
            appmanager_install_failed_retry = 2131820755;
            appmanager_install_failed_retry_later = 2131820756;
            appmanager_install_failed_title = 2131820757;
            appmanager_install_needs_access_to = 2131820758;
            appmanager_install_network_failed = 2131820759;
            appmanager_install_network_failed_title = 2131820760;
            appmanager_install_not_available = 2131820761;
            appmanager_install_not_available_title = 2131820762;
            appmanager_install_progress_download_complete = 2131820763;
            appmanager_install_progress_download_failed = 2131820764;
            appmanager_install_progress_downloading = 2131820765;
            appmanager_install_progress_downloading_paused = 2131820766;
            appmanager_install_progress_downloading_pending = 2131820767;
            appmanager_install_progress_downloading_waiting_network = 2131820768;
            appmanager_install_progress_downloading_waiting_network_wifi = 2131820769;
            appmanager_install_progress_downloading_waiting_retry = 2131820770;
            appmanager_install_progress_installing = 2131820771;
            appmanager_install_progress_preparing_to_install = 2131820772;
            appmanager_install_progress_preparing_to_update = 2131820773;
            appmanager_install_progress_queued_download = 2131820774;
            appmanager_install_progress_queued_install = 2131820775;
            appmanager_install_progress_size_downloading = 2131820776;
            appmanager_install_progress_verifying = 2131820777;
            appmanager_install_success_notif_content_auto_download_non_zr = 2131820778;
            appmanager_install_success_notif_content_manual_install_non_zr = 2131820780;
            appmanager_install_success_notif_content_zr = 2131820782;
            appmanager_install_success_notif_title_auto_download = 2131820784;
            appmanager_install_success_notif_title_manual_install = 2131820785;
            appmanager_localapk_setup_text = 2131820786;
            appmanager_network_use_wifi_only = 2131820797;
            appmanager_not_now = 2131820800;
            appmanager_not_now_lower = 2131820801;
            appmanager_notif_action_button_download_over_data = 2131820802;
            appmanager_notif_action_button_update_now = 2131820805;
            appmanager_notif_blocked_update = 2131820808;
            appmanager_notif_download_failed = 2131820809;
            appmanager_notif_downloaded = 2131820810;
            appmanager_notif_downloading_app = 2131820811;
            appmanager_notif_downloading_paused = 2131820812;
            appmanager_notif_downloading_pending = 2131820813;
            appmanager_notif_downloading_waiting_network = 2131820814;
            appmanager_notif_downloading_waiting_network_wifi = 2131820815;
            appmanager_notif_downloading_waiting_retry = 2131820816;
            appmanager_notif_install_failed = 2131820817;
            appmanager_notif_installed = 2131820818;
            appmanager_notif_installing_app = 2131820819;
            appmanager_notif_oculus_bundled_text = 2131820820;
            appmanager_notif_oculus_bundled_title = 2131820821;
            appmanager_notif_queued_download_app = 2131820822;
            appmanager_notif_queued_install_app = 2131820823;
            appmanager_notif_setting_up = 2131820824;
            appmanager_notif_update_failed = 2131820825;
            appmanager_notif_updated = 2131820826;
            appmanager_notif_verifying_app = 2131820827;
            appmanager_report_not_sent_title = 2131820830;
            appmanager_report_sent_title = 2131820831;
            appmanager_try_facebook_lite = 2131820835;
            appmanager_try_facebook_lite_description = 2131820836;
            appmanager_try_facebook_lite_lower = 2131820837;
            appmanager_try_facebook_lite_title = 2131820838;
            appmanager_update_network_use_wifi_only = 2131820839;
            appmanager_update_use_any_network = 2131820842;
            appmanager_update_use_network = 2131820845;
            appmanager_use_any_network = 2131820848;
            appmanager_use_network = 2131820851;
            appmanager_web_install_button_label = 2131820854;
            appmanager_web_install_message_title_appname = 2131820857;
            appmanager_wifi_upsell_notif_text = 2131820858;
            appmanager_wifi_upsell_notif_title = 2131820861;
            appmanager_zero_rated_notif_update_upsell = 2131820864;
            appmanager_zero_rated_notif_update_upsell_alternate = 2131820865;
            auto_update_off_summary = 2131820872;
            auto_update_setting_summary = 2131820873;
            auto_update_setting_title = 2131820874;
            bundled_upsell_facebook_default_install_button_text = 2131820877;
            bundled_upsell_facebook_default_install_toast_text = 2131820878;
            bundled_upsell_facebook_default_subtitle_text = 2131820879;
            bundled_upsell_facebook_default_title_text = 2131820880;
            bundled_upsell_messenger_default_install_button_text = 2131820881;
            bundled_upsell_messenger_default_install_toast_text = 2131820882;
            bundled_upsell_messenger_default_subtitle_text = 2131820883;
            bundled_upsell_messenger_default_title_text = 2131820885;
            byte_size_bytes = 2131820886;
            byte_size_kb = 2131820887;
            byte_size_mb = 2131820888;
            byte_size_mb_decimal_digit = 2131820889;
            deviceinfo_menu_sendreport = 2131820898;
            deviceinfo_msg_sendreport = 2131820899;
            deviceinfo_toolbar_title = 2131820900;
            failed_show_network_settings = 2131820905;
            fb4a_app_name = 2131820906;
            fb4a_install_description = 2131820907;
            fb4a_learn_more = 2131820908;
            fblite_app_name = 2131820910;
            fblite_learn_more = 2131820911;
            fetch_release_info_failure_notification_text = 2131820912;
            fetch_release_info_failure_notification_title = 2131820913;
            html_url_link_builder = 2131820915;
            ig_install_description = 2131820917;
            ig_learn_more = 2131820918;
            ig_privacy_url = 2131820919;
            ig_tos_url = 2131820920;
            iglite_app_name = 2131820921;
            iglite_learn_more = 2131820922;
            iglite_privacy_url = 2131820923;
            iglite_tos_url = 2131820924;
            initial_distribution_gk_fetch_notification_text = 2131820925;
            initial_distribution_gk_fetch_notification_title = 2131820926;
            initial_distribution_install_notification_text = 2131820927;
            initial_distribution_install_notification_title = 2131820928;
            instagram_app_name = 2131820929;
            install_button_disabled_text = 2131820930;
            install_button_disabled_text_ig = 2131820931;
            install_button_label_install = 2131820932;
            install_button_label_install_free = 2131820934;
            install_button_label_install_v2 = 2131820936;
            install_button_label_update = 2131820937;
            install_button_label_update_free = 2131820939;
            install_button_label_update_v2 = 2131820941;
            install_message = 2131820942;
            installer_app_name = 2131820943;
            lite_install_description = 2131820945;
            messenger_app_name = 2131820956;
            messenger_install_description = 2131820957;
            missing_installer = 2131820958;
            mlite_app_name = 2131820960;
            mobile_data_app_size_checkbox_text = 2131820963;
            mobile_data_button_text = 2131820964;
            mobile_data_checkbox_text = 2131820965;
            network_dialog_title = 2131821004;
            network_failure_default_subtitle_text = 2131821005;
            network_failure_default_title_text = 2131821006;
            network_settings_button_text = 2131821007;
            network_update_dialog_title = 2131821008;
            no_managed_first_party_apps_dialog_message = 2131821009;
            no_managed_first_party_apps_dialog_title = 2131821010;
            not_now_button_text = 2131821012;
            orca_learn_more = 2131821014;
            privacy_policy_url = 2131821022;
            retry_dialog_network_settings = 2131821028;
            stub_message_tile_update_appname = 2131821035;
            stub_message_tile_update_appname_size = 2131821036;
            stub_message_title_install_appname = 2131821037;
            stub_message_title_install_appname_size = 2131821038;
            stub_message_title_welcome_appname = 2131821039;
            stubinstall_enable_dialog_message = 2131821040;
            stubinstall_enable_dialog_settings = 2131821041;
            stubinstall_enable_dialog_title = 2131821042;
            stubinstall_playstore_link_text = 2131821045;
            terms_url = 2131821047;
            tos_dialog_ig_text = 2131821048;
            tos_dialog_ig_text_terms = 2131821050;
            tos_dialog_ig_title = 2131821051;
            tos_dialog_text = 2131821052;
            tos_dialog_text_learnmore = 2131821054;
            tos_dialog_text_privacy = 2131821055;
            tos_dialog_text_terms = 2131821056;
            tos_dialog_title = 2131821057;
            univeral_downgrade_learn_more_url = 2131821058;
            universal_downgrade_learn_more = 2131821059;
            universal_downgrade_msg = 2131821060;
            universal_downgrade_title = 2131821061;
            universal_messenger_downgrade_msg = 2131821062;
            universal_messenger_downgrade_title = 2131821063;
            universal_messenger_upgrade_msg = 2131821064;
            universal_messenger_upgrade_title = 2131821065;
            universal_upgrade_downgrade_cancel = 2131821066;
            universal_upgrade_downgrade_install = 2131821067;
            universal_upgrade_msg = 2131821070;
            universal_upgrade_title = 2131821071;
            unowned_permission_group = 2131821072;
            update_button_label = 2131821073;
            update_message = 2131821077;
            update_message_without_appname = 2131821082;
            update_network_status_text = 2131821083;
            update_no_network_connection_subtitle_text = 2131821086;
            update_no_network_connection_title_text = 2131821089;
            update_settings_category_title = 2131821090;
            update_title_no_stub_install_text = 2131821091;
            update_title_setting_up_text = 2131821092;
            update_title_text = 2131821093;
            update_use_mobile_data_button_text = 2131821094;
            uri_host = 2131821097;
            uri_scheme = 2131821098;
            use_mobile_data_default_subtitle_text = 2131821099;
            wa_privacy_url = 2131821101;
            wa_tos_url = 2131821102;
            whatsapp_app_name = 2131821103;
            zero_rating_install_free_text = 2131821104;
            zero_rating_update_free_text = 2131821105;
        }
    }

    /**
     * Holds a single blank final, so StringRes-style constant inlining never applies here: every
     * read of bleach_events happens at run time and the first one initializes RawRes.
     */
    public static class RawRes {
        public static final int bleach_events;

        static {
            // The only assignment in this block, 2131755008. Because the field is not a constant,
            // it cannot be a switch label or annotation value, but callers pick up a changed
            // number without being recompiled.
            bleach_events = 2131755008;
        }
    }

    /**
     * Eight blank finals whose values run consecutively from 2131623936 to 2131623943. Here
     * declaration order and numeric order agree, unlike StyleRes, but nothing depends on that.
     */
    public static class MipmapRes {
        public static final int fb4a_icon;
        /**
         * Blank final 2131623937. DrawableRes has a field with this same name but the number
         * 2131296386, so the two are not interchangeable and must be qualified by class.
         */
        public static final int fblite_icon;
        public static final int iglite_icon;
        public static final int instagram_icon;
        public static final int messenger_icon;
        public static final int mlite_icon;
        public static final int pagesmanager_icon;
        public static final int whatsapp_icon;

        static {
            // Assigns the eight values in declaration order, one apart each. The order of these
            // lines does not matter, since no assignment reads another field.
            fb4a_icon = 2131623936;
            fblite_icon = 2131623937;
            iglite_icon = 2131623938;
            instagram_icon = 2131623939;
            messenger_icon = 2131623940;
            mlite_icon = 2131623941;
            pagesmanager_icon = 2131623942;
            whatsapp_icon = 2131623943;
        }
    }

    /**
     * Two blank finals, read at run time; the first read of either initializes MenuRes and runs
     * the block below.
     */
    public static class MenuRes {
        public static final int about;
        public static final int menu_main;

        static {
            // Assigns 2131558400 and 2131558401. Both are plain literals, so swapping the two
            // lines changes nothing, while swapping the numbers would swap which id each name
            // returns.
            about = 2131558400;
            menu_main = 2131558401;
        }
    }

    /**
     * Maps layout names to ids, with most fields blank finals. Eight are compile-time constants:
     * activity_deviceinfo_content, content_row, crash_report_title, forwarding_activity,
     * locale_selector_list_item and the three stub_enable_dialog fields. Only those eight can be
     * switch labels or annotation values, and reading only them never initializes LayoutRes.
     */
    public static class LayoutRes {
        public static final int activity_about;
        public static final int activity_action_completed;
        public static final int activity_deviceinfo;
        /**
         * Compile-time constant 2131492895, between the blank activity_deviceinfo (2131492894) and
         * activity_directinstall_details (2131492896), so a consecutive run can mix both forms.
         */
        public static final int activity_deviceinfo_content = 2131492895;
        public static final int activity_directinstall_details;
        public static final int activity_update;
        public static final int app_details_layout;
        public static final int app_details_layout_v2;
        public static final int app_details_layout_v3;
        public static final int app_info_activity;
        public static final int app_info_error_fragment;
        public static final int app_info_fragment;
        public static final int app_info_list_fragment;
        public static final int app_info_list_item;
        public static final int app_info_pref_fragment;
        public static final int app_update_request_redirect_activity;
        public static final int app_updates_activity;
        public static final int auto_start_landing_layout;
        public static final int auto_start_toast;
        public static final int bundle_toast;
        /**
         * Compile-time constant 2131492912. IdRes has content_row_* fields with their own numbers
         * (2131230918 to 2131230921), separate from this one.
         */
        public static final int content_row = 2131492912;
        public static final int crash_report_layout;
        /**
         * Compile-time constant 2131492914, between the blank crash_report_layout (2131492913) and
         * cross_install_dialog (2131492915). ColorRes has a separate crash_report_title_color,
         * which is a different field with a different number.
         */
        public static final int crash_report_title = 2131492914;
        public static final int cross_install_dialog;
        /**
         * Blank final 2131492932, seventeen above cross_install_dialog's 2131492915; the numbers
         * in this class are not consecutive everywhere.
         */
        public static final int device_id_edit_text;
        public static final int dialog_deviceinfo_report;
        public static final int early_tos_login_layout;
        public static final int early_tos_login_layout_v2;
        public static final int fb_hands_header;
        public static final int fblite_header;
        public static final int filterable_list_fragment;
        public static final int first_party_app_item;
        public static final int first_party_apps_fragment;
        /**
         * Compile-time constant 2131492941, between first_party_apps_fragment (2131492940) and
         * fragment_about (2131492942), both of which are blank finals.
         */
        public static final int forwarding_activity = 2131492941;
        public static final int fragment_about;
        public static final int fragment_active_process_list;
        public static final int fragment_blacklist_add_item;
        public static final int fragment_blacklist_list;
        public static final int fragment_diagnostics;
        public static final int fragment_download_list;
        public static final int fragment_factory_settings;
        public static final int fragment_first_party_settings;
        public static final int fragment_first_party_settings_list;
        public static final int fragment_gatekeeper_list;
        public static final int fragment_host_layout;
        public static final int fragment_installer;
        public static final int fragment_journal_list;
        public static final int fragment_list;
        public static final int fragment_managed_apps;
        public static final int fragment_modularity_api;
        public static final int fragment_module_info;
        public static final int fragment_modules;
        public static final int fragment_modules_list;
        public static final int fragment_network_list;
        public static final int fragment_notif;
        public static final int fragment_openstub_api;
        public static final int fragment_package_releases_list;
        public static final int fragment_packages_list;
        public static final int fragment_phoenix;
        public static final int fragment_preloaded_apps;
        public static final int fragment_qe_group_list;
        public static final int fragment_qe_list;
        public static final int fragment_qe_params_list;
        public static final int fragment_release_info;
        public static final int fragment_restricted_mode_status;
        public static final int fragment_update_list;
        public static final int fragment_web_install_preloaded_apps;
        /**
         * Blank final 2131492975. It shares part of its name with StyleableGlyphButton and with
         * IdRes.glyph_button_text (2131231003), but all three are separate fields with unrelated
         * numbers.
         */
        public static final int glyph_button;
        public static final int ig_header;
        public static final int install_button_layout_typical;
        public static final int install_dialog;
        public static final int install_dialog_title_bar;
        public static final int install_dialog_title_bar_no_icon;
        public static final int install_dialog_v2;
        public static final int install_download_dialog;
        public static final int install_failure_dialog;
        public static final int install_permissions_dialog;
        public static final int item_blacklist_list;
        public static final int item_deviceinfo_result;
        public static final int item_deviceinfo_separator;
        public static final int item_deviceinfo_status;
        public static final int item_download_details;
        public static final int item_download_list;
        public static final int item_first_party_settings;
        public static final int item_gatekeeper;
        public static final int item_installer_list;
        public static final int item_journal_list;
        public static final int item_managed_app;
        public static final int item_module_detail;
        public static final int item_modules_list;
        public static final int item_network_list;
        public static final int item_package_modules_summary;
        public static final int item_package_releases_list;
        public static final int item_packages_list;
        public static final int item_preloaded_apps;
        public static final int item_process_list;
        public static final int item_qe;
        public static final int item_qe_group;
        public static final int item_sdk_list;
        public static final int item_update_list;
        public static final int loading_preference;
        public static final int loading_screen_layout;
        public static final int locale_selector;
        /**
         * Compile-time constant 2131493011, between the blank locale_selector (2131493010) and
         * mlite_header (2131493012).
         */
        public static final int locale_selector_list_item = 2131493011;
        public static final int mlite_header;
        /**
         * Blank final 2131493047, a jump of 35 from the previous field's 2131493012.
         */
        public static final int orca_header;
        public static final int periodic_work_item;
        public static final int permission_item;
        public static final int permission_sub_item;
        public static final int pma_header;
        public static final int preference_list_item;
        /**
         * These three compile-time constants run 2131493056 to 2131493058 and are the only
         * constants among the last sixteen fields of this class.
         */
        public static final int stub_enable_dialog = 2131493056;
        public static final int stub_enable_dialog_content = 2131493057;
        public static final int stub_enable_dialog_title_bar = 2131493058;
        public static final int tos_experimental_dialog;
        public static final int try_fb_lite_dialog;
        public static final int update_progress_layout;
        public static final int update_progress_layout_v2;
        public static final int view_details_bottom_sheet_layout;
        public static final int web_install_activity;

        static {
            // Runs once, on the first run-time read of a blank final in LayoutRes. All lines are
            // literal assignments that read no other field, so their order is free, but every
            // blank final above needs exactly one line here.
            activity_about = 2131492892;
            activity_action_completed = 2131492893;
            activity_deviceinfo = 2131492894;
            activity_directinstall_details = 2131492896;
            activity_update = 2131492897;
            app_details_layout = 2131492898;
            app_details_layout_v2 = 2131492899;
            app_details_layout_v3 = 2131492900;
            app_info_activity = 2131492901;
            app_info_error_fragment = 2131492902;
            app_info_fragment = 2131492903;
            app_info_list_fragment = 2131492904;
            app_info_list_item = 2131492905;
            app_info_pref_fragment = 2131492906;
            app_update_request_redirect_activity = 2131492907;
            app_updates_activity = 2131492908;
            auto_start_landing_layout = 2131492909;
            auto_start_toast = 2131492910;
            bundle_toast = 2131492911;
            crash_report_layout = 2131492913;
            cross_install_dialog = 2131492915;
            device_id_edit_text = 2131492932;
            dialog_deviceinfo_report = 2131492933;
            early_tos_login_layout = 2131492934;
            early_tos_login_layout_v2 = 2131492935;
            fb_hands_header = 2131492936;
            fblite_header = 2131492937;
            filterable_list_fragment = 2131492938;
            first_party_app_item = 2131492939;
            first_party_apps_fragment = 2131492940;
            fragment_about = 2131492942;
            fragment_active_process_list = 2131492943;
            fragment_blacklist_add_item = 2131492944;
            fragment_blacklist_list = 2131492945;
            fragment_diagnostics = 2131492946;
            fragment_download_list = 2131492947;
            fragment_factory_settings = 2131492948;
            fragment_first_party_settings = 2131492949;
            fragment_first_party_settings_list = 2131492950;
            fragment_gatekeeper_list = 2131492951;
            fragment_host_layout = 2131492952;
            fragment_installer = 2131492953;
            fragment_journal_list = 2131492954;
            fragment_list = 2131492955;
            fragment_managed_apps = 2131492956;
            fragment_modularity_api = 2131492957;
            fragment_module_info = 2131492958;
            fragment_modules = 2131492959;
            fragment_modules_list = 2131492960;
            fragment_network_list = 2131492961;
            fragment_notif = 2131492962;
            fragment_openstub_api = 2131492963;
            fragment_package_releases_list = 2131492964;
            fragment_packages_list = 2131492965;
            fragment_phoenix = 2131492966;
            fragment_preloaded_apps = 2131492967;
            fragment_qe_group_list = 2131492968;
            fragment_qe_list = 2131492969;
            fragment_qe_params_list = 2131492970;
            fragment_release_info = 2131492971;
            fragment_restricted_mode_status = 2131492972;
            fragment_update_list = 2131492973;
            fragment_web_install_preloaded_apps = 2131492974;
            glyph_button = 2131492975;
            ig_header = 2131492976;
            install_button_layout_typical = 2131492977;
            install_dialog = 2131492978;
            install_dialog_title_bar = 2131492979;
            install_dialog_title_bar_no_icon = 2131492980;
            install_dialog_v2 = 2131492981;
            install_download_dialog = 2131492982;
            install_failure_dialog = 2131492983;
            install_permissions_dialog = 2131492984;
            item_blacklist_list = 2131492985;
            item_deviceinfo_result = 2131492986;
            item_deviceinfo_separator = 2131492987;
            item_deviceinfo_status = 2131492988;
            item_download_details = 2131492989;
            item_download_list = 2131492990;
            item_first_party_settings = 2131492991;
            item_gatekeeper = 2131492992;
            item_installer_list = 2131492993;
            item_journal_list = 2131492994;
            item_managed_app = 2131492995;
            item_module_detail = 2131492996;
            item_modules_list = 2131492997;
            item_network_list = 2131492998;
            item_package_modules_summary = 2131492999;
            item_package_releases_list = 2131493000;
            item_packages_list = 2131493001;
            item_preloaded_apps = 2131493002;
            item_process_list = 2131493003;
            item_qe = 2131493004;
            item_qe_group = 2131493005;
            item_sdk_list = 2131493006;
            item_update_list = 2131493007;
            loading_preference = 2131493008;
            loading_screen_layout = 2131493009;
            locale_selector = 2131493010;
            mlite_header = 2131493012;
            orca_header = 2131493047;
            periodic_work_item = 2131493048;
            permission_item = 2131493049;
            permission_sub_item = 2131493050;
            pma_header = 2131493051;
            preference_list_item = 2131493052;
            tos_experimental_dialog = 2131493074;
            try_fb_lite_dialog = 2131493075;
            update_progress_layout = 2131493076;
            update_progress_layout_v2 = 2131493077;
            view_details_bottom_sheet_layout = 2131493078;
            web_install_activity = 2131493079;
        }
    }

    /**
     * Maps view id names to ids, mostly as blank finals read at run time. Several names here match
     * fields in other classes with different numbers, and some, such as id, type, name, value and
     * key, are common words. A local variable or parameter with one of those names shadows a
     * statically imported field, so unqualified uses of those names may not mean the IdRes value.
     */
    public static class IdRes {
        /**
         * Compile-time constant 2131230732, the first value in declaration order; the blank
         * about_facebook_trademarks after it takes 2131230733.
         */
        public static final int about_app_title = 2131230732;
        public static final int about_facebook_trademarks;
        public static final int accept_tos_button;
        public static final int accept_tos_button_space;
        /**
         * Blank final 2131230769. The action_* fields after it jump to 2131230777 and then step
         * unevenly (2131230780, 2131230781, 2131230789, 2131230791).
         */
        public static final int action;
        public static final int action_check_updates;
        public static final int action_disable_apps;
        public static final int action_disable_updates;
        public static final int action_terms_of_service;
        public static final int action_third_party_notices;
        public static final int add;
        /**
         * Compile-time constant 2131230797, followed by the blank dot fields at 2131230798 and
         * 2131230799, so a switch can use this id as a label but not the two dots.
         */
        public static final int alt_locale_selector = 2131230797;
        public static final int alt_locale_selector_dot_1;
        public static final int alt_locale_selector_dot_2;
        public static final int app_about_descr;
        public static final int app_description;
        public static final int app_details_back_icon;
        /**
         * Compile-time constant 2131230804. In the app_details block, the content view
         * (2131230804), footer view (2131230806) and root (2131230809) are constants, while the
         * back icon, logo, locale selector, publisher icon and text fields around them are blank
         * finals.
         */
        public static final int app_details_content_view = 2131230804;
        public static final int app_details_fb_logo;
        public static final int app_details_footer_view = 2131230806;
        public static final int app_details_locale_selector;
        public static final int app_details_pub_icon;
        public static final int app_details_root = 2131230809;
        public static final int app_details_subtitle_text;
        public static final int app_details_title_text;
        public static final int app_details_view_details_text;
        public static final int app_developer;
        public static final int app_developer_address;
        public static final int app_developer_email;
        public static final int app_icon;
        public static final int app_info_back_arrow;
        public static final int app_info_fragment_frame;
        public static final int app_info_installed_list_description;
        public static final int app_info_installed_list_title;
        public static final int app_info_other_apps_list_description;
        public static final int app_info_other_apps_list_title;
        public static final int app_info_settings_icon;
        public static final int app_info_surface_title;
        public static final int app_info_updated_list_description;
        public static final int app_info_updated_list_title;
        public static final int app_install_button;
        public static final int app_install_progress;
        public static final int app_list_button;
        public static final int app_name;
        public static final int app_permissions_list;
        public static final int app_permissions_network_settings;
        public static final int app_permissions_progress;
        public static final int app_permissions_retry_button;
        public static final int app_permissions_retry_container;
        public static final int app_permissions_retry_message;
        public static final int app_size;
        public static final int app_version;
        public static final int appmanager_api_level;
        public static final int appmanager_enabled;
        public static final int appmanager_origin;
        public static final int appmanager_package_name;
        public static final int appmanager_target_sdk;
        public static final int appmanager_type;
        public static final int appmanager_version_code;
        public static final int appmanager_version_group;
        public static final int appmanager_version_name;
        public static final int approve;
        public static final int author;
        public static final int auto_landing_fb_logo;
        public static final int auto_landing_pub_icon;
        public static final int auto_landing_subtitle_text;
        public static final int auto_landing_title_text;
        /**
         * Compile-time constant 2131230856. The next four alternate: auto_update_enabled is blank
         * (2131230857), its summary is a constant (2131230858), auto_updates is blank (2131230859)
         * and back_arrow_button is a constant (2131230860).
         */
        public static final int auto_start_toast_text = 2131230856;
        public static final int auto_update_enabled;
        public static final int auto_update_enabled_summary = 2131230858;
        public static final int auto_updates;
        public static final int back_arrow_button = 2131230860;
        public static final int base_header;
        public static final int blacklist_author;
        public static final int blacklist_comment;
        public static final int blacklist_list;
        public static final int blacklist_package_name;
        public static final int blacklist_reason;
        public static final int blacklist_version_code;
        public static final int bottom_content_container = 2131230871;
        public static final int bundle_toast_layout_root;
        public static final int bundle_toast_text;
        public static final int bundled_upsell_close_button;
        public static final int bundled_upsell_install_button;
        public static final int bundled_upsell_logo;
        public static final int bundled_upsell_subtitle;
        public static final int bundled_upsell_title;
        public static final int bundled_upsell_view;
        public static final int button_bar_layout;
        public static final int call_method_button;
        public static final int cancel;
        public static final int cancel_all;
        public static final int cancel_button;
        public static final int change_listener_result;
        public static final int channel;
        public static final int check_box;
        public static final int check_box_layout;
        public static final int check_box_text_description;
        public static final int check_box_text_layout;
        public static final int check_box_text_title;
        public static final int clear;
        public static final int clearall;
        public static final int comment;
        public static final int compressed_algorithm;
        public static final int compressed_file_size;
        public static final int config;
        /**
         * Compile-time constant 2131230915, with the blank content field at 2131230916 and then
         * six constants from 2131230918 to 2131230923 for the content row and scroll fields.
         */
        public static final int container = 2131230915;
        public static final int content;
        public static final int content_row_accessory_text = 2131230918;
        public static final int content_row_body_subtitle = 2131230919;
        public static final int content_row_body_title = 2131230920;
        public static final int content_row_image = 2131230921;
        public static final int content_scrollView = 2131230922;
        public static final int content_text = 2131230923;
        public static final int contract_details;
        public static final int copy_report_path;
        public static final int count;
        public static final int cpu;
        public static final int cross_install_app_icon;
        public static final int data_warning;
        public static final int decline;
        public static final int delay;
        public static final int delay_status;
        public static final int delete;
        public static final int delete_all;
        public static final int delete_button;
        public static final int description;
        public static final int details;
        public static final int detector_version;
        public static final int device_model_info;
        /**
         * Three blank finals, 2131230952 to 2131230954, whose names match three fields in
         * StringRes with other numbers. A switch on view ids cannot use these as labels because
         * they are not constants.
         */
        public static final int deviceinfo_menu_about;
        public static final int deviceinfo_menu_refresh;
        public static final int deviceinfo_menu_sendreport;
        public static final int diagnostics_content;
        public static final int directinstall_fragment_frame;
        public static final int done;
        public static final int downloads;
        public static final int edit_text;
        public static final int expand_button;
        public static final int extras;
        public static final int failure;
        public static final int filename;
        public static final int filter;
        public static final int filterable_list_filter;
        public static final int filterable_list_summary;
        public static final int filterable_list_view;
        public static final int finished_text;
        public static final int first_language_option;
        public static final int first_party;
        public static final int first_party_settings;
        public static final int footer_section;
        public static final int fragment_container;
        public static final int free_text_bottom;
        public static final int free_text_top;
        /**
         * Compile-time constant 2131230996; gk_override below is also a constant (2131231001),
         * while gk_list_filter, gk_name and gk_state around it are blank finals.
         */
        public static final int from_server = 2131230996;
        public static final int gk_list_filter;
        public static final int gk_name;
        public static final int gk_override = 2131231001;
        public static final int gk_state;
        public static final int glyph_button_text;
        public static final int group_name;
        public static final int group_params;
        public static final int header;
        public static final int header_logo;
        public static final int icon;
        /**
         * Blank final 2131231015 named id; within a method that has its own variable named id,
         * only the qualified form IdRes.id reaches this field.
         */
        public static final int id;
        public static final int info;
        public static final int install;
        public static final int install_all;
        public static final int install_both_button;
        /**
         * Four compile-time constants, 2131231022 to 2131231025, after the blank
         * install_both_button at 2131231021. install_failure_icon below is a constant too
         * (2131231027), while the other install_failure fields are blank.
         */
        public static final int install_dialog_layout = 2131231022;
        public static final int install_dialog_title_bar_layout = 2131231023;
        public static final int install_dialog_title_bar_no_icon_layout = 2131231024;
        public static final int install_download_dialog_layout = 2131231025;
        public static final int install_failure_button;
        public static final int install_failure_icon = 2131231027;
        public static final int install_failure_subtitle;
        public static final int install_failure_title;
        public static final int install_failure_view;
        public static final int install_modules;
        public static final int install_one_button;
        public static final int install_permissions_dialog_layout = 2131231033;
        public static final int install_type;
        public static final int installed;
        public static final int installed_header = 2131231036;
        public static final int installed_label;
        public static final int installed_modules;
        public static final int installed_package_name;
        public static final int installed_recycler_view;
        public static final int installed_version_code;
        public static final int installer_api_level;
        public static final int installer_enabled;
        public static final int installer_origin;
        public static final int installer_package_name;
        public static final int installer_privileges;
        public static final int installer_target_sdk;
        public static final int installer_type;
        public static final int installer_version_code;
        public static final int installer_version_group;
        public static final int installer_version_name;
        /**
         * Used as it stands; a blank final assigned 2131231052, between install_version... fields
         * ending at 2131231051 and is_first_party at 2131231053.
         */
        public static final int installx20;
        public static final int is_first_party;
        public static final int is_free;
        public static final int is_installed;
        public static final int issues;
        public static final int item_app_icon;
        public static final int item_app_name;
        public static final int item_container;
        /**
         * These three are assigned 2131230722, 2131231062 and 2131230721 in the static block. The
         * first and last lie below about_app_title's 2131230732, the first value declared in this
         * class, and the normal-priority value is one below the high-priority one. Their numbers
         * therefore do not follow the rising pattern of their neighbours.
         */
        public static final int jobscheduler_analytics2_high_pri;
        public static final int jobscheduler_analytics2_micro_batch;
        public static final int jobscheduler_analytics2_normal_pri;
        public static final int journal_data;
        public static final int journal_event;
        public static final int journal_time;
        public static final int key;
        public static final int kill;
        public static final int label;
        public static final int list;
        public static final int list_view;
        public static final int load_20_more;
        public static final int load_5_more;
        public static final int loading_indicator;
        public static final int local;
        public static final int login_fb_logo;
        public static final int login_header_bg_hands;
        /**
         * Compile-time constants 2131231084 and 2131231085, between the blank
         * login_header_bg_hands (2131231083) and logo_top_padding_view (2131231086).
         */
        public static final int login_header_layout = 2131231084;
        public static final int login_root = 2131231085;
        public static final int logo_top_padding_view;
        public static final int main_app_icon;
        public static final int main_content_container;
        public static final int managed;
        public static final int marker;
        public static final int message;
        public static final int method_call_button;
        public static final int method_name;
        public static final int method_name_input;
        public static final int method_params;
        public static final int middle_button_stub;
        public static final int mimetype;
        public static final int mobile_data_check_box;
        public static final int module_count;
        public static final int module_item_container;
        public static final int module_name;
        public static final int module_names_ui_group;
        public static final int modules;
        public static final int modules_list;
        public static final int more_languages;
        public static final int name;
        public static final int network_settings;
        public static final int networks;
        public static final int not_now_button;
        public static final int notif_auto_updated;
        public static final int notif_needs_approval;
        public static final int notif_remove_all;
        public static final int notif_set_canceled;
        public static final int notif_set_downloading;
        public static final int notif_set_failed;
        public static final int notif_set_installing;
        public static final int notif_set_post_download_processing;
        public static final int notif_set_queued;
        public static final int notif_set_success;
        public static final int notif_set_verifying;
        public static final int notif_start_install;
        /**
         * Used as it stands; a blank final assigned 2131231158, between notif_start_install
         * (2131231157) and notif_update_available (2131231159).
         */
        public static final int notif_start_updte;
        public static final int notif_update_available;
        public static final int notif_update_installed;
        /**
         * Compile-time constants 2131231164 and 2131231167; operational after them is blank at
         * 2131231168.
         */
        public static final int notifications_section_title = 2131231164;
        public static final int on_device = 2131231167;
        public static final int operational;
        public static final int os_version;
        public static final int other_apps_recycler_view;
        public static final int override;
        public static final int override_clear;
        public static final int override_no;
        public static final int override_remove;
        public static final int override_unset;
        public static final int override_yes;
        public static final int package_list;
        public static final int package_name;
        public static final int package_name_input;
        public static final int package_signature;
        public static final int packages;
        public static final int periodic_work_item_name;
        public static final int periodic_work_item_run_button;
        public static final int periodic_work_item_type;
        public static final int permission_group_icon;
        public static final int permission_group_label;
        public static final int permission_label;
        public static final int permissions;
        public static final int ping_button;
        public static final int preference_clear_button;
        public static final int preference_entry_container;
        public static final int preference_item_key;
        public static final int preference_item_value;
        public static final int primary_button;
        public static final int processes;
        public static final int product_details_pub_icon;
        public static final int product_details_size_details;
        public static final int product_details_size_title = 2131231205;
        /**
         * Compile-time constant 2131231206. StringRes has a product_details_title_text of its own
         * (2131821025), so the two names resolve to different ids depending on the class. The size
         * and version title fields here are constants too, while their details fields are blank.
         */
        public static final int product_details_title_text = 2131231206;
        public static final int product_details_version_details;
        public static final int product_details_version_title = 2131231208;
        public static final int progress;
        public static final int progress_bar;
        public static final int progress_label;
        public static final int progress_percent;
        public static final int progress_section;
        public static final int progressbar;
        public static final int publish_date;
        public static final int qe_filter_summary;
        public static final int qe_list_filter;
        public static final int qe_name;
        public static final int qe_state;
        /**
         * Compile-time constant 2131231222; skip_queue_options below is a separate constant at
         * 2131231302, not derived from this one.
         */
        public static final int queue_options = 2131231222;
        public static final int reason;
        public static final int refresh;
        public static final int release_info_header = 2131231226;
        public static final int release_info_label = 2131231227;
        public static final int release_info_package_name;
        public static final int release_info_version_code;
        public static final int remoteuri;
        public static final int remove;
        public static final int remove_all;
        public static final int remove_ephemeral;
        public static final int report;
        public static final int report_id;
        public static final int report_locally;
        public static final int report_to_server;
        public static final int result;
        public static final int result_instructions;
        public static final int result_marker;
        public static final int result_text;
        public static final int revision_code;
        public static final int right_button;
        public static final int rollout_token;
        public static final int rollout_token_save;
        public static final int root;
        public static final int safemode;
        public static final int screenshot = 2131231257;
        public static final int scroll_view = 2131231262;
        public static final int second_language_option;
        public static final int secondary_button;
        public static final int selected_module_names;
        public static final int send_button;
        public static final int server_details;
        public static final int services_version_code;
        public static final int services_version_group;
        public static final int services_version_name;
        public static final int session_id_input;
        public static final int session_id_ui_group;
        public static final int settings;
        public static final int share_diagnostics;
        public static final int sheet_title;
        /**
         * Compile-time constant 2131231289; this view id and the StringRes field of the same name
         * (2131821033) are different numbers, so passing one where the other is expected yields
         * the wrong value.
         */
        public static final int short_data_disclaimer = 2131231289;
        public static final int show_all;
        public static final int signature;
        public static final int simulate;
        public static final int size;
        public static final int skip_delete_queue;
        public static final int skip_download_queue;
        public static final int skip_install_queue;
        public static final int skip_queue_options = 2131231302;
        public static final int start;
        public static final int state;
        public static final int status;
        public static final int status_layout = 2131231318;
        public static final int stop;
        public static final int stub_sheet;
        public static final int subtitle;
        public static final int summary;
        public static final int target_sdk;
        public static final int tertiary_button;
        public static final int text;
        public static final int title;
        public static final int title_and_subtitle_layout = 2131231363;
        public static final int title_bar;
        public static final int togger_listener_button;
        public static final int top_of_comment = 2131231369;
        public static final int tos_accepted;
        /**
         * Starts a run of tos constants at 2131231371, 2131231372 and then 2131231375 to
         * 2131231377. tos_details and tos_details_text between them are blank finals at 2131231373
         * and 2131231374.
         */
        public static final int tos_bottom_layout = 2131231371;
        public static final int tos_content_container = 2131231372;
        public static final int tos_details;
        public static final int tos_details_text;
        public static final int tos_dialog_layout = 2131231375;
        public static final int tos_subtitle = 2131231376;
        public static final int tos_title = 2131231377;
        public static final int try_fb_lite_container = 2131231384;
        public static final int type;
        public static final int update_approval;
        public static final int update_auto;
        public static final int update_available_enabled;
        public static final int update_available_enabled_summary = 2131231393;
        public static final int update_fb_logo;
        public static final int update_id;
        public static final int update_progress;
        public static final int update_progress_cancel;
        public static final int update_progress_information;
        /**
         * Compile-time constant 2131231399. Among the update_progress fields, only labels
         * (2131231399) and root (2131231403) are constants; the rest are blank finals.
         */
        public static final int update_progress_labels = 2131231399;
        public static final int update_progress_mobile_button;
        public static final int update_progress_network_button;
        public static final int update_progress_percentage;
        public static final int update_progress_root = 2131231403;
        public static final int update_silent;
        public static final int update_subtitle_text;
        public static final int update_title = 2131231406;
        public static final int update_title_text;
        public static final int updated_recycler_view;
        public static final int url;
        public static final int use_installer;
        public static final int value;
        public static final int version_code;
        public static final int version_name;
        /**
         * The last declared field, a blank final assigned 2131231421, the final line of the static
         * block.
         */
        public static final int web_progress;

        static {
            // Runs once, on the first run-time read of a blank final in IdRes. No line reads
            // another field, so the lines can be reordered, but each blank final needs exactly one
            // assignment here.
            about_facebook_trademarks = 2131230733;
            accept_tos_button = 2131230734;
            accept_tos_button_space = 2131230735;
            action = 2131230769;
            action_check_updates = 2131230777;
            action_disable_apps = 2131230780;
            action_disable_updates = 2131230781;
            action_terms_of_service = 2131230789;
            action_third_party_notices = 2131230791;
            add = 2131230794;
            alt_locale_selector_dot_1 = 2131230798;
            alt_locale_selector_dot_2 = 2131230799;
            app_about_descr = 2131230801;
            app_description = 2131230802;
            app_details_back_icon = 2131230803;
            app_details_fb_logo = 2131230805;
            app_details_locale_selector = 2131230807;
            app_details_pub_icon = 2131230808;
            app_details_subtitle_text = 2131230810;
            app_details_title_text = 2131230811;
            app_details_view_details_text = 2131230812;
            app_developer = 2131230813;
            app_developer_address = 2131230814;
            app_developer_email = 2131230815;
            app_icon = 2131230816;
            app_info_back_arrow = 2131230817;
            app_info_fragment_frame = 2131230818;
            app_info_installed_list_description = 2131230819;
            app_info_installed_list_title = 2131230820;
            app_info_other_apps_list_description = 2131230821;
            app_info_other_apps_list_title = 2131230822;
            app_info_settings_icon = 2131230823;
            app_info_surface_title = 2131230824;
            app_info_updated_list_description = 2131230825;
            app_info_updated_list_title = 2131230826;
            app_install_button = 2131230827;
            app_install_progress = 2131230828;
            app_list_button = 2131230829;
            app_name = 2131230830;
            app_permissions_list = 2131230831;
            app_permissions_network_settings = 2131230832;
            app_permissions_progress = 2131230833;
            app_permissions_retry_button = 2131230834;
            app_permissions_retry_container = 2131230835;
            app_permissions_retry_message = 2131230836;
            app_size = 2131230837;
            app_version = 2131230838;
            appmanager_api_level = 2131230839;
            appmanager_enabled = 2131230840;
            appmanager_origin = 2131230841;
            appmanager_package_name = 2131230842;
            appmanager_target_sdk = 2131230843;
            appmanager_type = 2131230844;
            appmanager_version_code = 2131230845;
            appmanager_version_group = 2131230846;
            appmanager_version_name = 2131230847;
            approve = 2131230848;
            author = 2131230850;
            auto_landing_fb_logo = 2131230852;
            auto_landing_pub_icon = 2131230853;
            auto_landing_subtitle_text = 2131230854;
            auto_landing_title_text = 2131230855;
            auto_update_enabled = 2131230857;
            auto_updates = 2131230859;
            base_header = 2131230861;
            blacklist_author = 2131230863;
            blacklist_comment = 2131230864;
            blacklist_list = 2131230865;
            blacklist_package_name = 2131230866;
            blacklist_reason = 2131230867;
            blacklist_version_code = 2131230868;
            bundle_toast_layout_root = 2131230872;
            bundle_toast_text = 2131230873;
            bundled_upsell_close_button = 2131230874;
            bundled_upsell_install_button = 2131230875;
            bundled_upsell_logo = 2131230876;
            bundled_upsell_subtitle = 2131230877;
            bundled_upsell_title = 2131230878;
            bundled_upsell_view = 2131230879;
            button_bar_layout = 2131230881;
            call_method_button = 2131230882;
            cancel = 2131230883;
            cancel_all = 2131230884;
            cancel_button = 2131230885;
            change_listener_result = 2131230889;
            channel = 2131230890;
            check_box = 2131230891;
            check_box_layout = 2131230892;
            check_box_text_description = 2131230893;
            check_box_text_layout = 2131230894;
            check_box_text_title = 2131230895;
            clear = 2131230904;
            clearall = 2131230906;
            comment = 2131230910;
            compressed_algorithm = 2131230911;
            compressed_file_size = 2131230912;
            config = 2131230913;
            content = 2131230916;
            contract_details = 2131230924;
            copy_report_path = 2131230926;
            count = 2131230927;
            cpu = 2131230928;
            cross_install_app_icon = 2131230929;
            data_warning = 2131230933;
            decline = 2131230935;
            delay = 2131230938;
            delay_status = 2131230939;
            delete = 2131230940;
            delete_all = 2131230941;
            delete_button = 2131230942;
            description = 2131230943;
            details = 2131230949;
            detector_version = 2131230950;
            device_model_info = 2131230951;
            deviceinfo_menu_about = 2131230952;
            deviceinfo_menu_refresh = 2131230953;
            deviceinfo_menu_sendreport = 2131230954;
            diagnostics_content = 2131230955;
            directinstall_fragment_frame = 2131230957;
            done = 2131230959;
            downloads = 2131230960;
            edit_text = 2131230963;
            expand_button = 2131230969;
            extras = 2131230971;
            failure = 2131230973;
            filename = 2131230974;
            filter = 2131230979;
            filterable_list_filter = 2131230980;
            filterable_list_summary = 2131230981;
            filterable_list_view = 2131230982;
            finished_text = 2131230983;
            first_language_option = 2131230984;
            first_party = 2131230985;
            first_party_settings = 2131230986;
            footer_section = 2131230990;
            fragment_container = 2131230992;
            free_text_bottom = 2131230994;
            free_text_top = 2131230995;
            gk_list_filter = 2131230999;
            gk_name = 2131231000;
            gk_state = 2131231002;
            glyph_button_text = 2131231003;
            group_name = 2131231006;
            group_params = 2131231007;
            header = 2131231008;
            header_logo = 2131231009;
            icon = 2131231013;
            id = 2131231015;
            info = 2131231018;
            install = 2131231019;
            install_all = 2131231020;
            install_both_button = 2131231021;
            install_failure_button = 2131231026;
            install_failure_subtitle = 2131231028;
            install_failure_title = 2131231029;
            install_failure_view = 2131231030;
            install_modules = 2131231031;
            install_one_button = 2131231032;
            install_type = 2131231034;
            installed = 2131231035;
            installed_label = 2131231037;
            installed_modules = 2131231038;
            installed_package_name = 2131231039;
            installed_recycler_view = 2131231040;
            installed_version_code = 2131231041;
            installer_api_level = 2131231042;
            installer_enabled = 2131231043;
            installer_origin = 2131231044;
            installer_package_name = 2131231045;
            installer_privileges = 2131231046;
            installer_target_sdk = 2131231047;
            installer_type = 2131231048;
            installer_version_code = 2131231049;
            installer_version_group = 2131231050;
            installer_version_name = 2131231051;
            installx20 = 2131231052;
            is_first_party = 2131231053;
            is_free = 2131231054;
            is_installed = 2131231055;
            issues = 2131231056;
            item_app_icon = 2131231058;
            item_app_name = 2131231059;
            item_container = 2131231060;
            // Assigned 2131230722 here, while normal_pri two lines below gets 2131230721 and
            // micro_batch between them gets 2131231062, so the order of lines does not track the
            // numbers.
            jobscheduler_analytics2_high_pri = 2131230722;
            jobscheduler_analytics2_micro_batch = 2131231062;
            jobscheduler_analytics2_normal_pri = 2131230721;
            journal_data = 2131231063;
            journal_event = 2131231064;
            journal_time = 2131231065;
            key = 2131231066;
            kill = 2131231067;
            label = 2131231068;
            list = 2131231074;
            list_view = 2131231077;
            load_20_more = 2131231078;
            load_5_more = 2131231079;
            loading_indicator = 2131231080;
            local = 2131231081;
            login_fb_logo = 2131231082;
            login_header_bg_hands = 2131231083;
            logo_top_padding_view = 2131231086;
            main_app_icon = 2131231087;
            main_content_container = 2131231088;
            managed = 2131231089;
            marker = 2131231090;
            message = 2131231092;
            method_call_button = 2131231093;
            method_name = 2131231094;
            method_name_input = 2131231095;
            method_params = 2131231096;
            middle_button_stub = 2131231098;
            mimetype = 2131231099;
            mobile_data_check_box = 2131231101;
            module_count = 2131231102;
            module_item_container = 2131231103;
            module_name = 2131231104;
            module_names_ui_group = 2131231105;
            modules = 2131231106;
            modules_list = 2131231107;
            more_languages = 2131231114;
            name = 2131231137;
            network_settings = 2131231139;
            networks = 2131231140;
            not_now_button = 2131231145;
            notif_auto_updated = 2131231146;
            notif_needs_approval = 2131231147;
            notif_remove_all = 2131231148;
            notif_set_canceled = 2131231149;
            notif_set_downloading = 2131231150;
            notif_set_failed = 2131231151;
            notif_set_installing = 2131231152;
            notif_set_post_download_processing = 2131231153;
            notif_set_queued = 2131231154;
            notif_set_success = 2131231155;
            notif_set_verifying = 2131231156;
            notif_start_install = 2131231157;
            notif_start_updte = 2131231158;
            notif_update_available = 2131231159;
            notif_update_installed = 2131231160;
            operational = 2131231168;
            os_version = 2131231169;
            other_apps_recycler_view = 2131231170;
            override = 2131231172;
            override_clear = 2131231173;
            override_no = 2131231174;
            override_remove = 2131231175;
            override_unset = 2131231176;
            override_yes = 2131231177;
            package_list = 2131231178;
            package_name = 2131231179;
            package_name_input = 2131231180;
            package_signature = 2131231181;
            packages = 2131231182;
            periodic_work_item_name = 2131231188;
            periodic_work_item_run_button = 2131231189;
            periodic_work_item_type = 2131231190;
            permission_group_icon = 2131231191;
            permission_group_label = 2131231192;
            permission_label = 2131231193;
            permissions = 2131231194;
            ping_button = 2131231196;
            preference_clear_button = 2131231197;
            preference_entry_container = 2131231198;
            preference_item_key = 2131231199;
            preference_item_value = 2131231200;
            primary_button = 2131231201;
            processes = 2131231202;
            product_details_pub_icon = 2131231203;
            product_details_size_details = 2131231204;
            product_details_version_details = 2131231207;
            progress = 2131231209;
            progress_bar = 2131231210;
            progress_label = 2131231213;
            progress_percent = 2131231214;
            progress_section = 2131231215;
            progressbar = 2131231216;
            publish_date = 2131231217;
            qe_filter_summary = 2131231218;
            qe_list_filter = 2131231219;
            qe_name = 2131231220;
            qe_state = 2131231221;
            reason = 2131231224;
            refresh = 2131231225;
            release_info_package_name = 2131231228;
            release_info_version_code = 2131231229;
            remoteuri = 2131231230;
            remove = 2131231231;
            remove_all = 2131231232;
            remove_ephemeral = 2131231233;
            report = 2131231234;
            report_id = 2131231235;
            report_locally = 2131231236;
            report_to_server = 2131231237;
            result = 2131231238;
            result_instructions = 2131231239;
            result_marker = 2131231240;
            result_text = 2131231241;
            revision_code = 2131231242;
            right_button = 2131231244;
            rollout_token = 2131231247;
            rollout_token_save = 2131231248;
            root = 2131231249;
            safemode = 2131231252;
            second_language_option = 2131231274;
            secondary_button = 2131231275;
            selected_module_names = 2131231278;
            send_button = 2131231279;
            server_details = 2131231280;
            services_version_code = 2131231281;
            services_version_group = 2131231282;
            services_version_name = 2131231283;
            session_id_input = 2131231284;
            session_id_ui_group = 2131231285;
            settings = 2131231286;
            share_diagnostics = 2131231287;
            sheet_title = 2131231288;
            show_all = 2131231294;
            signature = 2131231295;
            simulate = 2131231296;
            size = 2131231297;
            skip_delete_queue = 2131231299;
            skip_download_queue = 2131231300;
            skip_install_queue = 2131231301;
            start = 2131231315;
            state = 2131231316;
            status = 2131231317;
            stop = 2131231319;
            stub_sheet = 2131231321;
            subtitle = 2131231324;
            summary = 2131231325;
            target_sdk = 2131231340;
            tertiary_button = 2131231341;
            text = 2131231346;
            title = 2131231361;
            title_bar = 2131231364;
            togger_listener_button = 2131231366;
            tos_accepted = 2131231370;
            tos_details = 2131231373;
            tos_details_text = 2131231374;
            type = 2131231385;
            update_approval = 2131231390;
            update_auto = 2131231391;
            update_available_enabled = 2131231392;
            update_fb_logo = 2131231394;
            update_id = 2131231395;
            update_progress = 2131231396;
            update_progress_cancel = 2131231397;
            update_progress_information = 2131231398;
            update_progress_mobile_button = 2131231400;
            update_progress_network_button = 2131231401;
            update_progress_percentage = 2131231402;
            update_silent = 2131231404;
            update_subtitle_text = 2131231405;
            update_title_text = 2131231407;
            updated_recycler_view = 2131231408;
            url = 2131231409;
            use_installer = 2131231411;
            value = 2131231412;
            version_code = 2131231413;
            version_name = 2131231414;
            web_progress = 2131231421;
        }
    }

    /**
     * Maps drawable names to ids, mostly as compile-time constants, with a minority of blank
     * finals filled in by the static block. Two constants, fb_ic_checkmark_filled_16 and
     * fb_ic_cross_filled_16, share their numbers with ResourceIds.iconIds, which copies the
     * literals rather than referring to these fields.
     */
    public static class DrawableRes {
        public static final int accept = 2131296341;
        public static final int app_info_icon_bg = 2131296342;
        public static final int app_info_list_button_bg = 2131296343;
        public static final int auto_start_toast_bg = 2131296344;
        public static final int border_button_bg = 2131296347;
        public static final int border_button_bg_gray = 2131296348;
        public static final int bundle_close_icon = 2131296357;
        public static final int bundle_upsell_bg_1 = 2131296358;
        public static final int bundle_upsell_button_1 = 2131296359;
        public static final int bundle_upsell_toast_bg_1 = 2131296360;
        public static final int button_background = 2131296361;
        public static final int cancel_button_background = 2131296362;
        public static final int chevron_right_filled_24 = 2131296363;
        /**
         * Blank final 2131296370, seven above chevron_right_filled_24's 2131296363. The launcher
         * and refresh constants after it take 2131296371 to 2131296373, and deviceinfo_success is
         * blank again at 2131296374.
         */
        public static final int deviceinfo_fail;
        public static final int deviceinfo_launcher_icon = 2131296371;
        public static final int deviceinfo_launcher_icon_debug = 2131296372;
        public static final int deviceinfo_refresh = 2131296373;
        /**
         * Blank final 2131296374. ColorRes also has a deviceinfo_success, set to 2131099790, so
         * qualify by class when both are in scope.
         */
        public static final int deviceinfo_success;
        public static final int dialog_bg = 2131296375;
        public static final int dialog_button_bg = 2131296376;
        public static final int dialog_button_primary_bg = 2131296377;
        public static final int download;
        public static final int envelope_filled_16 = 2131296379;
        public static final int f_logo_blue;
        public static final int fb4a_notification_icon;
        /**
         * Compile-time constants 2131296382 and 2131296383, also written into ResourceIds.iconIds
         * as literals. A change here must be repeated there by hand, or the two will disagree.
         */
        public static final int fb_ic_checkmark_filled_16 = 2131296382;
        public static final int fb_ic_cross_filled_16 = 2131296383;
        public static final int fb_ic_nav_settings_filled_32 = 2131296384;
        public static final int fb_wordmark_full = 2131296385;
        /**
         * Blank final 2131296386. MipmapRes has a field with this name set to 2131623937, so the
         * same name gives different ids in the two classes.
         */
        public static final int fblite_icon;
        public static final int glyph_arrow_down = 2131296387;
        public static final int glyph_cross_solid = 2131296388;
        public static final int hands_banner_blue_short;
        public static final int hands_banner_blue_tall;
        public static final int icon_hack = 2131296395;
        public static final int ig_endorsement_stacked = 2131296396;
        public static final int ig_header_gradient_bg;
        public static final int ig_logo;
        public static final int ig_new_logo;
        public static final int instagram_notification_icon;
        public static final int internet_filled_16 = 2131296401;
        public static final int inverse_button_bg;
        public static final int inverse_button_bg_blue = 2131296403;
        public static final int inverse_button_bg_v2;
        public static final int inverse_button_bg_v3 = 2131296405;
        public static final int inverse_shadow = 2131296406;
        public static final int lite_logo;
        public static final int login_fb_logo_large_circular;
        public static final int login_logo_small;
        public static final int messenger_endorsement_stacked = 2131296417;
        public static final int messenger_notification_icon;
        public static final int meta_gray_endorsement = 2131296419;
        public static final int mlite_notification_icon;
        public static final int nav_arrow_left = 2131296430;
        public static final int nav_arrow_left_filled_32 = 2131296431;
        public static final int orca_button_bg_selector = 2131296445;
        public static final int orca_neue_logo;
        public static final int oxp_progress_horizontal = 2131296447;
        public static final int oxp_progress_indeterminate_horizontal = 2131296448;
        public static final int pagesmanager_notification_icon;
        public static final int permission_dot = 2131296450;
        public static final int permission_group_contracted = 2131296451;
        public static final int permission_group_expanded = 2131296452;
        public static final int permission_list_expansion_icon = 2131296453;
        public static final int pin_filled_16 = 2131296454;
        public static final int pma_header_gradient_bg;
        public static final int progress_cancel = 2131296456;
        public static final int progress_cancel_default = 2131296457;
        public static final int progress_cancel_pressed = 2131296458;
        public static final int rounded_bottom_sheet_dialog = 2131296459;
        public static final int rounded_button_bg = 2131296460;
        public static final int shadow_gradient = 2131296461;
        public static final int success_logo;
        /**
         * Blank final 2131296466. StringRes has an unowned_permission_group too, set to
         * 2131821072, and the two ids are unrelated.
         */
        public static final int unowned_permission_group;
        public static final int warning_ic = 2131296467;
        public static final int whatsapp_notification_icon;

        static {
            // Runs once, on the first run-time read of a blank final in DrawableRes; reading only
            // the constants never runs it. Each line is a literal assignment, so the order does
            // not matter.
            deviceinfo_fail = 2131296370;
            deviceinfo_success = 2131296374;
            download = 2131296378;
            f_logo_blue = 2131296380;
            fb4a_notification_icon = 2131296381;
            fblite_icon = 2131296386;
            hands_banner_blue_short = 2131296389;
            hands_banner_blue_tall = 2131296390;
            ig_header_gradient_bg = 2131296397;
            ig_logo = 2131296398;
            ig_new_logo = 2131296399;
            instagram_notification_icon = 2131296400;
            inverse_button_bg = 2131296402;
            inverse_button_bg_v2 = 2131296404;
            lite_logo = 2131296407;
            login_fb_logo_large_circular = 2131296408;
            login_logo_small = 2131296409;
            messenger_notification_icon = 2131296418;
            mlite_notification_icon = 2131296420;
            orca_neue_logo = 2131296446;
            pagesmanager_notification_icon = 2131296449;
            pma_header_gradient_bg = 2131296455;
            success_logo = 2131296462;
            unowned_permission_group = 2131296466;
            whatsapp_notification_icon = 2131296468;
        }
    }

    /**
     * Maps dimension names to ids. Only two fields, appmanager_checkbox_padding and
     * early_tos_logo_margin_top, are blank finals; everything else is a constant copied into
     * callers at compile time.
     */
    public static class DimenRes {
        public static final int app_details_app_size_margin_start = 2131165266;
        public static final int app_details_branding_margin = 2131165267;
        public static final int app_details_button_margin_top = 2131165268;
        public static final int app_details_checkbox_height = 2131165269;
        public static final int app_details_checkbox_margin_bottom = 2131165270;
        public static final int app_details_checkbox_margin_side = 2131165271;
        public static final int app_details_checkbox_margin_top = 2131165272;
        public static final int app_details_checkbox_text_size = 2131165273;
        public static final int app_details_checkbox_text_size_v2 = 2131165274;
        public static final int app_details_install_button_corner_radius = 2131165275;
        public static final int app_details_install_button_font_size = 2131165276;
        public static final int app_details_install_button_height = 2131165277;
        public static final int app_details_margin_side = 2131165278;
        public static final int app_details_pub_icon_height = 2131165279;
        public static final int app_details_subtitle_margin_side = 2131165280;
        public static final int app_details_subtitle_text_size = 2131165281;
        public static final int app_details_subtitle_text_size_v2 = 2131165282;
        public static final int app_details_terms_line_spacing = 2131165283;
        public static final int app_details_terms_text_size = 2131165284;
        public static final int app_details_title_text_size = 2131165285;
        public static final int app_details_title_text_size_v2 = 2131165286;
        public static final int app_details_zero_rating_text_size = 2131165287;
        public static final int appdetails_icon_size = 2131165289;
        public static final int appmanager_app_info_button_radius = 2131165290;
        public static final int appmanager_app_info_horizontal_padding = 2131165291;
        public static final int appmanager_body_copy_font_size = 2131165292;
        public static final int appmanager_body_copy_line_size = 2131165293;
        public static final int appmanager_body_title_font_size = 2131165294;
        public static final int appmanager_body_title_line_size = 2131165295;
        public static final int appmanager_button_font_size = 2131165296;
        public static final int appmanager_cancel_button_padding = 2131165297;
        public static final int appmanager_card_title_font_size = 2131165298;
        /**
         * Blank final 2131165299, filling the slot between appmanager_card_title_font_size
         * (2131165298) and appmanager_dialog_description_font_size (2131165300).
         */
        public static final int appmanager_checkbox_padding;
        public static final int appmanager_dialog_description_font_size = 2131165300;
        public static final int appmanager_dialog_title_font_size = 2131165301;
        public static final int appmanager_footnote_font_size = 2131165302;
        public static final int appmanager_green_size = 2131165303;
        public static final int appmanager_half_teal_size = 2131165304;
        public static final int appmanager_header_title_font_size = 2131165305;
        public static final int appmanager_teal_size = 2131165306;
        public static final int appmanager_yellow_size = 2131165307;
        public static final int auto_landing_branding_margin = 2131165308;
        public static final int auto_landing_pub_icon_height = 2131165309;
        public static final int auto_start_toast_radius = 2131165310;
        public static final int auto_start_toast_text_margin = 2131165311;
        public static final int auto_start_toast_text_size = 2131165312;
        public static final int back_image_margin = 2131165313;
        public static final int back_image_size = 2131165314;
        public static final int bundled_upsell_button_height = 2131165315;
        public static final int bundled_upsell_close_button_size = 2131165316;
        public static final int bundled_upsell_description_text_size = 2131165317;
        public static final int bundled_upsell_image_size = 2131165318;
        public static final int bundled_upsell_margin_vertical = 2131165319;
        public static final int bundled_upsell_title_text_size = 2131165320;
        public static final int button_layout_margin = 2131165321;
        public static final int content_row_accessory_text_size = 2131165332;
        public static final int content_row_icon_size = 2131165333;
        public static final int content_row_margin = 2131165334;
        public static final int content_row_text_margin = 2131165335;
        public static final int content_row_title_text_size = 2131165336;
        public static final int content_row_vertical_margin = 2131165337;
        public static final int crash_report_side_padding = 2131165338;
        public static final int dialog_app_icon_size = 2131165387;
        public static final int dialog_button_bar_height = 2131165388;
        public static final int dialog_button_bar_horizontal_padding = 2131165389;
        public static final int dialog_button_bar_vertical_padding = 2131165390;
        public static final int dialog_button_layout_margin_bottom = 2131165391;
        public static final int dialog_button_layout_margin_default = 2131165392;
        public static final int dialog_button_layout_margin_top = 2131165393;
        public static final int dialog_button_radius = 2131165394;
        public static final int dialog_button_spacing = 2131165395;
        public static final int dialog_button_text_horizontal_padding = 2131165396;
        public static final int dialog_button_text_size = 2131165397;
        public static final int dialog_button_text_vertical_padding = 2131165398;
        public static final int dialog_details_line_spacing = 2131165399;
        public static final int dialog_details_margin_bottom = 2131165400;
        public static final int dialog_details_text_size = 2131165401;
        public static final int dialog_margin_default = 2131165402;
        public static final int dialog_new_button_bar_horizontal_padding = 2131165403;
        public static final int dialog_new_button_bar_vertical_padding = 2131165404;
        public static final int dialog_new_button_height = 2131165405;
        public static final int dialog_padding_large = 2131165406;
        public static final int dialog_padding_medium = 2131165407;
        public static final int dialog_padding_small = 2131165408;
        public static final int dialog_padding_tiny = 2131165409;
        public static final int dialog_padding_xlarge = 2131165410;
        public static final int dialog_solid_button_min_height = 2131165411;
        public static final int dialog_title_bar_bottom_margin = 2131165412;
        public static final int dialog_title_bar_height = 2131165413;
        public static final int dialog_title_bar_icon_size = 2131165414;
        public static final int dialog_title_line_spacing = 2131165415;
        public static final int dialog_title_margin_bottom = 2131165416;
        public static final int dialog_title_margin_top = 2131165417;
        public static final int dialog_title_text_size = 2131165418;
        public static final int dialog_width = 2131165419;
        public static final int dialog_width_large = 2131165420;
        public static final int directinstall_app_header_image_aspect_ratio = 2131165421;
        public static final int directinstall_app_screenshot_image_height = 2131165422;
        public static final int divider_thickness = 2131165425;
        public static final int early_tos_button_text_size = 2131165426;
        public static final int early_tos_details_text_size = 2131165427;
        /**
         * Blank final 2131165428, between early_tos_details_text_size (2131165427) and
         * early_tos_solid_button_margin (2131165429).
         */
        public static final int early_tos_logo_margin_top;
        public static final int early_tos_solid_button_margin = 2131165429;
        public static final int early_tos_solid_button_min_height = 2131165430;
        public static final int early_tos_subtitle_text_size = 2131165431;
        public static final int early_tos_title_margin_top = 2131165432;
        public static final int early_tos_title_text_size = 2131165433;
        public static final int header_banner_logo_size = 2131165437;
        public static final int header_min_height = 2131165438;
        public static final int install_button_height = 2131165446;
        public static final int install_failure_description_text_size = 2131165447;
        public static final int install_failure_title_text_size = 2131165448;
        public static final int layout_margin_large = 2131165452;
        public static final int layout_margin_medium = 2131165453;
        public static final int layout_margin_small = 2131165454;
        public static final int layout_margin_xlarge = 2131165455;
        public static final int layout_margin_xsmall = 2131165456;
        public static final int lite_logo_size = 2131165457;
        public static final int logo_size = 2131165458;
        public static final int medium_text_size = 2131165464;
        public static final int oxp_internal_text_size_large = 2131165643;
        public static final int oxp_internal_text_size_small = 2131165644;
        public static final int oxygen_dialog_description_font_size = 2131165645;
        public static final int oxygen_dialog_title_font_size = 2131165646;
        public static final int ozone_blue_size = 2131165647;
        public static final int ozone_body_copy_font_size = 2131165648;
        public static final int ozone_body_copy_line_size = 2131165649;
        public static final int ozone_body_title_font_size = 2131165650;
        public static final int ozone_body_title_line_size = 2131165651;
        public static final int ozone_button_font_size = 2131165652;
        public static final int ozone_card_title_font_size = 2131165653;
        public static final int ozone_cta_button_corner_radius = 2131165654;
        public static final int ozone_cta_button_height = 2131165655;
        public static final int ozone_dark_grey_size = 2131165656;
        public static final int ozone_dialog_title_font_size = 2131165657;
        public static final int ozone_footnote_font_size = 2131165658;
        public static final int ozone_green_size = 2131165659;
        public static final int ozone_header_title_font_size = 2131165660;
        public static final int ozone_light_grey_size = 2131165661;
        public static final int ozone_orange_size = 2131165662;
        public static final int ozone_pink_size = 2131165663;
        public static final int ozone_purple_size = 2131165664;
        public static final int ozone_teal_size = 2131165665;
        public static final int ozone_yellow_size = 2131165666;
        public static final int permission_icon_padding = 2131165667;
        public static final int permission_icon_size = 2131165668;
        public static final int permission_item_height = 2131165669;
        public static final int permission_padding = 2131165670;
        public static final int permission_sub_item_padding_left = 2131165671;
        public static final int permission_sub_item_padding_right = 2131165672;
        public static final int product_details_branding_bottom_margin = 2131165673;
        public static final int product_details_container_height = 2131165674;
        public static final int product_details_hairline_bottom_margin = 2131165675;
        public static final int product_details_hairline_height = 2131165676;
        public static final int product_details_left_margin = 2131165677;
        public static final int product_details_subtitle_text_size = 2131165678;
        public static final int product_details_text_container_height = 2131165679;
        public static final int product_details_text_size = 2131165680;
        public static final int product_details_title_text_size = 2131165681;
        public static final int product_details_view_top_margin = 2131165682;
        public static final int rounded_button_margin = 2131165683;
        public static final int section_body_text_size = 2131165684;
        public static final int section_title_text_size = 2131165685;
        public static final int terms_text_size = 2131165686;
        /**
         * Uses camel case as it stands, unlike the snake-case names around it; callers must use
         * this exact form. Its value is 2131165688.
         */
        public static final int textViewDrawablePadding = 2131165688;
        public static final int update_progress_button_margin_bottom = 2131165697;
        public static final int update_progress_margin_bottom = 2131165698;
        public static final int update_progress_margin_side = 2131165699;
        public static final int update_progress_margin_top = 2131165700;
        public static final int update_progress_progress_bar_radius = 2131165701;
        public static final int update_progress_progress_label_text_size = 2131165702;
        public static final int update_progress_subtitle_text_size = 2131165703;
        public static final int update_progress_title_text_size = 2131165704;
        public static final int view_details_top_margin = 2131165705;

        static {
            // Assigns the two blank finals. Because they are not constants, code that needs either
            // of them as a switch label or annotation value will not compile.
            appmanager_checkbox_padding = 2131165299;
            early_tos_logo_margin_top = 2131165428;
        }
    }

    /**
     * Maps color names to ids, mixing constants with blank finals inside the same numeric runs.
     * For example, facebook_blue through facebook_blue_75 run 2131099800 to 2131099807: 800 and
     * 803 to 805 are assigned at run time, while 801, 802, 806 and 807 are constants.
     */
    public static class ColorRes {
        public static final int accent_color_green = 2131099673;
        public static final int accent_color_red = 2131099674;
        /**
         * Blank final 2131099679, after the constant accent_color_red (2131099674) and before the
         * constant appmanager_about_30percent_white (2131099680).
         */
        public static final int app_background;
        public static final int appmanager_about_30percent_white = 2131099680;
        public static final int appmanager_about_accent_color = 2131099681;
        public static final int appmanager_about_background_color = 2131099682;
        public static final int appmanager_about_primary_color = 2131099683;
        public static final int appmanager_about_primary_dark_color = 2131099684;
        public static final int appmanager_about_white = 2131099685;
        public static final int appmanager_accent_color;
        public static final int appmanager_app_info_background_color = 2131099687;
        public static final int appmanager_app_info_black = 2131099688;
        public static final int appmanager_app_info_black_header = 2131099689;
        public static final int appmanager_app_info_black_header_color = 2131099690;
        public static final int appmanager_app_info_blue_thumb = 2131099691;
        public static final int appmanager_app_info_button_color = 2131099692;
        public static final int appmanager_app_info_button_pressed_color = 2131099693;
        public static final int appmanager_app_info_gray_40 = 2131099694;
        public static final int appmanager_app_info_gray_55 = 2131099695;
        public static final int appmanager_app_info_gray_button = 2131099696;
        public static final int appmanager_app_info_gray_button_pressed = 2131099697;
        public static final int appmanager_app_info_gray_track = 2131099698;
        public static final int appmanager_app_info_label_icon_color = 2131099699;
        public static final int appmanager_app_info_light_blue_track = 2131099700;
        public static final int appmanager_app_info_primary_color = 2131099701;
        public static final int appmanager_app_info_primary_text_color = 2131099702;
        public static final int appmanager_app_info_secondary_text_color = 2131099703;
        /**
         * These four blank finals take 2131099704 to 2131099707, between the constants
         * appmanager_app_info_secondary_text_color (2131099703) and appmanager_app_info_white
         * (2131099708).
         */
        public static final int appmanager_app_info_thumb_off_color;
        public static final int appmanager_app_info_thumb_on_color;
        public static final int appmanager_app_info_track_off_color;
        public static final int appmanager_app_info_track_on_color;
        public static final int appmanager_app_info_white = 2131099708;
        public static final int appmanager_blue = 2131099709;
        public static final int appmanager_dark = 2131099710;
        public static final int appmanager_dialog_button_primary_disabled = 2131099711;
        public static final int appmanager_dialog_button_primary_enabled = 2131099712;
        public static final int appmanager_dialog_button_primary_pressed = 2131099713;
        public static final int appmanager_dialog_button_secondary_disabled = 2131099714;
        public static final int appmanager_dialog_button_text_color = 2131099715;
        public static final int appmanager_dialog_subtitle = 2131099716;
        public static final int appmanager_dialog_title = 2131099717;
        public static final int appmanager_divider_color = 2131099718;
        public static final int appmanager_light = 2131099719;
        public static final int appmanager_primary = 2131099720;
        public static final int appmanager_text_dark = 2131099721;
        public static final int appmanager_text_light = 2131099722;
        public static final int appmanager_theme_color = 2131099723;
        public static final int appmanager_theme_color_dark = 2131099724;
        public static final int appmanager_transparent = 2131099725;
        public static final int appmanager_ui_bg_dark;
        public static final int cancel_button_focused = 2131099739;
        public static final int content_row_accessory_text_color = 2131099745;
        public static final int content_row_title_color = 2131099746;
        public static final int crash_report_button_background_color = 2131099747;
        public static final int crash_report_title_color = 2131099748;
        public static final int default_status_bar_color;
        public static final int deviceinfo_error;
        public static final int deviceinfo_primary = 2131099789;
        public static final int deviceinfo_success;
        public static final int dialog_button_primary = 2131099791;
        public static final int dialog_button_secondary = 2131099792;
        public static final int divider_color = 2131099797;
        /**
         * Blank final 2131099800, the start of the mixed run described for this class. Its _30 and
         * _40 neighbours are constants 2131099801 and 2131099802.
         */
        public static final int facebook_blue;
        public static final int facebook_blue_30 = 2131099801;
        public static final int facebook_blue_40 = 2131099802;
        public static final int facebook_blue_50;
        public static final int facebook_blue_55;
        public static final int facebook_blue_60;
        public static final int facebook_blue_70 = 2131099806;
        public static final int facebook_blue_75 = 2131099807;
        public static final int facebook_gray_20 = 2131099808;
        public static final int facebook_gray_25;
        public static final int facebook_gray_30;
        public static final int facebook_gray_40 = 2131099811;
        public static final int facebook_gray_45 = 2131099812;
        public static final int facebook_gray_70 = 2131099813;
        public static final int facebook_green_55;
        public static final int facebook_red_55;
        public static final int fb4a_accent_color = 2131099816;
        public static final int fb4a_gray_70 = 2131099817;
        public static final int fb4a_progress_color;
        public static final int fb4a_status_bar_color;
        public static final int fb4a_status_color = 2131099820;
        public static final int fb4a_usage_blue_link = 2131099821;
        public static final int fblite_accent_color = 2131099822;
        public static final int fblite_status_color = 2131099823;
        public static final int fbui_bg_dark = 2131099824;
        public static final int fbui_bluegrey_10 = 2131099825;
        public static final int fbui_bluegrey_60 = 2131099826;
        public static final int fbui_text_light = 2131099827;
        public static final int fds_black_alpha05 = 2131099828;
        public static final int fds_color_gray_25 = 2131099829;
        public static final int fds_grey_40 = 2131099830;
        public static final int ig_accent_color = 2131099835;
        public static final int ig_status_bar_color;
        public static final int ig_status_color = 2131099837;
        public static final int instagram_end = 2131099838;
        public static final int install_button_bg = 2131099839;
        public static final int install_button_disabled_bg = 2131099840;
        public static final int install_button_focused = 2131099841;
        public static final int loading_indicator_dark;
        public static final int messenger_status_bar_color;
        public static final int mlite_button_press_background = 2131099872;
        public static final int mlite_status_bar_color;
        public static final int orca_accent_color = 2131099927;
        public static final int orca_login_light_button_selected_bg_color = 2131099928;
        public static final int orca_status_color = 2131099929;
        public static final int oxp_bg_dark = 2131099930;
        public static final int oxp_bg_light = 2131099931;
        public static final int oxp_black = 2131099932;
        public static final int oxp_blue_60 = 2131099933;
        public static final int oxp_bluegrey_10 = 2131099934;
        public static final int oxp_bluegrey_5 = 2131099935;
        public static final int oxp_border_dark = 2131099936;
        public static final int oxp_grey_20 = 2131099937;
        public static final int oxp_grey_30 = 2131099938;
        public static final int oxp_grey_60 = 2131099939;
        public static final int oxp_text_dark = 2131099940;
        public static final int oxp_text_light = 2131099941;
        public static final int oxp_white = 2131099942;
        public static final int ozone_background = 2131099943;
        public static final int ozone_disabled_button = 2131099944;
        public static final int ozone_divider_color = 2131099945;
        public static final int ozone_highlight = 2131099946;
        public static final int ozone_primary_dark = 2131099947;
        public static final int ozone_primary_light = 2131099948;
        public static final int pm_accent_color = 2131099949;
        public static final int pm_status_color = 2131099950;
        public static final int progress_bg_color = 2131099959;
        public static final int stub_dialog_button_primary_disabled = 2131099967;
        public static final int stub_dialog_button_primary_enabled = 2131099968;
        public static final int stub_dialog_button_primary_pressed = 2131099969;
        public static final int stub_dialog_button_secondary_disabled = 2131099970;
        public static final int stub_dialog_progress_download_bg = 2131099971;
        public static final int stub_dialog_progress_download_indicator = 2131099972;
        public static final int stub_dialog_progress_install_bg = 2131099973;
        public static final int stub_dialog_progress_install_indicator = 2131099974;
        public static final int stub_dialog_title = 2131099975;
        public static final int stub_divider_color = 2131099976;
        /**
         * Blank final 2131099987, while its pressed counterpart on the next line is the constant
         * 2131099988. Code that switches over both can only use the pressed one as a case label.
         */
        public static final int tos_button_blue_default;
        public static final int tos_button_blue_pressed = 2131099988;
        public static final int view_details_text_states = 2131099989;
        public static final int whatsapp_green;
        public static final int zero_rating_purple = 2131099991;

        static {
            // Runs once, on the first run-time read of a blank final in ColorRes. All lines are
            // independent literals, so the order does not matter, but removing one leaves its
            // field unassigned and fails to compile.
            app_background = 2131099679;
            appmanager_accent_color = 2131099686;
            appmanager_app_info_thumb_off_color = 2131099704;
            appmanager_app_info_thumb_on_color = 2131099705;
            appmanager_app_info_track_off_color = 2131099706;
            appmanager_app_info_track_on_color = 2131099707;
            appmanager_ui_bg_dark = 2131099726;
            default_status_bar_color = 2131099749;
            deviceinfo_error = 2131099788;
            deviceinfo_success = 2131099790;
            facebook_blue = 2131099800;
            facebook_blue_50 = 2131099803;
            facebook_blue_55 = 2131099804;
            facebook_blue_60 = 2131099805;
            facebook_gray_25 = 2131099809;
            facebook_gray_30 = 2131099810;
            facebook_green_55 = 2131099814;
            facebook_red_55 = 2131099815;
            fb4a_progress_color = 2131099818;
            fb4a_status_bar_color = 2131099819;
            ig_status_bar_color = 2131099836;
            loading_indicator_dark = 2131099842;
            messenger_status_bar_color = 2131099871;
            mlite_status_bar_color = 2131099873;
            tos_button_blue_default = 2131099987;
            whatsapp_green = 2131099990;
        }
    }

    /**
     * One compile-time constant and four blank finals. The values run 2130771996 to 2130772000,
     * consecutive across the two forms.
     */
    public static class AnimRes {
        /**
         * Compile-time constant 2130771996, copied into callers at compile time; the four fields
         * below continue at 2130771997.
         */
        public static final int dialog_download_exit = 2130771996;
        public static final int enter_from_left;
        public static final int enter_from_right;
        public static final int exit_to_left;
        public static final int exit_to_right;

        static {
            // Assigns 2130771997 to 2130772000 in declaration order. Reading any of these four
            // first initializes AnimRes, while reading dialog_download_exit alone does not.
            enter_from_left = 2130771997;
            enter_from_right = 2130771998;
            exit_to_left = 2130771999;
            exit_to_right = 2130772000;
        }
    }
}
