package app.subjects;

import app.reactive.Observer;
import app.reactive.Source;

/**
 * A Source that is also an Observer: the events it observes are passed on to its subscribers.
 */
public abstract class Subject<T> extends Source<T> implements Observer<T> {
}
