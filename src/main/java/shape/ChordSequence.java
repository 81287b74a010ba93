/*
 * Marker interface with no methods.
 */
package shape;

public interface ChordSequence {
}
