package be.dormevia.vision360.ui.fx.model.utils.impl;

import java.math.BigDecimal;
import java.util.HashSet;
import java.util.List;

import org.codehaus.groovy.ast.ClassHelper;
import org.codehaus.groovy.ast.ClassNode;
import org.codehaus.groovy.ast.MethodNode;
import org.codehaus.groovy.ast.expr.BinaryExpression;
import org.codehaus.groovy.ast.expr.CastExpression;
import org.codehaus.groovy.ast.expr.ClosureExpression;
import org.codehaus.groovy.ast.expr.MapEntryExpression;
import org.codehaus.groovy.ast.expr.VariableExpression;
import org.codehaus.groovy.ast.stmt.BlockStatement;
import org.codehaus.groovy.ast.stmt.EmptyStatement;
import org.codehaus.groovy.ast.stmt.ExpressionStatement;
import org.codehaus.groovy.ast.stmt.IfStatement;
import org.codehaus.groovy.ast.stmt.ReturnStatement;
import org.codehaus.groovy.ast.stmt.Statement;
import org.codehaus.groovy.control.ErrorCollector;
import org.codehaus.groovy.control.SourceUnit;
import org.codehaus.groovy.syntax.Types;
import org.codehaus.groovy.transform.stc.StaticTypeCheckingVisitor;

/**
 * A type-checking visitor which adjusts numeric expressions on top of the checks done in the super class.
 * <p>
 * Numeric operands of binary expressions and numeric map entry values are cast to {@link BigDecimal}
 * (or to int for index access), names of assigned variables are recorded, closures are passed through the
 * null-safe transformer and the return type of the run method of a rule is inferred from its last statement.
 * </p>
 */
class MyStaticTypeCheckingVisitor extends StaticTypeCheckingVisitor {

    /**
     * Names assigned with a plain "=" to a variable. They are added while visiting and never
     * cleared in this class.
     */
    final HashSet<String> definedVariables = new HashSet<>();

    private final TypedGroovyBinding studyTypeBinding;

    private final MyNullSafeOperationTransformer nullSafeTransfo;

    public MyStaticTypeCheckingVisitor(SourceUnit source, TypedGroovyBinding studyTypeBinding, MyNullSafeOperationTransformer nullSafeTransfo) {
        super(source, null);
        this.studyTypeBinding = studyTypeBinding;
        this.nullSafeTransfo = nullSafeTransfo;
    }

    @Override
    public void visitBinaryExpression(final BinaryExpression binaryExpression) {
        // Visiting the right operand first lets getType read the type inferred for it before a
        // cast is chosen.
        binaryExpression.getRightExpression().visit(this);
        // The cast is inserted before the super class checks the expression, so the checker sees a
        // BigDecimal operand, or an int one for index access.
        if (isNumeric(getType(binaryExpression.getRightExpression()))) {
            // index access "[": the index must stay an int
            if (binaryExpression.getOperation().getType() == Types.LEFT_SQUARE_BRACKET)
                binaryExpression.setRightExpression(CastExpression.asExpression(ClassHelper.int_TYPE, binaryExpression.getRightExpression()));
            else
                binaryExpression.setRightExpression(CastExpression.asExpression(ClassHelper.BigDecimal_TYPE, binaryExpression.getRightExpression()));
        }

        // plain assignment "="
        if (binaryExpression.getOperation().getType() == Types.ASSIGN
        && binaryExpression.getLeftExpression() instanceof VariableExpression) {
            // The left variable of a plain assignment is only recorded, never cast, so the
            // assigned name keeps the type the checker gives it.
            String name = ((VariableExpression) binaryExpression.getLeftExpression()).getName();
            definedVariables.add(name);
        } else {
            binaryExpression.getLeftExpression().visit(this);
            // The target of an assignment, such as x in x += 1 or a[0] in a[0] = 1, stays
            // assignable, so it is never cast.
            if (isNumeric(getType(binaryExpression.getLeftExpression()))
                    && !Types.ofType(binaryExpression.getOperation().getType(), Types.ASSIGNMENT_OPERATOR))
                binaryExpression.setLeftExpression(CastExpression.asExpression(ClassHelper.BigDecimal_TYPE, binaryExpression.getLeftExpression()));
        }
        // Runs after the rewrites so the inserted casts are type-checked with the rest of the
        // expression.
        super.visitBinaryExpression(binaryExpression);
    }

    @Override
    public void visitClosureExpression(final ClosureExpression expression) {
        super.visitClosureExpression(expression);
        // The null-safe transformer runs on the closure body only after that body has been
        // type-checked.
        expression.getCode().visit(nullSafeTransfo);
    }

    @Override
    public void visitMapEntryExpression(final MapEntryExpression expression) {
        // Unlike binary operands, the value is not visited before its type is read.
        if (isNumeric(getType(expression.getValueExpression()))) {
            expression.setValueExpression(CastExpression.asExpression(ClassHelper.BigDecimal_TYPE, expression.getValueExpression()));
        }
        super.visitMapEntryExpression(expression);
    }

    /**
     * Short, byte, char and their boxed types are not in this set, so they are never cast.
     */
    private boolean isNumeric(ClassNode type) {
        return type.equals(ClassHelper.int_TYPE)
                || type.equals(ClassHelper.long_TYPE)
                || type.equals(ClassHelper.float_TYPE)
                || type.equals(ClassHelper.double_TYPE)
                || type.equals(ClassHelper.Integer_TYPE)
                || type.equals(ClassHelper.Long_TYPE)
                || type.equals(ClassHelper.Double_TYPE)
                || type.equals(ClassHelper.Float_TYPE)
                || type.equals(ClassHelper.BigDecimal_TYPE)
                || type.equals(ClassHelper.BigInteger_TYPE)
                ;
    }

    @Override
    protected void startMethodInference(MethodNode node, ErrorCollector collector) {
        // Super runs first, so the body's types are inferred before the last statement is read.
        super.startMethodInference(node, collector);

        if (node.getName().equals("run") && node.getDeclaringClass().getSuperClass().getName().equals(GroovyVM.BASE_GROOVY_CLASS)) { // if run method of a static rule
            ClassNode type = getStatementType(node.getCode());

            // A numeric result becomes BigDecimal, matching the casts on operands. A primitive
            // boolean is boxed to Boolean.
            if (isNumeric(type)) {
                type = ClassHelper.make(BigDecimal.class);
            } else if (ClassHelper.boolean_TYPE.equals(type)) {
                type = ClassHelper.Boolean_TYPE;
            }
            // A run method whose last statement or body is empty keeps its declared return type.
            if (!type.equals(ClassHelper.VOID_TYPE))
                node.setReturnType(type);
        }
    }


    /**
     * A statement's type is the type of its last expression. For a block this is its last
     * statement; an empty block is void, like an empty statement. For an if, only the if branch
     * counts. Any other statement kind throws.
     */
    private ClassNode getStatementType(Statement statement) {
        if (statement instanceof BlockStatement) {
            List<Statement> statements = ((BlockStatement) statement).getStatements();
            return statements.isEmpty() ? ClassHelper.VOID_TYPE : getStatementType(statements.get(statements.size() - 1));
        } else if (statement instanceof EmptyStatement) {
            return ClassHelper.VOID_TYPE;
        } else if (statement instanceof ExpressionStatement) {
            return getType(((ExpressionStatement) statement).getExpression());
        } else if (statement instanceof ReturnStatement) {
            return getType(((ReturnStatement) statement).getExpression());
        } else if (statement instanceof IfStatement) {
            return getStatementType(((IfStatement) statement).getIfBlock());
        }
        throw new RuntimeException("Type of statement not supported : " + statement.getClass());
    }


}
