package com.jalvanor.scanner.sdk.filter;

import android.graphics.Bitmap;
import android.net.Uri;

import com.bumptech.glide.Glide;
import com.jalvanor.scanner.control.ui.camera.PreviewPage;
import com.jalvanor.scanner.control.ui.main.EasyScannerApplication;
import com.jalvanor.scanner.control.util.DebugLog;
import com.jalvanor.scanner.sdk.ImgUltils;
import com.jalvanor.scanner.sdk.filter.seekbar.SeekbarValueListener;

import org.opencv.core.Core;
import org.opencv.core.Mat;
import org.opencv.core.Point;
import org.opencv.core.Size;
import org.opencv.imgproc.Imgproc;

import java.util.ArrayList;
import java.util.EnumMap;

/**
 * The filters of the filter screen, on OpenCV. One shared instance holds the page being edited: its
 * source image, the filter of its menu with a level from 0 to 100 per filter, and the processed result.
 * TEXT works on top of the processed result of another filter, with a level measured in pixels.
 */
public class FilterManager {

    public enum MENU {
        ORIGINAL, AUTO, MAGIC_COLOR, WHITE_COLOR, PHOTOCOPY, BW, LIGHTEN, GRAY, TEXT
    }

    public enum TONE {
        BRIGHTNESS, CONTRAST, SATURATION
    }

    private static FilterManager instance;

    private final EnumMap<MENU, Integer> levels = new EnumMap<>(MENU.class);
    private MENU menu = MENU.ORIGINAL;
    private Mat source;
    private Mat result;
    private int filterParam = -1;
    private SeekbarValueListener listener;

    public static synchronized FilterManager getInstance() {
        if (instance == null) {
            instance = new FilterManager();
        }
        return instance;
    }

    /**
     * Loads the page's original at its box size on the preview thread and makes it the source for menu;
     * the listener, if any, then gets the processed preview.
     */
    public void initFilter(final Uri originalUri, final MENU menu, final Size cropBox, final SeekbarValueListener listener) {
        this.listener = listener;
        EasyScannerApplication.getPreviewHandler().post(new Runnable() {
            @Override
            public void run() {
                try {
                    Bitmap bitmap = Glide.with(EasyScannerApplication.getContext()).asBitmap().load(originalUri)
                            .submit((int) cropBox.width, (int) cropBox.height).get();
                    setSourceBitmap(bitmap, menu);
                    setFilterLevel(getMenu(), getLevel(getMenu()), true);
                    getBitmap(getMenu(), getLevel(getMenu()), true);
                } catch (Exception ex) {
                    DebugLog.log("initFilter failed: " + ex);
                }
            }
        });
    }

    /** A new source drops the result processed from the old one. */
    public synchronized void setSource(Mat source, MENU menu) {
        release();
        this.source = source;
        this.menu = menu == null ? MENU.ORIGINAL : menu;
    }

    public synchronized void setSourceBitmap(Bitmap bitmap, MENU menu) {
        setSource(ImgUltils.bitmapToMat(bitmap), menu);
    }

    public MENU getMenu() {
        return menu;
    }

    public int getLevel(MENU menu) {
        Integer level = levels.get(menu);
        return level == null ? (menu == MENU.TEXT ? 20 : 50) : level;
    }

    /** Sets the level of a filter; a preview processes the source at once. */
    public void setFilterLevel(MENU menu, int level, boolean preview) {
        levels.put(menu, level);
        if (preview) {
            process();
        }
    }

    public void setFilterParam(int filterParam) {
        this.filterParam = filterParam;
    }

    /** Runs the current menu's filter at its level over the source. */
    public synchronized void process() {
        if (source == null) {
            return;
        }
        if (result != null) {
            result.release();
        }
        DebugLog.log("process " + menu + " at " + getLevel(menu) + ", param " + filterParam);
        result = filter(source, menu, getLevel(menu));
    }

    /**
     * The processed result as a bitmap; for TEXT, with the text filter at value on top. A preview is
     * also handed to the listener of initFilter.
     */
    public synchronized Bitmap getBitmap(MENU menu, double value, boolean preview) {
        if (result == null) {
            return null;
        }
        Mat out = menu == MENU.TEXT ? filter(result, MENU.TEXT, value) : result;
        Bitmap bitmap = ImgUltils.matToBitmap(out);
        if (out != result) {
            out.release();
        }
        if (preview && listener != null) {
            listener.onFilterValueChanged(menu, (int) value, bitmap);
        }
        return bitmap;
    }

    /**
     * The preview of a filter at a level: menu becomes the one processed, except TEXT, which shows
     * on top of the filter processed before.
     */
    public synchronized Bitmap preview(MENU menu, int level) {
        if (menu != MENU.TEXT) {
            this.menu = menu;
        }
        setFilterLevel(menu, level, menu != MENU.TEXT);
        if (result == null) {
            process();
        }
        return getBitmap(menu, level, false);
    }

    /** The processed result with a tone at value; 50 leaves it as it is. */
    public synchronized Bitmap tone(TONE tone, int value) {
        if (result == null) {
            process();
        }
        if (result == null) {
            return null;
        }
        Mat out = new Mat();
        double gain = value / 50.0;
        if (tone == TONE.BRIGHTNESS) {
            result.convertTo(out, -1, 1, (value - 50) * 2);
        } else if (tone == TONE.CONTRAST) {
            result.convertTo(out, -1, gain, 128 * (1 - gain));
        } else if (result.channels() == 1) {
            result.copyTo(out);
        } else {
            // saturation: each pixel moved away from, or towards, its own grey
            Mat grey = new Mat();
            Mat single = gray(result);
            Imgproc.cvtColor(single, grey, Imgproc.COLOR_GRAY2RGB);
            Core.addWeighted(result, gain, grey, 1 - gain, 0, out);
            single.release();
            grey.release();
        }
        Bitmap bitmap = ImgUltils.matToBitmap(out);
        out.release();
        return bitmap;
    }

    /** The page's filter at its level; for TEXT, on top of the filter that the page had before. */
    public Bitmap applyFilter(Mat source, PreviewPage page) {
        MENU pageMenu = page.getFilterMenu();
        Mat out = pageMenu == MENU.TEXT
                ? filter(filter(source, page.getFilterMode(), page.getFilterLevel()), MENU.TEXT, page.getBrightness())
                : filter(source, pageMenu, page.getBrightness());
        Bitmap bitmap = ImgUltils.matToBitmap(out);
        out.release();
        return bitmap;
    }

    public Bitmap applyFilterToBitmap(Bitmap bitmap, MENU menu, int level) {
        if (bitmap == null) {
            return null;
        }
        Mat source = ImgUltils.bitmapToMat(bitmap);
        Mat out = filter(source, menu, level);
        source.release();
        Bitmap filtered = ImgUltils.matToBitmap(out);
        out.release();
        return filtered;
    }

    /** Turns the image clockwise by a multiple of 90 degrees. */
    public Mat rotate(Mat source, double angle) {
        int quarters = (((int) Math.round(angle / 90)) % 4 + 4) % 4;
        if (quarters == 0) {
            return source;
        }
        Mat rotated = new Mat();
        Core.rotate(source, rotated, quarters == 1 ? Core.ROTATE_90_CLOCKWISE
                : quarters == 2 ? Core.ROTATE_180 : Core.ROTATE_90_COUNTERCLOCKWISE);
        return rotated;
    }

    /**
     * The corners turned clockwise by 90 degrees with their box, still starting at the top left: the old
     * bottom-left corner becomes the new top-left.
     */
    public static ArrayList<Point> rotateCorners(ArrayList<Point> corners, Size box) {
        ArrayList<Point> rotated = new ArrayList<>();
        for (int i = 0; i < corners.size(); i++) {
            Point corner = corners.get((i + corners.size() - 1) % corners.size());
            rotated.add(new Point(box.height - corner.y, corner.x));
        }
        return rotated;
    }

    public synchronized void release() {
        if (result != null) {
            result.release();
        }
        result = null;
        source = null;
    }

    private static Mat gray(Mat source) {
        Mat gray = new Mat();
        if (source.channels() == 1) {
            source.copyTo(gray);
        } else {
            Imgproc.cvtColor(source, gray, source.channels() == 4 ? Imgproc.COLOR_RGBA2GRAY : Imgproc.COLOR_RGB2GRAY);
        }
        return gray;
    }

    private static Mat filter(Mat source, MENU menu, double level) {
        Mat rgb = new Mat();
        if (source.channels() == 4) {
            Imgproc.cvtColor(source, rgb, Imgproc.COLOR_RGBA2RGB);
        } else {
            source.copyTo(rgb);
        }
        Mat out = new Mat();
        switch (menu == null ? MENU.ORIGINAL : menu) {
            case AUTO:
                // stretch the range to 0..255, then shift by the level
                Core.normalize(rgb, out, 0, 255, Core.NORM_MINMAX);
                out.convertTo(out, -1, 1, level - 50);
                break;
            case MAGIC_COLOR:
                // contrast around mid grey, stronger with the level
                double gain = 1 + level / 50;
                rgb.convertTo(out, -1, gain, 128 * (1 - gain));
                break;
            case WHITE_COLOR:
                // divide by the paper's background (text dilated away) to whiten it
                Mat background = new Mat();
                Imgproc.dilate(rgb, background, Imgproc.getStructuringElement(Imgproc.MORPH_RECT, new Size(15, 15)));
                Imgproc.medianBlur(background, background, 21);
                Core.divide(rgb, background, out, 255);
                background.release();
                out.convertTo(out, -1, 1, level - 50);
                break;
            case PHOTOCOPY:
                Mat copyGray = gray(rgb);
                Imgproc.adaptiveThreshold(copyGray, out, 255, Imgproc.ADAPTIVE_THRESH_MEAN_C, Imgproc.THRESH_BINARY,
                        15, level / 5);
                copyGray.release();
                break;
            case BW:
                Mat bwGray = gray(rgb);
                Imgproc.threshold(bwGray, out, level * 255 / 100, 255, Imgproc.THRESH_BINARY);
                bwGray.release();
                break;
            case LIGHTEN:
                rgb.convertTo(out, -1, 1, level);
                break;
            case GRAY:
                Mat plainGray = gray(rgb);
                double contrast = level / 50;
                plainGray.convertTo(out, -1, contrast, 128 * (1 - contrast));
                plainGray.release();
                break;
            case TEXT:
                // the level is the size in pixels of the neighbourhood that each pixel is compared to
                Mat textGray = gray(rgb);
                Imgproc.adaptiveThreshold(textGray, out, 255, Imgproc.ADAPTIVE_THRESH_GAUSSIAN_C, Imgproc.THRESH_BINARY,
                        2 * (int) (level / 2) + 3, 10);
                textGray.release();
                break;
            default:
                rgb.copyTo(out);
                break;
        }
        rgb.release();
        return out;
    }
}
