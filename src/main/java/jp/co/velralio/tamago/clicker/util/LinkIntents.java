/*
 * Turns a Link into an Android Intent chosen by its LinkType. createIntent picks the template, has
 * AppUtils build the URL, and passes it to one per-type builder. When LinkBuilder finds a
 * separator in the URL, the builder parses it into a map and reads entries such as link_url,
 * number or text; otherwise it uses the raw URL. Builders also set textEmpty, and some set
 * linkReachable, on the instance, so read those flags right after the createIntent call they
 * describe. Exceptions raised inside a builder are logged, and createIntent then returns null.
 */
package jp.co.velralio.tamago.clicker.util;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Parcelable;
import android.util.Log;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import jp.co.velralio.tamago.clicker.AppConstants;
import jp.co.velralio.tamago.clicker.model.Link;
import jp.co.velralio.tamago.clicker.model.LinkType;
import jp.co.velralio.tamago.clicker.rvs.LinkBuilder;

public final class LinkIntents {

    /**
     * These are exactly the four types that createIntent routes to addLinkExtras, so only they get
     * the params-based link extras.
     */
    public static final LinkType[] shareTypes = new LinkType[] { LinkType.SHOPPING, LinkType.INFO, LinkType.FACEBOOK, LinkType.TWITTER };

    /**
     * A null linkType returns false, since no entry in the array is null.
     */
    public static boolean isShareType(LinkType linkType) {
        return Arrays.asList(shareTypes).contains(linkType);
    }

    private Context context;

    /**
     * Activity targeted by createDefaultIntent; when it is null, the intent is an implicit
     * ACTION_VIEW.
     */
    private Class<?> defaultActivityClass;
    /**
     * Activity targeted by createMultimediaIntent, with the same implicit ACTION_VIEW fallback
     * when it is null.
     */
    private Class<?> viewerClass;

    /**
     * True when the trimmed link text, or the parsed link_url, was blank in the last builder that
     * set it.
     */
    private boolean textEmpty;
    /**
     * Result of AppUtils.canOpenUrl for the resolved link. Only the default, view, YouTube, map
     * and Play Store builders write it; the other types leave the previous value in place.
     */
    private boolean linkReachable;

    /**
     * With no target classes, default and multimedia intents are implicit ACTION_VIEW intents.
     */
    public LinkIntents(Context context) {
        this(context, null, null);
    }

    public LinkIntents(Context context, Class<?> defaultActivityClass, Class<?> viewerClass) {
        this.context = context;
        this.viewerClass = viewerClass;
        this.defaultActivityClass = defaultActivityClass;
        // The flags start as reachable and not empty until a builder overwrites them.
        this.linkReachable = true;
        this.textEmpty = false;
    }

    public final boolean isTextEmpty() {
        return textEmpty;
    }

    public final boolean isLinkReachable() {
        return linkReachable;
    }

    /**
     * Returns null when the chosen template has no text. The params go only to the four share
     * types; addLinkExtras shows the shape it expects. Any exception in the switch or a builder is
     * logged and gives null, including one from a null linkType.
     */
    public final Intent createIntent(Link link, String template, Object... params) {

        LinkType linkType = link.getLinkType();
        // A non-null template argument overrides the link's stored one even when it is empty, and
        // an empty one makes the check below return null.
        String replacedTemplate = (template != null) ? template : link.getTemplate();

        if (replacedTemplate == null || replacedTemplate.equals("")) {
            return null;
        }

        String replacedUrl = AppUtils.buildReplacedUrl(context, link, replacedTemplate);

        Intent changedIntent = null;
        try {
            switch (linkType) {
            case EMAIL:
                changedIntent = createEmailLinkIntent(replacedUrl);
                break;
            case SMS:
                changedIntent = createSmsLinkIntent(replacedUrl);
                break;
            case TWEET:
                changedIntent = createTweetLinkIntent(replacedUrl);
                break;
            case SHOPPING:
                changedIntent = addLinkExtras(replacedUrl, params);
                break;
            case INFO:
                changedIntent = addLinkExtras(replacedUrl, params);
                break;
            case PHONE:
                changedIntent = createDialIntent(replacedUrl);
                break;
            case MAP:
                changedIntent = createMapIntent(replacedUrl);
                break;
            case YOUTUBE:
                changedIntent = createYoutubeIntent(replacedUrl);
                break;
            case PLAYSTORE:
                changedIntent = createPlayStoreIntent(replacedUrl);
                break;
            case FACEBOOK:
                changedIntent = addLinkExtras(replacedUrl, params);
                break;
            case TWITTER:
                changedIntent = addLinkExtras(replacedUrl, params);
                break;
            case MULTIMEDIA:
                changedIntent = createMultimediaIntent(replacedUrl);
                break;
            default:
                // Types without their own case get an implicit ACTION_VIEW on the resolved URL.
                changedIntent = createViewIntent(replacedUrl);
                break;
            }
        } catch (Exception e) {
            Log.e(AppConstants.TAG, e.getLocalizedMessage(), e);
        }
        return changedIntent;
    }

    /**
     * Serves the share types. It parses with parseWebLink, records both flags, then targets
     * defaultActivityClass or an implicit view. If parsing throws, the whole replaced URL is kept
     * as the link. If the map has no link_url, link becomes null, the trim throws, and
     * createIntent returns null.
     */
    private Intent createDefaultIntent(String replacedUrl) {
        Intent intent;
        if (replacedUrl == null) {
            intent = null;

        } else {
            String link = replacedUrl;
            if (LinkBuilder.containsSeparator(replacedUrl)) {
                try {
                    Map<String, String> mapLink = LinkBuilder.parseWebLink(replacedUrl);
                    link = mapLink.get("link_url");
                } catch (Exception e) {
                    Log.e(AppConstants.TAG, e.getLocalizedMessage(), e);
                }
            }

            this.textEmpty = link.trim().isEmpty();
            this.linkReachable = AppUtils.canOpenUrl(context, link);

            intent = (defaultActivityClass == null) ? new Intent(Intent.ACTION_VIEW) : new Intent(context, defaultActivityClass);
            intent.setData(Uri.parse(link));
        }
        return intent;
    }

    /**
     * Same flow as createDefaultIntent, but it parses with parseExternalLink and always builds an
     * implicit ACTION_VIEW.
     */
    private Intent createViewIntent(String replacedUrl) {
        Intent intent;
        if (replacedUrl == null) {
            intent = null;

        } else {
            String link = replacedUrl;

            if (LinkBuilder.containsSeparator(replacedUrl)) {
                try {
                    Map<String, String> mapLink = LinkBuilder.parseExternalLink(replacedUrl);
                    link = mapLink.get("link_url");
                } catch (Exception e) {
                    Log.e(AppConstants.TAG, e.getLocalizedMessage(), e);
                }
            }
            this.textEmpty = link.trim().isEmpty();
            this.linkReachable = AppUtils.canOpenUrl(context, link);

            intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(Uri.parse(link));

        }
        return intent;
    }

    /**
     * Creates the default intent and adds the link extras.
     * The params are expected as (single link flag, list of links, index of the link).
     */
    private Intent addLinkExtras(String replacedUrl, Object... params) {
        // A null replacedUrl gives a null intent here; createIntent then returns null whether or
        // not the extras step runs.
        final Intent intent = createDefaultIntent(replacedUrl);
        // Any other count leaves the intent without extras.
        if (params != null && params.length == 3) {
            try {
                // A failed cast is caught below, and the intent goes out without extras. For
                // example, params (true, list, 2) put list.get(2) under "link", while (false,
                // list, 2) put the whole list under "links" and 2 under "linkIdx".
                boolean isSingle = (Boolean) params[0];
                List<Link> links = (List<Link>) params[1];
                int index = (Integer) params[2];

                // An index outside the list throws an exception that is not caught here, so
                // createIntent returns null.
                if (isSingle) {
                    intent.putExtra("link", (Parcelable) links.get(index));
                } else {
                    // The list must be an ArrayList. Any other List type fails this cast before
                    // putting any extra and falls into the catch.
                    intent.putParcelableArrayListExtra("links", (ArrayList<Link>) links);
                    intent.putExtra("linkIdx", index);
                }
                return intent;
            } catch (ClassCastException e) {
                // ignored
            }
        }
        return intent;
    }

    /**
     * Static and independent of instance state. It views the file through a file URI with the PDF
     * MIME type, so the system resolves the viewer.
     */
    public static Intent createPdfIntent(File file) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(Uri.fromFile(file), "application/pdf");
        return intent;
    }

    /**
     * Same as createViewIntent, except that it parses with parseYoutubeLink.
     */
    private Intent createYoutubeIntent(String replacedUrl) {
        Intent intent;
        if (replacedUrl == null) {
            intent = null;

        } else {
            String link = replacedUrl;

            if (LinkBuilder.containsSeparator(replacedUrl)) {
                try {
                    Map<String, String> mapLink = LinkBuilder.parseYoutubeLink(replacedUrl);
                    link = mapLink.get("link_url");
                } catch (Exception e) {
                    Log.e(AppConstants.TAG, e.getLocalizedMessage(), e);
                }
            }

            this.textEmpty = link.trim().isEmpty();
            this.linkReachable = AppUtils.canOpenUrl(context, link);

            intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(Uri.parse(link));
        }
        return intent;
    }

    /**
     * Parses with parseMultimediaLink and targets viewerClass when it is set. It updates textEmpty
     * but not linkReachable.
     */
    private Intent createMultimediaIntent(String replacedUrl) {
        Intent intent;
        if (replacedUrl == null) {
            intent = null;

        } else {
            String link = replacedUrl;

            if (LinkBuilder.containsSeparator(replacedUrl)) {
                try {
                    Map<String, String> mapLink = LinkBuilder.parseMultimediaLink(replacedUrl);
                    link = mapLink.get("link_url");
                } catch (Exception e) {
                    Log.e(AppConstants.TAG, e.getLocalizedMessage(), e);
                }
            }

            this.textEmpty = link.trim().isEmpty();

            intent = (viewerClass == null) ? new Intent(Intent.ACTION_VIEW) : new Intent(context, viewerClass);
            intent.setData(Uri.parse(link));
        }
        return intent;
    }

    /**
     * Same as createViewIntent, except that it parses with parseMapLink.
     */
    private Intent createMapIntent(String replacedUrl) {
        Intent intent;
        if (replacedUrl == null) {
            intent = null;

        } else {
            String link = replacedUrl;

            if (LinkBuilder.containsSeparator(replacedUrl)) {
                try {
                    Map<String, String> mapLink = LinkBuilder.parseMapLink(replacedUrl);
                    link = mapLink.get("link_url");
                } catch (Exception e) {
                    Log.e(AppConstants.TAG, e.getLocalizedMessage(), e);
                }
            }

            this.textEmpty = link.trim().isEmpty();
            this.linkReachable = AppUtils.canOpenUrl(context, link);

            intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(Uri.parse(link));
        }
        return intent;
    }

    /**
     * Identical to createViewIntent, including its use of parseExternalLink.
     */
    private Intent createPlayStoreIntent(String replacedUrl) {
        Intent intent;
        if (replacedUrl == null) {
            intent = null;

        } else {
            String link = replacedUrl;

            if (LinkBuilder.containsSeparator(replacedUrl)) {
                try {
                    Map<String, String> mapLink = LinkBuilder.parseExternalLink(replacedUrl);
                    link = mapLink.get("link_url");
                } catch (Exception e) {
                    Log.e(AppConstants.TAG, e.getLocalizedMessage(), e);
                }
            }

            this.textEmpty = link.trim().isEmpty();
            this.linkReachable = AppUtils.canOpenUrl(context, link);

            intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(Uri.parse(link));
        }
        return intent;
    }

    /**
     * With a separator, the parsed tweet_link and the localized text become the share text, and
     * textEmpty follows link_url. Without one, the raw URL itself is shared, and textEmpty follows
     * it. A parse failure is logged, leaving intent null and both flags unchanged.
     */
    private Intent createTweetLinkIntent(String replacedUrl) {
        Intent intent = null;
        if (replacedUrl != null) {
            if (LinkBuilder.containsSeparator(replacedUrl)) {
                try {
                    Map<String, String> linkMap = LinkBuilder.parseTweetLink(replacedUrl);
                    String tweetLink = linkMap.get("tweet_link");
                    String tweetText = linkMap.get("text");
                    tweetText = AppUtils.pickLocalizedText(tweetText);
                    String linkUrl = linkMap.get("link_url");

                    this.textEmpty = linkUrl == null || linkUrl.trim().isEmpty();

                    intent = createTweetIntent(tweetLink, tweetText);
                } catch (Exception e) {
                    Log.e(AppConstants.TAG, e.getLocalizedMessage(), e);
                }

            } else {
                this.textEmpty = replacedUrl.trim().isEmpty();
                intent = createShareIntent(replacedUrl);
            }
        }
        return intent;
    }

    /**
     * Wraps a plain-text ACTION_SEND in a system chooser with no title.
     */
    private static Intent createShareIntent(String shareText) {
        Intent sendIntent = new Intent(Intent.ACTION_SEND);
        sendIntent.setType("text/plain");
        sendIntent.putExtra(Intent.EXTRA_TEXT, shareText);

        return Intent.createChooser(sendIntent, null);
    }

    /**
     * Creates a share {@link Intent} whose text is the tweet text followed by the tweet link.
     *
     * @param tweetLink link attached to the tweet
     * @param tweetText tweet content
     * @return tweet intent
     */
    public static Intent createTweetIntent(String tweetLink, String tweetText) {
        // A null link or a null text gives an empty message.
        String twitterMessage = "";

        if (tweetLink != null && tweetText != null) {
            twitterMessage = tweetLink.trim();
            tweetText = tweetText.trim();
            // When both trimmed parts are present, the text comes first, then the link: text " Hi
            // " and link "abc" give "Hi abc". An empty link leaves only the text, and an empty
            // text with a link leaves only the link.
            if (!twitterMessage.isEmpty() && !tweetText.isEmpty()) {
                twitterMessage = String.format("%s %s", tweetText, twitterMessage);
            } else if (twitterMessage.isEmpty()) {
                twitterMessage = tweetText;
            }
        }

        return createShareIntent(twitterMessage);
    }

    /**
     * Creates a {@link Intent} that is targeted for ACTION_DIAL with phone number is taken from
     * the original url.
     *
     * @param replacedUrl original url contains phone number
     * @return dial intent
     */
    private Intent createDialIntent(String replacedUrl) {
        // The number is the parsed "number" entry, or the raw URL when there is no separator. A
        // parse failure keeps the raw URL and leaves textEmpty unchanged.
        Intent intent;
        if (replacedUrl == null) {
            intent = null;

        } else {
            String number = replacedUrl;

            if (LinkBuilder.containsSeparator(replacedUrl)) {
                try {
                    Map<String, String> mapLink = LinkBuilder.parsePhoneLink(replacedUrl);
                    number = mapLink.get("number");

                    String linkUrl = mapLink.get("link_url");
                    this.textEmpty = linkUrl == null || linkUrl.trim().isEmpty();
                } catch (Exception e) {
                    Log.e(AppConstants.TAG, e.getLocalizedMessage(), e);
                }
            } else {
                this.textEmpty = replacedUrl.trim().isEmpty();
            }

            intent = new Intent(Intent.ACTION_DIAL, Uri.parse(number));
            // setData replaces the URI passed to the constructor, so the dialer receives the tel:
            // form.
            intent.setData(Uri.parse("tel:" + number));
        }

        return intent;
    }

    /**
     * With a separator, the mail goes to the parsed address (empty when missing) with the parsed
     * subject and localized text. Without one, the raw URL is the single recipient with an empty
     * subject and body.
     */
    private Intent createEmailLinkIntent(String replacedUrl) {
        Intent intent = null;
        if (replacedUrl != null) {
            if (LinkBuilder.containsSeparator(replacedUrl)) {
                try {
                    Map<String, String> linkMap = LinkBuilder.parseEmailLink(replacedUrl);
                    String email = linkMap.get("email_address");
                    email = email == null ? "" : email;
                    String[] receivers = new String[] { email };
                    String subject = linkMap.get("email_subject");
                    String body = linkMap.get("text");
                    String linkUrl = linkMap.get("link_url");

                    body = AppUtils.pickLocalizedText(body);
                    this.textEmpty = linkUrl == null || linkUrl.trim().isEmpty();

                    intent = createEmailIntent(receivers, subject, body);
                } catch (Exception e) {
                    Log.e(AppConstants.TAG, e.getLocalizedMessage(), e);
                }
            } else {
                String[] receivers = new String[] { replacedUrl };
                this.textEmpty = replacedUrl.trim().isEmpty();

                intent = createEmailIntent(receivers, null, null);
            }
        }
        return intent;
    }

    /**
     * A null subject or text becomes an empty string, so both extras are always strings; the
     * message/rfc822 type targets mail apps.
     */
    public static Intent createEmailIntent(String[] to, String subject, String text) {
        subject = subject == null ? "" : subject;
        text = text == null ? "" : text;

        final Intent intent = new Intent(android.content.Intent.ACTION_SEND);
        intent.setType("message/rfc822");
        intent.putExtra(Intent.EXTRA_EMAIL, to);
        intent.putExtra(Intent.EXTRA_SUBJECT, subject);
        intent.putExtra(Intent.EXTRA_TEXT, text);
        return intent;
    }

    /**
     * Reuses parsePhoneLink. A missing or empty number gives a bare "sms:" URI, and the localized
     * text becomes the body, empty when missing. Without a separator, the raw URL is appended to
     * "sms:".
     */
    private Intent createSmsLinkIntent(String replacedUrl) {
        Intent intent = null;
        if (replacedUrl != null) {
            if (LinkBuilder.containsSeparator(replacedUrl)) {
                try {
                    Map<String, String> phoneLink = LinkBuilder.parsePhoneLink(replacedUrl);
                    String phoneNumber = phoneLink.get("number");
                    String uri = phoneNumber == null || phoneNumber.isEmpty() ? "sms:" : "sms:" + phoneNumber;
                    String body = phoneLink.get("text");
                    body = AppUtils.pickLocalizedText(body);
                    body = body == null || body.isEmpty() ? "" : body;


                    String linkUrl = phoneLink.get("link_url");
                    this.textEmpty = linkUrl == null || linkUrl.trim().isEmpty();

                    intent = createSmsIntent(uri, body);
                } catch (Exception e) {
                    Log.e(AppConstants.TAG, e.getLocalizedMessage(), e);
                }
            } else {
                this.textEmpty = replacedUrl.trim().isEmpty();
                intent = createSmsIntent("sms:" + replacedUrl, "");
            }
        }

        return intent;
    }

    /**
     * Builds an ACTION_VIEW on the sms URI and carries the body in the "sms_body" extra.
     */
    private static Intent createSmsIntent(String uri, String body) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(Uri.parse(uri));
        intent.putExtra("sms_body", body);
        return intent;
    }
}
