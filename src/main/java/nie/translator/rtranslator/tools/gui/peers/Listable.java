/*
 * Marker type with no members for items that can be placed in peer lists.
 */
package nie.translator.rtranslator.tools.gui.peers;

public interface Listable {
}
