package be.dormevia.vision360.ui.fx.model.utils;

import org.apache.commons.lang3.ArrayUtils;
import org.codehaus.groovy.ast.ClassHelper;
import org.codehaus.groovy.ast.ClassNode;
import org.codehaus.groovy.ast.GenericsType;
import org.codehaus.groovy.ast.decompiled.DecompiledClassNode;
import org.codehaus.groovy.control.ClassNodeResolver;
import org.codehaus.groovy.control.CompilationUnit;

public class ClassNodeConverter {

	public static ClassNode asGenericClassNode(String groovyType) {
		// For an array name such as "[Ljava.lang.String;", the first two characters and the
		// trailing one are stripped, giving "java.lang.String", which is parsed again and made
		// into an array.
		if (groovyType.startsWith("[L")) {
			return ClassNodeConverter.asGenericClassNode(groovyType.substring(2, groovyType.length() - 1)).makeArray();
		} else if (groovyType.contains("<")) {
			// generic type
			ClassNode result = ClassHelper.makeWithoutCaching(groovyType.substring(0, groovyType.indexOf("<")));
			// Everything between the first "<" and the last ">" becomes a single generics type, so
			// "java.util.List<java.lang.String>" gives List with one String argument.
			result.setGenericsTypes(new GenericsType[] { new GenericsType(ClassHelper.make(groovyType
					.substring(groovyType.indexOf("<") + 1, groovyType.lastIndexOf(">"))))});
			return result;
		} else {
		    try {
                return ClassHelper.make(Class.forName(groovyType));
            } catch (ClassNotFoundException e) {
		        // Falls back to a node that carries only the name when the class cannot be loaded.
		        return ClassHelper.make(groovyType);
            }
		}
	}

	public static String asGenericGroovyTypeString(ClassNode classNode) {
		// Null or empty generics give the plain name, otherwise the generic form is printed.
		return ArrayUtils.isEmpty(classNode.getGenericsTypes()) ? classNode.getName() : classNode.asGenericsType().toString();
	}

	public static ClassNode resolveClassNode(ClassNode node, CompilationUnit compilationUnit) {
		if (node.redirect() instanceof DecompiledClassNode) {
			return node;
		} else {
			// A generic node keeps its own object, and therefore its generics, and is only
			// redirected to the resolved class; a non-generic node is replaced by the resolved
			// node.
			if (node.getGenericsTypes() != null && node.getGenericsTypes().length > 0) {
				ClassNodeResolver.LookupResult lookup = compilationUnit.getClassNodeResolver().findClassNode(node.getName(), compilationUnit);
				if (lookup != null && lookup.getClassNode() != null) {
					node.setRedirect(lookup.getClassNode());
				}
			} else {
				ClassNodeResolver.LookupResult lookup = compilationUnit.getClassNodeResolver().findClassNode(node.getName(), compilationUnit);
				if (lookup != null && lookup.getClassNode() != null) {
					node = lookup.getClassNode();
				}
			}
            return node;
		}
	}

}
