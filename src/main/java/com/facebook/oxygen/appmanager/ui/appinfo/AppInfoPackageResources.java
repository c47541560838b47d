/*
 * Holds, for each supported managed package name, the string resource ids shown on its info page:
 * a description, a developer name, a developer email and a contact address. The enum groups the
 * four ids for each app, and the static map keys those groups by package name. AppInfoActivity
 * rejects any package absent from the map, so a managed app without an entry here cannot have its
 * details shown.
 */
package com.facebook.oxygen.appmanager.ui.appinfo;

import android.annotation.SuppressLint;

import com.facebook.R;
import com.facebook.oxygen.sdk.constants.SdkConstants;
import com.google.common.collect.ImmutableMap;

import java.util.Map;

/**
 * Class without any injectable dependencies to store the application resources' ids for
 * the currently supported managed packages.
 */
public class AppInfoPackageResources {

  /**
   * Each constant passes its ids in the constructor's order: description, developer name,
   * developer email, contact address. All four are ints, so swapping two arguments would show the
   * wrong text without any compile error.
   */
  public enum PackageResConstants {
    /**
     * Only the packages registered in PACKAGE_RESOURCES below are supported, whatever order the
     * constants are declared in here.
     */
    APP_MANAGER(R.string.appmanager_app_info_app_manager_app_descr,
        R.string.appmanager_app_info_app_manager_developer_name,
        R.string.appmanager_app_info_app_manager_developer_email,
        R.string.appmanager_app_info_app_manager_contact_address
    ),
    INSTALLER(R.string.appmanager_app_info_installer_app_descr,
        R.string.appmanager_app_info_installer_developer_name,
        R.string.appmanager_app_info_installer_developer_email,
        R.string.appmanager_app_info_installer_contact_address
    ),
    SERVICES(R.string.appmanager_app_info_services_app_descr,
        R.string.appmanager_app_info_services_developer_name,
        R.string.appmanager_app_info_services_developer_email,
        R.string.appmanager_app_info_services_contact_address
    ),
    FACEBOOK_FOR_ANDROID(R.string.appmanager_app_info_fb4a_app_descr,
        R.string.appmanager_app_info_fb4a_developer_name,
        R.string.appmanager_app_info_fb4a_developer_email,
        R.string.appmanager_app_info_fb4a_contact_address
    ),
    FACEBOOK_LITE(R.string.appmanager_app_info_fblite_app_descr,
        R.string.appmanager_app_info_fblite_developer_name,
        R.string.appmanager_app_info_fblite_developer_email,
        R.string.appmanager_app_info_fblite_contact_address
    ),
    MESSENGER(R.string.appmanager_app_info_orca_app_descr,
        R.string.appmanager_app_info_orca_developer_name,
        R.string.appmanager_app_info_orca_developer_email,
        R.string.appmanager_app_info_orca_contact_address
    ),
    MESSENGER_LITE(R.string.appmanager_app_info_mlite_app_descr,
        R.string.appmanager_app_info_mlite_developer_name,
        R.string.appmanager_app_info_mlite_developer_email,
        R.string.appmanager_app_info_mlite_contact_address
    ),
    INSTAGRAM(R.string.appmanager_app_info_ig_app_descr,
        R.string.appmanager_app_info_ig_developer_name,
        R.string.appmanager_app_info_ig_developer_email,
        R.string.appmanager_app_info_ig_contact_address
    ),
    INSTAGRAM_LITE(R.string.appmanager_app_info_iglite_app_descr,
        R.string.appmanager_app_info_iglite_developer_name,
        R.string.appmanager_app_info_iglite_developer_email,
        R.string.appmanager_app_info_iglite_contact_address
    ),
    PAGES(R.string.appmanager_app_info_pages_app_descr,
        R.string.appmanager_app_info_pages_developer_name,
        R.string.appmanager_app_info_pages_developer_email,
        R.string.appmanager_app_info_pages_contact_address
    ),
    WHATSAPP(R.string.appmanager_app_info_whatsapp_app_descr,
        R.string.appmanager_app_info_whatsapp_developer_name,
        R.string.appmanager_app_info_whatsapp_developer_email,
        R.string.appmanager_app_info_whatsapp_contact_address
    );

    /**
     * All four fields are string resource ids, even though only the first field's name says so.
     */
    public final int mAppDescriptionResId;
    public final int mDeveloperName;
    public final int mDeveloperEmail;
    public final int mContactAddress;

    /**
     * Enum constructors are implicitly private, so the constants above are the only instances.
     */
    PackageResConstants(
        int appDescriptionResId,
        int developerName,
        int developerEmail,
        int contactAddress) {
      this.mAppDescriptionResId = appDescriptionResId;
      this.mDeveloperName = developerName;
      this.mDeveloperEmail = developerEmail;
      this.mContactAddress = contactAddress;
    }
  }

  /**
   * Keys are exact package names: three come from SdkConstants and the rest are literals.
   * ImmutableMap's builder rejects a repeated key when build() runs, so each package may appear
   * only once, and the map cannot be changed at runtime. AppInfoActivity checks it with
   * containsKey on the installed package's own name.
   */
  @SuppressLint("DirectOrcaPackageUse")
  public static final Map<String, PackageResConstants> PACKAGE_RESOURCES =
      ImmutableMap.<String, PackageResConstants>builder()
          .put(SdkConstants.APP_MANAGER_PACKAGE, PackageResConstants.APP_MANAGER)
          .put(SdkConstants.INSTALLER_PACKAGE, PackageResConstants.INSTALLER)
          .put(SdkConstants.SERVICES_PACKAGE, PackageResConstants.SERVICES)
          .put("com.facebook.katana", PackageResConstants.FACEBOOK_FOR_ANDROID)
          .put("com.facebook.lite", PackageResConstants.FACEBOOK_LITE)
          .put("com.facebook.orca", PackageResConstants.MESSENGER)
          .put("com.facebook.mlite", PackageResConstants.MESSENGER_LITE)
          .put("com.instagram.android", PackageResConstants.INSTAGRAM)
          .put("com.instagram.lite", PackageResConstants.INSTAGRAM_LITE)
          .put("com.facebook.pages.app", PackageResConstants.PAGES)
          .put("com.whatsapp", PackageResConstants.WHATSAPP)
          .build();

}
