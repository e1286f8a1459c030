/*
 * Tests the global hooks in PluginHooks through their static fields: errorHandler for errors that
 * no observer can take, subscribeHook to swap the observer a Source subscribes, and assemblyHook
 * to swap a Source. The hooks are shared static state, so the tests here and in
 * BroadcastSubjectTest clear all three afterwards through resetHooks.
 */
package app.plugins;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import app.reactive.Source;
import app.subjects.BroadcastSubject;
import app.subjects.BroadcastSubjectTest.Recorder;

import org.junit.After;
import org.junit.Test;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * PluginHooks routes undeliverable errors and wraps what it is given.
 */
public class PluginHooksTest {
    /** Sets an error handler that records what it gets. */
    public static List<Throwable> recordErrors() {
        List<Throwable> errors = new ArrayList<>();
        // The handler keeps each error in arrival order, and callers read the list after driving
        // the code. resetHooks must run afterwards, or this handler outlives the test.
        PluginHooks.errorHandler = errors::add;
        return errors;
    }

    @After
    public void after() {
        resetHooks();
    }

    public static void resetHooks() {
        PluginHooks.errorHandler = null;
        PluginHooks.subscribeHook = null;
        PluginHooks.assemblyHook = null;
    }

    /** Runs action with a thread handler that records what reaches it. */
    private static List<Throwable> uncaught(Runnable action) {
        List<Throwable> errors = new ArrayList<>();
        Thread thread = Thread.currentThread();
        // The current thread's handler is swapped only for the action and is restored in finally,
        // so an assertion failing inside the action does not leave the recorder in place for later
        // tests.
        Thread.UncaughtExceptionHandler previous = thread.getUncaughtExceptionHandler();
        thread.setUncaughtExceptionHandler((t, error) -> errors.add(error));
        try {
            action.run();
        } finally {
            thread.setUncaughtExceptionHandler(previous);
        }
        return errors;
    }

    @Test
    public void errorsGoToTheHandlerElseTheThreadsHandler() {
        List<Throwable> handled = recordErrors();
        IOException error = new IOException("lost");
        PluginHooks.onError(error);
        // A null error still reaches the handler, as a NullPointerException in its place.
        PluginHooks.onError(null);
        assertSame(error, handled.get(0));
        assertTrue(handled.get(1) instanceof NullPointerException);

        IllegalStateException handlerError = new IllegalStateException("handler");
        PluginHooks.errorHandler = e -> {
            throw handlerError;
        };
        // When the handler itself throws, the thread's handler gets the handler's exception first
        // and then the original error, in the order the expected list fixes.
        assertEquals(Arrays.asList(handlerError, error), uncaught(() -> PluginHooks.onError(error)));

        PluginHooks.errorHandler = null;
        assertEquals(Arrays.asList(error), uncaught(() -> PluginHooks.onError(error)));
    }

    @Test
    public void hooksWrapSubscribersAndSources() {
        Recorder wrapper = new Recorder();
        // The hook ignores its arguments and returns wrapper, so the subject talks to wrapper
        // alone: "a" lands there and subscriber never hears anything.
        PluginHooks.subscribeHook = (source, observer) -> wrapper;
        BroadcastSubject<String> subject = BroadcastSubject.create();
        Recorder subscriber = new Recorder();
        subject.subscribe(subscriber);
        subject.onNext("a");
        assertEquals(Arrays.asList("a"), wrapper.events);
        assertTrue(subscriber.events.isEmpty());

        Source<String> other = BroadcastSubject.create();
        PluginHooks.assemblyHook = source -> other;
        assertSame(other, PluginHooks.onAssembly(subject));
    }

    @Test
    public void throwingHooksSurfaceWrapped() {
        IOException checked = new IOException("checked");
        PluginHooks.assemblyHook = source -> {
            throw checked;
        };
        try {
            PluginHooks.onAssembly(BroadcastSubject.create());
            fail();
        } catch (RuntimeException e) {
            // A checked exception from the hook surfaces as the cause of a RuntimeException, while
            // the unchecked one below surfaces as itself.
            assertSame(checked, e.getCause());
        }

        IllegalStateException unchecked = new IllegalStateException("unchecked");
        PluginHooks.subscribeHook = (source, observer) -> {
            throw unchecked;
        };
        try {
            BroadcastSubject.<String>create().subscribe(new Recorder());
            fail();
        } catch (IllegalStateException e) {
            assertSame(unchecked, e);
        }
    }
}
