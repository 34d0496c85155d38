/*
 * Drives PagePreviewActivity end to end under Robolectric, from pictures on disk to the saved
 * document. open() writes one 200 x 300 PNG per colour, each with a white top-left quarter, into a
 * temporary folder and launches the activity with their URIs. settle() then repeatedly drains the
 * app's four handler loopers and the main looper, so that work passed between threads completes.
 * filterScreen() presses next once per page to move every page through the crop fragment to the
 * filter fragment. The tests then drive cropping, filters and tones, the crop dialog, the more
 * menu, discard and done, mostly judging results by pixel colours read back from the written
 * files.
 */
package com.jalvanor.scanner.control.ui.camera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.SeekBar;

import com.jalvanor.scanner.R;
import com.jalvanor.scanner.control.ui.camera.fragment.livecrop.LiveCropFragment;
import com.jalvanor.scanner.control.ui.camera.fragment.livecrop.LiveCropPageView;
import com.jalvanor.scanner.control.ui.camera.storage.BitmapStorage;
import com.jalvanor.scanner.control.ui.filter.FilterFragment;
import com.jalvanor.scanner.control.ui.filter.ReorderActivity;
import com.jalvanor.scanner.control.ui.filter.pager.FilterPagerAdapter;
import com.jalvanor.scanner.control.ui.main.EasyScannerApplication;
import com.jalvanor.scanner.control.ui.page_list.PageListActivity;
import com.jalvanor.scanner.model.Document;
import com.jalvanor.scanner.model.DocumentManager;
import com.jalvanor.scanner.sdk.filter.FilterManager;
import com.jalvanor.scanner.sdk.filter.FilterService;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.opencv.core.Point;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPopupMenu;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.CountDownLatch;

@RunWith(RobolectricTestRunner.class)
public class PagePreviewActivityTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    /**
     * The colour set that colours() returns for a result that is purely black and white; tests
     * compare against it to tell filtered pages from unfiltered ones.
     */
    static final Set<Integer> BLACK_AND_WHITE = new HashSet<>(Arrays.asList(Color.BLACK, Color.WHITE));
    /**
     * The activity from the latest open(); the helpers below read it.
     */
    PagePreviewActivity activity;

    /** Runs the app's threads, Glide's and the main one until the flow rests. */
    static void settle() throws InterruptedException {
        // Draining one looper can post work to another, so the full pass is repeated 30 times.
        // idleFor also moves the main clock 100 ms per pass (3 s over all passes) so delayed posts
        // run, and the short sleep gives real threads, which idling does not reach, time to
        // finish.
        for (int i = 0; i < 30; i++) {
            for (Handler handler : new Handler[]{EasyScannerApplication.getBackgroundHandler(), EasyScannerApplication.getPreviewHandler(),
                    EasyScannerApplication.getProcessingHandler(), EasyScannerApplication.getSaveHandler()}) {
                shadowOf(handler.getLooper()).idle();
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(10);
        }
    }

    private ActivityController<PagePreviewActivity> open(int... colours) throws Exception {
        ArrayList<Uri> uris = new ArrayList<>();
        for (int colour : colours) {
            // Fills the whole 200 x 300 page with the colour, then clips to the top-left 100 x 150
            // and paints only that quarter white.
            Bitmap bitmap = Bitmap.createBitmap(200, 300, Bitmap.Config.ARGB_8888);
            bitmap.eraseColor(colour);
            Canvas canvas = new Canvas(bitmap);
            canvas.clipRect(0, 0, 100, 150);
            canvas.drawColor(Color.WHITE);
            // Files are named by index (0.png, 1.png, ...), so each URI is unique and the list
            // keeps the order of the colours.
            Uri uri = Uri.fromFile(new File(folder.getRoot(), uris.size() + ".png"));
            BitmapStorage.saveBitmap(bitmap, uri);
            uris.add(uri);
        }
        ActivityController<PagePreviewActivity> controller = Robolectric.buildActivity(PagePreviewActivity.class,
                new Intent().putParcelableArrayListExtra("EXTRA_PAGE_URI_LIST", uris)).setup();
        activity = controller.get();
        settle();
        return controller;
    }

    private FilterFragment filterScreen(int... colours) throws Exception {
        open(colours);
        for (int colour : colours) {
            // One press per page: each press accepts the current page's crop, and the last one
            // opens the filter screen.
            activity.findViewById(R.id.crop_next).performClick();
            settle();
        }
        return (FilterFragment) activity.currentFragment;
    }

    private static Set<Integer> colours(Uri uri) {
        Bitmap bitmap = BitmapFactory.decodeFile(uri.getPath());
        Set<Integer> colours = new HashSet<>();
        // Samples every 7th pixel in both directions; for a 200 x 300 image that is 29 x 43
        // samples, enough to catch any stray colour in a flat result.
        for (int x = 0; x < bitmap.getWidth(); x += 7) {
            for (int y = 0; y < bitmap.getHeight(); y += 7) {
                colours.add(bitmap.getPixel(x, y));
            }
        }
        return colours;
    }

    /** The view drawn into a bitmap of its size. */
    private static Bitmap draw(View view) {
        // The view must already be laid out, since a zero width or height makes createBitmap
        // throw.
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        return bitmap;
    }

    /** The image that the filter screen shows for a page. */
    private Bitmap shown(int position) {
        // The pager's adapter gives the fragment registered at the position, whose root view is
        // the ImageView that shows the page.
        FilterPagerAdapter adapter = (FilterPagerAdapter) ((android.support.v4.view.ViewPager) activity.findViewById(R.id.vpPager)).getAdapter();
        return ((BitmapDrawable) ((ImageView) adapter.getRegisteredFragment(position).getView()).getDrawable()).getBitmap();
    }

    private static void moveTone(ViewGroup menu, int progress) {
        ArrayList<SeekBar> bars = new ArrayList<>();
        collect(menu, bars);
        // Seek bars are collected depth-first in layout order; the filter test shows the second
        // one setting the page's contrastLevel.
        bars.get(1).setProgress(progress);
        // setProgress alone does not call onStopTrackingTouch, and the screen reacts to that call,
        // so the test makes it directly.
        shadowOf(bars.get(1)).getOnSeekBarChangeListener().onStopTrackingTouch(bars.get(1));
    }

    private static void confirm() {
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void more(int item) throws Exception {
        activity.findViewById(R.id.filter_menu_more).performClick();
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        // The item is looked up by a string resource id, because the menu's items use those ids;
        // the shadow's listener is called directly in place of a real tap.
        shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().findItem(item));
        settle();
    }

    @Test
    public void withoutPagesTheScreenCloses() {
        // Launched with no page list in the intent, the activity finishes at once.
        assertTrue(Robolectric.buildActivity(PagePreviewActivity.class).setup().get().isFinishing());
    }

    @Test
    public void eachPageIsCroppedInTurnThenFiltered() throws Exception {
        open(Color.RED, Color.BLUE);
        assertTrue(activity.currentFragment instanceof LiveCropFragment);
        LiveCropPageView cropView = activity.findViewById(R.id.crop_view);
        // The 200 x 300 photo is fitted to the view's height, so its drawn width is 200 * height /
        // 300 and left is half the spare width; in a 1000 x 1200 view the photo is 800 wide and
        // left is 100.
        int left = (cropView.getWidth() - 200 * cropView.getHeight() / 300) / 2;
        // the photo under the quad: white top-left quarter, red elsewhere
        Bitmap screen = draw((View) cropView.getParent());
        // 10 px in from the photo's bottom-right corner must be red, and 20 px in from its
        // top-left must be white.
        int red = screen.getPixel(cropView.getWidth() - left - 10, cropView.getHeight() - 10);
        int white = screen.getPixel(left + 20, 20);
        assertTrue(Integer.toHexString(red), Color.red(red) > 150 && Color.green(red) < 150);
        assertTrue(Integer.toHexString(white), Color.red(white) > 150 && Color.green(white) > 150);
        // A press at the photo's top-left corner grabs handle 0. The move to 20 px left of the
        // photo then pins x at 0 while y follows to 60.
        cropView.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, left + 1, 1, 0));
        cropView.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, left - 20, 60, 0));
        assertEquals(new Point(0, 60), cropView.getPoints().get(0));
        // Moving back over the photo and releasing leaves handle 0 set to the corner the next
        // press commits.
        cropView.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, left + 40, 60, 0));
        cropView.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, left + 40, 60, 0));
        activity.findViewById(R.id.crop_next).performClick();
        settle();
        PreviewPage first = activity.getPages().get(0);
        assertNotEquals(new Point(0, 0), first.getCorners().get(0));
        // The stored original has the crop box's width, within one pixel.
        assertEquals(first.getCropBox().width, BitmapFactory.decodeFile(first.getOriginalUri().getPath()).getWidth(), 1);
        Bitmap original = BitmapFactory.decodeFile(first.getOriginalUri().getPath());
        // The dragged corner only moved the top-left edge, so the original's bottom-right is still
        // pure red.
        assertEquals(Color.RED, original.getPixel(original.getWidth() - 5, original.getHeight() - 5));

        // The second page is accepted unchanged, and that press leaves the crop step.
        activity.findViewById(R.id.crop_next).performClick();
        settle();
        assertTrue(activity.currentFragment instanceof FilterFragment);
        // The counter shows the first of the two pages.
        assertEquals("1/2", ((android.widget.TextView) activity.findViewById(R.id.pageNum)).getText().toString());
        // By the time the filter screen shows, the second page's result file has been written and
        // is not empty.
        assertTrue(activity.getPages().get(1).getResultUri().getPath(), new File(activity.getPages().get(1).getResultUri().getPath()).length() > 0);
    }

    @Test
    public void aChosenFilterIsWrittenWhenThePageIsLeftAndAppliesToAllAfterThePrompt() throws Exception {
        // Muted reds and blues, not pure colours, so a black-and-white result is easy to tell
        // apart from an unfiltered one.
        FilterFragment filter = filterScreen(Color.rgb(200, 60, 60), Color.rgb(60, 60, 200));
        ViewGroup menu = activity.findViewById(R.id.menu_popup_container);
        // Filter buttons are tagged with their menu value, so they can be found by tag.
        menu.findViewWithTag(FilterManager.MENU.BW).performClick();
        settle();
        assertEquals(FilterManager.MENU.BW, activity.getPages().get(0).getFilterMenu());
        ArrayList<SeekBar> bars = new ArrayList<>();
        collect(menu, bars);
        // The first seek bar sets the brightness, as the assertion after this shows.
        bars.get(0).setProgress(70);
        shadowOf(bars.get(0)).getOnSeekBarChangeListener().onStopTrackingTouch(bars.get(0));
        moveTone(menu, 80);
        settle();
        assertEquals(70, activity.getPages().get(0).getBrightness());
        assertEquals(80, activity.getPages().get(0).contrastLevel);
        // the tone moved on the next page before the preview thread writes the page left
        CountDownLatch busy = new CountDownLatch(1);
        EasyScannerApplication.getPreviewHandler().post(new Runnable() {
            @Override
            public void run() {
                try {
                    busy.await();
                } catch (InterruptedException ignored) {
                }
            }
        });
        ((android.support.v4.view.ViewPager) activity.findViewById(R.id.vpPager)).setCurrentItem(1);
        shadowOf(Looper.getMainLooper()).idle();
        moveTone(menu, 50);
        // Only the processing and main loopers are drained here; the preview looper is left alone
        // until the latch is released.
        shadowOf(EasyScannerApplication.getProcessingHandler().getLooper()).idle();
        shadowOf(Looper.getMainLooper()).idle();
        busy.countDown();
        settle();
        // black and white, with the brightness tone at 80 on top
        assertEquals(new HashSet<>(Arrays.asList(Color.rgb(60, 60, 60), Color.WHITE)), colours(activity.getPages().get(0).getResultUri()));
        // Page 1 still has its own colours; the filter stayed on page 0.
        assertNotEquals(BLACK_AND_WHITE, colours(activity.getPages().get(1).getResultUri()));

        ((android.support.v4.view.ViewPager) activity.findViewById(R.id.vpPager)).setCurrentItem(0);
        settle();
        // The check box asks to apply the current filter to every page, and nothing changes until
        // the prompt is confirmed.
        findCheckBox(menu).performClick();
        confirm();
        settle();
        assertEquals(FilterManager.MENU.BW, activity.getPages().get(1).getFilterMenu());
        // After the confirm, page 1 is rewritten in pure black and white.
        assertEquals(BLACK_AND_WHITE, colours(activity.getPages().get(1).getResultUri()));
    }

    /**
     * Depth-first, in child order, so a bar's index matches its place in the layout.
     */
    private static void collect(ViewGroup group, ArrayList<SeekBar> bars) {
        for (int i = 0; i < group.getChildCount(); i++) {
            if (group.getChildAt(i) instanceof SeekBar) {
                bars.add((SeekBar) group.getChildAt(i));
            } else if (group.getChildAt(i) instanceof ViewGroup) {
                collect((ViewGroup) group.getChildAt(i), bars);
            }
        }
    }

    /**
     * Returns the first check box found depth-first, or null when the tree has none.
     */
    private static CheckBox findCheckBox(ViewGroup group) {
        for (int i = 0; i < group.getChildCount(); i++) {
            View child = group.getChildAt(i);
            if (child instanceof CheckBox) {
                return (CheckBox) child;
            }
            if (child instanceof ViewGroup && findCheckBox((ViewGroup) child) != null) {
                return findCheckBox((ViewGroup) child);
            }
        }
        return null;
    }

    @Test
    public void theCropDialogShowsThePageFittedAndItsNewCropLasts() throws Exception {
        // The tone is moved first, so the page already has filter settings when its crop is
        // changed.
        filterScreen(Color.GREEN, Color.BLUE);
        PreviewPage page = activity.getPages().get(0);
        moveTone((ViewGroup) activity.findViewById(R.id.menu_popup_container), 80);
        settle();
        activity.findViewById(R.id.filter_menu_crop).performClick();
        settle();
        ViewGroup dialogView = (ViewGroup) shadowOf((AlertDialog) ShadowAlertDialog.getLatestDialog()).getView();
        // The dialog's custom view holds the crop view as its second child.
        LiveCropPageView cropView = (LiveCropPageView) dialogView.getChildAt(1);
        // the page's image is fitted to the view, with its corners on the image
        assertEquals(new Point(0, 0), cropView.getPoints().get(0));
        // Corner 2 of a fresh dialog gives the size the image is drawn at, w by h; dx and dy
        // centre that size in the view.
        int w = (int) cropView.getPoints().get(2).x, h = (int) cropView.getPoints().get(2).y;
        int dx = (cropView.getWidth() - w) / 2, dy = (cropView.getHeight() - h) / 2;
        // Fitting the image leaves a margin on only one axis, so one of the offsets must be 0.
        assertTrue(dx + ", " + dy, dx >= 0 && dy >= 0 && (dx == 0 || dy == 0));
        // The point three quarters of the way across and down lies outside the white quarter, so
        // it must be green.
        int green = draw(dialogView).getPixel(dx + w * 3 / 4, dy + h * 3 / 4);
        assertTrue(Integer.toHexString(green), Color.green(green) > 150 && Color.red(green) < 150);
        // the bottom-right corner moved to the middle: the page is the white top-left quarter
        cropView.updatePoints(new ArrayList<>(Arrays.asList(new Point(dx, dy), new Point(dx + w / 2, dy),
                new Point(dx + w / 2, dy + h / 2), new Point(dx, dy + h / 2))));
        confirm();
        settle();
        // Corner 2 is stored in page coordinates, half the crop box, so the dialog removes its
        // offset and rescales.
        assertEquals(new Point(page.getCropBox().width / 2, page.getCropBox().height / 2), page.getCorners().get(2));
        Bitmap original = BitmapFactory.decodeFile(page.getOriginalUri().getPath());
        // With the new crop, the original's three-quarter point now falls inside the white
        // quarter.
        assertEquals(Color.WHITE, original.getPixel(original.getWidth() * 3 / 4, original.getHeight() * 3 / 4));

        android.support.v4.view.ViewPager pager = activity.findViewById(R.id.vpPager);
        // Paging away and back makes the pager show page 0 again after the new crop; both the file
        // and the image on screen must be white.
        pager.setCurrentItem(1);
        settle();
        pager.setCurrentItem(0);
        settle();
        for (Bitmap result : new Bitmap[]{BitmapFactory.decodeFile(page.getResultUri().getPath()), shown(0)}) {
            assertEquals(Color.WHITE, result.getPixel(result.getWidth() * 3 / 4, result.getHeight() * 3 / 4));
        }
    }

    @Test
    public void moreMenuRotatesReordersAndDeletesPages() throws Exception {
        filterScreen(Color.RED, Color.BLUE, Color.GREEN);
        PreviewPage first = activity.getPages().get(0);
        // The width of the page before the turn; afterwards it must become the height.
        int width = BitmapFactory.decodeFile(first.getResultUri().getPath()).getWidth();
        more(R.string.rotate);
        assertEquals(90, first.getRotation());
        assertEquals(width, BitmapFactory.decodeFile(first.getResultUri().getPath()).getHeight());
        // a tone then previews the turned page
        activity.findViewById(R.id.filter_menu_filters).performClick();
        settle();
        moveTone((ViewGroup) activity.findViewById(R.id.menu_popup_container), 60);
        settle();
        // The tone preview is built from the turned page, so its height equals the old width.
        assertEquals(width, shown(0).getHeight());

        more(R.string.reorder);
        ShadowActivity.IntentForResult reorder = shadowOf(activity).getNextStartedActivityForResult();
        // The reorder screen is built from the intent the activity started, and a click on row 1
        // yields the order [1, 0, 2].
        ReorderActivity reorderActivity = Robolectric.buildActivity(ReorderActivity.class, reorder.intent).setup().get();
        shadowOf(reorderActivity.getListView()).performItemClick(1);
        Intent order = shadowOf(reorderActivity).getResultIntent();
        assertEquals(Arrays.asList(1, 0, 2), order.getIntegerArrayListExtra("PAGES_ORDER"));
        // A result listing only one index, while there are three pages, leaves the page order as
        // it was.
        shadowOf(activity).receiveResult(reorder.intent, Activity.RESULT_OK,
                new Intent().putIntegerArrayListExtra("PAGES_ORDER", new ArrayList<>(Arrays.asList(0))));
        assertEquals(first, activity.getPages().get(0));
        more(R.string.reorder);
        // The real order swaps the first two pages, so the first page moves to index 1.
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent, Activity.RESULT_OK, order);
        settle();
        assertEquals(first, activity.getPages().get(1));

        // a filter chosen for a page that is then deleted is written to no other page
        activity.findViewById(R.id.filter_menu_filters).performClick();
        settle();
        ((ViewGroup) activity.findViewById(R.id.menu_popup_container)).findViewWithTag(FilterManager.MENU.BW).performClick();
        settle();
        // The page at index 2 is kept for the list checks after the current page is deleted.
        PreviewPage third = activity.getPages().get(2);
        more(R.string.delete);
        confirm();
        settle();
        // The current page, the one given the black-and-white filter, is gone.
        assertEquals(Arrays.asList(first, third), activity.getPages());
        ((android.support.v4.view.ViewPager) activity.findViewById(R.id.vpPager)).setCurrentItem(1);
        settle();
        // Moving to the other page wrote nothing from the deleted page's filter onto the first
        // page.
        assertNotEquals(BLACK_AND_WHITE, colours(first.getResultUri()));
        more(R.string.delete);
        confirm();
        settle();
        assertEquals(Arrays.asList(first), activity.getPages());
        // Deleting the only page left closes the screen once the prompt is confirmed.
        more(R.string.delete);
        confirm();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void discardClosesAfterThePrompt() throws Exception {
        filterScreen(Color.RED);
        // Discard first shows a prompt, and the screen stays open until it is confirmed.
        activity.findViewById(R.id.cancelButton).performClick();
        assertEquals(false, activity.isFinishing());
        confirm();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void doneSavesADocumentOpensItsPagesAndRendersThem() throws Exception {
        // Done saves the pages, opens the page list and starts the render service.
        filterScreen(Color.RED, Color.BLUE, Color.GREEN);
        activity.findViewById(R.id.doneButton).performClick();
        settle();
        Intent pageList = shadowOf(activity).getNextStartedActivity();
        assertEquals(PageListActivity.class.getName(), pageList.getComponent().getClassName());
        ArrayList<String> ids = pageList.getStringArrayListExtra("INTENT_KEY_ADD_NEW_PAGE_ID_LIST");
        assertEquals(3, ids.size());
        // The page list opened from that intent shows the three new pages.
        assertEquals(3, Robolectric.buildActivity(PageListActivity.class, pageList).setup().get().getListAdapter().getCount());

        // Robolectric only records started services, so the service is built and run by hand with
        // the recorded intent.
        Intent render = shadowOf(activity).getNextStartedService();
        assertEquals(FilterService.class.getName(), render.getComponent().getClassName());
        assertEquals(ids, render.getStringArrayListExtra("PAGE_ID_LIST"));
        Robolectric.buildService(FilterService.class, render).create().startCommand(0, 1);
        settle();
        // The saved document is found by the id the service was given, and its children keep the
        // pages' order.
        Document document = DocumentManager.getInstance().getRootDocument().findById(render.getStringExtra("DOC_ID"));
        ArrayList<String> children = new ArrayList<>();
        for (Document child : document.getChildren()) {
            children.add(child.getId());
        }
        assertEquals(ids, children);
        File second = document.findById(ids.get(1)).getFile();
        Bitmap rendered = BitmapFactory.decodeFile(second.getPath());
        // The rendered page has the target resolution's height, and its three-quarter point,
        // outside the white quarter, is blue.
        assertEquals(EasyScannerApplication.getTargetDpi().getHeight(), rendered.getHeight());
        assertEquals(Color.BLUE, rendered.getPixel(rendered.getWidth() * 3 / 4, rendered.getHeight() * 3 / 4));
        assertTrue(activity.isFinishing());
    }
}
