package com.bravefen.shadow.javassist.util.proxy;

import java.lang.reflect.Method;

/**
 * An interface for deciding whether or not to override or to forward a
 * method that is inherited from the super class.
 */
public interface MethodFilter {
    /**
     * Returns true if the method represented by the given Method object
     * is overrided or forwared to an enhanced object by a proxy class
     * and its handler.
     * <p>
     * <p>If this method returns true, the <code>invoke()</code> of the
     * handler is called for the method represented by <code>method</code>.
     * If false, the method will be executed as usual.
     */
    boolean isHandled(Method method);
}
