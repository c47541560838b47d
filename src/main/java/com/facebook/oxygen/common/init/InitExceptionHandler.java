package com.facebook.oxygen.common.init;

/**
 * Interface for handling initializer and init listener failures. When at least one handler is
 * registered, failures are passed to the handlers instead of being thrown.
 */
public interface InitExceptionHandler {

  /**
   * Called when an initializer throws an exception.
   *
   * @param initializer The initializer object that threw the exception
   * @param exception The exception that was thrown
   */
  void onInitializerFailure(Object initializer, Throwable exception);

  /**
   * Called when an init listener throws an exception.
   *
   * @param listener The listener object that threw the exception
   * @param exception The exception that was thrown
   */
  void onListenerFailure(Object listener, Throwable exception);
}
