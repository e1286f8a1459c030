package app.reactive.functions;

/**
 * Maps a value to another; may throw checked exceptions.
 */
public interface Function<T, R> {
   /**
    * Checked exceptions may leave a lambda as they are, with no wrapping.
    */
   R apply(T value) throws Exception;
}
