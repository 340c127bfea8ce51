/*
 * Turns SAX events from folio and overlays documents into an ArticleDescriptor, then lays out its
 * content. ArticleHandler keeps a stack of the elements it accepted and routes each start tag by
 * what is on top: the folio marker, the content stack, an overlay list, a PendingOverlay, an event
 * binding or an action group. An overlay element gathers its children in a PendingOverlay and
 * becomes a model overlay when it ends, so nested overlays are built before their parent. One
 * descriptor is passed to parse once per document, and finish must run after every parse because
 * it reads the content stack and overlay list those calls filled.
 */
package nz.co.synenex.fomo.nelsonmarlb.articlemodel.parser;

import static nz.co.synenex.fomo.nelsonmarlb.articlemodel.parser.ArticleXmlParserConstants.*;

import android.graphics.Point;
import android.graphics.Rect;
import android.net.Uri;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Deque;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Set;

import javax.xml.parsers.ParserConfigurationException;

import nz.co.synenex.fomo.nelsonmarlb.articlemodel.Asset;
import nz.co.synenex.fomo.nelsonmarlb.articlemodel.AudioOverlay;
import nz.co.synenex.fomo.nelsonmarlb.articlemodel.BaseOverlayAction;
import nz.co.synenex.fomo.nelsonmarlb.articlemodel.ButtonOverlay;
import nz.co.synenex.fomo.nelsonmarlb.articlemodel.Dimension;
import nz.co.synenex.fomo.nelsonmarlb.articlemodel.HorizontalJustification;
import nz.co.synenex.fomo.nelsonmarlb.articlemodel.HtmlAsset;
import nz.co.synenex.fomo.nelsonmarlb.articlemodel.HyperlinkOverlay;
import nz.co.synenex.fomo.nelsonmarlb.articlemodel.ImageOverlay;
import nz.co.synenex.fomo.nelsonmarlb.articlemodel.ImagePanOverlay;
import nz.co.synenex.fomo.nelsonmarlb.articlemodel.ImageSequenceOverlay;
import nz.co.synenex.fomo.nelsonmarlb.articlemodel.LayoutType;
import nz.co.synenex.fomo.nelsonmarlb.articlemodel.MatchOverlayBinding;
import nz.co.synenex.fomo.nelsonmarlb.articlemodel.MultiStateOverlay;
import nz.co.synenex.fomo.nelsonmarlb.articlemodel.OnEventOverlayBinding;
import nz.co.synenex.fomo.nelsonmarlb.articlemodel.OpenLinkAction;
import nz.co.synenex.fomo.nelsonmarlb.articlemodel.Overlay;
import nz.co.synenex.fomo.nelsonmarlb.articlemodel.OverlayAction;
import nz.co.synenex.fomo.nelsonmarlb.articlemodel.OverlayActionGroup;
import nz.co.synenex.fomo.nelsonmarlb.articlemodel.PdfAsset;
import nz.co.synenex.fomo.nelsonmarlb.articlemodel.RasterAsset;
import nz.co.synenex.fomo.nelsonmarlb.articlemodel.ScalingBehavior;
import nz.co.synenex.fomo.nelsonmarlb.articlemodel.ScrollableFrameOverlay;
import nz.co.synenex.fomo.nelsonmarlb.articlemodel.SleepOverlayAction;
import nz.co.synenex.fomo.nelsonmarlb.articlemodel.VerticalJustification;
import nz.co.synenex.fomo.nelsonmarlb.articlemodel.VideoOverlay;
import nz.co.synenex.fomo.nelsonmarlb.articlemodel.WebviewOverlay;
import nz.co.synenex.fomo.nelsonmarlb.debug.log.DpsLog;
import nz.co.synenex.fomo.nelsonmarlb.debug.log.DpsLogCategory;
import nz.co.synenex.fomo.nelsonmarlb.model.Tile;
import nz.co.synenex.fomo.nelsonmarlb.model.enums.Orientation;
import nz.co.synenex.fomo.nelsonmarlb.model.vo.ArticleDescriptor;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.AttributesImpl;

/**
 * Reads article (folio) and overlays documents into an ArticleDescriptor. A folio document gives
 * the article's size, layout and content stack, and may hold its overlays inline; an overlays
 * document holds overlays only. Once every document is read, finish turns the content stack into
 * tiles and places each overlay on the first tile it overlaps.
 */
final class ArticleXmlSaxParser extends AbstractXmlSaxParser
{
	/**
	 * Reads one document into descriptor. The stream is always closed; any failure, a malformed
	 * number included, surfaces as ArticleReaderException.
	 */
	static void parse(InputStream in, ArticleDescriptor descriptor, File root, boolean headerOnly)
			throws ArticleReaderException
	{
		try
		{
			// A fresh handler per document; the handler's only state across documents is the
			// shared descriptor.
			newSaxParser().parse(in, new ArticleHandler(descriptor, root, headerOnly));
		}
		catch (ParserConfigurationException e)
		{
			throw new ArticleReaderException(e);
		}
		catch (SAXException e)
		{
			throw new ArticleReaderException(e);
		}
		catch (IOException e)
		{
			throw new ArticleReaderException(e);
		}
		catch (RuntimeException e)
		{
			// This also catches the IllegalArgumentException from required for a missing
			// attribute, and the NumberFormatException from a bad number or PDF page suffix.
			throw new ArticleReaderException(e);
		}
		finally
		{
			close(in);
		}
	}

	/**
	 * Lays the content stack out as tiles, one below the other (or side by side for a horizontal
	 * layout). A tile spans the article's width (height when horizontal) and keeps its content's
	 * aspect ratio, so 2048x1536 content in a 1024 wide article gives a 1024x768 tile. Without a
	 * content stack read (a header-only read) tiles and pages stay unset.
	 */
	static void finish(ArticleDescriptor descriptor, File root)
	{
		// assets is created only by a folio element read without headerOnly, so an overlays-only
		// or header-only read leaves tiles and pages unset.
		if (descriptor.assets == null)
			return;

		List<Tile> tiles = new ArrayList<Tile>();
		boolean horizontal = descriptor.layoutPolicy == LayoutType.HORIZONTAL;
		// parseFolioAttributes sets dimensions only when the folio has both width and height, so
		// this can be null and the tiles then keep their content sizes.
		Dimension article = descriptor.dimensions;
		int offset = 0;

		// Content elements are laid out in document order, and offset is where the next tile
		// starts along the layout axis.
		for (ContentStackAsset c : descriptor.assets)
		{
			// A content element without both width and height uses the article's own size.
			Dimension size = c.size != null ? c.size : article;
			int width = size.width;
			int height = size.height;
			// Unless this holds, the tile keeps the content's size unscaled.
			if (article != null && size.isValid())
			{
				if (horizontal)
				{
					// Horizontal case, worked: 1536x2048 content in a 768 high article gives width
					// round(1536 * 768 / 2048) = 576. The float cast also keeps the product from
					// overflowing int.
					height = article.height;
					width = Math.round((float) size.width * height / size.height);
				}
				else
				{
					width = article.width;
					height = Math.round((float) size.height * width / size.width);
				}
			}
			// Rect takes left, top, right, bottom. Two vertical tiles 768 high get (0,0,1024,768)
			// and (0,768,1024,1536), since offset grows by each tile's height.
			Rect bounds = horizontal ? new Rect(offset, 0, offset + width, height) : new Rect(0, offset, width, offset
					+ height);
			offset += horizontal ? width : height;

			// Assets keep the content's own size, not the scaled tile size.
			Asset content = createAsset(root, c.type, c.source, size);
			Asset thumbnail = c.thumbnailSource == null ? null : new RasterAsset(fileUri(root, c.thumbnailSource),
					c.thumbnailSource, size);
			Asset scrubber = c.scrubberSource == null ? null : new RasterAsset(fileUri(root, c.scrubberSource),
					c.scrubberSource, size);
			// tiles.size() before the add is this tile's zero-based index.
			tiles.add(new Tile(tiles.size(), content, size, bounds, thumbnail, scrubber));
		}

		if (descriptor.overlays != null)
		{
			// Only top-level overlays are in this list. Nested overlays live in their scrollable
			// frame's children, and a slideshow appears as its multi-state overlay plus its button
			// overlays.
			for (Overlay overlay : descriptor.overlays)
			{
				for (Tile tile : tiles)
				{
					// Rect.intersects needs a real overlap, so edges that only touch do not count.
					// An overlay without bounds, or outside every tile, goes on no tile.
					if (overlay.bounds != null && Rect.intersects(tile.bounds, overlay.bounds))
					{
						tile.overlays.add(overlay);
						// An overlay spanning y 700..800 touches tiles at 0..768 and 768..1536 but
						// is added only to the first.
						break;
					}
				}
			}
		}

		descriptor.tiles = tiles;
		// Each tile counts as one page.
		descriptor.pages = tiles.size();
	}

	private static Uri fileUri(File root, String source)
	{
		// Sources are paths relative to the article's folder.
		return Uri.fromFile(new File(root, source));
	}

	/**
	 * A PDF source may end in #page, zero-based: "pages.pdf#2" is the third page of pages.pdf. The
	 * asset's source is the file's path without it, as the manifest lists it.
	 */
	private static Asset createAsset(File root, AssetType type, String source, Dimension size)
	{
		// Any type other than PDF or HTML is read as a raster image.
		switch (type)
		{
			case PDF:
			{
				// Only a trailing # with digits is stripped: "doc.pdf" keeps its length and gets
				// page 0, and "a#b.pdf" is left whole.
				String file = source.replaceAll("#[0-9]+$", ""); //$NON-NLS-1$ //$NON-NLS-2$
				// A page number too large for int throws NumberFormatException, which parse
				// reports as ArticleReaderException.
				int pageIndex = file.length() < source.length() ? Integer.parseInt(source.substring(file.length() + 1)) : 0;
				return new PdfAsset(fileUri(root, file), file, size, pageIndex);
			}
			case HTML:
				return new HtmlAsset(fileUri(root, source), source, size);
			default:
				return new RasterAsset(fileUri(root, source), source, size);
		}
	}

	/**
	 * Routes SAX events for one document. Every call to onBeginElement that does not call skipTag
	 * pushes exactly one entry, because onEndElement pops one entry per end element it receives.
	 */
	private static final class ArticleHandler extends BaseHandler
	{
		/**
		 * Markers for open elements that carry no model object of their own.
		 */
		private static final Object FOLIO_ELEMENT = new Object();
		private static final Object TEXT_ELEMENT = new Object();
		private static final Object CONTENT_STACK_ELEMENT = new Object();
		/**
		 * Pushed for elements read from their attributes alone. Any child of a leaf falls into the
		 * final branch of onBeginElement and is skipped.
		 */
		private static final Object LEAF_ELEMENT = new Object();

		/**
		 * Shared by every document read for the same article; each parse adds to it.
		 */
		private final ArticleDescriptor _descriptor;

		private final File _root;

		/**
		 * When set, the content stack and inline overlays are skipped and assets is never created,
		 * so finish returns early.
		 */
		private final boolean _headerOnly;

		/**
		 * One entry per open element that was not skipped: a marker, the overlay list an overlays
		 * element adds to, a PendingOverlay, a binding or an action.
		 */
		private final Deque<Object> _open = new ArrayDeque<Object>();

		ArticleHandler(ArticleDescriptor descriptor, File root, boolean headerOnly)
		{
			_descriptor = descriptor;
			_root = root;
			_headerOnly = headerOnly;
		}

		@Override
		protected void onBeginElement(String name, Attributes attributes) throws SAXException
		{
			// ArrayDeque holds no nulls and peek returns null only when it is empty, so null means
			// this is the root element.
			Object parent = _open.peek();

			if (parent == null)
			{
				if (name.equals(FOLIO))
				{
					parseFolioAttributes(attributes);
					_open.push(FOLIO_ELEMENT);
				}
				else if (name.equals(OVERLAYS))
				{
					// An overlays root adds to the same list as any overlays the folio held
					// inline.
					_open.push(overlayList());
				}
				else
				{
					// Surfaces as ArticleReaderException through parse.
					throw new SAXException("Expected either folio or overlays tag"); //$NON-NLS-1$
				}
			}
			else if (parent == FOLIO_ELEMENT)
			{
				// The article text is read even in a header-only read.
				if (name.equals(ARTICLE_TEXT))
					_open.push(TEXT_ELEMENT);
				else if (name.equals(CONTENT_STACK) && !_headerOnly)
					_open.push(CONTENT_STACK_ELEMENT);
				else if (name.equals(OVERLAYS) && !_headerOnly)
					_open.push(overlayList());
				else
					skipTag(name);
			}
			else if (parent == CONTENT_STACK_ELEMENT)
			{
				if (name.equals(CONTENT))
				{
					// assets is non-null here: this branch needs CONTENT_STACK_ELEMENT, which is
					// pushed only without headerOnly, and in that case parseFolioAttributes
					// created the list.
					_descriptor.assets.add(parseContent(attributes));
					_open.push(LEAF_ELEMENT);
				}
				else
				{
					skipTag(name);
				}
			}
			else if (parent instanceof List)
			{
				// Only overlay lists are pushed as Lists. A PendingOverlay's children list is
				// filled through beginOverlayChild and is never pushed.
				@SuppressWarnings("unchecked")
				List<Overlay> target = (List<Overlay>) parent;
				if (name.equals(OVERLAY))
					_open.push(new PendingOverlay(attributes, target));
				else
					skipTag(name);
			}
			else if (parent instanceof PendingOverlay)
			{
				beginOverlayChild((PendingOverlay) parent, name, attributes);
			}
			else if (parent instanceof OnEventOverlayBinding)
			{
				OnEventOverlayBinding binding = (OnEventOverlayBinding) parent;
				// A binding keeps its first recognised action; later actions are skipped. For an
				// onEvent holding an action of unknown type and then an openLink, the openLink
				// becomes the binding's action.
				BaseOverlayAction action = binding.action == null ? parseAction(name, attributes) : null;
				if (action != null)
				{
					binding.action = action;
					_open.push(action);
				}
				else
				{
					skipTag(name);
				}
			}
			else if (parent instanceof OverlayActionGroup)
			{
				// A group keeps every recognised action in document order. Nested groups work
				// because a pushed group routes back to this branch.
				BaseOverlayAction action = parseAction(name, attributes);
				if (action != null)
				{
					((OverlayActionGroup) parent).actions.add(action);
					_open.push(action);
				}
				else
				{
					skipTag(name);
				}
			}
			else
			{
				// Reached under leaves, the article text and any action that is not a group.
				skipTag(name);
			}
		}

		@Override
		protected void onEndElement(String name, CharSequence text) throws SAXException
		{
			// Inner elements end first, so a nested overlay is built and added to its parent's
			// children before the parent's own build runs.
			Object element = _open.pop();
			if (element == TEXT_ELEMENT)
			{
				// Only the collected text of the articleText element is kept, trimmed.
				_descriptor.articleText = text.toString().trim();
			}
			else if (element instanceof PendingOverlay)
			{
				((PendingOverlay) element).build();
			}
		}

		private List<Overlay> overlayList()
		{
			// Created on first use so that folio and overlays documents share one list.
			if (_descriptor.overlays == null)
				_descriptor.overlays = new ArrayList<Overlay>();
			return _descriptor.overlays;
		}

		private void parseFolioAttributes(Attributes a)
		{
			// null is the fallback when the version is missing or cannot be read.
			_descriptor.formatVersion = safeParseVersion(a.getValue(ATTR_VERSION), null);
			Dimension size = parseSize(a, ATTR_WIDTH, ATTR_HEIGHT);
			if (size != null)
				_descriptor.dimensions = size;
			if (a.getValue(ATTR_LAYOUT_POLICY) != null)
				_descriptor.layoutPolicy = LayoutType.fromString(a.getValue(ATTR_LAYOUT_POLICY));
			if (a.getValue(ATTR_SMOOTH_SCROLLING) != null)
				_descriptor.isSmoothscrolling = Boolean.parseBoolean(a.getValue(ATTR_SMOOTH_SCROLLING));
			if (a.getValue(ATTR_FIT_TO_SCREEN) != null)
				_descriptor.isFitToScreen = Boolean.parseBoolean(a.getValue(ATTR_FIT_TO_SCREEN));
			String orientation = a.getValue(ATTR_ORIENTATION);
			// Matches case-insensitively on the enum's string form. equalsIgnoreCase(null) is
			// false, so a missing or unknown orientation leaves the current value.
			for (Orientation o : Orientation.values())
			{
				if (o.toString().equalsIgnoreCase(orientation))
					_descriptor.orientation = o;
			}
			// Created only if absent, so a second folio read appends to the same content stack.
			if (!_headerOnly && _descriptor.assets == null)
				_descriptor.assets = new ArrayList<ContentStackAsset>();
		}

		private ContentStackAsset parseContent(Attributes a)
		{
			ContentStackAsset content = new ContentStackAsset();
			// A content element needs href; without it the whole parse fails.
			content.source = required(a, ATTR_HREF);
			content.type = AssetType.fromString(a.getValue(ATTR_TYPE));
			content.size = parseSize(a, ATTR_WIDTH, ATTR_HEIGHT);
			content.thumbnailSource = a.getValue(ATTR_THUMBNAIL);
			content.scrubberSource = a.getValue(ATTR_SCRUBBER);
			return content;
		}

		private void beginOverlayChild(PendingOverlay overlay, String name, Attributes a)
		{
			if (name.equals(ASSET))
			{
				OverlayAsset asset = new OverlayAsset();
				asset.source = required(a, ATTR_HREF);
				// Without an id the href serves as the id, so slideshow buttons can name an image
				// by its path.
				asset.id = a.getValue(ATTR_ID) != null ? a.getValue(ATTR_ID) : asset.source;
				asset.type = AssetType.fromString(a.getValue(ATTR_TYPE));
				asset.tag = a.getValue(ATTR_TAG);
				asset.size = parseSize(a, ATTR_WIDTH, ATTR_HEIGHT);
				overlay.assets.add(asset);
				_open.push(LEAF_ELEMENT);
			}
			else if (name.equals(OVERLAY))
			{
				// Nested overlays go into the parent's children list. build passes them on only
				// for a scrollable frame.
				_open.push(new PendingOverlay(a, overlay.children));
			}
			else if (name.equals(DISPLAY_BOUNDS))
			{
				// If a second displayBounds appears, it replaces the first.
				overlay.displayBounds = parseRect(a);
				_open.push(LEAF_ELEMENT);
			}
			else if (name.equals(BUTTON))
			{
				SlideshowOverlay.Button button = new SlideshowOverlay.Button();
				button.targetId = a.getValue(ATTR_TARGET);
				button.bounds = parseRect(a);
				button.defaultId = a.getValue(ATTR_DEFAULT);
				button.selectedId = a.getValue(ATTR_SELECTED);
				// A button stops the slideshow only when stop is given as true.
				button.stopEnabled = parseBoolean(a, ATTR_STOP, false);
				overlay.buttons.add(button);
				_open.push(LEAF_ELEMENT);
			}
			else if (name.equals(ON_EVENT) && OnEventOverlayBinding.Type.fromString(a.getValue(ATTR_TYPE)) != null)
			{
				// An onEvent of unknown type fails the condition above, so it and its actions are
				// skipped.
				OnEventOverlayBinding binding = new OnEventOverlayBinding(
						OnEventOverlayBinding.Type.fromString(a.getValue(ATTR_TYPE)));
				binding.source = a.getValue(ATTR_SOURCE);
				overlay.bindings.add(binding);
				// Pushed so that the following child element can become this binding's action.
				_open.push(binding);
			}
			else if (name.equals(MATCH))
			{
				MatchOverlayBinding match = new MatchOverlayBinding();
				match.source = a.getValue(ATTR_SOURCE);
				match.property = a.getValue(ATTR_PROPERTY);
				match.value = a.getValue(ATTR_VALUE);
				overlay.matchBindings.add(match);
				// Match elements carry only attributes and are kept as bindings in document order.
				_open.push(LEAF_ELEMENT);
			}
			else
			{
				skipTag(name);
			}
		}

		/**
		 * Null for an element that is no action or an action of unknown type, which is then
		 * skipped.
		 */
		private BaseOverlayAction parseAction(String name, Attributes a)
		{
			if (name.equals(ACTION))
			{
				// A missing or unknown type makes the element skipped rather than failing the
				// parse.
				OverlayAction.Type type = OverlayAction.Type.fromString(a.getValue(ATTR_TYPE));
				if (type == null)
					return null;
				OverlayAction action = new OverlayAction(type);
				action.target = a.getValue(ATTR_TARGET);
				action.value = a.getValue(ATTR_VALUE);
				return action;
			}
			else if (name.equals(OPEN_LINK))
			{
				// url is required; without it the whole parse fails.
				return new OpenLinkAction(Uri.parse(required(a, ATTR_URL)), parseBoolean(a, ATTR_CONFIRM, false),
						parseBoolean(a, ATTR_OPEN_IN_APP, false));
			}
			else if (name.equals(SLEEP))
			{
				SleepOverlayAction sleep = new SleepOverlayAction();
				// Seconds in, milliseconds out; without a duration the sleep is 0 ms and runs
				// once.
				sleep.timeInMs = parseMillis(a, ATTR_DURATION, 0);
				sleep.loopCount = parseInt(a, ATTR_LOOP_COUNT, 1);
				return sleep;
			}
			else if (name.equals(GROUP))
			{
				OverlayActionGroup.Type type = OverlayActionGroup.Type.fromString(a.getValue(ATTR_TYPE));
				if (type == null)
					return null;
				OverlayActionGroup group = new OverlayActionGroup(type);
				// Loop count defaults to 1 when the attribute is absent.
				group.loopCount = parseInt(a, ATTR_LOOP_COUNT, 1);
				return group;
			}
			return null;
		}

		/**
		 * An overlay element being read: its attributes, copied since SAX reuses them, and what its
		 * child elements gave. build makes the model overlay once the element ends.
		 */
		private final class PendingOverlay
		{
			final Attributes attributes;
			final List<Overlay> target;
			final List<OverlayAsset> assets = new ArrayList<OverlayAsset>();
			final List<Overlay> children = new ArrayList<Overlay>();
			final List<SlideshowOverlay.Button> buttons = new ArrayList<SlideshowOverlay.Button>();
			final List<OnEventOverlayBinding> bindings = new ArrayList<OnEventOverlayBinding>();
			final List<MatchOverlayBinding> matchBindings = new ArrayList<MatchOverlayBinding>();
			Rect displayBounds;

			PendingOverlay(Attributes attributes, List<Overlay> target)
			{
				// Copied so the values survive until build runs at the element's end.
				this.attributes = new AttributesImpl(attributes);
				this.target = target;
			}

			String get(String name)
			{
				return attributes.getValue(name);
			}

			/**
			 * An overlay of a type this app does not show (ad, application, container, panorama)
			 * or of an unknown type is left out.
			 */
			void build()
			{
				// The id is checked before the type, so an overlay without an id fails the parse
				// even if its type would be skipped.
				String id = required(attributes, ATTR_ID);
				OverlayType type;
				try
				{
					type = OverlayType.fromString(get(ATTR_TYPE));
				}
				catch (IllegalArgumentException e)
				{
					DpsLog.w(DpsLogCategory.PARSING, "Skipping overlay %s of unknown type %s", id, get(ATTR_TYPE)); //$NON-NLS-1$
					return;
				}

				Overlay overlay;
				switch (type)
				{
					case IMAGE:
					{
						ImageOverlay image = new ImageOverlay(id);
						// The first untagged asset is the image; the thumbnail is the one tagged
						// as such.
						image.asset = asset(null);
						image.thumbnail = asset(TAG_THUMBNAIL);
						// Scaling and alignment apply only when the image is a PDF page.
						if (image.asset instanceof PdfAsset)
						{
							PdfAsset pdf = (PdfAsset) image.asset;
							if (get(ATTR_SCALING) != null)
								pdf.scalingBehavior = ScalingBehavior.fromString(get(ATTR_SCALING));
							if (get(ATTR_HALIGN) != null)
								pdf.horizontalJustification = HorizontalJustification.fromString(get(ATTR_HALIGN));
							if (get(ATTR_VALIGN) != null)
								pdf.verticalJustification = VerticalJustification.fromString(get(ATTR_VALIGN));
						}
						overlay = image;
						break;
					}
					case HYPERLINK:
					{
						HyperlinkOverlay link = new HyperlinkOverlay(id);
						// Unlike video, audio and web views, a hyperlink may have no URL.
						link.uri = get(ATTR_URL) == null ? null : Uri.parse(get(ATTR_URL));
						link.requestNavigationConfirmation = parseBoolean(attributes, ATTR_CONFIRM, false);
						link.openInApplication = parseBoolean(attributes, ATTR_OPEN_IN_APP, false);
						// The up and down images are kept as source path and file URI, not as
						// Asset objects.
						OverlayAsset up = overlayAsset(TAG_UP);
						if (up != null)
						{
							link.upStateAssetSource = up.source;
							link.upStateAssetUri = fileUri(_root, up.source);
						}
						OverlayAsset down = overlayAsset(TAG_DOWN);
						if (down != null)
						{
							link.downStateAssetSource = down.source;
							link.downStateAssetUri = fileUri(_root, down.source);
						}
						overlay = link;
						break;
					}
					case BUTTON:
					{
						ButtonOverlay button = new ButtonOverlay(id);
						button.normalAsset = asset(TAG_NORMAL);
						button.downAsset = asset(TAG_DOWN);
						button.selectedAsset = asset(TAG_SELECTED);
						overlay = button;
						break;
					}
					case SLIDESHOW:
					{
						SlideshowOverlay slideshow = new SlideshowOverlay(id);
						// Each missing attribute keeps the value SlideshowOverlay's constructor
						// set.
						slideshow.autoStart = parseBoolean(attributes, ATTR_AUTO_START, slideshow.autoStart);
						// Slideshow delays stay in seconds here; addSlideshow turns them into
						// milliseconds.
						slideshow.autoStartDelay = parseFloat(attributes, ATTR_AUTO_START_DELAY, slideshow.autoStartDelay);
						slideshow.loopCount = parseInt(attributes, ATTR_LOOP_COUNT, slideshow.loopCount);
						slideshow.crossFadeImages = parseBoolean(attributes, ATTR_CROSS_FADE, slideshow.crossFadeImages);
						slideshow.crossFadeImageDelay = parseFloat(attributes, ATTR_CROSS_FADE_DELAY, slideshow.crossFadeImageDelay);
						slideshow.defaultSelected = parseBoolean(attributes, ATTR_DEFAULT_SELECTED, slideshow.defaultSelected);
						slideshow.reverseImageOrder = parseBoolean(attributes, ATTR_REVERSE_ORDER, slideshow.reverseImageOrder);
						slideshow.tapEnabled = parseBoolean(attributes, ATTR_TAP_ENABLED, slideshow.tapEnabled);
						slideshow.swipeEnabled = parseBoolean(attributes, ATTR_SWIPE_ENABLED, slideshow.swipeEnabled);
						slideshow.swipeStop = parseBoolean(attributes, ATTR_SWIPE_STOP, slideshow.swipeStop);
						slideshow.autoTransitionDuration = parseFloat(attributes, ATTR_TRANSITION_DURATION,
								slideshow.autoTransitionDuration);
						slideshow.autoPlayStopAtLast = parseBoolean(attributes, ATTR_STOP_AT_LAST, slideshow.autoPlayStopAtLast);
						slideshow.layout = new SlideshowOverlay.Layout();
						slideshow.layout.displayBounds = displayBounds;
						slideshow.layout.buttons = buttons;
						// Insertion order keeps document order, which addSlideshow uses as the
						// state order.
						slideshow.assets = new LinkedHashMap<String, Asset>();
						// A repeated id replaces the earlier asset but keeps the first one's
						// position in the map.
						for (OverlayAsset a : assets)
							slideshow.assets.put(a.id, toAsset(a));
						overlay = slideshow;
						break;
					}
					case IMAGE_SEQUENCE:
					{
						ImageSequenceOverlay sequence = new ImageSequenceOverlay(id);
						for (OverlayAsset a : assets)
							sequence.assets.add(toAsset(a));
						sequence.autoStart = parseBoolean(attributes, ATTR_AUTO_START, sequence.autoStart);
						// Unlike the slideshow, delays here are stored in milliseconds right away.
						sequence.autoStartDelay = parseMillis(attributes, ATTR_AUTO_START_DELAY, sequence.autoStartDelay);
						sequence.framesPerSecond = parseInt(attributes, ATTR_FPS, sequence.framesPerSecond);
						sequence.loopCount = parseInt(attributes, ATTR_LOOP_COUNT, sequence.loopCount);
						sequence.swipeEnabled = parseBoolean(attributes, ATTR_SWIPE_ENABLED, sequence.swipeEnabled);
						sequence.tapToPlayPause = parseBoolean(attributes, ATTR_TAP_TO_PLAY, sequence.tapToPlayPause);
						overlay = sequence;
						break;
					}
					case IMAGE_PAN:
					{
						ImagePanOverlay pan = new ImagePanOverlay(id);
						pan.asset = asset(null);
						pan.initialOffset = new Point(parseInt(attributes, ATTR_OFFSET_X, 0), parseInt(attributes, ATTR_OFFSET_Y, 0));
						overlay = pan;
						break;
					}
					case SCROLLABLE_FRAME:
					{
						ScrollableFrameOverlay frame = new ScrollableFrameOverlay(id);
						// The children were already built, because nested overlay elements end
						// before this one.
						frame.children.addAll(children);
						// Null unless both content width and content height are given.
						frame.contentSize = parseSize(attributes, ATTR_CONTENT_WIDTH, ATTR_CONTENT_HEIGHT);
						frame.initialOffset = new Point(parseInt(attributes, ATTR_OFFSET_X, 0), parseInt(attributes, ATTR_OFFSET_Y, 0));
						overlay = frame;
						break;
					}
					case VIDEO:
					{
						VideoOverlay video = new VideoOverlay(id);
						video.source = required(attributes, ATTR_URL);
						// A URL with a scheme is kept; a bare path becomes a file below the
						// article's folder.
						video.uri = mediaUri(video.source);
						video.autoStart = parseBoolean(attributes, ATTR_AUTO_START, video.autoStart);
						video.autoStartDelay = parseMillis(attributes, ATTR_AUTO_START_DELAY, video.autoStartDelay);
						video.allowPause = parseBoolean(attributes, ATTR_ALLOW_PAUSE, video.allowPause);
						video.playInContext = parseBoolean(attributes, ATTR_PLAY_IN_CONTEXT, video.playInContext);
						video.showControlsByDefault = parseBoolean(attributes, ATTR_SHOW_CONTROLS, video.showControlsByDefault);
						overlay = video;
						break;
					}
					case AUDIO:
					{
						AudioOverlay audio = new AudioOverlay(id);
						audio.source = required(attributes, ATTR_URL);
						audio.uri = mediaUri(audio.source);
						audio.autoStart = parseBoolean(attributes, ATTR_AUTO_START, audio.autoStart);
						audio.autoStartDelay = parseMillis(attributes, ATTR_AUTO_START_DELAY, audio.autoStartDelay);
						// Assets tagged neither play nor pause are not used for audio.
						for (OverlayAsset a : assets)
						{
							if (TAG_PLAY.equals(a.tag))
								audio.playAssets.add(toAsset(a));
							else if (TAG_PAUSE.equals(a.tag))
								audio.pauseAssets.add(toAsset(a));
						}
						overlay = audio;
						break;
					}
					case WEBVIEW:
					{
						WebviewOverlay web = new WebviewOverlay(id);
						web.uri = mediaUri(required(attributes, ATTR_URL));
						web.autoStart = parseBoolean(attributes, ATTR_AUTO_START, web.autoStart);
						web.autoStartDelay = parseMillis(attributes, ATTR_AUTO_START_DELAY, web.autoStartDelay);
						web.scaleContentToFit = parseBoolean(attributes, ATTR_SCALE_TO_FIT, web.scaleContentToFit);
						web.useTransparentBackground = parseBoolean(attributes, ATTR_TRANSPARENT, web.useTransparentBackground);
						web.userInteractionEnabled = parseBoolean(attributes, ATTR_INTERACTIVE, web.userInteractionEnabled);
						overlay = web;
						break;
					}
					default:
					{
						DpsLog.w(DpsLogCategory.PARSING, "Skipping overlay %s of unsupported type %s", id, type); //$NON-NLS-1$
						return;
					}
				}

				// Set after the type-specific part; null when the overlay has no width or height.
				overlay.bounds = parseRect(attributes);
				overlay.contentDescriptionForAutomation = get(ATTR_LABEL);
				overlay.bindings.addAll(bindings);
				overlay.matchBindings.addAll(matchBindings);

				// A slideshow is not added as itself; addSlideshow adds its replacement overlays
				// to the same list.
				if (overlay instanceof SlideshowOverlay)
					addSlideshow((SlideshowOverlay) overlay, target);
				else
					target.add(overlay);
			}

			/**
			 * The first asset element with the given tag, or, for a null tag, the first untagged one.
			 */
			OverlayAsset overlayAsset(String tag)
			{
				for (OverlayAsset a : assets)
				{
					// A null tag matches only untagged assets, never a tagged one.
					if (tag == null ? a.tag == null : tag.equals(a.tag))
						return a;
				}
				return null;
			}

			Asset asset(String tag)
			{
				OverlayAsset a = overlayAsset(tag);
				return a == null ? null : toAsset(a);
			}

			/**
			 * An asset without a declared size takes the overlay's size.
			 */
			Asset toAsset(OverlayAsset a)
			{
				Dimension size = a.size;
				if (size == null)
				{
					// An overlay 200 wide and 100 high gives an unsized asset a 200x100 size.
					// Without overlay bounds the size stays null.
					Rect bounds = parseRect(attributes);
					size = bounds == null ? null : new Dimension(bounds.width(), bounds.height());
				}
				return createAsset(_root, a.type, a.source, size);
			}

			/**
			 * A web address is kept; a path is a file below the article's folder.
			 */
			Uri mediaUri(String url)
			{
				Uri uri = Uri.parse(url);
				// "media/clip.mp4" has no scheme and so resolves under root.
				return uri.getScheme() != null ? uri : fileUri(_root, url);
			}
		}

		/**
		 * A slideshow becomes a multi-state overlay with one state per image, shown in the display
		 * bounds, and a button overlay per slideshow button. A button's click goes to its target
		 * state (stopping the slideshow first when the button stops it), and the button shows its
		 * selected image while the slideshow is at that state. Images a button names are the
		 * button's, not states.
		 */
		private void addSlideshow(SlideshowOverlay slideshow, List<Overlay> target)
		{
			MultiStateOverlay mso = new MultiStateOverlay(slideshow.id);
			// Without displayBounds the slideshow's own bounds are used.
			Rect display = slideshow.layout.displayBounds != null ? slideshow.layout.displayBounds : slideshow.bounds;
			mso.bounds = display;
			mso.contentDescriptionForAutomation = slideshow.contentDescriptionForAutomation;
			mso.bindings.addAll(slideshow.bindings);
			mso.matchBindings.addAll(slideshow.matchBindings);

			// With assets a, b, c, off and on and one button naming off and on, the states are a,
			// b and c, or c, b and a when reverseImageOrder is set.
			Set<String> buttonImages = new HashSet<String>();
			for (SlideshowOverlay.Button button : slideshow.layout.buttons)
			{
				buttonImages.add(button.defaultId);
				buttonImages.add(button.selectedId);
			}
			List<String> stateIds = new ArrayList<String>();
			for (String assetId : slideshow.assets.keySet())
			{
				if (!buttonImages.contains(assetId))
					stateIds.add(assetId);
			}
			if (slideshow.reverseImageOrder)
				Collections.reverse(stateIds);

			for (String stateId : stateIds)
			{
				MultiStateOverlay.State state = new MultiStateOverlay.State(stateId);
				// Each state's image id is the slideshow id, a dot, then the state id.
				ImageOverlay image = new ImageOverlay(slideshow.id + "." + stateId); //$NON-NLS-1$
				image.bounds = display;
				image.asset = slideshow.assets.get(stateId);
				state.children.add(image);
				mso.states.put(stateId, state);
			}

			// Without defaultSelected, or with no states, the initial state stays null.
			mso.initialStateId = slideshow.defaultSelected && !stateIds.isEmpty() ? stateIds.get(0) : null;
			mso.autoStart = slideshow.autoStart;
			// Seconds to milliseconds: 1.5 gives 1500.
			mso.autoStartDelay = Math.round(slideshow.autoStartDelay * 1000);
			mso.transitionDelay = Math.round(slideshow.autoTransitionDuration * 1000);
			// A negative loop count leaves the multi-state overlay's own default.
			if (slideshow.loopCount >= 0)
				mso.loopCount = slideshow.loopCount;
			mso.stopAtLast = slideshow.autoPlayStopAtLast;
			mso.crossFade = slideshow.crossFadeImages;
			mso.crossFadeDuration = Math.round(slideshow.crossFadeImageDelay * 1000);
			mso.tapEnabled = slideshow.tapEnabled;
			mso.swipeEnabled = slideshow.swipeEnabled;
			mso.swipeStop = slideshow.swipeStop;
			// Added before its buttons; finish later places each of them on a tile by its own
			// bounds.
			target.add(mso);

			int index = 0;
			for (SlideshowOverlay.Button button : slideshow.layout.buttons)
			{
				// Ids follow the buttons' document order: the slideshow id plus ".button0",
				// ".button1" and so on.
				ButtonOverlay buttonOverlay = new ButtonOverlay(slideshow.id + ".button" + index++); //$NON-NLS-1$
				buttonOverlay.bounds = button.bounds;
				buttonOverlay.normalAsset = slideshow.assets.get(button.defaultId);
				buttonOverlay.selectedAsset = slideshow.assets.get(button.selectedId);

				OverlayAction goToState = new OverlayAction(OverlayAction.Type.GOTO_STATE);
				goToState.target = mso.id;
				goToState.value = button.targetId;
				OnEventOverlayBinding click = new OnEventOverlayBinding(OnEventOverlayBinding.Type.CLICK);
				// The stop runs before the state change, as one sequence action.
				if (button.stopEnabled)
				{
					OverlayAction stop = new OverlayAction(OverlayAction.Type.STOP);
					stop.target = mso.id;
					OverlayActionGroup sequence = new OverlayActionGroup(OverlayActionGroup.Type.SEQUENCE);
					sequence.actions.add(stop);
					sequence.actions.add(goToState);
					click.action = sequence;
				}
				else
				{
					click.action = goToState;
				}
				buttonOverlay.bindings.add(click);

				// The button counts as selected while the multi-state overlay's state equals its
				// target.
				MatchOverlayBinding selected = new MatchOverlayBinding();
				selected.source = mso.id;
				selected.property = MultiStateOverlay.PROPERTY_STATE;
				selected.value = button.targetId;
				buttonOverlay.matchBindings.add(selected);

				target.add(buttonOverlay);
			}
		}

		/**
		 * A missing attribute the model cannot do without fails the parse.
		 */
		private static String required(Attributes a, String name)
		{
			String value = a.getValue(name);
			// Thrown as IllegalArgumentException, which parse turns into ArticleReaderException.
			if (value == null)
				throw new IllegalArgumentException("Missing attribute " + name); //$NON-NLS-1$
			return value;
		}

		private static boolean parseBoolean(Attributes a, String name, boolean defaultValue)
		{
			String value = a.getValue(name);
			// Only "true", in any case, reads as true; "yes" or "1" read as false.
			return value == null ? defaultValue : Boolean.parseBoolean(value);
		}

		private static int parseInt(Attributes a, String name, int defaultValue)
		{
			String value = a.getValue(name);
			// Read as a float, then rounded: "12.5" gives 13, and a huge value saturates at
			// Integer.MAX_VALUE. Text that is not a number throws NumberFormatException.
			return value == null ? defaultValue : Math.round(Float.parseFloat(value));
		}

		private static float parseFloat(Attributes a, String name, float defaultValue)
		{
			String value = a.getValue(name);
			return value == null ? defaultValue : Float.parseFloat(value);
		}

		/**
		 * Seconds in the document, milliseconds in the model: "1.5" gives 1500.
		 */
		private static int parseMillis(Attributes a, String name, int defaultMillis)
		{
			String value = a.getValue(name);
			// Rounded to whole milliseconds: "0.0015" gives 2.
			return value == null ? defaultMillis : Math.round(Float.parseFloat(value) * 1000);
		}

		/**
		 * Null unless both sides are given.
		 */
		private static Dimension parseSize(Attributes a, String widthName, String heightName)
		{
			if (a.getValue(widthName) == null || a.getValue(heightName) == null)
				return null;
			// Both values are present here, so the 0 defaults are never used.
			return new Dimension(parseInt(a, widthName, 0), parseInt(a, heightName, 0));
		}

		/**
		 * Null unless width and height are given; x and y default to 0.
		 */
		private static Rect parseRect(Attributes a)
		{
			Dimension size = parseSize(a, ATTR_WIDTH, ATTR_HEIGHT);
			if (size == null)
				return null;
			int x = parseInt(a, ATTR_X, 0);
			int y = parseInt(a, ATTR_Y, 0);
			// x=10, y=20, width=100 and height=50 give Rect(10, 20, 110, 70).
			return new Rect(x, y, x + size.width, y + size.height);
		}
	}
}
