/*
 * Serializable base for scroll positions; subclasses define equality, validity and how the index
 * windows of two positions compare.
 */
package nz.co.synenex.fomo.nelsonmarlb.model;

import java.io.Serializable;

public abstract class ScrollPosition implements Serializable {

    private static final long serialVersionUID = 4329997409106173755L;

    @Override
    public abstract boolean equals(final Object obj);

    public abstract boolean isValid();

    public abstract boolean equalsIntervalIndexWindow(ScrollPosition other);
}
