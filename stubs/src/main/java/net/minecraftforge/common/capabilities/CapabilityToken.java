// Stand-in for Forge's capabilities: names a capability's type through an anonymous subclass's type argument.
package net.minecraftforge.common.capabilities;

import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;

public abstract class CapabilityToken<T> {

	/**
	 * Uses reflection here; in Forge a class transformer supplies this method's body.
	 */
	protected final String getType() {
		Type sup = getClass().getGenericSuperclass();
		if (sup instanceof ParameterizedType p) {
			Type arg = p.getActualTypeArguments()[0];
			if (arg instanceof ParameterizedType pa) arg = pa.getRawType();
			if (arg instanceof Class<?> c) return c.getName().replace('.', '/');
			return arg.getTypeName().replace('.', '/');
		}
		throw new IllegalStateException("CapabilityToken must be an anonymous subclass with a type argument: " + getClass());
	}

	@Override
	public String toString() {
		return "CapabilityToken[" + getType() + "]";
	}
}
