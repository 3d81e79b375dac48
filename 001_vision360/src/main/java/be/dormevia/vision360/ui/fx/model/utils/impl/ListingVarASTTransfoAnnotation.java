package be.dormevia.vision360.ui.fx.model.utils.impl;

import org.codehaus.groovy.transform.GroovyASTTransformationClass;

/**
 * Define an annotation that will injected during AST Transformation to extract variables referenced in the formula
 */
@GroovyASTTransformationClass("be.dormevia.vision360.ui.fx.model.utils.impl.ListingVarASTTransfo")
public @interface ListingVarASTTransfoAnnotation {
}
