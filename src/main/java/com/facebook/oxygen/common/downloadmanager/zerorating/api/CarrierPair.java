package com.facebook.oxygen.common.downloadmanager.zerorating.api;

import javax.annotation.Nullable;

/**
 * The operator codes (MCC and MNC) of the network the device is on and of its SIM, which together
 * decide the carrier whose zero-rating token applies. Stored as "MCC-MNC:MCC-MNC".
 */
public class CarrierPair {
  /** The pair of unknown operators, "0-0:0-0". */
  public static final CarrierPair INVALID_PAIR =
      new CarrierPair(new OperatorCode("0", "0"), new OperatorCode("0", "0"));

  public static class OperatorCode {
    public final String mcc;
    public final String mnc;

    public OperatorCode(String mcc, String mnc) {
      this.mcc = mcc;
      this.mnc = mnc;
    }

    @Override
    public String toString() {
      return mcc + "-" + mnc;
    }
  }

  public final OperatorCode network;
  public final OperatorCode sim;

  public CarrierPair(OperatorCode network, OperatorCode sim) {
    this.network = network;
    this.sim = sim;
  }

  public String toCodePair() {
    return network + ":" + sim;
  }

  /** Reads a stored code pair; null or a malformed one gives INVALID_PAIR. */
  public static CarrierPair parse(@Nullable String codePair) {
    String[] parts = codePair == null ? new String[0] : codePair.split("[:-]");
    if (parts.length != 4) {
      return INVALID_PAIR;
    }
    return new CarrierPair(
        new OperatorCode(parts[0], parts[1]), new OperatorCode(parts[2], parts[3]));
  }

  @Override
  public boolean equals(Object other) {
    return other instanceof CarrierPair && toCodePair().equals(((CarrierPair) other).toCodePair());
  }

  @Override
  public int hashCode() {
    return toCodePair().hashCode();
  }
}
