package app.reactive;

import app.reactive.disposables.Disposable;

/**
 * Receives the events of a Source: onSubscribe first, then any number of onNext, then at most one
 * of onError and onComplete.
 */
public interface Observer<T> {
   /**
    * Comes before every other event, so the observer holds its Disposable before any value
    * arrives.
    */
   void onSubscribe(Disposable disposable);

   void onNext(T value);

   /**
    * Terminal event: onComplete is not called as well.
    */
   void onError(Throwable error);

   void onComplete();
}
