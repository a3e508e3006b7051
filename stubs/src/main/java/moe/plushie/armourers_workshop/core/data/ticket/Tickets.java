// Stand-in for Armourer's Workshop (not installed here): why a skin is loaded.
package moe.plushie.armourers_workshop.core.data.ticket;

public final class Tickets {
	public static final Tickets INVENTORY = new Tickets("inventory");

	private final String name;

	private Tickets(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}
}
