package nz.co.synenex.fomo.nelsonmarlb.utils;

import android.graphics.Color;

import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.io.InputStream;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import javax.inject.Inject;
import javax.inject.Singleton;

import nz.co.synenex.fomo.nelsonmarlb.debug.log.DpsLog;
import nz.co.synenex.fomo.nelsonmarlb.debug.log.DpsLogCategory;
import nz.co.synenex.fomo.nelsonmarlb.model.CardTemplate;
import nz.co.synenex.fomo.nelsonmarlb.model.enums.EntityType;
import nz.co.synenex.fomo.nelsonmarlb.model.vo.ArticleDescriptor;
import nz.co.synenex.fomo.nelsonmarlb.model.vo.BannerDescriptor;
import nz.co.synenex.fomo.nelsonmarlb.model.vo.CardTemplateDescriptor;
import nz.co.synenex.fomo.nelsonmarlb.model.vo.CollectionDescriptor;
import nz.co.synenex.fomo.nelsonmarlb.model.vo.ContentDescriptor;
import nz.co.synenex.fomo.nelsonmarlb.model.vo.DownSamplesLinkDescriptor;
import nz.co.synenex.fomo.nelsonmarlb.model.vo.DynamicBannerDescriptor;
import nz.co.synenex.fomo.nelsonmarlb.model.vo.DynamicContentDescriptor;
import nz.co.synenex.fomo.nelsonmarlb.model.vo.ElementsDescriptor;
import nz.co.synenex.fomo.nelsonmarlb.model.vo.EntityDescriptor;
import nz.co.synenex.fomo.nelsonmarlb.model.vo.LayoutDescriptor;
import nz.co.synenex.fomo.nelsonmarlb.model.vo.LinkDescriptor;
import nz.co.synenex.fomo.nelsonmarlb.model.vo.PublicationDescriptor;

/**
 * Reads the delivery service's JSON documents into the model/vo descriptors that EntityFactory
 * and the entities read. The format, one JSON object per document:
 *
 * Every entity object: "entityType" (article, collection, banner, dynamicBanner, layout,
 * cardTemplate, publication), "entityId", "entityName", "version", "published", "created",
 * "modified" (ISO 8601 UTC, "2024-05-01T10:00:00Z"), "isShell" and "links". "links" maps a link
 * name to {"href": ..., "downSamples": {"<pixels>": href, ...}, any other field}; the other
 * fields are kept as the link's otherData (e.g. "entityId", "entityName"). The "self" link is
 * the entity's self href, "latestVersion" where its newest version is asked for. "isShell"
 * defaults to false for the document itself and to true for entity objects nested in it.
 *
 * Colours are "#RRGGBB" or "#AARRGGBB"; sizes are dimension strings ("8dip", "10%").
 */
@Singleton
public class EntityDeliveryServiceParser {
	@Inject
	JsonFactory _jsonFactory;

	/**
	 * Created lazily because _jsonFactory is field-injected after the constructor runs. readLinks
	 * needs it, so it must be set by readDocument before any link is read.
	 */
	private ObjectMapper _mapper = null;

	@Inject
	public EntityDeliveryServiceParser() {
	}

	/**
	 * Publication: "title", "socialSharingEnabled", "searchEnabled", "searchPreflightEnabled",
	 * "searchProductionEnabled"; its top-level collection either embedded as
	 * "topLevelContent" (or "topLevelPhoneContent" / "topLevelTabletContent") or linked as
	 * links "topLevelContentBrowsePage" with "entityId" and "entityName". Links "getEntity",
	 * "logo", "search", "registerDeviceForPushNotifications", "getArticleProductIds".
	 */
	public PublicationDescriptor parsePublication(InputStream in) throws EntityDeliveryServiceParserException {
		JsonNode node = readDocument(in);
		PublicationDescriptor desc = new PublicationDescriptor();
		// nested is false here, so the document itself is not a shell unless it says "isShell".
		readEntity(desc, node, false);
		desc.title = text(node, "title");
		desc.socialSharingEnabled = bool(node, "socialSharingEnabled");
		desc.searchEnabled = bool(node, "searchEnabled");
		desc.searchPreflightEnabled = bool(node, "searchPreflightEnabled");
		desc.searchProductionEnabled = bool(node, "searchProductionEnabled");
		// Each key is stored under its own name. Embedded collections are read as nested, so they
		// count as shells unless they say otherwise.
		for (String key : new String[] { "topLevelContent", "topLevelPhoneContent", "topLevelTabletContent" }) {
			if (node.path(key).isObject()) {
				desc.topLevelContent.put(key, readCollection(node.get(key), true));
			}
		}
		return desc;
	}

	/**
	 * Collection ("view"): the content fields, "openTo" (contentView, browsePage),
	 * "allowDownload", "horizontalNavigation", "readingPosition" (reset, retain),
	 * "restrictedCollectionMap" ({name: value}); its elements and layout either embedded
	 * ("elements" as an elements document, "layout" as a layout, "cardTemplates" as a list of
	 * card templates of that layout) or linked (links "elements", and "layout" with "entityId"
	 * and "entityName"). Links "findElement", "background", "thumbnail", "browsePage".
	 */
	public CollectionDescriptor parseCollection(InputStream in) throws EntityDeliveryServiceParserException {
		return readCollection(readDocument(in), false);
	}

	/**
	 * Article: the content fields, "accessState" (free, metered, protected),
	 * "hideFromBrowsePage", "isTrustedContent", "isLegacyFolioFormat", "isMigrated"; links
	 * "folio" (its manifest.xml), "contentUrl" (the folder of its manifest.json), "thumbnail".
	 */
	public ArticleDescriptor parseArticle(InputStream in) throws EntityDeliveryServiceParserException {
		return readArticle(readDocument(in), false);
	}

	/**
	 * Banner: the content fields, "tapAction" (none, webLink); links "webLink", "thumbnail".
	 */
	public BannerDescriptor parseBanner(InputStream in) throws EntityDeliveryServiceParserException {
		return readBanner(readDocument(in), false);
	}

	/**
	 * Dynamic (HTML) banner: the content fields, "isTrustedContent"; links "folio",
	 * "contentUrl", "thumbnail".
	 */
	public DynamicBannerDescriptor parseDynamicBanner(InputStream in) throws EntityDeliveryServiceParserException {
		return readDynamicBanner(readDocument(in), false);
	}

	/**
	 * Layout: "layoutType", "cellsPerLine", "cellAspectRatio" (width / height),
	 * "lateralMargin", "topMargin", "gutter", "backgroundColor", "useBackgroundImage",
	 * "cardTemplates" (its card templates).
	 */
	public LayoutDescriptor parseLayout(InputStream in) throws EntityDeliveryServiceParserException {
		return readLayout(readDocument(in), false);
	}

	/**
	 * Card template: "width" and "height" in cells (width -1: the whole row),
	 * "backgroundColor", "blueprint" (image-top, image-left, image-right, full-image, no-image),
	 * "borders" ({side: {"stroke", "color"}}), "margins" and "padding" ({side: size}) with side
	 * left, right, top or bottom, "image" ({"margins", "aspectRatio", "backgroundColor",
	 * "overlayColor", "source"}) and "metadataGroup" ({"margins", "padding", "align" (top,
	 * middle, bottom), "backgroundColor", "field1".."field3"}); a field is {"margins",
	 * "padding", "align" (left, center, right), "fontFace", "fontSize", "fontColor",
	 * "backgroundColor", "leading", "letterSpacing", "text"} where text may hold {{tokens}}.
	 */
	public CardTemplateDescriptor parseCardTemplate(InputStream in) throws EntityDeliveryServiceParserException {
		return readCardTemplate(readDocument(in), false);
	}

	/**
	 * One page of a collection's elements: "totalNumberOfItems", "elements" (content entity
	 * objects, each with "entityType", "sortValue" and a "cardTemplate" link naming the card
	 * template by "entityName"), links "next" and "prev" to the neighbouring pages.
	 */
	public ElementsDescriptor parseElements(InputStream in) throws EntityDeliveryServiceParserException {
		return readElements(readDocument(in));
	}

	/**
	 * {"productIds": [id, ...]}. A bad document throws IOException, as its caller expects.
	 */
	public List<String> parseProductIds(InputStream in) throws IOException {
		List<String> productIds;
		try {
			// A bad document is rethrown as IOException. A missing or non-array "productIds" gives
			// an empty list, never null.
			productIds = strings(readDocument(in), "productIds");
		} catch (EntityDeliveryServiceParserException e) {
			throw new IOException(e);
		}
		return productIds == null ? new ArrayList<String>() : productIds;
	}

	/**
	 * A shell layout from a link: the link's href is its self and latest version href, its
	 * "entityId" and "entityName" name it.
	 */
	public LayoutDescriptor linkToLayoutDescriptor(LinkDescriptor link) {
		LayoutDescriptor desc = new LayoutDescriptor();
		desc.isShell = true;
		desc.selfHref = link.href;
		if (link.otherData != null) {
			// The link's "entityId" and "entityName" must be JSON strings, or the cast throws
			// ClassCastException.
			desc.entityId = (String) link.otherData.get("entityId");
			desc.name = (String) link.otherData.get("entityName");
		}
		LinkDescriptor self = new LinkDescriptor();
		self.name = "self";
		self.href = link.href;
		desc.links = new HashMap<String, LinkDescriptor>();
		desc.links.put("self", self);
		// One LinkDescriptor object serves as both the self and the latestVersion link.
		desc.links.put("latestVersion", self);
		return desc;
	}

	/**
	 * Turns the token's absolute expiry (seconds, server clock) into a local timestamp and a
	 * duration: the token counts from when the request was sent, for as long as the server's
	 * Date header says it has left. Nothing changes when no expiry was given.
	 */
	public void convertEdgeAuthTokenExpirationToTimestampAndDuration(EntityDescriptor desc, long requestTimestampMillis, long serverDateMillis) {
		if (desc == null || desc.edgeAuthTokenExpiration == null) {
			return;
		}
		// A serverDateMillis of 0 or less means no Date header, so the request time stands in for
		// the server clock. For example, an expiry of 1000 s with a Date of 900000 ms gives a
		// duration of 100 s. That duration is counted from the local request second, so clock skew
		// between device and server cancels out.
		long serverSeconds = (serverDateMillis > 0 ? serverDateMillis : requestTimestampMillis) / 1000;
		desc.edgeAuthTokenTimestamp = requestTimestampMillis / 1000;
		desc.edgeAuthTokenDuration = desc.edgeAuthTokenExpiration - serverSeconds;
	}

	private JsonNode readDocument(InputStream in) throws EntityDeliveryServiceParserException {
		JsonNode node;
		try {
			if (_mapper == null) {
				_mapper = new ObjectMapper(_jsonFactory);
			}
			// Documents are parsed one at a time with a shared mapper.
			node = _mapper.readTree(in);
		} catch (IOException e) {
			throw new EntityDeliveryServiceParserException(e);
		}
		// Empty input, and a top-level array or scalar, are both rejected.
		if (node == null || !node.isObject()) {
			throw new EntityDeliveryServiceParserException("Delivery service document is not a JSON object");
		}
		return node;
	}

	private void readEntity(EntityDescriptor desc, JsonNode node, boolean nested) throws EntityDeliveryServiceParserException {
		// An explicit "isShell" wins. Otherwise top-level documents are full entities and nested
		// objects are shells.
		desc.isShell = node.has("isShell") ? node.get("isShell").asBoolean() : nested;
		desc.entityId = text(node, "entityId");
		desc.name = text(node, "entityName");
		desc.version = text(node, "version");
		desc.published = date(node, "published");
		desc.created = date(node, "created");
		desc.modified = date(node, "modified");
		desc.links = readLinks(node.path("links"));
		// selfHref stays unset when there is no "self" link.
		if (desc.links.containsKey("self")) {
			desc.selfHref = desc.links.get("self").href;
		}
	}

	private void readContent(ContentDescriptor desc, JsonNode node, boolean nested) throws EntityDeliveryServiceParserException {
		readEntity(desc, node, nested);
		desc.title = text(node, "title");
		desc.shortTitle = text(node, "shortTitle");
		desc.longAbstract = text(node, "abstract");
		desc.shortAbstract = text(node, "shortAbstract");
		List<String> keywords = strings(node, "keywords");
		desc.keywords = keywords == null ? null : new ArrayList<String>(keywords);
		desc.productIds = strings(node, "productIds");
		desc.department = text(node, "department");
		desc.category = text(node, "category");
		desc.author = text(node, "author");
		desc.authorUrl = text(node, "authorUrl");
		desc.isAd = bool(node, "isAd");
		desc.adType = text(node, "adType");
		desc.adCategory = text(node, "adCategory");
		desc.advertiser = text(node, "advertiser");
		desc.importance = text(node, "importance");
		desc.socialShareUrl = text(node, "socialShareUrl");
		desc.sortValue = text(node, "sortValue");
		desc.availabilityDate = date(node, "availabilityDate");
	}

	private void readDynamicContent(DynamicContentDescriptor desc, JsonNode node, boolean nested) throws EntityDeliveryServiceParserException {
		readContent(desc, node, nested);
		desc.isTrustedContent = bool(node, "isTrustedContent");
	}

	/**
	 * An element of a collection, by its "entityType"; null for a type that cannot be one.
	 */
	private ContentDescriptor readContentElement(JsonNode node) throws EntityDeliveryServiceParserException {
		// An absent or unknown type falls through to the skip below.
		EntityType type = EntityType.parse(text(node, "entityType"));
		if (type == EntityType.ARTICLE) {
			return readArticle(node, true);
		} else if (type == EntityType.VIEW) {
			return readCollection(node, true);
		} else if (type == EntityType.BANNER) {
			return readBanner(node, true);
		} else if (type == EntityType.DYNAMIC_BANNER) {
			return readDynamicBanner(node, true);
		}
		// Skipped elements are dropped from the list, so its size can be less than
		// totalNumberOfItems.
		DpsLog.w(DpsLogCategory.PARSING, "Skipping collection element of type %s", text(node, "entityType"));
		return null;
	}

	private ArticleDescriptor readArticle(JsonNode node, boolean nested) throws EntityDeliveryServiceParserException {
		ArticleDescriptor desc = new ArticleDescriptor();
		readDynamicContent(desc, node, nested);
		desc.accessState = text(node, "accessState");
		desc.hideFromBrowsePage = bool(node, "hideFromBrowsePage");
		desc.isLegacyFolioFormat = bool(node, "isLegacyFolioFormat");
		desc.isMigrated = bool(node, "isMigrated");
		return desc;
	}

	private BannerDescriptor readBanner(JsonNode node, boolean nested) throws EntityDeliveryServiceParserException {
		BannerDescriptor desc = new BannerDescriptor();
		readContent(desc, node, nested);
		desc.tapAction = text(node, "tapAction");
		return desc;
	}

	private DynamicBannerDescriptor readDynamicBanner(JsonNode node, boolean nested) throws EntityDeliveryServiceParserException {
		DynamicBannerDescriptor desc = new DynamicBannerDescriptor();
		readDynamicContent(desc, node, nested);
		return desc;
	}

	private CollectionDescriptor readCollection(JsonNode node, boolean nested) throws EntityDeliveryServiceParserException {
		CollectionDescriptor desc = new CollectionDescriptor();
		readContent(desc, node, nested);
		desc.openTo = text(node, "openTo");
		desc.allowDownload = bool(node, "allowDownload");
		desc.horizontalNavigation = bool(node, "horizontalNavigation");
		desc.readingPosition = text(node, "readingPosition");
		// Embedded only when it is an object. Otherwise the collection relies on its "elements"
		// and "layout" links.
		if (node.path("elements").isObject()) {
			desc.elements = readElements(node.get("elements"));
		}
		if (node.path("layout").isObject()) {
			desc.layout = readLayout(node.get("layout"), true);
		}
		desc.cardTemplates = readCardTemplates(node.path("cardTemplates"));
		if (node.path("restrictedCollectionMap").isObject()) {
			desc.restrictedCollectionMap = new HashMap<String, String>();
			Iterator<Map.Entry<String, JsonNode>> fields = node.get("restrictedCollectionMap").fields();
			while (fields.hasNext()) {
				Map.Entry<String, JsonNode> field = fields.next();
				// Non-text values are stored through asText, so numbers keep their digits and
				// objects or arrays become "".
				desc.restrictedCollectionMap.put(field.getKey(), field.getValue().asText());
			}
		}
		return desc;
	}

	private ElementsDescriptor readElements(JsonNode node) throws EntityDeliveryServiceParserException {
		ElementsDescriptor desc = new ElementsDescriptor();
		// An elements page has no entity fields of its own and is never a shell.
		desc.isShell = false;
		desc.links = readLinks(node.path("links"));
		if (desc.links.containsKey("self")) {
			desc.selfHref = desc.links.get("self").href;
		}
		// This is null when absent. A value present but not numeric reads as 0.
		desc.totalNumberOfItems = node.has("totalNumberOfItems") ? node.get("totalNumberOfItems").asInt() : null;
		desc.elements = new ArrayList<ContentDescriptor>();
		for (JsonNode element : node.path("elements")) {
			ContentDescriptor content = readContentElement(element);
			if (content != null) {
				desc.elements.add(content);
			}
		}
		return desc;
	}

	private LayoutDescriptor readLayout(JsonNode node, boolean nested) throws EntityDeliveryServiceParserException {
		LayoutDescriptor desc = new LayoutDescriptor();
		readEntity(desc, node, nested);
		desc.layoutType = text(node, "layoutType");
		desc.cellsPerLine = node.has("cellsPerLine") ? node.get("cellsPerLine").asInt() : null;
		desc.cellAspectRatio = node.has("cellAspectRatio") ? (float) node.get("cellAspectRatio").asDouble() : null;
		desc.lateralMargin = text(node, "lateralMargin");
		desc.topMargin = text(node, "topMargin");
		desc.gutter = text(node, "gutter");
		// A key that is present but JSON null still passes has() and yields colour 0.
		desc.backgroundColor = node.has("backgroundColor") ? color(node, "backgroundColor", 0) : null;
		desc.useBackgroundImage = bool(node, "useBackgroundImage");
		desc.cardTemplates = readCardTemplates(node.path("cardTemplates"));
		return desc;
	}

	/**
	 * A missing or non-array "cardTemplates" gives null, not an empty list.
	 */
	private List<CardTemplateDescriptor> readCardTemplates(JsonNode array) throws EntityDeliveryServiceParserException {
		if (!array.isArray()) {
			return null;
		}
		List<CardTemplateDescriptor> cardTemplates = new ArrayList<CardTemplateDescriptor>();
		for (JsonNode template : array) {
			// Templates read here are nested, so they are shells unless marked otherwise.
			cardTemplates.add(readCardTemplate(template, true));
		}
		return cardTemplates;
	}

	private CardTemplateDescriptor readCardTemplate(JsonNode node, boolean nested) throws EntityDeliveryServiceParserException {
		CardTemplateDescriptor desc = new CardTemplateDescriptor();
		readEntity(desc, node, nested);
		desc.width = node.has("width") ? node.get("width").asInt() : null;
		desc.height = node.has("height") ? node.get("height").asInt() : null;
		// Passing the current value as the default keeps the descriptor's preset colour when the
		// key is absent. The card-template readers below follow the same pattern.
		desc.backgroundColor = color(node, "backgroundColor", desc.backgroundColor);
		if (node.has("blueprint")) {
			desc.blueprint = CardTemplate.CardBlueprint.parse(node.get("blueprint").asText());
		}
		JsonNode borders = node.path("borders");
		for (CardTemplate.Layout side : CardTemplate.Layout.values()) {
			JsonNode border = borders.path(sideName(side));
			if (border.isObject()) {
				// desc.borders must already hold a Border for every side. The stroke or colour the
				// JSON omits keeps its preset.
				CardTemplateDescriptor.Border value = desc.borders.get(side);
				value.stroke = text(border, "stroke", value.stroke);
				value.color = color(border, "color", value.color);
			}
		}
		readSides(desc.margins, node.path("margins"));
		readSides(desc.padding, node.path("padding"));

		JsonNode image = node.path("image");
		if (image.isObject()) {
			desc.image = new CardTemplateDescriptor.TemplateImage();
			readSides(desc.image.margins, image.path("margins"));
			// A missing or non-numeric aspect ratio becomes 0.
			desc.image.aspectRatio = image.path("aspectRatio").asDouble(0d);
			desc.image.backgroundColor = color(image, "backgroundColor", desc.image.backgroundColor);
			desc.image.overlayColor = color(image, "overlayColor", desc.image.overlayColor);
			desc.image.source = text(image, "source");
		}

		JsonNode group = node.path("metadataGroup");
		if (group.isObject()) {
			// desc.metadataGroup must already exist; only its given fields are overwritten.
			readSides(desc.metadataGroup.margins, group.path("margins"));
			readSides(desc.metadataGroup.padding, group.path("padding"));
			if (group.has("align")) {
				desc.metadataGroup.align = CardTemplate.GroupAlignment.parse(group.get("align").asText());
			}
			desc.metadataGroup.backgroundColor = color(group, "backgroundColor", desc.metadataGroup.backgroundColor);
			// A field that is absent or not an object is null.
			desc.metadataGroup.field1 = readTextField(group.path("field1"));
			desc.metadataGroup.field2 = readTextField(group.path("field2"));
			desc.metadataGroup.field3 = readTextField(group.path("field3"));
		}
		return desc;
	}

	private CardTemplateDescriptor.TextField readTextField(JsonNode node) throws EntityDeliveryServiceParserException {
		if (!node.isObject()) {
			return null;
		}
		CardTemplateDescriptor.TextField field = new CardTemplateDescriptor.TextField();
		readSides(field.margins, node.path("margins"));
		readSides(field.padding, node.path("padding"));
		if (node.has("align")) {
			field.align = CardTemplate.TextAlignment.parse(node.get("align").asText());
		}
		field.fontFace = text(node, "fontFace");
		field.fontSize = text(node, "fontSize", field.fontSize);
		field.fontColor = color(node, "fontColor", field.fontColor);
		field.backgroundColor = color(node, "backgroundColor", field.backgroundColor);
		field.leading = text(node, "leading", field.leading);
		field.letterSpacing = text(node, "letterSpacing", field.letterSpacing);
		field.text = text(node, "text", field.text);
		return field;
	}

	/**
	 * Sets the sides given in {"left": size, "right": size, "top": size, "bottom": size}.
	 */
	private void readSides(Map<CardTemplate.Layout, String> sides, JsonNode node) {
		for (CardTemplate.Layout side : CardTemplate.Layout.values()) {
			if (node.has(sideName(side))) {
				sides.put(side, node.get(sideName(side)).asText());
			}
		}
	}

	private static String sideName(CardTemplate.Layout side) {
		// Locale.US keeps the JSON key fixed whatever the device locale. Under a Turkish locale a
		// constant named RIGHT would otherwise lower-case to "rıght".
		return side.name().toLowerCase(Locale.US);
	}

	/**
	 * Link name to link. A link's fields other than "href" and "downSamples" go to otherData,
	 * objects and arrays as maps and lists.
	 */
	private Map<String, LinkDescriptor> readLinks(JsonNode node) {
		Map<String, LinkDescriptor> links = new HashMap<String, LinkDescriptor>();
		// A missing "links" node iterates as empty, so the result is an empty map, never null.
		// Links whose values are not objects get a null href and no otherData.
		Iterator<Map.Entry<String, JsonNode>> fields = node.fields();
		while (fields.hasNext()) {
			Map.Entry<String, JsonNode> field = fields.next();
			JsonNode value = field.getValue();
			LinkDescriptor link = new LinkDescriptor();
			link.name = field.getKey();
			link.href = text(value, "href");
			link.otherData = new HashMap<String, Object>();
			Iterator<Map.Entry<String, JsonNode>> linkFields = value.fields();
			while (linkFields.hasNext()) {
				Map.Entry<String, JsonNode> linkField = linkFields.next();
				if ("href".equals(linkField.getKey())) {
					continue;
				}
				if ("downSamples".equals(linkField.getKey())) {
					link.downSamplesDescriptor = new DownSamplesLinkDescriptor();
					link.downSamplesDescriptor.downSamples = new HashMap<Integer, String>();
					Iterator<Map.Entry<String, JsonNode>> sizes = linkField.getValue().fields();
					while (sizes.hasNext()) {
						Map.Entry<String, JsonNode> size = sizes.next();
						// downSamples keys must be decimal pixel sizes. Any other key throws
						// NumberFormatException, which is not wrapped in
						// EntityDeliveryServiceParserException.
						link.downSamplesDescriptor.downSamples.put(Integer.valueOf(size.getKey()), size.getValue().asText());
					}
				} else {
					// Nested objects and arrays become Maps and Lists, so later reads such as
					// otherData.get("entityId") see plain Java values.
					link.otherData.put(linkField.getKey(), _mapper.convertValue(linkField.getValue(), Object.class));
				}
			}
			links.put(link.name, link);
		}
		return links;
	}

	private static String text(JsonNode node, String field) {
		return text(node, field, null);
	}

	private static String text(JsonNode node, String field, String defaultValue) {
		JsonNode value = node.get(field);
		// A JSON null counts as absent. Non-text values come back as their asText form.
		return (value == null || value.isNull()) ? defaultValue : value.asText();
	}

	private static Boolean bool(JsonNode node, String field) {
		JsonNode value = node.get(field);
		// This is null when absent or null, so callers can tell "not given" from false.
		return (value == null || value.isNull()) ? null : value.asBoolean();
	}

	private static List<String> strings(JsonNode node, String field) {
		JsonNode array = node.get(field);
		if (array == null || !array.isArray()) {
			return null;
		}
		List<String> values = new ArrayList<String>();
		for (JsonNode value : array) {
			values.add(value.asText());
		}
		return values;
	}

	private static int color(JsonNode node, String field, int defaultValue) throws EntityDeliveryServiceParserException {
		String value = text(node, field);
		if (value == null) {
			return defaultValue;
		}
		try {
			// Accepts "#RRGGBB", "#AARRGGBB" and the colour names Color knows. Anything else fails
			// the whole document.
			return Color.parseColor(value);
		} catch (IllegalArgumentException e) {
			throw new EntityDeliveryServiceParserException("Invalid colour in " + field + ": " + value);
		}
	}

	private static Date date(JsonNode node, String field) throws EntityDeliveryServiceParserException {
		String value = text(node, field);
		if (value == null) {
			return null;
		}
		// The fractional-seconds pattern is chosen by whether the text has a '.'.
		// "2024-05-01T10:00:00.250Z" uses the millisecond form. Only a literal trailing Z is
		// accepted, so numeric offsets throw.
		String pattern = value.indexOf('.') >= 0 ? "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'" : "yyyy-MM-dd'T'HH:mm:ss'Z'";
		// A new format per call, because SimpleDateFormat is not thread-safe and this parser is a
		// singleton.
		SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.US);
		// The trailing Z is matched as a literal, so the zone has to be set to UTC explicitly.
		format.setTimeZone(TimeZone.getTimeZone("UTC"));
		try {
			return format.parse(value);
		} catch (ParseException e) {
			throw new EntityDeliveryServiceParserException("Invalid date in " + field + ": " + value);
		}
	}
}
