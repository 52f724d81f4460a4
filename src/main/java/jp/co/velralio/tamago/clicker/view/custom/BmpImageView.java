/*
 * Draws one bitmap into a View, scaled and placed by a ScaleMode inside a content area that can be
 * inset by margins read from dimension resources. A bitmap is set either as a copy of another
 * bitmap or decoded from bytes and turned by its EXIF rotation. Both paths then compute the
 * width-limited size, rerun relayout and invalidate. relayout turns the view size from
 * onSizeChanged, the margins and the scale mode into the draw rectangle that draw() and the
 * coordinate helpers read.
 */
package jp.co.velralio.tamago.clicker.view.custom;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import jp.co.velralio.tamago.clicker.view.custom.Marker;
import jp.co.velralio.tamago.clicker.util.AppUtils;
import jp.co.velralio.tamago.clicker.util.ImageUtils;

public final class BmpImageView extends View {
    ScaleMode scaleType = ScaleMode.FILL;
    /**
     * Owned by this view: recycleBitmap, which every setBitmap calls first, recycles it, so a
     * Bitmap returned by getBitmap must not be used after the next setBitmap.
     */
    Bitmap bitmap;
    boolean marginEnabled = false;
    float viewWidth;
    float viewHeight;
    float contentWidth;
    float contentHeight;
    float marginTop;
    float marginLeft;
    /**
     * Bitmap size after the optional width limit, the space in which layout and getScaledRect
     * work; 0 by 0 when there is no usable bitmap.
     */
    float bitmapScaledWidth;
    float bitmapScaledHeight;
    /**
     * Draw rectangle in view pixels, set by relayout only while a bitmap is present and read by
     * draw and the coordinate helpers.
     */
    float drawX;
    float drawY;
    float drawWidth;
    float drawHeight;
    private Paint paint = new Paint();
    OnSizeChangedListener sizeChangedListener;
    Context context;
    
    public BmpImageView(Context context) {
        super(context);
        this.context = context;
        initPaint();
    }
    
    public BmpImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        initPaint();
    }
    
    public BmpImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        this.context = context;
        initPaint();
    }

    private void initPaint()
    {
        paint.setAntiAlias(true);
        paint.setFilterBitmap(true);
        paint.setDither(true);
        
        setBlackAndWhite(false);
    }

    public final void setOnSizeChangedListener(OnSizeChangedListener sizeChangedListener) {
        this.sizeChangedListener = sizeChangedListener;
    }
    
    /**
     * Each of the three color rows is the same weighted sum of red, green and blue plus the same
     * offset, so every pixel comes out gray, while the alpha row passes alpha through unchanged;
     * false removes any filter, which is how construction starts.
     */
    public final void setBlackAndWhite(boolean bw) {
        float[] bwscale = new float[] {
                0.33f,  0.33f,  0.33f,  0.00f,  0.4f,
                0.33f,  0.33f,  0.33f,  0.00f,  0.4f,
                0.33f,  0.33f,  0.33f,  0.00f,  0.4f,
                0.00f,  0.00f,  0.00f,  1.00f,  0.00f
            };
           
        if(bw)
        {
            ColorMatrixColorFilter cmf = new ColorMatrixColorFilter(bwscale);
            paint.setColorFilter(cmf);
        }
        else
        {
            paint.setColorFilter(null);
        }
    }

    public final void recycleBitmap() {
        if(bitmap!=null) {
            bitmap.recycle();
            bitmap = null;
        }
    }

    public final Bitmap getBitmap() {
        return bitmap;
    }

    public final void setBitmap(Bitmap source) {
        setBitmap(source, 0);
    }
    
    /**
     * The source must not be null; a copy of it is stored, so the caller keeps its own source
     * bitmap.
     */
    public final void setBitmap(Bitmap source, int widthLimit) {
        recycleBitmap();
        bitmap = source.copy(source.getConfig(), false);
        updateBitmapSize(widthLimit);
        relayout();
        invalidate();
    }
    
    public final void setBitmap(byte[] imageArray) {
        setBitmap(imageArray, 0);
    }
    
    /**
     * A null array, or bytes BitmapFactory cannot decode, leave the view with no bitmap, which
     * draw then skips.
     */
    public final void setBitmap(byte[] imageArray, int widthLimit) {
        recycleBitmap();

        Bitmap decoded = null;
        if(imageArray==null) {
        }
        else {
            float degree;
            
            degree = ImageUtils.readExifRotation(imageArray);
            decoded = BitmapFactory.decodeByteArray(imageArray, 0, imageArray.length);
            if(decoded==null) {
                
            }
            else {
                int bitmapWidth = decoded.getWidth();
                int bitmapHeight = decoded.getHeight();
                Matrix matrix = new Matrix();
                
                matrix.setScale(1f, 1f);
                // Rotates about the bitmap centre by the EXIF angle; bitmapWidth>>1 halves the
                // width, so 1001 gives 500.
                matrix.postRotate(degree, bitmapWidth>>1, bitmapHeight>>1);
                
                Bitmap rotatedImage = Bitmap.createBitmap(decoded, 0, 0, bitmapWidth, bitmapHeight, matrix, true);
                
                // createBitmap can hand back the same object when the matrix changes nothing, as
                // for a 0 degree angle; recycling it then would free the image about to be kept.
                if(decoded!=rotatedImage) {
                    decoded.recycle();
                }
                decoded = rotatedImage;
            }
        }
        bitmap = decoded;
        
        updateBitmapSize(widthLimit);
        relayout();
        invalidate();
    }
    
    /**
     * With a limit, the width becomes the limit and the height keeps the aspect ratio in int
     * arithmetic before the float store: 1000 by 750 with limit 320 gives 320 by 240, and 333 by
     * 100 with limit 100 gives 100 by 30. A limit of 0 keeps the real size.
     */
    private void updateBitmapSize(int widthLimit) {
        if(bitmap==null) {
            bitmapScaledWidth = 0;
            bitmapScaledHeight = 0;
        }
        else if(bitmap.getHeight()==0) {
            bitmapScaledWidth = 0;
            bitmapScaledHeight = 0;
        }
        else if(widthLimit==0) {
            bitmapScaledWidth = bitmap.getWidth();
            bitmapScaledHeight = bitmap.getHeight();
        }
        else {
            bitmapScaledWidth = widthLimit;
            bitmapScaledHeight = bitmap.getHeight() * widthLimit / bitmap.getWidth();
        }
    }
    
    public final void setScaleType(ScaleMode scaleType) {
        this.scaleType = scaleType;
        relayout();
    }
    
    /**
     * Only stored; it takes effect at the next relayout, run by setBitmap, setScaleType or a size
     * change.
     */
    public final void setMargin(boolean enable) {
        this.marginEnabled = enable;
    }

    /**
     * Maps a rectangle in scaled-bitmap coordinates to view pixels by clipping it to the scaled
     * bitmap, multiplying by the current scales and shifting by the draw origin. Example: drawX
     * 100, drawY 0, scale 2 and rect (10,10,50,500) on a 300 by 200 scaled bitmap gives
     * (120,20,200,400).
     */
    public final Rect getScaledRect(Rect actualRect) {
        float scaleX = computeScaleX();
        float scaleY = computeScaleY();
        
        Rect scaledRect = new Rect(actualRect);
        
        // if part of selection is outside view
        scaledRect.left = Math.max(scaledRect.left, 0);
        scaledRect.top = Math.max(scaledRect.top, 0);
        scaledRect.right = (int) Math.min(scaledRect.right, bitmapScaledWidth);
        scaledRect.bottom = (int) Math.min(scaledRect.bottom, bitmapScaledHeight);
        
        // get selection in view coordinates
        scaledRect.left = (int) (scaledRect.left * scaleX);
        scaledRect.right = (int) (scaledRect.right * scaleX);
        scaledRect.top = (int) (scaledRect.top * scaleY);
        scaledRect.bottom = (int) (scaledRect.bottom * scaleY);
        
        // get selection in image coordinates
        scaledRect.left = (int) (scaledRect.left + drawX);
        scaledRect.top = (int) (scaledRect.top + drawY);
        scaledRect.right = (int) (scaledRect.right + drawX);
        scaledRect.bottom = (int) (scaledRect.bottom + drawY);
        
        return scaledRect;
    }

    /**
     * Scaling the point 0,0 leaves it 0,0, so the result is just the draw origin truncated to
     * ints, e.g. drawX 12.7 gives 12.
     */
    public final Point getScaledOrigin() {
        float scaleX = computeScaleX();
        float scaleY = computeScaleY();
        
        Point scaledOrigin = new Point(0, 0);
        
        // get origin in view coordinates
        scaledOrigin.x = (int) (scaledOrigin.x * scaleX);
        scaledOrigin.y = (int) (scaledOrigin.y * scaleY);
        
        // get origin in image coordinates
        scaledOrigin.x = (int) (scaledOrigin.x + drawX);
        scaledOrigin.y = (int) (scaledOrigin.y + drawY);
        
        return scaledOrigin;
    }

    public final Point getScrollCenter() {
        Point scrollCenter = new Point();
        
        // The scroll offset plus half the content size, truncated: scrollX 100, contentWidth 601
        // gives 400.
        scrollCenter.x = (int) (getScrollX()+contentWidth/2);
        scrollCenter.y = (int) (getScrollY()+contentHeight/2);
        
        return scrollCenter;
    }

    /**
     * Ratio of the scaled width to the real width, or its inverse when unscale is true: a 1000
     * pixel bitmap limited to 320 gives 0.32, or 3.125. No bitmap gives 0.
     */
    public final float getHorizontalScale(boolean unscale) {
        if(bitmap==null) {
            return 0;
        }
        else {
            if(unscale) {
                return (float)bitmap.getWidth()/bitmapScaledWidth;
            }
            else {
                return bitmapScaledWidth/(float)bitmap.getWidth();
            }
        }
    }

    /**
     * Same ratio for height, e.g. 750 real and 240 scaled gives 0.32 or 3.125.
     */
    public final float getVerticalScale(boolean unscale) {
        if(bitmap==null) {
            return 0;
        }
        else {
            if(unscale) {
                return (float)bitmap.getHeight()/bitmapScaledHeight;
            }
            else {
                return bitmapScaledHeight/(float)bitmap.getHeight();
            }
        }
    }
    
    /**
     * Takes the content-to-bitmap ratio per axis, then picks by scale mode: the crop modes take
     * the larger so the bitmap covers the content area, FIT_XY the smaller so it fits whole with
     * its aspect kept, and FILL keeps each axis's own ratio and stretches. For content 600 by 800
     * and bitmap 300 by 200 the ratios are 2 and 4, so crop gives 4, fit 2 and fill 2 here.
     */
    private float computeScaleX() {
        float scaleX = contentWidth / bitmapScaledWidth;
        float scaleY = contentHeight / bitmapScaledHeight;
        
        switch(scaleType) {
        case CROP_CENTER:
        case CROP_TOP:
            scaleX = Math.max(scaleX, scaleY);
            break;
        case FIT_XY:
            scaleX = Math.min(scaleX, scaleY);
            break;
        case FILL:
            break;
        }
        
        return scaleX;
    }
    
    /**
     * Mirror of computeScaleX for the vertical axis; the two must choose alike or crop and fit
     * modes lose the aspect ratio. The same example gives 4, 2 or 4.
     */
    private float computeScaleY() {
        float scaleX = contentWidth / bitmapScaledWidth;
        float scaleY = contentHeight / bitmapScaledHeight;
        
        switch(scaleType) {
        case CROP_CENTER:
        case CROP_TOP:
            scaleY = Math.max(scaleX, scaleY);
            break;
        case FIT_XY:
            scaleY = Math.min(scaleX, scaleY);
            break;
        case FILL:
            break;
        }
        
        return scaleY;
    }
    
    private void relayout() {
        
        Resources r = context.getResources();
        float pageHmarginSize = 0;
        float rightMarginSize = 0;
        float pageVMarginSize = 0;
        
        if(r!=null) {
            // If a lookup throws, sizes read before it are kept and the rest stay 0, so layout
            // still proceeds.
            try {
                pageHmarginSize = r.getDimensionPixelSize(AppUtils.getDimenId(getContext(),"zclicker_page_display_margin_leftright"));
                rightMarginSize = r.getDimensionPixelSize(AppUtils.getDimenId(getContext(),"zclicker_page_display_link_bg_width"))+pageHmarginSize;
                pageVMarginSize = r.getDimensionPixelSize(AppUtils.getDimenId(getContext(),"zclicker_page_display_margin_topbottom"));
                
            }
            catch (Exception e) {                               // fail -safe
                Log.w(Marker.TAG, e.getLocalizedMessage(), e);
            }
        }
        
        if(marginEnabled) {
        }
        else {
            pageVMarginSize = 0;
            rightMarginSize = 0;
            pageHmarginSize = 0;
        }
        
        // The right inset adds the link background width to the side margin: with view 1080 by
        // 1920, side margin 16, link width 48 and top-bottom margin 24 the content area is 1000 by
        // 1872, and marginLeft and marginTop work out to 16 and 24.
        contentWidth = viewWidth-(pageHmarginSize+rightMarginSize);
        contentHeight = viewHeight-(pageVMarginSize*2);
        
        marginLeft = (viewWidth-pageHmarginSize-rightMarginSize-contentWidth)/2+pageHmarginSize;
        marginTop = (viewHeight-contentHeight)/2;
        
        if(bitmap==null) {
            
        }
        else {
            drawX = drawY = 0;
            
            float scaleX = computeScaleX();
            float scaleY = computeScaleY();
            
            drawWidth = scaleX * bitmapScaledWidth;
            drawHeight = scaleY * bitmapScaledHeight;

            // Centres the scaled bitmap in the content area; in crop modes it is larger than the
            // area, so drawX or drawY goes negative and draw paints past the edges.
            drawX = marginLeft + contentWidth / 2 - drawWidth / 2;
            drawY = marginTop + contentHeight / 2 - drawHeight / 2;
            
            // CROP_TOP pins the image to the view's top edge, ignoring marginTop.
            if(scaleType==ScaleMode.CROP_TOP) {
                drawY = 0; 
            }
            
            invalidate();
        }
    }
    
    @Override
    public final void draw(Canvas canvas) {
        super.draw(canvas);
        
        // The whole bitmap is the source and the draw rectangle, truncated to ints, is the target,
        // so scaling and the optional gray filter happen in this one call.
        if(bitmap!=null) {
            Rect srcRect = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
            Rect dstRect = new Rect(
                    (int)drawX,
                    (int)drawY,
                    (int)(drawX+drawWidth),
                    (int)(drawY+drawHeight) );
            canvas.drawBitmap(bitmap, srcRect, dstRect, paint);
        }
    }

    @Override
    protected final void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);

        // Stored before relayout because relayout reads them; until the first size change both are
        // 0.
        viewWidth = w;
        viewHeight = h;
        
        relayout();
    }

    /**
     * Listener of the view's size changes.
     */
    public interface OnSizeChangedListener {
        void onSizeChanged(int width, int height);
    }
}
