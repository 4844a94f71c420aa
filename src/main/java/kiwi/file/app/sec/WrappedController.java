/*
 * Callbacks a transformer uses to emit output and request input.
 */
package kiwi.file.app.sec;

public abstract class WrappedController<T> {
  public boolean used = false;
  abstract void onNext(T bytes);

  abstract void requestNext();
}
