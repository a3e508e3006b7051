// Boots the mixins when the JUnit launcher session opens, before the test classes are found, as Forge's game-test and
// client runs boot them before any class of the game loads. The tests' JVM starts servers and clients alike, so it boots
// as a client does, whose game holds both sides. The game directory is one whose player has chosen the language, so no
// client start opens the first-login picker (the language manager reads that file once per JVM); the picker's own test
// sets up an unchosen language itself. The factions' flag events (skirmish, operation), which open by the wall clock and
// announce to every player, are off, so no test's messages depend on the hour it runs.
package host;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import org.junit.platform.launcher.LauncherSession;
import org.junit.platform.launcher.LauncherSessionListener;

public final class MixinTestHook implements LauncherSessionListener {

	@Override
	public void launcherSessionOpened(LauncherSession session) {
		try {
			Files.createDirectories(Path.of("config"));
			Files.writeString(Path.of("config/dragonminez-champions-language.properties"), "language=en_us\nconfigured=true\n");
			Files.createDirectories(Path.of("config/dragonminez/mundo"));
			Files.writeString(Path.of("config/dragonminez/mundo/faccoes.json"), "{\"bandeiras\":{\"pecas\":{\"escaramuca\":false,\"operacao\":false}}}");
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
		MixinHost.install("CLIENT");
	}
}
