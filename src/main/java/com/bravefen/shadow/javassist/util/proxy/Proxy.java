package com.bravefen.shadow.javassist.util.proxy;

/**
 * A tag interface implemented by proxy classes.
 * <p>
 * <p>The getHandler() and setHandler() methods are provided as well
 * as <code>ProxyObject</code>.  The difference between this interface
 * and <code>ProxyObject</code> is the visibility of getHandler().
 * <p>
 * <p>
 * <pre>
 * public interface ProxyObject {
 *     public MethodHandler getHandler();
 *     public void setHandler(MethodHandler);
 * }
 * </pre>
 */
public interface Proxy {
    /**
     * Sets the method handler of this proxy.
     */
    void setHandler(MethodHandler mi);
}
