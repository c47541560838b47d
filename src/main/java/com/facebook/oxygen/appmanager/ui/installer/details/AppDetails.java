/*
 * Carries one app's identity and display data between components as a Parcelable. Instances come
 * from AppDetailsBuilder or from a Parcel through AppDetailsCreator, and fromBundle reads one back
 * from extras under the "app_details" key. All fields are fixed after construction except
 * versionName and sizeText, which have setters. writeToParcel and the Parcel constructor must list
 * the fields in the same order, which differs from the private constructor's parameter order.
 */
package com.facebook.oxygen.appmanager.ui.installer.details;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import com.google.common.base.Preconditions;

public class AppDetails implements Parcelable {
  private final String packageName;
  private final int versionCode;
  private final int iconResId;
  private final int titleResId;
  private final int summaryResId;
  /**
   * Not final: setVersionName can replace it after construction, as setSizeText does for sizeText.
   */
  private String versionName;
  private final String title;
  private final String subtitle;
  private final String iconUrl;
  private final String installerPackage;
  private final int priority;
  private final int rank;
  /**
   * The builder has no setter for this field, so built objects start with null size text until
   * setSizeText is called.
   */
  private String sizeText;

  /**
   * Android looks up this static CREATOR field by name to unparcel AppDetails.
   */
  public static final Creator<AppDetails> CREATOR = new AppDetailsCreator();

  @Override
  public int describeContents() {
    return 0;
  }

  @Override
  public void writeToParcel(Parcel dest, int flags) {
    dest.writeString(packageName);
    dest.writeInt(versionCode);
    dest.writeInt(iconResId);
    dest.writeInt(titleResId);
    dest.writeInt(summaryResId);
    dest.writeString(versionName);
    dest.writeString(sizeText);
    dest.writeString(title);
    dest.writeString(subtitle);
    dest.writeString(iconUrl);
    dest.writeString(installerPackage);
    dest.writeInt(priority);
    dest.writeInt(rank);
  }

  /**
   * Reached only through AppDetailsBuilder.build.
   */
  private AppDetails(
      String packageName,
      int versionCode,
      int iconResId,
      int titleResId,
      int summaryResId,
      String versionName,
      String title,
      String subtitle,
      String iconUrl,
      String installerPackage,
      String sizeText,
      int priority,
      int rank) {
    this.packageName = packageName;
    this.versionCode = versionCode;
    this.iconResId = iconResId;
    this.titleResId = titleResId;
    this.summaryResId = summaryResId;
    this.versionName = versionName;
    this.title = title;
    this.subtitle = subtitle;
    this.iconUrl = iconUrl;
    this.installerPackage = installerPackage;
    this.sizeText = sizeText;
    this.priority = priority;
    this.rank = rank;
  }

  /**
   * Package-private so AppDetailsCreator can call it.
   */
  AppDetails(Parcel in) {
    // Read in the same order as writeToParcel
    this.packageName = in.readString();
    this.versionCode = in.readInt();
    this.iconResId = in.readInt();
    this.titleResId = in.readInt();
    this.summaryResId = in.readInt();
    this.versionName = in.readString();
    this.sizeText = in.readString();
    this.title = in.readString();
    this.subtitle = in.readString();
    this.iconUrl = in.readString();
    this.installerPackage = in.readString();
    this.priority = in.readInt();
    this.rank = in.readInt();
  }

  public String getPackageName() {
    return packageName;
  }

  public int getVersionCode() {
    return versionCode;
  }

  public int getIconResId() {
    return this.iconResId;
  }

  public int getTitleResId() {
    return this.titleResId;
  }

  public int getSummaryResId() {
    return this.summaryResId;
  }

  public String getSizeText() {
    return this.sizeText;
  }

  public String getVersionName() {
    return versionName;
  }

  public String getTitle() {
    return title;
  }

  public String getSubtitle() {
    return subtitle;
  }

  public String getIconUrl() {
    return iconUrl;
  }

  public String getInstallerPackage() {
    return installerPackage;
  }

  public int getPriority() {
    return priority;
  }

  public int getRank() {
    return rank;
  }

  /**
   * Lets a caller fill in the size text after construction; from then on the value is included
   * when the object is parcelled.
   */
  public void setSizeText(String text) {
    this.sizeText = text;
  }

  public void setVersionName(String versionName) {
    this.versionName = versionName;
  }

  public static AppDetailsBuilder newBuilder() {
    return new AppDetailsBuilder();
  }

  /**
   * Fails fast with NullPointerException if the bundle is null or holds nothing under
   * "app_details".
   */
  public static AppDetails fromBundle(Bundle extras) {
    Preconditions.checkNotNull(extras, "Extras is null");
    final AppDetails appDetails = extras.getParcelable("app_details");
    Preconditions.checkNotNull(appDetails, "App details is null");
    return appDetails;
  }

  /**
   * Mutable builder; unset ints stay 0 and unset strings stay null, so build never fails on
   * missing fields.
   */
  public static class AppDetailsBuilder {
    private String packageName = null;
    private int versionCode;
    private int iconResId;
    private int titleResId;
    private int summaryResId;
    private String versionName = null;
    private String title = null;
    private String subtitle = null;
    private String iconUrl = null;
    private String installerPackage = null;
    private String sizeText = null;
    private int priority;
    private int rank;

    public AppDetailsBuilder setPackageName(String packageName) {
      this.packageName = packageName;
      return this;
    }

    public AppDetailsBuilder setVersionCode(int versionCode) {
      this.versionCode = versionCode;
      return this;
    }

    public AppDetailsBuilder setIconResId(int iconResId) {
      this.iconResId = iconResId;
      return this;
    }

    public AppDetailsBuilder setTitleResId(int titleResId) {
      this.titleResId = titleResId;
      return this;
    }

    public AppDetailsBuilder setSummaryResId(int summaryResId) {
      this.summaryResId = summaryResId;
      return this;
    }

    public AppDetailsBuilder setVersionName(String versionName) {
      this.versionName = versionName;
      return this;
    }

    public AppDetailsBuilder setTitle(String title) {
      this.title = title;
      return this;
    }

    public AppDetailsBuilder setSubtitle(String subtitle) {
      this.subtitle = subtitle;
      return this;
    }

    public AppDetailsBuilder setIconUrl(String iconUrl) {
      this.iconUrl = iconUrl;
      return this;
    }

    /**
     * Sets installerPackage; despite the parameter name, it does not touch the app's own
     * packageName.
     */
    public AppDetailsBuilder setInstallerPackage(String packageName) {
      this.installerPackage = packageName;
      return this;
    }

    public AppDetailsBuilder setPriority(int priority) {
      this.priority = priority;
      return this;
    }

    public AppDetailsBuilder setRank(int rank) {
      this.rank = rank;
      return this;
    }

    /**
     * Each call creates a new AppDetails from the current builder values, so one builder can
     * produce several objects; sizeText is always null here because no setter changes it.
     */
    public AppDetails build() {
      return new AppDetails(
          packageName,
          versionCode,
          iconResId,
          titleResId,
          summaryResId,
          versionName,
          title,
          subtitle,
          iconUrl,
          installerPackage,
          sizeText,
          priority,
          rank);
    }
  }
}
