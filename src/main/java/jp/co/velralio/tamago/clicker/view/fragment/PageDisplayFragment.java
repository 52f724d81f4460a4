/*
 * Shows one page's hotspots and links in PageHotspotsView and opens the link a user taps. onCreate
 * takes the Page from the "pageParcel" argument, or else loads it by database id, attaching each
 * link to the hotspot whose id equals its numOrder. onItemClick sends a tapped link down one of
 * three paths: a short URL is expanded by LongUrlTask (ending in onResolved, onError or
 * onAborted), a PDF is downloaded by PdfDownloadTask (ending in openFile, onPdfDownloadError or
 * onDownloadCancelled), and any other link starts an activity through openLink. The pending fields
 * carry the tapped link across the expansion, and errors that arrive while paused are stored and
 * shown in onResume.
 */
package jp.co.velralio.tamago.clicker.view.fragment;

import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;

import java.io.File;
import java.util.List;
import java.util.Locale;

import jp.co.velralio.tamago.clicker.category.HotspotHelper;
import jp.co.velralio.tamago.clicker.category.LinkDao;
import jp.co.velralio.tamago.clicker.category.PageHelper;
import jp.co.velralio.tamago.clicker.download.PdfDownloadListener;
import jp.co.velralio.tamago.clicker.download.PdfDownloadTask;
import jp.co.velralio.tamago.clicker.rvs.LinkBuilder;
import jp.co.velralio.tamago.clicker.server.LongUrlListener;
import jp.co.velralio.tamago.clicker.server.LongUrlTask;
import jp.co.velralio.tamago.clicker.util.ActivityTracker;
import jp.co.velralio.tamago.clicker.util.AppUtils;
import jp.co.velralio.tamago.clicker.util.LinkIntents;
import jp.co.velralio.tamago.clicker.util.NetworkUtils;
import jp.co.velralio.tamago.clicker.AppConstants;
import jp.co.velralio.tamago.clicker.model.Hotspot;
import jp.co.velralio.tamago.clicker.model.Link;
import jp.co.velralio.tamago.clicker.model.LinkType;
import jp.co.velralio.tamago.clicker.model.Page;
import jp.co.velralio.tamago.clicker.view.MediaPlayerActivity;
import jp.co.velralio.tamago.clicker.view.WebDisplayActivity;
import jp.co.velralio.tamago.clicker.view.custom.OnActionClickListener;
import jp.co.velralio.tamago.clicker.view.custom.PageHotspotsView;
import jp.co.velralio.tamago.clicker.view.dialog.ActionDialog;
import jp.co.velralio.tamago.clicker.view.dialog.CategoryListener;
import jp.co.velralio.tamago.clicker.view.host.BaseFragmentActivity;

public final class PageDisplayFragment extends Fragment implements View.OnClickListener, AdapterView.OnItemClickListener,
		PdfDownloadListener, LongUrlListener, OnActionClickListener, CategoryListener {
	/**
	 * Integer.MIN_VALUE means there is no database page id, and the page then comes only from the
	 * parcel.
	 */
	int dbPageId = Integer.MIN_VALUE;
	Page page = null;

	private DialogInterface.OnClickListener errorClickListener = new PageDisplayDismissListener(this, (byte) 0);
	private DialogInterface.OnClickListener retryClickListener = new PageDisplayResetListener(this, (byte) 0);
	private DialogInterface.OnCancelListener cancelListener = new PageDisplayCancelListener(this, (byte) 0);

	PageHotspotsView hotspotsView;
	PdfDownloadTask pdfTask;
	/**
	 * Id of the link whose bookmark button is restored in onCreateView; Integer.MIN_VALUE means
	 * none.
	 */
	int linkId = Integer.MIN_VALUE;
	Link bookmarkLink;
	ImageView bookmarkButton;
	LongUrlTask urlCheckTask;
	/**
	 * Set when a short-URL expansion starts and read by onResolved, which resets them afterwards.
	 */
	Hotspot pendingHotspot = null;
	Link pendingLink = null;
	int pendingIndex = -1;
	/**
	 * Error text kept so that onResume can show it if the error arrived while the fragment was
	 * paused.
	 */
	String pendingErrorMessage;
	boolean paused;
	boolean hasUrlError;
	/**
	 * Once true, onResume does not show the stored error again.
	 */
	boolean errorShown;
	FrameLayout overlayFrame = null;
	/**
	 * Id of the selected hotspot saved for onCreateView to reselect; -1 means none.
	 */
	private int selectedHotspot = -1;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// On first creation the fragment arguments are used, falling back to the activity's intent
		// extras; a parceled page wins over a database id.
		if (savedInstanceState == null) {
			Bundle args = getArguments();
			if (args == null)
				args = getActivity().getIntent().getExtras();
			if (page == null)
				page = (Page) args.getParcelable("pageParcel");
			if (page == null)
				dbPageId = args.getInt("dbPageId", Integer.MIN_VALUE);
		} else {
			dbPageId = savedInstanceState.getInt("dbPageId");
			linkId = savedInstanceState.getInt("linkId", Integer.MIN_VALUE);
			selectedHotspot = savedInstanceState.getInt("selectedHotspot", -1);
		}

		if (page == null && dbPageId != Integer.MIN_VALUE) {
			Page dbPage = PageHelper.loadPage(getActivity(), dbPageId);
			List<Hotspot> hotspots = HotspotHelper.loadHotspots(getActivity(), dbPageId);
			List<Link> links = LinkDao.findByPageId(getActivity(), dbPageId);

			if (dbPage != null && hotspots != null && links != null) {
				for (Hotspot h : hotspots) {
					for (Link l : links) {
						// A link's numOrder holds the id of the hotspot it belongs to.
						if (l.getNumOrder() == h.getId())
							h.getLinks().add(l);
					}

					// Links already attached are removed so that later hotspots do not scan them
					// again. For example, links with numOrder 5, 5, 7 and hotspots 5 and 7 give
					// hotspot 5 two links and hotspot 7 one.
					links.removeAll(h.getLinks());
				}

				// Drop hotspots that ended up without any link.
				for (int i = 0; i < hotspots.size(); i++) {
					if (hotspots.get(i).getLinks().isEmpty()) {
						hotspots.remove(i);
						i--;
					}
				}

				dbPage.setHotspots(hotspots);
			}

			// The page is kept even if hotspots or links failed to load; it then has no hotspots
			// set here.
			if (dbPage != null)
				page = dbPage;
		}

		// Without a page nothing can be shown, so the host activity is finished.
		if (page == null) {
			Log.e(AppConstants.TAG, String.format("(%s) Page should not be null",
					PageDisplayFragment.class.getSimpleName()));
			getActivity().finish();
		}
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Retaining the instance keeps page, the tasks and the pending fields across configuration
		// changes.
		setRetainInstance(true);

		if (page != null) {
			// A page for which isComplete is true gets an OK dialog and no automatic opening of a
			// link.
			if (page.isComplete()) {
				AppUtils.showOkDialog(getActivity(), null, getActivity().getString(
						AppUtils.getStringId(getActivity(), "zclicker_ids_err_msg_nogps_with_nearinfo_links_android")));

				return;
			}

			// Only on first creation: if exactly one link of the hotspot has no near-info or is
			// selected, it is opened straight away. With links [A matching, B, C] count is 1 and
			// targetIndex 0, so A opens; with two matches nothing opens.
			if (savedInstanceState == null && page.findHotspotAt() != null) {
				List<Link> links = page.findHotspotAt().getLinks();
				int count = 0;
				int targetIndex = 0;

				for (int i = 0; i < links.size(); i++) {
					Link l = links.get(i);
					if (l.hasNoNearInfo() || l.isSelected()) {
						count++;
						targetIndex = i;
					}
				}

				SharedPreferences pref = AppUtils.getPreferences(getActivity());
				// The setting defaults to true, and is also taken as true when no preferences are
				// available.
				final boolean openIfOne = pref != null ? pref.getBoolean("pref_key_item_links", true) : true;
				if (openIfOne && count == 1)
					onItemClick(null, null, targetIndex, 0);
			}
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		paused = false;

		// The title is the display name up to "|", so "Menu|x" gives "Menu"; an empty result falls
		// back to the page-hotspots title resource.
		String text = "";
		if (page != null && page.getDisplayName() != null)
			text = AppUtils.substringBefore(page.getDisplayName(), "|");

		if (text != null && !text.isEmpty())
			getActivity().setTitle(text);
		else
			getActivity().setTitle(getActivity().getString(
					AppUtils.getStringId(getActivity(), "zclicker_ids_lbl_title_page_hotspots")));

		BaseFragmentActivity baseActivity = (BaseFragmentActivity) getActivity();
		baseActivity.setReturnButtonText(baseActivity.getString(
				AppUtils.getStringId(getActivity(), "zclicker_ids_lbl_back")));

		if (hotspotsView != null && !hotspotsView.isLinksCollapsed()) {
			// Links are displayed, so wire up the show/hide button.
			baseActivity.configureShowHideButton(true, this);
			hotspotsView.setShowHideButton(baseActivity.getShowHideButton());
		} else {
			baseActivity.configureShowHideButton(false, this);
		}

		// Shows an error that arrived while paused, when onError and onPdfDownloadError could not
		// show it.
		if (hasUrlError && !errorShown) {
			AppUtils.showOkDialogWithCancel(getActivity(), retryClickListener, cancelListener, pendingErrorMessage);
			errorShown = true;
		}

		// Reattaches the running download to the current activity, whose dialog was released in
		// onPause.
		if (pdfTask != null)
			pdfTask.attach(getActivity(), this);

		ActivityTracker.resume();
	}

	@Override
	public void onPause() {
		super.onPause();
		paused = true;

		if (pdfTask != null)
			pdfTask.releaseDialog();

		// A running expansion is aborted and the overlay removed, so its result never reaches
		// onResolved.
		if (urlCheckTask != null) {
			urlCheckTask.abort();
			resetLoadingState();
		}
	}

	@Override
	public void onDetach() {
		super.onDetach();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		outState.putInt("dbPageId", dbPageId);
		if (bookmarkLink != null)
			outState.putInt("linkId", bookmarkLink.getLinkId());
		// hotspotsView must exist here, since its selected hotspot id is read without a check.
		outState.putInt("selectedHotspot", hotspotsView.getSelectedHotspotId());
		// The retained instance skips onCreate on a configuration change, and its saved state does
		// not come back, so onCreateView reads these fields instead.
		linkId = bookmarkLink != null ? bookmarkLink.getLinkId() : Integer.MIN_VALUE;
		selectedHotspot = hotspotsView.getSelectedHotspotId();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(
				AppUtils.getLayoutId(getActivity(), "zclicker_fragment_pagedisplay"), container, false);

		hotspotsView = (PageHotspotsView) view.findViewById(AppUtils.getViewId(getActivity(), "zclicker_pageHotspotsView"));
		overlayFrame = (FrameLayout) view.findViewById(AppUtils.getViewId(getActivity(), "zclicker_overlayFrame"));

		if (page != null)
			hotspotsView.setPage(page, this, this);

		// The bookmark target is restored only when both a link id and a hotspot were saved. The
		// button is found through its tag, which is the Link object itself.
		if (linkId != Integer.MIN_VALUE && selectedHotspot != -1) {
			hotspotsView.selectHotspot(Integer.valueOf(selectedHotspot));
			Hotspot hotspot = page.findHotspotById(selectedHotspot);
			for (Link link : hotspot.getLinks()) {
				if (link.getLinkId() == linkId) {
					bookmarkButton = (ImageView) hotspotsView.findViewWithTag(link);
					bookmarkLink = link;
					break;
				}
			}
		}

		return view;
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();

		// The download is cancelled along with the view, so a later onResume has no task to
		// reattach.
		hotspotsView.releaseBitmaps();

		if (pdfTask != null) {
			pdfTask.cancel(true);
			pdfTask = null;
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		switch (requestCode) {
			case 1:
				switch (resultCode) {
					// This result code carries the edited link under "link", and its numOrder
					// names the hotspot. The note is copied onto the hotspot's own instance, and
					// the current hotspot is reselected to redraw it.
					case 1048576:
						Link link = (Link) data.getParcelableExtra("link");
						Hotspot hs = page.findHotspotById(link.getNumOrder());

						// indexOf matches by Link.equals; when nothing matches, the stored note is
						// left unchanged.
						int index = hs.getLinks().indexOf(link);
						if (index >= 0) {
							hs.getLinks().get(index).setNote(link.getNote());

							if (link.hasNote())
								link.getNote();

							hotspotsView.selectHotspot(Integer.valueOf(hotspotsView.getSelectedHotspotId()));
						}
				}
		}
	}

	/**
	 * Dropping the reference lets onItemClick and onResolved start a new download, since they only
	 * start one while pdfTask is null.
	 */
	private void clearPdfTask() {
		if (pdfTask != null)
			pdfTask = null;
	}

	/**
	 * Undoes what onItemClick set when the expansion started: it hides the overlay, frees the back
	 * key and enables the buttons again.
	 */
	private void resetLoadingState() {
		if (urlCheckTask != null)
			urlCheckTask = null;

		if (overlayFrame != null)
			overlayFrame.setVisibility(View.GONE);

		final BaseFragmentActivity context = ((BaseFragmentActivity) getActivity());
		context.setBackKeyConsumed(false);
		context.setButtonsEnabled(true);
	}

	/**
	 * replacedUrl is the expanded short URL, or null to use the link as stored. Request code 1
	 * sends the result to onActivityResult.
	 */
	private void openLink(Hotspot hotspot, Link link, String replacedUrl, int position) {
		LinkIntents intents = new LinkIntents(getActivity(), WebDisplayActivity.class, MediaPlayerActivity.class);
		Intent intent = intents.createIntent(link, replacedUrl, false, hotspot.getLinks(), position);

		// A null intent and empty link text both count as an empty link.
		if (intent == null || intents.isTextEmpty()) {
			AppUtils.showOkDialog(getActivity(), errorClickListener, getString(
					AppUtils.getStringId(getActivity(), "zclicker_ids_err_msg_empty_link")));
		} else if (!intents.isLinkReachable()) {
			AppUtils.showOkDialog(getActivity(), errorClickListener, getString(
					AppUtils.getStringId(getActivity(), "zclicker_ids_err_msg_cannot_open_link")));
		} else {
			// The title extra is the link's display URL with carets turned into line breaks.
			intent.putExtra("KEY_CUSTOM_TITLE",
					AppUtils.replaceCaretWithNewline(link.getDisplayUrl()));
			try {
				startActivityForResult(intent, 1);
			} catch (ActivityNotFoundException e) {
				AppUtils.showOkDialog(getActivity(), errorClickListener, getString(
						AppUtils.getStringId(getActivity(), "zclicker_ids_err_msg_cannot_open_link")));
			}
		}
	}

	/**
	 * Returns null after showing the empty-link dialog, so callers must stop when they get null.
	 */
	private String resolveLinkUrl(String src) {
		String linkUrl = src;

		// Structured link strings carry the URL under "link_url".
		if (LinkBuilder.containsSeparator(src)) {
			linkUrl = LinkBuilder.parseWebLink(src).get("link_url");
		}

		if (linkUrl == null || linkUrl.trim().isEmpty()) {
			AppUtils.showOkDialog(getActivity(), errorClickListener, getString(
					AppUtils.getStringId(getActivity(), "zclicker_ids_err_msg_empty_link")));

			return null;
		}

		return linkUrl;
	}

	/**
	 * position indexes the links of the hotspot currently selected in hotspotsView, not a list
	 * owned by the adapter.
	 */
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		Hotspot hotspot = page.findHotspotById(hotspotsView.getSelectedHotspotId());
		Link link = hotspot.getLinks().get(position);
		final LinkType type = link.getLinkType();
		String linkUrl = null;

		// For the default types the link's template is the URL; for a PDF it may be a structured
		// string that resolveLinkUrl unpacks.
		if (Link.defaultTypes.contains(type)) {
			linkUrl = link.getTemplate();

			if (type == LinkType.PDF) {
				linkUrl = resolveLinkUrl(linkUrl);
				if (linkUrl == null)
					return;
			}

			// Short URLs are expanded first; the link is opened once resolved.
			if (LongUrlTask.isShortUrl(linkUrl)) {
				if (NetworkUtils.isNetworkAvailable(getActivity())) {
					// Only one expansion runs at a time; a tap while one is running is ignored.
					if (urlCheckTask == null) {
						pendingHotspot = hotspot;
						pendingIndex = position;
						pendingLink = link;

						urlCheckTask = new LongUrlTask(getActivity(), this);
						urlCheckTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, linkUrl);

						// Back and the buttons stay blocked, and the overlay stays shown, until
						// resetLoadingState runs from onResolved, onError, onAborted or onPause.
						final BaseFragmentActivity context = ((BaseFragmentActivity) getActivity());
						context.setBackKeyConsumed(true);
						context.setButtonsEnabled(false);

						if (overlayFrame != null)
							overlayFrame.setVisibility(View.VISIBLE);
					}
				} else {
					AppUtils.showOkDialog(getActivity(), errorClickListener, getString(
							AppUtils.getStringId(getActivity(), "zclicker_ids_err_msg_failed_to_connect_to_server")));
				}

				return;
			}
		}

		// A PDF that is not a short URL is downloaded from the URL built by AppUtils.buildUrl. A
		// tap during a running download does nothing.
		if (type == LinkType.PDF) {
			if (pdfTask == null) {
				linkUrl = resolveLinkUrl(AppUtils.buildUrl(getActivity(), link));

				if (linkUrl != null) {
					// The file is named after page and link ids, so page 12 and link 3 give
					// "12_3.pdf".
					String pdfName = String.format(Locale.getDefault(), "%d_%d.pdf", link.getPageId(), link
							.getLinkId());

					pdfTask = new PdfDownloadTask(getActivity(), this);
					pdfTask.execute(linkUrl, AppUtils.getPdfDirectory(getActivity()), pdfName);
				}
			}
		} else {
			openLink(hotspot, link, null, position);
		}
	}

	/**
	 * The note holds the bookmark name, and a null note means not bookmarked (onActionClick reads
	 * hasNote as the bookmark flag).
	 */
	@Override
	public void onBookmarked(String newName) {
		bookmarkLink.setNote(newName);

		updateBookmarkIcon(true);
	}

	@Override
	public void onUnbookmarked() {
		bookmarkLink.setNote(null);

		updateBookmarkIcon(false);
	}

	private void updateBookmarkIcon(boolean isBookmarked) {
		int resId = isBookmarked ? AppUtils.getDrawableId(getActivity(), "zclicker_selector_bar_action_bookmark_on_states")
				: AppUtils.getDrawableId(getActivity(), "zclicker_selector_bar_action_bookmark_off_states");

		bookmarkButton.setBackgroundResource(resId);
	}

	/**
	 * Stores the link and its button for the ActionDialog callbacks onBookmarked and
	 * onUnbookmarked, which reach this fragment as the dialog's target.
	 */
	@Override
	public void onActionClick(Link link, View view) {
		bookmarkLink = link;
		bookmarkButton = (ImageView) view;

		Bundle bundle = new Bundle();
		bundle.putBoolean("isBookmarked", link.hasNote());
		bundle.putParcelable("link", link);

		ActionDialog dialog = new ActionDialog();
		dialog.setArguments(bundle);
		dialog.setTargetFragment(this, 0);
		dialog.show(getFragmentManager(), "ActionDialog");
	}

	@Override
	public void openFile(File file) {
		clearPdfTask();

		try {
			Intent intent = LinkIntents.createPdfIntent(file);
			startActivityForResult(intent, 1);

		} catch (ActivityNotFoundException e) {
			AppUtils.showOkDialog(getActivity(), retryClickListener, getString(
					AppUtils.getStringId(getActivity(), "zclicker_ids_err_msg_cannot_open_link")));
		}
	}

	@Override
	public void onDownloadCancelled() {
		clearPdfTask();
	}

	/**
	 * If the fragment is paused, the message waits for onResume; otherwise it is shown now and
	 * marked as shown.
	 */
	@Override
	public void onPdfDownloadError(String errorMessage) {
		clearPdfTask();

		pendingErrorMessage = errorMessage;
		hasUrlError = true;

		if (!paused) {
			AppUtils.showOkDialogWithCancel(getActivity(), retryClickListener, cancelListener, errorMessage);
			errorShown = true;
		}
	}

	@Override
	public void onAborted() {
		resetLoadingState();
	}

	@Override
	public void onResolved(String resolvedUrl) {
		resetLoadingState();

		if (pendingLink.getLinkType() == LinkType.PDF) {
			String newUrl = AppUtils.buildReplacedUrl(getActivity(), pendingLink, resolvedUrl);

			if (pdfTask == null && newUrl != null) {
				String pdfName = String.format(Locale.getDefault(), "%d_%d.pdf", pendingLink.getPageId(),
						pendingLink.getLinkId());

				pdfTask = new PdfDownloadTask(getActivity(), this);
				pdfTask.execute(newUrl, AppUtils.getPdfDirectory(getActivity()), pdfName);
			}
		} else {
			openLink(pendingHotspot, pendingLink, resolvedUrl, pendingIndex);
		}

		// The pending fields are reset on either path, so a later result without a new tap finds
		// no link.
		pendingHotspot = null;
		pendingLink = null;
		pendingIndex = -1;
	}

	/**
	 * Handles a failed expansion the same way as a failed download, with retry and cancel choices.
	 */
	@Override
	public void onError(String errorMessage) {
		resetLoadingState();

		pendingErrorMessage = errorMessage;
		hasUrlError = true;

		if (!paused) {
			AppUtils.showOkDialogWithCancel(getActivity(), retryClickListener, cancelListener, errorMessage);
			errorShown = true;
		}
	}

	@Override
	public void onClick(View view) {
		// Only the host's show/hide button is handled; other clicks are ignored.
		if (view instanceof ImageButton) {
			int id = view.getId();
			if (id == AppUtils.getViewId(getActivity(), "zclicker_showHideButton"))
				hotspotsView.updateShowHideButton((ImageButton) view, false);
		}
	}
}
