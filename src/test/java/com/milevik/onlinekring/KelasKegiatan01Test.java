/*
 * Robolectric tests that drive KelasKegiatan01 through its buttons, give the consent request a
 * granted or cancelled result, and then draw synthetic 320 x 470 frames straight into the
 * capture's virtual display. After each frame the main looper is idled so the app's image callback
 * runs. The test then reads back the preview bitmap, the vibrator's recorded pattern and the tones
 * the tone-generator shadow logged. The helpers chain in a fixed order: tampilan grants consent
 * and pulls the virtual display out of pawang, tampilkan paints a cyan marker with white pieces
 * and shows it, and pratinjau reads what ended up in the ImageView.
 */
package com.milevik.onlinekring;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.display.DisplayManager;
import android.hardware.display.VirtualDisplay;
import android.media.Image;
import android.media.ImageReader;
import android.media.ToneGenerator;
import android.media.projection.MediaProjectionManager;
import android.os.Looper;
import android.os.Vibrator;
import android.view.Display;
import android.widget.ImageView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowToneGenerator;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class KelasKegiatan01Test {
    // On the 320 x 470 screen: a cyan marker with a white column, and three white pieces in the
    // order that alerts (top, left, bottom), each as {left, top, right, bottom}, inclusive.
    private static final int[] TANDA = {20, 50, 99, 89};
    /**
     * Rectangles are inclusive, and tampilkan widens each by one when drawing, so ATAS covers 11
     * pixels (x 80 to 90) on the single row 79.
     */
    private static final int[] KOLOM = {50, 50, 50, 89};
    private static final int[] ATAS = {80, 79, 90, 79};
    private static final int[] KIRI = {55, 81, 55, 84};
    private static final int[] BAWAH = {65, 86, 70, 86};

    private KelasKegiatan01 kegiatan;

    @Before
    public void buka() {
        // The flag is static, so without this reset a tone mode switched on in one test would
        // carry into the next.
        KelasKegiatan01.Companion.setToneMode(false);
        kegiatan = Robolectric.buildActivity(KelasKegiatan01.class).setup().get();
    }

    @Test
    public void layarUtamaMemintaIzinSorotan() {
        assertNotNull(kegiatan.findViewById(R.id.tombolBerhenti));
        assertNotNull(kegiatan.findViewById(R.id.saklarNada));
        assertNotNull(kegiatan.findViewById(R.id.gambarPratinjau));
        kegiatan.findViewById(R.id.tombolMulai).performClick();
        Intent diminta = shadowOf(kegiatan).getNextStartedActivity();
        MediaProjectionManager manajer = kegiatan.getSystemService(MediaProjectionManager.class);
        // filterEquals compares action, data, type, class and categories but not extras, so this
        // checks that the started intent is the consent request itself.
        assertTrue(diminta.filterEquals(manajer.createScreenCaptureIntent()));
    }

    @Test
    public void saklarNadaMengaturModeNada() {
        kegiatan.findViewById(R.id.saklarNada).performClick();
        assertTrue(KelasKegiatan01.Companion.isToneMode());
        kegiatan.findViewById(R.id.saklarNada).performClick();
        assertFalse(KelasKegiatan01.Companion.isToneMode());
    }

    @Test
    public void izinMembuatTampilanNatabo() {
        // A cancelled result with null data gives no projection, so no display appears; only the
        // granted result creates the one named Natabo.
        mulai(Activity.RESULT_CANCELED, null);
        assertFalse(adaNatabo());
        mulai(Activity.RESULT_OK, HibahSorotan.hasilIzin());
        assertTrue(adaNatabo());
    }

    @Test
    public void bingkaiBertandaMenggetarkan() {
        Bitmap hasil = tampilkan(tampilan(), TANDA, KOLOM, ATAS, KIRI, BAWAH);
        assertEquals(80, hasil.getWidth());
        assertEquals(40, hasil.getHeight());
        // Vibrator patterns alternate off and on times in milliseconds: the pattern starts at
        // once, then gives three 1920 ms pulses separated by 80 ms gaps.
        assertArrayEquals(new long[] {0, 1920, 80, 1920, 80, 1920, 80}, shadowOf(getar()).getPattern());
    }

    @Test
    @Config(shadows = PembuatNadaTerhitung.class)
    public void modeNadaMembunyikanNadaAlarm() {
        kegiatan.findViewById(R.id.saklarNada).performClick();
        VirtualDisplay layar = tampilan();
        tampilkan(layar, TANDA, KOLOM, ATAS, KIRI, BAWAH);
        tampilkan(layar, TANDA, KOLOM, ATAS, KIRI, BAWAH);
        assertEquals(ToneGenerator.TONE_CDMA_CALL_SIGNAL_ISDN_NORMAL,
                ShadowToneGenerator.getPlayedTones().get(1).type());
        // both alerts play on one generator; Stop releases it and the next watch makes another
        assertEquals(1, PembuatNadaTerhitung.dibuat);
        kegiatan.findViewById(R.id.tombolBerhenti).performClick();
        tampilkan(tampilan(), TANDA, KOLOM, ATAS, KIRI, BAWAH);
        // Three alerting frames across two captures give three tones, one per frame; get(1) above
        // was the second frame's tone.
        assertEquals(3, ShadowToneGenerator.getPlayedTones().size());
        assertEquals(2, PembuatNadaTerhitung.dibuat);
        assertFalse(shadowOf(getar()).isVibrating());
    }

    @Test
    public void bingkaiTanpaBentukTidakMemperingatkan() {
        // The marker and column alone still yield the 80 x 40 preview, but with no white pieces
        // nothing alerts.
        Bitmap hasil = tampilkan(tampilan(), TANDA, KOLOM);
        assertEquals(80, hasil.getWidth());
        assertEquals(40, hasil.getHeight());
        assertTidakMemperingatkan();
    }

    @Test
    @Config(shadows = PembacaTanpaGambar.class)
    public void panggilanTanpaGambarDilewati() {
        tampilan();
        // onImageAvailable is called directly with a fresh reader; under the shadow every
        // acquireLatestImage returns null, so the call must return without touching the preview.
        KelasPawang03 pawang = ReflectionHelpers.getField(kegiatan, "pawang");
        pawang.onImageAvailable(ImageReader.newInstance(320, 470, PixelFormat.RGBA_8888, 1));
        assertNull(pratinjau());
    }

    @Test
    public void berhentiMelepasTampilan() {
        // Stop before any capture exists must not throw.
        kegiatan.findViewById(R.id.tombolBerhenti).performClick();
        VirtualDisplay layar = tampilan();
        kegiatan.findViewById(R.id.tombolBerhenti).performClick();
        // The second Stop removes the Natabo display that tampilan created.
        assertFalse(adaNatabo());
        // the capture's surface is closed, so no later frame reaches the app
        assertFalse(layar.getSurface().isValid());
        assertNull(pratinjau());
        assertTidakMemperingatkan();
    }

    @Test
    public void pitaDijepitAtauTidakDipotong() {
        VirtualDisplay layar = tampilan();
        // a band that passes the bottom of the scanned 188 rows: 18 rows from y 170, clamped to 17
        Bitmap dijepit = tampilkan(layar, new int[] {20, 170, 99, 209});
        assertEquals(34, dijepit.getWidth());
        assertEquals(17, dijepit.getHeight());
        // no marked pixel on the band's row 2: the whole half-width band comes back
        Bitmap utuh = tampilkan(layar, new int[] {20, 50, 99, 59}, new int[] {0, 52, 159, 52});
        assertEquals(160, utuh.getWidth());
        assertEquals(9, utuh.getHeight());
    }

    @Test
    public void bentukSalahTidakMemperingatkan() {
        VirtualDisplay layar = tampilan();
        // the row at 72% of the band ends in white: the frame comes back without the walk's marks
        Bitmap hasil = tampilkan(layar, TANDA, KOLOM, ATAS, KIRI, BAWAH, new int[] {99, 77, 99, 77});
        assertEquals(Color.rgb(116, 127, 0), hasil.getPixel(79, 39));
        // the top piece below the bottom one
        tampilkan(layar, TANDA, KOLOM, new int[] {80, 88, 90, 88}, KIRI, BAWAH);
        assertTidakMemperingatkan();
    }

    private void mulai(int kodeHasil, Intent data) {
        // Clicking Start records the consent intent; receiveResult hands it back with the given
        // code and data, which runs onActivityResult.
        kegiatan.findViewById(R.id.tombolMulai).performClick();
        shadowOf(kegiatan).receiveResult(shadowOf(kegiatan).getNextStartedActivity(), kodeHasil, data);
    }

    private VirtualDisplay tampilan() {
        // Each call grants a fresh projection, so pawang.start runs again; the display is then
        // read by reflection from pawang's private field tampilanBohongan.
        mulai(Activity.RESULT_OK, HibahSorotan.hasilIzin());
        return ReflectionHelpers.getField(ReflectionHelpers.getField(kegiatan, "pawang"), "tampilanBohongan");
    }

    private boolean adaNatabo() {
        // Checks every display that DisplayManager lists for the name Natabo, which is how these
        // tests tell whether a capture display exists.
        for (Display layar : kegiatan.getSystemService(DisplayManager.class).getDisplays()) {
            if (layar.getName().equals("Natabo")) {
                return true;
            }
        }
        return false;
    }

    /** Draws a white screen with the first rectangle cyan and the others white again. */
    private Bitmap tampilkan(VirtualDisplay layar, int[] tanda, int[]... putih) {
        Bitmap gambar = Bitmap.createBitmap(320, 470, Bitmap.Config.ARGB_8888);
        gambar.eraseColor(Color.WHITE);
        Canvas kanvas = new Canvas(gambar);
        Paint cat = new Paint();
        cat.setColor(Color.rgb(0, 200, 200));
        // drawRect's right and bottom are exclusive, hence the +1 that keeps the arrays' inclusive
        // bounds.
        kanvas.drawRect(tanda[0], tanda[1], tanda[2] + 1, tanda[3] + 1, cat);
        cat.setColor(Color.WHITE);
        for (int[] p : putih) {
            kanvas.drawRect(p[0], p[1], p[2] + 1, p[3] + 1, cat);
        }
        LayarBohongan.tampilkan(layar, gambar);
        // LayarBohongan only posts to the surface; idling the main looper runs the image callback
        // and the preview update before the preview is read.
        shadowOf(Looper.getMainLooper()).idle();
        return pratinjau();
    }

    /** The frame shown in the preview, or null before any. */
    private Bitmap pratinjau() {
        BitmapDrawable pratinjau = (BitmapDrawable) ((ImageView) kegiatan.findViewById(R.id.gambarPratinjau)).getDrawable();
        // getDrawable is null until the app first sets a bitmap.
        return pratinjau == null ? null : pratinjau.getBitmap();
    }

    /** Counts the tone generators that the app makes. */
    @Implements(ToneGenerator.class)
    public static class PembuatNadaTerhitung extends ShadowToneGenerator {
        /**
         * Counts constructor calls, because Robolectric runs __constructor__ in place of the real
         * constructor body for each ToneGenerator made.
         */
        static int dibuat;

        @Implementation
        protected void __constructor__(int jenisAliran, int volume) {
            dibuat++;
        }
    }

    /** An image reader whose callback finds no new image waiting. */
    @Implements(ImageReader.class)
    public static class PembacaTanpaGambar {
        @Implementation
        protected Image acquireLatestImage() {
            // Null is what the real reader returns when no new image is queued.
            return null;
        }
    }

    private Vibrator getar() {
        return (Vibrator) kegiatan.getSystemService(Context.VIBRATOR_SERVICE);
    }

    private void assertTidakMemperingatkan() {
        // Here, no alert means no vibration in progress and no tone ever logged by the shadow.
        assertFalse(shadowOf(getar()).isVibrating());
        assertTrue(ShadowToneGenerator.getPlayedTones().isEmpty());
    }
}
