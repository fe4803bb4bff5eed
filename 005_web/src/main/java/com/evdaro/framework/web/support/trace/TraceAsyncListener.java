/*
 * Decorates an AsyncListener so that each callback runs inside its own span, named after the
 * event. When a parent tracer is given, each callback first starts a tracer from it and removes
 * that tracer afterwards, so the event span is opened under the request's trace. With a null
 * parent, the event span is started with no parent set up. All four callbacks share this shape,
 * and any exception from the wrapped listener is recorded on the event span and rethrown.
 */
package com.evdaro.framework.web.support.trace;

import com.evdaro.trace.Tracer;

import java.io.IOException;

import javax.servlet.AsyncEvent;
import javax.servlet.AsyncListener;

public class TraceAsyncListener  implements AsyncListener {

    private final AsyncListener asyncListener;
    private final Tracer parent;

    public TraceAsyncListener(final AsyncListener asyncListener, final Tracer parent) {
        this.asyncListener = asyncListener;
        this.parent = parent;
    }

    @Override
    public void onComplete(AsyncEvent event) throws IOException {
        if (this.parent == null) {
            doOnComplete(event);
        } else {
            // The local tracer shadows the field, and its removal in finally runs even if the
            // callback throws.
            final Tracer parent = Tracer.startTracer(this.parent);
            try {
                doOnComplete(event);
            } finally {
                parent.remove();
            }
        }
    }

    private void doOnComplete(AsyncEvent event) throws IOException {
        // Closed in finally, so the span is closed whether the listener returns or throws.
        final Tracer tracer = Tracer.startTracer("onComplete");
        try {
            asyncListener.onComplete(event);
        } catch (Exception e) {
            tracer.recordThrowable(e);
            // Rethrown as it is, so the caller still sees the listener's failure after it has been
            // recorded.
            throw e;
        } finally {
            tracer.close();
        }
    }

    @Override
    public void onTimeout(AsyncEvent event) throws IOException {
        if (this.parent == null) {
            doOnTimeout(event);
        } else {
            final Tracer parent = Tracer.startTracer(this.parent);
            try {
                doOnTimeout(event);
            } finally {
                parent.remove();
            }
        }
    }

    private void doOnTimeout(AsyncEvent event) throws IOException {
        // Same pattern as doOnComplete, with the span named "onTimeout".
        final Tracer tracer = Tracer.startTracer("onTimeout");
        try {
            asyncListener.onTimeout(event);
        } catch (Exception e) {
            tracer.recordThrowable(e);
            throw e;
        } finally {
            tracer.close();
        }
    }

    @Override
    public void onError(AsyncEvent event) throws IOException {
        if (this.parent == null) {
            doOnError(event);
        } else {
            final Tracer parent = Tracer.startTracer(this.parent);
            try {
                doOnError(event);
            } finally {
                parent.remove();
            }
        }
    }

    private void doOnError(AsyncEvent event) throws IOException {
        // Same pattern, with the span named "onError"; the error here comes from the listener
        // itself, not from the event's throwable.
        final Tracer tracer = Tracer.startTracer("onError");
        try {
            asyncListener.onError(event);
        } catch (Exception e) {
            tracer.recordThrowable(e);
            throw e;
        } finally {
            tracer.close();
        }
    }

    @Override
    public void onStartAsync(AsyncEvent event) throws IOException {
        if (this.parent == null) {
            doOnStartAsync(event);
        } else {
            final Tracer parent = Tracer.startTracer(this.parent);
            try {
                doOnStartAsync(event);
            } finally {
                parent.remove();
            }
        }
    }

    private void doOnStartAsync(AsyncEvent event) throws IOException {
        final Tracer tracer = Tracer.startTracer("onStartAsync");
        try {
            asyncListener.onStartAsync(event);
        } catch (Exception e) {
            tracer.recordThrowable(e);
            throw e;
        } finally {
            tracer.close();
        }
    }

}
