package app.reactive.functions;

/**
 * Accepts a value; may throw checked exceptions.
 */
public interface Consumer<T> {
   /**
    * The throws clause lets lambdas throw checked exceptions as they are.
    */
   void accept(T value) throws Exception;
}
