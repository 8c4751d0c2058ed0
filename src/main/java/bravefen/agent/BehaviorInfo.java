package bravefen.agent;

import java.util.List;

/**
 * Information about a behavior (constructor or method).
 */
public class BehaviorInfo {
    // The short method name
    private final String name;
    // The name of the class
    private final String className;
    // The full name of the class that declares a root method
    private final String rootClassName;
    // The descriptor of the behavior
    private final String descriptor;
    // The parameter types
    private final List<String> parameterTypes;
    // The return type
    private final String returnType;
    // Whether the behavior is static
    private final boolean isStatic;

    /**
     * Every argument is stored as given and never null-checked, yet equals, hashCode and toString
     * dereference each one, so all must be non-null.
     */
    public BehaviorInfo(String name, String className, String rootClassName, String descriptor, List<String> parameterTypes, String returnType, boolean isStatic) {
        this.name = name;
        this.className = className;
        this.rootClassName = rootClassName;
        this.descriptor = descriptor;
        this.parameterTypes = parameterTypes;
        this.returnType = returnType;
        this.isStatic = isStatic;
    }

    /**
     * @return The short method name.
     */
    public String getName() {
        return name;
    }

    /**
     * @return The name of the class to which the behavior belongs.
     */
    public String getClassName() {
        return className;
    }

    /**
     * @return The full name of the class that declares a root method.
     */
    public String getRootClassName() {
        return rootClassName;
    }

    /**
     * @return The method descriptor.
     */
    public String getDescriptor() {
        return descriptor;
    }

    /**
     * @return The parameter types.
     */
    public List<String> getParameterTypes() {
        return parameterTypes;
    }

    /**
     * @return The return type.
     */
    public String getReturnType() {
        return returnType;
    }

    /**
     * @return Whether the behavior is static.
     */
    public boolean isStatic() {
        return isStatic;
    }

    /**
     * @return Whether the behavior is a constructor.
     */
    public boolean isConstructor() {
        // Constructors are recognized only by the JVM's special name "<init>".
        return this.name.equals("<init>");
    }

    /**
     * Generate a unique ID for the behavior. A fully-represented behavior is uniquely identified by the concatenation of rootClassName, name, and descriptor.
     *
     * @return The behavior's ID.
     */
    public String getAnalyzerId() {
        // For example, root "javax.crypto.Cipher", name "init" and descriptor
        // "(ILjava/security/Key;)V" give "javax.crypto.Cipher.init(ILjava/security/Key;)V".
        // className is left out, so the same method seen through different subclasses of one root
        // shares an ID.
        return this.rootClassName + "." + this.name + this.descriptor;
    }

    /**
     * Compares all seven fields, which is stricter than getAnalyzerId. Two behaviors can share an
     * ID and still be unequal.
     */
    @Override
    public boolean equals(Object o) {
        if (!(o instanceof BehaviorInfo)) return false;
        BehaviorInfo other = (BehaviorInfo) o;
        return (
                name.equals(other.name) &&
                        className.equals(other.className) &&
                        rootClassName.equals(other.rootClassName) &&
                        descriptor.equals(other.descriptor) &&
                        parameterTypes.equals(other.parameterTypes) &&
                        returnType.equals(other.returnType) &&
                        isStatic == other.isStatic
        );
    }

    @Override
    public int hashCode() {
        // Mixes the same seven fields that equals compares, so equal objects always hash alike.
        int hash = 5;
        hash = 11 * hash + this.name.hashCode();
        hash = 11 * hash + this.className.hashCode();
        hash = 11 * hash + this.rootClassName.hashCode();
        hash = 11 * hash + this.descriptor.hashCode();
        hash = 11 * hash + this.parameterTypes.hashCode();
        hash = 11 * hash + this.returnType.hashCode();
        hash = 11 * hash + Boolean.valueOf(this.isStatic).hashCode();
        return hash;
    }

    @Override
    public String toString() {
        // The parameter types are comma-joined inside brackets.
        return String.format("%s(%s, %s, %s, %s, [%s], %s, %s", this.getClass().getName(), this.name, this.className, this.rootClassName, this.descriptor, String.join(",", this.parameterTypes), this.returnType, this.isStatic);
    }
}
