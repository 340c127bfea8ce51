/*
 * Shares one Jackson ObjectMapper: each parse method reads the whole stream into a tree, then
 * fills a new response object field by field through the text and strings helpers. Every parse
 * method but parseOffers also copies the top-level authToken through readBase. Numbers, booleans
 * and nested nodes are read through path, so an absent field gives the default passed to asLong,
 * asInt or asBoolean instead of failing. createContentVisibilityPayload is the one method that
 * writes JSON instead of reading it.
 */
package nz.co.synenex.fomo.nelsonmarlb.entitlement;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Reads the entitlement service's JSON replies into the response classes and writes its JSON
 * request bodies. Missing fields keep the response classes' defaults; malformed JSON throws
 * IOException.
 */
@Singleton
public class EntitlementParser
{
	/**
	 * One mapper for every call of this singleton; it keeps no per-call state here.
	 */
	private final ObjectMapper _mapper = new ObjectMapper();

	@Inject
	public EntitlementParser()
	{
	}

	// =============================================================================================================
	// PUBLIC METHODS
	// =============================================================================================================

	/**
	 * Any reply that only carries the optional "authToken".
	 */
	public EntitlementResponse parseResponse(InputStream in) throws IOException
	{
		// Only the token is read; everything else keeps the response class's defaults.
		EntitlementResponse result = new EntitlementResponse();
		readBase(readTree(in), result);
		return result;
	}

	public ProjectInfoResponse parseProjectInfo(InputStream in) throws IOException
	{
		JsonNode root = readTree(in);
		ProjectInfoResponse result = new ProjectInfoResponse();
		readBase(root, result);
		// text turns non-text values into text, so a numeric accessTicket of 42 reads as "42".
		result.accessTicket = text(root, "accessTicket");
		result.signature = text(root, "signature");
		result.signingKeyId = text(root, "signingKeyId");
		// Absent gives 0; Jackson's asLong also parses numeric text such as "1500".
		result.timeStamp = root.path("timeStamp").asLong(0);
		result.duration = root.path("duration").asLong(0);
		result.secureContentLevel = text(root, "secureContentLevel");
		result.recommendedIntegrator = text(root, "recommendedIntegrator");

		// "integrators" is an object keyed by integrator id.
		Iterator<Map.Entry<String, JsonNode>> integrators = root.path("integrators").fields();
		// fields() is empty for an absent or non-object node, so the map stays empty; each key
		// becomes the integrator's id.
		while (integrators.hasNext())
		{
			Map.Entry<String, JsonNode> entry = integrators.next();
			Integrator integrator = new Integrator();
			integrator.id = entry.getKey();
			integrator.serviceUrl = text(entry.getValue(), "serviceUrl");
			integrator.webAuthenticationUrl = text(entry.getValue(), "webAuthenticationUrl");
			result.integrators.put(integrator.id, integrator);
		}

		// A "metering": null entry still passes has and yields a preview object with all defaults,
		// not null.
		if (root.has("metering"))
			result.metering = readArticlePreview(root.path("metering"));
		return result;
	}

	public ArticlePreviewResponse parseArticlePreview(InputStream in) throws IOException
	{
		JsonNode root = readTree(in);
		// The object is built from the top level first, then the token is added to it.
		ArticlePreviewResponse result = readArticlePreview(root);
		readBase(root, result);
		return result;
	}

	public EntitlementDetailsResponse parseEntitlementDetails(InputStream in) throws IOException
	{
		JsonNode root = readTree(in);
		EntitlementDetailsResponse result = new EntitlementDetailsResponse();
		readBase(root, result);
		// path of an absent field is a missing node, which iterates as empty, so no entitlements
		// result.
		for (JsonNode node : root.path("entitlements"))
		{
			EntitlementDescriptor descriptor = new EntitlementDescriptor();
			descriptor.productId = text(node, "productId");
			// Non-text items in "sources" are dropped.
			descriptor.sources = strings(node.path("sources"));
			descriptor.subscriberId = text(node, "subscriberId");
			descriptor.subscriberType = text(node, "subscriberType");
			descriptor.timeStamp = node.path("timeStamp").asLong(0);
			descriptor.duration = node.path("duration").asLong(0);
			descriptor.accessTicket = text(node, "accessTicket");
			descriptor.signature = text(node, "signature");
			descriptor.signingKeyId = text(node, "signingKeyId");
			// An entry without a product id can't be matched to anything, so it is dropped.
			if (descriptor.productId != null)
				result.entitlements.add(descriptor);
		}
		return result;
	}

	public List<Offer> parseOffers(InputStream in) throws IOException
	{
		List<Offer> result = new ArrayList<>();
		// An empty body or an absent "offers" gives an empty list.
		for (JsonNode node : readTree(in).path("offers"))
		{
			Offer offer = new Offer();
			offer.id = text(node, "productId");
			offer.label = text(node, "label");
			offer.description = text(node, "description");
			offer.price = text(node, "price");
			offer.type = text(node, "type");
			offer.isFree = node.path("isFree").asBoolean(false);
			// As with entitlements, an offer without a productId is dropped.
			if (offer.id != null)
				result.add(offer);
		}
		return result;
	}

	public ContentVisibilityResponse parseContentVisibility(InputStream in) throws IOException
	{
		JsonNode root = readTree(in);
		ContentVisibilityResponse result = new ContentVisibilityResponse();
		readBase(root, result);
		result.timestamp = root.path("timestamp").asLong(0);
		// Defaults to -1 here, unlike the 0 used elsewhere, so an absent duration can be told
		// apart from an explicit 0.
		result.duration = root.path("duration").asLong(-1);
		result.hash = text(root, "hash");
		// Without an object under "visibility" the map keeps the response class's default.
		if (root.path("visibility").isObject())
		{
			result.contentVisibilityMap = new HashMap<>();
			Iterator<Map.Entry<String, JsonNode>> entries = root.path("visibility").fields();
			while (entries.hasNext())
			{
				Map.Entry<String, JsonNode> entry = entries.next();
				// Jackson's asBoolean keeps false for false and falls back to true for values it
				// can't read as boolean: {"a":false,"b":{}} gives a false, b true.
				result.contentVisibilityMap.put(entry.getKey(), entry.getValue().asBoolean(true));
			}
		}
		return result;
	}

	/**
	 * subscriptionState is kept as the JSON text of its object, or null when absent or null.
	 */
	public SubscriptionsResponse parseSubscriptions(InputStream in) throws IOException
	{
		JsonNode root = readTree(in);
		SubscriptionsResponse result = new SubscriptionsResponse();
		readBase(root, result);
		// get is null when the field is absent; a JSON null is checked separately; otherwise the
		// compact JSON text is kept, e.g. {"active":true}.
		JsonNode state = root.get("subscriptionState");
		if (state != null && !state.isNull())
			result.subscriptionState = state.toString();
		return result;
	}

	/**
	 * The restricted content map as a JSON object, e.g. {"urn:...:collection:a":"..."}.
	 */
	public String createContentVisibilityPayload(Map<String, String> restrictedContentMap)
	{
		// Each entry becomes a string member; Jackson writes a null value as JSON null.
		ObjectNode payload = _mapper.createObjectNode();
		for (Map.Entry<String, String> entry : restrictedContentMap.entrySet())
			payload.put(entry.getKey(), entry.getValue());
		return payload.toString();
	}

	// =============================================================================================================
	// PRIVATE METHODS
	// =============================================================================================================

	private JsonNode readTree(InputStream in) throws IOException
	{
		// An empty body reads as a missing node, so every field keeps its default.
		JsonNode root = _mapper.readTree(in);
		// An empty stream can come back as null from readTree; it is turned into a missing node.
		return root == null ? _mapper.missingNode() : root;
	}

	private void readBase(JsonNode root, EntitlementResponse response)
	{
		// Null when absent or JSON null.
		response.authToken = text(root, "authToken");
	}

	private ArticlePreviewResponse readArticlePreview(JsonNode node)
	{
		ArticlePreviewResponse result = new ArticlePreviewResponse();
		// Absent fields read as disabled, zero threshold, zero start and zero remaining previews.
		result.enabled = node.path("enabled").asBoolean(false);
		result.period = text(node, "period");
		result.threshold = node.path("threshold").asInt(0);
		result.nextPeriodStart = node.path("nextPeriodStart").asLong(0);
		result.remainingPreviews = node.path("remainingPreviews").asInt(0);
		// Appended to the list the response class already holds; non-text items are skipped.
		result.consumedPreviews.addAll(strings(node.path("consumedPreviews")));
		return result;
	}

	private static String text(JsonNode node, String field)
	{
		// get rather than path, so an absent field is null here rather than a missing node.
		JsonNode value = node.get(field);
		// Jackson's asText gives an empty string for an object or array value.
		return (value == null || value.isNull()) ? null : value.asText();
	}

	private static List<String> strings(JsonNode array)
	{
		List<String> result = new ArrayList<>();
		// A missing node yields nothing; for ["a", 1, null] only "a" is kept.
		for (JsonNode item : array)
		{
			if (item.isTextual())
				result.add(item.asText());
		}
		return result;
	}
}
