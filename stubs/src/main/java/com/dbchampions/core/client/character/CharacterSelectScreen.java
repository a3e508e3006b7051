// Replacement for the core mod's API: the character selection screen, its cards from the client roster.
package com.dbchampions.core.client.character;

import com.dbchampions.core.api.character.CharacterSummary;
import com.dbchampions.core.server.character.CharacterRosterService;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

/**
 * The cards are the occupied slots of the roster the server last sent, then one new card on the
 * first free slot. The entry mode lays the screen out (cards in order, then rename, delete, quick
 * entry and enter) and draws it; clicks on a card choose and focus it, quick entry and enter go to
 * the mode, Esc goes to the mode. Rename and delete are the core's own roster requests, which no
 * caller reaches: in this replacement those two do nothing.
 */
public class CharacterSelectScreen extends Screen {
	private static final int KEY_ESCAPE = 256;
	private static final int KEY_ENTER = 257;

	/** What the mod lends the screen: layout, drawing and the actions. */
	public interface ModoEntrada {
		int[][] layout(int w, int h, List<CartaoEntrada> cs, int escolhido);

		void desenhar(GuiGraphics g, int w, int h, int[][] r, List<CartaoEntrada> cs, int sel, String hover,
				float excluindo, boolean podeEntrar, String aviso);

		void focar(CartaoEntrada c);

		void entrar(CartaoEntrada c);

		void rapida();

		void esc();
	}

	public record CartaoEntrada(int slot, boolean novo, String nome, String raca, String racaChave, int nivel,
			String quando, boolean ativo, boolean bloqueado) {
	}

	private final ModoEntrada modo;
	private int escolhido;

	protected CharacterSelectScreen(ModoEntrada modo, int slot) {
		super(Component.m_237115_("championscore.character.select"));
		this.modo = modo;
		this.escolhido = slot;
	}

	public static Screen entrada(ModoEntrada modo, int slot) {
		return new CharacterSelectScreen(modo, slot);
	}

	private static List<CartaoEntrada> cartoes() {
		List<CartaoEntrada> cs = new ArrayList<>();
		int livre = -1;
		int ativo = ChampionsCharacterClientApi.ativo();
		for (int slot = 0; slot < CharacterRosterService.MAX_SLOTS; slot++) {
			CharacterSummary s = ChampionsCharacterClientApi.resumo(slot);
			if (s == null) {
				if (livre < 0) livre = slot;
				continue;
			}
			cs.add(new CartaoEntrada(slot, false, s.name(), s.raceLabel(), s.raceKey(), s.level(), "", slot == ativo, false));
		}
		if (livre >= 0) cs.add(new CartaoEntrada(livre, true, "", "", "", 0, "", false, false));
		return cs;
	}

	private CartaoEntrada escolhido(List<CartaoEntrada> cs) {
		for (CartaoEntrada c : cs) if (c.slot() == escolhido) return c;
		return null;
	}

	private static boolean dentro(int[] r, double x, double y) {
		return r != null && r.length >= 4 && x >= r[0] && y >= r[1] && x < r[0] + r[2] && y < r[1] + r[3];
	}

	/** The element under the pointer: "e:&lt;index&gt;" for a card, "b:rename", "b:delete", "e:rapida", "e:entrar", or "". */
	private static String sobre(int[][] r, double x, double y) {
		int n = r.length - 4;
		for (int i = 0; i < n; i++) if (dentro(r[i], x, y)) return "e:" + i;
		if (n < 0) return "";
		if (dentro(r[n], x, y)) return "b:rename";
		if (dentro(r[n + 1], x, y)) return "b:delete";
		if (dentro(r[n + 2], x, y)) return "e:rapida";
		if (dentro(r[n + 3], x, y)) return "e:entrar";
		return "";
	}

	@Override
	public void m_88315_(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
		List<CartaoEntrada> cs = cartoes();
		int[][] r = modo.layout(f_96543_, f_96544_, cs, escolhido);
		CartaoEntrada c = escolhido(cs);
		modo.desenhar(g, f_96543_, f_96544_, r, cs, escolhido, sobre(r, mouseX, mouseY), 0F, c != null && !c.bloqueado(), "");
		super.m_88315_(g, mouseX, mouseY, partialTick);
	}

	@Override
	public boolean m_6375_(double mouseX, double mouseY, int button) {
		List<CartaoEntrada> cs = cartoes();
		int[][] r = modo.layout(f_96543_, f_96544_, cs, escolhido);
		String alvo = sobre(r, mouseX, mouseY);
		if (alvo.startsWith("e:") && Character.isDigit(alvo.charAt(2))) {
			int i = Integer.parseInt(alvo.substring(2));
			if (i >= cs.size()) return false;
			escolhido = cs.get(i).slot();
			modo.focar(cs.get(i));
			return true;
		}
		if (alvo.equals("e:rapida")) {
			modo.rapida();
			return true;
		}
		if (alvo.equals("e:entrar")) return entrar(cs);
		return false;
	}

	private boolean entrar(List<CartaoEntrada> cs) {
		CartaoEntrada c = escolhido(cs);
		if (c == null || c.bloqueado()) return false;
		modo.entrar(c);
		return true;
	}

	@Override
	public boolean m_7933_(int keyCode, int scanCode, int modifiers) {
		if (keyCode == KEY_ESCAPE) {
			modo.esc();
			return true;
		}
		if (keyCode == KEY_ENTER) return entrar(cartoes());
		return super.m_7933_(keyCode, scanCode, modifiers);
	}
}
