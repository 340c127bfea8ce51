/*
 * Records a scroll position in a collection: the left and right bounds of a viewable window, the
 * focused index within it, the focused element's name and, when known, the chunk and the viewable
 * element list. A position is either complete (indices, chunk and elements all given) or holds
 * only a focus name, in which case the indices stay 0 and chunk and elements stay null. Equality
 * and hashing look only at indices and focus name, never at the chunk or the elements.
 * Serialization keeps just the focus name, so a read-back object behaves like the name-only form.
 */
package nz.co.synenex.fomo.nelsonmarlb.model;

import android.annotation.SuppressLint;

import com.google.common.base.Strings;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.List;

import nz.co.synenex.fomo.nelsonmarlb.model.joins.CollectionElement;
import nz.co.synenex.fomo.nelsonmarlb.signal.collection.ISignalingPagedChunk;

public class CollectionScrollPosition extends ScrollPosition
{
    private static final long serialVersionUID = 304L;

    private int _leftIndex = 0;
    private int _rightIndex = 0;
    private int _focusIndex = 0;
    private String _focusEntityName = null;

    private ISignalingPagedChunk _chunk;
    private List<CollectionElement> _viewableElements;

    /**
     * When we already know the full position, including the chunk and the viewable elements.
     */
    public CollectionScrollPosition(int leftIndex, int rightIndex, int focusIndex, String focusEntityName,
                                    ISignalingPagedChunk chunk, List<CollectionElement> viewableElements)
    {
        // Rejecting nulls here keeps the complete form distinct from the name-only form, whose
        // chunk and elements are null.
        if (chunk == null)
            throw new IllegalArgumentException("Chunk must not be null. If we don't know the full position, use the other constructor.");

        if (viewableElements == null)
            throw new IllegalArgumentException("Viewable elements must not be null. If we don't know the full position, use the other constructor.");

        _leftIndex = leftIndex;
        _rightIndex = rightIndex;
        _focusIndex = focusIndex;
        _focusEntityName = focusEntityName;
        _chunk = chunk;
        _viewableElements = viewableElements;
    }

    /**
     * When all we know is which element is in focus.
     */
    public CollectionScrollPosition(String focusEntityName)
    {
        _focusEntityName = focusEntityName;
    }

    public int getLeftIndex() {
        return _leftIndex;
    }

    public int getRightIndex() {
        return _rightIndex;
    }

    public int getFocusIndex() {
        return _focusIndex;
    }

    public String getFocusEntityName() {
        return _focusEntityName;
    }

    public CollectionElement getFocusElement() {
        return getElementAtViewableIndex(_focusIndex);
    }

    /**
     * Returns null for any index outside the list or when there is no list; with 3 elements, index
     * 3 or -1 gives null.
     */
    public CollectionElement getElementAtViewableIndex(int viewableIndex)
    {
        return (_viewableElements != null && viewableIndex >= 0 && viewableIndex < _viewableElements.size()) ?
                _viewableElements.get(viewableIndex) : null;
    }

    public ISignalingPagedChunk getChunk() {
        return _chunk;
    }

    public List<CollectionElement> getViewableElements() {
        return _viewableElements;
    }

    /**
     * Get the location of the element relative to the viewable elements.
     */
    public int getViewablePosition(String elementName)
    {
        int pos = 0;
        int notFoundIndex = -1;

        if (elementName != null && _viewableElements != null)
            for (CollectionElement element : _viewableElements)
            {
                if (elementName.equals(element.getContentElement().getName()))
                    return pos;

                pos++;
            }

        return notFoundIndex;
    }

    @Override
    public boolean equals(Object other) {
        if (this == other)
        {
            return true;
        }
        else
        {
            // Any non-CollectionScrollPosition, including null, becomes null here and so compares
            // unequal.
            CollectionScrollPosition rhs = (other instanceof CollectionScrollPosition) ? (CollectionScrollPosition) other : null;
            return rhs != null
                    && rhs._leftIndex == _leftIndex
                    && rhs._rightIndex == _rightIndex
                    && rhs._focusIndex == _focusIndex
                    && (rhs._focusEntityName == _focusEntityName ||
                            (_focusEntityName != null && _focusEntityName.equals(rhs._focusEntityName)));
        }
    }

    @Override
    public boolean equalsIntervalIndexWindow(ScrollPosition other)
    {
        boolean result = false;

        if (other instanceof CollectionScrollPosition)
        {
            CollectionScrollPosition rhs = (CollectionScrollPosition) other;

            if (_leftIndex == rhs._leftIndex && _rightIndex == rhs._rightIndex
                    && (rhs._focusEntityName == _focusEntityName ||
                    (_focusEntityName != null && _focusEntityName.equals(rhs._focusEntityName))))
                result = true;
        }

        return result;
    }

    @Override
    public boolean isValid()
    {
        // For example, left 2, focus 5, right 7 is valid, but focus 8 is not.
        return (_leftIndex <= _focusIndex && _focusIndex <= _rightIndex);
    }

    @Override
    public int hashCode() {
        // Hashes only the focus name, which equals always compares, so equal positions get equal
        // hash codes.
        return (this._focusEntityName == null) ? -1 : this._focusEntityName.hashCode();
    }

    private void writeObject(ObjectOutputStream out) throws IOException
    {
        // Writes only a version marker and the focus name, with null written as an empty string
        // because writeUTF needs a non-null value.
        out.writeLong(serialVersionUID);
        out.writeUTF((this._focusEntityName == null) ? "" : this._focusEntityName);
    }

    private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException
    {
        // Reads and discards the version marker in the same order it was written.
        in.readLong();
        this._focusEntityName = in.readUTF();

        // Turns the empty string back into null, so both a null and an empty name read back as
        // null.
        if (Strings.isNullOrEmpty(_focusEntityName)) {
            _focusEntityName = null;
        }
    }

    @SuppressLint("DefaultLocale")
    @Override
    public String toString()
    {
        return String.format("%s: Left: %d, Right: %d, Focus: %d, Focus entity name: %s",
            getClass().getSimpleName(), _leftIndex, _rightIndex, _focusIndex, _focusEntityName);
    }
}
