package nz.co.synenex.fomo.nelsonmarlb.articlemodel.parser;

import nz.co.synenex.fomo.nelsonmarlb.utils.Version;

/**
 * Element and attribute names of the article (folio) and overlays documents. Rectangles are
 * x, y, width and height attributes in article pixels; delays and durations are in seconds.
 */
final class ArticleXmlParserConstants
{
	/**
	 * Assumed when a document does not say which viewer it targets.
	 */
	static final Version DEFAULT_TARGET_VIEWER_VERSION = Version.fromString("1.0.0"); //$NON-NLS-1$

	/**
	 * Root elements: a document must start with folio or overlays, and any other root fails the
	 * parse.
	 */
	static final String FOLIO = "folio"; //$NON-NLS-1$
	static final String OVERLAYS = "overlays"; //$NON-NLS-1$
	static final String ARTICLE_TEXT = "articleText"; //$NON-NLS-1$
	static final String CONTENT_STACK = "contentStack"; //$NON-NLS-1$
	static final String CONTENT = "content"; //$NON-NLS-1$
	static final String OVERLAY = "overlay"; //$NON-NLS-1$
	static final String ASSET = "asset"; //$NON-NLS-1$
	static final String DISPLAY_BOUNDS = "displayBounds"; //$NON-NLS-1$
	static final String BUTTON = "button"; //$NON-NLS-1$
	static final String ON_EVENT = "onEvent"; //$NON-NLS-1$
	static final String MATCH = "match"; //$NON-NLS-1$
	static final String ACTION = "action"; //$NON-NLS-1$
	static final String OPEN_LINK = "openLink"; //$NON-NLS-1$
	static final String SLEEP = "sleep"; //$NON-NLS-1$
	static final String GROUP = "group"; //$NON-NLS-1$

	/**
	 * Boolean attributes go through Boolean.parseBoolean, so any value other than "true" (in any
	 * case) reads as false.
	 */
	static final String ATTR_VERSION = "version"; //$NON-NLS-1$
	static final String ATTR_TARGET_VIEWER = "targetViewer"; //$NON-NLS-1$
	static final String ATTR_LAYOUT_POLICY = "layoutPolicy"; //$NON-NLS-1$
	static final String ATTR_SMOOTH_SCROLLING = "smoothScrolling"; //$NON-NLS-1$
	static final String ATTR_FIT_TO_SCREEN = "fitToScreen"; //$NON-NLS-1$
	static final String ATTR_ORIENTATION = "orientation"; //$NON-NLS-1$
	static final String ATTR_ID = "id"; //$NON-NLS-1$
	static final String ATTR_TYPE = "type"; //$NON-NLS-1$
	/**
	 * href is always a path below the article's folder; url may also be a web address for video,
	 * audio and webview overlays.
	 */
	static final String ATTR_HREF = "href"; //$NON-NLS-1$
	static final String ATTR_URL = "url"; //$NON-NLS-1$
	static final String ATTR_TAG = "tag"; //$NON-NLS-1$
	static final String ATTR_PAGE = "page"; //$NON-NLS-1$
	static final String ATTR_THUMBNAIL = "thumbnail"; //$NON-NLS-1$
	static final String ATTR_SCRUBBER = "scrubber"; //$NON-NLS-1$
	/**
	 * x and y default to 0; if width or height is missing, the rectangle or size is null.
	 */
	static final String ATTR_X = "x"; //$NON-NLS-1$
	static final String ATTR_Y = "y"; //$NON-NLS-1$
	static final String ATTR_WIDTH = "width"; //$NON-NLS-1$
	static final String ATTR_HEIGHT = "height"; //$NON-NLS-1$
	static final String ATTR_LABEL = "label"; //$NON-NLS-1$
	static final String ATTR_SCALING = "scaling"; //$NON-NLS-1$
	static final String ATTR_HALIGN = "hAlign"; //$NON-NLS-1$
	static final String ATTR_VALIGN = "vAlign"; //$NON-NLS-1$
	static final String ATTR_CONFIRM = "confirm"; //$NON-NLS-1$
	static final String ATTR_OPEN_IN_APP = "openInApp"; //$NON-NLS-1$
	static final String ATTR_AUTO_START = "autoStart"; //$NON-NLS-1$
	/**
	 * Video, audio, webview and image sequence overlays turn this delay into milliseconds when
	 * read; a slideshow keeps seconds until it becomes a multi-state overlay.
	 */
	static final String ATTR_AUTO_START_DELAY = "autoStartDelay"; //$NON-NLS-1$
	/**
	 * loopCount, fps and the offsets may be fractional in the document and are rounded to the
	 * nearest whole number.
	 */
	static final String ATTR_LOOP_COUNT = "loopCount"; //$NON-NLS-1$
	static final String ATTR_CROSS_FADE = "crossFade"; //$NON-NLS-1$
	static final String ATTR_CROSS_FADE_DELAY = "crossFadeDelay"; //$NON-NLS-1$
	static final String ATTR_DEFAULT_SELECTED = "defaultSelected"; //$NON-NLS-1$
	static final String ATTR_REVERSE_ORDER = "reverseOrder"; //$NON-NLS-1$
	static final String ATTR_TAP_ENABLED = "tapEnabled"; //$NON-NLS-1$
	static final String ATTR_SWIPE_ENABLED = "swipeEnabled"; //$NON-NLS-1$
	static final String ATTR_SWIPE_STOP = "swipeStop"; //$NON-NLS-1$
	static final String ATTR_TRANSITION_DURATION = "transitionDuration"; //$NON-NLS-1$
	static final String ATTR_STOP_AT_LAST = "stopAtLast"; //$NON-NLS-1$
	/**
	 * On a slideshow button, default and selected name asset ids; target names the state the
	 * button goes to.
	 */
	static final String ATTR_TARGET = "target"; //$NON-NLS-1$
	static final String ATTR_DEFAULT = "default"; //$NON-NLS-1$
	static final String ATTR_SELECTED = "selected"; //$NON-NLS-1$
	static final String ATTR_STOP = "stop"; //$NON-NLS-1$
	static final String ATTR_FPS = "fps"; //$NON-NLS-1$
	static final String ATTR_TAP_TO_PLAY = "tapToPlay"; //$NON-NLS-1$
	static final String ATTR_OFFSET_X = "offsetX"; //$NON-NLS-1$
	static final String ATTR_OFFSET_Y = "offsetY"; //$NON-NLS-1$
	static final String ATTR_CONTENT_WIDTH = "contentWidth"; //$NON-NLS-1$
	static final String ATTR_CONTENT_HEIGHT = "contentHeight"; //$NON-NLS-1$
	static final String ATTR_ALLOW_PAUSE = "allowPause"; //$NON-NLS-1$
	static final String ATTR_PLAY_IN_CONTEXT = "playInContext"; //$NON-NLS-1$
	static final String ATTR_SHOW_CONTROLS = "showControls"; //$NON-NLS-1$
	static final String ATTR_SCALE_TO_FIT = "scaleToFit"; //$NON-NLS-1$
	static final String ATTR_TRANSPARENT = "transparent"; //$NON-NLS-1$
	static final String ATTR_INTERACTIVE = "interactive"; //$NON-NLS-1$
	static final String ATTR_SOURCE = "source"; //$NON-NLS-1$
	static final String ATTR_PROPERTY = "property"; //$NON-NLS-1$
	static final String ATTR_VALUE = "value"; //$NON-NLS-1$
	static final String ATTR_DURATION = "duration"; //$NON-NLS-1$

	/**
	 * Tags of an overlay's asset elements.
	 */
	static final String TAG_THUMBNAIL = "thumbnail"; //$NON-NLS-1$
	/**
	 * An asset without a tag is the overlay's main asset; TAG_SELECTED and TAG_THUMBNAIL share
	 * their text with attribute names but are matched against the tag attribute.
	 */
	static final String TAG_UP = "up"; //$NON-NLS-1$
	static final String TAG_DOWN = "down"; //$NON-NLS-1$
	static final String TAG_NORMAL = "normal"; //$NON-NLS-1$
	static final String TAG_SELECTED = "selected"; //$NON-NLS-1$
	static final String TAG_PLAY = "play"; //$NON-NLS-1$
	static final String TAG_PAUSE = "pause"; //$NON-NLS-1$

	private ArticleXmlParserConstants()
	{
	}
}
