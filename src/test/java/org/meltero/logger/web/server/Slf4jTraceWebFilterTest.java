package org.meltero.logger.web.server;

import static org.assertj.core.api.Assertions.assertThat;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;
import org.slf4j.MDC;
import org.springframework.boot.test.system.CapturedOutput;
import org.springframework.boot.test.system.OutputCaptureExtension;
import org.springframework.mock.http.server.reactive.MockServerHttpRequest;
import org.springframework.mock.web.server.MockServerWebExchange;

import reactor.core.publisher.Mono;

@ExtendWith(OutputCaptureExtension.class)
class Slf4jTraceWebFilterTest {

    @Test
    void withoutObservationWarnsAndPassesRequestOn(CapturedOutput output) {
        String[] seen = {"not subscribed"};
        new Slf4jTraceWebFilter(null)
                .filter(MockServerWebExchange.from(MockServerHttpRequest.get("/")),
                        exchange -> Mono.fromRunnable(() -> seen[0] = MDC.get("X-TraceID")))
                .subscribe();
        assertThat(seen[0]).isNull();
        assertThat(output).contains("context not exist key: TraceContext");
    }
}
