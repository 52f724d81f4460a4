/*
 * Builds, off the UI thread, a collage thumbnail from the preview images of up to three pages in a
 * category's slots. It stores the collage in the view bitmap cache under that category, then shows
 * it and hides the progress bar. The constructor switches the views to a loading state, so it must
 * run on the UI thread. The collage size comes from the adapter's thumbnailWidth, which must be
 * set before execute is called.
 */
package jp.co.velralio.tamago.clicker.view.adapter;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;

import java.lang.ref.WeakReference;

import jp.co.velralio.tamago.clicker.category.PageHelper;
import jp.co.velralio.tamago.clicker.util.ImageUtils;
import jp.co.velralio.tamago.clicker.util.CacheType;
import jp.co.velralio.tamago.clicker.util.AppUtils;
import jp.co.velralio.tamago.clicker.model.Category;
import jp.co.velralio.tamago.clicker.model.Page;

final class CategoryThumbnailTask extends
        AsyncTask<Category, Void, Bitmap> {
    /**
     * Used only for its Context and its thumbnailWidth.
     */
    final CategoryAdapter adapter;
    /**
     * Weak references let the cell's views be garbage-collected if the list goes away before the
     * task finishes.
     */
    private final WeakReference<ImageView> imageViewRef;
    private final WeakReference<ProgressBar> progressBarRef;
    private Category category = null;

    public CategoryThumbnailTask(CategoryAdapter adapter, ImageView imageView,
            ProgressBar progressBar) {
        super();
        this.adapter = adapter;

        imageView.setVisibility(View.INVISIBLE);
        progressBar.setVisibility(View.VISIBLE);
        imageViewRef = new WeakReference<ImageView>(imageView);
        progressBarRef = new WeakReference<ProgressBar>(progressBar);
    }

    @Override
    protected Bitmap doInBackground(Category... params) {
        // Only the first category passed to execute is used.
        category = params[0];

        Resources resources = adapter.getContext().getResources();
        int margin = resources.getDimensionPixelSize(AppUtils.getDimenId(
                adapter.getContext(), "zclicker_categories_image_padding_size"));
        int border = resources.getDimensionPixelSize(AppUtils.getDimenId(
                adapter.getContext(), "zclicker_categories_image_border_size"));
        // The collage is a square three quarters of the cell width; with integer division, a width
        // of 201 gives 603 / 4 = 150, so the collage is 150 by 150.
        int width = adapter.thumbnailWidth * 3 / 4;
        int height = width;

        Page[] pages = new Page[3];
        Bitmap[] bitmaps = new Bitmap[3];
        for (int i = 0; i < pages.length; i++) {
            pages[i] = PageHelper.loadPage(adapter.getContext(),
                    category.getSlot(i));
            bitmaps[i] = null;
            // A slot with no page leaves a null bitmap in the array, and the collage routines
            // receive the category count along with it.
            if (pages[i] != null) {
                BitmapFactory.Options options = new BitmapFactory.Options();
                options.inSampleSize = ImageUtils.computeSampleSize(pages[i].getPreview(),
                        width, height);
                bitmaps[i] = BitmapFactory.decodeByteArray(pages[i].getPreview(),
                        0, pages[i].getPreview().length, options);
            }
        }

        Bitmap bitmap = AppUtils.getCachedBitmap(adapter.getContext(), CacheType.VIEW,
                category);
        // A bitmap may have been cached while this task ran. If so, it is passed to
        // drawCollage; otherwise createCollage builds a new one.
        if (bitmap != null) {
            // If another task cached a bitmap for this category meanwhile, the collage is drawn
            // into that bitmap in place and it is reused.
            ImageUtils.drawCollage(bitmap, bitmaps, category.getCount(), margin, border);
        } else {
            bitmap = ImageUtils.createCollage(bitmaps, category.getCount(), width, height, margin,
                    border);
        }
        // Caching the result lets later getView calls for this category show it without starting
        // another task.
        AppUtils.putCachedBitmap(adapter.getContext(), CacheType.VIEW, category, bitmap);

        for (int i = 0; i < pages.length; i++) {
            if (pages[i] != null && bitmaps[i] != null) {
                // The decoded previews are no longer needed once the collage has been drawn, so
                // their pixel memory is freed here instead of waiting for garbage collection.
                bitmaps[i].recycle();
                bitmaps[i] = null;
            }
            pages[i] = null;
        }

        return bitmap;
    }

    @Override
    protected void onPostExecute(Bitmap result) {
        if (imageViewRef != null && progressBarRef != null) {
            // get() returns null when the view has been collected; each view is updated only if it
            // still exists.
            final ImageView imageView = imageViewRef.get();
            final ProgressBar progressBar = progressBarRef.get();
            if (imageView != null) {
                imageView.setImageBitmap(result);
                imageView.setVisibility(View.VISIBLE);
            }
            if (progressBar != null) {
                progressBar.setVisibility(View.GONE);
            }
        }
    }
}
