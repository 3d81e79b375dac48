/*
 * Runs while each formula compiles. For every class node it type-checks with
 * MyStaticTypeCheckingVisitor, giving any unresolved name its type from the thread's
 * TypedGroovyBinding. It records each such name not defined in the formula into the thread's
 * collector map, stores the run method's return type, then applies the null-safe arithmetic
 * rewrite. It relies on GroovyCompiler.parse having set the ThreadLocals on the same thread
 * beforehand.
 */
package be.dormevia.vision360.ui.fx.model.utils.impl;

import be.dormevia.vision360.ui.fx.model.utils.ClassNodeConverter;

import groovy.transform.CompilationUnitAware;

import java.util.Map;
import java.util.Optional;

import org.codehaus.groovy.ast.ASTNode;
import org.codehaus.groovy.ast.ClassNode;
import org.codehaus.groovy.ast.MethodNode;
import org.codehaus.groovy.ast.expr.VariableExpression;
import org.codehaus.groovy.control.CompilationUnit;
import org.codehaus.groovy.control.SourceUnit;
import org.codehaus.groovy.transform.AbstractASTTransformation;
import org.codehaus.groovy.transform.GroovyASTTransformation;
import org.codehaus.groovy.transform.stc.DefaultTypeCheckingExtension;

@GroovyASTTransformation
public class ListingVarASTTransfo extends AbstractASTTransformation
        implements CompilationUnitAware {

    private CompilationUnit compilationUnit;

    public void visit(final ASTNode[] nodes, final SourceUnit source) {
        // Both come from ThreadLocals and are only set inside GroovyCompiler.parse; the loop below
        // reaches the collector only through an unresolved variable.
        Map<String, ClassNode> variables = GroovyCompiler.currentVariableCollector.get();
        TypedGroovyBinding studyTypeBinding = GroovyCompiler.currentBinding.get();
        for (int i = 0; i < nodes.length; i++) {

            // Nodes that are not class nodes are skipped.
            if (nodes[i] instanceof ClassNode) {
                MyNullSafeOperationTransformer nullSafeTransfo = new MyNullSafeOperationTransformer(source);
                MyStaticTypeCheckingVisitor visitor = new MyStaticTypeCheckingVisitor(source, studyTypeBinding, nullSafeTransfo);
                visitor.addTypeCheckingExtension(
                        new DefaultTypeCheckingExtension(visitor) {
                            @Override
                            public boolean handleUnresolvedVariableExpression(VariableExpression exp) {
                                ClassNode variableType = studyTypeBinding.getVariableType(exp.getName());

                                // Resolve the variable type against the current compilation unit
                                variableType = ClassNodeConverter.resolveClassNode(variableType, compilationUnit);
                                storeType(exp, variableType);
                                // Names the visitor saw defined inside the formula are not inputs
                                // and stay out of the dependencies; repeated references overwrite
                                // the same key.
                                if(!visitor.definedVariables.contains(exp.getName())) {
                                    variables.put(exp.getName(), variableType);
                                }
                                return true;
                            }

                        }
                        );

                // Type checking runs on the code before the operator rewrite below, so the checker
                // sees the operators as written.
                visitor.visitClass((ClassNode) nodes[i]);
                // Takes the first method named run; if there is none, the slot keeps the null set
                // by parse.
                Optional<MethodNode> runMethod = ((ClassNode) nodes[i]).getMethods().stream().filter( m -> m.getName().equals("run")).findFirst();
                if(runMethod.isPresent()) {
                    GroovyCompiler.currentScriptReturnType.set(runMethod.get().getReturnType());
                }
                nullSafeTransfo.visitClass((ClassNode) nodes[i]);
            }
        }

    }

    public void setCompilationUnit(CompilationUnit compilationUnit) {
        this.compilationUnit = compilationUnit;
    }

}
