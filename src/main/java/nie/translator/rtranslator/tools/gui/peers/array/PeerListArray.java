/*
 * List-like contract for holding Listable peer entries: add, remove, indexed get and set, search,
 * size and clear.
 */
package nie.translator.rtranslator.tools.gui.peers.array;

import nie.translator.rtranslator.tools.gui.peers.Listable;

public interface PeerListArray {
    boolean add(Listable element);

    void clear();

    Listable get(int index);

    int indexOf(Listable element);

    boolean remove(Listable element);

    void set(int index, Listable element);

    int size();
}
