/*
 * Adapts an analytics2 EventBuilder to the structured logger Event interface. Scalar put calls go
 * straight to addParam, Map values are copied field by field into nested stats builders, and log
 * applies event tags before handing off the builder. In debug builds every put and log first
 * checks that isSampled() has already run on this instance, which the sampleChecked flag records,
 * so callers must ask isSampled() before filling the event. The recursive pair addMapFields and
 * addCollectionItems walk nested maps, collections, struct values and enum values, unwrapping
 * boxed values and dropping null entries.
 */
package com.facebook.analytics.sampling;

import com.facebook.analytics.structuredlogger.base.BoxedValue;
import com.facebook.analytics.structuredlogger.base.EnumValue;
import com.facebook.analytics.structuredlogger.base.Event;
import com.facebook.analytics.structuredlogger.base.StructValue;
import com.facebook.analytics2.logger.EventBuilder;
import com.facebook.analytics2.logger.EventTagManager;
import com.facebook.common.build.DebugFlags;
import com.facebook.crudolib.params.StatsBuilder;
import com.facebook.crudolib.params.StatsListBuilder;
import com.facebook.infer.annotation.Nullsafe;

import java.util.Collection;
import java.util.Map;

/**
 * {@link Event} backed by an {@link EventBuilder}. In debug builds it checks that
 * {@link #isSampled()} is called before any other operation.
 */
@Nullsafe(Nullsafe.Mode.LOCAL)
public class SampledEvent<T> implements Event<T> {
  /**
   * Every put and log write to this builder, and isSampled() also reads its sampled flag.
   */
  private EventBuilder event;
  // Only run the check if it is in development mode.
  private boolean sampleChecked;

  /**
   * SampledOutEvent passes null here and overrides isSampled, each put and log, so none of those
   * reaches this builder.
   */
  public SampledEvent(EventBuilder event) {
    this.event = event;
  }

  @Override
  public boolean isSampled() {
    // The flag is set before delegating and is never cleared, so one call unlocks all later puts
    // and log, even when the answer is false.
    this.sampleChecked = true;
    return this.event.isSampled();
  }

  @Override
  public void put(String key, Long value) {
    checkSampled();
    event.addParam(key, value);
  }

  @Override
  public void put(String key, Boolean value) {
    checkSampled();
    event.addParam(key, value);
  }

  @Override
  public void put(String key, String value) {
    checkSampled();
    event.addParam(key, value);
  }

  @Override
  public void put(String key, Map o) {
    checkSampled();
    // A null map is not dropped: it is sent under the key as a null String param.
    if (o == null) {
      event.addParam(key, (String) null);
    } else {
      // addMap creates a nested builder under key on the event's params, and the map's entries are
      // copied into it; for example {"a": 1, "b": null} adds a=1 and skips b.
      addMapFields(event.getParams().addMap(key), o);
    }
  }

  private void applyEventTags() {
    EventTagManager.applyTags(event);
  }

  @Override
  public void log() {
    checkSampled();
    // This runs only if the debug check passed, so a debug-build throw leaves the event both
    // untagged and unlogged.
    applyEventTags();
    event.log();
  }

  private void checkSampled() {
    // Release builds skip the check entirely, so a missing isSampled() call there raises nothing.
    if (!DebugFlags.isDebugBuild()) {
      return;
    }
    if (!this.sampleChecked) {
      throw new RuntimeException(
          "IsSampled() must be called before other operations. You can optimize "
              + "your code to only manipulate sampled events.");
    }
  }

  /**
   * Copies each entry of data into map and recurses into nested containers. The Number test comes
   * first, so an Integer, Long or Double all go through the Number overload.
   */
  private void addMapFields(StatsBuilder map, Map data) {
    for (Object key : data.keySet()) {
      Object value = data.get(key);
      if (value == null) {
        // Dropping the field
        continue;
      }

      // Keys become strings through toString(), except an EnumValue key, which uses its wrapped
      // value; for example an enum key wrapping 3 becomes "3".
      String mapKeyAsString = key.toString();
      if (key instanceof EnumValue) {
        mapKeyAsString = ((EnumValue) key).getValue().toString();
      }

      // A BoxedValue is unwrapped by one level, so its inner value is what picks the branch below.
      value = unwrapValue(value);
      if (value instanceof Number) {
        map.put(mapKeyAsString, (Number) value);
      } else if (value instanceof Boolean) {
        map.put(mapKeyAsString, (Boolean) value);
      } else if (value instanceof String) {
        map.put(mapKeyAsString, (String) value);
      } else if (value instanceof Map) {
        addMapFields(map.addMap(mapKeyAsString), (Map) value);
      } else if (value instanceof Collection) {
        addCollectionItems(map.addList(mapKeyAsString), (Collection) value);
      } else if (value instanceof StructValue) {
        // A StructValue is written as a nested map built from its toMap() entries.
        addMapFields(map.addMap(mapKeyAsString), ((StructValue) value).toMap());
      } else if (value instanceof EnumValue) {
        // Enum values are flattened to their wrapped value, which must be a String or a Number;
        // anything else throws.
        Object enumValue = ((EnumValue) value).getValue();
        if (enumValue instanceof String) {
          map.put(mapKeyAsString, (String) enumValue);
        } else if (enumValue instanceof Number) {
          map.put(mapKeyAsString, (Number) enumValue);
        } else {
          throw new IllegalArgumentException(
              "Enum type expects String and Number, " + "but got: " + value.toString());
        }
      } else {
        throwUnsupportedType(value);
      }
    }
  }

  /**
   * Unwraps a boxed value; any other value is returned as is.
   */
  private static Object unwrapValue(Object value) {
    if (value instanceof BoxedValue) {
      return ((BoxedValue) value).getValue();
    }

    return value;
  }

  /**
   * Mirrors addMapFields for list elements: nulls are skipped, boxed values are unwrapped, and
   * nested maps and lists are added as new child builders in iteration order.
   */
  private void addCollectionItems(StatsListBuilder list, Collection data) {
    for (Object value : data) {
      if (value == null) {
        // Dropping the field
        continue;
      }
      value = unwrapValue(value);
      if (value instanceof Number) {
        list.add((Number) value);
      } else if (value instanceof Boolean) {
        list.add((Boolean) value);
      } else if (value instanceof String) {
        list.add((String) value);
      } else if (value instanceof Map) {
        addMapFields(list.addMap(), (Map) value);
      } else if (value instanceof Collection) {
        addCollectionItems(list.addList(), (Collection) value);
      } else if (value instanceof StructValue) {
        addMapFields(list.addMap(), ((StructValue) value).toMap());
      } else if (value instanceof EnumValue) {
        Object enumValue = ((EnumValue) value).getValue();
        if (enumValue instanceof String) {
          list.add((String) enumValue);
        } else if (enumValue instanceof Number) {
          list.add((Number) enumValue);
        } else {
          throw new IllegalArgumentException(
              "Enum type expects String and Number, " + "but got: " + value.toString());
        }
      } else {
        throwUnsupportedType(value);
      }
    }
  }

  /**
   * Always throws, which stops the copy partway; fields copied before the unsupported value stay
   * written.
   */
  private static void throwUnsupportedType(Object field) {
    throw new RuntimeException("Unsupported type: " + field.toString());
  }
}
