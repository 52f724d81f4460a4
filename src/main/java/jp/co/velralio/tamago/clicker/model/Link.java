package jp.co.velralio.tamago.clicker.model;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import jp.co.velralio.tamago.clicker.AppConstants;
import jp.co.velralio.tamago.clicker.rvs.LinkBuilder;
import jp.co.velralio.tamago.clicker.rvs.RvsCategory;
import jp.co.velralio.tamago.clicker.util.AppUtils;
import jp.co.velralio.tamago.clicker.util.CacheKey;

/**
 * Equality uses linkId, but getKey uses pageId. The RVS constructors set linkId to -1 and pageId to
 * Integer.MIN_VALUE. Until setPageId is called, such links all equal each other and share the key
 * "link_-2147483648".
 */
public final class Link implements Parcelable, CacheKey {

	/** Static Categories for methods. */
	private static final LinkType[] linkTypes = LinkType.values();
	/**
	 * These are the link types that count as templateable in isCollectable even when the template
	 * has no placeholders.
	 */
	private static final List<LinkType> collectionTypes;
	public static final List<LinkType> defaultTypes;

	/** Identity of a link. */
	private final int linkId;

	/** URL of a link. */
	private final String url;

	/** Type Id of Link. */
	private final LinkType linkType;

	/** Template of a Link. */
	private final String template;

	/** numOrder of the hotspot holding a Link. */
	private final int numOrder;

	/** Page id of a Link. */
	private int pageId;

	/** Binary data of a Link. */
	private byte[] data;

	/** Note of a Link. */
	private String note;

	/** Label of a Link. */
	private String label;

	/** Disable-menu information of a Link. */
	private List<DisableOption> disableOptions = new ArrayList<DisableOption>();

	/** map information of a Link. */
	private NearInfo nearInfo;

	/** A kind of link for icon. */
	private String kind;

	/** Indicates that whether selected or not. */
	private boolean selected;

	static {
		/* collection of link types */
		collectionTypes = new ArrayList<LinkType>();
		collectionTypes.add(LinkType.PHONE);
		collectionTypes.add(LinkType.SMS);
		collectionTypes.add(LinkType.EMAIL);
		collectionTypes.add(LinkType.TWEET);

		/* collection of default link types */
		defaultTypes = new ArrayList<LinkType>();
		defaultTypes.add(LinkType.INFO);
		defaultTypes.add(LinkType.SHOPPING);
		defaultTypes.add(LinkType.PDF);
		defaultTypes.add(LinkType.TWITTER);
		defaultTypes.add(LinkType.FACEBOOK);
		defaultTypes.add(LinkType.YOUTUBE);
		defaultTypes.add(LinkType.MULTIMEDIA);
		defaultTypes.add(LinkType.MAP);
		defaultTypes.add(LinkType.EXTERNAL);
		defaultTypes.add(LinkType.APPSTORE);
		defaultTypes.add(LinkType.PLAYSTORE);
		defaultTypes.add(LinkType.SAFARI);
	}

	/**
	 * Creates a new instance of this class.
	 * 
	 * @param url
	 *            The link url.
	 * @param linkType
	 *            The type of the link.
	 * @param template
	 *            The template string for displaying url
	 * @param numOrder
	 *            The numOrder of the hotspot holding the link.
	 */
	public Link(String url, RvsCategory linkType, String template, int numOrder, String label, List<DisableOption> disabledOption,
			NearInfo nearInfo) {
		this.linkId = -1;
		this.url = url;
		this.numOrder = numOrder;
		this.pageId = Integer.MIN_VALUE;
		if (linkType == null) {
			this.linkType = null;
		}
		else {
			// RvsCategory is mapped to LinkType by ordinal. The first RvsCategory.values().length
			// LinkType constants must stay in the same order as RvsCategory.
			this.linkType = LinkType.values()[linkType.ordinal()];
		}
		this.template = template;
		this.label = label;
		// The four-argument constructor passes null here, so disableOptions may be null.
		// isExternalOnly and isCollectable check for that.
		this.disableOptions = disabledOption;
		this.nearInfo = nearInfo;
	}

	/**
	 * Creates a new instance of this class.
	 * 
	 * @param url
	 *            The link url.
	 * @param linkType
	 *            The type of the link.
	 * @param template
	 *            The template string for displaying url
	 * @param numOrder
	 *            The numOrder of the hotspot holding the link.
	 */
	public Link(String url, RvsCategory linkType, String template, int numOrder) {
		this(url, linkType, template, numOrder, null, null, null);
	}

	/**
	 * Creates a new instance of this class.
	 * 
	 * @param linkId
	 *            The id of the link.
	 * @param url
	 *            The url to display on link list.
	 * @param linkType
	 *            The <code>LinkType</code> of the link.
	 * @param template
	 *            The template string for displaying url
	 * @param numOrder
	 *            The numOrder of the hotspot holding the link.
	 * @param pageId
	 *            The id of the page holding the link.
	 */
	public Link(int linkId, String url, LinkType linkType, String template, int numOrder, int pageId) {
		this.linkId = linkId;
		this.url = url;
		this.numOrder = numOrder;
		this.pageId = pageId;

		/*
		 * Parse the template with the matching RVS category. Types beyond the RVS categories
		 * are mapped to one of them when the template contains '|'.
		 */
		LinkBuilder builder = null;
		// A null linkType or null template throws inside this block. The exception is logged and
		// builder stays null.
		try {
			int typeAt = linkType.ordinal();
			// Remapping applies only to types past the RVS range whose template contains '|'. For
			// example, SMS is parsed as RVS_PHONE, and unlisted types as RVS_OTHER. Types within
			// the RVS range are used as they are.
			if (template.contains("|") && typeAt >= RvsCategory.values().length) {
				if (typeAt == LinkType.SHOPPING.ordinal() || typeAt == LinkType.PDF.ordinal() || typeAt == LinkType.TWITTER.ordinal()
						|| typeAt == LinkType.FACEBOOK.ordinal()) {
					typeAt = RvsCategory.RVS_INFO.ordinal();
				}
				else if (typeAt == LinkType.SMS.ordinal()) {
					typeAt = RvsCategory.RVS_PHONE.ordinal();
				}
				else if (typeAt == LinkType.APPSTORE.ordinal() || typeAt == LinkType.PLAYSTORE.ordinal() || typeAt == LinkType.SAFARI.ordinal()) {
					typeAt = RvsCategory.RVS_PLACE.ordinal();						
				}
				else {
					typeAt = RvsCategory.RVS_OTHER.ordinal();						
				}
			}
			// If LinkBuilder throws, builder stays null and the last branch below uses the raw
			// type and template.
			builder = new LinkBuilder(template, RvsCategory.values()[typeAt]);
		}
		catch (Exception e) {
			Log.e(AppConstants.TAG, e.getLocalizedMessage(), e);
		}

		if (linkType == null) {
			this.linkType = null;
			this.template = template;
			this.kind = null;
		}
		else if (builder != null) {
			LinkType newType = builder.getLinkType();
			// Non-null builder results override the passed type and template. Otherwise the passed
			// values are kept.
			this.linkType = (newType == null) ? LinkType.values()[linkType.ordinal()] : newType;
			this.template = (builder.getLinkUrl() == null) ? template : builder.getLinkUrl();
			this.kind = (builder.getIcon() == null) ? null : builder.getIcon();
		}
		else {
			this.linkType = LinkType.values()[linkType.ordinal()];
			this.template = template;
			// knownIcons is indexed by LinkType ordinal and is not guarded by the try above. It
			// must have an entry for every type that can reach this branch.
			this.kind = LinkBuilder.knownIcons[linkType.ordinal()];
		}

		// This constructor always leaves label, disable options and near info null; the last two
		// can be set later through their setters.
		this.label = null;
		this.disableOptions = null;
		this.nearInfo = null;
	}

	@Override
	public boolean equals(final Object object) {
		boolean compared = false;
		if (object instanceof Link) {
			compared = (this.linkId == ((Link) object).linkId);
		}

		return compared;
	}

	@Override
	public int hashCode() {
		return this.linkId;
	}

	/**
	 * Gets linkId.
	 * 
	 * @return linkId The id of the link.
	 */
	public int getLinkId() {
		return this.linkId;
	}

	/**
	 * Gets url.
	 * 
	 * @return url The url.
	 */
	public String getUrl() {
		return this.url;
	}

	/**
	 * Gets display url.
	 * 
	 * @return url The display url.
	 */
	public String getDisplayUrl() {
		return AppUtils.pickLocalizedText(this.url);
	}

	/**
	 * Gets link type.
	 * 
	 * @return typeId The link type.
	 */
	public LinkType getLinkType() {
		return this.linkType;
	}

	/**
	 * Gets template.
	 * 
	 * @return template The template.
	 */
	public String getTemplate() {
		return this.template;
	}

	/**
	 * Gets numOrder.
	 * 
	 * @return numOrder The numOrder of the hotspot holding the link.
	 */
	public int getNumOrder() {
		return this.numOrder;
	}

	/**
	 * Gets page id.
	 * 
	 * @return pageId The page id.
	 */
	public int getPageId() {
		return this.pageId;
	}

	/**
	 * Sets page id.
	 * 
	 * @param pageId
	 *            The page id to set.
	 */
	public void setPageId(int pageId) {
		this.pageId = pageId;
	}

	/**
	 * Gets binary data.
	 * 
	 * @return data The binary data.
	 */
	public byte[] getData() {
		return data;
	}

	/**
	 * Gets note.
	 * 
	 * @return note The note of the link.
	 */
	public String getNote() {
		return this.note;
	}

	/**
	 * Sets note.
	 * 
	 * @param note
	 *            The note to set.
	 */
	public void setNote(String note) {
		this.note = note;
	}

	/**
	 * Check if link has note.
	 * 
	 * @return true if it has a note, false otherwise.
	 */
	public boolean hasNote() {
		return this.note != null;
	}

	/**
	 * Gets label.
	 * 
	 * @return label The label of link.
	 */
	public String getLabel() {
		return label;
	}

	/**
	 * Gets disable-menu information.
	 * 
	 * @return disable option.
	 */
	public List<DisableOption> getDisableOptions() {
		return disableOptions;
	}

	/**
	 * Sets disable options.
	 * 
	 * @param disableOptions
	 *            The disable options to set.
	 */
	public void setDisableOptions(List<DisableOption> disableOptions) {
		this.disableOptions = disableOptions;
	}

	/**
	 * Gets map information.
	 * 
	 * @return The map info of link.
	 */
	public NearInfo getNearInfo() {
		return nearInfo;
	}

	/**
	 * Sets map information.
	 * 
	 * @param nearInfo
	 *            NearInfo to set.
	 */
	public void setNearInfo(NearInfo nearInfo) {
		this.nearInfo = nearInfo;
	}

	/**
	 * Check if link needs to selected one.
	 * 
	 * @return true if it is selected, false otherwise.
	 */
	public boolean isSelected() {
		return selected;
	}

	/**
	 * Specifies whether selected or not.
	 * 
	 * @param selected
	 *            The status to set.
	 */
	public void setSelected(boolean selected) {
		this.selected = selected;
	}

	@Override
	public String getKey() {
		// The key uses the page id, not linkId, so changing the page id changes the key.
		return String.format(Locale.getDefault(), "link_%d", this.pageId);
	}

	/* **********************************************************************/
	// Dedicated implementation for Parcelable
	@SuppressWarnings("unchecked")
	private Link(Parcel in) {
		this.linkId = in.readInt();
		this.url = in.readString();
		// The type is restored by ordinal from the cached values array. Reordering LinkType breaks
		// links that were parcelled before the change.
		this.linkType = linkTypes[in.readInt()];
		this.template = in.readString();
		this.numOrder = in.readInt();
		this.pageId = in.readInt();
		// A length of 0 means no data, so an empty array comes back as null rather than an empty
		// array.
		int dataSize = in.readInt();
		if (dataSize > 0) {
			this.data = new byte[dataSize];
			in.readByteArray(this.data);
		}
		note = in.readString();
		// Entries are appended to the fresh list from the field initializer, so a parcelled null
		// list comes back empty.
		in.readList(this.disableOptions, DisableOption.class.getClassLoader());
		this.kind = in.readString();
		this.nearInfo = in.readParcelable(NearInfo.class.getClassLoader());
		this.selected = (in.readByte() == 1);
		this.label = in.readString();
	}

	Link(Parcel in, byte unused) {
		this(in);
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		if (dest != null) {
			dest.writeInt(this.linkId);
			dest.writeString(this.url);
			// linkType must be non-null here, because its ordinal is written.
			dest.writeInt(this.linkType.ordinal());
			dest.writeString(this.template);
			dest.writeInt(this.numOrder);
			dest.writeInt(this.pageId);
			if (this.data == null) {
				dest.writeInt(0);
			}
			else {
				dest.writeInt(this.data.length);
				dest.writeByteArray(this.data);
			}
			dest.writeString(this.note);
			dest.writeList(this.disableOptions);
			dest.writeString(this.kind);
			dest.writeParcelable(this.nearInfo, flags);
			dest.writeByte((byte) ((this.selected) ? 1 : 0));
			dest.writeString(this.label);
		}
	}

	public static final Parcelable.Creator<Link> CREATOR = new Creator<Link>() {
		@Override
		public Link[] newArray(int size) {
			return new Link[size];
		}

		@Override
		public Link createFromParcel(Parcel in) {
			return new Link(in);
		}
	};

	/* **********************************************************************/
	// Dedicated methods for Images which have Drawables

	/**
	 * Gets the Id of the resource on the "Item of Link List" screen. This Id can be used to get an Image by getting an resource.
	 * 
	 * @param context
	 *            The context.
	 * @param link
	 *            The <code>Link</code>
	 * @return The resource id.
	 */
	public static int getListTitleRes(Context context, Link link) {
		// Returns 0 when link is null or when its kind or type is null.
		int res = 0;
		if (link != null) {
			String kind = link.kind;
			// Unlike getBarTitleRes, the list icon also requires a non-null linkType.
			if (link.linkType != null && kind != null) {
				if (kind.equals("web")) {
					res = AppUtils.getDrawableId(context, "zclicker_link_list_web");
				}
				else if (kind.equals("youtube")) {
					res = AppUtils.getDrawableId(context, "zclicker_link_list_youtube");
				}
				else if (kind.equals("multimedia") || kind.equals("video") || kind.equals("music")) {
					res = AppUtils.getDrawableId(context, "zclicker_link_list_multimedia");
				}
				else if (kind.equals("phone")) {
					res = AppUtils.getDrawableId(context, "zclicker_link_list_phone");
				}
				else if (kind.equals("maps")) {
					res = AppUtils.getDrawableId(context, "zclicker_link_list_googlemaps");
				}
				else if (kind.equals("twitter") || kind.equals("twitter")) {
					res = AppUtils.getDrawableId(context, "zclicker_link_list_twitter");
				}
				else if (kind.equals("email")) {
					res = AppUtils.getDrawableId(context, "zclicker_link_list_email");
				}
				else if (kind.equals("shopping")) {
					res = AppUtils.getDrawableId(context, "zclicker_link_list_shopping");
				}
				else if (kind.equals("pdf")) {
					res = AppUtils.getDrawableId(context, "zclicker_link_list_pdf");
				}
				else if (kind.equals("facebook")) {
					res = AppUtils.getDrawableId(context, "zclicker_link_list_facebook");
				}
				else if (kind.equals("sms")) {
					res = AppUtils.getDrawableId(context, "zclicker_link_list_sms");
				}
				else if (kind.equals("google")) {
					res = AppUtils.getDrawableId(context, "zclicker_link_list_playstore");
				}
				else {
					res = AppUtils.getDrawableId(context, "zclicker_link_list_external");
				}
				
				// A blank or whitespace-only template always gets the web icon, whatever the kind.
				// template must be non-null here.
				if(link.template.trim().isEmpty()) {
					res = AppUtils.getDrawableId(context, "zclicker_link_list_web");
				}
			}
		}

		return res;
	}

	/**
	 * Gets the Id of the resource on the "Link URI Bar" screen. This Id can be used to get an Image by getting an resource.
	 * 
	 * @param context
	 *            The context.
	 * @param link
	 *            The <code>Link</code>
	 * @return The resource id.
	 */
	public static int getBarTitleRes(Context context, Link link) {
		int res = 0;
		if (link != null) {
			String kind = link.kind;
			if (kind != null) {
				if (kind.equals("web")) {
					res = AppUtils.getDrawableId(context, "zclicker_link_bar_web");
				}
				else if (kind.equals("youtube")) {
					res = AppUtils.getDrawableId(context, "zclicker_link_bar_youtube");
				}
				else if (kind.equals("multimedia") || kind.equals("video") || kind.equals("music")) {
					res = AppUtils.getDrawableId(context, "zclicker_link_bar_multimedia");
				}
				else if (kind.equals("phone")) {
					res = AppUtils.getDrawableId(context, "zclicker_link_bar_phone");
				}
				else if (kind.equals("maps")) {
					res = AppUtils.getDrawableId(context, "zclicker_link_bar_googlemaps");
				}
				else if (kind.equals("twitter") || kind.equals("twitter")) {
					res = AppUtils.getDrawableId(context, "zclicker_link_bar_twitter");
				}
				else if (kind.equals("email")) {
					res = AppUtils.getDrawableId(context, "zclicker_link_bar_email");
				}
				else if (kind.equals("shopping")) {
					res = AppUtils.getDrawableId(context, "zclicker_link_bar_shopping");
				}
				else if (kind.equals("pdf")) {
					res = AppUtils.getDrawableId(context, "zclicker_link_bar_pdf");
				}
				else if (kind.equals("facebook")) {
					res = AppUtils.getDrawableId(context, "zclicker_link_bar_facebook");
				}
				else if (kind.equals("sms")) {
					res = AppUtils.getDrawableId(context, "zclicker_link_bar_sms");
				}
				else if (kind.equals("google")) {
					res = AppUtils.getDrawableId(context, "zclicker_link_bar_playstore");
				}
				else {
					res = AppUtils.getDrawableId(context, "zclicker_link_bar_external");
				}
				
				// Same override as in the list icon: a blank template always gets the web icon.
				if(link.template.trim().isEmpty()) {
					res = AppUtils.getDrawableId(context, "zclicker_link_bar_web");
				}
			}
		}

		return res;
	}

	/**
	 * Check if the specified link is supported type in current system.
	 * 
	 * @param link
	 *            The link to check
	 * @return True if the kind of the link is supported.
	 */
	public static boolean isSupported(Link link) {
		// Defines the filter of links.
		return (link != null && link.linkType != LinkType.APPSTORE && !"apple".equals(link.kind));
	}

	/**
	 * Gets the boolean value indicating whether the link has the external option and can be collected.
	 * 
	 * @return True if link has the external option and can be collected.
	 */
	public boolean isExternalOnly() {
		boolean external = false;
		if (this.disableOptions != null) {
			for (DisableOption opt : this.disableOptions) {
				if ("external".equals(opt.getName())) {
					external = true;
					break;
				}
			}
		}

		// A link is external-only only if it has an "external" option and is also collectable.
		return (external && isCollectable());
	}

	/**
	 * Gets the boolean value indicating whether the link can be collected.
	 * 
	 * @return True if link can be collected.
	 */
	public boolean isCollectable() {
		// check collection options
		boolean templateable, optionable;
		templateable = this.collectionTypes.contains(this.linkType);
		optionable = false;
		if (this.disableOptions != null) {
			for (DisableOption opt : this.disableOptions) {
				if ("collection".equals(opt.getName())) {
					optionable = true;
				}
				else if ("facebook".equals(opt.getName()) && opt.isEnabled() && opt.getValue() == null) {
					templateable = true;
				}
			}
		}

		// check whether template has enough information
		templateable = (hasTemplateParams() || templateable);

		// A "collection" option is required. On top of that, the link needs template placeholders,
		// a collection type, or the facebook option above.
		return (optionable &&  templateable);
	}

	/**
	 * Gets the boolean value indicating whether the link has the template string information.
	 * 
	 * @return True if the link has the template string information.
	 */
	public boolean hasTemplateParams() {
		boolean ret = false;
		// Placeholders are matched case-insensitively. For example, a template containing "[UIID]"
		// counts.
		final String[] patterns = { "[uiid]", "[gpscapture]", "[longitude]", "[latitude]", "[accuracy]", "[lang]" };
		Locale locale = Locale.ROOT;
		String lowerTemplate = this.template.toLowerCase(locale);
		for (String pattern : patterns) {
			if (lowerTemplate.contains(pattern.toLowerCase(locale))) {
				ret = true;
				break;
			}
		}

		return ret;
	}
	
	/**
	 * Check if the link has near information (map info) and it is OK or not.
	 * @return true if no near or near info is valid.
	 */
	public boolean isNearInfoOk() {
		// A link without near info counts as OK. Only a present but invalid NearInfo fails.
		return hasNoNearInfo() || hasValidNearInfo();
	}
	
	/**
	 * Check if no near information.
	 * @return true if no near information.
	 */
	public boolean hasNoNearInfo() {
		return nearInfo == null;
	}
	
	/**
	 * Check if near information is OK.
	 * @return true if near information is OK.
	 */
	public boolean hasValidNearInfo() {
		return nearInfo != null && nearInfo.isValid();
	}

	public boolean hasNearCondition() {
		return nearInfo != null;
	}

	/** No data carries time conditions. */
	public boolean hasTimeCondition() {
		return false;
	}

	/** No data carries password conditions. */
	public boolean hasPasswordCondition() {
		return false;
	}
}
