package bravefen.agent;

import com.bravefen.shadow.javassist.CannotCompileException;
import com.bravefen.shadow.javassist.ClassPool;
import com.bravefen.shadow.javassist.CtBehavior;
import com.bravefen.shadow.javassist.CtClass;
import com.bravefen.shadow.javassist.CtConstructor;
import com.bravefen.shadow.javassist.Modifier;
import com.bravefen.shadow.javassist.NotFoundException;
import com.bravefen.shadow.javassist.bytecode.BadBytecode;
import com.bravefen.shadow.javassist.bytecode.ClassFile;
import com.bravefen.shadow.javassist.bytecode.MethodInfo;
import com.bravefen.shadow.javassist.bytecode.SignatureAttribute;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.instrument.ClassFileTransformer;
import java.security.ProtectionDomain;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

/**
 * Rewrites classes in two ways. Classes named in disableTracingMethods get disable/enable calls
 * around the listed methods. Classes under a root class get enter/exit calls around the listed
 * methods.
 */
public class CryptoTransformer implements ClassFileTransformer {

  protected ClassHierarchy classHierarchy;
  protected Map<String, List<String>> rootClassNames;
  protected Map<String, Set<String>> disableTracingMethods;
  protected List<String> privateExceptions;

  /**
   * For every interface I from which we extract methods, we will go recursively through the list of
   * its subtypes (subclasses) as soon as we reach a concrete class, we will instrument it.
   *
   * @param rootClassNames list of the abstract classes from which we should instrument methods.
   */
  public CryptoTransformer(
      Map<String, List<String>> rootClassNames,
      Map<String, Set<String>> disableTracingMethods,
      List<String> privateExceptions) {
    // Maps each root class name to the method names to instrument. The keys also seed the
    // hierarchy lookup.
    this.rootClassNames = rootClassNames;
    this.disableTracingMethods = disableTracingMethods;

    // the classes from which all methods will be instrumented.
    classHierarchy = new ClassHierarchy(rootClassNames.keySet());

    this.privateExceptions = privateExceptions;
  }

  /**
   * Transform the class definitions while it is being imported into a JVM
   *
   * @param loader the defining loader of the class to be transformed, or null if it is loaded by
   *     the bootstrap loader //unused
   * @param className the name of the class in the class file format //unused
   * @param classBeingRedefined the Class object if the class is being redefined
   * @param protectionDomain the protection domain of the class being defined
   * @param classfileBuffer input buffer containing the class
   * @return null if the class is not transformed, otherwise the transformed bytecode
   */
  @Override
  public byte[] transform(
      ClassLoader loader,
      String className,
      Class<?> classBeingRedefined,
      ProtectionDomain protectionDomain,
      byte[] classfileBuffer) {
    // Returning null tells the JVM to keep the class bytes unchanged.
    try {
      ClassFile classFile = parseClassFile(classfileBuffer);

      // A disabling class gets only the disable/enable rewrite, even if it also has a root class.
      Set<String> disablingMethods = getDisablingMethods(classFile.getName());
      if (disablingMethods != null) {
        // Explicitly disable tracing in certain methods.
        ClassPool pool = ClassPool.getDefault();
        // false: a class rewritten before (and so frozen in the pool) is made anew on
        // retransformation instead of throwing.
        CtClass clazz = pool.makeClass(classFile, false);
        return transformDisableClass(clazz, disablingMethods);
      }

      // A null root class means the class is left unchanged.
      CtClass rootClass = classHierarchy.getRootClass(classFile);
      if (rootClass == null) {
        return null;
      }

      ClassPool pool = ClassPool.getDefault();
      CtClass clazz = pool.makeClass(classFile, false);
      return transformCryptoClass(clazz, rootClass);

    } catch (Exception exc) {
      // Any failure stops the JVM with status 1 rather than letting the class load uninstrumented.
      // The return only satisfies the compiler.
      exc.printStackTrace();
      System.exit(1);
      return null;
    }
  }

  private ClassFile parseClassFile(byte[] classfileBuffer) throws IOException {
    InputStream inputStream = new ByteArrayInputStream(classfileBuffer);
    DataInputStream dataInputStream = new DataInputStream(inputStream);
    return new ClassFile(dataInputStream);
  }

  /**
   * Find the instrumentable class behavior, if it exists
   *
   * @param clazz the class to look into
   * @param behaviour a class behaviour that was actually called
   * @return the method from the actual class, or null if not instrumentable
   */
  public static CtBehavior findBehavior(
      CtClass clazz, CtBehavior behaviour, List<String> privateExceptions) {
    String name = behaviour.getMethodInfo().getName();
    // Class initializers are never instrumented.
    if (name.equals("<clinit>")) {
      // skip class initializers
      return null;
    }

    // In Java, method overloading is resolved at compile time. Therefore we can get the real method
    // by its signature.
    String type = behaviour.getSignature(); // this defines the method fully
    CtBehavior rootBehavior;
    try {
      // Constructors are matched by descriptor alone. Methods are matched by name and descriptor.
      // No match means the behavior is not instrumented.
      if (name.equals("<init>")) {
        rootBehavior = clazz.getConstructor(type);
      } else {
        rootBehavior = clazz.getMethod(name, type);
      }
    } catch (NotFoundException exc) {
      return null;
    }

    // skip methods that are not public
    if (!Modifier.isPublic(rootBehavior.getModifiers())
        && !privateExceptions.contains(name)) {
      return null;
    }

    return rootBehavior;
  }

  public byte[] transformCryptoClass(CtClass clazz, CtClass rootClass) throws Exception {
    // Each behavior declared in the actual class is checked against the root class. Its body gets
    // the inserted code, but names and types come from the root declaration.
    for (CtBehavior b : clazz.getDeclaredBehaviors()) {
      // note getMethod visits superclasses and returns the first match
      CtBehavior rootClassBehavior = findBehavior(rootClass, b, privateExceptions);
      if (rootClassBehavior != null && mustInstrumentCryptoMethod(rootClassBehavior, rootClass)) {
        instrumentCryptoBehavior(b, rootClassBehavior);
      }
    }
    // New bytecode is returned even when no behavior matched.
    return clazz.toBytecode();
  }

  /**
   * @param classBehavior method that will be instrumented (from the actual class)
   * @param clazz root class (as obtained by {@link #transform(ClassLoader, String, Class,
   *     ProtectionDomain, byte[])}
   * @return true iff {@link CtBehavior b} should be instrumented. This method will return false if
   *     classBehavior is an abstract method.
   */
  public boolean mustInstrumentCryptoMethod(CtBehavior classBehavior, CtClass clazz) {
    // rootClass must be a key of rootClassNames, otherwise methods is null. Any overload with a
    // listed name qualifies.
    List<String> methods = rootClassNames.get(clazz.getName());
    String method = classBehavior.getMethodInfo2().getName();
    // TODO for better results by also considering the arity, in the absence of overloading this
    // might not be necessary
    return methods.contains(method) && !isAbstract(classBehavior);
  }

  /** Insert before/after code to the class behaviors. */
  private void instrumentCryptoBehavior(CtBehavior behavior, CtBehavior rootClassBehavior)
      throws CannotCompileException, NotFoundException, BadBytecode {
    BehaviorInfo info = getBehaviorInfo(behavior, rootClassBehavior);
    String before = sourceInsertedBefore(info);
    String catchBlock = sourceInsertedAsCatch();
    String after = sourceInsertedAfter(info);
    instrumentBehavior(behavior, before, catchBlock, after);
  }

  /** @return the list of names for the argument of a behavior */
  private static List<String> getArgumentNames(List<String> parameterTypes, boolean isStatic) {
    // Names are positions. An instance method with two parameters gives "0", "1", "2", where "0"
    // is the receiver. A static one gives "0", "1".
    int len = behaviorArity(parameterTypes, isStatic);
    String[] names = new String[len];
    for (int i = 0; i < len; i++) {
      names[i] = String.valueOf(i);
    }
    return Arrays.asList(names);
  }

  /** @return true iff behavior is static. */
  private static boolean isStatic(CtBehavior behavior) {
    return Modifier.isStatic(behavior.getModifiers());
  }

  /** @return the arity of a behavior */
  private static int behaviorArity(List<String> parameterTypes, boolean isStatic) {
    // The receiver counts toward arity: an instance method with two parameters has arity 3.
    int count = parameterTypes.size();
    if (isStatic) {
      return count;
    }
    return count + 1;
  }

  /** @return The source code for a call to the bravefen.agent runtime. */
  private static String sourceInvokeRuntimeMethod(String methodCall) {
    // The class name is fully qualified because the source is compiled inside the client class,
    // which has no import for it.
    return "bravefen.agent.CryptoAgentRuntime.getInstance()." + methodCall + ";";
  }

  /** @return The source code for a catch block. */
  private String sourceInsertedAsCatch() {
    StringBuilder code = new StringBuilder();
    // $e is the caught throwable. Rethrowing it after recording keeps the client's exception
    // behavior.
    code.append(sourceInvokeRuntimeMethod("exitBehavior($e)"));
    code.append("throw($e);");
    return code.toString();
  }

  /** @return the source code for a call that is inserted before a method. */
  private static String sourceInsertedBefore(BehaviorInfo info) {
    List<String> allArguments = new ArrayList<>();
    // Order must match the runtime's enterBehavior parameters: the five strings first, then the
    // arguments.
    allArguments.add(quote(info.getAnalyzerId()));

    allArguments.add(quote(info.getClassName()));
    allArguments.add(quote(info.getName()));
    allArguments.add(quote(info.getDescriptor()));

    // An instance method (byte[], int) gives "0:1:2" here and then $0, $1, Integer.valueOf($2).
    allArguments.add(quote(joinStrings(":", getArgumentNames(info.getParameterTypes(), info.isStatic()))));
    allArguments.addAll(argumentList(info.getParameterTypes(), info.isStatic()));
    String methodCall = String.format("enterBehavior(%s)", joinStrings(",", allArguments));
    return sourceInvokeRuntimeMethod(methodCall);
  }

  /**
   * @param behavior behavior from the real class for which we have a call
   * @param rootBehavior behavior called from the abstract class
   * @return selected data from {@code method}
   */
  static BehaviorInfo getBehaviorInfo(CtBehavior behavior, CtBehavior rootBehavior)
      throws BadBytecode {
    MethodInfo info = rootBehavior.getMethodInfo2();

    // A descriptor such as "([BI)V" gives parameter types "byte[]" and "int" and return type
    // "void".
    String signature = rootBehavior.getSignature();
    SignatureAttribute.MethodSignature signatureAttribute =
        SignatureAttribute.toMethodSignature(signature);
    List<String> parameterTypes =
        Arrays.stream(signatureAttribute.getParameterTypes())
            .map(Objects::toString)
            .collect(Collectors.toList());
    String returnType = signatureAttribute.getReturnType().toString();

    return new BehaviorInfo(
        info.getName(),
        behavior.getDeclaringClass().getName(),
        rootBehavior.getDeclaringClass().getName(),
        signature,
        parameterTypes,
        returnType,
        isStatic(rootBehavior));
  }

  /** @return the source code for a call to be inserted after a method. */
  private static String sourceInsertedAfter(BehaviorInfo info) {
    String methodCall;
    // Constructors have no result to report, so null is passed.
    if (info.isConstructor()) {
      methodCall = "exitBehavior(null)";
    } else {
      String boxedReturnValue = boxExpression(info.getReturnType(), "$_");
      methodCall = String.format("exitBehavior(%s)", boxedReturnValue);
    }
    return sourceInvokeRuntimeMethod(methodCall);
  }

  /**
   * @param type the name of the original type of variable
   * @param expression a Java expression
   * @return the expression boxed, if needed
   */
  public static String boxExpression(String type, String expression) {
    // For example, ("int", "$1") gives "Integer.valueOf($1)". Every primitive type is boxed; any
    // other type name returns the expression as given.
    switch (type) {
      case "int":
        return "Integer.valueOf(" + expression + ")";
      case "boolean":
        return "Boolean.valueOf(" + expression + ")";
      case "byte":
        return "Byte.valueOf(" + expression + ")";
      case "long":
        return "Long.valueOf(" + expression + ")";
      case "double":
        return "Double.valueOf(" + expression + ")";
      case "float":
        return "Float.valueOf(" + expression + ")";
      case "short":
        return "Short.valueOf(" + expression + ")";
      case "char":
        return "Character.valueOf(" + expression + ")";
      default:
        return expression;
    }
  }

  /**
   * @param parameterTypes list of types
   * @return an java expression containing the method arguments (minus the receiver if isStatic)
   */
  public static List<String> argumentList(List<String> parameterTypes, boolean staticMethod) {

    List<String> arguments = new ArrayList<>();
    if (!staticMethod) {
      // method is not static so $0 is the receiver not an argument
      arguments.add("$0");
    }
    // Parameters start at $1 whether or not the method is static.
    int parameterIndex = 1;
    for (String type : parameterTypes) {
      String argument = String.format("$%d", parameterIndex);
      arguments.add(boxExpression(type, argument));
      parameterIndex++;
    }
    return arguments;
  }

  /** @return a quoted version of the string */
  public static String quote(String string) {
    // The string is inserted unescaped, so it must not contain a double quote or a backslash.
    return String.format("\"%s\"", string);
  }

  /** @return a string obtained by the handy p.join() method in python */
  public static String joinStrings(String separator, Iterable<String> strings) {
    // An empty input gives "". ["a", "b"] gives "a:b". Leading empty strings get no separator,
    // because the check is on the builder's length.
    StringBuilder sb = new StringBuilder();
    for (String s : strings) {
      if (sb.length() != 0) {
        sb.append(separator);
      }
      sb.append(s);
    }
    return sb.toString();
  }

  private Set<String> getDisablingMethods(String className) {
    // A null map means no class disables tracing.
    if (disableTracingMethods == null) {
      return null;
    }
    return disableTracingMethods.get(className);
  }

  public byte[] transformDisableClass(CtClass clazz, Set<String> disablingMethods)
      throws Exception {
    for (CtBehavior behavior : clazz.getDeclaredBehaviors()) {
      String name = behavior.getMethodInfo2().getName();
      // Matched by name only, so every overload is wrapped. Abstract methods have no body to wrap.
      if (disablingMethods.contains(name) && !isAbstract(behavior)) {
        instrumentDisableBehavior(behavior);
      }
    }
    return clazz.toBytecode();
  }

  private void instrumentDisableBehavior(CtBehavior behavior)
      throws CannotCompileException, NotFoundException {
    String before = sourceForDisable();
    // Re-enabling before rethrowing keeps an exception from leaving the thread with tracing
    // disabled.
    String catchBlock = sourceForEnableAndThrow();
    String after = sourceForEnable();
    instrumentBehavior(behavior, before, catchBlock, after);
  }

  private void instrumentBehavior(
      CtBehavior behavior, String before, String catchBlock, String after)
      throws CannotCompileException, NotFoundException {
    // Add try-catch for exceptions
    CtClass throwableType =
        behavior.getDeclaringClass().getClassPool().get("java.lang.Throwable");

    // The catch covers every Throwable. insertAfter without its finally option runs only on normal
    // return, so exceptional exits go through this catch block.
    behavior.addCatch(catchBlock, throwableType, "$e");

    if (behavior instanceof CtConstructor) {
      // The statement to insert this(); only appears in the instructions of
      // a constructor (another constructor). We must put the call at the
      // beginning of the constructor body, not at the very beginning of the
      // method.
      CtConstructor constructor = (CtConstructor) behavior;
      // The inserted call passes $0, which cannot be used before the super() or this() call
      // completes.
      constructor.insertBeforeBody(before);
    } else {
      behavior.insertBefore(before);
    }
    // insert the exit code at the end
    behavior.insertAfter(after);
  }

  private String sourceForEnableAndThrow() {
    StringBuilder code = new StringBuilder();
    code.append(sourceForEnable());
    code.append("throw($e);");
    return code.toString();
  }

  private String sourceForEnable() {
    return sourceInvokeRuntimeMethod("enableTracing()");
  }

  private String sourceForDisable() {
    return sourceInvokeRuntimeMethod("disableTracing()");
  }

  private boolean isAbstract(CtBehavior behavior) {
    return Modifier.isAbstract(behavior.getModifiers());
  }
}
