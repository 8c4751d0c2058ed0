package com.bravefen.shadow.javassist.util.proxy;

import java.lang.reflect.Method;

/**
 * An interface for invoking a method body upon invocation of an overriden/forwarded method.
 */
public interface MethodHandler {
    /**
     * Is called whenever an overriden method is invoked on a proxy instance.
     *
     * @param self       This identifies the proxy instance on which the method
     *                   is invoked.
     * @param thisMethod The overridden/forwarded method that was invoked.
     * @param proceed    This executes the body of the overridden/forwared
     *                   method.  For example, it can be implemented as
     *                   <code>proceed.invoke(self, args)</code> for a forwarding proxy.
     * @param args       An array of objects containing the values of
     *                   the arguments passed in the method invocation.
     *                   The values of primitive types are wrapped in a wrapper
     *                   object.
     */
    Object invoke(Object self, Method thisMethod, Method proceed, Object[] args)
            throws Throwable;
}
