package jp.co.velralio.tamago.clicker.util;

import com.drew.imaging.jpeg.JpegMetadataReader;
import com.drew.metadata.Metadata;
import com.drew.metadata.exif.ExifIFD0Directory;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ImageFormat;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.YuvImage;
import android.util.Log;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;

import jp.co.velralio.tamago.clicker.AppConstants;

/**
 * Contains utility methods for bitmap operations.
 */
public final class ImageUtils {

    /**
     * Draws the photos on the frame as tilted prints with a white border.
     *
     * @param frame taken photo will be drawn to this
     * @param photo will be put on the frame
     * @param effectIdx determines which layers will be drawn. Above 1 adds the second layer, above 2 adds the third.
     * @param margin To scale taken photo down, reduce space around frame. In pixel.
     * @param borderWidth To adjust white border width around photo. In pixel.
     */
    public static void drawCollage(Bitmap frame, Bitmap[] photo, int effectIdx, int margin, int borderWidth) {
        // Only photo[0] must be set; the other layers fall back to it. The array must still hold
        // at least two entries when effectIdx is above 1, and three when above 2, since those
        // indexes are read.
        if (frame == null || photo == null || photo[0] == null) {
            return; // skip null objects
        }

        // Clearing first keeps the area around the tilted prints transparent and removes anything
        // drawn on the frame before.
        frame.eraseColor(Color.TRANSPARENT);
        Canvas canvas = new Canvas(frame);
        drawPhotoFrames(canvas, photo, effectIdx, margin, borderWidth);
    }

    /**
     * Draws the collage on a new ARGB_8888 bitmap owned by the caller. Returns null when the main
     * photo is missing or the size is not positive.
     */
    public static Bitmap createCollage(Bitmap[] photo, int effectIdx, int width, int height, int margin, int borderWidth) {
        if (photo == null || photo[0] == null || width <= 0 || height <= 0) {
            return null; // skip null objects
        }
        Bitmap frame = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        frame.eraseColor(Color.TRANSPARENT);
        drawPhotoFrames(new Canvas(frame), photo, effectIdx, margin, borderWidth);
        return frame;
    }

    /**
     * Draws the extra layers tilted behind the main photo, then the main photo on top.
     */
    private static void drawPhotoFrames(Canvas canvas, Bitmap[] photo, int effectIdx, int margin, int borderWidth) {
        // The main photo decides the paper shape for every layer, so all prints are the same size.
        // A square photo counts as portrait.
        boolean isPortrait = photo[0].getHeight() >= photo[0].getWidth();
        // Later draws cover earlier ones, so the +5 degree layer is at the bottom, the -5 degree
        // layer is in the middle, and the unrotated main photo is on top.
        if (effectIdx > 2) {
            Bitmap src = photo[2] != null ? photo[2] : photo[0];
            ImageUtils.drawFramedPhoto(canvas, src, 5f, margin, borderWidth, isPortrait);
        }
        if (effectIdx > 1) {
            Bitmap src = photo[1] != null ? photo[1] : photo[0];
            ImageUtils.drawFramedPhoto(canvas, src, -5f, margin, borderWidth, isPortrait);
        }
        drawFramedPhoto(canvas, photo[0], 0f, margin, borderWidth, isPortrait);
    }

    /**
     * Draws the bitmap with a white border of fixed width, rotated around the canvas center.
     *
     * @param src source bitmap
     * @param rotate rotation in degrees
     * @param borderWidth a white border width
     */
    private static void drawFramedPhoto(Canvas canvas, Bitmap src, float rotate, int margin, int borderWidth,
            boolean isPortrait) {
        Paint paint = new Paint();
        paint.setAntiAlias(true);
        paint.setFilterBitmap(true);
        paint.setDither(true);

        // The paper is 3:4, sized along its long side from the canvas minus the margin. With a
        // portrait canvas 1000 high and a margin of 100, the paper is 900 high and 675 wide.
        int rectHeight, rectWidth;
        if (isPortrait) {
        	rectHeight = canvas.getHeight() - margin;
        	rectWidth = (int) (rectHeight * 0.75f);
        } else {
        	rectWidth = canvas.getWidth() - margin;
        	rectHeight = (int) (rectWidth * 0.75f);
        }

        int srcWidth = src.getWidth();
        int srcHeight = src.getHeight();

        // Fits the photo inside the paper minus the border on each side, keeping its aspect ratio
        // without cropping. A 675x900 paper with border 20 leaves 635x860 (ratio 0.738). A
        // 3000x4000 photo (ratio 0.75) is then width-bound and drawn at 635x846.
        float srcRatio = (float) srcWidth / srcHeight;
        float desRatio = (float) (rectWidth - borderWidth * 2) / (rectHeight - borderWidth * 2);
        int desWidth;
        int desHeight;
        if (srcRatio <= desRatio) {
            desHeight = rectHeight - borderWidth * 2;
            desWidth = (int) (desHeight * srcRatio);
        } else {
            desWidth = rectWidth - borderWidth * 2;
            desHeight = (int) (desWidth * ((float) srcHeight / srcWidth));
        }

        // Centers the photo on the paper; any space left beyond the border stays white.
        int desLeft = rectWidth / 2 - desWidth / 2;
        int desTop = rectHeight / 2 - desHeight / 2;

        Rect srcRect = new Rect(0, 0, srcWidth, srcHeight);
        Rect desRect = new Rect(desLeft, desTop, desLeft + desWidth, desTop + desHeight);

        Bitmap paper = Bitmap.createBitmap(rectWidth, rectHeight, Bitmap.Config.RGB_565);
        paper.eraseColor(Color.WHITE);

        Canvas paperCanvas = new Canvas(paper);
        paperCanvas.drawBitmap(src, srcRect, desRect, new Paint());

        // The stroke is centered on the paper edge, so half of borderWidth * 2 lies outside the
        // bitmap and borderWidth pixels of white remain inside.
        Paint borderLine = new Paint();
        borderLine.setColor(Color.WHITE);
        borderLine.setStrokeWidth(borderWidth * 2);
        borderLine.setStyle(Paint.Style.STROKE);
        paperCanvas.drawRect(new Rect(0, 0, rectWidth, rectHeight), borderLine);

        Rect rect = new Rect(0 , 0, paper.getWidth(), paper.getHeight());

        // Places the paper's center at the canvas center. Rotating about that same point turns
        // each print in place.
        float px = canvas.getWidth() / 2 - rect.width() / 2;
        float py = canvas.getHeight() / 2 - rect.height() / 2;
        Matrix matrix = new Matrix();
        matrix.reset();
        matrix.setTranslate(px, py);
        matrix.postRotate(rotate, px + rect.width()/2f, py + rect.height()/2f);
        canvas.drawBitmap(paper, matrix, paint);
        // The paper is a temporary bitmap for this single draw.
        paper.recycle();
    }

    /**
     * Reads the EXIF orientation of the image and returns it as a rotation in degrees.
     *
     * @param data byte array of the bitmap
     * @return 0, 90, 180 or 270
     */

    public static int readExifRotation(byte[] data) {
        // Returns 0 for null data, unreadable EXIF, a missing tag, or any orientation other than
        // 3, 6 or 8. A non-numeric tag value makes parseInt throw, and that exception is not
        // caught here.
        int result = 0;
        if (data != null) {
            ByteArrayInputStream bais = new ByteArrayInputStream(data);

            Metadata exif = null;
            try {
                exif = JpegMetadataReader.readMetadata(bais);
            } catch (com.drew.imaging.jpeg.JpegProcessingException | IOException e) {
                Log.e(AppConstants.TAG, e.getLocalizedMessage(), e);
            }

            // 274 is the EXIF orientation tag
            ExifIFD0Directory exifDir = exif != null ? exif.getFirstDirectoryOfType(ExifIFD0Directory.class) : null;
            String rotationTag = exifDir != null ? exifDir.getString(ExifIFD0Directory.TAG_ORIENTATION) : null;
            if (rotationTag != null) {
                int rotation = Integer.parseInt(rotationTag);
                // EXIF orientation values: 3 = upside down, 6 = rotated right, 8 = rotated left
                switch (rotation) {
                case 3:
                    result = 180;
                    break;
                case 6:
                    result = 90;
                    break;
                case 8:
                    result = 270;
                    break;
                default:
                    break;
                }
            }
        }
        return result;
    }

    /**
     * Returns 0 for null data or a non-positive size. Otherwise it returns the largest power of
     * two that keeps both decoded sides at or above the target. A 4000x3000 image with target
     * 900x600 gives 4 (1000x750).
     */
    public static int computeSampleSize(byte[] data, int width, int height) {
        int sampleSize = 0;
        if (data != null && width > 0 && height > 0) {
            sampleSize = 1;
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeByteArray(data, 0, data.length, options);

            int imageWidth = options.outWidth;
            int imageHeight = options.outHeight;
            while (imageWidth / 2 >= width && imageHeight / 2 >= height) {
                imageWidth /= 2;
                imageHeight /= 2;
                sampleSize *= 2;
            }
        }

        return sampleSize;
    }

    /**
     * Decodes the bitmap with a fitting sample size, then scales it to the given size
     * and rotates it per its EXIF orientation.
     * Returns null if the given data is null or can't be decoded.
     *
     * @param data byte array of the bitmap
     * @param width width that bitmap is targeted to draw
     * @param height height that bitmap is targeted to draw
     * @param fromWidth if true, the width is derived from the height keeping the aspect ratio
     */
    public static Bitmap decodeScaledBitmap(byte[] data, int width, int height, boolean fromWidth) {

        if (data == null || width <= 0 || height <= 0) {
            return null;
        }

        // For 90 and 270 degrees the target is swapped, so sampling and scaling work in the stored
        // orientation. The result has the requested shape after rotation.
        float rotate = (float) ImageUtils.readExifRotation(data);
        if (rotate == 90 || rotate == 270) {
            int tmp = width;
            width = height;
            height = tmp;
        }

        // Sampling only shrinks by powers of two and never below the target; the exact size is set
        // by the scaling step.
        int sampleSize = ImageUtils.computeSampleSize(data, width, height);
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inSampleSize = sampleSize;
        Bitmap bitmap = BitmapFactory.decodeByteArray(data, 0, data.length, options);

        if (bitmap != null) {
            if (fromWidth && (rotate == 90 || rotate == 270)) {
                // After the swap the requested height is the stored width; the stored height,
                // which becomes the width, is derived from it.
                height = width * bitmap.getHeight() / bitmap.getWidth();
                fromWidth = false;
            }
            bitmap = scaleToFitBitmap(bitmap, width, height, rotate, fromWidth);
        }
        return bitmap;
    }

    /**
     * Scales to width x height, or keeps the aspect ratio from the height when fromWidth is set,
     * then rotates. The input bitmap is recycled whenever a new one is made.
     */
    private static Bitmap scaleToFitBitmap(Bitmap bitmap, int width, int height, float rotate, boolean fromWidth) {
        Bitmap resizeBmp = bitmap;
        int orgWidth = bitmap.getWidth();
        int orgHeight = bitmap.getHeight();

        int resizeWidth = width;
        if (fromWidth) {
            // With height 600 and a 1000x750 source this gives 800. Multiplying before dividing
            // keeps integer precision.
            resizeWidth = height * orgWidth / orgHeight;
        }

        Matrix matrix = new Matrix();
        matrix.setScale((float) resizeWidth / orgWidth, (float) height / orgHeight);
        matrix.postRotate(rotate, orgWidth >> 1, orgHeight >> 1);
        resizeBmp = Bitmap.createBitmap(bitmap, 0, 0, orgWidth, orgHeight, matrix, true);
        // createBitmap can return the source itself, which must not be recycled.
        if (bitmap != resizeBmp) {
            bitmap.recycle();
            bitmap = resizeBmp;
        }
        return bitmap;
    }

    /**
     * Scales the bitmap like decodeScaledBitmap does, without rotation.
     */
    public static Bitmap scaleBitmap(Bitmap bitmap, int width, int height, boolean fromWidth) {
        return scaleToFitBitmap(bitmap, width, height, 0f, fromWidth);
    }

    /**
     * Encodes an NV21 preview frame to a rotated JPEG and decodes it to a bitmap.
     */
    public static Bitmap decodePreviewFrame(byte[] image, int width, int height, int quality, int orient) {
        byte[] jpeg = encodeJpegRotated(image, width, height, quality, orient);
        return jpeg != null ? BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length) : null;
    }

    /**
     * Encode an NV21 image to JPEG format.
     *
     * @param image image data
     * @param width image width, in pixel
     * @param height image height, in pixel
     * @param quality compressed values ranging between 0~100
     * @param orient rotation in degrees, 0 for none
     * @return bytes in JPEG format
     */
    public static byte[] encodeJpegRotated(byte[] image, int width, int height, int quality, int orient) {
        // Returns null for null data or a non-positive size. NV21 data holds width * height * 3 /
        // 2 bytes, for example 460800 for 640x480.
        byte[] result = null;

        if (image != null && width > 0 && height > 0) {
            // encode
            YuvImage yuv = new YuvImage(image, ImageFormat.NV21, width, height, null);
            Rect rect = new Rect(0, 0, width, height);
            ByteArrayOutputStream out = new ByteArrayOutputStream();

            try {
                yuv.compressToJpeg(rect, quality, out);
                result = out.toByteArray();

                // rotate if needed
                if (orient != 0) {
                    // Rotation decodes and re-encodes the JPEG at a fixed quality of 60, not the
                    // given quality. If decoding fails, null is returned instead of the unrotated
                    // JPEG.
                    byte[] input = result;
                    result = null;

                    if (input != null && width > 0 && height > 0) {
                        Bitmap bmp = BitmapFactory.decodeByteArray(input, 0, input.length);

                        // rotate and compress
                        if (bmp != null) {
                            ByteArrayOutputStream bmpos = new ByteArrayOutputStream();
                            Matrix matrix = new Matrix();
                            matrix.postRotate(orient);
                            // width and height match the decoded JPEG because the whole frame was
                            // compressed.
                            Bitmap rotated = Bitmap.createBitmap(bmp, 0, 0, width, height, matrix, false);
                            rotated.compress(Bitmap.CompressFormat.JPEG, 60, bmpos);
                            result = bmpos.toByteArray();
                            rotated.recycle();
                        }
                    }
                }
            } finally {
                try {
                    out.close();
                } catch (IOException e) {
                    Log.e(AppConstants.TAG, e.getLocalizedMessage(), e);
                }
            }
        }
        return result;
    }
}
