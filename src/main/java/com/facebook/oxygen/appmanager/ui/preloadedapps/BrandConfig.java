package com.facebook.oxygen.appmanager.ui.preloadedapps;

/**
 * Resource ids that brand a preloaded app screen. All fields are fixed at construction.
 */
public class BrandConfig {
  /** Logo resource */
  public final int logoRes;

  /** Color (or drawable) resource of the brand. */
  public final int colorRes;

  /** Terms Of Service URL resource */
  public final int termsUrlRes;

  /** Privacy Policy URL resource */
  public final int privacyUrlRes;

  /** Learn More URL resource (Not always present) */
  public final int learnMoreRes;

  /**
   * BrandConfigs passes 0 as learnMoreRes where no Learn More link exists.
   */
  public BrandConfig(
      int logoRes, int colorRes, int termsUrlRes, int privacyUrlRes, int learnMoreRes) {
    super();
    this.logoRes = logoRes;
    this.colorRes = colorRes;
    this.termsUrlRes = termsUrlRes;
    this.privacyUrlRes = privacyUrlRes;
    this.learnMoreRes = learnMoreRes;
  }
}
