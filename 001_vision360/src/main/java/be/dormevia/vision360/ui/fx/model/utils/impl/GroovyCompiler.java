/*
 * Compiles formula text into GroovyRunner objects that all share one TypedGroovyBinding tied to a
 * catalogue version, and passes reads and writes of that binding's variables and types straight
 * through to it. A caller gets a GroovyCompilation from requestCompile, which first adds a version
 * comment to the formula, then calls compile on it. The ScriptCache is asked for a prototype keyed
 * by the formula and binding, and the GroovyShell parses the formula only on a miss. While
 * parsing, the collector map, binding and return-type slot are published through static
 * ThreadLocals, so the compile-time transformation running on the same thread can read and fill
 * them.
 */
package be.dormevia.vision360.ui.fx.model.utils.impl;

import be.dormevia.vision360.ui.fx.model.utils.GroovyCompilationException;
import be.dormevia.vision360.ui.fx.model.utils.VisionGroovyScriptBase;

import com.google.common.base.Strings;
import com.google.common.collect.ImmutableMap;

import groovy.lang.GroovyShell;

import java.util.HashMap;
import java.util.Map;

import lombok.Data;

import org.apache.commons.lang3.StringUtils;
import org.codehaus.groovy.ast.ClassNode;
import org.codehaus.groovy.control.MultipleCompilationErrorsException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class GroovyCompiler {

  private static final Logger LOGGER = LoggerFactory.getLogger(GroovyCompiler.class);

  /* Thread local variables, used by the compiler during the "parsing of the formulas" */
  static final ThreadLocal<Map<String, ClassNode>> currentVariableCollector = new ThreadLocal<>();
  /**
   * Binding the type checker consults for variable types; it is set only for the duration of one
   * parse.
   */
  static final ThreadLocal<TypedGroovyBinding> currentBinding = new ThreadLocal<>();
  /**
   * Return type of the parsed script's run method, written by the AST transformation and reset to
   * null before each parse, so a script without a run method leaves it null.
   */
  static final ThreadLocal<ClassNode> currentScriptReturnType = new ThreadLocal<>();

  private final GroovyShell groovyShell;
  private final ScriptCache cache;
  private final TypedGroovyBinding typedGroovyBinding;

  @Data
  public class GroovyCompilation {
    private final String debugName;
    private final String formula;

    public GroovyRunner compile() throws GroovyCompilationException {
      LOGGER.debug("Compile in {} : {{}}", groovyShell.getClassLoader(), this);
      GroovyRunner.GroovyRunnerBuilder result =
          GroovyRunner.builder().debugName(debugName).formula(formula).groovyBinding(typedGroovyBinding);
      // A hit builds a new runner around the prototype's script, return type and variables, but
      // with this compilation's debug name, formula and binding. A miss parses the formula, and
      // the value cachePrototype returns becomes the result.
      return cache.getRunnerPrototype(formula, typedGroovyBinding)
          .map(runnerPrototype -> result
                  .script(runnerPrototype.getScript())
                  .returnType(runnerPrototype.getReturnType())
                  .variables(runnerPrototype.getVariables())
                  .build())
              .orElseGet(() -> cache.cachePrototype(parse(result)));
    }

    private GroovyRunner parse(GroovyRunner.GroovyRunnerBuilder result) {
      try {
        Map<String, ClassNode> variables = new HashMap<>();
        // Parse the formula
        currentVariableCollector.set(variables);
        currentBinding.set(typedGroovyBinding);
        currentScriptReturnType.set(null);
        // A null or empty formula is not parsed: the runner gets no script, a null return type and
        // an empty variable map, and eval on it fails its not-compiled assertion.
        if (!Strings.isNullOrEmpty(formula)) {
          // The cast holds because the shell is configured with VisionGroovyScriptBase as script
          // base class.
          result.script(((VisionGroovyScriptBase) groovyShell.parse(formula)))
              .returnType(currentScriptReturnType.get());
        }
        // The map was filled by the transformation during groovyShell.parse; copyOf takes a
        // snapshot before the collector is removed.
        return result.variables(ImmutableMap.copyOf(variables)).build();
      } catch (MultipleCompilationErrorsException mutliCompilEx) {
        // Groovy's multi-error exception is rethrown as the project's GroovyCompilationException.
        throw GroovyCompilationException.reformulate(mutliCompilEx);
      } finally {
        // Removing all three, even after a compile error, keeps a later parse on the same pooled
        // thread from seeing stale state.
        currentVariableCollector.remove();
        currentBinding.remove();
        currentScriptReturnType.remove();
      }
    }

    @Override
    public String toString() {
      StringBuffer result = new StringBuffer();
      // A 1500-character formula is shown as its first 999 characters plus the marker; up to 1000
      // characters are shown whole.
      if (formula != null && formula.length() > 1000) {
        result.append(debugName).append(" = ").append(formula, 0, 999).append(" ... (truncated)");
      } else {
        result.append(debugName).append(" = ").append(formula);
      }
      return result.toString();
    }
  }

  /**
   * Catalogue version 42 gives "vision360.catalog_42".
   */
  public static String getPackageName(long catalogueVersion) {
    return "vision360.catalog_" + catalogueVersion;
  }

  public GroovyCompiler(GroovyShell groovyShell, ScriptCache cache, long catalogVersion) {
    this.groovyShell = groovyShell;
    this.cache = cache;
    this.typedGroovyBinding = new TypedGroovyBinding(catalogVersion);
  }

  public GroovyCompilation requestCompile(String debugName, String formula) {
    return new GroovyCompilation(debugName, addPackagePrefix(formula));
  }

  /**
   * After compiling, the runner's return type is registered under varName, so later formulas that
   * read varName are type-checked against that type.
   */
  GroovyRunner compile(String varName, String formula) {
    GroovyRunner runner = requestCompile(varName, formula).compile();
    setVariableType(varName, runner.getReturnType());
    return runner;
  }

  public void setVariableType(String name, ClassNode type) {
    typedGroovyBinding.setVariableType(name, type);
  }

  public ClassNode getVariableType(String name) {
    return typedGroovyBinding.getVariableType(name);
  }

  public void removeVariableType(String name) {
    typedGroovyBinding.removeVariableType(name);
  }

  public Map getVariables() {
    return typedGroovyBinding.getVariables();
  }

  public void setVariable(String name, Object value) {
    typedGroovyBinding.setVariable(name, value);
  }

  public void setArrayValue(String name, int posZeroBased, Object value) {
    typedGroovyBinding.setArrayValue(name, posZeroBased, value);
  }

  public void removeArrayValue(String name, int row) {
    typedGroovyBinding.removeArrayValue(name, row);
  }

  public Object getVariable(String name) {
    return typedGroovyBinding.getVariable(name);
  }

  public boolean hasVariable(String name) {
    return typedGroovyBinding.hasVariable(name);
  }

  /**
   * Putting the version in the source text makes the same formula text differ between catalogue
   * versions before it reaches the cache. Null, empty and whitespace-only formulas pass unchanged;
   * whitespace is still parsed because it is not empty.
   */
  private String addPackagePrefix(String formula) {
    if (StringUtils.isNotBlank(formula)) {
      return "/*V-" + typedGroovyBinding.getCatalogueVersion() + "*/\n" + formula;
    } else {
      return formula;
    }
  }

  /**
   * Truncate formulas longer than 1000 characters, appending a truncation marker.
   */
  public static String truncateFormula(String formula) {
    // A string of exactly 1000 characters is kept whole; one of 1001 becomes 999 characters plus
    // the marker.
    return formula != null && formula.length() > 1000 ? formula.substring(0, 999) + " ... (truncated)" : formula;
  }

  public TypedGroovyBinding getTypedGroovyBinding() {
    return typedGroovyBinding;
  }
}
