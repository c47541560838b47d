/*
 * Defines the persisted int-coded enums for update entries and their modules, with one shared
 * lookup that maps a stored int back to its constant. Each enum keeps its code in a field and
 * exposes it through asInt, so stored values do not depend on declaration order. fromInt scans the
 * constants for a match and throws IllegalArgumentException on an unknown code. UpdateState packs
 * type flags and an ordering value into each code, and Queue reuses a state's code as its own.
 */
package com.facebook.oxygen.appmanager.update.info;

import android.annotation.SuppressLint;

import com.google.common.base.Optional;

import java.util.Comparator;

/*
 * Holds the int-coded enums used by update info entries.
 */
@SuppressLint("CheckSerializableClass")
public class UpdateInfoContract {

  /**
   * Standard int-code accessor. Implemented by enums that need to be persisted or transferred
   * between processes.
   */
  private interface IntCodeHolder {
    /**
     * Exposes the code as an int.
     */
    int asInt();
  }

  /**
   * Throws an {@link IllegalArgumentException} when passing an unsupported integer code to be
   * deserialized.
   */
  private static <C extends Enum<C> & IntCodeHolder> C findByInt(Class<C> type, int code) {
    // The scan runs in declaration order, so if two constants shared a code, the first one
    // declared would be returned.
    for (C item : type.getEnumConstants()) {
      if (item.asInt() == code) {
        return item;
      }
    }
    // Unknown codes fail loudly: for example, Approval.fromInt(3) throws because no Approval uses
    // 3. Queue.fromIntSafe turns this exception into an absent result.
    throw new IllegalArgumentException(type.getName() + " int : " + code);
  }

  public enum Scope implements IntCodeHolder {
    APP(1),
    MODULE(2);

    private final int code;

    Scope(int code) {
      this.code = code;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int asInt() {
      return this.code;
    }

    // Static Helpers
    public static Scope fromInt(int code) {
      return findByInt(Scope.class, code);
    }
  }

  public enum BinaryType implements IntCodeHolder {
    FULL(1),
    COMPRESSED(3);

    private final int code;

    BinaryType(int code) {
      this.code = code;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int asInt() {
      return this.code;
    }

    // Static Helpers
    public static BinaryType fromInt(int code) {
      return findByInt(BinaryType.class, code);
    }
  }

  public enum Flow implements IntCodeHolder {
    INSTALL(1),
    UPDATE(2),
    DELETE(3);

    private final int code;

    Flow(int code) {
      this.code = code;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int asInt() {
      return this.code;
    }

    // Static Helpers
    public static Flow fromInt(int code) {
      return findByInt(Flow.class, code);
    }
  }

  public enum Policy implements IntCodeHolder {
    USER_INITIATED(1),
    EXPLICIT_APPROVAL(2),
    AUTO_APPROVAL(3),
    SILENT(4);

    private final int code;

    Policy(int code) {
      this.code = code;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int asInt() {
      return this.code;
    }

    // Static Helpers
    public static Policy fromInt(int code) {
      return findByInt(Policy.class, code);
    }
  }

  public enum UseInstallerApi implements IntCodeHolder {
    SERVICE(1),
    PROVIDER(2),
    /**
     * Codes here are not in declaration order (PROVIDER_V2 is 6, PROVIDER_LEGACY is 3); only the
     * code is persisted, so a new constant needs an unused code, not a position.
     */
    PROVIDER_V2(6),
    PROVIDER_LEGACY(3),
    TRITIUM(4),
    DEVICEOWNER(5);

    private final int code;

    UseInstallerApi(int code) {
      this.code = code;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int asInt() {
      return this.code;
    }

    // Static Helpers
    public static UseInstallerApi fromInt(int code) {
      return findByInt(UseInstallerApi.class, code);
    }
  }

  public enum UseDownloaderApi implements IntCodeHolder {
    ANDROID(1),
    CATALYST(2);

    private final int code;

    UseDownloaderApi(int code) {
      this.code = code;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int asInt() {
      return this.code;
    }

    // Static Helpers
    public static UseDownloaderApi fromInt(int code) {
      return findByInt(UseDownloaderApi.class, code);
    }
  }

  public enum Approval implements IntCodeHolder {
    PENDING(1),
    APPROVED(2),
    DECLINED(4),
    FAILED(5);

    private final int code;

    Approval(int code) {
      this.code = code;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int asInt() {
      return this.code;
    }

    // Static Helpers
    public static Approval fromInt(int code) {
      return findByInt(Approval.class, code);
    }
  }

  /**
   * Each code carries type flags in its upper bits and an ordering value in its lower 16 bits.
   * The comparator sorts by the ordering value in reverse, so later states come first.
   */
  public enum UpdateState implements IntCodeHolder, Comparator<UpdateState> {
    /**
     * The lower 16 bits set the order used by compare, and the upper bits hold the flags that
     * isInitial, isTransient, isFinal and isCancelable test. For example, DOWNLOADING is 655408,
     * that is 0xA0030: ordering value 0x30 (48), with bits 17 and 19 set, so isTransient and
     * isCancelable return true.
     */
    NEW (589825),
    QUEUED_DOWNLOAD (655392),
    DOWNLOADING (655408),
    POST_DOWNLOAD_PROCESSING (655424),
    WAITING_APPROVAL (655376),
    QUEUED_INSTALL (655440),
    QUEUED_DELETE (655441),
    VERIFYING (655456),
    INSTALLING (131184),
    DELETING (131200),
    CANCELED(262656),
    SUCCESS(262400),
    FAILED(262912);


    private final int code;

    UpdateState(int code) {
      this.code = code;
    }

    /**
     * {@inheritDoc}
     *
     * This comparator is reversed, that is the larger value is sorted first.
     */
    @Override
    public int compare(UpdateState o1, UpdateState o2) {
      // Example: compare(DOWNLOADING, QUEUED_DOWNLOAD) takes 655408 & 0xFFFF = 48 and 655392 &
      // 0xFFFF = 32 and returns 32 - 48 = -16, so DOWNLOADING sorts first. Both operands fit in 16
      // bits, so the subtraction cannot overflow.
      return (o2.asInt() & 0xFFFF) - (o1.asInt() & 0xFFFF);
    }

    public boolean isOfType(int type) {
      // (~0) ^ 0xFFFF clears the lower 16 bits, so only flag bits are tested. A type that falls
      // within the low 16 bits always yields false, and a type with several flag bits is true if
      // any one of them is set.
      return (this.code & ((~0) ^ 0xFFFF) & type) != 0;
    }

    public boolean isInitial() {
      return isOfType(1<<16);
    }

    public boolean isTransient() {
      return isOfType(1<<17);
    }

    public boolean isFinal() {
      return isOfType(1<<18);
    }

    public boolean isCancelable() {
      return isOfType(1<<19);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int asInt() {
      return this.code;
    }

    // Static Helpers
    public static UpdateState fromInt(int code) {
      return findByInt(UpdateState.class, code);
    }
  }

  public enum Queue implements IntCodeHolder {
    /**
     * A queue's int code is its state's code, so DELETE is found by 655441; any other code makes
     * fromInt throw and fromIntSafe return absent.
     */
    DELETE(UpdateState.QUEUED_DELETE, "delete_queue")
    ;

    public static final int INVALID_QUEUE_TYPE_ID = -1;

    private final UpdateState state;
    private final String tag;

    Queue(UpdateState state, String tag) {
      this.state = state;
      this.tag = tag;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int asInt() {
      return state.asInt();
    }

    public UpdateState getState() {
      return state;
    }

    public String getTag() {
      return tag;
    }

    public String getPrefName(String configName) {
      // The tag and name are joined with no separator: DELETE.getPrefName("_size") gives
      // "delete_queue_size".
      return getTag()+configName;
    }

    // Static Helpers
    public static Queue fromInt(int code) {
      return findByInt(Queue.class, code);
    }

    public static Optional<Queue> fromIntSafe(int code) {
      // Only the IllegalArgumentException from the lookup is mapped to absent; other exceptions
      // still propagate.
      try {
        return Optional.of(fromInt(code));
      } catch (IllegalArgumentException e) {
        return Optional.absent();
      }
    }
  }
}
