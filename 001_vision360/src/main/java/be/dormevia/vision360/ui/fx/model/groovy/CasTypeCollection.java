/*
 * Keeps GeneralCasType instances in a HashMap keyed by name, with Groovy subscript access: setAt
 * and getAt forward to the two ct overloads, so collection[name] reads and writes the same map
 * that add fills. A lookup of an unknown name logs a warning listing the known keys and returns
 * null.
 */
package be.dormevia.vision360.ui.fx.model.groovy;

import java.util.Collection;
import java.util.HashMap;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CasTypeCollection<T extends GeneralCasType> implements Vision360GroovyObject {

	private static final Logger LOGGER = LoggerFactory
			.getLogger(CasTypeCollection.class);

	private final HashMap<String, T> casTypes = new HashMap<>();

	/**
	 * The key comes from getNom(), so a second type with the same name replaces the first.
	 */
	public void add(final T casType) {
		this.casTypes.put(casType.getNom(), casType);
	}
	
	public void setAt(final String casTypeName, final T casType){
		ct(casTypeName, casType);
	}
	
	public T getAt(final String casTypeName) {
		return ct(casTypeName);
	}
	
	public void ct(final String casTypeName, final T casType){
		this.casTypes.put(casTypeName, casType);
	}

	public T ct(final String casTypeName) {
		final T result = this.casTypes.get(casTypeName);
		if (result == null) {
			LOGGER.warn("Unknown cas type in referentials {}, only known {}",
					casTypeName, StringUtils.join(this.casTypes.keySet()));
		}
		return result;
	}

	/**
	 * This is the map's live values view, in HashMap order.
	 */
	public Collection<T> allTypes() {
		return this.casTypes.values();
	}

}
