/*
 * Multicasts events to a copy-on-write array of subscriber handles kept in an AtomicReference:
 * subscribing and disposing swap in a new array by compare-and-set, and each event is sent over a
 * snapshot of the current array. onError and onComplete install the TERMINATED sentinel, which
 * stops further adds, so a late subscriber gets the stored error or a completion instead. Each
 * handle is an AtomicBoolean set on dispose, which suppresses further delivery to its observer.
 */
package app.subjects;

import app.reactive.Observer;
import app.reactive.disposables.Disposable;
import app.plugins.PluginHooks;

import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Subject that passes every event on to all of its current subscribers.
 */
public final class BroadcastSubject<T> extends Subject<T> {
   /**
    * TERMINATED and EMPTY are both zero-length but distinct objects, and every check compares them
    * by identity: EMPTY means no subscribers, TERMINATED means none will be accepted again.
    */
   static final SubjectDisposable[] TERMINATED = new SubjectDisposable[0];
   static final SubjectDisposable[] EMPTY = new SubjectDisposable[0];
   final AtomicReference<SubjectDisposable<T>[]> subscribers = new AtomicReference<>(EMPTY);
   /**
    * Written before subscribers is swapped to TERMINATED; a reader that sees TERMINATED through
    * the atomic get is ordered after that write, so it sees this error.
    */
   Throwable error;

   BroadcastSubject() {
   }

   public static <T> BroadcastSubject<T> create() {
      return new BroadcastSubject<>();
   }

   /**
    * Retries until the compare-and-set wins, rebuilding from a fresh snapshot each time; for
    * example [a, b] becomes [a, b, c]. Returns false once terminated.
    */
   boolean addSubscriber(SubjectDisposable<T> subscriber) {
      SubjectDisposable[] current;
      SubjectDisposable[] next;
      do {
         current = this.subscribers.get();
         if(current == TERMINATED) {
            return false;
         }

         int length = current.length;
         next = new SubjectDisposable[length + 1];
         System.arraycopy(current, 0, next, 0, length);
         next[length] = subscriber;
      } while(!this.subscribers.compareAndSet(current, next));

      return true;
   }

   @Override
   public void subscribeActual(Observer<? super T> observer) {
      SubjectDisposable<T> disposable = new SubjectDisposable<>(observer, this);
      // onSubscribe runs before the handle is added, so an observer that disposes there removes
      // nothing yet; the isCancelled check after adding takes it out.
      observer.onSubscribe(disposable);
      if(this.addSubscriber(disposable)) {
         if(disposable.isCancelled()) {
            this.removeSubscriber(disposable);
         }
      } else {
         // Already terminated: replay the terminal event, the stored error if there is one,
         // otherwise completion.
         Throwable error = this.error;
         if(error != null) {
            observer.onError(error);
         } else {
            observer.onComplete();
         }
      }

   }

   @Override
   public void onSubscribe(Disposable disposable) {
      if(this.subscribers.get() == TERMINATED) {
         disposable.dispose();
      }

   }

   /**
    * Searches by identity; an absent handle, EMPTY or TERMINATED leaves the array unchanged.
    * Removing b at index 1 from [a, b, c] copies [a] and then [c] into [a, c], and removing the
    * only element yields the shared EMPTY. A lost compare-and-set restarts from a fresh snapshot.
    */
   void removeSubscriber(SubjectDisposable<T> subscriber) {
      while(true) {
         SubjectDisposable[] current = this.subscribers.get();
         if(current != TERMINATED && current != EMPTY) {
            int length = current.length;
            int index = 0;

            int found;
            while(true) {
               found = -1;
               if(index >= length) {
                  break;
               }

               if(current[index] == subscriber) {
                  found = index;
                  break;
               }

               ++index;
            }

            if(found >= 0) {
               SubjectDisposable[] next;
               if(length == 1) {
                  next = EMPTY;
               } else {
                  next = new SubjectDisposable[length - 1];
                  System.arraycopy(current, 0, next, 0, found);
                  System.arraycopy(current, found + 1, next, found, length - found - 1);
               }

               if(!this.subscribers.compareAndSet(current, next)) {
                  continue;
               }
            }
         }

         return;
      }
   }

   @Override
   public void onNext(T value) {
      if(this.subscribers.get() != TERMINATED) {
         // A null value is turned into onError, which terminates every subscriber.
         if(value == null) {
            this.onError(new NullPointerException("onNext called with null. Null values are generally not allowed in 2.x operators and sources."));
         } else {
            // Iterates a snapshot, so an observer added during delivery misses this value.
            SubjectDisposable<T>[] current = this.subscribers.get();
            int length = current.length;

            for(int i = 0; i < length; ++i) {
               current[i].emitNext(value);
            }
         }

      }
   }

   @Override
   public void onError(Throwable error) {
      // A terminal error arriving after termination goes to PluginHooks instead of being dropped.
      if(this.subscribers.get() == TERMINATED) {
         PluginHooks.onError(error);
      } else {
         Throwable reported = error;
         if(error == null) {
            reported = new NullPointerException("onError called with null. Null values are generally not allowed in 2.x operators and sources.");
         }

         this.error = reported;
         // getAndSet returns the live array while installing TERMINATED, so any later add fails.
         SubjectDisposable<T>[] current = this.subscribers.getAndSet(TERMINATED);
         int length = current.length;

         for(int i = 0; i < length; ++i) {
            current[i].emitError(reported);
         }

      }
   }

   @Override
   public void onComplete() {
      if(this.subscribers.get() != TERMINATED) {
         SubjectDisposable<T>[] current = this.subscribers.getAndSet(TERMINATED);
         int length = current.length;

         for(int i = 0; i < length; ++i) {
            current[i].emitComplete();
         }

      }
   }

   /**
    * True means disposed. dispose flips it once by compare-and-set, so removal runs at most once,
    * and the emit methods then skip the observer, except that an error is routed to PluginHooks.
    */
   static final class SubjectDisposable<T> extends AtomicBoolean implements Disposable {
      final Observer<? super T> downstream;
      final BroadcastSubject<T> parent;

      SubjectDisposable(Observer<? super T> downstream, BroadcastSubject<T> parent) {
         this.downstream = downstream;
         this.parent = parent;
      }

      @Override
      public void dispose() {
         if(this.compareAndSet(false, true)) {
            this.parent.removeSubscriber(this);
         }

      }

      public void emitComplete() {
         if(!this.get()) {
            this.downstream.onComplete();
         }

      }

      public void emitError(Throwable error) {
         if(this.get()) {
            PluginHooks.onError(error);
         } else {
            this.downstream.onError(error);
         }

      }

      public void emitNext(T value) {
         if(!this.get()) {
            this.downstream.onNext(value);
         }

      }

      public boolean isCancelled() {
         return this.get();
      }
   }
}
