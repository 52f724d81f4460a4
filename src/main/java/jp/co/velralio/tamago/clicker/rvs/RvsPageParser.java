/*
 * Turns one JSON object from the RVS server into a Page. It builds a Hotspot for each entry of
 * hotspots and a Link for each entry of a hotspot's links, with optional near info and disable
 * options. Required keys are read with get methods. Optional texts use optString(key, null), so a
 * missing one becomes null. Any JSONException is rethrown as IllegalArgumentException, giving
 * callers one exception type for bad JSON content.
 */
package jp.co.velralio.tamago.clicker.rvs;

import android.graphics.Rect;
import android.util.Base64;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import jp.co.velralio.tamago.clicker.model.DisableOption;
import jp.co.velralio.tamago.clicker.model.Hotspot;
import jp.co.velralio.tamago.clicker.model.Link;
import jp.co.velralio.tamago.clicker.model.NearInfo;
import jp.co.velralio.tamago.clicker.model.Page;

/**
 * Converts the RVS server's JSON answer into a Page with its hotspots and links. The keys are the
 * names of the database columns the values are stored under (README, "RVS answer").
 */
public final class RvsPageParser implements PageConverter {

	/**
	 * The order matters. Each key's value reaches the Page constructor by position, as ex[0] to
	 * ex[13], so inserting or moving a key shifts every later argument.
	 */
	private static final String[] EXTRA_TEXTS = { "date", "doctype", "documentName", "editor",
			"hash", "height", "imagescale", "pageNo", "pages", "printdoc", "printdocTitle",
			"version", "width", "mimeType" };

	@Override
	public Page toPage(Object pageObject) {
		try {
			// An object that is not a JSONObject fails here with ClassCastException, which the
			// catch below does not convert.
			JSONObject json = (JSONObject) pageObject;
			String[] ex = new String[EXTRA_TEXTS.length];
			for (int i = 0; i < ex.length; i++) {
				ex[i] = json.optString(EXTRA_TEXTS[i], null);
			}
			ArrayList<Hotspot> hotspots = new ArrayList<Hotspot>();
			JSONArray spots = json.getJSONArray("hotspots");
			for (int i = 0; i < spots.length(); i++) {
				hotspots.add(toHotspot(spots.getJSONObject(i)));
			}
			// The page id is 0 and the thumbnail is decoded from Base64 text to bytes. docName,
			// revision, thumbnailImage, recogPointX and recogPointY must all be present.
			return new Page(0, json.getString("docName"), json.optString("pageTitle", null),
					json.getString("revision"), json.optString("serverPageId", null),
					Base64.decode(json.getString("thumbnailImage"), Base64.DEFAULT),
					json.getDouble("recogPointX"), json.getDouble("recogPointY"), hotspots,
					ex[0], ex[1], ex[2], ex[3], ex[4], ex[5], ex[6], ex[7], ex[8], ex[9], ex[10],
					ex[11], ex[12], ex[13], toDisableOptions(json.optJSONArray("disableOptions")));
		} catch (JSONException e) {
			throw new IllegalArgumentException(e);
		}
	}

	private static Hotspot toHotspot(JSONObject json) throws JSONException {
		int numOrder = json.getInt("numOrder");
		// The page id starts at 0. rectArea must use Rect's flattened form of four integers, such
		// as "10 20 110 80"; text that does not match gives a null rect.
		Hotspot hotspot = new Hotspot(numOrder, Rect.unflattenFromString(json.getString("rectArea")), 0);
		hotspot.setTitle(json.optString("title", null));
		hotspot.setType(json.optString("type", null));
		hotspot.setUrl(json.optString("url", null));
		hotspot.setMapTopTitle(json.optString("mapTopTitle", null));
		hotspot.setMapBottomTitle(json.optString("mapBottomTitle", null));
		hotspot.setMapLat(json.optString("mapLat", null));
		hotspot.setMapLong(json.optString("mapLong", null));
		JSONArray links = json.getJSONArray("links");
		for (int i = 0; i < links.length(); i++) {
			JSONObject link = links.getJSONObject(i);
			// A link without nearInfo gets null near info. A link with it must have latitude,
			// longitude and radius.
			JSONObject near = link.optJSONObject("nearInfo");
			// Every link takes the hotspot's numOrder, which ties it to this hotspot.
			hotspot.getLinks().add(new Link(link.getString("titleDesc"),
					RvsCategory.valueOf(link.getString("linkType")), link.getString("url"), numOrder,
					link.optString("serverLinkId", null),
					toDisableOptions(link.optJSONArray("disableOptions")),
					near == null ? null : new NearInfo(near.getDouble("latitude"),
							near.getDouble("longitude"), near.getDouble("radius"))));
		}
		return hotspot;
	}

	private static List<DisableOption> toDisableOptions(JSONArray json) throws JSONException {
		List<DisableOption> options = new ArrayList<DisableOption>();
		// A missing array gives an empty list, never null. Each option gets id 0 and a null
		// document name.
		for (int i = 0; json != null && i < json.length(); i++) {
			JSONObject option = json.getJSONObject(i);
			options.add(new DisableOption(0, option.getString("disableType"),
					option.optString("option", null), null));
		}
		return options;
	}
}
