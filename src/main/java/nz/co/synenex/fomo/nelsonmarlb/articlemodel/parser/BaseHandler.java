package nz.co.synenex.fomo.nelsonmarlb.articlemodel.parser;

import java.util.ArrayDeque;
import java.util.Deque;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Turns SAX events into onBeginElement and onEndElement calls, with each element's text. An
 * element handed to skipTag from onBeginElement is consumed whole: neither its children nor its
 * own end reach the subclass.
 */
abstract class BaseHandler extends DefaultHandler
{
	/**
	 * One builder per open element that is not skipped, pushed at its start and popped at its end.
	 * An element's text is only its direct text: in <a><b>x</b>y</a>, a gets "y" and b gets "x".
	 */
	private final Deque<StringBuilder> _text = new ArrayDeque<StringBuilder>();

	/**
	 * Depth below the skipped element; 0 while nothing is skipped.
	 */
	private int _skipDepth = 0;

	/**
	 * Cleared before each onBeginElement, so a request made for an earlier element never carries
	 * over.
	 */
	private boolean _skipRequested = false;

	protected abstract void onBeginElement(String name, Attributes attributes) throws SAXException;

	protected abstract void onEndElement(String name, CharSequence text) throws SAXException;

	/**
	 * Called from onBeginElement for the element just begun.
	 */
	protected void skipTag(String name)
	{
		_skipRequested = true;
	}

	private static String nameOf(String localName, String qName)
	{
		return (localName != null && localName.length() > 0) ? localName : qName;
	}

	@Override
	public void startElement(String uri, String localName, String qName, Attributes attributes)
			throws SAXException
	{
		if (_skipDepth > 0)
		{
			// Starts and ends inside the skipped element only move the depth and reach no subclass
			// method.
			_skipDepth++;
			return;
		}
		_text.push(new StringBuilder());
		_skipRequested = false;
		onBeginElement(nameOf(localName, qName), attributes);
		if (_skipRequested)
		{
			_skipRequested = false;
			// Its builder is dropped here because endElement will not pop for a skipped element.
			_text.pop();
			// The skipped element's own end takes this back to 0, so that end is swallowed too.
			_skipDepth = 1;
		}
	}

	@Override
	public void characters(char[] ch, int start, int length) throws SAXException
	{
		// Text inside a skipped element, or outside any element, is dropped.
		if (_skipDepth == 0 && !_text.isEmpty())
			_text.peek().append(ch, start, length);
	}

	@Override
	public void endElement(String uri, String localName, String qName) throws SAXException
	{
		if (_skipDepth > 0)
		{
			_skipDepth--;
			return;
		}
		onEndElement(nameOf(localName, qName), _text.pop());
	}
}
