// Boots the mixins when the JUnit launcher session opens, before the test classes are found, as Forge's game-test and
// client runs boot them before any class of the game loads. The tests' JVM starts servers and clients alike, so it boots
// as a client does, whose game holds both sides.
package host;

import org.junit.platform.launcher.LauncherSession;
import org.junit.platform.launcher.LauncherSessionListener;

public final class MixinTestHook implements LauncherSessionListener {

	@Override
	public void launcherSessionOpened(LauncherSession session) {
		MixinHost.install("CLIENT");
	}
}
