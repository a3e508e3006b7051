// Stand-in for GeckoLib: a typed key for data carried by an animation state.
package software.bernie.geckolib.core.object;

public class DataTicket<D> {
	private final String id;

	public DataTicket(String id, Class<? extends D> objectType) {
		this.id = id;
	}

	public String id() {
		return id;
	}

	@Override
	public String toString() {
		return "DataTicket{" + id + "}";
	}
}
