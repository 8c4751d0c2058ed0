/*
 * Checks how ClassHierarchy finds the tracked root class of a javassist ClassFile when
 * MessageDigest is the only tracked root. Two nested test classes give a chain of depth one and
 * two below the root. Each test builds a fresh hierarchy, so results learned during one test's
 * walk never leak into another.
 */
package bravefen.agent;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.bravefen.shadow.javassist.ClassPool;
import com.bravefen.shadow.javassist.bytecode.ClassFile;

import java.security.MessageDigest;
import java.util.Set;

import org.junit.jupiter.api.Test;

class ClassHierarchyTest {

    /**
     * Abstract so that MessageDigest's engine methods need no bodies; the algorithm name passed to
     * super is never used.
     */
    abstract static class Digest extends MessageDigest {
        Digest() {
            super("test");
        }
    }

    abstract static class NestedDigest extends Digest {
    }

    /**
     * Loads the class from javassist's default pool by name, which finds it on the test classpath,
     * and hands back its class file.
     */
    private static ClassFile classFile(Class<?> clazz) throws Exception {
        return ClassPool.getDefault().get(clazz.getName()).getClassFile();
    }

    @Test
    void aNestedClassWalksItsSuperclassesToTheRoot() throws Exception {
        ClassHierarchy hierarchy = new ClassHierarchy(Set.of("java.security.MessageDigest"));
        assertEquals("java.security.MessageDigest", hierarchy.getRootClass(classFile(NestedDigest.class)).getName());
        // The root met on the walk is now known, so its direct subclass finds it too.
        assertEquals("java.security.MessageDigest", hierarchy.getRootClass(classFile(Digest.class)).getName());
    }

    @Test
    void aNestedClassFindsItsDirectSuperclassAsTheRootBeforeTheRootIsSeen() throws Exception {
        ClassHierarchy hierarchy = new ClassHierarchy(Set.of("java.security.MessageDigest"));
        // On a fresh hierarchy the direct superclass already matches the tracked root, so no
        // earlier walk is needed.
        assertEquals("java.security.MessageDigest", hierarchy.getRootClass(classFile(Digest.class)).getName());
    }

    @Test
    void aClassOutsideEveryTrackedHierarchyHasNoRoot() throws Exception {
        ClassHierarchy hierarchy = new ClassHierarchy(Set.of("java.security.MessageDigest"));
        // Neither this test class, whose superclass is Object, nor Thread.State, an enum extending
        // Enum, reaches MessageDigest, so both yield null.
        assertNull(hierarchy.getRootClass(classFile(ClassHierarchyTest.class)));
        assertNull(hierarchy.getRootClass(classFile(Thread.State.class)));
    }
}
