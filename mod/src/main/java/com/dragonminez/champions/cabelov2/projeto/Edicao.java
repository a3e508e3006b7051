package com.dragonminez.champions.cabelov2.projeto;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;

import net.minecraft.nbt.CompoundTag;

/**
 * Operações em lote + histórico.
 *
 * <p>O histórico guarda snapshots serializados (CompoundTag do projeto), não
 * comandos inversos, com teto de passos.
 */
public final class Edicao {

    private Edicao() {}

    /** Copia os fios deslocados em X por dx, com ids novos e fora da grade. */
    public static List<Fio> duplicar(CabeloProjeto p, CabeloProjeto.Grupo g, List<Fio> fios, float dx) {
        var novos = new ArrayList<Fio>();
        // The id is taken once and then incremented, for example 1000, 1001, 1002. The copies join
        // the group only after the loop.
        int id = p.novoIdFio();
        for (Fio f : fios) {
            Fio c = f.copia(id++);
            c.grade = -1;
            c.raiz(f.rx + dx, f.ry, f.rz);
            novos.add(c);
        }
        g.fios.addAll(novos);
        return novos;
    }

    /** Adiciona ao grupo uma cópia espelhada em X de cada fio escolhido. */
    public static List<Fio> espelhar(CabeloProjeto p, CabeloProjeto.Grupo g, List<Fio> fios) {
        var novos = new ArrayList<Fio>();
        int id = p.novoIdFio();
        for (Fio f : fios) {
            // Unlike the twins from fiosVisiveis, these are stored fios with ordinary ids.
            novos.add(f.espelhado(id++));
        }
        g.fios.addAll(novos);
        return novos;
    }

    /**
     * "Tornar simétrico": varre os pares X+/X- uma vez, remove os fios do lado
     * X- que já têm o gêmeo dentro da tolerância e deixa o grupo auto-espelhar
     * daí pra frente. Devolve quantos fios foram removidos.
     */
    public static int tornarSimetrico(CabeloProjeto.Grupo g, float tol) {
        var remover = new ArrayList<Fio>();
        for (Fio a : g.fios) {
            // Only fios more than 0.05 from centre are paired. The X+ side is always kept, and
            // each X- fio can be removed at most once.
            if (a.rx <= 0.05f || remover.contains(a)) continue;
            for (Fio b : g.fios) {
                if (b == a || b.rx >= -0.05f || remover.contains(b)) continue;
                Fio m = a.espelhado(0);
                // Root position and length must fall within tol; the segment count must match
                // exactly.
                if (Math.abs(m.rx - b.rx) <= tol && Math.abs(m.ry - b.ry) <= tol
                        && Math.abs(m.rz - b.rz) <= tol
                        && Math.abs(m.geo.getLength() - b.geo.getLength()) <= tol
                        && m.geo.getSegments() == b.geo.getSegments()) {
                    remover.add(b);
                    break;
                }
            }
        }
        g.fios.removeAll(remover);
        // This is set even when nothing matched.
        g.simetrico = true;
        return remover.size();
    }

    /**
     * Pentear: curva os fios dentro do pincel pro lado (dbx, dbz) e dá giro Y,
     * com a força caindo com a distância. Devolve quantos fios foram afetados.
     */
    public static int pentear(List<Fio> fios, float cx, float cy, float cz, float raio,
                              float dbx, float dbz, float gy) {
        int n = 0;
        for (Fio f : fios) {
            float d = (float) Math.sqrt((f.rx - cx) * (f.rx - cx)
                    + (f.ry - cy) * (f.ry - cy) + (f.rz - cz) * (f.rz - cz));
            if (d > raio) continue;
            // suavidade em smoothstep pra não criar quina na borda do pincel
            float w = 1f - d / raio;
            w = w * w * (3f - 2f * w);
            f.geo.setBend(f.geo.getBendX() + dbx * w, f.geo.getBendY(), f.geo.getBendZ() + dbz * w);
            if (gy != 0f) {
                f.geo.setRotation(f.geo.getRotationX(), f.geo.getRotationY() + gy * w, f.geo.getRotationZ());
            }
            n++;
        }
        return n;
    }

    // ---- histórico ----------------------------------------------------------

    public static final class Historico {
        private final Deque<CompoundTag> atras = new ArrayDeque<>();
        private final Deque<CompoundTag> frente = new ArrayDeque<>();
        private final int limite;
        private CompoundTag atual;

        public Historico(CabeloProjeto inicio, int limite) {
            // At least 2 undo steps are kept. The current snapshot is not counted.
            this.limite = Math.max(2, limite);
            this.atual = inicio.save();
        }

        /** Chamar após aplicar; guarda o passo e zera o "refazer". */
        public void registrar(CabeloProjeto p) {
            CompoundTag t = p.save();
            // An unchanged snapshot is not recorded, so redo survives a no-op registration.
            if (t.equals(atual)) return;
            atras.push(atual);
            while (atras.size() > limite) atras.removeLast();
            atual = t;
            frente.clear();
        }

        public boolean podeDesfazer() { return !atras.isEmpty(); }
        public boolean podeRefazer() { return !frente.isEmpty(); }

        /** Volta um passo e devolve o projeto daquele snapshot (novo objeto). */
        public CabeloProjeto desfazer() {
            // With nothing to undo, this returns a fresh copy of the current state and leaves the
            // history unchanged.
            if (atras.isEmpty()) return CabeloProjeto.load(atual);
            frente.push(atual);
            atual = atras.pop();
            return CabeloProjeto.load(atual);
        }

        public CabeloProjeto refazer() {
            if (frente.isEmpty()) return CabeloProjeto.load(atual);
            atras.push(atual);
            atual = frente.pop();
            return CabeloProjeto.load(atual);
        }

        public int passos() { return atras.size(); }
    }
}
