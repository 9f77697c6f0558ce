/*
 * Wraps the downstream filter chain so that, when it is subscribed, the trace id of the
 * observation held in the subscriber's Reactor context is put into the SLF4J MDC. The tracing
 * handler bean that turns an observation into its span is looked up lazily from the bean factory
 * and cached.
 */
package org.meltero.logger.web.server;

import io.micrometer.observation.Observation;
import io.micrometer.tracing.Span;
import io.micrometer.tracing.handler.DefaultTracingObservationHandler;
import io.micrometer.tracing.handler.TracingObservationHandler;

import javax.annotation.Nonnull;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.slf4j.MDC;
import org.springframework.beans.factory.BeanFactory;
import org.springframework.lang.NonNull;
import org.springframework.web.server.ServerWebExchange;
import org.springframework.web.server.WebFilter;
import org.springframework.web.server.WebFilterChain;

import reactor.core.CoreSubscriber;
import reactor.core.publisher.Mono;
import reactor.core.publisher.MonoOperator;
import reactor.util.context.Context;

public class Slf4jTraceWebFilter implements WebFilter {
    private static final Logger log = LoggerFactory.getLogger(Slf4jTraceWebFilter.class);
    /**
     * MDC key under which the trace id is exposed to log patterns.
     */
    private static final String TRACE_ID_KEY = "X-TraceID";

    private BeanFactory beanFactory;
    private DefaultTracingObservationHandler observationHandler;

    public Slf4jTraceWebFilter(BeanFactory beanFactory) {
        this.beanFactory = beanFactory;
    }

    /**
     * The first call fetches the bean from the factory and later calls reuse the cached field.
     */
    private DefaultTracingObservationHandler getObservationHandler() {
        if(observationHandler == null) {
            observationHandler = beanFactory.getBean(DefaultTracingObservationHandler.class);
        }

        return observationHandler;
    }

    @Nonnull
    @Override
    public Mono<Void> filter(@Nonnull ServerWebExchange exchange, @Nonnull WebFilterChain chain) {
        // Reactor context key that is checked for the current observation.
        final String contextKey = "micrometer.observation";

        // The work is deferred to subscribe so the real subscriber's context can be read.
        return new MonoOperator<Void, Void>(chain.filter(exchange)) {
            @Override
            public void subscribe(@NonNull CoreSubscriber<? super Void> subscriber) {
                final Context context = subscriber.currentContext();

                if (context.hasKey(contextKey)) {
                    final Observation observation = context.get(contextKey);
                    final TracingObservationHandler.TracingContext tracingContext = getObservationHandler().getTracingContext(observation.getContext());
                    final Span span = tracingContext.getSpan();
                    // With no span, a null trace id is passed to the MDC.
                    final String traceId = span == null ? null : span.context().traceId();

                    // MDC is thread-bound, so the id is only set while the chain subscribes on
                    // this thread. It is removed right after, so it does not carry over to later
                    // work on the same thread.
                    MDC.put(TRACE_ID_KEY, traceId);
                    source.subscribe(subscriber);
                    MDC.remove(TRACE_ID_KEY);
                } else {
                    // Without an observation, the chain still runs, just with no trace id in the
                    // MDC.
                    log.warn("context not exist key: TraceContext");
                    source.subscribe(subscriber);
                }
            }
        };

    }


}
