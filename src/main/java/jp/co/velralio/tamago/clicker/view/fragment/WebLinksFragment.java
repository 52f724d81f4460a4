/*
 * Shows a horizontal strip of link buttons and tracks which link is selected. onCreate picks the
 * list and index, or the single link, from the intent extras or the saved bundle and selects it;
 * onCreateView then adds one row per share-type link and marks the selected row. Clicking another
 * row moves the highlight and, once setDisplayFragment has been called, loads that link's URL in
 * the WebDisplayFragment. WebDisplayFragment reads getSelectedLink for its action dialog and
 * bookmark callbacks, and the saved bundle keeps the list, the selected index, the scroll offset
 * and the visibility flag.
 */
package jp.co.velralio.tamago.clicker.view.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import jp.co.velralio.tamago.clicker.util.AppUtils;
import jp.co.velralio.tamago.clicker.util.LinkIntents;
import jp.co.velralio.tamago.clicker.model.Link;

/**
 * A fragment for managing or displaying web links.
 */
public final class WebLinksFragment extends Fragment implements
        View.OnClickListener {

    /** Provides horizontal scrolling of the links layout. */
    HorizontalScrollView linkScrollView;

    /** Provides containment of the link views. */
    LinearLayout linksLayout;

    /** Indicates whether to display links or not. */
    boolean linksDisplayed;
    /** Contains collection of web link information. */
    List<Link> links;
    /** Initially selected link. */
    Link curLink;
    /** Selected link. */
    Link selectedLink;

    /** Bookmark state for the current link or URL. */
    boolean bookmarked;

    /** Web display fragment. */
    WebDisplayFragment displayFragment;

    /**
     * Constructor.
     */
    public WebLinksFragment() {
        // Everything starts empty; onCreate chooses the selection and setDisplayFragment supplies
        // the display fragment.
        this.linksDisplayed = false;
        this.links = null;
        this.curLink = null;
        this.selectedLink = null;
        this.bookmarked = false;
        this.displayFragment = null;
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Get selected link
        boolean haveLinks = false;
        // Same presence checks as WebDisplayFragment; when both extras exist, the list wins.
        final Bundle extras = getActivity().getIntent().getExtras();
        if ((extras != null)
                && (extras.getParcelableArrayList("links")
                        != null)) {
            haveLinks = true;
        }

        boolean haveLink = false;
        if ((extras != null)
                && (extras.getParcelable("link") != null)) {
            haveLink = true;
        }

        if (haveLinks) {
            final int linkIdx;
            // After recreation the saved list and index replace the intent's; the saved index is
            // the position of the selection made before, so a clicked link stays selected.
            if (savedInstanceState == null) {
                this.links = extras
                        .getParcelableArrayList("links");
                linkIdx = extras.getInt("linkIdx");
            } else {
                this.links = savedInstanceState
                        .getParcelableArrayList("links");
                linkIdx = savedInstanceState.getInt("linkIdx");
            }
            selectLink(this.links.get(linkIdx));
        } else if (haveLink) {
            // The single-link case keeps the link as curLink as well as selecting it; with neither
            // extra nothing is selected and selectedLink stays null.
            if (savedInstanceState == null) {
                this.curLink = extras.getParcelable("link");
            } else {
                this.curLink = savedInstanceState.getParcelable(
                        "link");
            }
            selectLink(this.curLink);
        }
    }

    @Override
    public View onCreateView(final LayoutInflater inflater,
            final ViewGroup container, final Bundle savedInstanceState) {
        // Get the layout
        final View ret = inflater.inflate(AppUtils.getLayoutId(getActivity(),
                "zclicker_fragment_weblinks"), container, false);

        this.linkScrollView = (HorizontalScrollView) ret.findViewById(
                AppUtils.getViewId(getActivity(),
                        "zclicker_linkScrollView"));
        this.linksLayout = (LinearLayout) ret.findViewById(
                AppUtils.getViewId(getActivity(), "zclicker_linkLayout"));

        // Only links for which isShareType returns true get a row. Without a list, the
        // whole fragment view is hidden.
        if (this.links != null) {
            // Links of other types get no row, but they remain in the list and in saved state.
            for (final Link link : this.links) {
                if (LinkIntents.isShareType(link.getLinkType())) {
                    // Inflate the web link item layout and add it as a child nested in the layout
                    final View view = inflater.inflate(AppUtils.getLayoutId(
                            getActivity(),
                            "zclicker_view_web_link"), this.linksLayout, false);
                    // Each row is inflated with the links layout as parent for its layout
                    // parameters, then added by hand.
                    this.linksLayout.addView(view);

                    // Configure current link icon selected state
                    final Button background = (Button) view.findViewById(
                    		AppUtils.getViewId(getActivity(), 
                    				"zclicker_backgroundButton"));
                    // selectedLink is set whenever a list exists, since onCreate selected an
                    // entry; only the matching row gets the selected frame, and the rest keep the
                    // layout's default background.
                    if (this.selectedLink.equals(link)) {
                        background.setBackgroundResource(
                        		AppUtils.getDrawableId(getActivity(), 
                                        "zclicker_bg_weblink_frame_selected"));
                    }
                    
                    // Configure link icon
                    final ImageView linkIcon = (ImageView) view.findViewById(
                    		AppUtils.getViewId(getActivity(),
                                    "zclicker_linkIcon"));
                    final int linkIconId = Link.getListTitleRes(getActivity(), link);
                    linkIcon.setImageResource(linkIconId);

                    final TextView label = (TextView) view.findViewById(
                    		AppUtils.getViewId(getActivity(), 
                    				"zclicker_linkLabel"));

                    // Configure link label
                    final String title = AppUtils.replaceCaretWithNewline(
                            link.getDisplayUrl());
                    label.setText(title);

                    // The link is tagged on both the row and its button: onClick reads the
                    // button's tag, while findViewWithTag matches tags by equals and returns the
                    // row before its button.
                    view.setTag(link);
                    background.setTag(link);
                    background.setOnClickListener(this);
                }
            }
        } else {
            ret.setVisibility(View.GONE);
        }

        // Scroll offset and strip visibility are restored only after recreation; on first creation
        // the scroll view keeps its layout visibility.
        if (savedInstanceState != null) {
            final int scrollValue = savedInstanceState.getInt(
                    "linksScrollValue", 0);
            this.linkScrollView.scrollTo(scrollValue, 0);
            this.linksDisplayed = savedInstanceState.getBoolean(
                    "linksDisplayed", false);
            this.linkScrollView.setVisibility(this.linksDisplayed ? View.VISIBLE : View.GONE);
        }

        getFragmentManager().findFragmentById(
                AppUtils.getViewId(getActivity(),
                        "zclicker_fragment_webdisplay"));
        WebDisplayFragment.notifyLinksChanged();

        getFragmentManager().findFragmentById(
                AppUtils.getViewId(getActivity(),
                        "zclicker_fragment_webdisplay"));
        WebDisplayFragment.notifyLinksCleared();

        return ret;
    }

    @Override
    public void onSaveInstanceState(final Bundle outState) {
        super.onSaveInstanceState(outState);
        // Without a list only the single link is saved. The index is found with indexOf, that is
        // by equals, and the cast holds because the list came from getParcelableArrayList.
        if (this.links != null) {
            outState.putInt("linkIdx",
                    this.links.indexOf(this.selectedLink));
            outState.putParcelableArrayList("links",
                    (ArrayList<Link>) this.links);
        }
        outState.putParcelable("link", this.selectedLink);
        outState.putBoolean("linksDisplayed",
                this.linksDisplayed);
        // The horizontal scroll offset in pixels, read back in onCreateView.
        outState.putInt("linksScrollValue",
                this.linkScrollView.getScrollX());
    }

    /**
     * @param displayFragment the webDisplayFragment to set
     */
    public final void setDisplayFragment(final WebDisplayFragment displayFragment) {
        this.displayFragment = displayFragment;
    }

    /*
     * Event handlers.
     */

    @Override
    public void onClick(final View view) {
        final Object tag = view.getTag();
        // Only views tagged with a Link react, and clicking the already selected link does
        // nothing.
        if ((tag != null) && (tag instanceof Link)) {
            final Link link = (Link) tag;
            if (!this.selectedLink.equals(link)) {
                // Clear previous selected items
                View selectedView = this.linksLayout.findViewWithTag(
                        this.selectedLink);
                if (selectedView != null) {
                    final Button background = (Button) selectedView.findViewById(
                    		AppUtils.getViewId(getActivity(), 
                    				"zclicker_backgroundButton"));
                    background.setBackgroundResource(
                    		AppUtils.getDrawableId(getActivity(), 
                                    "zclicker_selector_weblink_frame_states"));
                }
                
                // Set new current
                selectLink(link);

                // Update selected items
                selectedView = this.linksLayout.findViewWithTag(this.selectedLink);
                if (selectedView != null) {
                    final Button background = (Button) selectedView
                    		.findViewById(AppUtils.getViewId(getActivity(), 
                    				"zclicker_backgroundButton"));
                    background.setBackgroundResource(
                    		AppUtils.getDrawableId(getActivity(), 
                                    "zclicker_bg_weblink_frame_selected"));
                }

                // If we have a display fragment, trigger its link displayer
                if (this.displayFragment != null) {
                    // The URL to open is the data of the intent that LinkIntents builds for the
                    // link; openLink loads it, which also makes it the display fragment's url.
                    final LinkIntents linkIntents = new LinkIntents(getActivity(), null, null);
                    final Intent urlIntent = linkIntents.createIntent(this.selectedLink, null);
                    final String url = urlIntent.getData().toString();
                    this.displayFragment.openLink(url, this.selectedLink);
                }
            }
        }
    }

    private void selectLink(final Link link) {
        // bookmarked is taken from hasNote at the moment of selection.
        this.selectedLink = link;
        this.bookmarked = link.hasNote();
    }

    /**
     * Provides access to the selected link, if one exists.
     *
     * @return The selected link, possibly null.
     */
    public final Link getSelectedLink() {
        return this.selectedLink;
    }
}
