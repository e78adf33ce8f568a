// Stand-in for the screen: draws a picture into a capture's virtual display as the system's
// compositor would, so that the display's ImageReader delivers it to the app.
package com.milevik.onlinekring;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.hardware.display.VirtualDisplay;
import android.view.Surface;

public final class LayarBohongan {
    private LayarBohongan() {
    }

    public static void tampilkan(VirtualDisplay tampilan, Bitmap gambar) {
        Surface permukaan = tampilan.getSurface();
        Canvas kanvas = permukaan.lockHardwareCanvas();
        kanvas.drawBitmap(gambar, 0, 0, null);
        permukaan.unlockCanvasAndPost(kanvas);
    }
}
