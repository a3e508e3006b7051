package com.dragonminez.champions.cabelov2.estudio;

import com.dragonminez.champions.cabelov2.CabeloCodigos;
import com.dragonminez.champions.cabelov2.modelo.HairLimits;
import com.dragonminez.champions.cabelov2.modelo.HairSanitizer;
import com.dragonminez.champions.cabelov2.modelo.HairStrand;
import com.dragonminez.champions.cabelov2.modelo.HairStrandSizing;
import com.dragonminez.champions.cabelov2.modelo.HairStyleSlot;
import com.dragonminez.champions.cabelov2.projeto.Assador;
import com.dragonminez.champions.cabelov2.projeto.CabeloProjeto;
import com.dragonminez.champions.cabelov2.projeto.Conversor;
import com.dragonminez.champions.cabelov2.projeto.Edicao;
import com.dragonminez.champions.cabelov2.projeto.Fio;
import com.dragonminez.champions.cabelov2.projeto.FormaRegra;
import com.dragonminez.champions.cabelov2.projeto.Receitas;
import com.dragonminez.common.hair.CustomHair;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;

import org.joml.Quaternionf;
import org.joml.Vector3f;

/**
 * Estado vivo da tela: o projeto em edição, seleção, ferramenta, forma atual, previa
 * assada (cacheada por versão) e histórico de desfazer.
 */
public final class EstudioEstado {

    /** Ferramentas do Modo Cabeça. Cada uma sabe o que faz com um arrasto. */
    public enum Ferramenta {
        SELECIONAR, PINCEL, PENTE, CRESCER, CURVAR, TORCER, AFINAR, PINTAR
    }

    /** Receitas de mecha disponíveis para plantar. */
    public enum Receita {
        ESPETO, MECHA, CACHO, TRANCA, COQUE, RABO
    }

    /** Projeto em edição (a fonte de verdade). */
    public CabeloProjeto p;
    /** Forma atual. */
    public HairStyleSlot slot = HairStyleSlot.BASE;
    /** Id do fio selecionado (-1 = nenhum). */
    public int selecionado = -1;
    public Ferramenta ferramenta = Ferramenta.SELECIONAR;
    public Receita receita = Receita.ESPETO;
    /** Cor da paleta aplicada pelo pincel (índice). */
    public int corPintura = 0;
    public Edicao.Historico hist;

    /**
     * previa() and furos() compare their cached version against this counter, so every edit must
     * go through mudou(). versaoAssada starts at -1 so the first call always bakes.
     */
    private long versao; // muda a cada edição -> invalida a previa
    private long versaoAssada = -1L;
    private long versaoSalva;
    private CustomHair[] v5; // previa assada

    public EstudioEstado(CabeloProjeto inicio) {
        this.p = inicio;
        this.hist = new Edicao.Historico(inicio, 100);
        // Palette index 0 must exist because new strands and the brush fall back to it.
        if (p.paleta.isEmpty()) p.paleta.add(p.corGlobal);
        // A freshly opened project starts out not dirty.
        this.versaoSalva = versao;
    }

    /** Todo mutador chama: invalida a previa. */
    public void mudou() { versao++; }

    /** Registra o estado atual no histórico (chamar após uma edição completa, ex.: soltar o mouse). */
    public void registrar() { hist.registrar(p); }

    /**
     * The version only grows, so undoing back to the saved state still counts as dirty.
     */
    public boolean sujo() { return versao != versaoSalva; }

    public void marcarSalvo() { versaoSalva = versao; }

    public void desfazer() {
        // The restored project may not contain the selected id, so the selection is rechecked
        // before the preview is invalidated.
        if (hist.podeDesfazer()) { p = hist.desfazer(); validarSelecao(); mudou(); }
    }

    public void refazer() {
        if (hist.podeRefazer()) { p = hist.refazer(); validarSelecao(); mudou(); }
    }

    /** Troca o projeto inteiro (novo/importar) e registra no histórico. */
    public void trocarProjeto(CabeloProjeto novo) {
        this.p = novo;
        if (p.paleta.isEmpty()) p.paleta.add(p.corGlobal);
        this.selecionado = -1;
        mudou();
        registrar();
    }

    private void validarSelecao() {
        if (fio() == null) selecionado = -1;
    }

    // ---------- forma ----------

    /** Regra da forma atual (null em BASE). */
    public FormaRegra forma() { return slot == HairStyleSlot.BASE ? null : p.formaOuPadrao(slot); }

    /** Camadas em edição agora: as da forma, ou as globais se a forma não é manual. */
    public List<CabeloProjeto.Camada> camadas() {
        // Only a MANUAL form owns layers. In every other mode, edits land on the global layers.
        FormaRegra f = p.forma(slot);
        return (f != null && f.modo == FormaRegra.Modo.MANUAL) ? f.camadas : p.camadas;
    }

    /** Todos os fios da superfície atual. */
    public List<Fio> todosFios() {
        List<Fio> out = new ArrayList<>();
        for (CabeloProjeto.Camada c : camadas())
            for (CabeloProjeto.Grupo g : c.grupos) out.addAll(g.fios);
        return out;
    }

    /** O fio selecionado (null se a seleção envelheceu). */
    public Fio fio() {
        for (Fio f : todosFios()) if (f.id == selecionado) return f;
        return null;
    }

    /** Grupo que contém o fio (null se órfão). */
    public CabeloProjeto.Grupo grupoDo(Fio alvo) {
        for (CabeloProjeto.Camada c : camadas())
            for (CabeloProjeto.Grupo g : c.grupos)
                if (g.fios.contains(alvo)) return g;
        return null;
    }

    /** Grupo alvo para novos fios: o do selecionado, ou o último grupo da última camada (cria se preciso). */
    public CabeloProjeto.Grupo grupoAtivo() {
        Fio f = fio();
        CabeloProjeto.Grupo g = f != null ? grupoDo(f) : null;
        if (g != null) return g;
        List<CabeloProjeto.Camada> cs = camadas();
        // An empty surface gets layer 1 "Base". Group ids are layer id * 100 + 1, for example
        // layer 3 gives group 301.
        if (cs.isEmpty()) { CabeloProjeto.Camada c = new CabeloProjeto.Camada(1, "Base"); cs.add(c); }
        CabeloProjeto.Camada c = cs.get(cs.size() - 1);
        if (c.grupos.isEmpty()) c.grupos.add(new CabeloProjeto.Grupo(c.id * 100 + 1, "Grupo"));
        return c.grupos.get(c.grupos.size() - 1);
    }

    // ---------- previa ----------

    /** previa assada (cache por versão). */
    public CustomHair[] previa() {
        if (v5 == null || versaoAssada != versao) {
            EnumMap<HairStyleSlot, com.dragonminez.champions.cabelov2.modelo.CustomHair> m = Assador.conjuntoV7(p, null);
            for (var e : m.entrySet()) HairSanitizer.sanitize(e.getValue(), e.getKey(), HairLimits.current());
            CustomHair[] screens = CabeloCodigos.v5Conjunto(CabeloCodigos.gerarConjunto(m));
            // se o assado falhar, mantém a previa anterior
            if (screens != null) v5 = screens;
            // Set even when the bake returned null. A failed bake is not retried until the next
            // edit, and the previous preview (or null before any success) is returned.
            versaoAssada = versao;
        }
        return v5;
    }

    /** Furos (fios soltos) da superfície atual, cacheados por versão e slot. */
    private long versaoFuros = -1;
    private HairStyleSlot slotFuros;
    private int furos;

    public int furos() {
        // Keyed by slot as well as version, because switching slot does not call mudou().
        if (versaoFuros != versao || slotFuros != slot) {
            furos = Assador.paraV7(p, slot).furoDoFio().size();
            versaoFuros = versao;
            slotFuros = slot;
        }
        return furos;
    }

    // ---------- operações ----------

    /** Planta uma mecha na face clicada do mapa. Retorna o fio novo. */
    public Fio novaMecha(com.dragonminez.champions.cabelov2.modelo.CustomHair.HairFace face, float x, float y, float z) {
        int id = p.novoIdFio();
        // Azimuth in degrees per face. TOP points away from the centre using the same atan2(-z, x)
        // as direcao(), for example x=0, z=-1 gives 90°. At the exact centre x becomes 0.001, so
        // the result is 0°.
        float az = switch (face) {
            case FRONT -> 90f;
            case BACK -> -90f;
            case LEFT -> 180f;
            case RIGHT -> 0f;
            case TOP -> (float) Math.toDegrees(Math.atan2(-z,
                    (x == 0 && z == 0) ? 0.001 : x)); // do centro, pra fora
        };
        boolean topo = face == com.dragonminez.champions.cabelov2.modelo.CustomHair.HairFace.TOP;
        Fio novo = switch (receita) {
            case ESPETO -> Receitas.espeto(id, face, x, y, z, az, topo ? 60f : 25f, 11f, 3f, 15f);
            case MECHA -> Receitas.mecha(id, face, x, y, z, az, topo ? 15f : -45f, 9f, 2.8f, 35f);
            case CACHO -> Receitas.cacho(id, face, x, y, z, az, topo ? 40f : -60f, 12f, 2.2f, 1.5f);
            // Second colour is palette index 1 when the palette has two or more colours, else 0.
            case TRANCA -> Receitas.tranca(id, face, x, y, z, az, -70f, 18f, 3.2f, 12f, 22f, 0,
                    Math.min(1, p.paleta.size() - 1));
            case COQUE -> Receitas.coque(id, face, x, y, z, az, topo ? 60f : 20f, 4.5f);
            case RABO -> Receitas.rabo(id, x, y, z, 18f, 3f, 30f);
        };
        // sem cor definida: usa o índice 0 da paleta
        if (novo.corPaleta < 0 && novo.gradiente.isEmpty()) novo.corPaleta = 0;
        // May create a layer and group when the surface has none.
        grupoAtivo().fios.add(novo);
        selecionado = novo.id;
        mudou();
        registrar();
        return novo;
    }

    public void apagar() {
        Fio f = fio();
        if (f == null) return;
        CabeloProjeto.Grupo g = grupoDo(f);
        if (g != null) g.fios.remove(f);
        // Accessories attached to the deleted strand id are dropped with it.
        p.acessorios.removeIf(a -> a.fio == f.id);
        selecionado = -1;
        mudou();
        registrar();
    }

    /** Duplica o selecionado no mesmo grupo. */
    public void duplicar() {
        Fio f = fio();
        CabeloProjeto.Grupo g = f != null ? grupoDo(f) : null;
        if (g == null) return;
        // The sign passed follows which side of x the strand's root sits on (rx >= 0 gives 1).
        List<Fio> novos = Edicao.duplicar(p, g, List.of(f), f.rx >= 0 ? 1f : -1f);
        selecionado = novos.get(0).id;
        mudou();
        registrar();
    }

    /** Espelha o selecionado no outro lado. */
    public void espelhar() {
        Fio f = fio();
        CabeloProjeto.Grupo g = f != null ? grupoDo(f) : null;
        if (g == null) return;
        List<Fio> novos = Edicao.espelhar(p, g, List.of(f));
        selecionado = novos.get(0).id;
        mudou();
        registrar();
    }

    /** Liga/desliga simetria do grupo do fio (ou do grupo ativo). */
    public void alternarSimetria() {
        Fio f = fio();
        CabeloProjeto.Grupo g = f != null ? grupoDo(f) : grupoAtivo();
        if (g == null) return;
        // Turning symmetry on may rebuild the group's strands, hence the selection check below.
        if (g.simetrico) g.simetrico = false;
        else Edicao.tornarSimetrico(g, 0.25f);
        validarSelecao();
        mudou();
        registrar();
    }

    public void novaCamada() {
        int id = 1;
        // The next id is max + 1, at least 1. The check below caps the surface at 8 layers.
        for (CabeloProjeto.Camada c : camadas()) id = Math.max(id, c.id + 1);
        if (camadas().size() >= 8) return;
        CabeloProjeto.Camada c = new CabeloProjeto.Camada(id, "Camada " + id);
        c.grupos.add(new CabeloProjeto.Grupo(id * 100 + 1, "Grupo"));
        camadas().add(c);
        selecionado = -1;
        mudou();
        registrar();
    }

    public void novoGrupo() {
        List<CabeloProjeto.Camada> cs = camadas();
        if (cs.isEmpty()) { novaCamada(); return; }
        Fio f = fio();
        CabeloProjeto.Camada alvo = cs.get(cs.size() - 1);
        // The target is the layer holding the selected strand, otherwise the last layer.
        for (CabeloProjeto.Camada c : cs)
            for (CabeloProjeto.Grupo g : c.grupos)
                if (f != null && g.fios.contains(f)) alvo = c;
        // Group id is layer id * 100 + position, for example layer 2 with 3 groups gives 204.
        int id = alvo.id * 100 + alvo.grupos.size() + 1;
        alvo.grupos.add(new CabeloProjeto.Grupo(id, "Grupo " + (alvo.grupos.size() + 1)));
        selecionado = -1;
        mudou();
        registrar();
    }

    /**
     * Modo da forma atual. Travar em Manual materializa as camadas a partir do
     * assado atual da forma.
     */
    public void modoDaForma(FormaRegra.Modo m) {
        // BASE has no form rule.
        if (slot == HairStyleSlot.BASE) return;
        FormaRegra f = p.formaOuPadrao(slot);
        if (f.modo == m) return;
        if (m == FormaRegra.Modo.MANUAL) {
            // materializar: as camadas da forma passam a ser o assado atual
            com.dragonminez.champions.cabelov2.modelo.CustomHair agora = Assador.paraV7(p, slot).cabelo();
            f.camadas.clear();
            // The materialized layer id starts at slot.index() * 1000 + 100000, for example index
            // 2 gives 102000.
            f.camadas.add(Conversor.camada(p, agora, slot.index() * 1000 + 100000, slot.getLegacyCodeKey()));
        }
        f.modo = m;
        // Stored back so the rule ends up in p.formas even if formaOuPadrao returned one not yet
        // in the map.
        p.formas.put(slot.getCodeKey(), f);
        selecionado = -1;
        mudou();
        registrar();
    }

    /** Ajuste do fio selecionado na forma atual (cria sob demanda). null fora de Ajuste. */
    public FormaRegra.Ajuste ajuste() {
        FormaRegra f = p.forma(slot);
        if (f == null || f.modo != FormaRegra.Modo.AJUSTE || selecionado < 0) return null;
        // Calling this creates and keeps an empty adjustment for the selected id.
        return f.ajustes.computeIfAbsent(selecionado, k -> new FormaRegra.Ajuste());
    }

    // ---------- ferramentas ----------

    /**
     * Aplica um arrasto (deltas em pixels da escala da tela) com a ferramenta
     * ativa no fio selecionado.
     */
    public void arrastar(Ferramenta t, double dx, double dy) {
        Fio f = fio();
        if (f == null) return;
        HairStrand s = f.geo;
        switch (t) {
            // Dragging up (negative dy) lengthens the strand, for example dy = -50 adds 6.
            case CRESCER -> HairStrandSizing.resizeLength(s,
                    (float) (s.getLength() - dy * 0.12), 12, 20f);
            case CURVAR -> s.setBend((float) (s.getBendX() + dy * 1.5),
                    s.getBendY(), (float) (s.getBendZ() - dx * 1.5));
            case TORCER -> s.setTwist((float) (s.getTwist() + dx * 2.5));
            // Multiplicative, so the sign is kept and zero stays zero. dx = 100 multiplies by
            // about 2.72 and dx = -100 by about 0.37.
            case AFINAR -> s.setTaper((float) (s.getTaper() * Math.exp(dx * 0.01)));
            // Combs every strand of the current surface, centred on the selected strand's root.
            case PENTE -> Edicao.pentear(todosFios(), f.rx, f.ry, f.rz,
                    3.5f, (float) (dy * 1.2), (float) (-dx * 1.2), 0f);
            case SELECIONAR -> {
                // Elevation is clamped to ±89° to stay off the pole, where azimuth is undefined.
                float[] ae = direcao(f);
                Receitas.apontar(s, ae[0] - (float) dx * 0.8f,
                        Math.max(-89f, Math.min(89f, ae[1] - (float) dy * 0.8f)));
            }
            // Returns before mudou(). Like every tool here, a drag never registers history, so the
            // caller registers on release.
            default -> { return; /* PINCEL/PINTAR não reagem a arrasto */ }
        }
        mudou();
    }

    /** Direção da mecha em (azimute, elevação) derivada da rotação. */
    public static float[] direcao(Fio f) {
        HairStrand s = f.geo;
        // Rotations apply in X, Y, Z order and the strand's local +Y is taken as its direction.
        Quaternionf q = new Quaternionf()
                .rotateX((float) Math.toRadians(s.getRotationX()))
                .rotateY((float) Math.toRadians(s.getRotationY()))
                .rotateZ((float) Math.toRadians(s.getRotationZ()));
        Vector3f d = q.transform(new Vector3f(0, 1, 0));
        // asin input is clamped because float rounding can push y just past ±1 and yield NaN.
        return new float[]{
                (float) Math.toDegrees(Math.atan2(-d.z, d.x)),
                (float) Math.toDegrees(Math.asin(Math.max(-1f, Math.min(1f, d.y))))
        };
    }

    /** Pincel: pinta a ponta ou o fio inteiro com a cor escolhida. */
    public void pintar(boolean ponta) {
        Fio f = fio();
        if (f == null) return;
        if (ponta) {
            f.gradiente.clear();
            // Two stops: no colour at the root and the brush colour at the tip.
            f.gradiente.add(new Fio.Parada(0f, -1, -1));
            f.gradiente.add(new Fio.Parada(1f, -1, corPintura));
        } else {
            f.corPaleta = corPintura;
            f.cor = -1;
            // A gradient whose first stop has no palette colour (as pintar(true) writes) is kept.
            if (f.gradiente.size() > 0 && f.gradiente.get(0).paleta() >= 0) f.gradiente.clear();
        }
        mudou();
        registrar();
    }

    // ---------- controles globais ----------

    /** Comprimento/volume/espetado balançam TODOS os fios da superfície atual. */
    public void global(String qual, float sinal) {
        for (Fio f : todosFios()) {
            HairStrand s = f.geo;
            switch (qual) {
                // The up/down factors are not exact inverses. 1.12 * 0.89 ≈ 0.997 and 1.1 * 0.91 ≈
                // 1.001, so repeated toggling drifts.
                case "comprimento" -> HairStrandSizing.resizeLength(s,
                        s.getLength() * (sinal > 0 ? 1.12f : 0.89f), 12, 20f);
                case "volume" -> {
                    s.setWidth(s.getWidth() * (sinal > 0 ? 1.1f : 0.91f));
                    s.setDepth(s.getDepth() * (sinal > 0 ? 1.1f : 0.91f));
                }
                case "espetado" -> {
                    s.setTaper(s.getTaper() * (sinal > 0 ? 0.85f : 1.15f));
                    s.setBend(s.getBendX() * (sinal > 0 ? 0.8f : 1.2f), s.getBendY(),
                            s.getBendZ() * (sinal > 0 ? 0.8f : 1.2f));
                }
            }
        }
        mudou();
        registrar();
    }
}
