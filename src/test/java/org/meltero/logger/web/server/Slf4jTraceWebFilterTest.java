/*
 * Checks that the trace filter puts the request's trace id into the SLF4J MDC under X-TraceID and
 * still passes the request on when no trace exists. The first test goes end to end through the
 * booted app; the others call the filter directly with a mock exchange and a chain that records
 * MDC.
 */
package org.meltero.logger.web.server;

import static org.assertj.core.api.Assertions.assertThat;

import io.micrometer.observation.Observation;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;
import org.slf4j.MDC;
import org.springframework.beans.factory.BeanFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.boot.test.autoconfigure.actuate.observability.AutoConfigureObservability;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.system.CapturedOutput;
import org.springframework.boot.test.system.OutputCaptureExtension;
import org.springframework.mock.http.server.reactive.MockServerHttpRequest;
import org.springframework.mock.web.server.MockServerWebExchange;
import org.springframework.test.web.reactive.server.WebTestClient;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RestController;

import reactor.core.publisher.Mono;
import reactor.util.context.Context;

@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT)
@AutoConfigureObservability
@ExtendWith(OutputCaptureExtension.class)
class Slf4jTraceWebFilterTest {

    @SpringBootApplication
    @RestController
    static class App {
        /**
         * The endpoint echoes the MDC trace id, so the response body shows what the filter set.
         */
        @GetMapping("/")
        String traceId() {
            return MDC.get("X-TraceID");
        }
    }

    @Autowired
    WebTestClient client;

    @Test
    void tracedRequestSeesItsTraceId() {
        String traceId = "4bf92f3577b34da6a3ce929d0e0e4736";
        // W3C traceparent: version 00, the trace id, a parent span id and flag 01 for sampled.
        client.get().uri("/").header("traceparent", "00-" + traceId + "-00f067aa0ba902b7-01")
                .exchange().expectBody(String.class).isEqualTo(traceId);
    }

    @Test
    void withoutObservationWarnsAndPassesRequestOn(CapturedOutput output) {
        // Starts non-null so a later null proves the chain ran; Mono.fromRunnable runs on
        // subscribe in this thread, so no waiting is needed.
        String[] seen = {"not subscribed"};
        // With no bean factory and no observation in the Reactor context, the filter logs the
        // warning and still calls the chain.
        new Slf4jTraceWebFilter(null)
                .filter(MockServerWebExchange.from(MockServerHttpRequest.get("/")),
                        exchange -> Mono.fromRunnable(() -> seen[0] = MDC.get("X-TraceID")))
                .subscribe();
        assertThat(seen[0]).isNull();
        assertThat(output).contains("context not exist key: TraceContext");
    }

    @Test
    void untracedObservationPassesRequestOn(@Autowired BeanFactory beanFactory) {
        String[] seen = {"not subscribed"};
        new Slf4jTraceWebFilter(beanFactory)
                .filter(MockServerWebExchange.from(MockServerHttpRequest.get("/")),
                        exchange -> Mono.fromRunnable(() -> seen[0] = MDC.get("X-TraceID")))
                .contextWrite(Context.of("micrometer.observation", Observation.NOOP))
                .subscribe();
        assertThat(seen[0]).isNull();
    }
}
