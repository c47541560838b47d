package com.facebook.oxygen.appmanager.protocol.common;

import com.facebook.oxygen.appmanager.protocol.constants.ProtocolConstants;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;

import java.util.Collection;
import java.util.List;

/**
 * One query for releases: the flow, the filters of the installed packages it asks about, the
 * compression algorithms the device supports and the request options. Built with
 * {@link #newBuilder()}; only the profile hash is set later, by the protocol client.
 */
public class ReleaseQuery {
  private final ProtocolConstants.ReleaseQueryFlow flow;
  private final ImmutableList<ReleaseFilter> filters;
  private final ImmutableList<String> algorithms;
  private final int limit;
  private final boolean usePackageFilter;
  private final boolean releaseDebug;
  private final String webInstallToken;
  private final int timeoutSeconds;
  private String profileHash;

  private ReleaseQuery(Builder builder) {
    this.flow = Preconditions.checkNotNull(builder.flow, "flow");
    this.filters = builder.filters.build();
    this.algorithms = ImmutableList.copyOf(builder.algorithms);
    this.limit = builder.limit;
    this.usePackageFilter = builder.usePackageFilter;
    this.releaseDebug = builder.releaseDebug;
    this.webInstallToken = builder.webInstallToken;
    this.timeoutSeconds = builder.timeoutSeconds;
  }

  public static Builder newBuilder() {
    return new Builder();
  }

  public ProtocolConstants.ReleaseQueryFlow getFlow() {
    return flow;
  }

  public ImmutableList<ReleaseFilter> getFilters() {
    return filters;
  }

  public ImmutableList<String> getAlgorithms() {
    return algorithms;
  }

  public int getLimit() {
    return limit;
  }

  public boolean usePackageFilter() {
    return usePackageFilter;
  }

  public boolean isReleaseDebug() {
    return releaseDebug;
  }

  public String getWebInstallToken() {
    return webInstallToken;
  }

  /** 0 keeps the HTTP client's own timeouts. */
  public int getTimeoutSeconds() {
    return timeoutSeconds;
  }

  /** The device profile hash, sent as the query's checksum; null until the profile is synced. */
  public String getChecksum() {
    return profileHash;
  }

  public void setProfileHash(String profileHash) {
    this.profileHash = profileHash;
  }

  public static class Builder {
    private ProtocolConstants.ReleaseQueryFlow flow;
    private final ImmutableList.Builder<ReleaseFilter> filters = ImmutableList.builder();
    private Collection<String> algorithms = ImmutableList.of();
    private int limit = 1;
    private boolean usePackageFilter = true;
    private boolean releaseDebug;
    private String webInstallToken;
    private int timeoutSeconds;

    public Builder setFlow(ProtocolConstants.ReleaseQueryFlow flow) {
      this.flow = flow;
      return this;
    }

    public Builder setCompressions(Collection<String> algorithms) {
      this.algorithms = algorithms;
      return this;
    }

    public Builder setFilter(ReleaseFilter filter) {
      this.filters.add(filter);
      return this;
    }

    public Builder setFilters(List<ReleaseFilter> filters) {
      this.filters.addAll(filters);
      return this;
    }

    public Builder setLimit(int limit) {
      this.limit = limit;
      return this;
    }

    /** False asks the server for releases of every package, not only the filtered ones. */
    public Builder setUsePackageFilter(boolean usePackageFilter) {
      this.usePackageFilter = usePackageFilter;
      return this;
    }

    /** Asks the server for its filtering details (release_debug). */
    public Builder setReleaseDebug(boolean releaseDebug) {
      this.releaseDebug = releaseDebug;
      return this;
    }

    public Builder setToken(String webInstallToken) {
      this.webInstallToken = webInstallToken;
      return this;
    }

    public Builder setTimeoutSeconds(int timeoutSeconds) {
      this.timeoutSeconds = timeoutSeconds;
      return this;
    }

    public ReleaseQuery build() {
      return new ReleaseQuery(this);
    }
  }
}
