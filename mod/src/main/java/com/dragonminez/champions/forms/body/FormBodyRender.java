/*
 * Decides which GeckoLib bones of a player model are visible for the active form, and draws that
 * form's skin overlays. Each baked model's bones are scanned once into an Ossos index, which is
 * cached with weak keys. preparar hides form and decal bones and then shows the ones the active
 * entry lists, and toggles hideable bones and raceparts parts. desenhar collects decals and
 * material bones into groups, and desenharGrupo draws each group while the static grupo holds that
 * group's bone names, then restores every bone's visibility. Colors come from a Paleta built from
 * the character's colors, overridden by the active form layers.
 */
package com.dragonminez.champions.forms.body;

import com.dragonminez.client.render.DMZPlayerRenderer;
import com.dragonminez.client.render.util.ModRenderTypes;
import com.dragonminez.common.config.FormConfig;
import com.google.common.collect.MapMaker;
import com.mojang.blaze3d.vertex.PoseStack;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.UnaryOperator;

import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.resources.ResourceLocation;

import software.bernie.geckolib.cache.GeckoLibCache;
import software.bernie.geckolib.cache.object.BakedGeoModel;
import software.bernie.geckolib.cache.object.GeoBone;
import software.bernie.geckolib.core.animatable.GeoAnimatable;
import software.bernie.geckolib.renderer.GeoRenderer;

public final class FormBodyRender {
	/**
	 * Passed as the detail name to renderRaceDetail for every group draw.
	 */
	public static final String MARCADOR_GRUPO = "cf#grupo";

	private FormBodyRender() {}

	static final class Ossos {
		final Map<String, GeoBone> porNome = new HashMap<>();

		final List<GeoBone> todos = new ArrayList<>();

		final List<GeoBone> daForma = new ArrayList<>();

		final List<GeoBone> decalques = new ArrayList<>();

		final List<GeoBone> ocultaveis = new ArrayList<>();

		/**
		 * True when the model has nothing to hide or toggle, so preparar can skip all bone work.
		 */
		boolean nada() {
			return this.daForma.isEmpty() && this.decalques.isEmpty() && this.ocultaveis.isEmpty();
		}
	}

	/**
	 * Guava weak keys compare by identity, and an entry is dropped once its baked model is no
	 * longer referenced.
	 */
	private static final Map<BakedGeoModel, Ossos> CACHE = new MapMaker().weakKeys().makeMap();

	/**
	 * The index reflects the table at the time of the first call; limparCache must be called for a
	 * table change to take effect.
	 */
	static Ossos ossos(BakedGeoModel model) {
		Ossos o = CACHE.get(model);
		if (o != null) return o;
		o = new Ossos();
		FormBodyTable t = ChampionsFormBodies.tabela();
		Set<String> decalques = t.decalquesEscondidos();
		Set<String> ocultaveis = t.ossosOcultaveis();
		for (GeoBone raiz : model.topLevelBones()) coletar(raiz, o, decalques, ocultaveis);
		CACHE.put(model, o);
		return o;
	}

	/**
	 * A form-owned bone is never also filed as a decal, even if its name is in the decal set. The
	 * hideable check is separate, so a bone can be in both lists.
	 */
	private static void coletar(GeoBone b, Ossos o, Set<String> decalques, Set<String> ocultaveis) {
		String nome = b.getName();
		o.porNome.putIfAbsent(nome, b);
		o.todos.add(b);
		if (FormBodyParts.ehDaForma(nome)) {
			o.daForma.add(b);
		} else if (decalques.contains(nome)) {
			o.decalques.add(b);
		}
		if (ocultaveis.contains(nome)) o.ocultaveis.add(b);
		for (GeoBone f : b.getChildBones()) coletar(f, o, decalques, ocultaveis);
	}

	public static void limparCache() {
		CACHE.clear();
	}

	public static void preparar(BakedGeoModel model, AbstractClientPlayer jogador) {
		Ossos o = ossos(model);
		// The active entry is looked up only when some bone or raceparts part could change;
		// otherwise it stays null.
		FormBodyTable.Entrada e = o.nada() && ChampionsFormBodies.tabela().partesOcultaveis().isEmpty()
				? null : ChampionsFormBodies.ativa(jogador);
		// Runs before the early return, so raceparts parts are toggled even when this model has no
		// form bones.
		partesDoRaceparts(e);
		if (o.nada()) return;

		// Hide first, then unhide only the skin bones the entry names; names absent from the model
		// are ignored.
		for (GeoBone b : o.daForma) b.setHidden(true);
		for (GeoBone b : o.decalques) b.setHidden(true);
		if (e != null) {
			for (String nome : e.ossosPele()) {
				GeoBone b = o.porNome.get(nome);
				if (b != null) b.setHidden(false);
			}
		}
		// With no entry, every hideable bone is shown. This runs after the skin loop, so it wins
		// for a bone that is in both lists.
		for (GeoBone b : o.ocultaveis) b.setHidden(e != null && e.ossosOcultos().contains(b.getName()));
	}

	private static final ResourceLocation RACEPARTS =
			ResourceLocation.fromNamespaceAndPath("dragonminez", "geo/entity/raceparts.geo.json");

	/**
	 * Bone names of the group being drawn; null outside desenharGrupo.
	 */
	private static Set<String> grupo;

	/**
	 * Added to each head scale axis and subtracted from its Z position for face groups.
	 */
	static final float INFLAR_ROSTO = 0.002f;

	/**
	 * Works on the shared raceparts model from GeckoLib's baked cache and does nothing if it isn't
	 * loaded. A null entry shows every part, which is how desenhar resets them.
	 */
	static void partesDoRaceparts(FormBodyTable.Entrada e) {
		Set<String> todas = ChampionsFormBodies.tabela().partesOcultaveis();
		if (todas.isEmpty()) return;
		BakedGeoModel partes = GeckoLibCache.getBakedModels().get(RACEPARTS);
		if (partes == null) return;
		Ossos o = ossos(partes);
		for (String nome : todas) {
			GeoBone b = o.porNome.get(nome);
			if (b != null) b.setHidden(e != null && e.partesOcultas().contains(nome));
		}
	}

	/**
	 * Only unhides the current group's bones; it does nothing when no group is being drawn.
	 */
	public static void isolarGrupo(BakedGeoModel model) {
		Set<String> g = grupo;
		if (g == null) return;
		Ossos o = ossos(model);
		for (String nome : g) {
			GeoBone b = o.porNome.get(nome);
			if (b != null) b.setHidden(false);
		}
	}

	record Grupo(String textura, float[] cor, float alfa, boolean rosto, Set<String> ossos) {}

	/**
	 * Returns without drawing unless the renderer is a DMZPlayerRenderer, a character is given,
	 * and there is either an entry or base decals.
	 */
	@SuppressWarnings("unchecked")
	public static <T extends AbstractClientPlayer & GeoAnimatable> void desenhar(
			GeoRenderer<T> renderer, BakedGeoModel model, PoseStack pose, T ator, MultiBufferSource buffers,
			com.dragonminez.common.stats.character.Character c, UnaryOperator<float[]> tinta, float parcial,
			int luz, int overlay, float alfa, float alfaCabeca) {
		partesDoRaceparts(null);
		if (!(renderer instanceof DMZPlayerRenderer<?>) || c == null) return;

		Ossos o = ossos(model);
		if (o.porNome.isEmpty()) return;
		FormBodyTable.Entrada e = ChampionsFormBodies.ativa(c);
		FormBodyTable.Base base = ChampionsFormBodies.base(c);
		if (e == null && (base == null || base.decais().isEmpty())) return;
		Paleta p = paleta(c, e, tinta);

		// Insertion order fixes the draw order: base decals, then material bones, then the face
		// decal.
		Map<String, Grupo> grupos = new LinkedHashMap<>();
		if (base != null) {
			for (FormBodyTable.Decalque d : base.decais()) {
				juntar(grupos, o, d.osso(), d.textura(), p.cor(d.cor()), alfaCabeca, true);
			}
		}
		if (e != null) {
			for (FormBodyTable.OssoMaterial m : e.ossosMaterial()) {
				juntar(grupos, o, m.osso(), m.textura(), p.cor(m.cor()),
						"head".equals(m.pai()) ? alfaCabeca : alfa, false);
			}

			if (e.rosto() != null && e.rosto().decal() != null) {
				juntar(grupos, o, e.rosto().osso(), e.rosto().decal(), p.cor(e.rosto().cor()),
						alfaCabeca, true);
			}
		}
		// The instanceof check is on a wildcard type, so the cast goes through Object.
		for (Grupo g : grupos.values()) desenharGrupo((DMZPlayerRenderer<T>) (Object) renderer,
				model, o, pose, ator, buffers, g, parcial, luz, overlay);
	}

	private static void juntar(Map<String, Grupo> grupos, Ossos o, String osso, String textura,
							   float[] cor, float alfa, boolean rosto) {
		GeoBone b = o.porNome.get(osso);
		// Bones that are missing or have no cubes are skipped, as are textures that caminho cannot
		// resolve.
		if (b == null || b.getCubes().isEmpty()) return;
		String caminho = FormBodyParts.caminho(textura);
		if (caminho == null) return;
		// Example key: "path.png|1.0,0.5,0.0|1.0|true". Bones with the same texture, color, alpha
		// and face flag share one Grupo and one draw call, and the first cor array is kept.
		String chave = caminho + "|" + cor[0] + "," + cor[1] + "," + cor[2] + "|" + alfa + "|" + rosto;
		grupos.computeIfAbsent(chave, k -> new Grupo(caminho, cor, alfa, rosto, new LinkedHashSet<>()))
				.ossos().add(osso);
	}

	private static <T extends AbstractClientPlayer & GeoAnimatable> void desenharGrupo(
			DMZPlayerRenderer<T> r, BakedGeoModel model, Ossos o, PoseStack pose, T ator,
			MultiBufferSource buffers, Grupo g, float parcial, int luz, int overlay) {
		ResourceLocation tex = ResourceLocation.fromNamespaceAndPath("dragonminez", g.textura());

		// Alpha below 1 picks the translucent overlay; otherwise the cutout overlay is used.
		RenderType tipo = g.alfa() < 1.0f
				? ModRenderTypes.skinOverlayTranslucent(tex)
				: ModRenderTypes.skinOverlayCutout(tex);

		// Remember every bone's visibility so it can be restored after drawing
		boolean[][] flags = new boolean[o.todos.size()][];
		int i = 0;
		for (GeoBone b : o.todos) flags[i++] = new boolean[]{b.isHidden(), b.isHidingChildren()};

		// The previous set is saved and put back afterwards, so a nested call doesn't leave grupo
		// pointing at the wrong group.
		Set<String> anterior = grupo;
		grupo = g.ossos();
		GeoBone cabeca = g.rosto() ? o.porNome.get("head") : null;
		float pz = 0f, sx = 1f, sy = 1f, sz = 1f;
		if (cabeca != null) {
			// Slightly enlarge the head so the face layer sits just over the skin
			pz = cabeca.getPosZ();
			sx = cabeca.getScaleX();
			sy = cabeca.getScaleY();
			sz = cabeca.getScaleZ();
			// With scale 1.0 and Z position 0, the head becomes 1.002 on each axis and -0.002 on
			// Z.
			cabeca.setPosZ(pz - INFLAR_ROSTO);
			cabeca.setScaleX(sx + INFLAR_ROSTO);
			cabeca.setScaleY(sy + INFLAR_ROSTO);
			cabeca.setScaleZ(sz + INFLAR_ROSTO);
		}
		try {
			r.renderRaceDetail(MARCADOR_GRUPO,
					model, pose, buffers, ator, tipo, parcial, luz, overlay, g.cor(), g.alfa());
		} finally {
			// Restored in finally because the bones belong to the cached model and are reused on
			// later frames, even if rendering throws.
			if (cabeca != null) {
				cabeca.setPosZ(pz);
				cabeca.setScaleX(sx);
				cabeca.setScaleY(sy);
				cabeca.setScaleZ(sz);
			}
			grupo = anterior;
			i = 0;
			for (GeoBone b : o.todos) {
				boolean[] f = flags[i++];
				b.setHidden(f[0]);
				b.setChildrenHidden(f[1]);
			}
		}
	}

	record Paleta(float[] pele, float[] pele2, float[] pele3, float[] cabelo, float[] olhos,
				  float[] acento, float[] aura) {
		/**
		 * FIXA converts the table's own packed color; every other source maps to a palette slot.
		 */
		float[] cor(FormBodyTable.Cor c) {
			return switch (c.fonte()) {
				case PELE -> pele;
				case PELE2 -> pele2;
				case PELE3 -> pele3;
				case CABELO -> cabelo;
				case OLHOS -> olhos;
				case ACENTO -> acento;
				case AURA -> aura;
				case FIXA -> FormBodyTable.rgb(c.rgb());
			};
		}
	}

	static Paleta paleta(com.dragonminez.common.stats.character.Character c, FormBodyTable.Entrada e,
						 UnaryOperator<float[]> tinta) {

		float[] b1 = c.getRgbBodyColor();
		float[] b2 = c.getRgbBodyColor2();
		float[] b3 = c.getRgbBodyColor3();
		float[] cabelo = c.getRgbHairColor();
		float[] olhos = c.getRgbEye1Color();
		float[] aura = c.getRgbAuraColor();
		FormConfig.FormData[] camadas = {
				c.hasActiveForm() ? c.getActiveFormData() : null,
				c.hasActiveStackForm() ? c.getActiveStackFormData() : null
		};
		// Layers apply in order, active form then stack form. Each nonempty color string replaces
		// the one before, so a hair color set by both layers ends up as the stack form's.
		for (FormConfig.FormData f : camadas) {
			if (f == null) continue;
			if (tem(f.getBodyColor1())) b1 = f.getRgbBodyColor1();
			if (tem(f.getBodyColor2())) b2 = f.getRgbBodyColor2();
			if (tem(f.getBodyColor3())) b3 = f.getRgbBodyColor3();
			if (tem(f.getHairColor())) cabelo = f.getRgbHairColor();
			if (tem(f.getEye1Color())) olhos = f.getRgbEye1Color();
			if (tem(f.getAuraColor())) aura = f.getRgbAuraColor();
		}

		// Tint applies only to the three body colors and the hair; eyes, accent and aura stay
		// untinted.
		UnaryOperator<float[]> t = tinta == null ? UnaryOperator.identity() : tinta;

		float[] auraTabela = corDaTabela(e, "aura");
		float[] acento = corDaTabela(e, "acento");
		FormConfig.FormData forma = camadas[0];
		// When auraTrocada returns true for the table aura and the form's aura color, both aura
		// and accent use the form's aura.
		if (e != null && forma != null
				&& FormBodyTable.auraTrocada(e.cores().get("aura"), forma.getAuraColor())) {
			auraTabela = seguro(forma.getRgbAuraColor());
			acento = auraTabela;
		}
		// Aura falls back to the layered character aura, and accent falls back to the final aura.
		float[] auraFinal = auraTabela != null ? auraTabela : seguro(aura);
		return new Paleta(
				t.apply(seguro(b1)),
				t.apply(seguro(b2)),
				t.apply(seguro(b3)),
				t.apply(seguro(cabelo)),
				seguro(olhos),
				acento != null ? acento : auraFinal,
				auraFinal);
	}

	/**
	 * Returns null when there is no entry or the key is absent.
	 */
	private static float[] corDaTabela(FormBodyTable.Entrada e, String chave) {
		if (e == null) return null;
		Integer rgb = e.cores().get(chave);
		return rgb == null ? null : FormBodyTable.rgb(rgb);
	}

	private static boolean tem(String s) {
		return s != null && !s.isEmpty();
	}

	/**
	 * Returns a fresh three-element copy, so tinting it leaves the source array unchanged. A null
	 * or shorter array becomes white {1,1,1}.
	 */
	private static float[] seguro(float[] c) {
		return c != null && c.length >= 3 ? new float[]{c[0], c[1], c[2]} : new float[]{1f, 1f, 1f};
	}
}
