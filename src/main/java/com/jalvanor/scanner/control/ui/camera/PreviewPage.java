/*
 * Holds one scanned page's edit state and turns it into a finished bitmap. Crop corners, crop box,
 * rotation and filter settings are set through setters, and renderPage reads them in a fixed
 * order: decode the source at the target DPI, rotate, warp to the crop quad, then filter through
 * the shared FilterManager instance. loadBitmap separately decodes the original URI scaled to the
 * crop box. rotate90 keeps corners and crop box consistent with the new orientation, so later
 * renders use the rotated geometry.
 */
package com.jalvanor.scanner.control.ui.camera;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.FutureTarget;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.signature.ObjectKey;
import com.jalvanor.scanner.control.ui.camera.storage.BitmapStorage;
import com.jalvanor.scanner.control.ui.effect.EffectFragment;
import com.jalvanor.scanner.control.ui.main.EasyScannerApplication;
import com.jalvanor.scanner.control.util.DebugLog;
import com.jalvanor.scanner.sdk.EffectProvider;
import com.jalvanor.scanner.sdk.ImgUltils;
import com.jalvanor.scanner.sdk.filter.FilterManager;

import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;

import org.opencv.core.Mat;
import org.opencv.core.Point;
import org.opencv.core.Size;

public class PreviewPage implements Serializable {
    private Context appContext;

    Uri sourceUri;
    private Uri originalUri;
    private Uri croppedUri;
    private Uri displayUri;
    private int pageIndex;
    ArrayList<Point> corners = new ArrayList<>();
    Size cropRect;
    public boolean selected = false;
    private int rotation = 0;
    private boolean flipped = false;
    private boolean mirrored = false;

    String label = "";
    private int screenDpi;
    EffectFragment effectFragment = null;


    /**
     * A saved effect of NONE is replaced with COLOR2, so a new page always starts with some
     * effect.
     */
    public PreviewPage(Context context){
        this.appContext = context;
        this.screenDpi = EasyScannerApplication.getScreenDpi();
        this.effect = BitmapStorage.getSavedEffect(EasyScannerApplication.getContext());
        if(this.effect == EffectProvider.EFFECT.NONE){
            this.effect = EffectProvider.EFFECT.COLOR2;
        }
    }

    /**
     * Field initializers run before the constructor body, whatever their position in the class, so
     * this null does not overwrite the value the constructor sets.
     */
    private EffectProvider.EFFECT effect = null;
    private EffectProvider.EFFECT secondEffect = null;
    public int filterId = -1;
    public String imagePath = null;
    public String name = null;
    public boolean enabled = true;
    public Size cropBox = new Size();
    public int rotationAngle = -1;
    public int brightness = 50;
    public int contrast = 50;
    public int saturation = 50;
    public int sharpness = 50;
    public int warmth = 50;
    public int tint = 50;
    public int exposure = 50;


    //filter values
    boolean visible = true;
    int brightnessLevel = 50;
    int contrastLevel = 50;
    int saturationLevel = 50;
    int warmthLevel = 50;
    int filterParam = -1;   //filter param config in filterManager
    FilterManager.MENU filterMenu;
    /**
     * The menu chooses between the TEXT path and the applyFilter path in renderPage.
     */
    public void setFilterMenu(FilterManager.MENU menu){
        this.filterMenu = menu;
    }
    FilterManager.MENU filterMode = FilterManager.MENU.WHITE_COLOR;  //filter mode within the menu
    int filterLevel = 50;   //filter level
    public void setFilter(FilterManager.MENU filterMode, int filterLevel){
        this.filterMode = filterMode;
        this.filterLevel = filterLevel;
    }
    //set new corners
    public void setCorners(ArrayList<Point> corners){
        this.corners = corners;
    }

    public ArrayList<Point> getCorners() {
        return corners;
    }

    /**
     * The Size reference is kept as is, so rotate90 swaps the caller's own object in place.
     */
    public void setCropBox(Size cropRect) {
        this.cropRect = cropRect;
    }

    public Size getCropBox() {
        return cropRect;
    }

    public int getPageIndex() {
        return pageIndex;
    }

    public void setPageIndex(int index) {
        pageIndex = index;
    }

    public void setSourceUri(Uri path){
        sourceUri = path;
    }

    public void setFilterParam(int filterParam){
        this.filterParam = filterParam;
    }

    public Uri getResultUri() {
        return croppedUri;
    }

    public void setResultUri(Uri resultUri) {
        this.croppedUri = resultUri;
    }

    public void setOriginalUri(Uri originalUri) {
        this.originalUri = originalUri;
    }

    public Uri getOriginalUri() {
        return originalUri;
    }

    public Uri getDisplayUri() {
        return displayUri;
    }

    public void setDisplayUri(Uri displayUri) {
        this.displayUri = displayUri;
    }

    /**
     * These setters write the ...Level fields; getBrightness and renderPage read brightnessLevel.
     */
    public void setBrightness(int brightness) {
        this.brightnessLevel = brightness;
    }

    public void setContrast(int contrast) {
        this.contrastLevel = contrast;
    }

    public void setSaturation(int saturation) {
        this.saturationLevel = saturation;
    }

    public void setWarmth(int warmth) {
        this.warmthLevel = warmth;
    }

    /**
     * Returns null when originalUri is null or when decoding throws, since the exception is caught
     * and bitmap stays null.
     */
    public Bitmap loadBitmap() {
        DebugLog.log("load uri: " + originalUri);
        if (originalUri == null) {
            return null;
        }

        Bitmap bitmap = null;

        // If the path names no existing file, lastModified() returns 0, so the signature key never
        // changes for that URI.
        try {
            // the file's modification time is used as cache signature
            bitmap = Glide.with(EasyScannerApplication.getContext())
                    .asBitmap()
                    .load(originalUri)
                    .apply(RequestOptions.fitCenterTransform())
                    .apply(RequestOptions.diskCacheStrategyOf(DiskCacheStrategy.RESOURCE))
                    .apply(RequestOptions.signatureOf(new ObjectKey(String.valueOf(new File(originalUri.getPath()).lastModified()))))
                    .submit((int) cropRect.width, (int) cropRect.height).get();
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        DebugLog.log("load new with target dpi and auto save to cache");
        return bitmap;
    }

    public int getRotation() {
        return rotation;
    }

    /**
     * Rotation cycles 0, 90, 180, 270 and back to 0 (270 plus 90 gives 360, reset to 0). Corners
     * are rotated against the old size before the swap, so 600x800 becomes 800x600.
     */
    public void rotate90() {
        rotation += 90;
        if (Math.abs(rotation) == 360) {
            rotation = 0;
        }
        if (this.corners != null && cropRect != null) {
            corners = FilterManager.rotateCorners(corners, cropRect);
            double temp = cropRect.width;
            cropRect.width = cropRect.height;
            cropRect.height = temp;
        }
    }
    public FilterManager.MENU getFilterMenu(){
        return filterMenu;
    }

    public int getFilterParam() {
        return filterParam;
    }

    public int getBrightness() {
        return brightnessLevel;
    }

    public FilterManager.MENU getFilterMode() {
        return filterMode;
    }

    public int getFilterLevel() {
        return filterLevel;
    }

    /**
     * Decoding blocks the calling thread until Glide finishes; a failed decode returns null before
     * any OpenCV work starts.
     */
    public Bitmap renderPage() {
        DebugLog.log("Loading Uri: " + sourceUri);
        long millis = System.currentTimeMillis();
        Bitmap bitmap = null;
        ImgUltils.DPI dpi = EasyScannerApplication.getTargetDpi();
        FutureTarget<Bitmap> target = Glide.with(EasyScannerApplication.getContext())
                .asBitmap()
                .load(sourceUri)
                .apply(RequestOptions.fitCenterTransform())
                .submit(dpi.getWidth(), dpi.getHeight());
        try {
            bitmap = target.get();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        DebugLog.log("Loading time: " + (System.currentTimeMillis() - millis));
        millis = System.currentTimeMillis();
        if (bitmap == null) return null;

        Mat source = ImgUltils.bitmapToMat(bitmap);
        // Once the pixels have been copied into the Mat, the Glide target is released.
        Glide.with(EasyScannerApplication.getContext()).clear(target);
        if (getRotation() != 0) {
            Mat unrotated = source;
            source = FilterManager.getInstance().rotate(source, getRotation());
            // The pre-rotation Mat is released only when rotate returned a different one, so a Mat
            // that is still in use is never released.
            if (source != unrotated) {
                unrotated.release();
            }
        }
        DebugLog.log("rotate: " + (System.currentTimeMillis() - millis));
        millis = System.currentTimeMillis();
        // The transform maps the stored corners and crop box onto the rotated source size, and the
        // warp keeps that same output size.
        Mat transform = ImageTransform.getTransform(getCorners(), getCropBox(), source.size());
        Mat cropped = ImageTransform.warp(source, transform, source.size());
        transform.release();
        source.release();
        DebugLog.log("crop time: " + (System.currentTimeMillis() - millis));
        millis = System.currentTimeMillis();
        Bitmap ret = null;
        DebugLog.log("mat size: " + cropped.cols() + " - " + cropped.rows());
        // FilterManager is a shared instance, so each render sets its filter param first,
        // replacing whatever an earlier page left there.
        FilterManager.getInstance().setFilterParam(getFilterParam());
        if (getFilterMenu() == FilterManager.MENU.TEXT) {
            // Source, level, process, then getBitmap are called in this order on the same shared
            // instance.
            FilterManager.getInstance().setSource(cropped, getFilterMode());
            FilterManager.getInstance().setFilterLevel(getFilterMode(), getFilterLevel(), false);
            FilterManager.getInstance().process();
            // scale the brightness level from the crop box size to the cropped image width
            double factor = 1.0;
            // A null box or zero side keeps the factor at 1.0, since the double division would
            // give Infinity or NaN. E.g. cropped.cols() of 1200 over cropRect.width of 600 gives 2.0, so
            // brightness 50 becomes 100.0.
            if (cropRect != null && cropRect.width != 0) {
                factor = cropped.cols() / cropRect.width;
            }
            ret = FilterManager.getInstance().getBitmap(FilterManager.MENU.TEXT, getBrightness() * factor, false);
        } else {
            // Other menus, including a null menu, take the general path, which receives the whole
            // page to read its settings.
            ret = FilterManager.getInstance().applyFilter(cropped, this);
        }
        DebugLog.log("filter time: " + (System.currentTimeMillis() - millis));
        // The cropped Mat is released once a bitmap has been produced, on both paths.
        cropped.release();
        return ret;
    }

}
