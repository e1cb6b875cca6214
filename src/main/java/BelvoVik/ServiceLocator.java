package BelvoVik;

import java.util.HashMap;
import java.util.Map;

/**
 * The language service: the named setting bags of a run ("_connection", "_query"), shared by
 * the context and its child contexts.
 */
public class ServiceLocator {
	private final Map<String, PropertyBag> bags = new HashMap<String, PropertyBag>();

	/** The bag of that name; an empty one is made at first use. */
	public PropertyBag get(String name) {
		return bags.computeIfAbsent(name.toLowerCase(), k -> PropertyBagFactory.create());
	}

	public PropertyBag lookup(String name) {
		return get(name);
	}

	public PropertyBag getConfig(String name) {
		return get(name);
	}

	public PropertyBag getBag(String name) {
		return get(name);
	}
}
