package org.meltero.logger.web;

import org.meltero.logger.web.server.Slf4jTraceWebFilter;
import org.springframework.beans.factory.BeanFactory;
import org.springframework.boot.autoconfigure.AutoConfiguration;
import org.springframework.context.annotation.Bean;
import org.springframework.core.annotation.Order;

/**
 * Registers the web filters in a Spring Boot app, in the order of {@link WebFiltersOrder}.
 */
@AutoConfiguration
public class WebFiltersAutoConfiguration {

    @Bean
    @Order(WebFiltersOrder.TRACE_WEB)
    public Slf4jTraceWebFilter slf4jTraceWebFilter(BeanFactory beanFactory) {
        return new Slf4jTraceWebFilter(beanFactory);
    }
}
