package com.dragonminez.champions.conversa.cliente;

import com.dragonminez.champions.conversa.cliente.ConversaModelo.Tipo;

import java.util.ArrayList;
import java.util.List;

/** Pinta a conversa: retrato, crachá do nome, caixa de texto, cartões de opção, folha de missão e dicas de teclas.
    Toda a geometria vem de {@link ConversaLayout}; aqui só se desenham primitivas pela interface {@link Pena}. */
public final class ConversaPintor {

    /** Primitivas de desenho fornecidas por quem pinta. */
    public interface Pena {
        void texto(String txt, float x, float y, float escala, int cor, boolean negrito);
        /** Quadrilátero com vértices no sentido horário a partir do canto superior esquerdo, cada um com sua cor. */
        void quad(float x1, float y1, float x2, float y2, float x3, float y3, float x4, float y4,
                  int cTL, int cTR, int cBR, int cBL);
        /** Igual a {@link #texto} mas só os {@code chars} primeiros caracteres visíveis (efeito de digitação). */
        void textoParcial(String txt, int chars, float x, float y, float escala, int cor, boolean negrito);
        /** Recorta o desenho ao retângulo entre (x1, y1) e (x2, y2). */
        void recorte(float x1, float y1, float x2, float y2);
        /**
         * Ends the clipping set by recorte. This class never nests clips.
         */
        void semRecorte();
        /**
         * Callers multiply the result by their scale, so it is taken as the width at scale 1.
         */
        float largura(String txt);
    }

    public static final int NAVY  = 1055527;
    public static final int GOLD  = -1325720;
    public static final int CYAN  = -7024670;
    public static final int MUTED = -7561812;
    public static final int TEXT  = -1774093;
    // Faces dos cartões: normal, em realce e bloqueado.
    static final int FACE       = -719771337;
    static final int FACE_HOVER = -265600429;
    static final int FACE_OFF   = -1877795030;
    static final int TRILHO     = -12429982;

    private ConversaPintor() {}

    // Rótulo do número de tecla de cada cartão (0 fica sem número).
    static final String[] DIGITOS = {"", "1", "2", "3", "4", "5", "6", "7", "8", "9"};
    /**
     * Capacity of every per-card array in Quadro. n must not exceed it.
     */
    public static final int MAX = 40;

    /** Cor de acento de cada tipo de cartão ou estado de missão. */
    public static int cor(ConversaModelo.Tipo estado) {
        // A switch expression over an enum must be exhaustive, so a new Tipo constant without a
        // case here fails to compile.
        return switch (estado) {
            case ENTREGA -> GOLD;
            case ANDAMENTO -> -7359284;
            case CONFIRMAR -> GOLD;
            case MISSAO -> -7156824;
            case CONVERSA -> -5588279;
            case LOJA -> CYAN;
            case TREINO -> -1473444;
            case SERVICO -> -4807453;
            case VIAGEM -> -6442241;
            case SAIR, VOLTAR, ENTRADA -> MUTED;
        };
    }

    /** Estado de um quadro, preenchido por fora antes de cada pintura. O pintor só escreve {@link #folhaConteudo}. */
    public static final class Quadro {
        // Layout desta passagem.
        public ConversaLayout l;
        // Progresso da abertura (0 a 1), troca de conteúdo e tempo para as animações.
        public float entrada = 1F;
        public float troca = 1F;
        public float tempo;
        // Corta as animações ornamentais.
        public boolean reduzido;
        public int acento = CYAN;
        // Caixa: quem fala, a rubrica, as linhas da página e quantos caracteres já foram mostrados.
        public String nome = "";
        public String titulo = "";
        public String monograma = "";
        public boolean comModelo = true;
        public List<String> linhas = new ArrayList<>();
        public int mostradas;
        public int pagina;
        public int paginas = 1;
        public boolean digitando;
        public boolean esperando;
        // Cartões ({@link #n} em uso). Se não houver número de tecla, {@link #tecla} é 0.
        public int n;
        public final boolean[] ativa = new boolean[MAX];
        public final Tipo[] tipo = new Tipo[MAX];
        public final String[] rotulo = new String[MAX];
        public final String[] selo = new String[MAX];
        public final String[] detalhe = new String[MAX];
        public final String[] dica = new String[MAX];
        public final int[] tecla = new int[MAX];
        // Animação de cada cartão: realce, aperto e entrada (0 a 1).
        public final float[] hover = new float[MAX];
        public final float[] aperto = new float[MAX];
        public final float[] entradaCartao = new float[MAX];
        public int foco = -1;
        /**
         * Fallback target for the hint line when nothing has focus. -1 means none.
         */
        public int sob = -1;
        // Rolagem da coluna, em cartões.
        public float rolagem;
        public int entradaPeso = -1;
        // Folha de missão.
        public boolean comFolha;
        public Tipo folhaEstado = Tipo.MISSAO;
        public String folhaSelo = "";
        public String folhaTitulo = "";
        public String rotObjetivos = "";
        public String rotRecompensas = "";
        public final List<String> objetivos = new ArrayList<>();
        public final List<String> progressoTxt = new ArrayList<>();
        public final List<Boolean> objetivoFeito = new ArrayList<>();
        public final List<String> recompensas = new ArrayList<>();
        public final List<Boolean> cabecalho = new ArrayList<>();
        public final List<Boolean> travada = new ArrayList<>();
        public final List<String> tituloLinhas = new ArrayList<>();
        // Rolagem da folha (px) e altura total do conteúdo rolável, calculada ao pintar.
        public float folhaRolagem;
        /**
         * Set by folha on every paint when the sheet is shown.
         */
        public float folhaConteudo;
        // Dicas mostradas quando nenhum cartão está em foco: tecla e ação.
        public String[] teclas = new String[0];
        public String[] teclasTexto = new String[0];
    }

    // Opacidade global aplicada por {@link #pincel}, ligada ao fade de entrada.
    private static float opacidade = 1F;

    /** Parte de trás do quadro: o véu escuro da base da tela e, quando há retrato, o painel atrás dele com aura, raios e partículas. */
    public static void fundo(Pena p, Quadro q) {
        ConversaLayout l = q.l;
        // Full opacity is reached when entrada is about 0.67. For example, entrada 0.4 gives 0.6.
        opacidade = Math.min(1F, q.entrada * 1.5F);

        // Véu escuro na parte de baixo da tela.
        float s = l.H * 0.42F;
        gradienteVertical(p, 0, s, l.W, l.H - s, 395792, -1207563760);

        if (!l.comRetrato) return;

        // Sombra lateral atrás do retrato, que entra deslizando da esquerda.
        ConversaLayout.Ret r = desloca(l.retrato, -(1F - q.entrada) * 14F, 0);
        gradienteHorizontal(p, 0, r.y() - 20, r.direita() + 70, l.H - r.y() + 20, 1476790800, 395792);

        // Painel do retrato: placa escura e degradê interno tingido pelo acento.
        sombra(p, r.x(), r.y(), r.w(), r.h(), 7);
        placa(p, r.x(), r.y(), r.w(), r.h(), 7, pincel(-267511774));
        float bx = r.x() + 3, by = r.y() + 3, bw = r.w() - 6, bh = r.h() - 6;
        // & binds tighter than |, so the mixed colour's alpha is replaced by a fixed one. This
        // matters because mix also interpolates alpha.
        gradienteVertical(p, bx, by, bw, bh, pincel(mix(-15853534, q.acento, 0.30F) & 0x00FFFFFF | 0xE0000000), pincel(-267775720));
        // Aura atrás da cabeça: dois losangos tênues na cor do acento.
        float cx = r.x() + r.w() / 2F, ay = r.y() + r.h() * 0.36F, base = r.baixo() - 15F;
        losango(p, cx, ay, r.w() * 0.55F, alfa(q.acento, 0.10F));
        losango(p, cx, ay, r.w() * 0.34F, alfa(q.acento, 0.09F));
        // Linhas de chão que se afastam à medida que sobem.
        for (int i = 1; i < 5; i++) {
            // The spacing grows with i², so the lines sit 2.2, 8.8, 19.8 and 35.2 px above base.
            // Lines reaching within 20 px of the top are dropped.
            float aryy = base - i * i * 2.2F;
            if (aryy > by + 20) retangulo(p, bx + 3, aryy, bw - 6, 0.6F, alfa(q.acento, 0.035F + i * 0.012F));
        }
        // Leque de raios abrindo para a base.
        for (int i = -3; i <= 3; i++) {
            float sx = cx + i * 7, ex = cx + i * 17;
            // Top vertices have zero alpha, so each ray fades in toward the base.
            p.quad(sx - 0.3F, base - 22, sx + 0.3F, base - 22, ex + 0.4F, r.baixo() - 4, ex - 0.4F, r.baixo() - 4,
                alfa(q.acento, 0.00F), alfa(q.acento, 0.00F), alfa(q.acento, 0.09F), alfa(q.acento, 0.09F));
        }
        // Linha de chão central e partículas subindo devagar.
        retangulo(p, cx - r.w() / 4F, base, r.w() / 2F, 0.8F, alfa(q.acento, 0.30F));
        if (!q.reduzido) {
            for (int i = 0; i < 7; i++) {
                // Each particle cycles every 1 / 0.075 ≈ 13.3 tempo units. Offsets of 0.143 spread
                // the seven particles across the cycle.
                double ph = (q.tempo * 0.075 + i * 0.143) % 1.0;
                float px = bx + 4 + (float) ((bw - 8) * ((i * 0.381966) % 1.0));
                // Math.max keeps the rise positive when the panel is very short.
                float py = base - 3 - (float) (ph * Math.max(1, base - by - 20));
                // Alpha follows sin(ph × π), so particles are invisible at the bottom and the top
                // of their path.
                float dc = (float) (Math.sin(ph * Math.PI) * 0.32);
                retangulo(p, px, py, 0.8F, 1.6F, alfa(q.acento, dc));
            }
        }

        // Personagem sem modelo: mostra o monograma no lugar do retrato.
        if (!q.comModelo && !q.monograma.isEmpty()) {
            // At least scale 2, so the monogram stays legible in narrow portraits.
            float escala = Math.max(2F, r.w() / 26F);
            float mw = p.largura(q.monograma) * escala;
            p.texto(q.monograma, cx - mw / 2F, ay - 4 * escala, escala, alfa(q.acento, 0.55F), false);
        }
    }

    /** Parte da frente: moldura do retrato, caixa de texto, nome, folha de missão, cartões e dicas. */
    public static void frente(Pena p, Quadro q) {
        ConversaLayout l = q.l;
        opacidade = Math.min(1F, q.entrada * 1.5F);

        if (l.comRetrato) {
            // Same slide offset as in fundo, so the frame covers the panel.
            moldura(p, q, desloca(l.retrato, -(1F - q.entrada) * 14F, 0));
        }

        // The box and the badge share this 10 px rise, so the badge stays attached to the box.
        float ey = (1F - q.entrada) * 10F;
        caixa(p, q, desloca(l.caixa, 0, ey));
        nome(p, q, desloca(l.nome, 0, ey));
        if (q.comFolha && !l.folha.vazio()) folha(p, q, l.folha);
        cartoes(p, q);
        dicas(p, q);

        // Reset because opacidade is static state read by every pincel call. Without this,
        // anything drawn after the front would keep the entrance fade.
        opacidade = 1F;
    }

    // =========================================================================
    // RETRATO
    // =========================================================================

    // Moldura do retrato: escurecimento na base, fios e cantoneiras na cor do acento.
    static void moldura(Pena p, Quadro q, ConversaLayout.Ret r) {
        gradienteVertical(p, r.x() + 3, r.baixo() - r.h() * 0.3F, r.w() - 6, r.h() * 0.3F - 3, alfa(659736, 0F), pincel(-435547880));
        int acento = q.acento;
        retangulo(p, r.x() + 9, r.y(), Math.min(34, r.w() - 14), 1.2F, alfa(acento, 0.92F));
        retangulo(p, r.x() + 46, r.y(), r.w() - 46, 0.6F, alfa(acento, 0.22F));
        retangulo(p, r.x(), r.y() + 9, 1.2F, Math.min(26, r.h() - 16), alfa(acento, 0.70F));
        retangulo(p, r.direita() - 1, r.y() + 2, 0.6F, r.h() - 14, alfa(acento, 0.16F));
        retangulo(p, r.x() + 2, r.baixo() - 0.6F, r.w() - 12, 0.6F, alfa(acento, 0.16F));
        // Cantoneiras pequenas: superior direita e inferior esquerda.
        retangulo(p, r.direita() - 9, r.y() + 3, 6, 0.8F, alfa(acento, 0.55F));
        retangulo(p, r.direita() - 3.8F, r.y() + 3, 0.8F, 6, alfa(acento, 0.55F));
        retangulo(p, r.x() + 3, r.baixo() - 3.8F, 6, 0.8F, alfa(acento, 0.45F));
        retangulo(p, r.x() + 3, r.baixo() - 9, 0.8F, 6, alfa(acento, 0.45F));
        // Traços curtos do lado de fora da borda direita.
        for (int i = 0; i < 4; i++) {
            retangulo(p, r.direita() + 2.5F, r.y() + 14 + i * 4.5F, 0.8F, 2, alfa(acento, 0.22F));
        }
    }

    // =========================================================================
    // NOME
    // =========================================================================

    /** Crachá com o nome de quem fala e, se couber, a rubrica em tamanho menor depois de um ponto. A largura acompanha o texto,
        limitada à do layout. */
    static void nome(Pena p, Quadro q, ConversaLayout.Ret r) {
        float wNome = p.largura(q.nome);
        float wTit = q.titulo.isEmpty() ? 0 : p.largura(q.titulo) * 0.75F;
        float gap = q.titulo.isEmpty() ? 0 : 10;
        // Width is name, gap, title at 0.75 scale, and 18 px padding. For example, 40 + 10 + 22.5
        // + 18 gives 90.5.
        float w = Math.min(r.w(), wNome + gap + wTit + 18);
        sombra(p, r.x(), r.y(), w, r.h(), 4);
        placa(p, r.x(), r.y(), w, r.h(), 4, pincel(mix(0xFF101027, q.acento, 0.16F) & 0x00FFFFFF | 0xF5000000));
        retangulo(p, r.x(), r.y() + 3, 1.6F, r.h() - 5, alfa(q.acento, 0.95F));
        retangulo(p, r.x() + 5, r.baixo() - 0.6F, w - 9, 0.6F, alfa(q.acento, 0.40F));
        // Nome centrado na altura; a rubrica fica ancorada na linha do nome.
        float fo = (r.h() - 8) / 2F;
        p.texto(q.nome, r.x() + 7, r.y() + fo, 1F, pincel(mix(TEXT, q.acento, 0.25F)), true);
        // The title is skipped when the full badge would be wider than the layout, since the badge
        // width is already capped at r.w(). The 0.5 absorbs float rounding.
        if (q.titulo.isEmpty() || wNome + gap + wTit + 18 > r.w() + 0.5F) return;
        float rx = r.x() + 7 + wNome + 5;
        retangulo(p, rx, r.y() + fo + 3, 1.6F, 1.6F, alfa(q.acento, 0.70F));
        p.texto(q.titulo, rx + 5, r.y() + fo + 1.6F, 0.75F, pincel(MUTED), false);
    }

    // =========================================================================
    // CAIXA DE TEXTO
    // =========================================================================

    // Caixa de texto com as linhas da página atual, o indicador de avanço e os pontos de página.
    static void caixa(Pena p, Quadro q, ConversaLayout.Ret r) {
        ConversaLayout l = q.l;
        sombra(p, r.x(), r.y(), r.w(), r.h(), 6);
        placaGradiente(p, r.x(), r.y(), r.w(), r.h(), 6, pincel(-200138964), pincel(-200600547));
        float ox = r.x() + 8, oy = r.y(), ow = Math.min(64, r.w() - 12), cw = r.w() - 82;
        retangulo(p, ox, oy, ow, 1.2F, alfa(q.acento, 0.85F));
        retangulo(p, r.x() + 76, oy, cw, 0.6F, alfa(q.acento, 0.18F));
        retangulo(p, r.x(), r.y() + 7, 1.2F, Math.min(18, r.h() - 12), alfa(q.acento, 0.60F));

        // Linhas já digitadas; a linha em digitação sai parcial.
        float x = l.texto.x(), y = r.y() + (l.texto.y() - l.caixa.y());
        // mostradas counts visible characters across all lines of the page. For example, with 12
        // shown and lines of 8 and 10 visible characters, the first line is drawn whole and the
        // second shows 4.
        int restante = q.mostradas;
        for (int i = 0; i < q.linhas.size(); i++) {
            String s = q.linhas.get(i);
            int n = ConversaTexto.visiveis(s);
            if (restante <= 0) break;
            if (restante >= n) {
                p.texto(s, x, y + i * 10, 1F, pincel(TEXT), false);
            } else {
                p.textoParcial(s, restante, x, y + i * 10, 1F, pincel(TEXT), false);
            }
            restante -= n;
        }

        // Indicador: três pontos pulsando enquanto espera; seta balançando quando há mais páginas.
        float ax = r.direita() - 12, ay = r.baixo() - 10;
        if (q.esperando) {
            for (int i = 0; i < 3; i++) {
                // With reduzido the dots stay fully lit. Otherwise each one lags the previous by
                // 0.8 rad.
                double vib = q.reduzido ? 1.0 : 0.5 + 0.5 * Math.sin(q.tempo * 6F - i * 0.8);
                retangulo(p, ax - 14 + i * 5, ay + 2, 2.2F, 2.2F, alfa(q.acento, 0.35F + 0.55F * (float) vib));
            }
        } else if (!q.digitando && q.pagina < q.paginas - 1) {
            float amp = q.reduzido ? 0 : (float) Math.sin(q.tempo * 5F) * 1.2F;
            int chama = alfa(q.acento, 0.95F);
            // The repeated last vertex makes the quad a downward triangle.
            p.quad(ax - 3.5F, ay + amp, ax + 3.5F, ay + amp, ax, ay + 4 + amp, ax, ay + 4 + amp, chama, chama, chama, chama);
        }

        // Pontos de página (no máximo 8), com a atual destacada.
        if (q.paginas > 1) {
            for (int i = 0; i < q.paginas && i < 8; i++) {
                // Dots are 5 px apart, and the last page's dot sits 8 px left of the indicator.
                retangulo(p, ax - 8 - (q.paginas - 1 - i) * 5, ay + 1.2F, 2.4F, 2.4F, i == q.pagina ? alfa(q.acento, 0.90F) : pincel(1716148840));
            }
        }
    }

    // =========================================================================
    // CARTÕES
    // =========================================================================

    // Coluna de cartões. Quando há mais cartões que cabem, recorta a coluna e desenha a barra de rolagem.
    static void cartoes(Pena p, Quadro q) {
        ConversaLayout l = q.l;
        ConversaLayout.Ret c = l.coluna;
        // Clipping and the scrollbar only happen when the cards outnumber the visible slots.
        boolean rola = q.n > l.cartoesVisiveis;
        // The clip reaches 14 px past the column because a card can sit up to 12 px right while
        // entering and 2 px more when highlighted (12 + 2 = 14).
        if (rola) p.recorte(c.x() - 2, c.y() - 1, c.direita() + 14, c.baixo() + 1);
        for (int i = 0; i < q.n; i++) {
            float y = l.topoCartao(i, q.rolagem);
            // Cards wholly outside the column, with a 1 px margin, are skipped. Partial ones are
            // drawn and trimmed by the clip.
            if (y + l.cardH < c.y() - 1 || y > c.baixo() + 1) continue;
            // Entrada de cada cartão: aparece e desliza da direita com desaceleração cúbica.
            float pop = q.reduzido ? 1 : q.entradaCartao[i];
            if (pop <= 0) continue;
            // The offset is (1 - pop)³ × 12, so pop 0.5 slides by 1.5 px. Opacity min(1, pop ×
            // 1.3) reaches full at about pop 0.77.
            cartao(p, q, i, c.x() + (1 - (1 - (1 - pop) * (1 - pop) * (1 - pop))) * 12F, y, c.w(), l.cardH, Math.min(1F, pop * 1.3F));
        }
        if (rola) {
            p.semRecorte();
            // alt is the full stack height without a trailing gap. The thumb is vis² / alt, at
            // least 10 px. For example, vis 100 and alt 250 give 40.
            float alt = q.n * (l.cardH + l.gap) - l.gap, vis = c.h(), th = Math.max(10, vis * c.h() / alt);
            float maxR = q.n - l.cartoesVisiveis;
            // rolagem and maxR are both counted in cards, so their ratio is the scroll fraction.
            // The maxR guard avoids dividing by zero.
            float ey = c.y() + (vis - th) * (maxR <= 0 ? 0 : q.rolagem / maxR);
            retangulo(p, c.direita() + 3, c.y(), 1.2F, vis, pincel(859985250));
            retangulo(p, c.direita() + 3, ey, 1.2F, th, alfa(q.acento, 0.70F));
        }
    }

    static void cartao(Pena p, Quadro q, int i, float x, float y, float w, float h, float pop) {
        // opacidade is static and shared, and this method multiplies it by pop. Every exit,
        // including the ENTRADA early return, must restore the saved value, or later cards would
        // inherit the fade.
        float wasO = opacidade;
        opacidade *= pop;
        Tipo tipo = q.tipo[i];
        int acento = cor(tipo);
        boolean ativa = q.ativa[i], destaque = q.foco == i;
        // Keyboard focus counts as full highlight, whatever the hover animation value is.
        float realce = Math.max(q.hover[i], destaque ? 1F : 0F);
        float aperto = q.aperto[i];
        // Desliza para a direita com o realce e recua um pouco ao ser apertado.
        x += realce * 2 - aperto * 1.5F;

        // ENTRADA é só uma faixa simples, sem selo, ícone nem texto.
        if (tipo == Tipo.ENTRADA) {
            placa(p, x, y, w, h, Math.min(4, h / 3), pincel(-536210918));
            retangulo(p, x + 3, y + h - 2, w - 8, 1F, alfa(acento, 0.50F));
            // Restores the fade before this early return.
            opacidade = wasO;
            return;
        }

        // Face do cartão: clareia com o realce; ENTREGA puxa para o dourado.
        int fundo = ativa ? mix(FACE, FACE_HOVER, realce) : FACE_OFF;
        // The gold pull goes from 0.55 at rest to 1.0 when fully highlighted.
        if (tipo == Tipo.ENTREGA) fundo = mix(fundo, -265278171, 0.55F + 0.45F * realce);
        sombra(p, x, y, w, h, Math.min(4, h / 3));
        placa(p, x, y, w, h, Math.min(4, h / 3), pincel(fundo));

        // Selo quadrado com o número da tecla.
        float nw = Math.min(11, h - 6); // lado do selo
        float nx = x + 4, ny = y + (h - nw) / 2F;
        int assim = q.tecla[i];
        placa(p, nx, ny, nw, nw, 2, pincel(mix(-14799301, acento, ativa ? 0.18F + 0.50F * realce : 0.06F) & 0x00FFFFFF | 0xF0000000));
        // tecla 0 means no digit. Values must stay within 0 to 9 to index DIGITOS.
        if (assim > 0) {
            String dg = DIGITOS[assim];
            p.texto(dg, nx + (nw - p.largura(dg) * 0.75F) / 2F + 0.3F, ny + (nw - 6) / 2F, 0.75F, pincel(ativa ? mix(MUTED, 0xFFFFFFFF, 0.30F + 0.70F * realce) : -10786185), false);
        }

        // Ícone do tipo, logo depois do selo.
        float ico = Math.min(9, h - 8);
        icone(p, tipo, nx + nw + 5, y + (h - ico) / 2F, ico, ativa ? pincel(mix(acento, 0xFFFFFFFF, 0.15F * realce)) : pincel(-11115149));

        float fx = nx + nw + 5 + ico + 6;
        // À direita: cadeado quando bloqueado, ou o selo de texto quando houver.
        float wSelo = 0;
        String selo = q.selo[i];
        if (!ativa) {
            wSelo = 9;
            cadeado(p, x + w - 12, y + (h - 8) / 2F, pincel(-8681580));
        } else if (selo != null && !selo.isEmpty()) {
            wSelo = p.largura(selo) * 0.7F + 8;
            float sx = x + w - wSelo - 5;
            float sy = y + (h - 9) / 2F;
            int corSelo = tipo == Tipo.ENTREGA ? GOLD : acento;
            placa(p, sx, sy, wSelo, 9, 2, pincel(mix(0xFF101027, corSelo, 0.22F) & 0x00FFFFFF | 0xE6000000));
            p.texto(selo, sx + 4, sy + 2.2F, 0.7F, pincel(mix(corSelo, 0xFFFFFFFF, 0.20F)), false);
        }

        // Texto: rótulo e, se houver altura, o detalhe em tamanho menor.
        String rotulo = q.rotulo[i], detalhe = q.detalhe[i];
        // Width left for text between the icon and the lock or tag, with 8 px of right margin.
        float fim = x + w - fx - wSelo - 8; // largura disponível para o texto
        int rotCor = !ativa ? -9536633 : switch (tipo) {
            // Saídas ficam mais discretas.
            case SAIR, VOLTAR -> mix(MUTED, TEXT, realce);
            default -> mix(TEXT, 0xFFFFFFFF, realce * 0.5F);
        };
        // The detail line needs at least 20 px of height. The two lines form a 15.5 px block,
        // centred, with the detail 9.6 px below the label.
        boolean detemPro = detalhe != null && !detalhe.isEmpty() && h >= 20;
        float fyA = detemPro ? y + (h - 15.5F) / 2F : y + (h - 8) / 2F;
        textoCortado(p, rotulo, fx, fyA, fim, pincel(rotCor));
        if (detemPro) {
            textoCortado(p, detalhe, fx, fyA + 9.6F, fim, pincel(ativa ? mix(-8417121, -5654331, realce) : -11379095), 0.7F);
        }

        // Realce: faixa de base que cresce com o realce, fio lateral e brilho na ponta da faixa.
        if (ativa && realce > 0.01F) {
            float faixa = Math.max(0, w - 8);
            retangulo(p, x + 3, y + h - 2, faixa * realce, 1F, alfa(acento, realce * 0.8F));
            retangulo(p, x + 2, y + 4, 1F, h - 8, alfa(acento, 0.25F + realce * 0.5F));
            float ponta = x + 3 + faixa * realce;
            // A 6 px glow ends at the tip of the bar. When the bar is shorter than 6 px, the glow
            // shrinks and starts at x + 3.
            retangulo(p, Math.max(x + 3, ponta - 6), y + h - 3, Math.min(6, ponta - x - 3), 2F, alfa(acento, 0.3F * realce));
        }
        // Foco: fios acima e abaixo do cartão.
        if (destaque) {
            int aca = alfa(acento, 0.55F);
            retangulo(p, x, y - 0.6F, w, 0.6F, aca);
            retangulo(p, x, y + h, w, 0.6F, aca);
        }

        // ENTREGA ativa: um reflexo dourado varre o cartão periodicamente.
        if (ativa && tipo == Tipo.ENTREGA && !q.reduzido) {
            // The phase runs from -0.3 to 1.3, so each sweep spends part of its 1.6 / 0.42 ≈ 3.8
            // tempo-unit cycle off the card. i × 0.17 staggers the cards.
            float faixa = (float) ((q.tempo * 0.42 + i * 0.17) % 1.6) - 0.3F;
            float fx2 = x + faixa * w;
            // The streak is only drawn well inside the card so its slanted edges never cross the
            // rounded ends.
            if (fx2 > x + 6 && fx2 < x + w - 10) {
                p.quad(fx2, y + 1, fx2 + 6, y + 1, fx2 + 3, y + h - 1, fx2 - 3, y + h - 1,
                    alfa(GOLD, 0.14F), alfa(GOLD, 0F), alfa(GOLD, 0F), alfa(GOLD, 0.14F));
            }
        }

        // Clarão branco enquanto é apertado.
        if (aperto > 0.01F) {
            placa(p, x, y, w, h, Math.min(4, h / 3), alfa(0xFFFFFF, 0.30F * aperto));
        }
        // Restores the opacity saved on entry.
        opacidade = wasO;
    }

    // =========================================================================
    // FOLHA DE MISSÃO
    // =========================================================================

    // Folha de missão: selo do estado, título e uma área rolável com objetivos e recompensas.
    static void folha(Pena p, Quadro q, ConversaLayout.Ret r) {
        int acento = cor(q.folhaEstado);
        sombra(p, r.x(), r.y(), r.w(), r.h(), 6);
        placaGradiente(p, r.x(), r.y(), r.w(), r.h(), 6, pincel(-233693396), pincel(-234154979));
        float rx2 = r.x() + 8, ry2 = r.y(), gx = Math.min(60, r.w() - 12), gxw = r.w() - 78;
        retangulo(p, rx2, ry2, gx, 1.2F, alfa(acento, 0.90F));
        retangulo(p, r.x() + 72, ry2, gxw, 0.6F, alfa(acento, 0.20F));
        float x = r.x() + 8, maxw = r.w() - 2 * 8F - 4;
        // Selo do estado; em ENTREGA ele pulsa.
        float wsel = p.largura(q.folhaSelo) * 0.7F + 8;
        float pulso = (q.folhaEstado == Tipo.ENTREGA && !q.reduzido) ? (float) (0.5 + 0.5 * Math.sin(q.tempo * 3F)) : 0F;
        placa(p, x, r.y() + 6, wsel, 9, 2, pincel(mix(0xFF101027, acento, 0.25F + 0.15F * pulso) & 0x00FFFFFF | 0xF0000000));
        p.texto(q.folhaSelo, x + 4, r.y() + 8.2F, 0.7F, pincel(mix(acento, 0xFFFFFFFF, 0.20F)), false);

        // Título da missão, já quebrado em linhas.
        List<String> titL = q.tituloLinhas;
        float ty = r.y() + 19;
        for (String s : titL) {
            p.texto(s, x, ty, 1F, pincel(GOLD), true);
            ty += 10;
        }

        // Separador e, abaixo dele, a área rolável recortada.
        float sep = ty + 2;
        retangulo(p, x, sep, maxw, 0.6F, pincel(859656803));
        float fy = sep + 4, fb = r.baixo() - 4;
        p.recorte(r.x() + 2, fy, r.direita() - 2, fb);

        // Content is laid out from the top of the scroll area, moved up by the scroll in pixels.
        float cy = fy - q.folhaRolagem;
        p.texto(q.rotObjetivos, x, cy, 0.7F, pincel(MUTED), false);
        cy += 8;
        // objetivoFeito and progressoTxt are read by the same index, so they must hold at least as
        // many entries as objetivos. A null Boolean fails on unboxing.
        for (int i = 0; i < q.objetivos.size(); i++) {
            boolean feito = q.objetivoFeito.get(i);
            String prog = q.progressoTxt.get(i);
            float wProg = prog.isEmpty() ? 0 : p.largura(prog) * 0.75F + 4;
            // Marcador: visto quando feito, losango do acento quando pendente.
            if (feito) {
                marca(p, x, cy + 1.5F, 5F, pincel(-7156824));
            } else {
                losango(p, x + 2.5F, cy + 4, 2.2F, alfa(acento, 0.9F));
            }
            String obj = q.objetivos.get(i);
            // An empty objective still draws its marker and takes a 9 px row.
            if (obj.isEmpty()) {
                cy += 9;
                continue;
            }
            p.texto(obj, x + 8, cy, 0.85F, pincel(feito ? -7156824 : TEXT), false);
            if (wProg > 0) {
                // Progresso alinhado à direita.
                p.texto(prog, x + maxw - wProg + 4, cy + 0.6F, 0.75F, pincel(feito ? -7156824 : MUTED), false);
            }
            cy += 9;
        }

        // Recompensas: cabeçalhos em tamanho menor; itens travados ficam apagados.
        cy += 4;
        float recY0 = cy;
        p.texto(q.rotRecompensas, x, cy, 0.7F, pincel(MUTED), false);
        cy += 8;
        // cabecalho and travada must hold at least as many entries as recompensas.
        for (int i = 0; i < q.recompensas.size(); i++) {
            boolean head = q.cabecalho.get(i), travada = q.travada.get(i);
            String s = q.recompensas.get(i);
            if (head) {
                p.texto(s, x, cy, 0.7F, pincel(travada ? -11707802 : -4601901), false);
                cy += 8;
                continue;
            }
            if (travada) losango(p, x + 2.5F, cy + 4, 2.2F, pincel(-12892334));
            else losango(p, x + 2.5F, cy + 4, 2.2F, pincel(GOLD));
            p.texto(s, x + 8, cy, 0.85F, pincel(travada ? -11707802 : -794718), false);
            cy += 9;
        }
        // Clipping ends here, so the glow below is clamped to the scroll area by hand.
        p.semRecorte();

        // Em ENTREGA, um brilho dourado atrás das recompensas, limitado à área rolável.
        if (q.folhaEstado == Tipo.ENTREGA && !q.reduzido) {
            float fagua = Math.min(cy, fb) - recY0 + 2;
            float fay = recY0 - 3;
            if (fay < fb && fay + fagua > fy) {
                // Keeps the glow between fy and fb, whatever the scroll.
                float ty2 = Math.max(fy, fay), by2 = Math.min(fb, fay + fagua);
                gradienteHorizontal(p, r.x() + 3, ty2, r.w() - 6, by2 - ty2, alfa(GOLD, 0.07F + 0.04F * pulso), alfa(GOLD, 0F));
            }
        }

        // Altura do conteúdo rolável e barra de rolagem quando ele não cabe.
        q.folhaConteudo = cy + q.folhaRolagem - fy;
        float alt = fb - fy;
        // The 0.5 tolerance stops a bar from showing over rounding noise.
        if (q.folhaConteudo > alt + 0.5F) {
            float exceder = q.folhaConteudo - alt;
            float th = Math.max(8, alt * alt / q.folhaConteudo);
            // Capped at 1 so the thumb stays in its track if the scroll exceeds the overflow.
            float ey = fy + (alt - th) * Math.min(1, q.folhaRolagem / exceder);
            retangulo(p, r.direita() - 4, fy, 1F, alt, pincel(859985250));
            retangulo(p, r.direita() - 4, ey, 1F, th, alfa(acento, 0.70F));
        }
    }

    // =========================================================================
    // DICAS
    // =========================================================================

    // Linha de dicas: a dica do cartão em foco (ou sob o cursor); sem ela, as teclas e suas ações.
    static void dicas(Pena p, Quadro q) {
        ConversaLayout l = q.l;
        if (!l.comDicas) return;
        ConversaLayout.Ret r = l.dicas;

        // Keyboard focus wins over the card under the cursor. -1 in both means neither.
        int alvo = q.foco >= 0 ? q.foco : q.sob;
        // The index is checked against n so stale values beyond the cards in use are ignored.
        if (alvo >= 0 && alvo < q.n && q.dica[alvo] != null && !q.dica[alvo].isEmpty()) {
            int acento = q.ativa[alvo] ? cor(q.tipo[alvo]) : -8681580;
            losango(p, r.x() + 3, r.y() + 4.5F, 2F, alfa(acento, 0.9F));
            textoCortado(p, q.dica[alvo], r.x() + 9, r.y() + 1.5F, r.w() - 10, pincel(-4930866), 0.75F);
            return;
        }

        // Cada tecla numa pastilha, seguida da ação; para quando a próxima ação não cabe.
        float dxp = r.x(), pry = r.y();
        for (int i = 0; i < q.teclas.length; i++) {
            float kw = p.largura(q.teclas[i]) * 0.65F + 6;
            placa(p, dxp, pry, kw, 9, 2, pincel(-870437317));
            retangulo(p, dxp + 1.5F, pry + 8.2F, kw - 3, 0.6F, pincel(1716152441));
            p.texto(q.teclas[i], dxp + 3, pry + 2.3F, 0.65F, pincel(-3549729), false);
            dxp += kw + 3;
            // The loop stops when an action does not fit. That key's pill has already been drawn.
            // teclasTexto must be at least as long as teclas.
            float wDesc = p.largura(q.teclasTexto[i]) * 0.7F;
            if (dxp + wDesc > r.direita()) break;
            p.texto(q.teclasTexto[i], dxp, pry + 2, 0.7F, pincel(MUTED), false);
            dxp += wDesc + 9;
        }
    }

    // =========================================================================
    // ÍCONES
    // =========================================================================

    // Um ícone por tipo de cartão, dentro de um quadrado de lado tamlado, numa grade de 9 unidades.
    static void icone(Pena p, Tipo tipo, float x, float y, float tamlado, int cor) {
        float cx = x + tamlado / 2F, cy = y + tamlado / 2F;
        float u = tamlado / 9F;

        switch (tipo) {
            case MISSAO -> { // Losango vazado com um ponto de exclamação.
                losangoContorno(p, cx, cy, tamlado / 2F, u, cor);
                retangulo(p, cx - 0.6F * u, y + 2 * u, 1.2F * u, 3.2F * u, cor);
                retangulo(p, cx - 0.6F * u, y + 6 * u, 1.2F * u, 1.2F * u, cor);
            }
            case ENTREGA -> { // Losango cheio com um visto escuro.
                losango(p, cx, cy, tamlado / 2F, cor);
                marca(p, x + 2.2F * u, y + 2.3F * u, 4.6F * u, -15392725);
            }
            case CONFIRMAR -> { // Losango tênue com um visto.
                losango(p, cx, cy, tamlado / 2F, alfa(cor, 0.25F));
                marca(p, x + 1.5F * u, y + 2 * u, 6 * u, cor);
            }
            case ANDAMENTO -> { // Três pontos sobre uma linha.
                for (int k = 0; k < 3; k++) {
                    retangulo(p, x + 1 * u + k * 2.8F * u, cy - 0.8F * u, 1.6F * u, 1.6F * u, cor);
                }
                retangulo(p, x, y + tamlado - u, tamlado, 0.8F * u, alfa(cor, 0.4F));
            }
            case LOJA -> {
                p.quad(x, y + 1.5F * u, cx - 0.3F * u, y + 2.5F * u, cx - 0.3F * u, y + tamlado - 0.5F * u, x, y + tamlado - 1.5F * u, cor, cor, cor, cor);
                p.quad(cx + 0.3F * u, y + 2.5F * u, x + tamlado, y + 1.5F * u, x + tamlado, y + tamlado - 1.5F * u, cx + 0.3F * u, y + tamlado - 0.5F * u, cor, cor, cor, cor);
                retangulo(p, x + 1.2F * u, y + 4 * u, 2.4F * u, 0.6F * u, -15392725);
                retangulo(p, cx + 1 * u, y + 4 * u, 2.4F * u, 0.6F * u, -15392725);
            }
            case SERVICO -> { // Estrela de quatro pontas.
                p.quad(cx, y, cx + 1.3F * u, cy, cx, y + tamlado, cx - 1.3F * u, cy, cor, cor, cor, cor);
                p.quad(x, cy, cx, cy - 1.3F * u, x + tamlado, cy, cx, cy + 1.3F * u, cor, cor, cor, cor);
            }
            case TREINO -> { // Haltere.
                retangulo(p, x + 0.5F * u, y + 2 * u, 2 * u, 5 * u, cor);
                retangulo(p, x + tamlado - 2.5F * u, y + 2 * u, 2 * u, 5 * u, cor);
                retangulo(p, x + 2.5F * u, cy - 0.6F * u, tamlado - 5 * u, 1.2F * u, cor);
            }
            case VIAGEM -> { // Seta para a direita com rastros.
                p.quad(x + 4 * u, y + 0.8F * u, x + tamlado, cy, x + 4 * u, y + tamlado - 0.8F * u, x + 5.6F * u, cy, cor, cor, cor, cor);
                retangulo(p, x, cy - 0.6F * u, 5 * u, 1.2F * u, cor);
                retangulo(p, x + 1 * u, cy - 2.6F * u, 2.6F * u, 0.8F * u, alfa(cor, 0.5F));
                retangulo(p, x + 1 * u, cy + 1.8F * u, 2.6F * u, 0.8F * u, alfa(cor, 0.5F));
            }
            case CONVERSA -> { // Balão de fala.
                placa(p, x, y + 0.5F * u, tamlado, 6 * u, 1.5F * u, cor);
                p.quad(x + 2 * u, y + 6.4F * u, x + 4.5F * u, y + 6.4F * u, x + 1.6F * u, y + tamlado, x + 1.6F * u, y + tamlado, cor, cor, cor, cor);
            }
            case VOLTAR -> { // Duas setas para a esquerda, a de trás mais leve.
                p.quad(x + tamlado - 1 * u, y + 1 * u, x + 4.5F * u, cy, x + tamlado - 1 * u, y + tamlado - 1 * u, x + tamlado - 2.5F * u, cy, cor, cor, cor, cor);
                p.quad(x + 4.5F * u, y + 1 * u, x + 0.5F * u, cy, x + 4.5F * u, y + tamlado - 1 * u, x + 3 * u, cy, alfa(cor, 0.6F), alfa(cor, 0.6F), alfa(cor, 0.6F), alfa(cor, 0.6F));
            }
            case SAIR -> { // X.
                float d = 0.8F * u;
                p.quad(x + 1 * u, y + 1 * u + d, x + 1 * u + d, y + 1 * u, x + tamlado - 1 * u, y + tamlado - 1 * u - d, x + tamlado - 1 * u - d, y + tamlado - 1 * u, cor, cor, cor, cor);
                p.quad(x + tamlado - 1 * u - d, y + 1 * u, x + tamlado - 1 * u, y + 1 * u + d, x + 1 * u + d, y + tamlado - 1 * u, x + 1 * u, y + tamlado - 1 * u - d, cor, cor, cor, cor);
            }
            case ENTRADA -> retangulo(p, x, y + tamlado - 1.2F * u, tamlado, 1.2F * u, cor);
        }
    }

    // Cadeado de 7x8: corpo e alça.
    static void cadeado(Pena p, float x, float y, int cor) {
        placa(p, x, y + 3.5F, 7, 4.5F, 1, cor);
        retangulo(p, x + 1.2F, y + 0.5F, 1F, 3.2F, cor);
        retangulo(p, x + 4.8F, y + 0.5F, 1F, 3.2F, cor);
        retangulo(p, x + 1.2F, y, 4.6F, 1F, cor);
    }

    // Marca de visto dentro de um quadrado de lado tamlado a partir de (x, y).
    static void marca(Pena p, float x, float y, float tamlado, int cor) {
        float es = tamlado * 0.2F;
        p.quad(x, y + tamlado * 0.55F, x + es, y + tamlado * 0.45F, x + tamlado * 0.42F, y + tamlado * 0.78F, x + tamlado * 0.36F, y + tamlado, cor, cor, cor, cor);
        p.quad(x + tamlado * 0.36F, y + tamlado, x + tamlado * 0.32F, y + tamlado * 0.76F, x + tamlado - es * 0.4F, y, x + tamlado, y + es * 0.9F, cor, cor, cor, cor);
    }

    // =========================================================================
    // PRIMITIVAS AUXILIARES
    // =========================================================================

    /** Retângulo sólido; ignora tamanhos não positivos e cor totalmente transparente. */
    static void retangulo(Pena p, float x, float y, float w, float h, int cor) {
        // Skips degenerate sizes and a zero alpha byte, so callers can pass faded colours freely.
        if (w <= 0 || h <= 0 || (cor >>> 24) == 0) return;
        p.quad(x, y, x + w, y, x + w, y + h, x, y + h, cor, cor, cor, cor);
    }

    /** Retângulo com degradê de cima (c1) para baixo (c2). */
    static void gradienteVertical(Pena p, float x, float y, float w, float h, int c1, int c2) {
        if (w <= 0 || h <= 0) return;
        p.quad(x, y, x + w, y, x + w, y + h, x, y + h, c1, c1, c2, c2);
    }

    /** Retângulo com degradê da esquerda (c1) para a direita (c2). */
    static void gradienteHorizontal(Pena p, float x, float y, float w, float h, int c1, int c2) {
        if (w <= 0 || h <= 0) return;
        p.quad(x, y, x + w, y, x + w, y + h, x, y + h, c1, c2, c2, c1);
    }

    /** Sombra deslocada para baixo e para a direita, com a mesma forma da placa. */
    static void sombra(Pena p, float x, float y, float w, float h, float raio) {
        placa(p, x + 1.2F, y + 1.6F, w, h, raio, pincel(0x55000000));
    }

    /** Placa de cor única com cantos chanfrados. */
    static void placa(Pena p, float x, float y, float w, float h, float raio, int cor) {
        placaGradiente(p, x, y, w, h, raio, cor, cor);
    }

    /** Placa com degradê vertical de c1 para c2 e cantos chanfrados pelo raio. */
    static void placaGradiente(Pena p, float x, float y, float w, float h, float raio, int c1, int c2) {
        // The plate is skipped only when both ends are fully transparent.
        if (w <= 0 || h <= 0 || (c1 >>> 24) == 0 && (c2 >>> 24) == 0) return;
        // O raio não passa de metade do menor lado.
        float r = Math.max(0, Math.min(raio, Math.min(w, h) / 2F));
        // Colours at the band edges follow the full-height gradient. For example, h 20 and r 4
        // give 0.2 and 0.8.
        int corTopo = mix(c1, c2, r / h);
        int corBase = mix(c1, c2, 1F - r / h);
        // Faixa central e, se houver raio, as faixas de cima e de baixo com um canto chanfrado cada.
        p.quad(x, y + r, x + w, y + r, x + w, y + h - r, x, y + h - r, corTopo, corTopo, corBase, corBase);
        if (r > 0) {
            // The top strip starts r in at the top edge, which chamfers only the top-left corner.
            p.quad(x + r, y, x + w, y, x + w, y + r, x, y + r, c1, c1, corTopo, corTopo);
            // The bottom strip ends r short at the bottom edge, which chamfers only the
            // bottom-right corner.
            p.quad(x, y + h - r, x + w, y + h - r, x + w - r, y + h, x, y + h, corBase, corBase, c2, c2);
        }
    }

    /** Losango cheio centrado em (cx, cy); ignora cor totalmente transparente. */
    static void losango(Pena p, float cx, float cy, float raio, int cor) {
        // Zero alpha draws nothing.
        if (cor >>> 24 == 0) return;
        p.quad(cx, cy - raio, cx + raio, cy, cx, cy + raio, cx - raio, cy, cor, cor, cor, cor);
    }

    /** Contorno de losango com a espessura dada, feito com quatro quadriláteros. */
    static void losangoContorno(Pena p, float cx, float cy, float raio, float espessura, int cor) {
        // Moving the inner vertices in by 1.4 × thickness leaves edges about one thickness wide
        // across the 45° sides.
        float in = Math.max(0, raio - espessura * 1.4F);
        p.quad(cx, cy - raio, cx + raio, cy, cx + in, cy, cx, cy - in, cor, cor, cor, cor);
        p.quad(cx + raio, cy, cx, cy + raio, cx, cy + in, cx + in, cy, cor, cor, cor, cor);
        p.quad(cx, cy + raio, cx - raio, cy, cx - in, cy, cx, cy + in, cor, cor, cor, cor);
        p.quad(cx - raio, cy, cx, cy - raio, cx, cy - in, cx - in, cy, cor, cor, cor, cor);
    }

    /** Escreve o texto numa largura máxima, cortando com reticências quando não cabe. */
    static void textoCortado(Pena p, String s, float x, float y, float larguraMax, int cor) {
        textoCortado(p, s, x, y, larguraMax, cor, 1F);
    }

    static void textoCortado(Pena p, String s, float x, float y, float larguraMax, int cor, float escala) {
        // Widths of 4 px or less draw nothing at all.
        if (s == null || s.isEmpty() || larguraMax <= 4) return;
        if (p.largura(s) * escala <= larguraMax) {
            p.texto(s, x, y, escala, cor, false);
            return;
        }
        // Remove caracteres visíveis até o resto e as reticências caberem.
        int n = ConversaTexto.visiveis(s);
        float el = p.largura("\u2026") * escala;
        while (n > 1 && p.largura(s.substring(0, ConversaTexto.indiceDe(s, n))) * escala + el > larguraMax) n--;
        p.textoParcial(s, n, x, y, escala, cor, false);
        // The ellipsis goes right after the kept prefix, measured at the same scale.
        p.texto("\u2026", x + p.largura(s.substring(0, ConversaTexto.indiceDe(s, n))) * escala, y, escala, cor, false);
    }

    /** Retângulo deslocado por (dx, dy); devolve o mesmo quando não há deslocamento. */
    static ConversaLayout.Ret desloca(ConversaLayout.Ret r, float dx, float dy) {
        return dx == 0 && dy == 0 ? r : new ConversaLayout.Ret(r.x() + dx, r.y() + dy, r.w(), r.h());
    }

    // -- Cores

    /** Aplica a opacidade global ao alfa da cor. */
    static int pincel(int cor) {
        // Only the alpha byte is scaled. For example, alpha 224 at opacity 0.5 becomes 112.
        return opacidade >= 1F ? cor : Math.round((cor >>> 24) * opacidade) << 24 | (cor & 0x00FFFFFF);
    }

    /** Troca o alfa da cor por {@code a} (0 a 1) e aplica a opacidade global. */
    static int alfa(int cor, float a) {
        // a is clamped to 0 to 1 first, so 0.5 gives alpha 128.
        int al = Math.round(Math.max(0, Math.min(1, a)) * 255F);
        return pincel((al << 24) | (cor & 0x00FFFFFF));
    }

    /** Interpola canal a canal, alfa incluído, de {@code a} (f = 0) para {@code b} (f = 1). */
    public static int mix(int a, int b, float f) {
        // f is clamped, so values outside 0 to 1 return an end colour.
        f = Math.max(0, Math.min(1, f));
        // >>> keeps the alpha positive even when the sign bit is set. For example, alphas 255 and
        // 0 at f 0.5 give 128.
        int aa = Math.round((a >>> 24) * (1 - f) + (b >>> 24) * f);
        int rr = Math.round(((a >> 16) & 0xFF) * (1 - f) + ((b >> 16) & 0xFF) * f);
        int gg = Math.round(((a >> 8) & 0xFF) * (1 - f) + ((b >> 8) & 0xFF) * f);
        int bb = Math.round((a & 0xFF) * (1 - f) + (b & 0xFF) * f);
        return (aa << 24) | (rr << 16) | (gg << 8) | bb;
    }

}
