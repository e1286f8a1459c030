/*
 * Holds process-wide volatile hooks and applies them: onError hands an error to errorHandler and
 * falls back to the current thread's uncaught-exception handler, while onSubscribe and onAssembly
 * pass their argument through subscribeHook or assemblyHook and return it unchanged when no hook
 * is set. Each reads its hook once into a local, so a concurrent change cannot turn it null
 * between the check and the call.
 */
package app.plugins;

import app.reactive.Observer;
import app.reactive.Source;
import app.reactive.functions.BiFunction;
import app.reactive.functions.Consumer;
import app.reactive.functions.Function;
import app.reactive.internal.util.ExceptionHelper;

/**
 * Global hooks for error handling and for wrapping sources and observers.
 */
public final class PluginHooks {
   static volatile Consumer<Throwable> errorHandler;
   static volatile BiFunction<Source, Observer, Observer> subscribeHook;
   static volatile Function<Source, Source> assemblyHook;

   /**
    * A null error becomes a NullPointerException first. If the handler throws, its own exception
    * is printed and sent to the uncaught handler, and control then falls through, so the original
    * error is printed and sent there as well.
    */
   public static void onError(Throwable error) {
      Consumer<Throwable> handler = errorHandler;
      Throwable reported = error;
      if (error == null) {
         reported = new NullPointerException("onError called with null. Null values are generally not allowed in 2.x operators and sources.");
      }

      if (handler != null) {
         try {
            handler.accept(reported);
            return;
         } catch (Throwable handlerError) {
            handlerError.printStackTrace();
            uncaught(handlerError);
         }
      }

      reported.printStackTrace();
      uncaught(reported);
   }

   static void uncaught(Throwable error) {
      Thread thread = Thread.currentThread();
      thread.getUncaughtExceptionHandler().uncaughtException(thread, error);
   }

   public static <T> Observer<? super T> onSubscribe(Source<T> source, Observer<? super T> observer) {
      BiFunction hook = subscribeHook;
      if (hook != null) {
         observer = (Observer) apply(hook, source, observer);
      }

      return observer;
   }

   public static <T> Source<T> onAssembly(Source<T> source) {
      Function hook = assemblyHook;
      if (hook != null) {
         source = (Source) apply(hook, source);
      }

      return source;
   }

   /**
    * Any exception from a hook, checked ones included, goes through ExceptionHelper.wrap and the
    * result is thrown; the two overloads differ only in arity.
    */
   static <T, R> R apply(Function<T, R> function, T value) {
      try {
         return function.apply(value);
      } catch (Throwable error) {
         throw ExceptionHelper.wrap(error);
      }
   }

   static <T, U, R> R apply(BiFunction<T, U, R> function, T first, U second) {
      try {
         return function.apply(first, second);
      } catch (Throwable error) {
         throw ExceptionHelper.wrap(error);
      }
   }
}
