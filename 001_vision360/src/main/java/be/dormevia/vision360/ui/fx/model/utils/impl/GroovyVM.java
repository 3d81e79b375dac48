/*
 * Creates GroovyCompilers that share a GroovyShell whose configuration adds the variable-listing
 * AST transformation and a package customizer, and sets the script base class. cachingVM lazily
 * builds one shared instance backed by the shared ScriptCache. noCachingVM builds a fresh shell
 * and binding on each call, on the shared shell's class loader, with a non-caching view of the
 * same cache.
 */
package be.dormevia.vision360.ui.fx.model.utils.impl;

import be.dormevia.vision360.ui.fx.model.utils.VisionGroovyScriptBase;

import groovy.lang.Binding;
import groovy.lang.GroovyShell;

import org.codehaus.groovy.control.CompilerConfiguration;
import org.codehaus.groovy.control.customizers.ASTTransformationCustomizer;
import org.codehaus.groovy.control.customizers.CompilationCustomizer;

public class GroovyVM {

    static final String BASE_GROOVY_CLASS = VisionGroovyScriptBase.class.getName();
    private static final CompilerConfiguration COMPILER_CONFIG = compilerConfig();
    private static GroovyVM CACHING_VM;

    /**
     * Synchronized so concurrent first calls create only one instance.
     */
    public synchronized static GroovyVM cachingVM() {
        if (CACHING_VM == null) {
            CACHING_VM = new GroovyVM(ScriptCache.SCRIPT_CACHE, new GroovyShell(COMPILER_CONFIG));
        }
        return CACHING_VM;
    }

    /**
     * Build a groovy VM whose caching is disabled.
     */
    public static GroovyVM noCachingVM() {
        // Calling cachingVM here creates the shared VM if needed; reusing its shell's class loader
        // as parent lets the new shell resolve classes that loader knows.
        final GroovyShell parent = cachingVM().groovyShell;
        return new GroovyVM(
                ScriptCache.SCRIPT_CACHE.new NoCaching(),
                new GroovyShell(parent.getClassLoader(), new Binding(), COMPILER_CONFIG)
        );
    }

    private final GroovyShell groovyShell;


    private final ScriptCache scriptCache;

    private GroovyVM(ScriptCache scriptCache, GroovyShell groovyShell) {
        this.scriptCache = scriptCache;
        this.groovyShell = groovyShell;
    }


    public GroovyCompiler createCompiler(long catalogVersion) {
        return new GroovyCompiler(groovyShell, scriptCache, catalogVersion);
    }

    public void clearCache(long catalogVersion) {
        scriptCache.clearCache(catalogVersion);
    }


    private static CompilerConfiguration compilerConfig() {
        CompilerConfiguration configuration = new CompilerConfiguration();
        // The annotation names ListingVarASTTransfo, which collects referenced variables, records
        // the run return type and applies the null-safe rewrite.
        configuration.addCompilationCustomizers(new CompilationCustomizer[]{new ASTTransformationCustomizer(ListingVarASTTransfoAnnotation.class)});
        configuration.addCompilationCustomizers(new CompilationCustomizer[]{new PackageCustomizer()});
        configuration.setScriptBaseClass(BASE_GROOVY_CLASS);
        return configuration;
    }
}
