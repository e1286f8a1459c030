/*
 * Checks BroadcastSubject's delivery rules with Recorder observers, which turn every event into a
 * string so that a whole sequence compares as one list. Subscribing, disposing, terminating and
 * subscribing late are interleaved to pin down which observers see which events. Recorder is
 * public and static so PluginHooksTest can reuse it.
 */
package app.subjects;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import app.plugins.PluginHooksTest;
import app.reactive.Observer;
import app.reactive.disposables.Disposable;

import org.junit.After;
import org.junit.Test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * BroadcastSubject as a caller uses it.
 */
public class BroadcastSubjectTest {
    /** Records what it receives: values, "error:<message>" and "complete". */
    public static class Recorder implements Observer<String> {
        public final List<String> events = new ArrayList<>();
        public Disposable disposable;

        @Override
        public void onSubscribe(Disposable disposable) {
            // Kept so the test can dispose this observer later, either from outside or from
            // another observer's callback.
            this.disposable = disposable;
        }

        @Override
        public void onNext(String value) {
            events.add(value);
        }

        @Override
        public void onError(Throwable error) {
            events.add("error:" + error.getMessage());
        }

        @Override
        public void onComplete() {
            events.add("complete");
        }
    }

    @After
    public void resetHooks() {
        // One test here installs an error handler, and clearing the shared hooks keeps it from
        // leaking into other test classes.
        PluginHooksTest.resetHooks();
    }

    @Test
    public void deliversToCurrentSubscribersUntilDisposed() {
        BroadcastSubject<String> subject = BroadcastSubject.create();
        Recorder first = new Recorder();
        Recorder second = new Recorder();
        Recorder early = new Recorder() {
            @Override
            public void onSubscribe(Disposable disposable) {
                // Disposing inside onSubscribe, before any value arrives, means this observer must
                // get nothing at all.
                disposable.dispose();
            }
        };
        subject.subscribe(first);
        subject.subscribe(second);
        subject.subscribe(early);
        subject.onNext("a");
        // After this, "b" and the completion reach only first, and the onNext after onComplete is
        // dropped.
        second.disposable.dispose();
        subject.onNext("b");
        subject.onComplete();
        subject.onNext("c");
        assertEquals(Arrays.asList("a", "b", "complete"), first.events);
        assertEquals(Arrays.asList("a"), second.events);
        assertTrue(early.events.isEmpty());

        Recorder late = new Recorder();
        // A subscriber that arrives after completion is told at once, so its list is just
        // "complete".
        subject.subscribe(late);
        assertEquals(Arrays.asList("complete"), late.events);
    }

    @Test
    public void nullValueErrorsAndLateSubscribersGetTheError() {
        BroadcastSubject<String> subject = BroadcastSubject.create();
        Recorder first = new Recorder();
        subject.subscribe(first);
        // A null value turns into an error with the message below. The onComplete that follows is
        // ignored because the subject has already terminated, and a late subscriber gets the same
        // error.
        subject.onNext(null);
        subject.onComplete();
        String error = "error:onNext called with null. Null values are generally not allowed in 2.x operators and sources.";
        assertEquals(Arrays.asList(error), first.events);

        Recorder late = new Recorder();
        subject.subscribe(late);
        assertEquals(Arrays.asList(error), late.events);
    }

    @Test
    public void undeliverableErrorsGoToTheHook() {
        List<Throwable> hooked = PluginHooksTest.recordErrors();
        BroadcastSubject<String> subject = BroadcastSubject.create();
        Recorder second = new Recorder();
        Recorder first = new Recorder() {
            @Override
            public void onError(Throwable error) {
                super.onError(error);
                // Disposing second while the error is being delivered to first means second never
                // receives it, and the test expects that error to reach the hook as well.
                second.disposable.dispose();
            }
        };
        subject.subscribe(first);
        subject.subscribe(second);
        IllegalStateException error = new IllegalStateException("boom");
        subject.onError(error);
        assertEquals(Arrays.asList("error:boom"), first.events);
        assertTrue(second.events.isEmpty());
        assertEquals(Arrays.asList(error), hooked);

        IllegalStateException after = new IllegalStateException("after");
        // An error that arrives after termination has no subscriber to go to, so it goes to the
        // hook.
        subject.onError(after);
        assertEquals(Arrays.asList(error, after), hooked);
    }
}
