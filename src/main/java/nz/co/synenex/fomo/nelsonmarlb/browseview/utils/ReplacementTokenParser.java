/*
 * Expands {{name}} placeholders in template text by scanning the text with one regex and asking
 * getTokenValue for each match's content value. Date tokens go through formatDate, which uses the
 * context's date format.
 */
package nz.co.synenex.fomo.nelsonmarlb.browseview.utils;

import android.content.Context;
import android.text.format.DateFormat;

import java.util.Date;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import nz.co.synenex.fomo.nelsonmarlb.model.ContentElement;

/**
 * Fills the {{token}} placeholders of a card template's text with the content's metadata:
 * title, shortTitle, abstract, shortAbstract, author, department, category, importance,
 * advertiser, name, version, published, modified and availabilityDate (dates in the device's
 * date format). Unknown tokens and missing values become empty text.
 */
public class ReplacementTokenParser {
	/**
	 * Spaces are allowed inside the braces, and the name is one run of word characters, so "{{
	 * title }}" matches but "{{short-title}}" does not.
	 */
	private static final Pattern TOKEN_PATTERN = Pattern.compile("\\{\\{\\s*(\\w+)\\s*\\}\\}");

	public static String parseTokenString(String text, ContentElement<?> content, Context context) {
		// Null text gives an empty string, so callers can always set the result.
		if (text == null) {
			return "";
		}
		Matcher matcher = TOKEN_PATTERN.matcher(text);
		StringBuffer result = new StringBuffer();
		while (matcher.find()) {
			String value = getTokenValue(matcher.group(1), content, context);
			// quoteReplacement keeps any $ or \ in the metadata literal, where appendReplacement
			// would read them as group references.
			matcher.appendReplacement(result, Matcher.quoteReplacement(value == null ? "" : value));
		}
		// Copies the text after the last token, or the whole text when no token matched.
		matcher.appendTail(result);
		return result.toString();
	}

	/**
	 * Names match exactly and case-sensitively; an unknown name returns null, which the caller
	 * turns into empty text.
	 */
	private static String getTokenValue(String token, ContentElement<?> content, Context context) {
		if ("title".equals(token)) {
			return content.getTitle();
		} else if ("shortTitle".equals(token)) {
			return content.getShortTitle();
		} else if ("abstract".equals(token)) {
			return content.getAbstract();
		} else if ("shortAbstract".equals(token)) {
			return content.getShortAbstract();
		} else if ("author".equals(token)) {
			return content.getAuthor();
		} else if ("department".equals(token)) {
			return content.getDepartment();
		} else if ("category".equals(token)) {
			return content.getCategory();
		} else if ("importance".equals(token)) {
			return content.getImportance();
		} else if ("advertiser".equals(token)) {
			return content.getAdvertiser();
		} else if ("name".equals(token)) {
			return content.getName();
		} else if ("version".equals(token)) {
			return content.getVersion();
		} else if ("published".equals(token)) {
			return formatDate(content.getPublished(), context);
		} else if ("modified".equals(token)) {
			return formatDate(content.getModified(), context);
		} else if ("availabilityDate".equals(token)) {
			return formatDate(content.getAvailabilityDate(), context);
		}
		return null;
	}

	private static String formatDate(Date date, Context context) {
		// A null date stays null, so the token becomes empty.
		return date == null ? null : DateFormat.getDateFormat(context).format(date);
	}
}
