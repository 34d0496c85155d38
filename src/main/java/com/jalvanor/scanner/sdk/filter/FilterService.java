/*
 * A started service whose work runs on the save handler, not the calling thread. It reads the
 * document id and page id list from the intent and takes the application's preview pages at start
 * time. The i-th page id is paired with the i-th preview page. Each rendered bitmap is written to
 * that page document's file. The service stops itself with its own start id when the loop ends.
 */
package com.jalvanor.scanner.sdk.filter;

import android.app.Service;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.IBinder;

import com.jalvanor.scanner.control.ui.camera.PreviewPage;
import com.jalvanor.scanner.control.ui.camera.storage.BitmapStorage;
import com.jalvanor.scanner.control.ui.main.EasyScannerApplication;
import com.jalvanor.scanner.control.util.DebugLog;
import com.jalvanor.scanner.model.Document;
import com.jalvanor.scanner.model.DocumentManager;

import java.util.ArrayList;

/**
 * Renders the saved pages (EasyScannerApplication's preview pages) at the target resolution into the
 * files of the document DOC_ID's pages PAGE_ID_LIST, in order, on the save thread.
 */
public class FilterService extends Service {

    /**
     * Binding is not supported; the service is used only through start commands.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, final int startId) {
        final String docId = intent.getStringExtra("DOC_ID");
        final ArrayList<String> pageIds = intent.getStringArrayListExtra("PAGE_ID_LIST");
        // The list reference is taken here, on the calling thread, and the posted runnable
        // iterates that same reference later.
        final ArrayList<PreviewPage> pages = EasyScannerApplication.getPreviewPages();
        EasyScannerApplication.getSaveHandler().post(new Runnable() {
            @Override
            public void run() {
                Document document = DocumentManager.getInstance().getRootDocument().findById(docId);
                // The loop runs to the shorter of the two lists. For example, 3 page ids and 2
                // preview pages handle only indices 0 and 1. If the document id is not found,
                // nothing is rendered.
                for (int i = 0; document != null && i < pageIds.size() && i < pages.size(); i++) {
                    Document pageDocument = document.findById(pageIds.get(i));
                    Bitmap bitmap = pages.get(i).renderPage();
                    // A page id not found under the document, or a render that gave null, is
                    // logged and skipped, and the following pages still run.
                    if (pageDocument != null && bitmap != null) {
                        BitmapStorage.saveBitmap(bitmap, Uri.fromFile(pageDocument.getFile()));
                    } else {
                        DebugLog.log("FilterService: page " + i + " not rendered");
                    }
                }
                // stopSelf with this start id stops the service only if no newer start command has
                // arrived, so a second request still keeps it alive.
                stopSelf(startId);
            }
        });
        // If the process is killed, the system does not restart the service with a null intent.
        return START_NOT_STICKY;
    }
}
