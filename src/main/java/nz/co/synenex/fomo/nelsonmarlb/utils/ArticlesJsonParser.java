/*
 * Turns a JSON array of article objects into ArticleDescriptor records with a streaming Jackson
 * parser from the injected JsonFactory. parse walks the top-level array and hands each element to
 * parseArticle. parseArticle reads the top-level fields and the nested metadata object and skips
 * anything else; _parseStringArray reads the keywords array. The injector must set _jsonFactory
 * before parse is called.
 */
package nz.co.synenex.fomo.nelsonmarlb.utils;

import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Date;

import javax.inject.Inject;
import javax.inject.Singleton;

import nz.co.synenex.fomo.nelsonmarlb.debug.log.DpsLog;
import nz.co.synenex.fomo.nelsonmarlb.debug.log.DpsLogCategory;
import nz.co.synenex.fomo.nelsonmarlb.model.vo.ArticleDescriptor;

@Singleton
public class ArticlesJsonParser {
	@Inject 
	JsonFactory  _jsonFactory;

	@Inject
	public ArticlesJsonParser() {
	}

	public ArrayList<ArticleDescriptor> parse(InputStream in) throws IOException {

		ArrayList<ArticleDescriptor> articleDescriptors = new ArrayList<ArticleDescriptor>();
		
		JsonParser jp = _jsonFactory.createParser(in);
		
		// Input whose first token is not '[' yields null rather than an empty list, so callers
		// must handle both; an empty array '[]' gives an empty list.
		if (JsonToken.START_ARRAY != jp.nextToken()) {
			articleDescriptors = null;
		}
		else {
			// Each nextToken here lands on an element's START_OBJECT. parseArticle consumes up to
			// its matching END_OBJECT, so the next call reaches the following element or the
			// closing ']'.
			while(jp.nextToken() != JsonToken.END_ARRAY) {
				ArticleDescriptor articleDescriptor = parseArticle(jp);
				
				articleDescriptors.add(articleDescriptor);
			}
		}
		
		return articleDescriptors;
	}
	
	private ArticleDescriptor parseArticle(JsonParser jp) {
		ArticleDescriptor articleDescriptor = new ArticleDescriptor();
		
		// Only IOException is caught, so on a read error the partly filled descriptor is still
		// returned and added. A date string that new Date cannot parse throws
		// IllegalArgumentException out of parse.
		try {
			while (JsonToken.END_OBJECT != jp.nextToken()) {
				// The current token is a FIELD_NAME; the following nextToken moves onto its value,
				// which the branches below read or skip.
				String fieldName = jp.getCurrentName();
				jp.nextToken();
				
				if ("id".equals(fieldName)) {
					articleDescriptor.entityId = jp.getText();
				}
				else if ("type".equals(fieldName)) {
					// ignored
				}
				else if ("rootPath".equals(fieldName)) {
					articleDescriptor.root = new File(jp.getText());
				}
				else if ("metadata".equals(fieldName)) {
					// open sub object...
					while(jp.nextToken() != JsonToken.END_OBJECT) {
						fieldName = jp.getCurrentName();
						jp.nextToken();
						
						String value = jp.getText();
						
						// Jackson gives a JSON null the text "null", so a real null and the string
						// "null" in any letter case both leave the field unset.
						if (value == null || "null".equalsIgnoreCase(value)) {
							continue;
						}
						else if ("entityName".equals(fieldName)) {
							articleDescriptor.name = value;
						}
						else if ("title".equals(fieldName)) {
							articleDescriptor.title = value;
						}
						else if ("socialShareUrl".equals(fieldName)) {
							articleDescriptor.socialShareUrl = value;
						}
						else if ("modified".equals(fieldName)) {
							articleDescriptor.modified = new Date(value);
						}
						else if ("accessState".equals(fieldName)) {
							articleDescriptor.accessState = value;
						}
						else if ("abstract".equals(fieldName)) {
							articleDescriptor.longAbstract = value;
						}
						else if ("hideFromBrowsePage".equals(fieldName)) {
							// Boolean.valueOf is true only for "true", ignoring case; "yes" or "1"
							// give false.
							articleDescriptor.hideFromBrowsePage = Boolean.valueOf(value);
						}
						else if ("availabilityDate".equals(fieldName)) {
							articleDescriptor.availabilityDate = new Date(value);
						}
						else if ("isAd".equals(fieldName)) {
							articleDescriptor.isAd = Boolean.valueOf(value);
						}
						else if ("adType".equals(fieldName)) {
							articleDescriptor.adType = value;
						}
						else if ("shortTitle".equals(fieldName)) {
							articleDescriptor.shortTitle = value;
						}
						else if ("adCategory".equals(fieldName)) {
							articleDescriptor.adCategory = value;
						}
						else if ("category".equals(fieldName)) {
							articleDescriptor.category = value;
						}
						else if ("version".equals(fieldName)) {
							articleDescriptor.version = value;
						}
						else if ("shortAbstract".equals(fieldName)) {
							articleDescriptor.shortAbstract = value;
						}
						else if ("authorUrl".equals(fieldName)) {
							articleDescriptor.authorUrl = value;
						}
						else if ("department".equals(fieldName)) {
							articleDescriptor.department = value;
						}
						else if ("advertiser".equals(fieldName)) {
							articleDescriptor.advertiser = value;
						}
						else if ("articleText".equals(fieldName)) {
							articleDescriptor.articleText = value;
						}
						else if ("importance".equals(fieldName)) {
							articleDescriptor.importance = value;
						}
						else if ("published".equals(fieldName)) {
							articleDescriptor.published = new Date(value);
						}
						else if ("author".equals(fieldName)) {
							articleDescriptor.author = value;
						}
						else if ("created".equals(fieldName)) {
							articleDescriptor.created = new Date(value);
						}
						else if ("keywords".equals(fieldName)) {
							// Here the current token is the array's START_ARRAY, whose text is
							// non-null, so this branch is reached; _parseStringArray then reads up
							// to the matching ']'.
							articleDescriptor.keywords = _parseStringArray(jp);
						}
						else {
							DpsLog.w(DpsLogCategory.PARSING, "Unrecognized field '%s'!", fieldName);
							// skipChildren passes over a nested object or array value and does
							// nothing for a scalar, which keeps the loop aligned on the next field
							// name.
							jp.skipChildren();
						}
					}
				}
				else {
					jp.skipChildren();
				}
			}
		} catch (IOException e) {
			DpsLog.e(DpsLogCategory.PARSING, e, "ArticleJsonParser.parseArticle failed");
		}
		
		return articleDescriptor;
	}
	
	/**
	 * Expects the parser on START_ARRAY and collects each element's text, e.g. ["news","sport"]
	 * gives a two-element list; an empty array gives an empty list.
	 */
	private static ArrayList<String> _parseStringArray(JsonParser jp) throws IOException {
		ArrayList<String> stringList = new ArrayList<String>();
		while(jp.nextToken() != JsonToken.END_ARRAY) {
			stringList.add(jp.getText());
		}
		return stringList;
	}
}
