package app.reactive.functions;

/**
 * Maps two values to a result; may throw checked exceptions.
 */
public interface BiFunction<T, U, R> {
   /**
    * Because of the throws clause, a lambda can throw a checked exception without wrapping it.
    */
   R apply(T first, U second) throws Exception;
}
