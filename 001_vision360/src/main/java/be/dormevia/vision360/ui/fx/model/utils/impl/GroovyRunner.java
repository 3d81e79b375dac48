package be.dormevia.vision360.ui.fx.model.utils.impl;

import be.dormevia.vision360.ui.fx.model.utils.VisionGroovyScriptBase;

import com.google.common.collect.ImmutableMap;

import groovy.lang.Binding;

import java.util.Map;
import java.util.stream.Collectors;

import org.codehaus.groovy.ast.ClassNode;
import org.codehaus.groovy.ast.GenericsType;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.util.Assert;

/**
 * One compiled formula, together with the binding it runs on, the types of the variables it reads
 * and its inferred return type.
 */
public class GroovyRunner {

  private static final Logger LOGGER = LoggerFactory.getLogger(GroovyRunner.class);

  private final VisionGroovyScriptBase script;
  private final Binding groovyBinding;
  private final ClassNode returnType;
  private final ImmutableMap<String, ClassNode> variables;
  private final String debugName;
  private final String formula;

  /**
   * The binding is set again on every call because the script object may come from a cached
   * prototype shared with other runners. A negative row, as passed by eval(), leaves the script's
   * current row untouched. Synchronized on the script, so setting the binding and row and then
   * running happen as one step for every runner sharing that script.
   */
  public Object eval(int row) {
    Assert.notNull(script, () -> "Formula {" + this + "} was not compiled");
    synchronized (script) {
      script.setBinding(groovyBinding);
      if (row >= 0) {
        script.setRow(row);
      }
      logBindings();
      Object result = script.run();
      LOGGER.debug("Evaluate {{}} -> {}", this, result);
      return result;
    }
  }

  /**
   * Reads every collected variable from the binding, so the trace is built only when debug logging
   * is on.
   */
  private void logBindings() {
    if (LOGGER.isDebugEnabled()) {
      String inputTrace =
          variables
              .keySet()
              .stream()
              .map(
                  v -> {
                    @SuppressWarnings("unchecked")
                    Map<String, Object> binding = script.getBinding().getVariables();
                    return v + "=" + binding.get(v);
                  })
              .collect(Collectors.joining("\n  ", "Reading variables from bindings:\n  ", ""));
      LOGGER.debug(inputTrace);
    }
  }

  public synchronized Object eval() {
    return eval(-1);
  }

  @Override
  public String toString() {
    StringBuffer result = new StringBuffer();
    result.append(debugName).append(" = ");
    // A formula longer than 1000 characters shows only its first 999.
    if (formula != null && formula.length() > 1000) {
      result.append(formula, 0, 999);
    } else {
      result.append(formula);
    }
    if (script != null && script.getRow() != null) {
      result.append(" (in row ").append(script.getRow()).append(")");
    }
    return result.toString();
  }

  /**
   * Test if this {@link GroovyRunner} is defining a class in the <code>pkg</code> package.
   */
  public boolean isDefiningClassInPackage(String pkg) {
    // Use the package of the compiled script, not of the formula text
    return formula != null
        && getScript() != null
        && getScript().getClass().getPackageName().equals(pkg)
        && formula.contains("class ");
  }

  /**
   * Test if this {@link GroovyRunner}, compiled in the <code>pkg</code> package, is creating
   * instances.
   */
  public boolean isCreatingInstanceFromPackage(String pkg) {
    // Use the package of the compiled script, not of the formula text
    return getScript() != null
        && getScript().getClass().getPackageName().equals(pkg)
        && getFormula().contains("new ");
  }

  /**
   * Check if this groovy runner is depending on class that was declared in the package that starts
   * with <code>pkgPrefix</code>
   */
  public boolean isDependingOnPackage(String pkgPrefix) {
    // Only the variable types collected at compile time are checked, not the return type.
    return getVariables().values().stream().anyMatch(depType -> dependsOnPackage(pkgPrefix, depType));
  }

  /**
   * Recurses into generic arguments, so a type such as List<Map<String, X>> matches when the name
   * of X starts with pkg.
   */
  private static boolean dependsOnPackage(String pkg, ClassNode depType) {
    if (depType.getName().startsWith(pkg)) {
      return true;
    }
    GenericsType[] genericsTypes = depType.getGenericsTypes();
    // Non-generic types return null here, which ends the loop at once.
    for (int i = 0; genericsTypes != null && i < genericsTypes.length; i++) {
      GenericsType genericType = genericsTypes[i];
      if (dependsOnPackage(pkg, genericType.getType())) {
        return true;
      }
    }
    return false;
  }

  /**
   * Package-private; instances are made through GroovyRunnerBuilder.
   */
  GroovyRunner(
      VisionGroovyScriptBase script,
      Binding groovyBinding,
      ClassNode returnType,
      ImmutableMap<String, ClassNode> variables,
      String debugName,
      String formula) {
    super();
    this.script = script;
    this.groovyBinding = groovyBinding;
    this.returnType = returnType;
    this.variables = variables;
    this.debugName = debugName;
    this.formula = formula;
  }

  public static GroovyRunnerBuilder builder() {
    return new GroovyRunnerBuilder();
  }

  public ClassNode getReturnType() {
    return returnType;
  }

  public ImmutableMap<String, ClassNode> getVariables() {
    return variables;
  }

  public String getDebugName() {
    return debugName;
  }

  public String getFormula() {
    return formula;
  }

  VisionGroovyScriptBase getScript() {
    return script;
  }

  public static class GroovyRunnerBuilder {
    private VisionGroovyScriptBase script;
    private Binding groovyBinding;
    private ClassNode returnType;
    private ImmutableMap<String, ClassNode> variables;
    private String debugName;
    private String formula;

    GroovyRunnerBuilder() {}

    public GroovyRunnerBuilder script(VisionGroovyScriptBase script) {
      this.script = script;
      return this;
    }

    public GroovyRunnerBuilder groovyBinding(Binding groovyBinding) {
      this.groovyBinding = groovyBinding;
      return this;
    }

    public GroovyRunnerBuilder returnType(ClassNode returnType) {
      this.returnType = returnType;
      return this;
    }

    public GroovyRunnerBuilder variables(ImmutableMap<String, ClassNode> variables) {
      this.variables = variables;
      return this;
    }

    public GroovyRunnerBuilder debugName(String debugName) {
      this.debugName = debugName;
      return this;
    }

    public GroovyRunnerBuilder formula(String formula) {
      this.formula = formula;
      return this;
    }

    public GroovyRunner build() {
      return new GroovyRunner(script, groovyBinding, returnType, variables, debugName, formula);
    }

    public String toString() {
      return "GroovyRunner.GroovyRunnerBuilder(script="
          + this.script
          + ", groovyBinding="
          + this.groovyBinding
          + ", returnType="
          + this.returnType
          + ", variables="
          + this.variables
          + ", debugName="
          + this.debugName
          + ", formula="
          + this.formula
          + ")";
    }
  }
}
