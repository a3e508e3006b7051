/*
 * Opens the bundled default trailer and sound from the classpath and checks their formats. The
 * DMZV reader must hold exactly one frame, read with temMais before and after, and its bytes must
 * decode as an image. The sound file must begin with the Ogg page marker.
 */
package com.dragonminez.champions.novidades.cliente;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dragonminez.champions.novidades.NovidadesConfig;

import java.io.ByteArrayInputStream;
import java.io.InputStream;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.Test;

/** The shipped trailer the news screen opens by default is a readable DMZV with a decodable frame, and its sound ships. */
class TrailerDmzvJobTest {

	@Test
	void defaultTrailerOpensAndItsFrameAndSoundArePresent() throws Exception {
		// Splitting with limit 2 cuts only at the first colon: index 0 is the namespace under
		// /assets and index 1 keeps the rest of the path intact.
		String[] video = NovidadesConfig.VIDEO_PADRAO.split(":", 2);
		try (DmzvLeitor leitor = new DmzvLeitor(getClass().getResourceAsStream("/assets/" + video[0] + "/" + video[1]))) {
			assertTrue(leitor.temMais());
			DmzvLeitor.Quadro quadro = new DmzvLeitor.Quadro();
			assertTrue(leitor.ler(0, true, quadro));
			// The jpeg buffer can be longer than the frame, so only its first tam bytes are
			// decoded.
			assertNotNull(ImageIO.read(new ByteArrayInputStream(quadro.jpeg, 0, quadro.tam)));
			assertFalse(leitor.temMais());
		}
		String[] som = NovidadesConfig.SOM_PADRAO.split(":", 2);
		try (InputStream ogg = getClass().getResourceAsStream("/assets/" + som[0] + "/sounds/" + som[1] + ".ogg")) {
			// OggS is the four-byte capture pattern every Ogg page starts with.
			assertEquals("OggS", new String(ogg.readNBytes(4), java.nio.charset.StandardCharsets.US_ASCII));
		}
	}
}
