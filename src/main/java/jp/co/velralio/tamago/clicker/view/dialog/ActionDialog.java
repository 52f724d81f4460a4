/*
 * Builds an action menu for one link with three buttons: add to a collection, post as a tweet, and
 * open in an outside app. The arguments bundle keys "isBookmarked", "isExtAppEnabled", "link" and
 * "origUrl" decide labels and visibility, and applyLinkOptions then hides buttons and sets
 * useEmptyShareTarget, which onClick reads when it builds the tweet intent. The add button passes
 * control to CategoryDialog aimed at this dialog's own target fragment. A target fragment must be
 * set before the dialog is created, since its activity supplies the builder's context.
 */
package jp.co.velralio.tamago.clicker.view.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;

import java.util.ArrayList;
import java.util.List;

import jp.co.velralio.tamago.clicker.AppConstants;
import jp.co.velralio.tamago.clicker.category.PageHelper;
import jp.co.velralio.tamago.clicker.util.AppUtils;
import jp.co.velralio.tamago.clicker.util.LinkIntents;
import jp.co.velralio.tamago.clicker.model.DisableOption;
import jp.co.velralio.tamago.clicker.model.Link;
import jp.co.velralio.tamago.clicker.model.LinkType;

/**
 * Dialog fragment for displaying navigation options, such as share, post or
 * open in native app.
 */

public final class ActionDialog extends DialogFragment implements DialogInterface.OnClickListener, View.OnClickListener {

    /**
     * Set to true only by applyLinkOptions. When true, the post button sends an empty first
     * argument to createTweetIntent instead of the link template.
     */
    Boolean useEmptyShareTarget = false;
    Button addToCollectionButton;
    Button postToSnsButton;
    Button openExtAppButton;

    /**
     * Link types whose post button is hidden outright; applyLinkOptions tests membership with
     * contains.
     */
    final static List<LinkType> shareTypes = new ArrayList<LinkType>();
    static {
        shareTypes.add(LinkType.PHONE);
        shareTypes.add(LinkType.SMS);
        shareTypes.add(LinkType.EMAIL);
        shareTypes.add(LinkType.TWEET);
    }

    @Override
    public Dialog onCreateDialog(Bundle dialogState) {
        // The builder and inflater use the target fragment's activity, while resource ids are
        // resolved by name through this fragment's own activity.
        FragmentActivity currentActivity = getTargetFragment().getActivity();
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(currentActivity);
        LayoutInflater inflater = LayoutInflater.from(currentActivity);
        View dialogview = inflater.inflate(AppUtils.getLayoutId(getActivity(), "zclicker_dialog_action"), null);

        addToCollectionButton = (Button)dialogview.findViewById(AppUtils.getViewId(getActivity(), "zclicker_actionAddToCollectionButton"));
        postToSnsButton = (Button) dialogview.findViewById(AppUtils.getViewId(getActivity(), "zclicker_actionPostToSnsButton"));
        openExtAppButton = (Button) dialogview.findViewById(AppUtils.getViewId(getActivity(), "zclicker_actionOpenExtAppButton"));

        Bundle args = getArguments();
        if(args != null) {
            // A missing key reads as false, so the label stays the layout default.
            Boolean isBookmark =  args.getBoolean("isBookmarked", false);

            if (isBookmark) {
               addToCollectionButton.setText( AppUtils.getStringId(getActivity(), "zclicker_ids_lbl_title_edit_collection") );
            }

            // The button is only ever made visible here, so without this flag it keeps the
            // visibility set in the layout.
            if (args.getBoolean("isExtAppEnabled")) {
                openExtAppButton.setVisibility(View.VISIBLE);
            }

            // applyLinkOptions runs after the two settings above, so its GONE calls override the
            // VISIBLE set for the external app button.
            Link link = (Link) args.getParcelable("link");
            if (link != null) {
                applyLinkOptions(link);
            }
        }

        addToCollectionButton.setOnClickListener(this);
        postToSnsButton.setOnClickListener(this);
        openExtAppButton.setOnClickListener(this);
        // The listener is the empty DialogInterface onClick, so Cancel does nothing beyond the
        // AlertDialog's own dismissal.
        dialogBuilder.setNegativeButton(AppUtils.getStringId(getActivity(), "zclicker_ids_lbl_cancel"), this);
        dialogBuilder.setView(dialogview);

        AlertDialog dialog = dialogBuilder.create();
        // Outside touches are ignored; the dialog closes through Cancel, back or one of the three
        // button branches.
        dialog.setCanceledOnTouchOutside(false);

        return dialog;
    }

    @Override
    public void onClick(View v) {
        Link link = getArguments().getParcelable("link");

        int id = v.getId();
        // Ids are compared with values looked up by resource name at run time, not with
        // compile-time constants.
        if (id == AppUtils.getViewId(getActivity(), "zclicker_actionAddToCollectionButton")) {
            // CategoryDialog.newInstance returns null for a null link, so this branch needs the
            // "link" argument.
            CategoryDialog dialog = CategoryDialog.newInstance(link);
            // The new dialog inherits this dialog's target, so its results reach the same
            // fragment.
            dialog.setTargetFragment(getTargetFragment(), 0);
            dialog.show(getFragmentManager(), "CategoryDialog");
            dismiss();
        }
        else if (id == AppUtils.getViewId(getActivity(), "zclicker_actionPostToSnsButton")) {
            Intent intent;
            String docName = PageHelper.getFormattedDocName(
                    getActivity(), link.getPageId());
            // A null or empty formatted name falls back to the link's display URL.
            if (docName == null || docName.isEmpty()) {
                docName = link.getDisplayUrl();
            }

            String template = AppUtils.replaceCaretWithNewline(docName);
            new LinkIntents(getActivity());
            // Example: a link carrying an active "facebook" option sets the flag, so the intent
            // gets "" and the formatted name.
            if (useEmptyShareTarget) {
                intent = LinkIntents.createTweetIntent("", template);
            }
            else {
                intent = LinkIntents.createTweetIntent(link.getTemplate(), template);
            }

            // With no activity to handle the intent, a toast is shown and the error logged; the
            // dialog is dismissed either way.
            try {
                startActivity(intent);
            } catch (ActivityNotFoundException e) {
                AppUtils.showToast(
                        getActivity(),
                        getString(AppUtils.getStringId(getActivity(),
                                "zclicker_ids_err_msg_cannot_open_link")));
                Log.e(AppConstants.TAG, e.getLocalizedMessage(), e);
            }
            dismiss();
        }
        else if (id == AppUtils.getViewId(getActivity(), "zclicker_actionOpenExtAppButton")) {
            Intent intent;
            String url = getArguments().getString("origUrl");
            intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(Uri.parse(url));
            try {
                startActivity(intent);
            } catch (ActivityNotFoundException e) {
                Log.e(AppConstants.TAG, e.getLocalizedMessage(), e);
            }
            dismiss();
        }
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
    }

    /**
     * Runs three steps: a link type check, the disable options, then template params. Each step
     * only hides buttons or sets the flag to true, so nothing a step hides is shown again.
     */
    private void applyLinkOptions(Link link) {
        LinkType type = link.getLinkType();
        // PHONE, SMS, EMAIL and TWEET links lose the post button and skip the template check.
        if (shareTypes.contains(type)) {
            postToSnsButton.setVisibility(View.GONE);
        } else {
            String template = link.getTemplate();
            // A template that is neither a valid URL nor openable on the device forces an empty
            // share target.
            if (!AppUtils.isValidUrl(template)
                    && !AppUtils.canOpenUrl(getTargetFragment().getActivity(), template)) {
                useEmptyShareTarget = true;
            }
        }

        // Options disabled for this link
        List<DisableOption> disabledOptions = link.getDisableOptions();
        if (disabledOptions != null) {
            for (DisableOption disableOption : disabledOptions) {
                // Option names are matched exactly; unknown names are ignored, and the list order
                // does not change the outcome.
                if ("collection".equals(disableOption.getName())) {
                    addToCollectionButton.setVisibility(View.GONE);
                } else if ("facebook".equals(disableOption.getName())) {
                    // An active "facebook" option forces an empty share target, and a null value
                    // also hides the post button.
                    if (disableOption.isActive()) {
                        useEmptyShareTarget = true;
                        if (disableOption.getValue() == null) {
                            postToSnsButton.setVisibility(View.GONE);
                        }
                    }
                } else if ("external".equals(disableOption.getName())) {
                    openExtAppButton.setVisibility(View.GONE);
                }
            }
        }

        // Links with template params never keep the post button, whatever the steps above decided.
        if (link.hasTemplateParams()) {
            postToSnsButton.setVisibility(View.GONE);
        }
    }
}
