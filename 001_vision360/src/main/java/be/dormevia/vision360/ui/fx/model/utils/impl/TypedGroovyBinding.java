/*
 * Extends Groovy's Binding with a map from variable name to declared ClassNode, so type checking
 * can look up a variable's type before it has a value, and so array variables can be set and
 * removed by position. Declaring a type with setVariableType also seeds the bound value, with an
 * empty typed array or null. Binding a GeneralCasType value records its runtime class as the type.
 * setArrayValue on a name with no bound value builds the array from the declared type, so that
 * type must be set first.
 */
package be.dormevia.vision360.ui.fx.model.utils.impl;

import be.dormevia.vision360.ui.fx.model.groovy.GeneralCasType;

import groovy.lang.Binding;
import groovy.lang.GroovyClassLoader;
import groovy.lang.MissingPropertyException;

import java.lang.reflect.Array;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.codehaus.groovy.ast.ClassHelper;
import org.codehaus.groovy.ast.ClassNode;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.util.Assert;

/**
 * Knows types associated to variables names. More over it contains methods to handle Groovy Array to support
 * Pseudo based static compilation when preparing code.
 */
class TypedGroovyBinding extends Binding {

    private static final Logger LOGGER = LoggerFactory.getLogger(TypedGroovyBinding.class);

    /**
     * A null type may be stored here, but getVariableType treats a null entry like a missing one
     * and throws.
     */
    private Map<String, ClassNode> variableTypes = new HashMap<>();

    private GroovyClassLoader groovyClassLoader;

    /**
     * PackageCustomizer reads this to choose the package name given to the classes compiled for
     * this binding.
     */
    private final long catalogueVersion;

    public TypedGroovyBinding(long catalogueVersion) {
        super();
        this.catalogueVersion = catalogueVersion;
    }

    public synchronized void setVariableType(String name, ClassNode type) {
        LOGGER.debug("Set variable type in binding - {} : {} ", name, type == null ? null : type.getName());
        variableTypes.put(name, type);
        // With a null type only the mapping is recorded, and the bound value is left unchanged.
        if (type != null) {
            if (type.isArray())
                //initialized to empty array when type is given
                super.setVariable(name, Array.newInstance(type.getComponentType().getTypeClass(), 0));
            else
                super.setVariable(name, null);
        }
    }

    synchronized ClassNode getVariableType(String name) {
        ClassNode result = variableTypes.get(name);
        if (result == null) {
            throw new MissingPropertyException("Undefined variable: " + name);
        }
        LOGGER.debug("Type of {} is {}", name, result);
        return result;
    }

    public synchronized void removeVariableType(String name) {
        LOGGER.debug("Remove variable type for {}", name);
        if (name != null)
            variableTypes.remove(name);
    }

    @Override
    public synchronized void setVariable(String name, Object value) {
        LOGGER.debug("Set variable value in binding : {} = {} ", name, value);
        // Only GeneralCasType values update the type map; any other value keeps the type declared
        // earlier, or none.
        if (value instanceof GeneralCasType) {
            variableTypes.put(name, ClassHelper.make(value.getClass()));
        }
        super.setVariable(name, value);
    }

    @SuppressWarnings("unchecked")
    public void setArrayValue(String name, int posZeroBased, Object value) {
        Map variables = getVariables();

        // When the name is absent, the array is created with length posZeroBased, which is one
        // slot short, so the check below always grows it. For example, position 2 creates length
        // 2, then a copy of length 3.
        Object[] array = (Object[]) variables.computeIfAbsent(name, n -> createArray(name, posZeroBased));

        // The array grows to one slot past the index. Position 5 on a length-2 array gives length
        // 6, with slots 2 to 4 left null.
        if (array.length <= posZeroBased) {
            Object[] newArray = createArray(name, posZeroBased + 1);
            System.arraycopy(array, 0, newArray, 0, array.length);
            variables.put(name, newArray);
            array = newArray;
        }

        // Null is stored without a check; any other value must fit the array's component type, or
        // Spring's Assert throws IllegalArgumentException.
        if (value != null)
            Assert.isAssignable(array.getClass().getComponentType(), value.getClass());
        array[posZeroBased] = value;
    }

    public void removeArrayValue(String name, int row) {
        LOGGER.debug("Remove {}[{}]", name, row);
        Object[] array = (Object[]) getVariable(name);
        Object[] updatedArray = shrinkArray(row, array);
        super.setVariable(name, updatedArray);
    }

    /**
     * Removing row 1 from [a, b, c] copies to [a, b], then shifts c into index 1, giving [a, c].
     * Removing the last row only truncates. An empty array fails in copyOf, because the new length
     * is negative.
     */
    static Object[] shrinkArray(int row, Object[] array) {
        Object[] updatedArray = Arrays.copyOf(array, array.length - 1);
        if (updatedArray.length > row) {
            System.arraycopy(array, row + 1, updatedArray, row, updatedArray.length - row);
        }
        return updatedArray;
    }

    /**
     * The component class comes from the declared array type, so the element checks in
     * setArrayValue follow that declaration.
     */
    private Object[] createArray(String name, int size) {
        ClassNode arrayClassNode = getVariableType(name);
        Assert.isTrue(arrayClassNode.isArray(), name + " is not declared as an array.  It is a " + arrayClassNode.getName());
        return (Object[]) Array.newInstance(arrayClassNode.getComponentType().getTypeClass(), size);
    }

    public GroovyClassLoader getGroovyClassLoader() {
        return groovyClassLoader;
    }

    public void setGroovyClassLoader(GroovyClassLoader groovyClassLoader) {
        this.groovyClassLoader = groovyClassLoader;
    }

    public long getCatalogueVersion() {
        return catalogueVersion;
    }

}
