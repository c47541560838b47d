// Stand-in for the maker's secure intents library: HTML text without unsafe links.
package com.facebook.secure.html;

import android.net.Uri;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.URLSpan;

/** Renders simple HTML for a TextView, keeping only http and https links. */
public class SafeHtml {

  public static Spanned fromHtml(String html) {
    Spannable text = new SpannableStringBuilder(Html.fromHtml(html, Html.FROM_HTML_MODE_LEGACY));
    for (URLSpan span : text.getSpans(0, text.length(), URLSpan.class)) {
      String scheme = Uri.parse(span.getURL()).getScheme();
      if (!"http".equalsIgnoreCase(scheme) && !"https".equalsIgnoreCase(scheme)) {
        text.removeSpan(span);
      }
    }
    return text;
  }
}
