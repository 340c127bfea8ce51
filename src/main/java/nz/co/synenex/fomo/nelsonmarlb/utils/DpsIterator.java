package nz.co.synenex.fomo.nelsonmarlb.utils;

import java.util.Iterator;
import java.util.List;

/**
 * DpsIterator is a utility to iterate through a list based on a traversal pattern.
 *
 */
public class DpsIterator<T> implements Iterator<T> {

	private final List<T> _list;
	
	private final int _firstInitialIndex;
	
	private final int _lastInitialIndex;
	
	private int _currentIndex = 0;
	
	/**
	 * Index used as storage for intermediary backward searching
	 */
	private int _backwardCounter = 0;
	
	/**
	 * Index used as storage for intermediary forward searching
	 */
	private int _forwardCounter = 0;
	
	/**
	 * True if searched index wraps around back in range if exceeded, False otherwise
	 */
	private final boolean _wrapsAround;
	
	/**
	 * Tracks total number of iterations done with this object
	 */
	private int _numIterations = 0;
	
	/**
	 * Type of traversal of list
	 */
	private final TraversalType _traversalType;
	
	public static enum TraversalType {
		
		/**
		 * Start at first index (Inclusive), then traverse higher index first
		 * before visiting lower indices.
		 */
		OUTWARD_HIGH_INDEX_FIRST,
		
		/**
		 * Start at first index (Inclusive), then traverse lower index first
		 * before visiting higher indices.
		 */
		OUTWARD_LOW_INDEX_FIRST
				
	}
	
	/**
	 * Walks outward from initialIndex, alternating sides. For example, a list of 5 with index 2
	 * and OUTWARD_HIGH_INDEX_FIRST yields 2, 3, 1, 4, 0. An empty list skips index checks, and
	 * hasNext is false at once.
	 */
	public DpsIterator(List<T> list,int initialIndex, TraversalType traversalType, boolean wrapsAround)
	{
		this(list, initialIndex, initialIndex, traversalType, wrapsAround);
	}
	
	private DpsIterator(List<T> list,int firstInitialIndex, int lastInitialIndex, TraversalType traversalType, boolean wrapsAround)
	{
		if (list == null) {
			throw new IllegalArgumentException("List must not be null");
		}
		
		if (!list.isEmpty()) { 
			if (firstInitialIndex < 0 || firstInitialIndex >= list.size()) {
				throw new IllegalArgumentException("First index " + firstInitialIndex + " is not contained within the list size "+list.size());
			}
			
			if (lastInitialIndex < 0 || lastInitialIndex >= list.size()) {
				throw new IllegalArgumentException("Last index " + lastInitialIndex + " is not contained within the list size "+list.size());
			}
			
			if (lastInitialIndex < firstInitialIndex) {
				throw new IllegalArgumentException("Last index " + lastInitialIndex + " must be greater than or equal to first index "+firstInitialIndex);
			}
			
		}
				
		_firstInitialIndex = firstInitialIndex;
		_lastInitialIndex = lastInitialIndex;
		_list = list;
		
		_currentIndex = _backwardCounter = _firstInitialIndex;
		_forwardCounter = _lastInitialIndex;
		
		_traversalType = traversalType;
		_wrapsAround = wrapsAround;
	}

	@Override
	public boolean hasNext() {
		return _currentIndex >= 0 && _currentIndex < _list.size();
	}

	@Override
	public T next() {
		T result = _list.get(_currentIndex);
		
		// Indexes inside the initial range [first, last) are returned in order before any outward
		// step begins.
		if (_currentIndex >= _firstInitialIndex && _currentIndex < _lastInitialIndex) {
			++_currentIndex;
			return result;
		}
		
		switch (_traversalType) {
		case OUTWARD_HIGH_INDEX_FIRST:
		case OUTWARD_LOW_INDEX_FIRST:
			// The walk stops by setting -1 once every index of the list has been returned, so no
			// index is returned twice, with or without wrapping.
			_currentIndex = _numIterations + 1 + _lastInitialIndex - _firstInitialIndex >= _list.size() ? -1 : getNextIndex();
			break;
		default:
			throw new UnsupportedOperationException("Unsupported traversal type: " + _traversalType);
		}
		
		return result;
	}
	
	private int getNextIndex() {
		
		int result;
		
		final int forwardIncrement = 1;
		final int backwardIncrement = -1;
		
		switch (_traversalType) {
		case OUTWARD_HIGH_INDEX_FIRST:
			// Even counts step the forward side and odd counts step the backward side;
			// _numIterations advances on every outward step.
			if (_numIterations++ % 2 == 0) {
				// even cycles
				_forwardCounter += forwardIncrement;	
				result = _forwardCounter;
			} else {
				// odd cycles
				_backwardCounter += backwardIncrement;
				result = _backwardCounter;
			}
			break;
		case OUTWARD_LOW_INDEX_FIRST:
			if (_numIterations++ % 2 == 0) {
				// even cycles
				_backwardCounter += backwardIncrement;
				result = _backwardCounter;
			} else {
				// odd cycles
				_forwardCounter += forwardIncrement;	
				result = _forwardCounter;
			}
			break;
		default:
			throw new UnsupportedOperationException("Unsupported traversal type: " + _traversalType);
		}
		
		// Accounts for when search index exceeds one of the boundary of the list
		if (result < 0) {
			if (_wrapsAround) {
				result += _list.size();
			} else {
				_forwardCounter += forwardIncrement;	
				result = _forwardCounter;
			}
		} else if (result >= _list.size()) {
			if (_wrapsAround) {
				result %= _list.size();
			} else {
				_backwardCounter += backwardIncrement;
				result = _backwardCounter;
			}
		}
		
		return result;
	}

	@Override
	public void remove() {
		throw new UnsupportedOperationException("Remove is not implemented.");
	}
	
	/**
	 * 
	 * @return the index of the next element to be iterated; -1 if this is the end of the iterator
	 */
	public int getIndexOfNextItem() {
		// Returns -1 once iteration has finished, not an index that is out of range.
		return hasNext() ? _currentIndex : -1;
	}

}
