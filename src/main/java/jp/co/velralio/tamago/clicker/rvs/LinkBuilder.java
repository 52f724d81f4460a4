/*
 * Parses an RVS link string, whose parts are separated by "|", into a map of attributes: icon,
 * link_url, url, link_type and fields that depend on the type. The constructor picks one static
 * parse method by RvsCategory and keeps its map. For a link without a separator, it keeps the raw
 * url, the category and an icon looked up by ordinal instead. Most parse methods first read the
 * link as icon|subject|…. If the leading part is not one of knownIcons, they parse the whole
 * string again as subject|… under a default icon, then set link_type. The getters read the map
 * when it exists and fall back to the plain fields otherwise.
 */
package jp.co.velralio.tamago.clicker.rvs;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import jp.co.velralio.tamago.clicker.util.AppUtils;
import jp.co.velralio.tamago.clicker.model.LinkType;

public final class LinkBuilder {

	// Icon names known in RVS links, indexed by RvsCategory ordinal for the
	// first entries.
	public static String knownIcons[] = { "web", "youtube", "multimedia",
			"phone", "maps", "twitter", "email", "safari", "IC_DEFAULT_PLACE", "shopping", "pdf", "sms", "twitter", "facebook", "apple",  "google", "safari", "video", "music" };

	// Icons of web links that get a link type of their own.
	private static String typedIcons[] = { "web", "shopping", "pdf", "twitter", "facebook" };

	// Icons of external links that get a link type derived from the icon.
	private static String externalIcons[] = { "safari", "apple",  "google", "safari", "IC_DEFAULT_PLACE", "video", "music" };

	/**
	 * Category, raw url and icon are only set for a link without a separator; the getters use them
	 * only while attributes is null.
	 */
	private RvsCategory type;
	private String url;
	private String icon;
	/**
	 * Filled by a parse method when the link contains a separator; when it is non-null, every
	 * getter reads from it instead of the fields above.
	 */
	private Map<String,String> attributes;

	public LinkBuilder() {

	}

	// Parses the given RVS link into an object that represents that link.
	public LinkBuilder(String linkurl, RvsCategory linktype) throws Exception {
		// A null link or one without a separator skips parsing; the icon comes from knownIcons by
		// the category's ordinal.
		if(linkurl == null || !linkurl.contains("|")){
			if (linktype == null) {
				throw new Exception("invalid link type");
			}
			this.type = linktype;
			this.url = linkurl;
			this.icon = knownIcons[linktype.ordinal()];
		}else{
			if (linkurl == null) {
				throw new Exception("invalid link url");
			}
			if (linktype == null) {
				throw new Exception("invalid link type");
			}
			Map<String, String> attrs;
			// Each listed category has its own parser; any other category is handled as an
			// external link.
			switch (linktype) {
			case RVS_TWEET:
				attrs = parseTweetLink(linkurl);
				break;
			case RVS_MAP:
				attrs = parseMapLink(linkurl);
				break;
			case RVS_INFO:
				attrs = parseWebLink(linkurl);
				break;
			case RVS_VIDEO:
				attrs = parseYoutubeLink(linkurl);
				break;
			case RVS_AUDIO:
				attrs = parseMultimediaLink(linkurl);
				break;
			case RVS_PHONE:
				attrs = parsePhoneLink(linkurl);
				break;
			case RVS_EMAIL:
				attrs = parseEmailLink(linkurl);
				break;
			default:
				attrs = parseExternalLink(linkurl);
			}
			this.attributes = attrs;
		}
	}

	// Helper method that forms a link object that has no
	// explicit categorization (unspecified links)
	private static Map<String, String> plainLink(String linkurl, String iconname) {
		Map<String, String> attrs = new HashMap<String, String>();
		// A null or blank link becomes a single space, so link_url and url are never empty;
		// otherwise the link is trimmed, e.g. "  tel:123 " gives "tel:123".
		linkurl = linkurl == null ? " " : linkurl.trim();
		linkurl = linkurl.isEmpty() ? " " : linkurl;
		attrs.put("link_url", linkurl);
		attrs.put("url", linkurl);
		attrs.put("icon", iconname);
		return attrs;
	}

	// Helper method that forms a link object with the given icon and the
	// part before the first separator as link url
	private static Map<String, String> buildIconLink(String linkurl,
			String iconname) {
		Map<String, String> attrs = new HashMap<String, String>();
		if (containsSeparator(linkurl)) {
			attrs.put("icon", iconname);
			String subject = AppUtils.substringBefore(linkurl, "|");
			subject = subject.trim().isEmpty() ? " " : subject;
			attrs.put("link_url", subject);
			attrs.put("url", linkurl.trim());
		} else {
			attrs = plainLink(linkurl, iconname);
		}
		return attrs;
	}

	// Helper method that reads the icon and the link url from the first two
	// separated parts of the link
	private static Map<String, String> buildPairLink(String linkurl,
			String defaulticon) {
		Map<String, String> attrs = new HashMap<String, String>();
		if (containsSeparator(linkurl)) {
			attrs.put("icon", AppUtils.substringBefore(linkurl, "|"));
			String next = AppUtils.substringAfter(linkurl, "|");
			String subject = AppUtils.substringBefore(next, "|");
			subject = subject.trim().isEmpty() ? " " : subject;
			attrs.put("link_url", subject);
			attrs.put("url", linkurl.trim());
		} else {
			attrs = plainLink(linkurl, defaulticon);
		}
		return attrs;
	}

	public final LinkType getLinkType() {
		LinkType linktype = null;
		if (attributes == null) {
			if (type != null) {
				// Relies on LinkType listing its constants in the same order as RvsCategory, since
				// the category ordinal indexes LinkType.values().
				linktype = LinkType.values()[type.ordinal()];
			}
		} else {
			// Every parse method stores a LinkType name here, so valueOf turns it back into the
			// constant.
			linktype = LinkType.valueOf(attributes.get("link_type"));
		}
		return linktype;
	}

	private static String mapIconToType(String iconname) {
		// Any icon not matched below, such as "safari", "video" or "IC_DEFAULT_PLACE", maps to
		// EXTERNAL; the type's name is returned, not the constant.
		LinkType linktype = LinkType.EXTERNAL;
		if (iconname.equals("web")) {
			linktype = LinkType.INFO;
		} else if (iconname.equals("youtube")) {
			linktype = LinkType.YOUTUBE;
		} else if (iconname.equals("multimedia")) {
			linktype = LinkType.MULTIMEDIA;
		} else if (iconname.equals("phone")) {
			linktype = LinkType.PHONE;
		} else if (iconname.equals("maps")) {
			linktype = LinkType.MAP;
		} else if (iconname.equals("twitter")) {
			linktype = LinkType.TWEET;
		} else if (iconname.equals("email")) {
			linktype = LinkType.EMAIL;
		} else if (iconname.equals("shopping")) {
			linktype = LinkType.SHOPPING;
		} else if (iconname.equals("pdf")) {
			linktype = LinkType.PDF;
		} else if (iconname.equals("facebook")) {
			linktype = LinkType.FACEBOOK;
		} else if (iconname.equals("sms")) {
			linktype = LinkType.SMS;
		}  else if (iconname.equals("apple")) {
			linktype = LinkType.APPSTORE;
		}  else if (iconname.equals("google")) {
			linktype = LinkType.PLAYSTORE;
		}
		return linktype.toString();
	}

	// GETTERS //
	public final String getLinkUrl() {
		String linkurl = this.url;
		// Prefers the subject part stored as link_url, and uses the full url only when that key is
		// missing.
		if (attributes != null) {
			linkurl = attributes.containsKey("link_url") ? attributes
					.get("link_url") : attributes.get("url");
		}
		return linkurl;
	}

	public final String getIcon() {
		return attributes == null ? icon : attributes.get("icon");
	}

	// RVS UTILITIES //
	public static boolean containsSeparator(String linkurl) {
		return linkurl != null && linkurl.contains("|");
	}

	// This method takes the given in a link string and
	// dissects it to create the API RVS link representation
	public static Map<String, String> parseWebLink(String linkurl) {
		Map<String, String> attrs = buildPairLink(linkurl, "web");
		String iconname = attrs.get("icon");
		if (iconname != null) {
			if (!Arrays.asList(knownIcons).contains(iconname)) {
				attrs = buildIconLink(linkurl, "web");
			}
		}
		iconname = attrs.get("icon");
		// Only icons in typedIcons keep a type of their own, e.g. "shopping" gives SHOPPING; any
		// other known icon such as "maps" still gives INFO.
		if (iconname != null && Arrays.asList(typedIcons).contains(iconname)) {
			String linktype = iconname;
			// Handled apart because mapIconToType would turn "twitter" into TWEET, while web links
			// use TWITTER.
			if (iconname.equals("twitter")) {
				linktype = LinkType.TWITTER.toString();
			} else {
				linktype = mapIconToType(iconname);
			}
			attrs.put("link_type", linktype);
		} else {
			attrs.put("link_type", LinkType.INFO.toString());
		}
		return attrs;
	}

	// This method takes the given in a link string and
	// dissects it to create the RVS link representation
	public static Map<String, String> parseYoutubeLink(String linkurl) {
		Map<String, String> attrs = buildPairLink(linkurl, "youtube");
		String iconname = attrs.get("icon");
		if (iconname != null) {
			if (!Arrays.asList(knownIcons).contains(iconname)) {
				attrs = buildIconLink(linkurl, "youtube");
			}
		}
		iconname = attrs.get("icon");
		// Both branches give YOUTUBE, so a different known leading icon such as "pdf" keeps that
		// icon but still gets link type YOUTUBE.
		if (iconname != null && iconname.equals("youtube")) {
			attrs.put("link_type", mapIconToType(iconname));
		} else {
			attrs.put("link_type", LinkType.YOUTUBE.toString());
		}
		return attrs;
	}

	// This method takes the given in a link string and
	// dissects it to create the RVS link representation
	public static Map<String, String> parseMultimediaLink(String linkurl) {

		Map<String, String> attrs = buildPairLink(linkurl, "multimedia");
		String iconname = attrs.get("icon");
		if (iconname != null) {
			if (!Arrays.asList(knownIcons).contains(iconname)) {
				attrs = buildIconLink(linkurl, "multimedia");
			}
		}
		iconname = attrs.get("icon");
		// Both branches give MULTIMEDIA, whatever known icon was read.
		if (iconname != null && iconname.equals("multimedia")) {
			attrs.put("link_type", mapIconToType(iconname));
		} else {
			attrs.put("link_type", LinkType.MULTIMEDIA.toString());
		}
		return attrs;
	}

	// This method takes the given string and
	// dissects it to create the RVS link representation
	public static Map<String, String> parsePhoneLink(String linkurl) {

		Map<String, String> attrs = new HashMap<String, String>();
		// For "phone|0312345678|Hello^there" the icon is "phone", the number is "0312345678", the
		// text is "Hello^there" with carets replaced, and link_url is everything after the first
		// separator.
		if (containsSeparator(linkurl)) {
			attrs.put("icon", AppUtils.substringBefore(linkurl, "|"));
			String next = AppUtils.substringAfter(linkurl, "|");
			attrs.put("number", AppUtils.substringBefore(next, "|"));
			// Text is only stored when a second separator follows the number, so
			// "phone|0312345678" stays a PHONE link.
			if (containsSeparator(next)) {
				String text = AppUtils.substringAfter(next, "|");
				text = AppUtils.replaceCaretWithNewline(text);
				attrs.put("text", text);
			}
			attrs.put("link_url", next.trim().isEmpty() ? " " : next.trim());
			attrs.put("url", linkurl.trim());
		} else {
			attrs = plainLink(linkurl, "phone");
			attrs.put("number", AppUtils.substringBefore(linkurl, "|"));
		}
		String iconname = attrs.get("icon");
		if (iconname != null) {
			// A leading part that is not a known icon is taken as the number, e.g. "0312345678|Hi"
			// gives icon "sms", number "0312345678" and text "Hi".
			if (!Arrays.asList(knownIcons).contains(iconname)) {
				attrs = new HashMap<String, String>();
				if (containsSeparator(linkurl)) {
					attrs.put("icon", "sms");
					attrs.put("number", AppUtils.substringBefore(linkurl, "|"));
					String text = AppUtils.substringAfter(linkurl, "|");
					text = AppUtils.replaceCaretWithNewline(text);
					attrs.put("text", text);
					attrs.put("link_url", linkurl.trim());
					attrs.put("url", linkurl.trim());
				} else {
					attrs = plainLink(linkurl, "phone");
					attrs.put("number", AppUtils.substringBefore(linkurl, "|"));
				}
			}
		}
		// The link type depends only on whether a text was found, not on the icon: any text makes
		// it SMS.
		if (attrs.containsKey("text")) {
			attrs.put("link_type", LinkType.SMS.toString());
		} else {
			attrs.put("link_type", LinkType.PHONE.toString());
		}
		return attrs;
	}

	// This method takes the given in a link string and
	// dissects it to create the RVS link representation
	public static Map<String, String> parseMapLink(String linkurl) {
		Map<String, String> attrs = buildPairLink(linkurl, "maps");
		String iconname = attrs.get("icon");
		if (iconname != null) {
			if (!Arrays.asList(knownIcons).contains(iconname)) {
				attrs = buildIconLink(linkurl, "maps");
			}
		}
		iconname = attrs.get("icon");
		// Both branches give MAP, since mapIconToType turns "maps" into MAP.
		if (iconname != null && iconname.equals("maps")) {
			attrs.put("link_type", mapIconToType(iconname));
		} else {
			attrs.put("link_type", LinkType.MAP.toString());
		}
		return attrs;
	}

	// This method takes the given in a link string and
	// dissects it to create the RVS link representation
	public static Map<String, String> parseTweetLink(String linkurl) {

		Map<String, String> attrs = new HashMap<String, String>();
		if (containsSeparator(linkurl)) {
			attrs.put("icon", AppUtils.substringBefore(linkurl, "|"));
			String next = AppUtils.substringAfter(linkurl, "|");
			attrs.put("tweet_link", AppUtils.substringBefore(next, "|"));
			String text = AppUtils.substringAfter(next, "|");
			text = AppUtils.replaceCaretWithNewline(text);
			attrs.put("text", text);
			attrs.put("link_url", next.trim().isEmpty() ? " " : next.trim());
			attrs.put("url", linkurl.trim());
		} else {
			attrs = plainLink(linkurl, "twitter");
			attrs.put("tweet_link", "");
			attrs.put("text", "");
		}
		String iconname = attrs.get("icon");
		if (iconname != null) {
			// Without a known leading icon, the first part is the tweet_link and all the rest is
			// the text, under the icon "twitter".
			if (!Arrays.asList(knownIcons).contains(iconname)) {
				attrs = new HashMap<String, String>();
				if (containsSeparator(linkurl)) {
					attrs.put("icon", "twitter");
					attrs.put("tweet_link", AppUtils.substringBefore(linkurl, "|"));
					String text = AppUtils.substringAfter(linkurl, "|");
					text = AppUtils.replaceCaretWithNewline(text);
					attrs.put("text", text);
					attrs.put("link_url", linkurl.trim());
					attrs.put("url", linkurl.trim());
				} else {
					attrs = plainLink(linkurl, "twitter");
					attrs.put("tweet_link", "");
					attrs.put("text", "");
				}
			}
		}
		iconname = attrs.get("icon");
		// Both branches give TWEET, not the TWITTER type that parseWebLink uses.
		if (iconname != null && iconname.equals("twitter")) {
			attrs.put("link_type", mapIconToType(iconname));
		} else {
			attrs.put("link_type", LinkType.TWEET.toString());
		}
		return attrs;
	}



	// This method takes the given in a link string and
	// dissects it to create the RVS link representation
	public static Map<String, String> parseEmailLink(String linkurl) {
		Map<String, String> attrs = new HashMap<String, String>();
		if (containsSeparator(linkurl)) {
			attrs.put("icon", AppUtils.substringBefore(linkurl, "|"));
			String next = AppUtils.substringAfter(linkurl, "|");
			attrs.put("email_address", AppUtils.substringBefore(next, "|"));
			String rest = AppUtils.substringAfter(next, "|");
			attrs.put("email_subject", AppUtils.substringBefore(rest, "|"));
			String text = AppUtils.replaceCaretWithNewline(AppUtils.substringAfter(rest, "|"));
			attrs.put("text", text);
			attrs.put("link_url", next.trim().isEmpty() ? " " : next.trim());
			attrs.put("url", linkurl.trim());
		} else {
			attrs = plainLink(linkurl, "email");
			attrs.put("email_address", AppUtils.substringBefore(linkurl, "|"));
			attrs.put("email_subject", "");
			attrs.put("text", "");
		}
		String iconname = attrs.get("icon");
		if (iconname != null) {
			if (!Arrays.asList(knownIcons).contains(iconname)) {
				attrs = new HashMap<String, String>();
				if (containsSeparator(linkurl)) {
					attrs.put("icon", "email");
					attrs.put("email_address",
							AppUtils.substringBefore(linkurl, "|"));
					String next = AppUtils.substringAfter(linkurl, "|");
					attrs.put("email_subject",
							AppUtils.substringBefore(next, "|"));
					next = AppUtils.substringAfter(next, "|");
					String text = AppUtils.replaceCaretWithNewline(next);
					attrs.put("text", text);
					attrs.put("link_url", linkurl.trim());
					attrs.put("url", linkurl.trim());
				} else {
					attrs = plainLink(linkurl, "email");
					attrs.put("email_address",
							AppUtils.substringBefore(linkurl, "|"));
					attrs.put("email_subject", "");
					attrs.put("text", "");
				}
			}
		}
		iconname = attrs.get("icon");
		// Both branches give EMAIL.
		if (iconname != null && iconname.equals("email")) {
			attrs.put("link_type", mapIconToType(iconname));
		} else {
			attrs.put("link_type", LinkType.EMAIL.toString());
		}
		return attrs;
	}

	// This method takes the given in a link string and
	// dissects it to create the RVS link representation
	public static Map<String, String> parseExternalLink(String linkurl) {
		// The default icon is "safari", both for links without a separator and for links whose
		// leading part is not a known icon.
		Map<String, String> attrs = buildPairLink(linkurl, "safari");
		String iconname = attrs.get("icon");
		if (iconname != null) {
			if (!Arrays.asList(knownIcons).contains(iconname)) {
				attrs = buildIconLink(linkurl, "safari");
			}
		}
		iconname = attrs.get("icon");
		// Only icons in externalIcons are mapped, so "apple" gives APPSTORE and "google" gives
		// PLAYSTORE; the others in that list, and known icons outside it such as "pdf", give
		// EXTERNAL.
		if (iconname != null
				&& Arrays.asList(externalIcons).contains(iconname)) {
			attrs.put("link_type", mapIconToType(iconname));
		} else {
			attrs.put("link_type", LinkType.EXTERNAL.toString());
		}
		return attrs;
	}
}
