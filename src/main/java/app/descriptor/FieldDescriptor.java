/*
 * Describes a named field and the annotations attached to it, keyed by annotation type. A Builder
 * collects annotations into a mutable map, and build() snapshots them into an unmodifiable copy.
 * of() gives a descriptor with no annotations. Equality and hashing use both the name and that
 * map.
 */
package app.descriptor;

import java.lang.annotation.Annotation;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public final class FieldDescriptor {

	public static final class Builder {
		/**
		 * Stays null until the first addAnnotation call, so a builder that never adds one builds
		 * with the shared empty map.
		 */
		private Map<Class<?>, Object> annotations = null;
		private final String name;

		Builder(String name) {
			this.name = name;
		}

		public FieldDescriptor build() {
			return new FieldDescriptor(name, annotations == null ? Collections.emptyMap() : Collections.unmodifiableMap(new HashMap<>(annotations)));
		}

		public <T extends Annotation> Builder addAnnotation(T annotation) {
			if (annotations == null)
				annotations = new HashMap<>();
			// The key is annotationType(), so adding a second annotation of the same type replaces
			// the first.
			annotations.put(annotation.annotationType(), annotation);
			return this;
		}
	}

	/** Returns a new {@link Builder} for a descriptor with the given name. */
	public static Builder builder(String name) {
		return new Builder(name);
	}

	public static FieldDescriptor of(String name) {
		return new FieldDescriptor(name, Collections.emptyMap());
	}

	private final String name;
	private final Map<Class<?>, Object> properties;

	private FieldDescriptor(String name, Map<Class<?>, Object> properties) {
		this.name = name;
		this.properties = properties;
	}

	public String name() {
		return name;
	}

	/**
	 * Returns null when no annotation of that type was added. The cast holds because each entry is
	 * stored under its own annotationType().
	 */
	public <T extends Annotation> T getAnnotation(Class<T> annotationClass) {
		//noinspection unchecked
		return (T) properties.get(annotationClass);
	}

	@Override
	public boolean equals(Object o) {
		if (this == o)
			return true;
		if (!(o instanceof FieldDescriptor))
			return false;

		FieldDescriptor other = (FieldDescriptor) o;
		return name.equals(other.name) && properties.equals(other.properties);
	}

	@Override
	public int hashCode() {
		return name.hashCode() * 31 + properties.hashCode();
	}

	@Override
	public String toString() {
		return "FieldDescriptor{" +
				"name=" + name +
				", properties=" + properties.values() +
				'}';
	}
}
