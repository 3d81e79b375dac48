package be.dormevia.vision360.ui.fx.model.utils.impl;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;

import org.codehaus.groovy.ast.ClassNode;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Singleton class to cache Groovy Qualification rules run prototypes.
 * <p>
 * The cache is stored by:
 * <ul>
 *     <li>a formula</li>
 *     <li>a qualification with the same dependencies types.</li>
 * </ul>
 * This gives the assurance that the cached portoype script will remain valid within its execution.
 * </p>
 * <p>
 * This cache is invalid when a catalogue is saved and it should be purged from all prototypes
 * that can be impacted in the dependency hierarchy by this catalogue.
 * </p>
 */
class ScriptCache {

    private static final Logger LOGGER = LoggerFactory.getLogger(ScriptCache.class);

    final static ScriptCache SCRIPT_CACHE = new ScriptCache();

    /**
     * Keyed by formula only, so caching another runner for the same formula replaces the previous
     * one. Being a HashMap, it is only accessed from synchronized methods.
     */
    private final Map<String, GroovyRunner> cachedPrototypes;

    private ScriptCache() {
        this.cachedPrototypes = new HashMap<>();
    }

    public synchronized Optional<GroovyRunner> getRunnerPrototype(String formula, TypedGroovyBinding typedBinding) {
        Optional<GroovyRunner> result = Optional.ofNullable(cachedPrototypes.get(formula));
        LOGGER.debug("Cache map contains the formula : {}", result.isPresent());
        // An entry whose variable types differ from the binding is returned as empty but stays in
        // the map.
        result = result.filter(runner -> hasSameDependencyTypes(runner, typedBinding));

        if (result.isPresent())
            LOGGER.debug("Reuse formula from cache {} : {}", this, GroovyCompiler.truncateFormula(formula));
        else
            LOGGER.debug("Formula not found in the cache {}", this);
        return result;
    }

    /**
     * @param typedBinding binding used to check that the variables have the same class types.
     */
    private boolean hasSameDependencyTypes(GroovyRunner runner, TypedGroovyBinding typedBinding) {
        // A runner with no variables always matches. A variable missing from the binding makes
        // getVariableType throw MissingPropertyException instead of yielding false.
        return runner
                .getVariables()
                .entrySet()
                .stream()
                .allMatch(d -> sameType(d.getValue(), typedBinding.getVariableType(d.getKey())));
    }

    private boolean sameType(ClassNode t1, ClassNode t2) {
        return Objects.equals(t1, t2);
    }

    public synchronized GroovyRunner cachePrototype(GroovyRunner runner) {
        LOGGER.debug("Cache {} runner for further use in {}", runner.getDebugName(), this);
        cachedPrototypes.put(runner.getFormula(), runner);
        return runner;
    }

    public synchronized void clearCache(long catalogVersion) {
        LOGGER.info("Clear catalogue {} in script cache {}", catalogVersion, this);
        String pkg = GroovyCompiler.getPackageName(catalogVersion);
        String pkgPrefix = pkg + ".";
        // Removal goes through the iterator so entries can be dropped while the map is walked.
        Iterator<Map.Entry<String, GroovyRunner>> it = cachedPrototypes.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<String, GroovyRunner> next = it.next();
            GroovyRunner runner = next.getValue();
            // Any one of the three checks is enough to evict the runner. The plain package and the
            // dotted prefix go to different checks.
            if (runner.isDefiningClassInPackage(pkg) || runner.isCreatingInstanceFromPackage(pkg) ||
                    runner.isDependingOnPackage(pkgPrefix)) {
                it.remove();
            }
        }
    }

    /**
     * Never returns a cached runner and never stores one, so clearCache always finds an empty map
     * here.
     */
    class NoCaching extends ScriptCache {

        @Override
        public Optional<GroovyRunner> getRunnerPrototype(String formula, TypedGroovyBinding typedBinding) {
            return Optional.empty();
        }

        @Override
        public GroovyRunner cachePrototype(GroovyRunner runner) {
            return runner;
        }
    }

}
