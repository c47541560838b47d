package com.facebook.oxygen.common.signatures;

/**
 * The certificates that SignatureSets turns into Signatures: hex strings, several in a list
 * separated by commas. The certificates of the apps this one trusts are not part of this source;
 * until they are filled in, each entry is empty, so its Signature matches no installed app and
 * every check against it fails. The family (the app manager, whose new key it is, its installer
 * and the first-party apps) has the project's own certificate, FAMILY: the one its test APKs are
 * signed with (src/test/resources/com/facebook/oxygen/common/signing/family.p12, alias and
 * password "family").
 */
public final class CertificateStrings {
  public static final String FAMILY =
      "308202c8308201b0a003020102020900dee8ee16da3be3c6300d06092a864886f70d01010b05003011310f300d0603550403130646616d696c793020170d3236313231363132323035355a180f32313236313132323132323035355a3011310f300d0603550403130646616d696c7930820122300d06092a864886f70d01010105000382010f003082010a0282010100b54c324ec717708a832c053101fd66f2a3da14736cdf06dabb51a792f1841c6056ea238582d10a228abc5875e4bacb960f23a9dade65df7166f0081602f3f444c4ccf832fee09ef4711bbf810b4a7362295f8e739b3a9e5557b5e28ab2268279f8b5ad2b3ff426c0fc565bf495ddbb0ed770f28fe79c0297d155d3aecd71742418400c965d80d493139f01da1296b57b4258ea66d77c54dcc71bbd616622491ef023ff7acd54a59282a5b942295d8eade893e9c415bf4e419b93029987b9533accf66c3c1156da3f2f757d4e70c38d17d82ca2166da8fc59a89f79fbfa907d010b876380e89df2a8de37803e75e206bfd6ab805d624254fd1b48e99e6ebff47b0203010001a321301f301d0603551d0e04160414581f18efdf19d552c38b377a6c300eaeb0447bea300d06092a864886f70d01010b0500038201010051a8a79c19f38b95b7b7dc694538d8ce1606b64d115574fd900fbe0d030bea9836e6524120777ca45457cb81aca128c00d83dac7397041ec317727a834826ae45bb15e027cf147d5bc237a4abbdd8d6a132978dc534979d141ec13680d3d2e131b2136082a5d80a6d45037d6d96034bae5ca691de1d3f76947523c366f472eb0bdc631b9c9adb26816d840dc88168a12d4c6baf10c2dc1c5a49f7f6101ee7f173a11cafa0dcf4ca2ed87636e0ee5510771e98fbedeb71f3179714643af96d7e53e1e69bc35b39e177f953c940dc90b7c861acb8c9d4dbc4657cfbeaeb58833183d4cf1166e8eaab2a9e999c1db159e6f965ba283ece5228fa1a5033d1e3d5f3e";

  static final String FIRST = "";
  static final String SECOND = "";
  static final String THIRD = "";
  static final String FOURTH = "";
  static final String FIFTH = "";
  static final String SIXTH = "";
  static final String SEVENTH = "";
  static final String EIGHTH = "";
  static final String NINTH = "";

  // Lists, by the names their callers use.
  static final String APP_LIST = "";
  static final String SYSTEM_LIST = "";
  static final String FIRST_PARTY_LIST = FAMILY;
  static final String INTERNAL_LIST = "";
  static final String DEV_TEST_LIST = "";

  static final String APP_MANAGER = FAMILY;
  static final String APP = FAMILY;
  static final String INSTALLER = FAMILY;
  static final String STORE = "";
  static final String TOOL = "";
  static final String PRELOAD = "";
  static final String PLATFORM = "";
  static final String INSTALLED_APPS = "";
  static final String APK = "";
  static final String TSB = "";
  static final String XAC_COMP = "";
  static final String OLD = "";
  static final String NEW = FAMILY;
  static final String OLD_DEBUG = "";
  static final String NEW_DEBUG = FAMILY;
  static final String UPDATE_ONLY = "";
  static final String WHITELISTED = "";

  private CertificateStrings() {}
}
