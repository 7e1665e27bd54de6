package com.mivotro.vbroker.HIOP;

/**
 * The servlet context that the HTTP requests of one listener are served in.
 */
public abstract class HttpResourceManager implements javax.servlet.ServletContext {
}
