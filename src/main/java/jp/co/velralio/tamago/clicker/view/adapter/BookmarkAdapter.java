/*
 * Shows each bookmarked Link as a list row with its display text, a preview thumbnail, a type
 * icon, an action button and a delete button. Thumbnails come from the view bitmap cache, or are
 * decoded from the stored page preview and then cached. getView stores the row position as a tag
 * on the touch area and both buttons. The adapter is itself the click and touch listener: it turns
 * that tag back into a Link through getItem and passes the event to the BookmarkListener given to
 * setListener. Events are dropped while no listener is set.
 */
package jp.co.velralio.tamago.clicker.view.adapter;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.util.List;

import jp.co.velralio.tamago.clicker.category.PageHelper;
import jp.co.velralio.tamago.clicker.util.ImageUtils;
import jp.co.velralio.tamago.clicker.util.CacheType;
import jp.co.velralio.tamago.clicker.util.AppUtils;
import jp.co.velralio.tamago.clicker.model.Link;
import jp.co.velralio.tamago.clicker.model.Page;

public final class BookmarkAdapter extends ArrayAdapter<Link> implements
        View.OnClickListener, View.OnTouchListener {
    /**
     * Stays null until setListener is called; onClick and onTouch check for null before
     * forwarding, so events that arrive earlier are ignored.
     */
    BookmarkListener listener = null;

    public BookmarkAdapter(Context context, List<Link> items) {
        // The built-in layout passed here is never used for rows, because getView always returns
        // the bookmark layout it inflates itself.
        super(context, android.R.layout.simple_list_item_1, items);
    }

    @Override
    public final View getView(int position, View convertView, ViewGroup parent) {
        Link link = getItem(position);

        // Recycled rows are reused and only inflated when none is given, so every per-row setting
        // below (text, tags, visibility, images, background) must be set again on each call.
        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater) getContext()
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(AppUtils.getLayoutId(getContext(),
                    "zclicker_view_bookmark"), null);
        }

        final TextView linkNameTextView = (TextView) convertView
                .findViewById(AppUtils.getViewId(getContext(), "zclicker_bookmarkName"));
        linkNameTextView.setText(AppUtils.replaceCaretWithNewline(link.getDisplayUrl()));

        final ImageView thumbnailImageView = (ImageView) convertView
                .findViewById(AppUtils.getViewId(getContext(), "zclicker_previewIcon"));

        final ImageView typeImageView = (ImageView) convertView
                .findViewById(AppUtils.getViewId(getContext(), "zclicker_typeIcon"));

        final ProgressBar linkListProgressBar = (ProgressBar) convertView
                .findViewById(AppUtils.getViewId(getContext(), "zclicker_progressBar"));

        View linkLayout = convertView.findViewById(
                AppUtils.getViewId(getContext(), "zclicker_linkLayout"));
        // The position tag has to be rewritten on every call, because a recycled row may still
        // carry the position of the row it last showed.
        linkLayout.setTag(position);
        linkLayout.setOnTouchListener(this);

        // Visibilities are reset for recycled rows; the progress bar stays hidden because this
        // adapter decodes thumbnails synchronously.
        thumbnailImageView.setVisibility(View.VISIBLE);
        typeImageView.setVisibility(View.VISIBLE);
        linkListProgressBar.setVisibility(View.GONE);

        // On a cache miss the preview is decoded here on the calling thread and then cached under
        // this link, so later binds of the same link skip the decode.
        Bitmap thumbnailBmp = AppUtils.getCachedBitmap(getContext(), CacheType.VIEW, link);
        if (thumbnailBmp == null) {
            Resources resources = getContext().getResources();
            int width = resources.getDimensionPixelSize(AppUtils.getDimenId(getContext(),
                    "zclicker_bookmarks_preview_width"));
            int height = resources.getDimensionPixelSize(AppUtils.getDimenId(getContext(),
                    "zclicker_bookmarks_preview_height"));
            Page page = PageHelper.loadPage(getContext(), link.getPageId());
            BitmapFactory.Options options = new BitmapFactory.Options();
            // The sample size is computed from the preview bytes against the preview dimension
            // resources, so the decode produces a smaller bitmap instead of the full-size image.
            options.inSampleSize = ImageUtils.computeSampleSize(page.getPreview(), width, height);
            thumbnailBmp = BitmapFactory.decodeByteArray(page.getPreview(), 0, page
                    .getPreview().length, options);
            AppUtils.putCachedBitmap(getContext(), CacheType.VIEW, link, thumbnailBmp);
        }
        thumbnailImageView.setImageBitmap(thumbnailBmp);
        typeImageView.setImageResource(Link.getListTitleRes(getContext(), link));

        ImageButton actionButton = (ImageButton) convertView
                .findViewById(AppUtils.getViewId(getContext(), "zclicker_actionButton"));
        actionButton.setOnClickListener(this);
        actionButton.setTag(position);

        // Collectable links get no action button; other links show it.
        if (link.isCollectable()) {
            actionButton.setVisibility(View.GONE);
        } else {
            actionButton.setVisibility(View.VISIBLE);
        }

        Button deleteButton = (Button) convertView
                .findViewById(AppUtils.getViewId(getContext(), "zclicker_deleteButton"));
        deleteButton.setOnClickListener(this);
        deleteButton.setTag(position);

        actionButton.setImageResource(AppUtils.getDrawableId(getContext(),
                "zclicker_selector_link_list_action_states"));

        // Rows alternate between two background styles by position
        int backgroundId = AppUtils.getDrawableId(getContext(),
                "zclicker_selector_link_list_style1_states");

        // Even positions (0, 2, 4) keep style 1 and odd positions (1, 3) get style 2, so
        // neighbouring rows always differ.
        if (position % 2 != 0) {
            backgroundId = AppUtils.getDrawableId(getContext(),
                    "zclicker_selector_link_list_style2_states");
        }

        convertView.findViewById(
                AppUtils.getViewId(getContext(), "zclicker_bookmarkLayout"))
                .setBackgroundResource(backgroundId);

        return convertView;
    }

    public final void setListener(BookmarkListener listener) {
        this.listener = listener;
    }

    @Override
    public final void onClick(View v) {

        // Both buttons share this handler, so the view id, resolved by name, decides which
        // callback runs.
        if (v.getId() == AppUtils.getViewId(getContext(), "zclicker_actionButton")) {
            if (listener != null) {
                final int position = (Integer) v.getTag();
                // The cast works because the view is the ImageButton from getView, and ImageButton
                // extends ImageView.
                ImageView actionImage = (ImageView) v;
                Link link = getItem(position);
                listener.onActionClick(link, actionImage, position);
            }
        }

        if (v.getId() == AppUtils.getViewId(getContext(), "zclicker_deleteButton")) {
            if (listener != null) {
                final int position = (Integer) v.getTag();
                Link link = getItem(position);
                listener.onDeleteClick(link, position);
            }
        }
    }

    @Override
    public final boolean onTouch(View v, MotionEvent e) {
        boolean eventConsumed = false;
        // Masking removes the pointer-index bits, so only the action code is compared.
        switch (e.getAction() & MotionEvent.ACTION_MASK) {
        case MotionEvent.ACTION_DOWN:
            // Consuming DOWN is what lets this view receive the later MOVE and UP events of the
            // same gesture.
            eventConsumed = true;
            v.setPressed(true);
            break;
        case MotionEvent.ACTION_UP:
            eventConsumed = true;
            v.setPressed(false);
            // The Link is looked up when the finger lifts, using the position stored at the last
            // bind.
            final int position = (Integer) v.getTag();
            Link link = getItem(position);
            if (listener != null) {
                listener.onItemTouchUp(link, position);
            }
            break;
        case MotionEvent.ACTION_MOVE:
            // do nothing
            eventConsumed = true;
            break;
        // A cancelled gesture only clears the pressed state and does not notify the listener.
        case MotionEvent.ACTION_CANCEL:
            v.setPressed(false);
            eventConsumed = true;
            break;
        }
        // Any other action, such as a second pointer going down, returns false and is left to
        // other handlers.
        return eventConsumed;
    }

}
