package app.reactive.internal.util;

public final class ExceptionHelper {
   private ExceptionHelper() {
   }

   /**
    * Returns a RuntimeException as it is and wraps any other exception in one, for the caller to
    * throw; an Error is thrown here as it is.
    */
   public static RuntimeException wrap(Throwable error) {
      // An Error is never wrapped, so it keeps its own type up the stack.
      if (error instanceof Error) {
         throw (Error) error;
      }
      if (error instanceof RuntimeException) {
         return (RuntimeException) error;
      }
      // The original is kept as the cause: wrapping an IOException gives a RuntimeException whose
      // getCause() is that IOException.
      return new RuntimeException(error);
   }
}
