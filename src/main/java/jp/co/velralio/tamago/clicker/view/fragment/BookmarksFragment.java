/*
 * Shows the links saved under one bookmark category and opens them. Links are read from the
 * database into `links`, which is the same list the adapter draws from, so reloading refills that
 * list in place. Tapping a row takes one of three paths: a short URL is resolved by a
 * `LongUrlTask` before opening, a PDF is downloaded by a `PdfDownloadTask` and then opened, and
 * anything else is opened at once through `LinkIntents`. The row's action dialog, swipe-delete and
 * the delete button update the bookmark data and the list. Errors from either task are kept in the
 * pending fields so that a dialog which arrives while the fragment is paused is shown on the next
 * resume.
 */
package jp.co.velralio.tamago.clicker.view.fragment;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import jp.co.velralio.tamago.clicker.AppConstants;
import jp.co.velralio.tamago.clicker.category.CategoryDao;
import jp.co.velralio.tamago.clicker.category.LinkCategoryHelper;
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
import jp.co.velralio.tamago.clicker.model.Link;
import jp.co.velralio.tamago.clicker.model.LinkType;
import jp.co.velralio.tamago.clicker.view.MediaPlayerActivity;
import jp.co.velralio.tamago.clicker.view.WebDisplayActivity;
import jp.co.velralio.tamago.clicker.view.adapter.BookmarkAdapter;
import jp.co.velralio.tamago.clicker.view.adapter.BookmarkListener;
import jp.co.velralio.tamago.clicker.view.custom.BookmarksListView;
import jp.co.velralio.tamago.clicker.view.dialog.ActionDialog;
import jp.co.velralio.tamago.clicker.view.dialog.CategoryListener;
import jp.co.velralio.tamago.clicker.view.host.BaseFragmentActivity;
import jp.co.velralio.tamago.clicker.view.host.BaseTabActivity;

/**
 * Provides a view to display the links of a bookmarks category.
 */
public final class BookmarksFragment extends Fragment implements DialogInterface.OnClickListener, View.OnClickListener,
        PdfDownloadListener, LongUrlListener, BookmarkListener, CategoryListener {

    /**
     * Shown only while `links` has entries; `refreshView` swaps it with `emptyLabel`.
     */
    BookmarksListView listView;

    TextView emptyLabel;

    /**
     * Covers the list while a short URL is being resolved; shown when a lookup starts and hidden
     * by `hideOverlay`.
     */
    FrameLayout overlayFrame = null;

    BookmarkAdapter adapter;

    Button deleteButton;

    String category;

    /**
     * This one instance is handed to the adapter in `onCreateView`, so later changes must clear
     * and refill it rather than assign a new list.
     */
    List<Link> links = new ArrayList<Link>();

    /**
     * Non-null while a download is running; `onItemTouchUp`, `onResolved` and the retry path only
     * start a download when it is null.
     */
    PdfDownloadTask pdfTask;

    /**
     * Non-null while a short-URL lookup runs, which stops a second tap from starting another;
     * `hideOverlay` sets it back to null.
     */
    LongUrlTask serverTask;

    /**
     * Read from the arguments and passed to `LinkIntents.createIntent` with the whole list.
     */
    boolean showAllBookmarks;

    /**
     * True between `onPause` and `onResume`; error callbacks check it before showing a dialog.
     */
    boolean paused;

    /**
     * Set when a task reports an error and cleared by either button or by cancelling the retry
     * dialog.
     */
    boolean hasPendingUrl;

    /**
     * True once the error dialog for the pending error is on screen, so `onResume` doesn't show it
     * twice.
     */
    boolean pendingDialogShown;

    /**
     * Holds the error message between a task failure and the retry, then the resolved URL during
     * the retry itself.
     */
    String pendingUrl;

    /**
     * The link whose lookup or download is in flight; the retry path and `onResolved` read it and
     * then reset it to null.
     */
    Link selectedLink = null;

    /**
     * Position of `selectedLink` in `links`, or -1 when no lookup is pending.
     */
    int selectedPosition = -1;

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Keeps this instance, and with it `pdfTask` and `serverTask`, across a configuration
        // change.
        setRetainInstance(true);

        Bundle args = getArguments();
        // Falls back to the host activity's intent extras when the fragment was added without
        // arguments.
        if (args == null) {
            args = getActivity().getIntent().getExtras();
        }
        if (args != null) {
            category = args.getString("category");

            showAllBookmarks = args.getBoolean("allBookmarks", false);
        }

        // With no category nothing is loaded, and the list stays empty.
        if (category != null) {
            if (savedInstanceState == null) {
                // A fresh start reads the links from the database; a restore takes the list and
                // row position from the bundle written in `onSaveInstanceState`.
                reloadLinks();
            } else {
                links = savedInstanceState.getParcelableArrayList("bookmarkParcels");
                linkPosition = savedInstanceState.getInt("linkPosition");
            }
        }
    }

    @Override
    public final void onDestroyView() {
        super.onDestroyView();
    }

    @Override
    public final void onDestroy() {
        super.onDestroy();
        // Empties the shared list that the adapter reads from.
        clearLinks();

        // Cancel any running PDF download together with the fragment; a rotation keeps both
        if (pdfTask != null) {
            pdfTask.cancel(true);
            pdfTask = null;
        }
    }

    @Override
    public final void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        setRetainInstance(true);
    }

    @Override
    public final void onResume() {
        super.onResume();
        paused = false;
        // The category name is used as the screen title.
        getActivity().setTitle(category);
        ((BaseTabActivity) getActivity().getParent()).setBackButtonText(
                getString(AppUtils.getStringId(getActivity(), "zclicker_ids_lbl_title_collection")));

        // Make sure we open any dialog still pending and that was not properly
        // delivered
        if (hasPendingUrl && !pendingDialogShown) {
            // Shows the retry dialog for an error that arrived while paused, with the kept message
            // as its text.
            AppUtils.showOkDialogWithCancel(getActivity(), retryListener, cancelListener, pendingUrl);
            pendingDialogShown = true;
        }

        if (pdfTask != null) {
            // Gives the running download the new activity and this listener, after `onPause`
            // released its dialog.
            pdfTask.attach(getActivity(), this);
        }

        if (category != null) {
            // Reads the list again on each resume, so changes made in the screens opened from here
            // show up.
            reloadLinks();
        }

        ActivityTracker.onScreenResumed();
    }

    @Override
    public final void onPause() {
        super.onPause();
        paused = true;

        if (pdfTask != null) {
            // Releases the download's dialog so that it doesn't outlive this activity; `onResume`
            // attaches it again.
            pdfTask.releaseDialog();
        }

        if (serverTask != null) {
            // A lookup is stopped rather than kept: the overlay is hidden and the back key is
            // restored, so the user must tap the link again.
            serverTask.abort();
            hideOverlay();
        }
    }

    @Override
    public final void onStop() {
        super.onStop();

        // A false result is only logged; nothing else reacts to it.
        if (!PageHelper.isDatabaseConsistent(getActivity())) {
            Log.e(AppConstants.TAG,
                    String.format("(%s) Error cleaning unused pages", BookmarksFragment.class.getSimpleName()));
        }
    }

    @Override
    public final void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The cast holds because `links` is created as an `ArrayList` and is only replaced by the
        // `ArrayList` returned on restore.
        outState.putParcelableArrayList("bookmarkParcels", (ArrayList<Link>) links);
        outState.putInt("linkPosition", linkPosition);

    }

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(
                AppUtils.getLayoutId(getActivity(), "zclicker_fragment_bookmarks"), container, false);

        // The adapter shares `links` and reports row events back through the `BookmarkListener`
        // methods below.
        adapter = new BookmarkAdapter(getActivity(), links);
        adapter.setListener(this);

        listView = (BookmarksListView) view.findViewById(AppUtils.getViewId(getActivity(),
                "zclicker_listView"));
        listView.setAdapter(adapter);

        emptyLabel = (TextView) view.findViewById(AppUtils.getViewId(getActivity(),
                "zclicker_emptyBookmarksLabel"));
        emptyLabel.setTextColor(AppUtils.getCustomFontColor(getActivity()));

        deleteButton = (Button) view.findViewById(AppUtils.getViewId(getActivity(),
                "zclicker_deleteButton"));
        deleteButton.setOnClickListener(this);
        // Hidden by default; while it stays gone, its click path in `onClick` is not reachable
        // from this view.
        deleteButton.setVisibility(View.GONE);

        overlayFrame = (FrameLayout) view.findViewById(AppUtils.getViewId(getActivity(),
                "zclicker_overlayFrame"));

        // Sets the list or empty-label visibility for links that were loaded in `onCreate` before
        // the view existed.
        refreshView();
        return view;
    }

    @Override
    public final void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request code 1 is used when a link is opened
        if (requestCode == 1) {
            // This result code asks for the bookmarks to be reloaded
            if (resultCode == 1048576) {
                if (category != null) {
                    reloadLinks();
                    if (adapter != null) {
                        refreshView();
                    }
                }
            }

            // Any result for code 1 refreshes the view, whether or not the list was reloaded.
            if (adapter != null) {
                refreshView();
            }
        }
    }

    private void refreshView() {
        // Redraws the rows first, then shows the list when there is at least one link and the
        // empty label when there are none.
        adapter.notifyDataSetChanged();
        if (links.size() > 0) {
            listView.setVisibility(View.VISIBLE);
            emptyLabel.setVisibility(View.GONE);
        } else {
            listView.setVisibility(View.GONE);
            emptyLabel.setVisibility(View.VISIBLE);
        }
    }

    private void clearLinks() {
        links.clear();
    }

    private void reloadLinks() {
        clearLinks();
        // A null result from the helper leaves the list empty instead of failing.
        List<Link> linkList = LinkCategoryHelper.getLinksByCategoryName(getActivity(), category);
        if (linkList != null) {
            links.addAll(linkList);
        }

        // Before `onCreateView` there is no adapter or view to refresh.
        if (adapter != null) {
            refreshView();
        }
    }

    private void clearPdfTask() {
        // Drops only the reference, so that a new download can start; the task itself is not
        // cancelled here.
        if (pdfTask != null) {
            pdfTask = null;
        }
    }

    private void hideOverlay() {
        if (serverTask != null) {
            serverTask = null;
        }

        if (overlayFrame != null) {
            overlayFrame.setVisibility(View.GONE);
        }

        ((BaseFragmentActivity) getActivity()).setBackKeyConsumed(false);
        ((BaseTabActivity) getActivity().getParent()).setBackButtonEnabled(true);
    }

    /**
     * `url` overrides the link's own address when not null, as for a resolved short URL;
     * `position` tells `LinkIntents` which entry of `links` is opened.
     */
    private void openLink(Link link, String url, int position) {
        LinkIntents intents = new LinkIntents(getActivity(), WebDisplayActivity.class, MediaPlayerActivity.class);
        Intent intent = intents.createIntent(link, url, Boolean.valueOf(showAllBookmarks), links,
                Integer.valueOf(position));
        // A null intent or empty link text shows the empty-link message; an unreachable link or a
        // missing target activity shows the cannot-open message.
        if (intent != null && !intents.isTextEmpty()) {
            if (!intents.isLinkReachable()) {
                AppUtils.showOkDialog(getActivity(), errorListener, getString(AppUtils.getStringId(getActivity(),
                        "zclicker_ids_err_msg_cannot_open_link")));
            } else {

                // The shown title is the display URL with carets turned into line breaks.
                intent.putExtra("KEY_CUSTOM_TITLE", AppUtils.replaceCaretWithNewline(link.getDisplayUrl()));

                try {
                    // Request code 1 routes the result back to `onActivityResult`.
                    startActivityForResult(intent, 1);
                } catch (ActivityNotFoundException e) {
                    AppUtils.showOkDialog(getActivity(), errorListener, getString(AppUtils.getStringId(getActivity(),
                            "zclicker_ids_err_msg_cannot_open_link")));
                }
            }
        } else {
            AppUtils.showOkDialog(getActivity(), errorListener,
                    getString(AppUtils.getStringId(getActivity(), "zclicker_ids_err_msg_empty_link")));
        }
    }

    /**
     * Returns the URL to open, or null after showing the empty-link dialog, so callers only need
     * to stop on null.
     */
    private String resolveUrl(String rawUrl) {
        // A raw value containing the `LinkBuilder` separator is parsed, and only its `link_url`
        // entry is used; any other value is used as it stands.
        String url = LinkBuilder.containsSeparator(rawUrl) ? LinkBuilder.parseWebLink(rawUrl)
                .get("link_url") : rawUrl;
        if (url == null || url.trim().isEmpty()) {
            AppUtils.showOkDialog(getActivity(), errorListener,
                    getString(AppUtils.getStringId(getActivity(), "zclicker_ids_err_msg_empty_link")));
            url = null;
        }
        return url;
    }

    /**
     * Uses `linkPosition`, so this must run after it was set by `onActionClick` or
     * `onDeleteClick`.
     */
    private void removeLinkFromCategory() {
        String currentNotes;

        currentNotes = links.get(linkPosition).getNote();

        // The row is dropped unless its note still equals this category. With category "Work", a
        // re-bookmark to "Work" keeps the row, while one to "Home" or an unbookmark removes it.
        if (currentNotes == null || currentNotes.equals("")
                || !links.get(linkPosition).getNote().equals(category)) {
            links.remove(linkPosition);
        }

        if (adapter != null) {
            refreshView();
        }
    }

    @Override
    public final void onBookmarked(String newCategory) {
        // The new category is stored as the link's note before deciding whether the row stays.
        links.get(linkPosition).setNote(newCategory);
        removeLinkFromCategory();
    }

    @Override
    public final void onUnbookmarked() {
        // A null note always removes the row.
        links.get(linkPosition).setNote(null);
        removeLinkFromCategory();
    }

    /**
     * Row index shared by the dialog and delete callbacks; `onSaveInstanceState` also saves it.
     */
    int linkPosition;

    /**
     * The icon view of the row whose action was last tapped.
     */
    ImageView clickedIcon;

    @Override
    public final void onActionClick(Link link, View imageView, int position) {
        // Remembers the row for the later onBookmarked or onUnbookmarked callback from the
        // dialog.
        linkPosition = position;
        clickedIcon = (ImageView) imageView;
        Bundle args = new Bundle();
        // The dialog is told whether the link already has a note, which counts as being
        // bookmarked.
        args.putBoolean("isBookmarked", link.hasNote());
        args.putParcelable("link", link);

        ActionDialog newDialog = new ActionDialog();
        newDialog.setArguments(args);
        // Targeting this fragment is what routes the dialog's choice back to `onBookmarked` or
        // `onUnbookmarked`.
        newDialog.setTargetFragment(this, 0);
        newDialog.show(getFragmentManager(), "ActionDialog");
    }

    @Override
    public final void onItemTouchUp(Link link, int position) {
        Link selected = links.get(position);
        LinkType type = selected.getLinkType();
        // Only default link types are checked for short URLs; other types skip straight to the PDF
        // or open path.
        if (Link.defaultTypes.contains(type)) {
            String url = selected.getTemplate();
            if (type == LinkType.PDF) {
                // A PDF template is resolved first, because it may carry the separator form that
                // `resolveUrl` parses.
                url = resolveUrl(url);
                if (url == null) {
                    return;
                }
            }

            if (LongUrlTask.isShortUrl(url)) {
                // Without a network the lookup can't run, so an error dialog is shown and nothing
                // else changes.
                if (!NetworkUtils.isNetworkAvailable(getActivity())) {
                    AppUtils.showOkDialog(getActivity(), errorListener,
                            getString(AppUtils.getStringId(getActivity(),
                                    "zclicker_ids_err_msg_failed_to_connect_to_server")));
                    return;
                }

                // A lookup is already running; the tap is ignored rather than queued.
                if (serverTask != null) {
                    return;
                }

                // Keeps the link and its position so onResolved knows what to open once the
                // lookup finishes.
                selectedPosition = position;
                selectedLink = selected;
                serverTask = new LongUrlTask(getActivity(), this);
                // Runs on the thread pool, so it is not serialized behind other `AsyncTask`s such
                // as the PDF download.
                serverTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[]{url});

                ((BaseFragmentActivity) getActivity()).setBackKeyConsumed(true);
                ((BaseTabActivity) getActivity().getParent()).setBackButtonEnabled(false);

                if (overlayFrame != null) {
                    overlayFrame.setVisibility(View.VISIBLE);
                }

                return;
            }
        }

        if (type == LinkType.PDF) {
            // A tap while a download is running is ignored.
            if (pdfTask == null) {
                selectedLink = selected;
                String pdfUrl = AppUtils.buildUrl(getActivity(), selected);
                pdfUrl = resolveUrl(pdfUrl);
                if (pdfUrl != null) {
                    // The file name joins the page and link ids, so page 12 and link 3 give
                    // "12_3.pdf".
                    String pdfId = String.format(Locale.getDefault(), "%d_%d.pdf",
                            Integer.valueOf(link.getPageId()), Integer.valueOf(link.getLinkId()));
                    pdfTask = new PdfDownloadTask(getActivity(), this);
                    // Arguments are the URL, the target directory and the file name; the result
                    // comes back through `openFile` or one of the error callbacks.
                    pdfTask.execute(new String[]{pdfUrl, AppUtils.getPdfDirectory(getActivity()), pdfId});
                }
            }
        } else {
            // Non-PDF links that are not short URLs open right away with their stored template.
            openLink(selected, null, position);
        }
    }

    @Override
    public final void onDeleteClick(Link link, int position) {
        linkPosition = position;
        // Removes the link from every category in the database, then clears its note and drops the
        // row through onUnbookmarked.
        LinkCategoryHelper.removeLinkFromCategories(getActivity(), link);
        onUnbookmarked();
        // Called with false once the row has been dropped.
        listView.updateSwipeState(false);
    }

    @Override
    public final void onClick(View view) {
        // Only the delete button is handled; any other view is logged.
        if (view.getId() == AppUtils.getViewId(getActivity(), "zclicker_deleteButton")) {
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setTitle(String.format(
                    getString(AppUtils.getStringId(getActivity(), "zclicker_ids_lbl_title_delete_category")),
                    category));
            builder.setMessage(String.format(
                    getString(AppUtils.getStringId(getActivity(), "zclicker_ids_conf_delete_category")),
                    category));
            // Both buttons route to `onClick(DialogInterface, int)` on this fragment.
            builder.setPositiveButton(AppUtils.getStringId(getActivity(), "zclicker_ids_lbl_delete"), this);
            builder.setNegativeButton(AppUtils.getStringId(getActivity(), "zclicker_ids_lbl_cancel"), this);

            AlertDialog dialog = builder.create();
            // The user must pick a button; a touch outside doesn't dismiss the dialog.
            dialog.setCanceledOnTouchOutside(false);
            dialog.show();
        } else {
            Log.e(AppConstants.TAG,
                    String.format("(%s) action not supported", BookmarksFragment.class.getSimpleName()));
        }
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        switch (which) {
            case DialogInterface.BUTTON_POSITIVE:
                // Deletes the category in the database, then removes this fragment and pops the
                // back stack to leave the screen.
                CategoryDao.deleteCategory(getActivity(), category);

                FragmentManager manager = getFragmentManager();
                manager.beginTransaction().remove(this).commit();
                manager.popBackStack();
                break;
            case DialogInterface.BUTTON_NEGATIVE:
                break;
            default:
                Log.e(AppConstants.TAG,
                        String.format("(%s) action not supported", BookmarksFragment.class.getSimpleName()));
        }
    }

    /**
     * Plain dismiss handler shared by all one-button error dialogs here.
     */
    private DialogInterface.OnClickListener errorListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            dialog.dismiss();
        }
    };

    private DialogInterface.OnClickListener retryListener = new DialogInterface.OnClickListener() {

        @Override
        public void onClick(DialogInterface dialog, int which) {
            // Both flags are cleared first, so a new error during the retry can raise its own
            // dialog.
            hasPendingUrl = false;
            pendingDialogShown = false;
            switch (which) {
                case DialogInterface.BUTTON_NEGATIVE:
                    // OK is the dialog's negative button. pendingUrl holds the error message, so the
                    // retry reopens the link's own URL.
                    pendingUrl = selectedLink != null ? resolveUrl(selectedLink.getTemplate()) : null;
                    if (pendingUrl != null) {
                        // The retry follows the same steps as a first tap: a short URL is looked
                        // up again, a PDF is downloaded again and any other link is opened
                        // directly.
                        if (LongUrlTask.isShortUrl(pendingUrl)) {
                            if (!NetworkUtils.isNetworkAvailable(getActivity())) {
                                AppUtils.showOkDialog(getActivity(), errorListener,
                                        getString(AppUtils.getStringId(getActivity(),
                                                "zclicker_ids_err_msg_failed_to_connect_to_server")));
                                return;
                            }

                            if (serverTask != null) {
                                return;
                            }

                            serverTask = new LongUrlTask(getActivity(), BookmarksFragment.this);
                            serverTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[]{pendingUrl});

                            ((BaseFragmentActivity) getActivity()).setBackKeyConsumed(true);
                            ((BaseTabActivity) getActivity().getParent()).setBackButtonEnabled(false);

                            if (overlayFrame != null) {
                                overlayFrame.setVisibility(View.VISIBLE);
                            }

                            return;
                        }

                        if (selectedLink != null) {
                            if (selectedLink.getLinkType() == LinkType.PDF) {
                                // The URL for the PDF is built from the link with the retried URL
                                // as its replacement.
                                String fullUrl = AppUtils.buildReplacedUrl(getActivity(), selectedLink, pendingUrl);
                                if (pdfTask == null && fullUrl != null) {
                                    String pdfID = String.format(Locale.getDefault(), "%d_%d.pdf",
                                            Integer.valueOf(selectedLink.getPageId()),
                                            Integer.valueOf(selectedLink.getLinkId()));
                                    pdfTask = new PdfDownloadTask(getActivity(), BookmarksFragment.this);
                                    pdfTask.execute(new String[]{fullUrl, AppUtils.getPdfDirectory(getActivity()),
                                            pdfID});
                                }
                            } else {
                                openLink(selectedLink, pendingUrl, selectedPosition);
                            }

                            // The pending selection is cleared only when the retry opened or
                            // downloaded directly; a short URL keeps it for `onResolved`.
                            selectedLink = null;
                            selectedPosition = -1;
                        }

                        pendingUrl = null;
                    }

                    break;
                default:
                    Log.e(AppConstants.TAG,
                            String.format(Locale.getDefault(),
                                    "(%s) The %s button is not supported for this dialog.",
                                    BookmarksFragment.class.getSimpleName(),
                                    which));
            }
        }
    };

    /**
     * Cancelling the retry dialog drops the pending error, so `onResume` won't show it again.
     */
    private DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
        @Override
        public void onCancel(DialogInterface dialog) {
            hasPendingUrl = false;
            pendingDialogShown = false;
        }
    };

    @Override
    public final void openFile(File pdfFile) {
        // Clears the task first, so that a later tap can start a new download even if opening
        // fails.
        clearPdfTask();

        try {
            new LinkIntents(getActivity(), WebDisplayActivity.class, MediaPlayerActivity.class);
            // Uses request code 1 like `openLink`, so the viewer's result is handled the same way.
            startActivityForResult(LinkIntents.createPdfIntent(pdfFile), 1);
        } catch (ActivityNotFoundException e) {
            AppUtils.showOkDialog(getActivity(), errorListener,
                    getString(AppUtils.getStringId(getActivity(), "zclicker_ids_err_msg_cannot_open_link")));
        }
    }

    @Override
    public final void onDownloadCancelled() {
        // A cancelled download only frees the slot; no dialog is shown.
        clearPdfTask();
    }

    @Override
    public final void onPdfDownloadError(String errorMessage) {
        clearPdfTask();

        // Keeps the message for the dialog; a retry reopens selectedLink. While paused no dialog is
        // shown and pendingDialogShown stays false, so onResume shows it instead.
        pendingUrl = errorMessage;
        hasPendingUrl = true;

        if (!paused) {
            AppUtils.showOkDialogWithCancel(getActivity(), retryListener, cancelListener, errorMessage);
            pendingDialogShown = true;
        }
    }

    @Override
    public final void onResolved(String longUrl) {
        hideOverlay();
        // `selectedLink` was set in `onItemTouchUp` or kept through the retry dialog before the
        // lookup started.
        if (selectedLink.getLinkType() == LinkType.PDF) {
            // The PDF URL is rebuilt from the link with the resolved long URL put in.
            String pdfUrl = AppUtils.buildReplacedUrl(getActivity(), selectedLink, longUrl);
            if (pdfTask == null && pdfUrl != null) {
                String pdfID = String.format(Locale.getDefault(), "%d_%d.pdf",
                        Integer.valueOf(selectedLink.getPageId()), Integer.valueOf(selectedLink.getLinkId()));
                pdfTask = new PdfDownloadTask(getActivity(), BookmarksFragment.this);
                pdfTask.execute(new String[]{pdfUrl, AppUtils.getPdfDirectory(getActivity()), pdfID});
            }
        } else {
            // Opens with the resolved URL in place of the short one, at the row saved when the
            // lookup began.
            openLink(selectedLink, longUrl, selectedPosition);
        }

        selectedLink = null;
        selectedPosition = -1;
    }

    @Override
    public final void onAborted() {
        // Aborting, as `onPause` does, only hides the overlay; no dialog and no pending error.
        hideOverlay();
    }

    @Override
    public final void onError(String errorMessage) {
        // Hides the overlay and frees `serverTask` before the error dialog, so a retry can start a
        // new lookup.
        hideOverlay();

        // The message is kept for the dialog onResume may show; a retry reopens selectedLink.
        pendingUrl = errorMessage;
        hasPendingUrl = true;

        if (!paused) {
            AppUtils.showOkDialogWithCancel(getActivity(), retryListener, cancelListener, errorMessage);
            pendingDialogShown = true;
        }
    }
}
