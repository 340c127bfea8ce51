/*
 * Marker type with no methods beyond iteration, implemented by SignalingArrayList.
 */
package nz.co.synenex.fomo.nelsonmarlb.signal.collection;

public interface SignalingList<E> extends Iterable<E>
{}
