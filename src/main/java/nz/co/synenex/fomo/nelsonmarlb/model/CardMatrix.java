/*
 * Lays cards on a grid of fixed width whose rows grow on demand, and also keeps the cards in
 * insertion order. add writes one card reference into every cell the card covers and records its
 * list position. canFit and getNextPagingIndex read the grid to find room. Serialization stores
 * only the column count and the cards, and readObject rebuilds the grid by adding each card back
 * at its stored location.
 */
package nz.co.synenex.fomo.nelsonmarlb.model;

import com.google.common.base.Objects;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import javax.inject.Inject;

import nz.co.synenex.fomo.nelsonmarlb.signal.Signal;
import nz.co.synenex.fomo.nelsonmarlb.signal.SignalFactory;

public class CardMatrix implements Serializable, Iterable<Card>
{
	/**
	 * Injected by CardMatrix$$StaticInjection. It must be set before any instance is built or read
	 * back, because both paths call createSignal on it.
	 */
	@Inject
	static SignalFactory _signalFactory;
	private static final long serialVersionUID = 1L;
	
	//Nested Classes
	public static class MatrixIndex implements Serializable
	{
		private static final long serialVersionUID = 1L;
		
		public MatrixIndex(int row, int column)
		{
			this.row = row;
			this.column = column;
		}

		@Override
		public boolean equals(Object o) 
		{
			boolean result = true;
			if (o == this) 
			{ 
				return true; 
			}
			else if (o instanceof MatrixIndex)
			{
				MatrixIndex other = (MatrixIndex)o;
				if (other.row == row && other.column == column)
				{
					result = true;
				}
				else
				{
					result = false;
				}
			}
			else
			{
				result = false;
			}
			
			return result;
		}
		
		@Override
		public int hashCode()
		{
			return Objects.hashCode(row, column);
		}
		
		private void writeObject(ObjectOutputStream out) throws IOException
		{
			// readObject reads this leading version long and ignores it, so both methods must keep
			// this order.
			out.writeLong(serialVersionUID);
			out.writeInt(row);
			out.writeInt(column);
		}
		
		private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException
		{
			@SuppressWarnings("unused")
			long version = in.readLong();
			row = in.readInt();
			column = in.readInt();
		}
		
		public int row;
		public int column;
	}
	
	//Class Fields
	private int _numColumns;
	private int _lastRow = -1;
	private ArrayList<Card[]> _matrix = new ArrayList<Card[]>();
	private List<Card> _list = new ArrayList<Card>();
	/**
	 * Maps each card to its position in _list; a card added twice maps to its later position.
	 */
	private HashMap<Card, Integer> _indexHash = new HashMap<Card, Integer>();
	
	private SignalFactory.SignalImpl<Integer> _cardsAddedSignal = _signalFactory.createSignal();
	
	//Ctor
	public CardMatrix(int numColumns)
	{
		_numColumns = numColumns;
	}
	
	//Public Interface
	public synchronized void add(int row, int column, Card card)
	{
		if (column < 0 || column >= _numColumns)
		{
			throw new IndexOutOfBoundsException("Invalid Column index specified");
		}
		
		// A width of -1 spans every column. With 4 columns, a width-2 card at column 3 gives 3 + 2
		// = 5 > 4 and is rejected, while at column 2 it fits.
		int cardWidth;
		if (card.getTemplate().getWidth() == -1)
		{
			cardWidth = _numColumns;
		}
		else
		{
			cardWidth = card.getTemplate().getWidth();
		}
		
		if (column + cardWidth > _numColumns)
		{
			throw new IllegalArgumentException("Card provided will not fit at the provided location");
		}
		
		// Occupied cells are overwritten here; only canFit checks for overlap.
		card.setLocation(row, column);
		_list.add(card);
		_indexHash.put(card, _list.size() - 1);
		for (int i = row; i < card.getTemplate().getHeight() + row; i++)
		{
			ensureCapacity(i);
			Card rowArr[] = _matrix.get(i);
			for (int j = column; j < (column + cardWidth); j++)
			{
				rowArr[j] = card;
			}
		}
	}
	
	public Signal<Integer> getCardsAddedSignal()
	{
		return _cardsAddedSignal;
	}
	
	/**
	 * Appends empty rows up to and including row. Rows are removed only by clear, so _lastRow
	 * stays at the row count minus one.
	 */
	private synchronized void ensureCapacity(int row)
	{
		for (int i = _matrix.size(); i <= row; i++)
		{
			Card[] rowArr = new Card[_numColumns];
			_matrix.add(i, rowArr);
			if (i > _lastRow)
			{
				_lastRow = i;
			}
		}
		
		if (row > _lastRow)
		{
			_lastRow = row;
		}
	}
	
	public synchronized Card get(int row, int column)
	{
		if (column < 0 || column >= _numColumns)
		{
			throw new IndexOutOfBoundsException("Invalid Column index specified");
		}
		
		// ArrayList.get throws for a row at or past getHeight; an existing row yields null for an
		// empty cell.
		Card[] rowArr = _matrix.get(row);
		if (rowArr == null)
		{
			return null;
		}
		else
		{
			return rowArr[column];
		}
	}
	
	public synchronized Card get(int i)
	{
		if (_list != null)
		{
			return _list.get(i);
		}
		else
		{
			return null;
		}
	}
	
	public synchronized boolean canFit(int row, int column, Card card)
	{
		boolean fits = false;
		
		if (column < 0 || column >= _numColumns)
		{
			throw new IndexOutOfBoundsException("Invalid Column index specified");
		}
		
		int cardWidth;
		if (card.getTemplate().getWidth() == -1)
		{
			cardWidth = _numColumns;
		}
		else
		{
			cardWidth = card.getTemplate().getWidth();
		}
		
		// Rows below the grid count as empty. The break leaves only the column loop, but fits
		// stays false.
		if (column + cardWidth <= _numColumns)
		{
			fits = true;
			for (int i = row; i < card.getTemplate().getHeight() + row; i++)
			{
				if (_matrix.size() > i)
				{
					Card[] rowArr = _matrix.get(i);
					for (int j = column; j < (column + cardWidth); j++)
					{
						if (rowArr[j] != null)
						{
							fits = false;
							break;
						}
					}
				}
			}
		}
		
		return fits;
	}
	
	/**
	 * Scans upward from the bottom row, keeping the columns that are empty in every row scanned so
	 * far, and stops at the first row where none remain. Example with two columns, row 0 = [A, A]
	 * and row 1 = [B, null]: row 1 keeps {1}, giving (1, 1); row 0 empties the set, so (1, 1) is
	 * returned. A full bottom row or an empty grid gives (_lastRow + 1, 0).
	 */
	public synchronized MatrixIndex getNextPagingIndex()
	{
		MatrixIndex ret = new MatrixIndex(_lastRow + 1, 0);
		
		Set<Integer> options = new HashSet<Integer>(_numColumns);
		for (int i = 0; i < _numColumns; i++)
		{
			options.add(i);
		}
		for (int row = _lastRow; row >= 0; row--)
		{
			Card[] rowArr = _matrix.get(row);
			Iterator<Integer> iter = options.iterator();
			int firstAvailableColumn = Integer.MAX_VALUE;
			while (iter.hasNext())
			{
				Integer option = iter.next();
				if (rowArr[option] != null)
				{
					iter.remove();
				}
				else if (option < firstAvailableColumn)
				{
					firstAvailableColumn = option;
				}
			}
			
			if (options.size() == 0)
			{
				break;
			}
			
			ret.column = firstAvailableColumn;
			ret.row = row;
		}
		
		return ret;
	}
	
	public int getHeight()
	{
		return _lastRow + 1;
	}
	
	public int getWidth()
	{
		return _numColumns;
	}
	
	public int getCount()
	{
		return _list.size();
	}
	
	@Override
	public Iterator<Card> iterator()
	{
		return _list.iterator();
	}
	
	public synchronized int getCardIndex(Card card)
	{
		if (_indexHash.containsKey(card))
		{
			return _indexHash.get(card);
		}
		else
		{
			return -1;
		}
	}
	
	@Override
	public synchronized String toString()
	{
		String output;
		if (_list == null || _matrix == null)
		{
			output = "[CardMatrix]";
		}
		else
		{
			String text = "[CardMatrix: " + this.hashCode() + "]\n";
			int maxCardNumSize = Integer.toString(_list.size()).length();
			output = text;
			output += getDivider(maxCardNumSize);
			for (int row = 0; row < _matrix.size(); row++)
			{
				Card[] rowArr = _matrix.get(row);
				text = output;
				text += getRowString(rowArr, maxCardNumSize);
				output = text;
				text += getDivider(maxCardNumSize);
				output = text;
			}
		}
		return output;
	}
	
	private String getDivider(int maxValueSize)
	{
		// A cell is maxValueSize + 3 dashes, the width of ' ' + number + ' |' in getRowString; the
		// leading dash sits under the opening bar.
		String output = "-";
		String cell = "-";
		for (int j = 0; j < maxValueSize + 2; j++)
		{
			cell += "-";
		}
		for (int i = 0; i < _numColumns; i++)
		{
			output += cell;
		}
		
		output += "\n";
		return output;
	}
	
	private String getRowString(Card[] cards, int maxValueSize)
	{
		String output = "|";
		for (Card card : cards)
		{
			output += " " + padIndex(_list.indexOf(card), maxValueSize) + " |";
		}
		
		output += "\n";
		return output;
	}
	
	/**
	 * Centres the number in padTo characters, and an odd leftover space goes on the right. For
	 * example, 5 with padTo 2 gives '5 ', 7 with padTo 3 gives ' 7 ', and -1 becomes a blank.
	 */
	private String padIndex(int index, int padTo)
	{
		String num = Integer.toString(index);
		if (index < 0)
		{
			num = " ";
		}
		int size = num.length();
		int leftOver = padTo - size;
		String padding = "";
		for (int i = 0; i < leftOver / 2; i++)
		{
			padding += " ";
		}
		
		if (leftOver % 2 == 0)
		{
			return padding + num + padding;
		}
		else
		{
			return padding + num + padding + " ";
		}
	}
	
	private synchronized void writeObject(ObjectOutputStream out) throws IOException
	{
		out.writeLong(serialVersionUID);
		out.writeInt(_numColumns);
		out.writeInt(_list.size());
		for (Card card : _list)
		{
			out.writeObject(card);
		}
	}
	
	private synchronized void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException
	{
		@SuppressWarnings("unused")
		long version = in.readLong();
		_numColumns = in.readInt();
		int size = in.readInt();
		// Field initializers do not run on deserialization, so the collections are created here
		// before add uses them.
		_matrix = new ArrayList<Card[]>();
		_list = new ArrayList<Card>();
		_indexHash = new HashMap<Card,Integer>();
		_lastRow = -1;
		for (int i = 0; i < size; i++)
		{
			Card card = (Card)in.readObject();
			MatrixIndex index = card.getLocation();
			// If a card's saved location no longer fits the column count, add throws.
			this.add(index.row, index.column, card);
		}
		_cardsAddedSignal = _signalFactory.createSignal();
	}
	
	public synchronized void clear()
	{
		// The column count and the signal's listeners are kept.
		_lastRow = -1;
		_matrix.clear();
		_list.clear();
		_indexHash.clear();
	}

	public void notifyApplyDone() 
	{
		// Passes the position of the last added card, or -1 when the matrix is empty.
		_cardsAddedSignal.dispatch(_list.size() - 1);
	}
}
