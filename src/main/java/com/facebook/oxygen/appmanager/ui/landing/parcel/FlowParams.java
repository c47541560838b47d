/*
 * Carries one install or update flow's parameters between Android components as a Parcelable.
 * Instances are made by the Builder or read back by FlowParamsCreator. writeToParcel and the
 * Parcel constructor must list the same fields in the same order. The uuid can be supplied to the
 * Builder; otherwise getUuid creates it on first use from a random UUID plus the sources.
 * targetSdk is set only through setTargetSdk.
 */
package com.facebook.oxygen.appmanager.ui.landing.parcel;

import android.os.Build;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.UUID;

public class FlowParams implements Parcelable {
  /**
   * Android finds this Creator through the CREATOR field when unmarshalling.
   */
  public static final Creator<FlowParams> CREATOR = new FlowParamsCreator();

  /**
   * Reads fields in exactly the order writeToParcel writes them; reordering either side misreads
   * every later field. Booleans come back from single bytes, with nonzero meaning true.
   */
  protected FlowParams(Parcel in) {
    packageName = in.readString();
    packageLabel = in.readString();
    isUpdate = in.readByte() != 0;
    isRestart = in.readByte() != 0;
    isPreload = in.readByte() != 0;
    sessionId = in.readString();
    uuid = in.readString();
    targetSdk = in.readInt();
    sourceA = in.readString();
    sourceB = in.readString();
    locale = in.readString();
    postInstallSso = in.readByte() != 0;
  }

  /**
   * Note that isRestart comes before isUpdate here. uuid, targetSdk and postInstallSso are not
   * parameters; build and the setters fill them.
   */
  private FlowParams(
      String packageName,
      String packageLabel,
      boolean isRestart,
      boolean isUpdate,
      boolean isPreload,
      String sessionId,
      String sourceA,
      String sourceB,
      String locale) {
    this.packageName = packageName;
    this.packageLabel = packageLabel;
    this.isRestart = isRestart;
    this.isUpdate = isUpdate;
    this.isPreload = isPreload;
    this.sessionId = sessionId;
    this.sourceA = sourceA;
    this.sourceB = sourceB;
    this.locale = locale;
  }

  @Override
  public void writeToParcel(Parcel dest, int flags) {
    dest.writeString(packageName);
    dest.writeString(packageLabel);
    dest.writeByte((byte) (isUpdate ? 1 : 0));
    dest.writeByte((byte) (isRestart ? 1 : 0));
    dest.writeByte((byte) (isPreload ? 1 : 0));
    dest.writeString(sessionId);
    // The raw field is written, so a uuid not yet created stays null. The reading side then makes
    // its own on its first getUuid.
    dest.writeString(uuid);
    dest.writeInt(targetSdk);
    dest.writeString(sourceA);
    dest.writeString(sourceB);
    dest.writeString(locale);
    dest.writeByte((byte) (postInstallSso ? 1 : 0));
  }

  public String getSessionId() {
    return sessionId;
  }

  public void setSessionId(String sessionId) {
    this.sessionId = sessionId;
  }

  public void setTargetSdk(int targetSdk) {
    this.targetSdk = targetSdk;
  }

  public String getPackageLabel() {
    return packageLabel;
  }

  public void setPackageName(String packageName) {
    this.packageName = packageName;
  }

  public String getPackageName() {
    return packageName;
  }

  /**
   * A null uuid is ignored, so this can set the uuid but never clear it.
   */
  public void setUuid(String uuid) {
    if (uuid == null) {
      return;
    }
    this.uuid = uuid;
  }

  public String getLocale() {
    return locale;
  }

  @Override
  public int describeContents() {
    return 0;
  }

  public boolean isMarshmallowOrLater() {
    // Both the app's target SDK and the device must be at API 23 or above. With targetSdk still at
    // its default of 0, the result is always false; target 22 on a device at 30 is also false.
    return this.targetSdk >= 23 && Build.VERSION.SDK_INT >= 23;
  }

  public boolean isUpdate() {
    return isUpdate;
  }

  public boolean isRestart() {
    return isRestart;
  }

  public boolean isPreload() {
    return isPreload;
  }

  /**
   * Created once and then cached. Each non-null source is appended after a colon, so sources "a"
   * and "b" give "<random>:a:b", and only sourceB "b" gives "<random>:b". Sources changed later do
   * not affect a uuid that already exists.
   */
  public String getUuid() {
    if (uuid == null) {
      uuid = UUID.randomUUID().toString();
      if (sourceA != null) {
        uuid = uuid.concat(":").concat(sourceA);
      }
      if (sourceB != null) {
        uuid = uuid.concat(":").concat(sourceB);
      }
    }
    return uuid;
  }

  private String packageName;
  private final String packageLabel;
  private final boolean isUpdate;
  private final boolean isRestart;
  private final boolean isPreload;
  private String sessionId;
  private String uuid;
  /**
   * These are public and mutable, but they only shape the uuid until getUuid first creates it.
   */
  public String sourceA;
  public String sourceB;
  private int targetSdk = 0;
  /**
   * Package-private, so that build can set it after construction.
   */
  boolean postInstallSso;
  private String locale;

  /**
   * Every field defaults to null or false, and each build returns a new FlowParams from the
   * current values.
   */
  public static class Builder {
    public Builder() {}

    public Builder setPackageName(String packageName) {
      this.packageName = packageName;
      return this;
    }

    public Builder setPackageLabel(String packageLabel) {
      this.packageLabel = packageLabel;
      return this;
    }

    public Builder setRestart(boolean restart) {
      isRestart = restart;
      return this;
    }

    public Builder setUpdate(boolean update) {
      isUpdate = update;
      return this;
    }

    public Builder setSessionId(String sessionId) {
      this.sessionId = sessionId;
      return this;
    }

    public Builder setSourceA(String sourceA) {
      this.sourceA = sourceA;
      return this;
    }

    public Builder setSourceB(String sourceB) {
      this.sourceB = sourceB;
      return this;
    }

    public Builder setPreload(boolean preload) {
      isPreload = preload;
      return this;
    }

    public Builder setLocale(String locale) {
      this.locale = locale;
      return this;
    }

    /** The flow's uuid, kept by the built params instead of one made on first use. */
    public Builder setUuid(String uuid) {
      this.uuid = uuid;
      return this;
    }

    /** Whether the installed app is to be signed in with the account on the device. */
    public Builder setPostInstallSso(boolean postInstallSso) {
      this.postInstallSso = postInstallSso;
      return this;
    }

    /**
     * Passing a null uuid to setUuid is skipped, so a builder without a uuid leaves it to be
     * created lazily by getUuid.
     */
    public FlowParams build() {
      FlowParams params = new FlowParams(
          packageName,
          packageLabel,
          isRestart,
          isUpdate,
          isPreload,
          sessionId,
          sourceA,
          sourceB,
          locale);
      params.setUuid(uuid);
      params.postInstallSso = postInstallSso;
      return params;
    }

    private String uuid;
    private boolean postInstallSso;

    private String packageName;
    private String packageLabel;
    private boolean isUpdate;
    private boolean isRestart;
    private boolean isPreload;
    private String sessionId;
    private String sourceA;
    private String sourceB;
    private String locale;
  }
}
