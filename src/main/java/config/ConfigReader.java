package config;

import com.facebook.preloads.platform.support.config.JsonConfigProvider;

import org.json.JSONException;
import org.json.JSONObject;

/** Parses the JSON config a provider holds; malformed JSON throws JSONException. */
public final class ConfigReader {
  private ConfigReader() {}

  public static JSONObject read(JsonConfigProvider provider) throws JSONException {
    return new JSONObject(provider.getJson());
  }
}
