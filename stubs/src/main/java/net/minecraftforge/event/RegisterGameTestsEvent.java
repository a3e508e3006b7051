// Stand-in for Forge: mod-bus event where the mod names its game-test classes.
package net.minecraftforge.event;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import net.minecraftforge.eventbus.api.Event;

public class RegisterGameTestsEvent extends Event {

	private final List<Class<?>> testClasses = new ArrayList<>();

	public void register(Class<?> testClass) {
		testClasses.add(testClass);
	}

}
