package com.facebook.oxygen.common.downloadmanager.zerorating.common;

import java.util.regex.Pattern;

/**
 * One rewrite of the carrier's token: a URL the matcher (a regular expression) finds is rewritten
 * with the replacer ($1 ... refer to the matcher's groups).
 */
public class ZeroRewriteRule {
  public final String matcher;
  public final String replacer;
  private final Pattern pattern;

  public ZeroRewriteRule(String matcher, String replacer) {
    this.matcher = matcher;
    this.replacer = replacer;
    this.pattern = Pattern.compile(matcher);
  }

  public boolean matches(String url) {
    return pattern.matcher(url).find();
  }

  public String rewrite(String url) {
    return pattern.matcher(url).replaceFirst(replacer);
  }
}
