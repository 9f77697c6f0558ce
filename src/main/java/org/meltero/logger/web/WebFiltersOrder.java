package org.meltero.logger.web;

/**
 * 用以规定web过滤器的执行顺序
 * */
public class WebFiltersOrder {

    /// 链路 order
    public static final int TRACE_WEB = -200;
}
