package com.renvofen.shhcdvcam.camera;

import kotlin.coroutines.Continuation;
import kotlin.coroutines.EmptyCoroutineContext;
import kotlinx.coroutines.BuildersKt;

/** Runs one of the strategies' suspend calls from a Java test, blocking until it returns. */
public final class Suspend {
    public interface Call { Object call(Continuation<Object> c); }

    private Suspend() {
    }

    @SuppressWarnings("unchecked")
    public static <T> T run(Call call) throws InterruptedException {
        return (T) BuildersKt.runBlocking(EmptyCoroutineContext.INSTANCE, (scope, c) -> call.call((Continuation<Object>) c));
    }
}
