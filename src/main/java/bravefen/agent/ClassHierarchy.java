package bravefen.agent;

import com.bravefen.shadow.javassist.ClassPool;
import com.bravefen.shadow.javassist.CtClass;
import com.bravefen.shadow.javassist.NotFoundException;
import com.bravefen.shadow.javassist.bytecode.ClassFile;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/**
 * Maps classes to the root class of the tracked hierarchy they belong to.
 */
public class ClassHierarchy {
    protected ClassPool pool;
    protected Set<String> rootClassNames;
    protected Map<String, CtClass> classMap;

    /**
     * Constructor - required parameter is the set of root class names that
     * this hierarchy tracks.
     */
    public ClassHierarchy(Set<String> rootClassNames) {
        this.classMap = new HashMap<>();
        // Object maps to null, so it counts as seen but as belonging to no tracked hierarchy. This
        // also ends the superclass walk in findAncestor.
        classMap.put("java.lang.Object", null);

        this.pool = ClassPool.getDefault();
        this.rootClassNames = rootClassNames;
    }

    /**
     * Return the most derived defined ancestor of the given Java class.
     */
    public synchronized CtClass getRootClass(ClassFile classFile) {
        String name = classFile.getName();

        // Every result is cached, including null for untracked classes, so each name is resolved
        // once. The method is synchronized because classMap is a plain HashMap.
        if (!classMap.containsKey(name)) {
            // Work out the class
            CtClass clazz;
            if (rootClassNames.contains(name)) {
                // The class itself is a root class: use it
                try {
                    clazz = pool.get(name);
                } catch (NotFoundException nfe) {
                    // Falls back to building the class from the bytes being transformed when the
                    // pool cannot locate it.
                    clazz = pool.makeClass(classFile);
                }
            } else {
                // Find out the root class, save and return the mapping:
                clazz = findAncestor(classFile);
            }
            classMap.put(name, clazz);
        }

        return classMap.get(name);
    }

    /**
     * Whether the given class is a nested class.
     */
    private static boolean isNestedClass(ClassFile classFile) {
        // A nested class has a symbolic name that includes a $.
        return classFile.getName().contains("$");
    }

    /**
     * Collect the name, superclass and interfaces of the given class.
     */
    private Collection<String> superclassesOf(ClassFile classFile) {
        Collection<String> superclasses = new ArrayList<>();

        // The class itself and its superclass:
        superclasses.add(classFile.getName());
        superclasses.add(classFile.getSuperclass());

        superclasses.addAll(Arrays.asList(classFile.getInterfaces()));

        return superclasses;
    }

    /**
     * Attempt to get the ancestor root class when the given class is not itself a root.
     */
    private CtClass findAncestor(ClassFile classFile) {
        boolean alreadySeen = false;
        // Only the class itself, its direct superclass and its direct interfaces are checked, in
        // that order. The first non-null cached root wins.
        for (String superclassName : superclassesOf(classFile)) {
            if (classMap.containsKey(superclassName)) {
                alreadySeen = true;
                CtClass result = classMap.get(superclassName);
                if (result != null) {
                    // Success! Any valid match immediately is returned
                    return result;
                }
            }
        }

        // The class pool is walked only for nested classes whose direct names were never cached.
        // Any other miss returns null, and the caller caches that null.
        if (!alreadySeen && isNestedClass(classFile)) {
            // No previously seen ancestors and the class is nested: walk up
            // the superclass chain until a known type is found.

            String name = classFile.getSuperclass();
            CtClass clazz;
            try {
                clazz = pool.get(name);
            } catch (NotFoundException nfe) {
                return null;
            }

            // Ends at the first cached name, and Object is always cached, so only a failed lookup
            // stops it early. Root classes met along the way, the direct superclass included, are
            // cached; other intermediate classes are not.
            if (rootClassNames.contains(name)) {
                classMap.put(name, clazz);
            }
            while (!classMap.containsKey(name)) {
                try {
                    clazz = clazz.getSuperclass();
                } catch (NotFoundException e) {
                    return null;
                }
                name = clazz.getName();

                if (rootClassNames.contains(name)) {
                    classMap.put(name, clazz);
                }
            }
            // Null when the walk stops at Object or at another class already cached as untracked.
            return classMap.get(name);
        }

        return null;
    }
}
