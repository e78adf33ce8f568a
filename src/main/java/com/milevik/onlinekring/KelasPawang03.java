/*
 * Captures the screen through a MediaProjection into an ImageReader and scans each frame for a
 * cyan-green band in the top-left area, painting what it finds onto a bitmap that is handed to a
 * callback. Per frame, matching pixels become a two-colour mask, the band is cut out, and a
 * narrower crop is searched for four unmarked points. When their rows and columns fall in a fixed
 * order, an alarm tone or a vibration fires. start() must run before frames are delivered; stop()
 * clears the callback and releases the display, the reader and the tone generator.
 */
package com.milevik.onlinekring;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.hardware.display.DisplayManager;
import android.hardware.display.VirtualDisplay;
import android.media.AudioManager;
import android.media.Image;
import android.media.ImageReader;
import android.media.ToneGenerator;
import android.media.projection.MediaProjection;
import android.os.Build;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.util.DisplayMetrics;

import androidx.annotation.Keep;
import androidx.core.content.ContextCompat;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

@Keep
public final class KelasPawang03 implements ImageReader.OnImageAvailableListener {
    /**
     * Set by start() and cleared by stop(); onImageAvailable only analyses frames while both this
     * and the display are non-null.
     */
    private Function1<? super Bitmap, Unit> saatPengupingGambar;
    /**
     * Non-null from the first start() until stop(); start() reuses it rather than creating a
     * second display.
     */
    private VirtualDisplay tampilanBohongan;
    private ImageReader pembacaGambar;
    /**
     * Created on the first alert in tone mode and kept until stop() releases it.
     */
    private ToneGenerator pembuatNada;
    private final Context konteks;
    private final int benderaIsiSendiri;
    private final int benderaPublik;
    private final int benderaTampilan;

    public KelasPawang03(Context konteks) {
        this.konteks = konteks;
        benderaIsiSendiri = DisplayManager.VIRTUAL_DISPLAY_FLAG_OWN_CONTENT_ONLY;
        benderaPublik = DisplayManager.VIRTUAL_DISPLAY_FLAG_PUBLIC;
        // Both flags are combined into the single mask that bikinTampilan passes to
        // createVirtualDisplay.
        benderaTampilan = benderaIsiSendiri | benderaPublik;
    }

    /**
     * Returns null when no frame is waiting; otherwise it returns the furthest stage the analysis
     * reached: the full mask, the band strip or the marked crop. The Image is closed before every
     * non-null return, which the single-image reader needs before it can deliver another frame.
     */
    private Bitmap ambilGambar(ImageReader pembaca) {
        Image citra = pembaca.acquireLatestImage();
        // null when no new frame is waiting
        if (citra == null) {
            return null;
        }
        DisplayMetrics ukuranLayar = konteks.getResources().getDisplayMetrics();
        Image.Plane bidang = citra.getPlanes()[0];
        int tinggiLayar = ukuranLayar.heightPixels;
        int pixelStride = bidang.getPixelStride();
        int rowStride = bidang.getRowStride();
        // only the top 40% of the screen is examined
        int tinggiPeta = (int) (tinggiLayar * 0.4);
        // Width comes from the row stride, so row padding is included and the buffer copy lines
        // up; for example, a row stride of 4352 with pixel stride 4 gives 1088 pixels.
        int lebarPeta = rowStride / pixelStride;
        Bitmap petaPenuh = Bitmap.createBitmap(lebarPeta, tinggiPeta, Bitmap.Config.ARGB_8888);
        petaPenuh.copyPixelsFromBuffer(bidang.getBuffer());
        // left half of that area
        int lebarKiri = (int) (lebarPeta * 0.5);
        Bitmap petaKiri = Bitmap.createBitmap(petaPenuh, 0, 0, lebarKiri, tinggiPeta);
        // Matching pixels are painted this colour and all others white, so later chroma tests (127
        // versus 0) separate marked from unmarked pixels.
        int warnaTanda = Color.rgb(116, 127, 0);
        int warnaKuning = Color.rgb(232, 255, 0);
        int tinggiPita = 0;
        int atasPita = 0;
        int jumlahCocok = 0;
        int saturasiPertama = 0;
        // The scan is column by column (x outer), so the first match lies in the leftmost matching
        // column, at its topmost matching row.
        for (int x = 0; x < lebarKiri; x++) {
            for (int y = 0; y < tinggiPeta; y++) {
                int piksel = petaKiri.getPixel(x, y);
                int merah = Color.red(piksel);
                int hijau = Color.green(piksel);
                int biru = Color.blue(piksel);
                int terkecil;
                if (merah > hijau) {
                    terkecil = hijau;
                } else {
                    terkecil = merah;
                }
                if (terkecil > biru) {
                    terkecil = biru;
                }
                int terbesar;
                if (merah < hijau) {
                    terbesar = hijau;
                } else {
                    terbesar = merah;
                }
                if (terbesar < biru) {
                    terbesar = biru;
                }
                int kroma = terbesar - terkecil;
                // saturation in percent
                int saturasi = terbesar > 0 ? kroma * 100 / terbesar : 0;
                int hijauKurangBiru = hijau - biru;
                int biruKurangMerah = biru - merah;
                int merahKurangHijau = merah - hijau;
                // hue in degrees
                int rona;
                if (kroma != 0) {
                    if (terbesar == merah) {
                        rona = hijauKurangBiru * 60 / kroma;
                    } else if (terbesar == hijau) {
                        rona = biruKurangMerah * 60 / kroma + 120;
                    } else if (terbesar == biru) {
                        rona = merahKurangHijau * 60 / kroma + 240;
                    } else {
                        rona = 0;
                    }
                    if (rona < 0) {
                        rona += 360;
                    }
                } else {
                    rona = 0;
                }
                int warnaPiksel = Color.WHITE;
                if (kroma >= 72 && rona > 163 && rona < 183) {
                    // Chroma of at least 72 makes saturasi positive, so this block runs only for
                    // the first match in scan order.
                    if (saturasiPertama == 0) {
                        if (atasPita == 0) {
                            atasPita = y;
                        }
                        saturasiPertama = saturasi;
                    }
                    jumlahCocok++;
                    warnaPiksel = warnaTanda;
                }
                petaKiri.setPixel(x, y, warnaPiksel);
            }
            // Only the first column that contains any match sets this, because earlier columns
            // leave jumlahCocok at 0, so the band height is that column's match count.
            if (tinggiPita == 0) {
                tinggiPita = jumlahCocok;
            }
        }
        // The assignment inside the condition clamps the height when the band would pass the
        // bottom. For example, tinggiPeta 960, atasPita 950 and height 30 reach 980, so the
        // height becomes 960-950-1 = 9 and must still exceed 1.
        if (tinggiPita > 1 && (atasPita + tinggiPita < tinggiPeta || (tinggiPita = tinggiPeta - atasPita - 1) > 1)) {
            // The mask is copied as mutable before cropping the rows from atasPita, because the
            // strip is painted on later.
            Bitmap petaPita = Bitmap.createBitmap(petaKiri.copy(petaKiri.getConfig(), true), 0, atasPita,
                    lebarKiri, tinggiPita);
            int kolom = 0;
            int lebarPotong;
            int kiriPotong;
            // Finds the first marked column along row 2 of the strip; the crop that starts there
            // is twice the band height wide.
            while (true) {
                if (kolom >= lebarKiri) {
                    kiriPotong = 0;
                    lebarPotong = 0;
                    break;
                }
                if (kromaPiksel(petaPita, kolom, 2) > 48) {
                    lebarPotong = tinggiPita * 2;
                    kiriPotong = kolom;
                    break;
                }
                kolom++;
            }
            // No marked pixel in that row, so only the strip is returned.
            if (kolom == lebarKiri && kiriPotong == 0) {
                citra.close();
                return petaPita;
            }
            // The crop is clamped to the half-width. For example, with lebarKiri 544, start 500 and
            // width 60, the width becomes 43.
            if (kiriPotong + lebarPotong >= lebarKiri) {
                lebarPotong = lebarKiri - kiriPotong - 1;
                if (lebarPotong <= 1) {
                    citra.close();
                    return petaPita;
                }
            }
            Bitmap petaPotong = Bitmap.createBitmap(petaPita.copy(petaPita.getConfig(), true), kiriPotong, 0,
                    lebarPotong, tinggiPita);
            int kananMaks = lebarPotong - 1;
            int bawahMaks = tinggiPita - 1;
            // The marking row sits at 72% of the band height; for example, height 50 gives (int)
            // 36.0 - 1 = 35.
            int barisGaris = (int) (tinggiPita * 0.72) - 1;
            int kolomGaris = kananMaks;
            // walk left along the row at 72% height, marking it, until a grey pixel is hit
            while (true) {
                if (kolomGaris < 0) {
                    kolomGaris = kananMaks;
                    break;
                }
                if (kromaPiksel(petaPotong, kolomGaris, barisGaris) < 48) {
                    break;
                }
                petaPotong.setPixel(kolomGaris, barisGaris, warnaKuning);
                kolomGaris--;
            }
            // Either the rightmost pixel of that row is unmarked or the walk ran past column 0; in
            // both cases no boundary column exists and the crop is returned as is.
            if (kolomGaris == kananMaks) {
                citra.close();
                return petaPotong;
            }
            // Painting yellow (chroma 255) below the marking row keeps the searches to the right
            // of kolomGaris from treating that column as unmarked.
            for (int baris = bawahMaks; baris > barisGaris; baris--) {
                petaPotong.setPixel(kolomGaris, baris, warnaKuning);
            }
            // first grey pixel right of the marked column, scanning rows from the top
            int barisAtas;
            int barisAwal = barisAtas = barisGaris + 1;
            int kolomAtas;
            boolean ketemuAtas;
            cariAtas:
            while (true) {
                if (barisAtas > bawahMaks) {
                    barisAtas = 0;
                    kolomAtas = 0;
                    ketemuAtas = false;
                    break;
                }
                kolomAtas = kolomGaris + 1;
                while (true) {
                    if (kolomAtas > kananMaks) {
                        barisAtas++;
                        continue cariAtas;
                    }
                    if (kromaPiksel(petaPotong, kolomAtas, barisAtas) < 48) {
                        ketemuAtas = true;
                        break;
                    }
                    kolomAtas++;
                }
                break;
            }
            // When nothing is found, the red mark lands at (0, 0) and the method returns straight
            // away.
            petaPotong.setPixel(kolomAtas, barisAtas, Color.RED);
            if (!ketemuAtas) {
                citra.close();
                return petaPotong;
            }
            // same, scanning rows from the bottom
            int barisBawah;
            // The bottom-up search starts one row above the last row and stops once it passes the
            // marking row; on failure the point falls back to (0, 0) and the checks continue.
            int barisAkhir = barisBawah = bawahMaks - 1;
            int kolomBawah;
            cariBawah:
            while (true) {
                if (barisBawah < barisGaris) {
                    kolomBawah = 0;
                    barisBawah = 0;
                    break;
                }
                kolomBawah = kolomGaris + 1;
                while (true) {
                    if (kolomBawah > kananMaks) {
                        barisBawah--;
                        continue cariBawah;
                    }
                    if (kromaPiksel(petaPotong, kolomBawah, barisBawah) < 48) {
                        break;
                    }
                    kolomBawah++;
                }
                break;
            }
            // Black has chroma 0, so this mark still counts as unmarked for the two left-side
            // searches below.
            petaPotong.setPixel(kolomBawah, barisBawah, Color.BLACK);
            // leftmost grey pixel, scanning each column from the top
            int kolomKiriBawah = kolomGaris + 1;
            int kolomKiri = kolomKiriBawah;
            int barisKiri;
            cariKiri:
            while (true) {
                if (kolomKiri > kananMaks) {
                    kolomKiri = 0;
                    barisKiri = 0;
                    break;
                }
                barisKiri = barisAwal;
                while (true) {
                    if (barisKiri > bawahMaks) {
                        kolomKiri++;
                        continue cariKiri;
                    }
                    if (kromaPiksel(petaPotong, kolomKiri, barisKiri) < 48) {
                        break;
                    }
                    barisKiri++;
                }
                break;
            }
            petaPotong.setPixel(kolomKiri, barisKiri, Color.BLUE);
            // leftmost grey pixel, scanning each column from the bottom
            int barisKiriBawah;
            cariKiriBawah:
            while (true) {
                if (kolomKiriBawah > kananMaks) {
                    kolomKiriBawah = 0;
                    barisKiriBawah = 0;
                    break;
                }
                barisKiriBawah = barisAkhir;
                while (true) {
                    if (barisKiriBawah < barisGaris) {
                        kolomKiriBawah++;
                        continue cariKiriBawah;
                    }
                    if (kromaPiksel(petaPotong, kolomKiriBawah, barisKiriBawah) < 48) {
                        break;
                    }
                    barisKiriBawah--;
                }
                break;
            }
            petaPotong.setPixel(kolomKiriBawah, barisKiriBawah, Color.GREEN);
            // Row order must be top, left, lower-left, bottom, and column order left, bottom,
            // top. The bottom gap must also be smaller than the gap between the two left points.
            if ((barisAtas < barisKiri) && (barisKiri < barisKiriBawah) && (barisKiriBawah < barisBawah)
                    && (kolomKiri < kolomBawah) && (kolomBawah < kolomAtas)
                    && (barisBawah - barisKiriBawah < barisKiriBawah - barisKiri)) {
                // This flag picks an alarm tone over vibration.
                if (KelasKegiatan01.Companion.isToneMode()) {
                    // One generator serves every alert until stop().
                    if (pembuatNada == null) {
                        pembuatNada = new ToneGenerator(AudioManager.STREAM_ALARM, ToneGenerator.MAX_VOLUME);
                    }
                    // The tone plays on each frame that passes the checks, through the same
                    // generator.
                    pembuatNada.startTone(ToneGenerator.TONE_CDMA_CALL_SIGNAL_ISDN_NORMAL);
                } else {
                    getarOnline(konteks);
                }
            }
            citra.close();
            return petaPotong;
        }
        citra.close();
        return petaKiri;
    }

    @SuppressLint("WrongConstant")
    private VirtualDisplay bikinTampilan(MediaProjection sorotan) {
        DisplayMetrics ukuranLayar = konteks.getResources().getDisplayMetrics();
        ImageReader pembaca = ImageReader.newInstance(ukuranLayar.widthPixels,
                ukuranLayar.heightPixels, PixelFormat.RGBA_8888, 1);
        pembaca.setOnImageAvailableListener(this, null);
        // kept so that stop() can close it
        pembacaGambar = pembaca;
        // The projection draws the whole screen into the reader's surface, at the screen's size
        // and density.
        return sorotan.createVirtualDisplay("Natabo", ukuranLayar.widthPixels,
                ukuranLayar.heightPixels, ukuranLayar.densityDpi, benderaTampilan,
                pembaca.getSurface(), null, null);
    }

    private void getarOnline(Context context) {
        // Starts at once with three 1920 ms pulses, each followed by an 80 ms pause; a repeat
        // index of -1 plays the pattern a single time.
        long[] polaGetar = {0L, 1920L, 80L, 1920L, 80L, 1920L, 80L};
        Vibrator vibrator = ContextCompat.getSystemService(context, Vibrator.class);
        if (vibrator != null) {
            // From API 26 the waveform is wrapped in a VibrationEffect; older versions take the
            // raw timing array.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                vibrator.vibrate(VibrationEffect.createWaveform(polaGetar, -1));
            } else {
                vibrator.vibrate(polaGetar, -1);
            }
        }
    }

    // difference between the largest and smallest colour channel of a pixel
    private int kromaPiksel(Bitmap gambar, int x, int y) {
        int pixel = gambar.getPixel(x, y);
        int b1 = Color.red(pixel);
        int b2 = Color.green(pixel);
        int b3 = Color.blue(pixel);
        int terkecil;
        if (b1 > b2) {
            terkecil = b2;
        } else {
            terkecil = b1;
        }
        if (terkecil > b3) {
            terkecil = b3;
        }
        if (b1 < b2) {
            b1 = b2;
        }
        // In the mask, white gives 0, the mark colour gives 127 and yellow and the pure marker
        // colours give 255, so the threshold of 48 splits unmarked from marked pixels.
        return (b1 >= b3 ? b1 : b3) - terkecil;
    }

    @Override
    public void onImageAvailable(ImageReader pembaca) {
        // Frames that arrive before start() or after stop() are not read here.
        if (tampilanBohongan != null && saatPengupingGambar != null) {
            Bitmap gambar = ambilGambar(pembaca);
            if (gambar != null) {
                saatPengupingGambar.invoke(gambar);
            }
        }
    }

    /**
     * Each call replaces the callback, but the display is created only on the first call, so a
     * later projection argument is ignored until stop() has run.
     */
    public final void start(MediaProjection sorotan, Function1<? super Bitmap, Unit> saatPengupingGambar) {
        this.saatPengupingGambar = saatPengupingGambar;
        if (tampilanBohongan == null) {
            tampilanBohongan = bikinTampilan(sorotan);
        }
    }

    /**
     * The display is released before the reader whose surface it draws to is closed; every field
     * is null-checked, so repeated calls do nothing further.
     */
    public final void stop() {
        if (tampilanBohongan != null) {
            tampilanBohongan.release();
        }
        tampilanBohongan = null;
        saatPengupingGambar = null;
        if (pembacaGambar != null) {
            pembacaGambar.close();
            pembacaGambar = null;
        }
        if (pembuatNada != null) {
            pembuatNada.release();
            pembuatNada = null;
        }
    }
}
