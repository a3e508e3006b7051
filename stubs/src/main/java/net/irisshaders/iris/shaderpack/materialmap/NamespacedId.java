// Stand-in for Iris/Oculus (not installed here): a namespace and a name.
package net.irisshaders.iris.shaderpack.materialmap;

public class NamespacedId {
	private final String namespace;
	private final String name;

	public NamespacedId(String namespace, String name) {
		this.namespace = namespace;
		this.name = name;
	}

	public String getNamespace() {
		return namespace;
	}

	public String getName() {
		return name;
	}
}
