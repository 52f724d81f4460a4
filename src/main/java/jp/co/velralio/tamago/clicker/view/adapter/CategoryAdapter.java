/*
 * Shows each Category as a cell with its name and its "(count)" label in the theme font color.
 * When a thumbnail width has been set, it also shows a thumbnail. Empty categories get a
 * placeholder image. Other categories use the cached collage bitmap, or start a
 * CategoryThumbnailTask that builds the collage in the background. The task reads thumbnailWidth
 * back from this adapter to size the collage.
 */
package jp.co.velralio.tamago.clicker.view.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.util.List;
import java.util.Locale;

import jp.co.velralio.tamago.clicker.util.CacheType;
import jp.co.velralio.tamago.clicker.util.AppUtils;
import jp.co.velralio.tamago.clicker.model.Category;

public final class CategoryAdapter extends ArrayAdapter<Category> {

    /**
     * Zero means no thumbnail: cells keep their inflated layout and no task is started.
     * CategoryThumbnailTask reads this field directly.
     */
    int thumbnailWidth = 0;

    public CategoryAdapter(Context context, List<Category> items) {
        super(context, android.R.layout.simple_list_item_1, items);
    }

    public final void setThumbnailWidth(int width) {
        this.thumbnailWidth = width;
    }

    @Override
    public final View getView(int position, View convertView, ViewGroup parent) {
        final Category category = getItem(position);

        // A new cell is inflated on every call rather than reusing convertView, so no state from
        // an earlier cell has to be reset.
        LayoutInflater inflater = (LayoutInflater) getContext()
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        convertView = inflater.inflate(
                AppUtils.getLayoutId(getContext(), "zclicker_view_category"), null);

        if (thumbnailWidth > 0) {
            // The cell is fixed to the thumbnail width, and its height follows its content.
            convertView.setLayoutParams(new AbsListView.LayoutParams(
                    thumbnailWidth, AbsListView.LayoutParams.WRAP_CONTENT));
            final ImageView imageView = (ImageView) convertView
                    .findViewById(AppUtils.getViewId(getContext(), "zclicker_imageView"));
            final ImageView emptyImageView = (ImageView) convertView
                    .findViewById(AppUtils.getViewId(getContext(), "zclicker_emptyImageView"));
            final ProgressBar progressBar = (ProgressBar) convertView
                    .findViewById(AppUtils.getViewId(getContext(), "zclicker_progressBar"));

            // An empty category shows the placeholder and never starts a task, so no collage is
            // built for it.
            if (category.getCount() == 0) {
                imageView.setVisibility(View.GONE);
                emptyImageView.setVisibility(View.VISIBLE);
                progressBar.setVisibility(View.GONE);
            } else {
                imageView.setVisibility(View.VISIBLE);
                emptyImageView.setVisibility(View.GONE);
                progressBar.setVisibility(View.GONE);

                Bitmap thumbnailBmp = AppUtils.getCachedBitmap(getContext(), CacheType.VIEW,
                        category);
                // On a cache miss the task hides the image and shows the progress bar right away;
                // it shows the finished collage later.
                if (thumbnailBmp == null) {
                    CategoryThumbnailTask task = new CategoryThumbnailTask(
                            this, imageView, progressBar);
                    task.execute(category);
                } else {
                    imageView.setImageBitmap(thumbnailBmp);
                }
            }
        }

        int themeFontColor = AppUtils.getCustomFontColor(getContext());
        TextView textView = (TextView) convertView.findViewById(AppUtils
                .getViewId(getContext(), "zclicker_titleLabel"));
        textView.setText(String.format(Locale.getDefault(), "%s",
                category.getName()));
        textView.setTextColor(themeFontColor);

        textView = (TextView) convertView.findViewById(AppUtils.getViewId(getContext(),
                "zclicker_countLabel"));
        // For example, a count of 12 appears as "(12)".
        textView.setText(String.format(Locale.getDefault(), "(%d)",
                category.getCount()));
        textView.setTextColor(themeFontColor);

        return convertView;
    }

}
