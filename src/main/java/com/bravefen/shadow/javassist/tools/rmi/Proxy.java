package com.bravefen.shadow.javassist.tools.rmi;

/**
 * A proxy object.
 */
public interface Proxy {
    /**
     * Obtains the object identifier (remote reference) of this object.
     */
    public int _getObjectId();
}
