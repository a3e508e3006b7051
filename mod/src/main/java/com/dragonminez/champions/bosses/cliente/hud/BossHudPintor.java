package com.dragonminez.champions.bosses.cliente.hud;

import com.dragonminez.champions.bosses.comum.BossParteVisao;
import com.dragonminez.champions.bosses.comum.BossResultadoVisao;
import com.dragonminez.champions.bosses.comum.BossVisao;
import com.dragonminez.champions.client.OverlayPacking;
import com.dragonminez.champions.torneio.cliente.desenho.Pincel;
import com.dragonminez.champions.torneio.cliente.desenho.Textos;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class BossHudPintor {

    public static final int MAX_GRUPO = 5;
    public static final int MAX_TOP = 3;
    private static final String HUD_PREFIX = "bosses.hud.";
    private static final String REVIVER_PREFIX = "bosses.reviver.";

    private BossHudPintor() {
    }

    public static BossHudLayout.Demanda demanda(Pincel p, Textos t, BossHudEstado.Quadro q) {
        int lw = (q.caido && q.golpe == null)
                ? Math.max(BossHudPecas.larguraCaido(p, textoCaido(t, q), sub1Caido(t), subCaido(t, q)),
                        ajudaCaido(t, q).isEmpty() ? 0 : BossHudPecas.lw(p, ajudaCaido(t, q), 9.0) + 20)
                : 0;
        int lwAssistir = 0;
        if (q.assistindo && q.golpe == null) lwAssistir = BossHudPecas.larguraAssistir(p, textoAssistir(t, q));
        int lwGuia = 0;
        if (!q.levantarNome.isEmpty()) {
            if (levantarNovo(t, q)) {
                lwGuia = ReviverPecas.larguraLevantar(p, linhaLevantar(t, q), teclaDoModo(q));
            } else {
                lwGuia = BossHudPecas.larguraLevantar(p, t.t(HUD_PREFIX + "levantar", q.levantarNome));
            }
        }
        int hParte = (q.parte != null) ? BossHudPecas.alturaSuaParte(linhasParte(q.parte, q.nomeJogador).size()) : 0;
        int hGrupo = 0;
        if (q.grupo != null) {
            int linhas = membros(q).size() + (maisDoGrupo(q) > 0 ? 1 : 0);
            hGrupo = BossHudPecas.alturaGrupo(linhas);
        }
        boolean soltaOut = (q.barra == null) && (q.outra != null);
        boolean lutaOut = (q.barra != null) && (q.outra != null);
        return new BossHudLayout.Demanda(q.barra != null, q.placa != null, q.alerta != null,
                q.golpe != null, lw, lwAssistir, lwGuia, hParte, hGrupo, soltaOut, lutaOut);
    }

    public static void desenhar(Pincel p, Textos t, BossHudEstado.Quadro q, BossHudLayout.Plano pl,
                                OverlayPacking.Box boxParte, OverlayPacking.Box boxGrupo, String golpeOrigem) {
        if (q.barra != null && pl.barra != null) {
            OverlayPacking.Box b = pl.barra;
            float de = 1f - q.barra.alfa;
            p.comAlfa(q.barra.alfa, () -> p.desloca(0f, Math.round(-6f * de), () -> barra(p, t, q.barra, b)));
        } else if (q.outra != null && pl.barra != null) {
            OverlayPacking.Box b = pl.barra;
            float de = 1f - q.outra.alfa;
            p.comAlfa(q.outra.alfa, () -> p.desloca(0f, Math.round(-6f * de), () -> barraOutra(p, t, q.outra, b)));
        }
        if (q.outra != null && q.outra.compacta && pl.compacta != null) {
            OverlayPacking.Box c = pl.compacta;
            p.comAlfa(q.outra.alfa, () -> barraCompacta(p, t, q.outra, c));
        }
        if (q.placa != null && pl.placa != null) {
            OverlayPacking.Box b = pl.placa;
            float de = 1f - q.placa.alfa;
            p.comAlfa(q.placa.alfa, () -> p.desloca(0f, Math.round(-6f * de), () -> placa(p, t, q.placa, b)));
        }
        if (q.alerta != null && pl.alerta != null) {
            OverlayPacking.Box b = pl.alerta;
            p.comAlfa(q.alerta.alfa, () -> alerta(p, t, q.alerta, b));
        }
        if (q.parte != null && boxParte != null) {
            p.comAlfa(q.parteAlfa, () -> suaParte(p, t, q.parte, q.nomeJogador, boxParte, q.agora));
        }
        if (q.grupo != null && boxGrupo != null) {
            p.comAlfa(q.grupoAlfa, () -> grupo(p, t, q, boxGrupo));
        }
        if (q.golpe != null && pl.golpe != null) {
            OverlayPacking.Box b = pl.golpe;
            String aviso = q.caido ? textoCaido(t, q) : (q.assistindo ? t.t(HUD_PREFIX + "sem_vidas") : null);
            p.comAlfa(q.golpeAlfa, () -> golpe(p, t, q.golpe, q.barra != null ? q.barra.v.bossId : "", golpeOrigem, b, aviso));
        }
        if (q.caido && pl.caido != null) {
            p.comAlfa(q.caidoAlfa, () -> BossHudPecas.caido(p, pl.caido.x(), pl.caido.y(), pl.caido.width(),
                    textoCaido(t, q), sub1Caido(t), subCaido(t, q), q.caidoFrac,
                    ajudaCaido(t, q), q.caidoAjudaFrac));
        }
        if (q.assistindo && pl.assistir != null) {
            p.comAlfa(q.assistirAlfa, () -> BossHudPecas.assistir(p, pl.assistir.x(), pl.assistir.y(),
                    pl.assistir.width(), textoAssistir(t, q)));
        }
        if (!q.levantarNome.isEmpty() && pl.levantar != null) {
            if (levantarNovo(t, q)) {
                p.comAlfa(q.levantarAlfa, () -> ReviverPecas.levantar(p, pl.levantar.x(), pl.levantar.y(),
                        pl.levantar.width(), q.levantarEstado, linhaLevantar(t, q), teclaDoModo(q),
                        q.levantarFrac, segundosLevantar(t, q)));
            } else {
                p.comAlfa(q.levantarAlfa, () -> BossHudPecas.levantar(p, pl.levantar.x(), pl.levantar.y(),
                        pl.levantar.width(), t.t(HUD_PREFIX + "levantar", q.levantarNome), q.levantarFrac));
            }
        }
    }

    static boolean levantarNovo(Textos t, BossHudEstado.Quadro q) {
        return q.levantarModo != 0 && t.tem(REVIVER_PREFIX + "segure");
    }

    static String teclaDoModo(BossHudEstado.Quadro q) {
        boolean soMantem = (q.levantarModo & 1) != 0;
        String tecla = soMantem ? q.teclaLevantar : q.teclaShift;
        if (tecla == null || tecla.isEmpty()) tecla = soMantem ? "M" : "Shift";
        return tecla;
    }

    static String linhaLevantar(Textos t, BossHudEstado.Quadro q) {
        switch (q.levantarEstado) {
            case 1 -> {
                return t.t(REVIVER_PREFIX + "levantando", BossHudTexto.up(q.levantarNome));
            }
            case 2 -> {
                return t.t(REVIVER_PREFIX + "apoio", q.levantarQuem, q.levantarNome);
            }
            default -> {
                return t.t(REVIVER_PREFIX + "segure", "\u0001", q.levantarNome);
            }
        }
    }

    static String segundosLevantar(Textos t, BossHudEstado.Quadro q) {
        if (q.levantarEstado != 1) return "";
        String s = String.format(Locale.ROOT, "%.1f s", q.levantarRestaMs / 1000.0);
        String idioma = t.idioma();
        if (idioma != null && idioma.toLowerCase(Locale.ROOT).startsWith("en")) return s;
        return s.replace('.', ',');
    }

    static String sub1Caido(Textos t) {
        return t.tem("bosses.reviver.caido.sub") ? t.t("bosses.reviver.caido.sub") : t.t(HUD_PREFIX + "caido.sub");
    }

    static String ajudaCaido(Textos t, BossHudEstado.Quadro q) {
        if (q.caidoAjuda.isEmpty() || !t.tem("bosses.reviver.caido.ajuda")) return "";
        return t.t("bosses.reviver.caido.ajuda", q.caidoAjuda);
    }

    private static String textoCaido(Textos t, BossHudEstado.Quadro q) {
        return t.t(HUD_PREFIX + "caido", q.caidoSeg);
    }

    private static String subCaido(Textos t, BossHudEstado.Quadro q) {
        return t.t(HUD_PREFIX + (q.caidoUniversal ? "caido.vidas" : "caido.borda"));
    }

    static String textoAssistir(Textos t, BossHudEstado.Quadro q) {
        BossParteVisao vis = (q.parte != null) ? q.parte : q.grupo;
        if (vis != null && (vis.eco || vis.ameaca > 0) && t.tem(HUD_PREFIX + "eco")) {
            return t.t(HUD_PREFIX + "eco");
        }
        return t.t(HUD_PREFIX + "assistir");
    }

    static String nomeComAmeaca(Textos t, BossVisao v) {
        String nome = BossHudTexto.nome(t, v.nomeKey, v.bossId);
        return nomeComAmeaca(t, nome, v.ameaca);
    }

    static String nomeComAmeaca(Textos t, String nome, int ameaca) {
        return (ameaca > 0 && t.tem(HUD_PREFIX + "ameaca_nivel"))
                ? t.t(HUD_PREFIX + "ameaca_nivel", nome, ameaca) : nome;
    }

    static String papelComSelo(Textos t, BossResultadoVisao r) {
        String base = papel(t, r);
        String key = r.sobrevivente ? "bosses.hud.sobrevivente"
                : (r.eco ? "bosses.hud.eco_curto" : "");
        if (key.isEmpty() || !t.tem(key)) return base;
        return base + " \u00b7 " + t.t(key);
    }

    static String tituloParte(Textos t, BossParteVisao parte, long agora) {
        if (parte.fracoFimMs > agora && agora > 0L && t.tem(HUD_PREFIX + "fraco")) {
            int seg = (int) Math.max(1L, (parte.fracoFimMs - agora + 999L) / 1000L);
            return t.t(HUD_PREFIX + "fraco", seg);
        }
        return t.t(HUD_PREFIX + "sua_parte");
    }

    // Accent colors registered per boss id, overriding the category defaults.
    private static final Map<String, Integer> ACENTOS = new ConcurrentHashMap<>();

    public static void acentoDoBoss(String bossId, int rgb) {
        if (bossId == null || bossId.isEmpty()) return;
        if (rgb == 0) ACENTOS.remove(bossId); else ACENTOS.put(bossId, 0xFF000000 | rgb);
    }

    static int acento(String bossId, String categoria) {
        Integer cor = bossId == null ? null : ACENTOS.get(bossId);
        return cor != null ? cor : acento(categoria);
    }

    static int acentoClaro(String bossId, String categoria) {
        Integer cor = bossId == null ? null : ACENTOS.get(bossId);
        return cor != null ? BossHudPecas.mix(cor, 0xFFFFFFFF, 0.62) : acentoClaro(categoria);
    }

    public static int acento(String categoria) {
        return "universal".equals(categoria) ? 0xFFA78BFF : 0xFFFF7A4D;
    }

    public static int acentoClaro(String categoria) {
        return "universal".equals(categoria) ? 0xFFE2DAFF : 0xFFFFD2B8;
    }

    private static void alerta(Pincel p, Textos t, BossHudEstado.Alerta a, OverlayPacking.Box b) {
        BossVisao v = a.v;
        if (v == null) {
            String key = a.chaveVirada;
            if (key.isEmpty() || !t.tem(key)) return;
            String sub = t.tem(key + ".sub") ? t.t(key + ".sub", a.seg)
                    : (a.nomeKeyOutra.isEmpty() || !t.tem(a.nomeKeyOutra)) ? ""
                    : t.t(a.nomeKeyOutra);
            int corV = a.cor != 0 ? 0xFF000000 | a.cor : acentoDeOrigem(a.origem);
            int corClaroV = BossHudPecas.mix(corV, 0xFFFFFFFF, 0.62);
            BossHudPecas.alerta(p, b.x(), b.y(), b.width(), t.t(key, a.seg), sub, corV, corClaroV);
            return;
        }
        boolean universal = "universal".equals(v.categoria);
        String titulo;
        String sub;
        if (a.virada) {
            String key = a.chaveVirada;
            boolean temChave = !key.isEmpty() && t.tem(key);
            titulo = temChave ? t.t(key, a.seg) : t.t(HUD_PREFIX + "virada");
            sub = temChave && t.tem(key + ".sub") ? t.t(key + ".sub", a.seg)
                    : BossHudTexto.nome(t, v.nomeKey, v.bossId);
        } else if (universal) {
            titulo = t.t(HUD_PREFIX + "fenda_alerta");
            String nome = t.t(HUD_PREFIX + "fenda_nome");
            sub = a.restaMs >= 0L ? t.t(HUD_PREFIX + "fenda_alerta.sub", nome, BossHudTexto.mmss(a.restaMs)) : nome;
        } else {
            titulo = t.t(HUD_PREFIX + "ameaca");
            sub = subAlertaMundial(t, v, a.restaMs);
        }
        int cor = a.cor != 0 ? 0xFF000000 | a.cor : acento(v.bossId, v.categoria);
        int claro = a.cor != 0 ? BossHudPecas.mix(cor, 0xFFFFFFFF, 0.62) : acentoClaro(v.bossId, v.categoria);
        BossHudPecas.alerta(p, b.x(), b.y(), b.width(), titulo, sub, cor, claro);
    }

    static String subAlertaMundial(Textos t, BossVisao v, long restaMs) {
        String nome = BossHudTexto.nome(t, v.nomeKey, v.bossId);
        String pl = v.planeta == null ? "" : v.planeta;
        String key = pl.endsWith("earth") ? "cai.terra"
                : (pl.endsWith("namek") ? "cai.namek" : "cai.outro");
        return t.t(HUD_PREFIX + key, nome, BossHudTexto.mmss(restaMs));
    }

    private static void barra(Pincel p, Textos t, BossHudEstado.Barra bb, OverlayPacking.Box b) {
        BossVisao v = bb.v;
        String etiqueta;
        if (bb.parada) etiqueta = t.t(HUD_PREFIX + "tregua");
        else if (bb.aberto) etiqueta = t.t(HUD_PREFIX + "aberto");
        else if (!bb.etiquetaFxChave.isEmpty() && t.tem(bb.etiquetaFxChave))
            etiqueta = t.t(bb.etiquetaFxChave, bb.etiquetaFxSeg);
        else if (!bb.etiquetaChave.isEmpty() && t.tem(bb.etiquetaChave)) etiqueta = t.t(bb.etiquetaChave);
        else if (bb.frente > 0) etiqueta = t.t(HUD_PREFIX + "frente", BossHudTexto.letraFrente(bb.frente),
                    bb.naFrente, v.vagasPorFrente);
        else etiqueta = v.enfurecido ? t.t(HUD_PREFIX + "enfurecido") : "";
        BossHudPecas.barra(p, b.x(), b.y(), b.width(), nomeComAmeaca(t, v),
                BossHudTexto.pctTexto(t.idioma(), bb.vida), bb.fases, bb.faseAtual, bb.vida, bb.rastro, bb.postura,
                etiqueta, acento(v.bossId, v.categoria), bb.parada, bb.etiquetaFxChave.isEmpty() ? 0 : bb.etiquetaFxCor);
    }

    static int acentoDeOrigem(String origem) {
        Integer cor = origem == null ? null : ACENTOS.get(origem);
        return cor != null ? cor : 0xFF94CFE2;
    }

    private static String nomeOutra(Textos t, BossHudEstado.BarraOutra o) {
        return (o.nomeKey.isEmpty() || !t.tem(o.nomeKey)) ? "" : t.t(o.nomeKey);
    }

    private static void barraOutra(Pincel p, Textos t, BossHudEstado.BarraOutra o, OverlayPacking.Box b) {
        BossHudPecas.barra(p, b.x(), b.y(), b.width(), nomeOutra(t, o), BossHudTexto.pctTexto(t.idioma(), o.vida),
                0, 0, o.vida, o.rastro, o.postura, o.parada ? t.t(HUD_PREFIX + "tregua") : "",
                acentoDeOrigem(o.origem), o.parada);
    }

    private static void barraCompacta(Pincel p, Textos t, BossHudEstado.BarraOutra o, OverlayPacking.Box b) {
        BossHudPecas.barraCompacta(p, b.x(), b.y(), b.width(), nomeOutra(t, o),
                BossHudTexto.pctTexto(t.idioma(), o.vida), o.vida, o.rastro, acentoDeOrigem(o.origem));
    }

    private static void placa(Pincel p, Textos t, BossHudEstado.Placa pa, OverlayPacking.Box b) {
        BossVisao v = pa.v;
        int cor = 0xFFA78BFF;
        int claro = 0xFFE2DAFF;
        if (!pa.fora) {
            String mmss = pa.restaMs >= 0L ? BossHudTexto.mmss(pa.restaMs) : "--:--";
            BossHudPecas.placaPortal(p, b.x(), b.y(), b.width(), t.t(HUD_PREFIX + "abre_em"),
                    mmss, t.t(HUD_PREFIX + "no_portal", pa.gente), pa.firmes, pa.total, cor, claro);
        } else {
            String status = t.t(HUD_PREFIX + (pa.selando ? "selando" : "aberta"));
            String nome = BossHudTexto.nomeCurto(t, v.nomeKey, v.bossId);
            BossHudPecas.placaFora(p, b.x(), b.y(), b.width(), status, nome, BossHudTexto.pctTexto(t.idioma(), pa.vida),
                    t.t(HUD_PREFIX + "dentro", pa.dentro), BossHudTexto.distancia(t.idioma(), pa.distancia), cor, claro);
        }
    }

    static List<BossHudPecas.LinhaParte> linhasParte(BossParteVisao parte, String nomeJogador) {
        List<BossHudPecas.LinhaParte> out = new ArrayList<>();
        boolean eu = false;
        if (parte.top != null) {
            for (int i = 0; i < parte.top.size() && out.size() < MAX_TOP; i++) {
                BossParteVisao.Linha L = parte.top.get(i);
                boolean minha = (i + 1) == parte.posicao || (nomeJogador != null && nomeJogador.equals(L.nome));
                eu |= minha;
                out.add(new BossHudPecas.LinhaParte(i + 1, L.nome, L.golpes, minha));
            }
        }
        if (!eu && parte.posicao > 0) {
            out.add(new BossHudPecas.LinhaParte(parte.posicao, nomeJogador == null ? "" : nomeJogador, parte.golpes, true));
        }
        return out;
    }

    static float fracaoMedalha(BossParteVisao parte, int medalha) {
        if (medalha >= 2) return 1f;
        double bronze = parte.reguaBronze > 0 ? parte.reguaBronze : 15.0;
        double prata = parte.reguaPrata > 0 ? parte.reguaPrata : 60.0;
        double ouro = parte.reguaOuro > 0 ? parte.reguaOuro : 144.0;
        double ini = medalha == 1 ? prata : (medalha == 0 ? bronze : 0.0);
        double alvo = parte.proximaRegua > 0 ? parte.proximaRegua
                : (medalha == 1 ? ouro : (medalha == 0 ? prata : bronze));
        if (alvo <= ini) return 1f;
        return BossHudTexto.clamp01((float) ((parte.golpes - ini) / (alvo - ini)));
    }

    private static void suaParte(Pincel p, Textos t, BossParteVisao parte, String nomeJogador, OverlayPacking.Box b, long agora) {
        int medalha = BossHudTexto.medalha(parte.medalha);
        int prox = Math.min(2, medalha + 1);
        BossHudPecas.suaParte(p, b.x(), b.y(), tituloParte(t, parte, agora), t.t(HUD_PREFIX + "golpes"),
                parte.golpes, medalha, prox, fracaoMedalha(parte, medalha),
                linhasParte(parte, nomeJogador));
    }

    static List<BossHudPecas.Membro> membros(BossHudEstado.Quadro q) {
        List<BossHudPecas.Membro> out = new ArrayList<>();
        BossParteVisao gp = q.grupo;
        String eu = q.nomeJogador;
        boolean euNoGrupo = false;
        if (gp.grupo != null) {
            for (BossParteVisao.Linha L : gp.grupo) euNoGrupo |= eu != null && eu.equals(L.nome);
        }
        if (!euNoGrupo) {
            out.add(new BossHudPecas.Membro(eu == null ? "" : eu, q.vidaJogador, gp.vidas, q.caido, 0f, true, gp.vidasMax));
        }
        if (gp.grupo != null) {
            for (BossParteVisao.Linha L : gp.grupo) {
                if (out.size() >= MAX_GRUPO) break;
                out.add(new BossHudPecas.Membro(L.nome, L.vida, L.vidas, L.caido, 0f,
                        eu != null && eu.equals(L.nome), L.vidasMax > 0 ? L.vidasMax : gp.vidasMax));
            }
        }
        return out;
    }

    static int maisDoGrupo(BossHudEstado.Quadro q) {
        if (q.grupo == null || q.barra == null || q.barra.frente <= 0) return 0;
        return Math.max(0, q.grupo.naFrente - membros(q).size());
    }

    private static void grupo(Pincel p, Textos t, BossHudEstado.Quadro q, OverlayPacking.Box b) {
        int mais = maisDoGrupo(q);
        String rodape = mais > 0 ? t.t(HUD_PREFIX + "mais", mais) : "";
        BossHudPecas.grupo(p, b.x(), b.y(), membros(q), rodape,
                q.barra != null ? acento(q.barra.v.bossId, q.barra.v.categoria) : 0xFFA78BFF);
    }

    static void golpeSolto(Pincel p, Textos t, BossHudEstado.Golpe g, BossHudEstado.Quadro q, String chave, String nomeC, OverlayPacking.Box b) {
        if (g == null || b == null) return;
        String aviso = q == null ? null : (q.caido ? textoCaido(t, q) : (q.assistindo ? t.t(HUD_PREFIX + "sem_vidas") : null));
        golpe(p, t, g, chave == null ? "" : chave, nomeC, b, aviso);
    }

    private static void golpe(Pincel p, Textos t, BossHudEstado.Golpe g, String chave, String nomeCarregador, OverlayPacking.Box b, String aviso) {
        String categoria = g.universal() ? "universal" : "mundial";
        BossHudPecas.golpe(p, b.x(), b.y(), b.width(), t.t(HUD_PREFIX + "golpe_conjunto"), t.t(HUD_PREFIX + "segure"),
                nomeCarregador, BossHudTexto.mss(g.segundos()), t.t(HUD_PREFIX + "carregando", g.segurando(), g.total()),
                g.carga(), g.euSegurando(), acento(chave, categoria), acentoClaro(chave, categoria), aviso);
    }

    private static String nomeMedalha(Textos t, int m) {
        return t.t(HUD_PREFIX + (m == 2 ? "medalha.ouro" : m == 1 ? "medalha.prata" : m == 0 ? "medalha.bronze" : "medalha.nenhuma"));
    }

    public static void resultadoMundo(Pincel p, Textos t, BossResultadoVisao r, String motivo, float encolher, OverlayPacking.Box b) {
        int medalha = BossHudTexto.medalha(r.medalha);
        boolean semPremio = motivo != null && !motivo.isEmpty();
        String alvo = BossHudTexto.up(BossHudTexto.nome(t, r.nomeKey, r.bossId));
        String titulo = t.t(HUD_PREFIX + (r.vitoria ? "derrotado" : "escapou"), alvo);
        String med = BossHudTexto.up(semPremio ? t.t(HUD_PREFIX + "sem_premio") : nomeMedalha(t, medalha));
        String sub = med + " \u00b7 " + t.t(HUD_PREFIX + "n_golpes", r.golpes);
        if (r.posicao > 0 && r.total > 0) {
            sub += " \u00b7 " + t.t(HUD_PREFIX + "de_total", BossHudTexto.ordinal(t.idioma(), r.posicao), r.total);
        }
        String chip = semPremio ? motivoSemPremio(t, motivo) : (medalha >= 0 ? t.t(HUD_PREFIX + "premios_popup") : "");
        BossHudPecas.resultadoMundo(p, b.x(), b.y(), b.width(), titulo, sub, chip, medalha, encolher, r.vitoria);
    }

    static String motivoSemPremio(Textos t, String motivo) {
        String chave = HUD_PREFIX + "sem_premio." + motivo;
        return t.tem(chave) ? t.t(chave) : t.t(HUD_PREFIX + "sem_premio");
    }

    static String papel(Textos t, BossResultadoVisao r) {
        String chave = r.papel == null ? "" : r.papel;
        if (chave.equals("levantar") || chave.isEmpty()) {
            if (r.levantou > 1) return t.t(HUD_PREFIX + "papel.levantou", r.levantou);
            if (r.levantou == 1) return t.t(HUD_PREFIX + "papel.levantou1");
        }
        if (!chave.isEmpty() && t.tem(HUD_PREFIX + "papel." + chave)) return t.t(HUD_PREFIX + "papel." + chave);
        if (!chave.isEmpty() && t.tem(chave)) return t.t(chave);
        return t.t(HUD_PREFIX + "papel.lutou");
    }

    public static BossHudPecas.DadosSala dadosSala(Textos t, BossResultadoVisao r, int abismoFrente, String nomeJogador, String caminhoPremios, String motivoSemPremio) {
        int medalha = BossHudTexto.medalha(r.medalha);
        boolean semPremio = motivoSemPremio != null && !motivoSemPremio.isEmpty();
        String nomeBoss = nomeComAmeaca(t, BossHudTexto.nome(t, r.nomeKey, r.bossId), r.ameaca)
                + " \u00b7 " + t.t(HUD_PREFIX + "abismo");
        List<BossHudPecas.LinhaTop> linhas = new ArrayList<>();
        boolean eu = false;
        int n = r.top == null ? 0 : Math.min(5, r.top.size());
        for (int i = 0; i < n; i++) {
            BossParteVisao.Linha L = r.top.get(i);
            boolean minha = (i + 1) == r.posicao || (nomeJogador != null && nomeJogador.equals(L.nome));
            if (i == 4 && !eu && !minha && r.posicao > 5) break;
            eu |= minha;
            linhas.add(new BossHudPecas.LinhaTop(i + 1, L.nome, L.golpes, minha));
        }
        if (!eu && r.posicao > 0) {
            linhas.add(new BossHudPecas.LinhaTop(r.posicao, nomeJogador == null ? "" : nomeJogador, r.golpes, true));
        }
        List<BossHudPecas.ItemPremio> itens = new ArrayList<>();
        if (r.itens != null) {
            for (BossResultadoVisao.Item item : r.itens) {
                itens.add(new BossHudPecas.ItemPremio(item.enc, item.qtd, item.tex == null ? "" : item.tex));
            }
        }
        String papel = papelComSelo(t, r);
        return new BossHudPecas.DadosSala(
                t.t(HUD_PREFIX + (r.vitoria ? "vitoria" : "derrota")),
                nomeBoss, medalha,
                BossHudTexto.up(semPremio ? t.t(HUD_PREFIX + "sem_premio") : nomeMedalha(t, medalha)),
                t.t(HUD_PREFIX + "n_golpes", r.golpes),
                t.t(HUD_PREFIX + "tempo"), BossHudTexto.mmss(r.duracaoMs),
                t.t(HUD_PREFIX + "frente_r"), BossHudTexto.letraFrente(abismoFrente),
                t.t(HUD_PREFIX + "papel"), papel,
                t.t(HUD_PREFIX + "top"), t.t(HUD_PREFIX + "golpes"), linhas,
                t.t(HUD_PREFIX + "premios"), caminhoPremios, itens,
                t.t(HUD_PREFIX + "fechar"), r.vitoria,
                semPremio ? motivoSemPremio(t, motivoSemPremio) : "");
    }
}
