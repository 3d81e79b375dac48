/*
 * Rewrites arithmetic binary expressions in a compiled formula into static calls on
 * VisionGroovyScriptBase; for example a * b becomes nullSafeMultiply(a, b). Compound assignments
 * become plain assignments of such a call. Every other expression goes to the default transformer,
 * which still visits its children.
 */
package be.dormevia.vision360.ui.fx.model.utils.impl;

import be.dormevia.vision360.ui.fx.model.utils.VisionGroovyScriptBase;

import com.google.common.collect.ImmutableMap;

import java.util.Map;

import org.codehaus.groovy.ast.ClassCodeExpressionTransformer;
import org.codehaus.groovy.ast.ClassHelper;
import org.codehaus.groovy.ast.ClassNode;
import org.codehaus.groovy.ast.expr.BinaryExpression;
import org.codehaus.groovy.ast.expr.Expression;
import org.codehaus.groovy.ast.expr.StaticMethodCallExpression;
import org.codehaus.groovy.ast.expr.TupleExpression;
import org.codehaus.groovy.control.SourceUnit;
import org.codehaus.groovy.syntax.Token;
import org.codehaus.groovy.syntax.Types;

class MyNullSafeOperationTransformer extends ClassCodeExpressionTransformer {


    /**
     * Target class of the generated static calls.
     */
    private static final ClassNode BASE_CLASS = ClassHelper.make(VisionGroovyScriptBase.class);

    /**
     * Compound operators map to the same method as the plain operator, e.g. PLUS_EQUAL and PLUS
     * both give nullSafeAdd, and the result is assigned back. Operators not listed here are left
     * as written.
     */
    private static final Map<Integer, String> NULL_SAFE_NUMERIC_METHODS = ImmutableMap
            .<Integer, String>builder()
            .put(Types.MULTIPLY, "nullSafeMultiply")
            .put(Types.MULTIPLY_EQUAL, "nullSafeMultiply")
            .put(Types.DIVIDE, "nullSafeDivide")
            .put(Types.DIVIDE_EQUAL, "nullSafeDivide")
            .put(Types.PLUS, "nullSafeAdd")
            .put(Types.PLUS_EQUAL, "nullSafeAdd")
            .put(Types.MINUS, "nullSafeMinus")
            .put(Types.MINUS_EQUAL, "nullSafeMinus")
            .build();

    private final SourceUnit sourceUnit;

    @Override
    public Expression transform(Expression expr) {
        if (expr instanceof BinaryExpression) {
            BinaryExpression bExpr = (BinaryExpression) expr;
            String nullSafeOperator = getNullSafeMethod(bExpr);
            if (nullSafeOperator != null) {
                // Wrapping the new call in super.transform sends its arguments back through this
                // transform, so nested operators are rewritten too: a + b * c becomes
                // nullSafeAdd(a, nullSafeMultiply(b, c)).
                Expression nullSafeCall = super.transform(
                        new StaticMethodCallExpression(BASE_CLASS, nullSafeOperator, new TupleExpression(
                            super.transform(bExpr.getLeftExpression()),
                            super.transform(bExpr.getRightExpression())
                        )));
                // A compound assignment stores the result back, so a += b becomes
                // a = nullSafeAdd(a, b).
                return Types.ofType(bExpr.getOperation().getType(), Types.ASSIGNMENT_OPERATOR)
                        ? new BinaryExpression(bExpr.getLeftExpression(), Token.newSymbol(Types.ASSIGN, -1, -1), nullSafeCall)
                        : nullSafeCall;
            }
        }
        // Binary expressions with unlisted operators, such as comparisons, keep their operator
        // here.
        return super.transform(expr);
    }

    private String getNullSafeMethod(BinaryExpression bExpr) {
        return NULL_SAFE_NUMERIC_METHODS.get(bExpr.getOperation().getType());
    }

    public MyNullSafeOperationTransformer(SourceUnit sourceUnit) {
        super();
        this.sourceUnit = sourceUnit;
    }

    /**
     * Supplies the source unit the base visitor class requires for reporting.
     */
    public SourceUnit getSourceUnit() {
        return sourceUnit;
    }



}
