package com.bravefen.shadow.javassist.util;

/**
 * Its only method has an empty body, so calling doSwap changes nothing.
 */
class Trigger {
    // Intentionally does nothing
    void doSwap() {
    }
}
