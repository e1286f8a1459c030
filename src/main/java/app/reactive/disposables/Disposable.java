package app.reactive.disposables;

/**
 * A subscription that its observer can cancel.
 */
public interface Disposable {
   /**
    * After this call, events from that subscription no longer reach the observer.
    */
   void dispose();
}
