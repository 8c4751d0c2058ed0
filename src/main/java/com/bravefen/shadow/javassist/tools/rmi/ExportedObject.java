package com.bravefen.shadow.javassist.tools.rmi;

import java.lang.reflect.Method;

/**
 * Exported object.
 */
class ExportedObject {
    /**
     * The method array of the exported object.
     */
    public Method[] methods;

    /**
     * The object identifier (remote reference).
     */
    public int identifier;

    /**
     * The exported object.
     */
    public Object object;
}
