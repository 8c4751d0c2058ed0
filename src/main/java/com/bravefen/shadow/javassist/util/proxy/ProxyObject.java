package com.bravefen.shadow.javassist.util.proxy;

/**
 * A proxy interface (tag interface) implemented by proxy classes.
 * <p>
 * <p>The getHandler() and setHandler() methods are provided as well
 * as <code>Proxy</code>.  The difference between this interface
 * and <code>Proxy</code> is the visibility of getHandler().
 * <p>
 * <p>
 * <pre>
 * public interface Proxy {
 *     public void setHandler(MethodHandler);
 * }
 * </pre>
 */
public interface ProxyObject extends Proxy {
    /**
     * Sets the method handler of this proxy.
     */
    @Override
    public void setHandler(MethodHandler mi);

    /**
     * Gets the method handler of this proxy.
     */
    public MethodHandler getHandler();
}
