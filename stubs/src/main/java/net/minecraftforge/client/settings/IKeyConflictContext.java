// Stand-in for Forge's key mappings: when a key mapping is active, and which others it conflicts with.
package net.minecraftforge.client.settings;

public interface IKeyConflictContext {

	boolean isActive();
}
