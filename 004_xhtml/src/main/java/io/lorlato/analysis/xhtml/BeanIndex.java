package io.lorlato.analysis.xhtml;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The beans and type models that expressions can be resolved against. A name
 * may resolve to more than one {@link Bean}, because {@link #add(Bean)} keeps
 * every bean registered under it.
 */
public final class BeanIndex {

	/** Names of the objects the expression language provides implicitly. */
	public static final Set<String> IMPLICIT_OBJECTS = Set.of("application", "applicationScope", "component",
			"cc", "cookie", "facesContext", "flash", "header", "headerValues", "initParam", "param",
			"paramValues", "request", "requestScope", "resource", "session", "sessionScope", "view",
			"viewScope", "flowScope", "pageContext", "pageScope", "this");

	/**
	 * A bean known under a name.
	 *
	 * @param complete whether its members are fully known
	 * @param reason why the bean is incomplete, or null
	 */
	public record Bean(String name, String type, String origin, Set<String> properties,
			Set<String> methods, boolean complete, String reason, String declaredIn) {
		/**
		 * Copies into insertion-ordered, unmodifiable sets, so later changes to the caller's sets
		 * do not show through. A null set throws here.
		 */
		public Bean {
			properties = Collections.unmodifiableSet(new LinkedHashSet<>(properties));
			methods = Collections.unmodifiableSet(new LinkedHashSet<>(methods));
		}

		/** True when the bean is known to have {@code member}, as property or method. */
		public boolean hasMember(String member) {
			return properties.contains(member) || methods.contains(member);
		}
	}

	/**
	 * A model of a type, looked up by its id.
	 *
	 * @param bounds the bounds used when substituting type arguments
	 * @param ancestors the type arguments given to each ancestor
	 */
	public record TypeModel(String id, String kind, String notExact, String unknown, String byKey,
			List<JavaType> bounds, Set<String> properties, Map<String, JavaType> propertyTypes,
			Set<String> methods, Map<String, List<JavaType>> ancestors) {
		public TypeModel {
			bounds = Collections.unmodifiableList(new ArrayList<>(bounds));
			properties = Collections.unmodifiableSet(new LinkedHashSet<>(properties));
			propertyTypes = Collections.unmodifiableMap(new LinkedHashMap<>(propertyTypes));
			methods = Collections.unmodifiableSet(new LinkedHashSet<>(methods));
			ancestors = Collections.unmodifiableMap(new LinkedHashMap<>(ancestors));
		}

		/** True when the type is known to have {@code member}, as property or method. */
		public boolean hasMember(String member) {
			return properties.contains(member) || methods.contains(member);
		}

		/** The substituted type of a property, or null when none is known for it. */
		public JavaType propertyType(String property, List<JavaType> args) {
			JavaType t = propertyTypes.get(property);
			return t == null ? null : JavaType.substitute(t, args, bounds);
		}

		/**
		 * The substituted arguments it gives to {@code ancestor}, or
		 * {@code null} when that ancestor is not recorded.
		 */
		public List<JavaType> argumentsOf(String ancestor, List<JavaType> args) {
			List<JavaType> of = ancestors.get(ancestor);
			if (of == null) return null;
			List<JavaType> out = new ArrayList<>(of.size());
			// A null argument stays null in its slot, so each result keeps the position of the
			// ancestor's type parameter.
			for (JavaType a : of) out.add(a == null ? null : JavaType.substitute(a, args, bounds));
			return out;
		}
	}

	/**
	 * Keeps names in the order they were first added, which is the order beanNames() iterates.
	 */
	private final Map<String, List<Bean>> byName = new LinkedHashMap<>();
	/** The member names this index was built for, or null for all of them. */
	private final Set<String> followed;
	private final Map<String, TypeModel> models = new HashMap<>();
	/** Simple class names looked for after extends, implements and new. */
	private final Set<String> unextended = new HashSet<>();
	/**
	 * Group 1 is the last segment of a possibly qualified name. For example, "extends a.b.Foo" and
	 * "new a . Foo(" both give "Foo".
	 */
	static final Pattern EXTENDS = Pattern.compile("\\b(?:extends|implements|new)\\s+" +
			"(?:[\\w$]+\\s*\\.\\s*)*([\\w$]+)");
	private final Set<String> bundleVariables = new LinkedHashSet<>();
	private final List<String> notes = new ArrayList<>();
	private final Set<String> sources = new LinkedHashSet<>();
	private boolean customResolvers;

	void add(Bean bean) {
		// A second bean under the same name is appended, never replacing the first.
		byName.computeIfAbsent(bean.name(), k -> new ArrayList<>()).add(bean);
	}

	/** An index that follows every member name. */
	BeanIndex() { this(null); }

	/**
	 * @param followed the member names that will be resolved against this index,
	 *        or {@code null} for all of them
	 */
	BeanIndex(Set<String> followed) {
		// The set is copied so later changes to the caller's set have no effect. A null element
		// throws.
		this.followed = followed == null ? null : Set.copyOf(followed);
	}

	/** Whether every one of {@code memberNames} is followed; always true when all are. */
	public boolean follows(Set<String> memberNames) {
		// An empty set of member names is always followed.
		return followed == null || followed.containsAll(memberNames);
	}

	/**
	 * A later model with the same id replaces the earlier one.
	 */
	void addModel(TypeModel model) { models.put(model.id(), model); }

	public TypeModel model(String id) { return models.get(id); }

	public int modelCount() { return models.size(); }

	/** Records a simple class name for {@link #mayExtendExactClass}. */
	void addUnextended(String simpleName) { unextended.add(simpleName); }

	/**
	 * Whether {@code javaText} extends, implements or instantiates a class
	 * recorded through {@link #addUnextended}, judged by simple name.
	 */
	public boolean mayExtendExactClass(String javaText) {
		// With nothing recorded, no match could succeed, so the regex scan is skipped.
		if (unextended.isEmpty()) return false;
		Matcher m = EXTENDS.matcher(javaText);
		while (m.find()) if (unextended.contains(m.group(1))) return true;
		return false;
	}

	/** Records the name of a bundle variable. */
	void addBundleVariable(String name) { bundleVariables.add(name); }

	void note(String note) { notes.add(note); }

	/** Records that custom expression resolvers are configured. */
	void customResolvers() { customResolvers = true; }

	public List<Bean> beans(String name) {
		return byName.getOrDefault(name, List.of());
	}

	public Set<String> beanNames() {
		// A read-only view, so names added later do appear in it.
		return Collections.unmodifiableSet(byName.keySet());
	}

	public Set<String> bundleVariables() {
		return Collections.unmodifiableSet(bundleVariables);
	}

	public boolean hasCustomResolvers() {
		return customResolvers;
	}

	public List<String> notes() {
		return Collections.unmodifiableList(notes);
	}

	/** Records files this index was built from. */
	void addSources(Collection<String> paths) { sources.addAll(paths); }

	/** The files read to build this index. */
	public Set<String> sources() {
		return Collections.unmodifiableSet(sources);
	}

	public int size() {
		// Counts every bean, duplicates under one name included, so this can exceed
		// beanNames().size().
		return byName.values().stream().mapToInt(List::size).sum();
	}
}
