package be.dormevia.vision360.ui.fx.model.utils.impl;

import be.dormevia.vision360.ui.fx.model.groovy.CasTypeReferencial;
import be.dormevia.vision360.ui.fx.model.groovy.chart.Courbe;

import org.codehaus.groovy.ast.ClassNode;
import org.codehaus.groovy.ast.ModuleNode;
import org.codehaus.groovy.classgen.GeneratorContext;
import org.codehaus.groovy.control.SourceUnit;
import org.codehaus.groovy.control.customizers.ImportCustomizer;

/**
 * It is a customizer to change the package of the generated groovy classes on each call. It use the {@link TypedGroovyBinding} to define
 * the current package in {@link GroovyCompiler#currentBinding}.
 */
public class PackageCustomizer extends ImportCustomizer {

    public PackageCustomizer() {
        // These star imports let scripts use the domain, chart and java.time types without
        // declaring imports.
        addStarImports(CasTypeReferencial.class.getPackageName());
        addStarImports(Courbe.class.getPackageName());
        addStarImports("java.time.temporal", "java.time");
    }

    @Override
    public void call(SourceUnit source, GeneratorContext context, ClassNode classNode) {
        super.call(source, context, classNode);
        // The package is derived from the catalogue version of the current binding, so each
        // version compiles into its own package.
        TypedGroovyBinding studyTypeBinding = GroovyCompiler.currentBinding.get();

        long catalogueVersion = studyTypeBinding.getCatalogueVersion();
        String packageName = GroovyCompiler.getPackageName(catalogueVersion);

        ModuleNode ast = source.getAST();
        ast.setPackageName(packageName + ".");

        if (classNode.getName().equals(ast.getMainClassName())) {
            // Only the main class adds the star import, so the script sees the other classes of
            // its package.
            ast.addStarImport(packageName);
        }

        // A name that already contains a dot is left as is, so repeated calls never prefix it
        // twice.
        if (!classNode.getName().contains(".")) { //do not change classes inner classes
            classNode.setName(packageName + "." + classNode.getName());
        }
    }

}
