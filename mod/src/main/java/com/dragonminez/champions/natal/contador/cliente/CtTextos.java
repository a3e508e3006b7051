package com.dragonminez.champions.natal.contador.cliente;

import com.dragonminez.champions.natal.contador.comum.CtCalc;
import com.dragonminez.champions.natal.contador.comum.CtPacote;

/** Cache por quadro da arte 3D (titulo, datas, unidades) de uma {@link CtPacote}. Rerenderiza so quando muda. */
final class CtTextos {

    private CtTextos() {
    }

    static CtCliente.Modo modo = CtCliente.Modo.NADA;
    static CtCalc.Faixa faixa = CtCalc.Faixa.DIAS;
    /**
     * Starts below any value segundos can return (never negative), so the first atualizar always
     * fills the digits.
     */
    static long seg = Long.MIN_VALUE;
    static String digitos = "";
    static String hudTempo = "";

    // rotulo da barra do HUD (muda na contagem de reprise)
    static String hudRotulo = "";

    // linha 2 da barra do HUD: "hud.ir" no VIVO, a data na contagem de reprise, vazia no resto
    static String hudExtra = "";

    // rotulo curto do VIVO no HUD, por idioma
    static String hudVivo = "";

    // rotulo curto da espera no HUD, por idioma
    static String hudEspera = "";

    static int grupos;
    static CtArte.Texto titulo;
    static CtArte.Texto subtitulo;
    static CtArte.Texto linhaA;
    static CtArte.Texto linhaB;
    static CtArte.Texto centro;

    // indexado pela unidade: 0=dias .. 3=segundos
    static final CtArte.Texto[] UNIDADES = new CtArte.Texto[4];

    private static String lang = "";
    private static int geracao;
    /**
     * Starts different from geracao, so the first atualizar always does a full render.
     */
    private static int geracaoVista = -1;
    private static boolean centroVivo;

    /** Forca a re-renderizacao dos textos na proxima atualizacao. */
    static void invalidar() {
        // The next atualizar sees geracao != geracaoVista and rerenders, even if mode, band and
        // language did not change.
        geracao++;
    }

    /** Se o texto central e o do modo VIVO. */
    static boolean centroVivo() {
        return centroVivo;
    }

    /** Atualiza a contagem (todo quadro) e re-renderiza os strings 3D so quando algo muda. */
    static void atualizar(final CtPacote pacote, final CtCliente.Modo modo, final long agora) {
        // Negative once the target has passed; segundos and grupos treat that as zero.
        final long ms = pacote.alvo - agora;
        final long ns = CtCalc.segundos(ms);
        final CtCalc.Faixa nf = CtCalc.faixa(ms);

        final String lang2 = CtCliente.lang();
        // Full render only on a change of mode, band, generation or language. The per-second
        // digits are handled below.
        final boolean render = modo != CtTextos.modo || nf != faixa
                || geracao != geracaoVista
                || !lang2.equals(lang);

        // Digits and HUD time are refreshed once per second, and on every full render so they
        // match the new texts.
        if (ns != seg || render) {
            seg = ns;
            digitos = CtCalc.digitos(ms);
            grupos = CtCalc.grupos(ms);
            hudTempo = CtCalc.hud(ms);
        }

        if (!render) {
            return;
        }

        CtTextos.modo = modo;
        CtTextos.faixa = nf;
        geracaoVista = geracao;
        lang = lang2;

        final boolean reprise = pacote.tipo == CtCalc.Tipo.REPRISE;
        final String tit = CtCliente.t("titulo");
        final String sub = CtCliente.t(reprise && modo == CtCliente.Modo.CONTA ? "subtitulo.reprise" : "subtitulo");
        String l1 = "";
        String l2 = "";
        String cen = "";
        // Reset on every render, so only the VIVO case leaves it true.
        centroVivo = false;

        switch (modo) {
            case VIVO:
                cen = CtCliente.t("vivo");
                l1 = CtCliente.t("vivo.sub");
                centroVivo = true;
                break;
            case ESPERA:
                cen = CtCliente.t("espera");
                l1 = CtCliente.data(pacote, pacote.alvo);
                break;
            case LEMBRA:
                cen = CtCliente.t("lembra");
                l1 = CtCliente.datasDaLembranca(pacote);
                break;
            case CONTA:
            case ENTREGA:
                // A countdown to the reprise always shows date and phrase, whatever the band.
                if (reprise) {
                    l1 = CtCliente.data(pacote, pacote.alvo);
                    l2 = CtCliente.frase(pacote);
                    break;
                }
                switch (nf) {
                    case HORA:
                    case DIA: {
                        // Empty when there is no "today"/"tomorrow" label; then the full date is
                        // used.
                        final String casa = CtCliente.hojeAmanha(pacote, pacote.alvo, agora);
                        l1 = casa.isEmpty() ? CtCliente.data(pacote, pacote.alvo) : casa;
                        l2 = CtCliente.frase(pacote);
                        break;
                    }
                    case DIAS:
                        l1 = CtCliente.data(pacote, pacote.alvo);
                        l2 = CtCliente.frase(pacote);
                        break;
                    // DEZ and MINUTO: a single line and no second line.
                    default:
                        l1 = CtCliente.t("dez");
                        break;
                }
                break;
            default:
                break;
        }

        // modo teste: anota na linha da data.
        if (pacote.teste) {
            // Appended even to an empty l1, so in test mode linhaA is never null.
            l1 = l1 + "  \u00b7  " + CtCliente.t("teste");
        }

        titulo = CtArte.texto(tit.toUpperCase(CtCliente.locale()), 0);
        // subtitulo e opcional: some se vier vazio ou como a chave crua "contadorfinal.".
        subtitulo = sub.isBlank() || sub.startsWith("contadorfinal.") ? null
                : CtArte.texto(sub.toUpperCase(CtCliente.locale()), 1);
        // Empty lines become null, and the 3D text for them is skipped.
        linhaA = l1.isEmpty() ? null : CtArte.texto(l1.toUpperCase(CtCliente.locale()), 2);
        linhaB = l2.isEmpty() ? null : CtArte.texto(l2.toUpperCase(CtCliente.locale()), 2);
        // texto do centro: destaque 3 no VIVO, 4 no resto.
        centro = cen.isEmpty() ? null
                : CtArte.texto(cen.toUpperCase(CtCliente.locale()), centroVivo ? 3 : 4);
        String[] un = { "dias", "horas", "min", "seg" };
        for (int i = 0; i < 4; i++) {
            UNIDADES[i] = CtArte.texto(CtCliente.t("un." + un[i]).toUpperCase(CtCliente.locale()), 1);
        }

        // o rotulo da barra muda na contagem de reprise.
        hudRotulo = reprise && modo == CtCliente.Modo.CONTA ? CtCliente.t("hud.reprise") : CtCliente.t("hud.rotulo");
        // rotulos curtos do HUD, no idioma atual.
        hudVivo = CtCliente.t("hud.vivo");
        hudEspera = CtCliente.t("espera");
        hudExtra = modo == CtCliente.Modo.VIVO ? CtCliente.t("hud.ir")
                : reprise && modo == CtCliente.Modo.CONTA ? CtCliente.data(pacote, pacote.alvo) : "";
    }

    /** Unidade na posicao {@code i} do anel, contando so os {@link #grupos} grupos visiveis (os menores). */
    static CtArte.Texto unidade(final int i) {
        // Shifts i onto the smallest units. Example: grupos=2 maps i=0 to minutes (f=2) and i=1 to
        // seconds (f=3), and i=2 gives f=4, so null. grupos=0 makes every i null.
        final int f = i + (4 - grupos);
        return f >= 0 && f < 4 ? UNIDADES[f] : null;
    }
}
