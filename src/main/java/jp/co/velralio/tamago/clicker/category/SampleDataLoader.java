/*
 * Builds a fixed demonstration page from three hotspots of sample links and a bundled image, and
 * stores it. saveSamplePage is the entry point. buildSamplePage saves the page through PageHelper
 * before returning it, and saveSamplePage then records it with HistoryManager. Building also fills
 * the mainLinks, mediaLinks and storeLinks fields, so they stay null until saveSamplePage has run.
 */
package jp.co.velralio.tamago.clicker.category;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import jp.co.velralio.tamago.clicker.AppConstants;
import jp.co.velralio.tamago.clicker.rvs.RvsCategory;
import jp.co.velralio.tamago.clicker.util.AppUtils;
import jp.co.velralio.tamago.clicker.model.Hotspot;
import jp.co.velralio.tamago.clicker.model.Link;
import jp.co.velralio.tamago.clicker.model.Page;

public final class SampleDataLoader {

	/**
	 * Used for resources and for both storage calls; the constructor stores it without checking
	 * it.
	 */
	Context context;

	public SampleDataLoader(Context context) {
		this.context = context;
	}

	public final void saveSamplePage() {
		HistoryManager.recordPage(this.context, buildSamplePage());
	}

	/**
	 * Package-visible, and assigned fresh lists on every build.
	 */
	List<Link> mainLinks;
	List<Link> mediaLinks;
	List<Link> storeLinks;

	/**
	 * In each group, the last Link argument equals the first argument of the Hotspot built from
	 * that group: 0, 1 or 2. All three hotspots pass the same trailing value, 1.
	 */
	private Page buildSamplePage() {
		Link sampleLink0 = new Link(
			"1. 4 Lines\n2. Google\n3. http://www.google.com\n4. RVSLinkType.INFO",
			RvsCategory.RVS_INFO,
			"http://www.google.com",
			0);

		Link sampleLink1 = new Link(
				"Youtube:\nJason Wu Fall 2012",
				RvsCategory.RVS_VIDEO,
				"http://www.youtube.com/watch?v=QDkJXMiuhfM&list=UUV8Do0nwSrYP7lwPBS4LWpw&index=3&feature=plpp_video",
				0);

		// Several targets put a tag before a '|' and the address after it, while others are a bare
		// address.
		Link sampleLink2 = new Link(
				"1. 3 Lines\n2. PDF\n2. PDFLink\n3. Downloaded",
				RvsCategory.RVS_INFO,
				"pdf|http://media.smashingmagazine.com/wp-content/uploads/images/html5-cheat-sheet/html5-cheat-sheet.pdf",
			0);

		Link sampleLink3 = new Link(
				"App Store: Elle US",
				RvsCategory.RVS_PLACE,
				"apple|http://itunes.apple.com/us/app/elle-us/id394838174?mt=8",
				0);

		Link sampleLink4 = new Link("Google Maps: Trump Tower",
				RvsCategory.RVS_MAP,
				"http://maps.google.co.jp/maps?pq=trump+tower&hl=ja&cp=15&gs_id=r&xhr=t&client=firefox-a&hs=bMj&rls=org.mozilla:ja:official&gs_upl=&bav=on.2,or.r_gc.r_pw.r_cp.,cf.osb&biw=1366&bih=606&um=1&ie=UTF-8&q=trump+tower+ny&fb=1&gl=jp&hq=trump+tower&hnear=0x89c24fa5d33f083b:0xc80b8f06e177fe62,%E3%83%8B%E3%83%A5%E3%83%BC%E3%83%A8%E3%83%BC%E3%82%AF+%E3%82%A2%E3%83%A1%E3%83%AA%E3%82%AB%E5%90%88%E8%A1%86%E5%9B%BD&cid=0,0,4834201488960775621&ei=db4YT8SBOqT4mAWHip2xCg&sa=X&oi=local_result&ct=image&sqi=2&ved=0CBAQ_BI",
				0);

		Link sampleLink5 = new Link(
				"Apple Maps: Cupertino",
				RvsCategory.RVS_MAP,
				"http://maps.apple.com/maps?q=cupertino",
			0);

		mainLinks = new ArrayList<Link>();
		mainLinks.add(sampleLink0);
		mainLinks.add(sampleLink1);
		mainLinks.add(sampleLink2);
		mainLinks.add(sampleLink3);
		mainLinks.add(sampleLink4);
		mainLinks.add(sampleLink5);

		// Rect takes left, top, right, bottom, so this area is 200 by 200 starting at (1, 2). The
		// media area is 150 wide and 200 high, and the store area is 250 wide and 150 high.
		Hotspot mainHotspot = new Hotspot(0, new Rect(1, 2, 201, 202), mainLinks, 1);

		Link mediaLink0 = new Link(
				"SMS",
				RvsCategory.RVS_PHONE,
				"sms|+12345678901",
				1);

		Link mediaLink1 = new Link(
				"MP4 File",
				RvsCategory.RVS_AUDIO,
				"http://media.example/download-albums/sample/sample.mp4",
		1);

		Link mediaLink2 = new Link(
				"MP4 Stream",
				RvsCategory.RVS_AUDIO,
				"http://devimages.apple.com/iphone/samples/bipbop/gear4/prog_index.m3u8",
		1);

		Link mediaLink3 = new Link(
				"MP3 File",
				RvsCategory.RVS_AUDIO,
				"http://www.royalty-free-music-room.com/media-files/bluegrass.mp3",
		1);

		// The target string has three '|'-separated parts, and the second and third hold escaped
		// text.
		Link mediaLink4 = new Link(
				"Email to reader@mail.example",
				RvsCategory.RVS_EMAIL,
				"events@mail.example|2012-03-03 TOEIC\u30bb\u30df\u30ca\u30fc\u7533\u8fbc|"
				+ " (\u4ee5\u4e0b\u3092\u30e1\u30fc\u30eb\u5185\u306b\u3054"
				+ "\u8a18\u5165\u306e\u4e0a\u9001\u4fe1\u3057\u3066\u4e0b\u3055\u3044)^^ "
				+ "\uff11\uff0e\u304a\u540d\u524d^^ "
				+ "\uff12\uff0e\u5e74\u9f62^^ "
				+ "\uff13\uff0e\u3054\u8077\u696d^^ "
				+ "\uff14\uff0e\u3054\u4f4f\u6240^^ "
				+ "\uff15\uff0e\u96fb\u8a71\u756a\u53f7\uff08\u30e1\u30fc\u30eb\u4e0d"
				+ "\u9054\u6642\u306e\u9023\u7d61\u7528\uff09^^ "
				+ "\uff16\uff0eTOEIC\u306e\u30b9\u30b3\u30a2^^ "
				+ "\uff17\uff0e\u3053\u306e\u30bb\u30df\u30ca\u30fc\u306b\u671f\u5f85"
				+ "\u3059\u308b\u3053\u3068\u3001\u5c71\u7530\u3055\u3093\u3078\u306e"
				+ "\u8cea\u554f^^",
				1);

		Link mediaLink5 = new Link("Phone Call",
				RvsCategory.RVS_PHONE,
				"+1234567890",
		    1);

		mediaLinks = new ArrayList<Link>();
		mediaLinks.add(mediaLink0);
		mediaLinks.add(mediaLink1);
		mediaLinks.add(mediaLink2);
		mediaLinks.add(mediaLink3);
		mediaLinks.add(mediaLink4);
		mediaLinks.add(mediaLink5);

		Hotspot mediaHotspot = new Hotspot(1, new Rect(250, 50, 400, 250), mediaLinks, 1);

		Link storeLink0 = new Link(
				"Twitter Post",
				RvsCategory.RVS_INFO,
				"twitter|http://twitter.com/",
				2);

		Link storeLink1 = new Link(
				"Facebook Post",
				RvsCategory.RVS_INFO,
				"facebook|http://www.facebook.com/",
				2);

		Link storeLink2 = new Link(
				"Apple Store",
				RvsCategory.RVS_PLACE,
				"apple|http://goo.gl/YjPuz",
				2);

		Link storeLink3 = new Link(
				"Itunes Store",
				RvsCategory.RVS_PLACE,
				"apple|http://goo.gl/9ddUa",
				2);

		Link storeLink4 = new Link(
				"Google Store",
				RvsCategory.RVS_PLACE,
				"google|http://goo.gl/CAEnA",
				2);

		Link storeLink5 = new Link(
				"Google Play Store",
				RvsCategory.RVS_PLACE,
				"google|market:",
				2);

		Link storeLink6 = new Link(
				"Ext: Google",
				RvsCategory.RVS_PLACE,
				"safari|http://www.google.com",
				2);

		storeLinks = new ArrayList<Link>();
		storeLinks.add(storeLink0);
		storeLinks.add(storeLink1);
		storeLinks.add(storeLink2);
		storeLinks.add(storeLink3);
		storeLinks.add(storeLink4);
		storeLinks.add(storeLink5);
		storeLinks.add(storeLink6);

		Hotspot storeHotspot = new Hotspot(2, new Rect(50, 400, 300, 550), storeLinks, 1);

		ArrayList<Hotspot> hotspots = new ArrayList<Hotspot>();
		hotspots.add(mainHotspot);
		hotspots.add(mediaHotspot);
		hotspots.add(storeHotspot);

		// The raw resource is found by name through AppUtils.getRawId, decoded to a Bitmap and
		// re-encoded as JPEG at quality 100, so the stored bytes are JPEG whatever the resource's
		// own format.
		InputStream raw = this.context.getResources()
				.openRawResource(AppUtils.getRawId(
						this.context,
						"zclicker_default_magazine"));
		Bitmap bitmap = BitmapFactory.decodeStream(raw);
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		bitmap.compress(Bitmap.CompressFormat.JPEG, 100, bos);
		byte[] data = bos.toByteArray();
		// The bitmap is recycled only after compress has copied its pixels into data.
		bitmap.recycle();
		// A failure on close is only logged and the page is still built, since data already holds
		// the encoded bytes.
		try {
			bos.close();
			raw.close();
		} catch (IOException e) {
			Log.e(AppConstants.TAG, e.getLocalizedMessage(), e);
		}

		// The page carries the hotspot list and the JPEG bytes; it is written by PageHelper here
		// and recorded in history by saveSamplePage afterwards.
		Page page = new Page("Sample Page", "Page1", data, hotspots, "0");

		PageHelper.savePage(this.context, page);

		return page;
	}

}
