/*
 * Implements React Native's Promise for tests. resolve stores the value, and every reject overload
 * ends in reject(code, message). Both count down a one-shot latch, so await and isSettled can tell
 * a settled promise from a pending one.
 */
package jp.ralvinia.purenista;

import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.WritableMap;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/** The JS side of a promise: keeps what the module settled it with. */
public class TestPromise implements Promise {
  final CountDownLatch settled = new CountDownLatch(1);
  /**
   * volatile because a module may settle the promise on its own thread while the test thread
   * reads.
   */
  volatile Object value;
  volatile String rejectCode;
  volatile String rejectMessage;

  Object await(long millis) throws InterruptedException {
    // Waits at most millis and returns value either way. A null means pending, rejected or
    // resolved with null.
    settled.await(millis, TimeUnit.MILLISECONDS);
    return value;
  }

  boolean isSettled() {
    return settled.getCount() == 0;
  }

  @Override public void resolve(Object value) { this.value = value; settled.countDown(); }
  @Override public void reject(String code, String message) { rejectCode = code; rejectMessage = message; settled.countDown(); }
  /**
   * Overloads given only a Throwable keep its message. A throwable given alongside a message is
   * ignored, userInfo maps are dropped, and reject(code, userInfo) leaves the message null.
   */
  @Override public void reject(String code, Throwable throwable) { reject(code, throwable.getMessage()); }
  @Override public void reject(String code, String message, Throwable throwable) { reject(code, message); }
  @Override public void reject(Throwable throwable) { reject(null, throwable.getMessage()); }
  @Override public void reject(Throwable throwable, WritableMap userInfo) { reject(throwable); }
  @Override public void reject(String code, WritableMap userInfo) { reject(code, (String) null); }
  @Override public void reject(String code, Throwable throwable, WritableMap userInfo) { reject(code, throwable); }
  @Override public void reject(String code, String message, WritableMap userInfo) { reject(code, message); }
  @Override public void reject(String code, String message, Throwable throwable, WritableMap userInfo) { reject(code, message); }
  @Override public void reject(String message) { reject(null, message); }
}
