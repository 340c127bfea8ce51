package nz.co.synenex.fomo.nelsonmarlb.model;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.sql.SQLException;

import nz.co.synenex.fomo.nelsonmarlb.model.joins.CollectionElement;

/**
 * One card of a browse page: a collection element placed at a cell of the CardMatrix. It is
 * stored with the matrix as the element's id and the cell; reading it back loads the element.
 */
public class Card implements Serializable {
	/**
	 * Written as the first long of the stream, but readObject only skips it and never compares it.
	 */
	private static final long serialVersionUID = 1L;

	/**
	 * Not serialized itself: writeObject stores only the element's id and readObject loads the
	 * element again from the database.
	 */
	private transient CollectionElement _collectionElement;
	private CardMatrix.MatrixIndex _location = null;

	public Card(CollectionElement collectionElement) {
		_collectionElement = collectionElement;
	}

	public CollectionElement getCollectionElement() {
		return _collectionElement;
	}

	public ContentElement<?> getContentElement() {
		return _collectionElement.getContentElement();
	}

	public CardTemplate getTemplate() {
		return _collectionElement.getCardTemplate();
	}

	/**
	 * The top-left cell, or null until the card is placed.
	 */
	public CardMatrix.MatrixIndex getLocation() {
		return _location;
	}

	public void setLocation(int row, int column) {
		_location = new CardMatrix.MatrixIndex(row, column);
	}

	/**
	 * Writes a version long, the element id and the cell; readObject reads them in that order.
	 */
	private void writeObject(ObjectOutputStream out) throws IOException {
		out.writeLong(serialVersionUID);
		// The element must already have a row, or reading the card back fails.
		out.writeInt(_collectionElement.getId());
		out.writeObject(_location);
	}

	private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
		// Read only to stay in step with writeObject; the value is not checked.
		in.readLong();
		int collectionElementId = in.readInt();
		_location = (CardMatrix.MatrixIndex) in.readObject();
		try {
			// Queries on the element table go under its DATABASE_LOCK.
			synchronized (CollectionElement.DATABASE_LOCK) {
				_collectionElement = CollectionElement.getDao().queryForId(collectionElementId);
			}
		} catch (SQLException e) {
			throw new IOException("Failed to load the CollectionElement of a Card", e);
		}
		// An id with no row fails the whole read, so a card never comes back without an element
		// for the getters to use.
		if (_collectionElement == null) {
			throw new IOException("Missing CollectionElement " + collectionElementId + " of a Card");
		}
	}

	@Override
	public String toString() {
		return "[Card " + (_collectionElement == null ? null : _collectionElement.getId()) + " at "
				+ (_location == null ? null : _location.row + "," + _location.column) + "]";
	}
}
