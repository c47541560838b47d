// Stand-in for the maker's crudolib library: a map of event parameters.
package com.facebook.crudolib.params;

import java.io.IOException;
import java.io.StringWriter;
import java.io.Writer;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.annotation.Nullable;

/** An ordered map of parameters (strings, numbers, booleans, nested maps and lists). */
public class StatsBuilder {

  final Map<String, Object> values = new LinkedHashMap<>();
  private JsonEncoder encoder = JsonEncoder.getInstance();
  @Nullable private com.facebook.crudolib.stats.StatsOptions options;

  public StatsBuilder put(String key, @Nullable String value) {
    values.put(key, value);
    return this;
  }

  public StatsBuilder put(String key, @Nullable Number value) {
    values.put(key, value);
    return this;
  }

  public StatsBuilder put(String key, @Nullable Boolean value) {
    values.put(key, value);
    return this;
  }

  public StatsBuilder addMap(String key) {
    StatsBuilder map = new StatsBuilder();
    map.encoder = encoder;
    values.put(key, map);
    return map;
  }

  public StatsListBuilder addList(String key) {
    StatsListBuilder list = new StatsListBuilder();
    values.put(key, list);
    return list;
  }

  public void setEncoder(JsonEncoder encoder) {
    this.encoder = encoder;
  }

  public void setOptions(com.facebook.crudolib.stats.StatsOptions options) {
    this.options = options;
  }

  /** Writes the parameters as a JSON object. */
  public void writeTo(Writer writer) throws IOException {
    encoder.write(this, writer);
  }

  @Override
  public String toString() {
    StringWriter writer = new StringWriter();
    try {
      writeTo(writer);
    } catch (IOException e) {
      throw new IllegalStateException(e);
    }
    return writer.toString();
  }
}
