// Stand-in for the maker's crudolib library: a list of event parameters.
package com.facebook.crudolib.params;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nullable;

/** An ordered list of parameter values (strings, numbers, booleans, nested maps and lists). */
public class StatsListBuilder {

  final List<Object> values = new ArrayList<>();

  public StatsListBuilder add(@Nullable String value) {
    values.add(value);
    return this;
  }

  public StatsListBuilder add(@Nullable Number value) {
    values.add(value);
    return this;
  }

  public StatsListBuilder add(@Nullable Boolean value) {
    values.add(value);
    return this;
  }

  public StatsBuilder addMap() {
    StatsBuilder map = new StatsBuilder();
    values.add(map);
    return map;
  }

  public StatsListBuilder addList() {
    StatsListBuilder list = new StatsListBuilder();
    values.add(list);
    return list;
  }
}
