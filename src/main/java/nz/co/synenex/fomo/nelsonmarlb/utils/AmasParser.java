/*
 * Parses a JSON permission response into a list of master accounts, each holding its permission
 * strings and its publications, with a streaming Jackson parser. The public method creates and
 * closes the parser, and the private helpers all read from that one parser in turn. Each helper
 * consumes the array or object it starts on and stops on its closing token, so the calling loop
 * resumes right after it. Masters and publications that lack an id or a title are dropped.
 */
package nz.co.synenex.fomo.nelsonmarlb.utils;

import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import javax.inject.Inject;
import javax.inject.Singleton;

import nz.co.synenex.fomo.nelsonmarlb.debug.log.DpsLog;
import nz.co.synenex.fomo.nelsonmarlb.debug.log.DpsLogCategory;
import nz.co.synenex.fomo.nelsonmarlb.model.factory.EntityFactory;
import nz.co.synenex.fomo.nelsonmarlb.model.preflight.MasterAccount;
import nz.co.synenex.fomo.nelsonmarlb.model.preflight.PreflightPublication;

@Singleton
public class AmasParser {

	@Inject
	JsonFactory _jsonFactory;

	@Inject
	EntityFactory _entityFactory;

	@Inject
	public AmasParser() {}

	/**
	 * Jackson parse errors are logged and rethrown as IOException carrying their message; other
	 * IOExceptions pass through unchanged.
	 */
	public ArrayList<MasterAccount> parsePermissionResponse(InputStream response) throws IOException
	{
		JsonParser jp = null;
		ArrayList<MasterAccount> result = null;

		try {
			jp = _jsonFactory.createParser(response);
			// Moves onto the START_OBJECT of the root, so the helper's first nextToken lands on
			// the first field name.
			jp.nextToken(); // open first object
			result = _parsePermissionResponse(jp);
			jp.close();
		} catch (JsonParseException e) {
			DpsLog.d(DpsLogCategory.PARSING, e);
			throw new IOException("Json parsing error : " + e.getMessage());
		} finally {
			if (jp != null) {
				try {
					jp.close();
				} catch (IOException e) { /* already closed */ }
			}
		}

		return result;
	}

	private ArrayList<MasterAccount> _parsePermissionResponse(JsonParser jp) throws IOException
	{
		ArrayList<MasterAccount> result = new ArrayList<MasterAccount>();

		// Only the root's first field is checked. {"masters":[...]} is parsed, while
		// {"other":1,"masters":[...]} returns an empty list and the rest is ignored.
		jp.nextToken();
		if ("masters".equals(jp.getText())) {
			// Moves onto the array's START_ARRAY, so each outer nextToken lands on one master's
			// START_OBJECT or on the closing END_ARRAY.
			jp.nextToken(); // open master array

			while (jp.nextToken() != JsonToken.END_ARRAY) {
				String id = null;
				String title = null;
				ArrayList<PreflightPublication> publications = null;
				ArrayList<String> permissions = null;

				while (jp.nextToken() != JsonToken.END_OBJECT) {
					JsonToken currentToken = jp.getCurrentToken();

					if (currentToken == JsonToken.FIELD_NAME) {
						String fieldName = jp.getCurrentName();
						// Advances onto the value, so getText reads scalars and the helpers start
						// on the value's opening token. For unknown fields, skipChildren skips a
						// nested structure and does nothing on a scalar.
						jp.nextToken();

						if ("id".equals(fieldName)) {
							id = jp.getText();
						} else if ("title".equals(fieldName)) {
							title = jp.getText();
						} else if ("permissions".equals(fieldName)) {
							permissions = _parsePermissions(jp);
						} else if ("publications".equals(fieldName)) {
							publications = _parsePublications(jp);
						} else {
							jp.skipChildren();
						}
					} else if (currentToken == JsonToken.START_ARRAY) {
						jp.skipChildren();
					} else if (currentToken == JsonToken.START_OBJECT) {
						jp.skipChildren();
					}
				}

				// Permissions and publications stay null when their fields are absent, and that
				// null goes to the entity factory.
				if (id != null && title != null) {
					result.add(_entityFactory.createMasterAccount(id, title, permissions, publications));
				}
			}
		}

		return result;
	}

	private ArrayList<PreflightPublication> _parsePublications(JsonParser jp) throws IOException
	{
		ArrayList<PreflightPublication> result = new ArrayList<PreflightPublication>();

		while (jp.nextToken() != JsonToken.END_ARRAY) {
			String id = null;
			String title = null;
			String sortTitle = null;
			ArrayList<String> permissions = null;
			Map<String, String> links = null;

			while (jp.nextToken() != JsonToken.END_OBJECT) {
				JsonToken currentToken = jp.getCurrentToken();

				if (currentToken == JsonToken.FIELD_NAME) {
					String fieldName = jp.getCurrentName();
					jp.nextToken();

					if ("id".equals(fieldName)) {
						id = jp.getText();
					} else if ("title".equals(fieldName)) {
						title = jp.getText();
					} else if ("name".equals(fieldName)) {
						// The "name" field is stored as the sort title.
						sortTitle = jp.getText();
					} else if ("permissions".equals(fieldName)) {
						permissions = _parsePermissions(jp);
					} else if ("_links".equals(fieldName)) {
						links = _parseLinks(jp);
					} else {
						jp.skipChildren();
					}
				} else if (currentToken == JsonToken.START_ARRAY) {
					jp.skipChildren();
				} else if (currentToken == JsonToken.START_OBJECT) {
					jp.skipChildren();
				}
			}

			if (id != null && title != null) {
				// The producer is the href of the "producer" link. It is null when there is no
				// _links object or it has no producer entry.
				String producer = links != null ? links.get("producer") : null;
				result.add(_entityFactory.createPreflightPublication(id, title, sortTitle, producer, permissions));
			}
		}

		return result;
	}

	private Map<String, String> _parseLinks(JsonParser jp) throws IOException
	{
		Map<String, String> result = new HashMap<String, String>();

		// while !end_object
		while (jp.nextToken() != JsonToken.END_OBJECT) {
			String linkType = jp.getCurrentName();
			String href = null;

			jp.nextToken();
			// while object
			while (jp.nextToken() != JsonToken.END_OBJECT) {
				String fieldName = jp.getCurrentName();
				jp.nextToken();

				if ("href".equals(fieldName)) {
					href = jp.getText();
				} else {
					jp.skipChildren();
				}
			}

			// Links without an href are left out, and a repeated link type overwrites the earlier
			// one in the map.
			if (href != null) {
				result.put(linkType, href);
			}
		}

		return result;
	}

	private ArrayList<String> _parsePermissions(JsonParser jp) throws IOException
	{
		ArrayList<String> result = new ArrayList<String>();

		// Only string elements are kept; numbers, booleans and nulls in the array are passed over.
		while (jp.nextToken() != JsonToken.END_ARRAY) {
			JsonToken currentToken = jp.getCurrentToken();

			if (currentToken == JsonToken.VALUE_STRING) {
				result.add(jp.getValueAsString());
			}
		}

		return result;
	}

}
