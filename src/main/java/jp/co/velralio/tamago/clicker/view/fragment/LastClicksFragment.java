/*
 * Shows up to four recent history entries as thumbnail slots beside a label, all sized from a row
 * width given through setWidth. loadHistories fetches the history list and caches a downsampled
 * preview bitmap for each entry that lacks one. layoutItems then sizes the label and slots and
 * binds each entry to its image view as a tag. Touch handling highlights a slot and opens the page
 * on release. A long press stores the view in selectedView and shows a confirmation dialog, whose
 * positive button deletes that entry and runs load and layout again. The list and the width
 * survive recreation through the saved-state bundle.
 */
package jp.co.velralio.tamago.clicker.view.fragment;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import jp.co.velralio.tamago.clicker.AppConstants;
import jp.co.velralio.tamago.clicker.category.HistoryManager;
import jp.co.velralio.tamago.clicker.category.PageHelper;
import jp.co.velralio.tamago.clicker.util.ActivityTracker;
import jp.co.velralio.tamago.clicker.util.AppUtils;
import jp.co.velralio.tamago.clicker.util.CacheType;
import jp.co.velralio.tamago.clicker.util.ImageUtils;
import jp.co.velralio.tamago.clicker.model.History;
import jp.co.velralio.tamago.clicker.model.Page;
import jp.co.velralio.tamago.clicker.view.PageDisplayActivity;

/**
 * This fragment displays the layout and behavior of the Recent Clicks section.
 */
public final class LastClicksFragment extends Fragment implements
        DialogInterface.OnClickListener, View.OnLongClickListener, View.OnTouchListener {
    
    // LIST OF HISTORY ENTRIES
    List<History> histories;
    
    // TOTAL WIDTH OF THE RECENT CLICKS ROW
    int width;
    
    // LONG-PRESSED ITEM 
    ImageView selectedView;
    
    @Override
    public final void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);
    	
    	// RETAIN THIS FRAGMENT ACROSS CONFIGURATION CHANGES
        setRetainInstance(true);
    	
        // IF SAVE INSTANCE IS NULL, LOAD HISTORIES
        // OTHERWISE RESTORE HISTORIES LIST AND WIDTH FROM BUNDLE
        if (savedInstanceState == null) {
            // First creation builds the list straight from HistoryManager; width here is whatever
            // setWidth already stored, or 0 if it has not been called.
            loadHistories();
        } else {
            // Reads the key written in onSaveInstanceState; if histories was null when saved, the
            // key is absent, the list comes back null and layoutItems shows every slot as empty.
            histories = 
                    savedInstanceState.<History>getParcelableArrayList(
                            "histories");
            width = savedInstanceState.getInt("width");
        }
    }

    @Override
    public final void onResume() {
        super.onResume();
        // Reloads on every resume so entries recorded while another screen was in front show up;
        // relayout only happens once a view exists.
        loadHistories();
        if (getView() != null) {
            layoutItems(getView());
        }
    }
    
    @Override 
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, 
            Bundle savedInstanceState) {
        // INFLATE THE LAYOUT
        View rootView = inflater.inflate(AppUtils.getLayoutId(getActivity(),
                "zclicker_fragment_lastclicks"), container, false);
        
        // Uses the list loaded or restored in onCreate, which runs before onCreateView.
        layoutItems(rootView);
        
        return rootView;
    }
    
    /**
     * Sizes the recent click slots and fills them with the loaded histories.
     */
    private void layoutItems(View rootView) {
        // Needs an attached activity, since every dimension and id is looked up by resource name
        // through it.
        Resources res = getActivity().getResources();
        int labelWidth = res.getDimensionPixelSize(
                AppUtils.getDimenId(getActivity(),
                "zclicker_home_lastclick_label_width"));
        int labelBaseWidth = res.getDimensionPixelSize(
                AppUtils.getDimenId(getActivity(),
                "zclicker_home_lastclick_base_width"));
        int thumbBaseHeight = res.getDimensionPixelSize(
                AppUtils.getDimenId(getActivity(),
                "zclicker_home_lastclick_icon_height"));
        int thumbBaseWidth = res.getDimensionPixelSize(
                AppUtils.getDimenId(getActivity(),
                "zclicker_home_lastclick_icon_width"));
        int viewBaseHeight = res.getDimensionPixelSize(
                AppUtils.getDimenId(getActivity(),
                "zclicker_home_lastclick_base_height"));
        
        // The label keeps its share of the row; for example, a label of 60 in a base of 300 with
        // width 1000 gives 200. If width is 0, every size computed here is 0.
        int resizedLabelWidth = 
                (int)(((float)labelWidth/labelBaseWidth) * width);
        // The rest of the row is split between the four slots; continuing the example,
        // (1000-200)/4 = 200. Integer division drops any remainder.
        int resizedThumbWidth = (width - resizedLabelWidth)/4;
        // The slot height keeps the base icon aspect ratio; a 45 by 60 icon at width 200 gives
        // 150.
        int resizedThumbHeight = (int)(((float)thumbBaseHeight/thumbBaseWidth) * 
                resizedThumbWidth);
        
        int[] clickIds = new int[] {
                AppUtils.getViewId(getActivity(),"zclicker_viewLastClick1"),
                AppUtils.getViewId(getActivity(),"zclicker_viewLastClick2"),
                AppUtils.getViewId(getActivity(),"zclicker_viewLastClick3"),
                AppUtils.getViewId(getActivity(),"zclicker_viewLastClick4")
        };
        
        // Sets the row height so the thumbnail fills the same fraction of the row as in the base
        // dimensions; with a base row height of 50 this gives 150/(45/50) = 166.
        rootView.getLayoutParams().height = (int)(resizedThumbHeight/
                ((float)thumbBaseHeight/viewBaseHeight));

        TextView lastClickLabel = (TextView)rootView.findViewById(
                AppUtils.getViewId(getActivity(), "zclicker_lastClickLabel"));
        lastClickLabel.getLayoutParams().width = resizedLabelWidth; 
        lastClickLabel.getLayoutParams().height = resizedThumbHeight;
        
        // The bound of 4 matches the four ids in clickIds.
        for (int i = 0; i < 4; i++) {
            ViewGroup vw = (ViewGroup)rootView.findViewById(
                    clickIds[i]);
            vw.getLayoutParams().width = 
                    resizedThumbWidth;
            vw.getLayoutParams().height = 
                    resizedThumbHeight;
            
            ImageView emptyImage = (ImageView)vw.findViewById(
                    AppUtils.getViewId(getActivity(),
                            "zclicker_emptyImage"));
            ViewGroup nonEmptyLayout = (ViewGroup)vw.findViewById(
                    AppUtils.getViewId(getActivity(),
                            "zclicker_nonEmptyLayout"));
            ImageView lastClickContent = (ImageView)vw.findViewById(
                    AppUtils.getViewId(getActivity(),
                            "zclicker_lastClickContent"));
            
            // Every slot is reset to the empty placeholder first, so after a deletion the slot
            // that no longer has an entry reverts.
            emptyImage.setVisibility(View.VISIBLE);
            nonEmptyLayout.setVisibility(View.GONE);
            
            // IF THE USER HAS MADE SUFFICIENT CLICKS
            if (histories != null) {
                // Slot i shows history i; any entries past the fourth are not displayed.
                if (i < histories.size()) {
                    emptyImage.setVisibility(View.GONE);
                    nonEmptyLayout.setVisibility(View.VISIBLE);   
                    
                    // LOAD THUMBNAIL FROM IMAGE CACHE
                    lastClickContent.setImageBitmap(AppUtils.getCachedBitmap(
                            getActivity(), CacheType.BMP, histories.get(i)));
                    
                    // ATTACH HISTORY ENTRY AS A TAG
                    lastClickContent.setTag(histories.get(i));
                    // The tag set just above is what onTouch and onClick read back to find the
                    // entry for this view.
                    lastClickContent.setOnTouchListener(this);
                    lastClickContent.setOnLongClickListener(this);
                }
            }   
        } 
    }
    
    @Override
    public final void onDestroyView() {
        super.onDestroyView();
    }
    
    @Override
    public final void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (histories != null) {
            // Stored under the same key onCreate reads; nothing is written when the list is null.
            outState.putParcelableArrayList("histories", 
                    (ArrayList<History>)histories);
        }
        
        // PRESERVE WIDTH BEFORE ORIENTATION CHANGE
        outState.putInt("width", width);
    }
    
    /**
     * Sets the total width in pixels of the recent clicks row.
     * 
     * @param width
     */
    public final void setWidth(int width) {
        // Only stores the value; sizes change on the next layoutItems call, and thumbnail decoding
        // in loadHistories uses width/5 as its target.
        this.width = width;
    }
    
    /**
     * Loads history entries corresponding to recently-used clicks.
     */
    private void loadHistories() {
        // GET HISTORY ENTRIES
        histories = HistoryManager.getHistoryList(getActivity());
        
        // IF HISTORIES IS NOT NULL
        if (histories != null) {
            // FOR EACH HISTORY OBJECT
            for (History history : histories) {
                // IF A CORRESPONDING CACHED IMAGE IS NULL
                if (AppUtils.getCachedBitmap(getActivity(), CacheType.BMP, 
                        history) == null) {
                    
                    // LOAD THE PAGE
                    Page page = PageHelper.loadPage(getActivity(), 
                            history.getPageId());
                    
                    // CREATE THUMBNAIL AND ADD TO CACHE
                    int sampleSize = 
                            ImageUtils.computeSampleSize(page.getPreview(), 
                            width/5, width/5);
                    // The sample size from computeSampleSize, aimed at a width/5 square, makes the
                    // preview bytes decode at reduced resolution.
                    BitmapFactory.Options options = new BitmapFactory.Options();
                    options.inSampleSize = sampleSize;
                    Bitmap decodedBmp = 
                            BitmapFactory.decodeByteArray(page.getPreview(), 
                            0, page.getPreview().length, options);
                    // Cached per history entry, so layoutItems and later loads reuse it and only
                    // entries without a cached bitmap are decoded.
                    AppUtils.putCachedBitmap(getActivity(), 
                            CacheType.BMP, history, decodedBmp);
                }
            }
        }
    }

    @Override
    public final boolean onTouch(View view, MotionEvent event) {
        // Only image views carrying the content id are handled; any other view falls through to
        // return false.
        if (view.getId() == AppUtils.getViewId(getActivity(),"zclicker_lastClickContent")) {
            final ImageView lastClickContent = (ImageView)view;

            // Masking strips the pointer index bits so multi-touch actions match the plain
            // constants.
            switch (event.getAction() & MotionEvent.ACTION_MASK) {
                case MotionEvent.ACTION_DOWN:{ 
                    // Apply tint to indicate button highlight
                    int tintColor = 
                            getResources().getColor(
                            AppUtils.getColorId(getActivity(), 
                            "zclicker_highlight_transparent")); 

                    AppUtils.setImageTint(lastClickContent, true, tintColor);
                    break;
                }

                case MotionEvent.ACTION_UP:{ 
                    // DOWN and UP return false so the view's own touch handling still runs; the
                    // page opens only if the view still reports itself pressed at release.
                    if (view.isPressed()) {
                        ActivityTracker.markActivity(); 
                        History curHistory = (History)view.getTag();

                        Intent pageIntent = new Intent(getActivity(), 
                                PageDisplayActivity.class); 
                        // The entry's page id is passed under the key dbPageId.
                        pageIntent.putExtra("dbPageId", curHistory.getPageId());
                        startActivity(pageIntent); 
                    } 

                    // The tint is cleared on every release, whether or not a page was opened.
                    AppUtils.setImageTint(lastClickContent, false, 0);
                    break;
                }

                // Once the point falls outside this rectangle the tint is removed; moving back
                // inside does not restore it.
                case MotionEvent.ACTION_MOVE: {
                    // Remove the tint when the touch leaves the view bounds
                    Rect touchRect = new Rect(view.getLeft(), view.getTop(), 
                            view.getRight(), view.getBottom()); 
                    boolean result = 
                            touchRect.contains((int)event.getX(), (int)event.getY());

                    if (!result) {
                        AppUtils.setImageTint(lastClickContent, false, 0);
                    }
                    return true;
                }

                // A cancel, such as a parent taking over the gesture, clears the tint without
                // opening anything.
                case MotionEvent.ACTION_CANCEL:{
                    AppUtils.setImageTint(lastClickContent, false, 0);
                    return true;
                }

                default:
                    break;
            }
        }

        // Returning false leaves unhandled events to the view and its parents.
        return false;
    }

    @Override
    public final boolean onLongClick(View view) {
        // SET THE SELECTED VIEW (USED IN SHOWING THE DIALOG AS WELL)
        final ImageView lastClickContent = 
                (ImageView)view;
        // The dialog callback receives only the dialog, so the pressed view is kept here for
        // onClick to read its tag.
        selectedView = lastClickContent;

        AlertDialog.Builder confirm = new AlertDialog.Builder(getActivity());
        confirm.setTitle(
                AppUtils.getStringId(getActivity(), 
                "zclicker_ids_conf_delete_recent_item"));
        confirm.setPositiveButton(
                AppUtils.getStringId(getActivity(), 
                "zclicker_ids_lbl_delete"), this);
        confirm.setNegativeButton(
                AppUtils.getStringId(getActivity(), 
                "zclicker_ids_lbl_cancel"), this);

        AlertDialog dialog = confirm.create();
        // Touches outside the dialog do not dismiss it, so the user has to press a button or go
        // back.
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();

        // REMOVE TINT
        AppUtils.setImageTint(selectedView, false, 0); 
        
        // Returning true marks the long click as consumed.
        return true;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) { 
        switch (which) {
        // The entry to delete is the one tagged on the view stored by onLongClick, removed by its
        // history id.
        case DialogInterface.BUTTON_POSITIVE:{
            // REMOVE THE SELECTED HISTORY AND REFRESH THE ITEMS
            final History curHistory = 
                    (History)(selectedView.getTag());
            HistoryManager.removeHistory(getActivity(), 
                    curHistory.getId());
            
            // Reloading and then laying out again shifts the remaining entries forward one slot,
            // and the last filled slot goes back to empty.
            loadHistories();
            layoutItems(getView());
            break;
        }
        
        // Cancel needs no action; the dialog closes by itself.
        case DialogInterface.BUTTON_NEGATIVE:
            break;

        default:{
            // Any other button value is only logged.
            Log.e(AppConstants.TAG, String.format(
                    "(%s) action not supported",
                    LastClicksFragment.class.getSimpleName()));
            break;
        }
        }
    }   
}
