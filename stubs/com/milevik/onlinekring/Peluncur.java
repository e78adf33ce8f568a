// Stand-in for the device's launcher: starts KelasKegiatan01 under Robolectric and writes a
// PNG of its window to target/layar-utama.png. Run it with: mvn -q test -Dtest=Peluncur
package com.milevik.onlinekring;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Peluncur {
    @Test
    public void luncurkan() throws Exception {
        View jendela = Robolectric.buildActivity(KelasKegiatan01.class).setup().get().getWindow().getDecorView();
        Bitmap gambar = Bitmap.createBitmap(jendela.getWidth(), jendela.getHeight(), Bitmap.Config.ARGB_8888);
        jendela.draw(new Canvas(gambar));
        try (FileOutputStream keluar = new FileOutputStream("target/layar-utama.png")) {
            gambar.compress(Bitmap.CompressFormat.PNG, 100, keluar);
        }
    }
}
