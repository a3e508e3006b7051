// Stand-in for the game client (Minecraft): plain state, no rendering.
package net.minecraft.client.resources.language;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.locale.Language;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.Resource;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.server.packs.resources.ResourceManagerReloadListener;

/** The client's language: on a resource reload, the lang files of every namespace (en_us, then the selected one). */
public class LanguageManager implements ResourceManagerReloadListener {
	private String selected;

	public LanguageManager(String selected) {
		this.selected = selected;
	}

	public String m_264236_() {
		return selected;
	}

	/** Loads assets/NAMESPACE/lang/en_us.json and the selected language's file over it; the game then reads them. */
	@Override
	public void m_6213_(ResourceManager manager) {
		Map<String, String> texts = new HashMap<>();
		for (String code : Language.f_177832_.equals(selected) ? List.of(selected) : List.of(Language.f_177832_, selected)) {
			for (String namespace : manager.m_7187_()) {
				for (Resource resource : manager.m_213829_(new ResourceLocation(namespace, "lang/" + code + ".json"))) {
					try (InputStream in = resource.m_215507_()) {
						Language.m_128108_(in, texts::put);
					} catch (IOException | RuntimeException e) {
						System.out.println("[client] could not read lang/" + code + ".json of " + namespace + ": " + e);
					}
				}
			}
		}
		Language language = new Language(texts);
		I18n.m_118941_(language);
		Language.m_128114_(language);
	}
}
