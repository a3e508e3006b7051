package com.dragonminez.champions.realidades.cliente.tela.base;

import com.dragonminez.champions.almas.cliente.tela.AlmaArte;
import com.dragonminez.champions.almas.cliente.tela.AlmasIcones;

/** Catálogo de desenhos reutilizáveis do mundo Realidades. Cada ícone tenta primeiro o recurso
 *  RASTER (textura) e, sem ele, cai no desenho VETORIAL (losango lapidado, glifos chapados).
 *  {@link #moeda} desenha o sprite em escala inteira, alinhado à grade de pixel. Stateless. */
public final class Icones {

    private Icones() {}

    // === Recursos de textura ===
    /** VESTÍGIO; a variante {@code _hd} é usada só em tamanhos grandes (ver {@link #vestigio}). */
    public static final String TEX_VESTIGIO = "dmz_realidades:textures/itens/vestigio.png";
    public static final String TEX_VESTIGIO_HD = "dmz_realidades:textures/itens/vestigio_hd.png";
    public static final String TEX_ESSENCIAS = "championscore:textures/legacy/necrotempus/textures/iconessencia.png";
    /** Cristal do fluxo: sprite vanilla, mostrado por {@link #moeda}. */
    public static final String TEX_FLUXO = "minecraft:textures/item/amethyst_shard.png";
    /** Moeda de zeni. */
    public static final String TEX_ZENI = "championscore:textures/legacy/necrotempus/textures/iconzeni.png";
    /** Moeda de TP. */
    public static final String TEX_TP = "championscore:textures/legacy/necrotempus/textures/icontp.png";
    /** Moeda de LUMENS. */
    public static final String TEX_LUMENS = "championscore:textures/legacy/necrotempus/textures/iconlumen.png";
    /** Moeda de PRESTÍGIO. */
    public static final String TEX_PRESTIGIO = "dragonminez:textures/item/champions/essencei.png";
    /** Cor do sprite do fragmento de alma. */
    public static final int COR_FRAG_ALMA = 0xFFB9C9FF;
    /** Cor do zeni. */
    public static final int COR_ZENI = 0xFFF5C542;

    // === Primitiva: ícone-moeda em escala inteira ===
    /** Blita a textura centrada em {@code (cx,cy)} com lado próximo de {@code 2*raioPx}, em escala
     *  inteira (1, 2, 3…) e com a origem alinhada à grade de pixel. Falso se o recurso não existe
     *  (largura <= 0), para o chamador cair no fallback vetorial. */
    public static boolean moeda(PincelRl p, String textura, float cx, float cy, float raioPx) {
        int[] sz = p.tamanho(textura);
        // A width of zero or less means the resource is absent. Nothing has been drawn yet, so the
        // caller can still draw its vector fallback.
        if (sz[0] <= 0) return false;
        float unidade = p.px();
        // Only the sprite width sets the scale, and the height reuses it, so the aspect ratio
        // holds. Example: raioPx 12, unit 1, sprite 16 wide gives 24/16 = 1.5, which rounds to 2,
        // so it is drawn 32 wide. A target of 10 gives 20/16 = 1.25, which rounds to 1. The max(1,
        // …) keeps tiny targets at native size, so the icon can end up larger than asked.
        int escala = Math.max(1, Math.round((raioPx * 2f) / unidade / sz[0])); // inteiro >= 1
        float w = sz[0] * escala * unidade;
        float h = sz[1] * escala * unidade;
        // The origin is snapped to a multiple of the unit so every texel covers whole pixels.
        // Example: cx 10.3 and w 32 gives 10.3 - 16 = -5.7, which snaps to -6.
        p.imagemPixel(textura, Math.round((cx - w / 2f) / unidade) * unidade,
                Math.round((cy - h / 2f) / unidade) * unidade, w, h, TemaRl.alfa(0xFFFFFFFF, 1f));
        return true;
    }

    /** Caminho da textura de um protótipo. */
    public static String texPrototipo(String idPrototipo) {
        return "dmz_realidades:textures/prototipos/" + idPrototipo + ".png";
    }

    /** Caminho da textura de uma regra. */
    public static String texRegra(String idRegra) {
        return "dmz_realidades:textures/regras/" + idRegra + ".png";
    }

    /** Caminho da textura de um ícone da oficina. */
    public static String texOficina(String idIcone) {
        return "dmz_realidades:textures/oficina/" + idIcone + ".png";
    }

    // === Moedas e itens (raster com fallback vetorial) ===

    /** VESTÍGIO: a textura enche o quadrado centrado de meio-lado {@code raioPx * 1.15}. Sem a
     *  textura, cai no losango lapidado. */
    public static void vestigio(PincelRl p, float cx, float cy, float raioPx) {
        // a versão HD só quando o alvo passa de 24 px de tela e o recurso existe
        String textura = (raioPx / p.px() > 24f) && p.existe(TEX_VESTIGIO_HD) ? TEX_VESTIGIO_HD : TEX_VESTIGIO;
        // textura is used rather than moeda, so the HD or base image fills the square at any size.
        // If neither exists, the diamond fallback below is drawn.
        if (textura(p, textura, cx, cy, raioPx * 1.15f, 1f)) return;
        // fallback sem a textura: losango em degradê com faceta clara e contorno
        float esticoX = raioPx * 0.72f;
        Formas.losangoGrad(p, cx, cy, esticoX, raioPx, 0xFFF2C2FF, 0xFF6E2C86);
        Formas.poligono(p, new float[]{cx, cx, cx - esticoX}, new float[]{cy - raioPx, cy + raioPx * 0.2f, cy},
                TemaRl.alfa(0xFFFFFFFF, 0.38f));
        // The border is at least one px thick so it does not vanish at small radii.
        Formas.losangoAro(p, cx, cy, esticoX, raioPx, Math.max(p.px(), raioPx * 0.10f),
                TemaRl.alfa(0xFFF2C2FF, 0.9f));
    }

    /** FLUXO: o cristal vanilla; sem ele, um relâmpago laranja em dois polígonos. */
    public static void fluxo(PincelRl p, float cx, float cy, float raioPx) {
        // The fallback polygons are the same shapes as fluxoGlifo, so edits to one must be copied
        // to the other. The upper piece is lightened and the lower piece uses the base colour.
        if (moeda(p, TEX_FLUXO, cx, cy, raioPx * 1.1f)) return;
        int cor = 0xFFFFA445; // laranja
        Formas.poligono(p, new float[]{cx + raioPx * 0.25f, cx - raioPx * 0.55f, cx - raioPx * 0.02f, cx + raioPx * 0.05f},
                new float[]{cy - raioPx, cy + raioPx * 0.12f, cy + raioPx * 0.12f, cy - raioPx * 0.05f}, TemaRl.clarear(cor, 0.25f));
        Formas.poligono(p, new float[]{cx - raioPx * 0.05f, cx + raioPx * 0.55f, cx - raioPx * 0.25f, cx + raioPx * 0.02f},
                new float[]{cy + raioPx * 0.05f, cy - raioPx * 0.12f, cy + raioPx, cy - raioPx * 0.12f}, cor);
    }

    /** VIDA: losango preenchido com halo (ligada) ou só o contorno (desligada). */
    public static void vida(PincelRl p, float cx, float cy, float raioPx, boolean ligada) {
        int cor = 0xFFFF6B8A;
        if (ligada) {
            p.halo(cx, cy, raioPx * 2.2f, raioPx * 2.2f, cor, 0.25f);
            Formas.losangoGrad(p, cx, cy, raioPx * 0.8f, raioPx, TemaRl.clarear(cor, 0.4f), TemaRl.escurecer(cor, 0.3f));
            Formas.poligono(p, new float[]{cx, cx, cx - raioPx * 0.8f}, new float[]{cy - raioPx, cy, cy},
                    TemaRl.alfa(0xFFFFFFFF, 0.3f));
        } else {
            Formas.losangoAro(p, cx, cy, raioPx * 0.8f, raioPx, Math.max(p.px(), raioPx * 0.18f), TemaRl.alfa(cor, 0.45f));
        }
    }

    /** CADEADO pixelado (trancado): aro em U acima + corpo retangular. */
    public static void cadeado(PincelRl p, float cx, float cy, float raioPx, int corTracado) {
        // The body is 1.3 radii wide, and the shackle and body heights derive from h.
        float l = raioPx * 1.3f, h = raioPx * 1.0f;
        // aro em U (arco + duas hastes)
        Formas.arco(p, cx, cy - h * 0.18f, raioPx * 0.45f, Math.max(p.px(), raioPx * 0.20f), (float) Math.PI, (float) (Math.PI * 2), corTracado);
        Formas.linha(p, cx - raioPx * 0.45f, cy - h * 0.20f, cx - raioPx * 0.45f, cy + h * 0.05f, Math.max(p.px(), raioPx * 0.20f), corTracado);
        Formas.linha(p, cx + raioPx * 0.45f, cy - h * 0.20f, cx + raioPx * 0.45f, cy + h * 0.05f, Math.max(p.px(), raioPx * 0.20f), corTracado);
        // corpo
        p.plate(Math.round(cx - l / 2f), Math.round(cy), Math.max(2, Math.round(l)), Math.max(2, Math.round(h * 0.75f)), 1, corTracado);
    }

    /** CHECK pixelado (sucesso): dois traços grossos. */
    public static void tique(PincelRl p, float cx, float cy, float raioPx, int cor) {
        // The check stroke is never thinner than 1.2 px, so it stays readable at small radii.
        float esp = Math.max(p.px() * 1.2f, raioPx * 0.26f);
        Formas.linha(p, cx - raioPx * 0.7f, cy, cx - raioPx * 0.2f, cy + raioPx * 0.5f, esp, cor);
        Formas.linha(p, cx - raioPx * 0.25f, cy + raioPx * 0.5f, cx + raioPx * 0.75f, cy - raioPx * 0.55f, esp, cor);
    }

    /** RELÓGIO pixelado (cooldown/tempo): aro + dois ponteiros. */
    public static void relogio(PincelRl p, float cx, float cy, float raioPx, int cor) {
        // relogio uses its own stroke of 0.16 radius, even when it is called from glifo.
        float esp = Math.max(p.px(), raioPx * 0.16f);
        Formas.anel(p, cx, cy, raioPx * 0.85f, esp, cor);
        Formas.linha(p, cx, cy, cx, cy - raioPx * 0.55f, esp, cor);
        Formas.linha(p, cx, cy, cx + raioPx * 0.4f, cy, esp, cor);
    }

    /** COROA pixelada: base + três picos chapados. */
    public static void coroa(PincelRl p, float cx, float cy, float raioPx, int cor) {
        Formas.poligono(p, new float[]{cx - raioPx, cx + raioPx, cx + raioPx * 0.85f, cx - raioPx * 0.85f},
                new float[]{cy + raioPx * 0.15f, cy + raioPx * 0.15f, cy + raioPx * 0.6f, cy + raioPx * 0.6f}, cor);
        Formas.poligono(p, new float[]{cx - raioPx, cx - raioPx * 0.55f, cx - raioPx * 0.1f, cx - raioPx},
                new float[]{cy - raioPx * 0.55f, cy + raioPx * 0.15f, cy + raioPx * 0.15f, cy + raioPx * 0.15f}, cor);
        Formas.poligono(p, new float[]{cx, cx + raioPx * 0.35f, cx - raioPx * 0.35f},
                new float[]{cy - raioPx * 0.75f, cy + raioPx * 0.15f, cy + raioPx * 0.15f}, cor);
        Formas.poligono(p, new float[]{cx + raioPx, cx + raioPx, cx + raioPx * 0.1f, cx + raioPx * 0.55f},
                new float[]{cy - raioPx * 0.55f, cy + raioPx * 0.15f, cy + raioPx * 0.15f, cy + raioPx * 0.15f}, cor);
    }

    // === Ícones-gema dos PROTÓTIPOS ===

    /** Cor de cada nível do protótipo (qualquer outro nível usa a cor do nível 1). */
    public static int corNivel(int nivel) {
        // Level 1, 0, negatives and anything above 4 all fall to the default colour.
        return switch (nivel) {
            case 2 -> 0xFFB58CFF;
            case 3 -> 0xFFEBC568;
            case 4 -> 0xFFB8FFF2;
            default -> 0xFF9EC9E8;
        };
    }

    /** O PROTÓTIPO: a textura {@code textures/prototipos/<id>.png} quando existe; senão a gema na cor
     *  do nível com o glifo do protótipo por cima. */
    public static void prototipo(PincelRl p, String idPrototipo, int nivel, float cx, float cy, float raioPx, float brilha) {
        // This path must match texPrototipo. A null id yields a path ending in "null.png". It is
        // used only if that resource exists; otherwise the gem is drawn with no glyph, because
        // glifoDe(null) is NENHUM.
        String rasterProto = "dmz_realidades:textures/prototipos/" + idPrototipo + ".png";
        if (textura(p, rasterProto, cx, cy, raioPx * 1.1f, 1f)) return;
        int cor = corNivel(nivel);
        gema(p, cx, cy, raioPx, cor, brilha);
        glifo(p, glifoDe(idPrototipo), cx, cy, raioPx * 0.5f, TemaRl.alfa(0xFF0B1218, 0.78f));
    }

    /** Desenha a textura num quadrado de lado {@code 2*raioPx} centrado em {@code (cx,cy)};
     *  {@code brilha} é a opacidade. Falso se o caminho é nulo ou o recurso não existe. */
    public static boolean textura(PincelRl p, String textura, float cx, float cy, float raioPx, float brilha) {
        // Unlike moeda, this stretches the texture to any float size with no snapping. A null path
        // returns false before p is touched.
        if (textura == null || !p.existe(textura)) return false;
        p.imagem(textura, cx - raioPx, cy - raioPx, raioPx * 2f, raioPx * 2f, TemaRl.alfa(0xFFFFFFFF, brilha));
        return true;
    }

    /** GEMA lapidada: losango com quatro facetas, cinta central, contorno e lampejo. */
    public static void gema(PincelRl p, float cx, float cy, float raioPx, int cor, float brilha) {
        // Radii of 0.5 or less draw nothing at all, not even the halo.
        if (raioPx <= 0.5f) return;
        // The halo is skipped for brilha of 0.01 or less, and its alpha scales as 0.55*brilha.
        // Example: brilha 0.5 gives 0.275.
        if (brilha > 0.01f) p.halo(cx, cy, raioPx * 2.6f, raioPx * 2.6f, cor, 0.55f * brilha);
        int meioCima = TemaRl.clarear(cor, 0.55f), meioBaixo = TemaRl.escurecer(cor, 0.45f);
        int sombra = TemaRl.escurecer(cor, 0.68f);
        // Later shapes paint over earlier ones: base, then facets, then centre diamond, then
        // outline, then glint. Reordering them hides layers.
        Formas.losangoGrad(p, cx, cy, raioPx, raioPx, meioCima, meioBaixo); // corpo base
        // 4 facetas triangulares (NW/NE/SW/SE) com o vértice no centro
        Formas.poligono(p, new float[]{cx, cx, cx - raioPx}, new float[]{cy - raioPx, cy, cy},
                TemaRl.alfa(TemaRl.clarear(cor, 0.72f), 0.85f)); // NW
        Formas.poligono(p, new float[]{cx, cx + raioPx, cx}, new float[]{cy - raioPx, cy, cy},
                TemaRl.alfa(TemaRl.clarear(cor, 0.25f), 0.80f)); // NE
        Formas.poligono(p, new float[]{cx - raioPx, cx, cx}, new float[]{cy, cy, cy + raioPx},
                TemaRl.alfa(cor, 0.80f)); // SW
        Formas.poligono(p, new float[]{cx, cx + raioPx, cx}, new float[]{cy, cy, cy + raioPx},
                TemaRl.alfa(sombra, 0.85f)); // SE
        // losango claro menor no centro
        float cintaR = raioPx * 0.42f;
        // The centre diamond sits 4% of the radius above centre.
        Formas.losangoGrad(p, cx, cy - raioPx * 0.04f, cintaR, cintaR,
                TemaRl.alfa(TemaRl.clarear(cor, 0.85f), 0.95f), TemaRl.alfa(TemaRl.clarear(cor, 0.30f), 0.90f));
        Formas.losangoAro(p, cx, cy, raioPx, raioPx, Math.max(p.px(), raioPx * 0.07f), TemaRl.alfa(TemaRl.clarear(cor, 0.70f), 0.90f)); // contorno
        Formas.lampejo(p, cx - raioPx * 0.38f, cy - raioPx * 0.42f, raioPx * 0.32f, TemaRl.alfa(0xFFFFFFFF, 0.85f)); // brilho NW
    }

    /** O ícone de uma REGRA: a textura {@code textures/regras/<id>.png} quando existe; senão o
     *  losango na cor dada com o glifo da regra. */
    public static void regra(PincelRl p, String idRegra, float cx, float cy, float raioPx, int corenvel) {
        String regraRaster = "dmz_realidades:textures/regras/" + idRegra + ".png";
        if (textura(p, regraRaster, cx, cy, raioPx * 1.1f, 1f)) return;
        // fallback vetorial: losango da cor + símbolo
        Formas.losangoGrad(p, cx, cy, raioPx, raioPx, TemaRl.clarear(corenvel, 0.35f), TemaRl.escurecer(corenvel, 0.35f));
        Formas.losangoAro(p, cx, cy, raioPx, raioPx, Math.max(p.px(), raioPx * 0.09f), TemaRl.alfa(TemaRl.clarear(corenvel, 0.7f), 0.9f));
        glifo(p, glifoRegra(idRegra), cx, cy, raioPx * 0.5f, TemaRl.alfa(0xFF120818, 0.80f));
    }

    // === Ícones-gema da OFICINA ===

    /** Cor por id do sistema; ids {@code vis_*} e {@code zeni*} têm cor própria. */
    public static int corSistema(String idIcone) {
        // A null id gives the same colour as the default and as caixa_divergente.
        if (idIcone == null) return 0xFFE07CFF;
        return switch (idIcone) {
            case "essencias" -> 0xFF7FE6C4;
            case "prestigio" -> 0xFFF2C14E;
            case "frag_alma" -> 0xFFB8C6FF;
            case "frag_artefato" -> 0xFF7EC4F0;
            case "estabilizador" -> 0xFFE7A0FF;
            case "chave_convergencia" -> 0xFFF6A985;
            case "ponteiro_garantia" -> 0xFFE4D6FF;
            case "caixa_divergente" -> 0xFFE07CFF;
            // Exact ids are matched first. Prefix tests only apply to ids not listed above, and
            // vis_ is tested before zeni.
            default -> idIcone.startsWith("vis_") ? 0xFFB8FFF2
                    : idIcone.startsWith("zeni") ? COR_ZENI : 0xFFE07CFF;
        };
    }

    /** O ícone do item dentro da OFICINA: a moeda do recurso sobre um disco escuro quando há o
     *  sprite (essências, prestígio, zeni, fragmento de alma), senão a textura
     *  {@code textures/oficina/<id>.png}, senão a gema na cor do sistema.
     *  {@code brilha} controla a intensidade do halo. */
    public static void oficina(PincelRl p, String idIcone, float cx, float cy, float raioPx, float brilha) {
        // Branch order matters. Essências, prestígio and zeni take the coin path only when their
        // texture exists, and otherwise fall through to the oficina texture and then the gem.
        // frag_alma has no existence check, so it always returns here.
        if ("essencias".equals(idIcone) && p.existe(TEX_ESSENCIAS)) {
            // This repeats fundoMoeda's halo, disc and ring inline, so changes to either must be
            // copied to the other.
            if (brilha > 0.01f) p.halo(cx, cy, raioPx * 2.4f, raioPx * 2.4f, corSistema(idIcone), 0.5f * brilha);
            Formas.disco(p, cx, cy, raioPx * 1.05f, TemaRl.alfa(0xFF0A1A22, 0.85f));
            Formas.anel(p, cx, cy, raioPx * 1.05f, Math.max(p.px(), raioPx * 0.08f), TemaRl.alfa(corSistema(idIcone), 0.7f));
            moeda(p, TEX_ESSENCIAS, cx, cy, raioPx * 0.8f);
            return;
        }
        if ("prestigio".equals(idIcone) && p.existe(TEX_PRESTIGIO)) {
            fundoMoeda(p, idIcone, cx, cy, raioPx, brilha);
            moeda(p, TEX_PRESTIGIO, cx, cy, raioPx * 0.8f);
            return;
        }
        if (idIcone != null && idIcone.startsWith("zeni") && p.existe(TEX_ZENI)) {
            fundoMoeda(p, idIcone, cx, cy, raioPx, brilha);
            moeda(p, TEX_ZENI, cx, cy, raioPx * 0.8f);
            return;
        }
        if ("frag_alma".equals(idIcone)) {
            fundoMoeda(p, idIcone, cx, cy, raioPx, brilha);
            // The cast truncates. Example: raioPx 20 gives 20*1.6/16 = 2, so k is 2 and the sprite
            // is 32 px. raioPx 19 gives 1.9, so k is 1. Shifting by 8*k centres the 16-px sprite.
            int k = Math.max(1, (int) (raioPx * 1.6f / 16f)); // sprite de 16px centrado, escala inteira
            // Rounding puts the sprite origin on a whole pixel.
            AlmaArte.sprite(p, AlmasIcones.FRAG, Math.round(cx - 8 * k), Math.round(cy - 8 * k), COR_FRAG_ALMA, k, 1f);
            return;
        }
        // A null id reaches this point only as the text "null" inside the path.
        if (textura(p, "dmz_realidades:textures/oficina/" + idIcone + ".png", cx, cy, raioPx * 1.1f, 1f)) return;
        gema(p, cx, cy, raioPx, corSistema(idIcone), brilha);
    }

    /** Fundo das moedas da oficina: halo opcional + disco escuro + anel na cor do sistema. */
    static void fundoMoeda(PincelRl p, String idIcone, float cx, float cy, float raioPx, float brilha) {
        if (brilha > 0.01f) p.halo(cx, cy, raioPx * 2.4f, raioPx * 2.4f, corSistema(idIcone), 0.5f * brilha);
        Formas.disco(p, cx, cy, raioPx * 1.05f, TemaRl.alfa(0xFF0A1A22, 0.85f));
        Formas.anel(p, cx, cy, raioPx * 1.05f, Math.max(p.px(), raioPx * 0.08f), TemaRl.alfa(corSistema(idIcone), 0.7f));
    }

    // === Glifos-símbolo ===
    public enum Glifo { ONDA, SETA, RADAR, LUZ, PORTA, RELOGIO, TORRETA, BATERIA, GANCHO, ALVO, ESCUDO, MOLA, ESTRELA,
        RAIO, ESPIRAL, OLHO, NENHUM }

    /** Glifo-símbolo por id de PROTÓTIPO. */
    static Glifo glifoDe(String id) {
        // A null id draws no glyph. Any unknown id draws ESTRELA.
        if (id == null) return Glifo.NENHUM;
        return switch (id) {
            case "radar_nexo" -> Glifo.RADAR;
            case "lanterna_aura" -> Glifo.LUZ;
            case "leitor_rota" -> Glifo.PORTA;
            case "maquina_tempo_portatil", "motor_maquina" -> Glifo.RELOGIO;
            case "torreta_capsula" -> Glifo.TORRETA;
            case "coletor_ki" -> Glifo.BATERIA;
            case "gancho_retorno" -> Glifo.GANCHO;
            case "sinalizador_bulma", "fixador_molecular" -> Glifo.ALVO;
            case "campo_estase" -> Glifo.ESCUDO;
            case "amortecedor_inercial" -> Glifo.MOLA;
            case "luva_gravidade" -> Glifo.ONDA;
            case "botas_propulsoras" -> Glifo.SETA;
            case "canhao_nexo" -> Glifo.RAIO;
            case "isca_holografica" -> Glifo.OLHO;
            default -> Glifo.ESTRELA;
        };
    }

    /** Glifo-símbolo por id de REGRA. */
    static Glifo glifoRegra(String id) {
        // A null id gives NENHUM. Several rule ids share one glyph, such as RAIO and ALVO.
        if (id == null) return Glifo.NENHUM;
        return switch (id) {
            case "gravidade_x10", "peso_dobrado" -> Glifo.ONDA;
            case "contra_relogio", "salto_tempo" -> Glifo.RELOGIO;
            case "ki_transbordante" -> Glifo.RAIO;
            case "terra_sem_sol" -> Glifo.LUZ;
            case "esferas_corrompidas" -> Glifo.ALVO;
            case "feitico_babidi", "lei_rei" -> Glifo.ESCUDO;
            case "apagamento" -> Glifo.RAIO;
            case "buraco_zona_mortal" -> Glifo.ESPIRAL;
            case "alarme_rastreador" -> Glifo.RADAR;
            case "despertar_tita" -> Glifo.ALVO;
            default -> Glifo.ESTRELA;
        };
    }

    /** Desenha o símbolo chapado centrado em (cx,cy) com linhas/círculos; {@code NENHUM} não desenha nada. */
    public static void glifo(PincelRl p, Glifo g, float cx, float cy, float raioPx, int cor) {
        // The stroke is at least one px. g must not be null, because a switch on a null enum
        // throws NullPointerException.
        float esp = Math.max(p.px(), raioPx * 0.22f);
        switch (g) {
            case ONDA -> { // gravidade: dois arcos concêntricos
                Formas.arco(p, cx, cy + raioPx * 0.5f, raioPx * 0.45f, esp, (float) Math.PI, (float) (Math.PI * 2), cor);
                Formas.arco(p, cx, cy + raioPx * 0.5f, raioPx * 0.95f, esp, (float) (Math.PI * 1.1f), (float) (Math.PI * 1.9f), cor);
            }
            case SETA -> { // seta para cima
                Formas.linha(p, cx, cy + raioPx * 0.8f, cx, cy - raioPx * 0.5f, esp, cor);
                Formas.poligono(p, new float[]{cx, cx + raioPx * 0.55f, cx - raioPx * 0.55f},
                        new float[]{cy - raioPx * 0.95f, cy - raioPx * 0.25f, cy - raioPx * 0.25f}, cor);
            }
            case RADAR -> { // varredura
                Formas.anel(p, cx, cy, raioPx * 0.8f, esp, cor);
                Formas.linha(p, cx, cy, cx + raioPx * 0.6f, cy - raioPx * 0.5f, esp, cor);
                Formas.disco(p, cx, cy, esp, cor);
            }
            case LUZ -> { // sol: disco + 8 raios
                Formas.disco(p, cx, cy, raioPx * 0.35f, cor);
                for (int i = 0; i < 8; i++) {
                    // The angle steps by π/4, giving 8 rays 45° apart. Each ray runs from 0.55 to
                    // 0.9 radius and is drawn 20% thinner than the stroke.
                    double a = Math.PI * i / 4;
                    Formas.linha(p, cx + (float) Math.cos(a) * raioPx * 0.55f, cy + (float) Math.sin(a) * raioPx * 0.55f,
                            cx + (float) Math.cos(a) * raioPx * 0.9f, cy + (float) Math.sin(a) * raioPx * 0.9f, esp * 0.8f, cor);
                }
            }
            case PORTA -> { // porta em arco
                Formas.linha(p, cx - raioPx * 0.5f, cy + raioPx * 0.8f, cx - raioPx * 0.5f, cy - raioPx * 0.6f, esp, cor);
                Formas.linha(p, cx + raioPx * 0.5f, cy + raioPx * 0.8f, cx + raioPx * 0.5f, cy - raioPx * 0.6f, esp, cor);
                Formas.arco(p, cx, cy - raioPx * 0.6f, raioPx * 0.5f, esp, (float) Math.PI, (float) (Math.PI * 2), cor);
            }
            // This delegates to relogio with the full glyph radius, so it ignores esp.
            case RELOGIO -> relogio(p, cx, cy, raioPx, cor);
            case TORRETA -> { // cúpula + cano inclinado + trilho
                Formas.disco(p, cx, cy + raioPx * 0.25f, raioPx * 0.45f, cor);
                Formas.linha(p, cx, cy + raioPx * 0.2f, cx + raioPx * 0.85f, cy - raioPx * 0.6f, esp * 1.2f, cor);
                Formas.linha(p, cx - raioPx * 0.7f, cy + raioPx * 0.85f, cx + raioPx * 0.7f, cy + raioPx * 0.85f, esp, cor);
            }
            case BATERIA -> { // pilha
                // plate needs integer bounds. max(2, …) keeps the battery body visible at tiny
                // radii.
                p.plate(Math.round(cx - raioPx * 0.45f), Math.round(cy - raioPx * 0.6f),
                        Math.max(2, Math.round(raioPx * 0.9f)), Math.max(2, Math.round(raioPx * 1.4f)), 1, cor);
                Formas.linha(p, cx - raioPx * 0.2f, cy - raioPx * 0.85f, cx + raioPx * 0.2f, cy - raioPx * 0.85f, esp, cor);
            }
            case GANCHO -> { // gancho
                Formas.linha(p, cx + raioPx * 0.3f, cy - raioPx * 0.85f, cx + raioPx * 0.3f, cy + raioPx * 0.2f, esp, cor);
                Formas.arco(p, cx, cy + raioPx * 0.2f, raioPx * 0.3f, esp, 0f, (float) Math.PI, cor);
                Formas.linha(p, cx - raioPx * 0.3f, cy + raioPx * 0.2f, cx - raioPx * 0.3f, cy - raioPx * 0.1f, esp, cor);
            }
            case ALVO -> { // mira
                Formas.anel(p, cx, cy, raioPx * 0.7f, esp, cor);
                Formas.disco(p, cx, cy, raioPx * 0.22f, cor);
                Formas.linha(p, cx - raioPx, cy, cx - raioPx * 0.45f, cy, esp, cor);
                Formas.linha(p, cx + raioPx * 0.45f, cy, cx + raioPx, cy, esp, cor);
            }
            case ESCUDO -> { // escudo
                Formas.poligono(p, new float[]{cx, cx + raioPx * 0.75f, cx + raioPx * 0.6f, cx, cx - raioPx * 0.6f, cx - raioPx * 0.75f},
                        new float[]{cy - raioPx * 0.9f, cy - raioPx * 0.5f, cy + raioPx * 0.35f, cy + raioPx * 0.9f,
                                cy + raioPx * 0.35f, cy - raioPx * 0.5f}, cor);
            }
            case MOLA -> { // três traços inclinados
                for (int i = 0; i < 3; i++) {
                    // Each stroke rises 0.25 radius from left to right, and strokes are 0.55
                    // radius apart. Example: i=0 runs from -0.6r to -0.35r, and i=2 runs from 0.5r
                    // to 0.75r.
                    float y = cy - raioPx * 0.6f + i * raioPx * 0.55f;
                    Formas.linha(p, cx - raioPx * 0.6f, y, cx + raioPx * 0.6f, cy - raioPx * 0.35f + i * raioPx * 0.55f, esp, cor);
                }
            }
            // The lightning glyph is the fluxo fallback in a single colour.
            case RAIO -> fluxoGlifo(p, cx, cy, raioPx, cor);
            case ESPIRAL -> { // três arcos crescentes
                for (int i = 0; i < 3; i++) {
                    // The radii are 0.30, 0.58 and 0.86 of the radius. Each arc starts 1.4 rad
                    // further round and spans 1.3π.
                    Formas.arco(p, cx, cy, raioPx * (0.3f + i * 0.28f), esp, (float) (i * 1.4), (float) (i * 1.4 + Math.PI * 1.3), cor);
                }
            }
            case OLHO -> { // olho
                Formas.poligono(p, new float[]{cx - raioPx * 0.95f, cx, cx + raioPx * 0.95f, cx},
                        new float[]{cy, cy - raioPx * 0.5f, cy, cy + raioPx * 0.5f}, cor);
                Formas.disco(p, cx, cy, raioPx * 0.25f, TemaRl.alfa(0xFFFFFFFF, 0.80f));
            }
            case ESTRELA -> Formas.lampejo(p, cx, cy, raioPx * 0.95f, cor);
            case NENHUM -> { }
        }
    }

    /** Relâmpago do glifo RAIO: os dois polígonos do {@link #fluxo} numa cor só. */
    static void fluxoGlifo(PincelRl p, float cx, float cy, float raioPx, int cor) {
        // The geometry must stay identical to the two polygons in fluxo.
        Formas.poligono(p, new float[]{cx + raioPx * 0.25f, cx - raioPx * 0.55f, cx - raioPx * 0.02f, cx + raioPx * 0.05f},
                new float[]{cy - raioPx, cy + raioPx * 0.12f, cy + raioPx * 0.12f, cy - raioPx * 0.05f}, cor);
        Formas.poligono(p, new float[]{cx - raioPx * 0.05f, cx + raioPx * 0.55f, cx - raioPx * 0.25f, cx + raioPx * 0.02f},
                new float[]{cy + raioPx * 0.05f, cy - raioPx * 0.12f, cy + raioPx, cy - raioPx * 0.12f}, cor);
    }

}
