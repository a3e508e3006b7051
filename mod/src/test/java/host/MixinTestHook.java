// Stand-in for the game's test launch (Forge's game-test and client runs boot the mixins before any class of the game
// loads): in a JUnit run, the mixins are booted when the session opens, before the test classes are found. The tests'
// JVM starts servers and clients alike, so it boots as a client does, whose game holds both sides.
package host;

import org.junit.platform.launcher.LauncherSession;
import org.junit.platform.launcher.LauncherSessionListener;

public final class MixinTestHook implements LauncherSessionListener {

	@Override
	public void launcherSessionOpened(LauncherSession session) {
		MixinHost.install("CLIENT");
	}
}
