// Stand-in for the maker's crudolib library: writes parameters as JSON.
package com.facebook.crudolib.params;

import java.io.IOException;
import java.io.Writer;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/** Encodes a {@link StatsBuilder} as a JSON object. */
public class JsonEncoder {

  private static final JsonEncoder INSTANCE = new JsonEncoder();

  public static JsonEncoder getInstance() {
    return INSTANCE;
  }

  void write(StatsBuilder map, Writer writer) throws IOException {
    writer.write('{');
    boolean first = true;
    for (Map.Entry<String, Object> entry : map.values.entrySet()) {
      if (!first) {
        writer.write(',');
      }
      first = false;
      writer.write(JSONObject.quote(entry.getKey()));
      writer.write(':');
      writeValue(entry.getValue(), writer);
    }
    writer.write('}');
  }

  private void writeValue(Object value, Writer writer) throws IOException {
    if (value == null) {
      writer.write("null");
    } else if (value instanceof StatsBuilder) {
      write((StatsBuilder) value, writer);
    } else if (value instanceof StatsListBuilder) {
      List<Object> values = ((StatsListBuilder) value).values;
      writer.write('[');
      for (int i = 0; i < values.size(); i++) {
        if (i > 0) {
          writer.write(',');
        }
        writeValue(values.get(i), writer);
      }
      writer.write(']');
    } else if (value instanceof String) {
      writer.write(JSONObject.quote((String) value));
    } else {
      writer.write(String.valueOf(value));
    }
  }
}
