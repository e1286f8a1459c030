package app.reactive;

import app.plugins.PluginHooks;

/**
 * A source of events that observers subscribe to.
 */
public abstract class Source<T> {
   /**
    * Passes the observer through the global subscribe hook, then to subscribeActual.
    */
   public final void subscribe(Observer<? super T> observer) {
      subscribeActual(PluginHooks.onSubscribe(this, observer));
   }

   /**
    * Receives the observer the hook returned, which can be a different one from the one passed to
    * subscribe.
    */
   protected abstract void subscribeActual(Observer<? super T> observer);
}
