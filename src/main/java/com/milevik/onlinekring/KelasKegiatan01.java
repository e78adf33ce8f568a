/*
 * Asks the user for screen-capture consent and, once it is granted, hands the resulting
 * MediaProjection to KelasPawang03 with a callback that puts each bitmap it passes back into the
 * preview ImageView. Capture ends through pawang.stop(), which is called both by the Stop button
 * and when the projection itself reports onStop. A switch writes a static tone-mode flag that
 * other code reads through Companion without needing an instance.
 */
package com.milevik.onlinekring;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.media.projection.MediaProjection;
import android.media.projection.MediaProjectionManager;
import android.os.Bundle;
import android.widget.CompoundButton;
import android.widget.ImageView;

import kotlin.Unit;

public final class KelasKegiatan01 extends Activity {
    public static final Companion Companion = new Companion();
    /**
     * Static, so one value is shared by every instance and outlives activity recreation; the
     * switch sets it and Companion reads it.
     */
    private static boolean modeNada;
    private static final int KODE_IZIN_SOROTAN = 1;
    private KelasPawang03 pawang;
    private MediaProjectionManager manajerSorotan;
    private ImageView gambarPratinjau;

    @Override
    protected void onCreate(Bundle keadaanTersimpan) {
        super.onCreate(keadaanTersimpan);
        setContentView(R.layout.kegiatan01);
        pawang = new KelasPawang03(this);
        manajerSorotan = (MediaProjectionManager) getSystemService(Context.MEDIA_PROJECTION_SERVICE);
        gambarPratinjau = findViewById(R.id.gambarPratinjau);
        findViewById(R.id.tombolMulai).setOnClickListener(
                v -> startActivityForResult(manajerSorotan.createScreenCaptureIntent(), KODE_IZIN_SOROTAN));
        findViewById(R.id.tombolBerhenti).setOnClickListener(v -> pawang.stop());
        ((CompoundButton) findViewById(R.id.saklarNada)).setOnCheckedChangeListener(
                (saklar, nyala) -> Companion.setToneMode(nyala));
    }

    @Override
    protected void onActivityResult(int kodePermintaan, int kodeHasil, Intent data) {
        if (kodePermintaan != KODE_IZIN_SOROTAN) {
            return;
        }
        // null when the user refused the screen capture
        MediaProjection sorotan = manajerSorotan.getMediaProjection(kodeHasil, data);
        if (sorotan == null) {
            return;
        }
        // A callback must be registered before the virtual display is created.
        sorotan.registerCallback(new MediaProjection.Callback() {
            @Override
            public void onStop() {
                // With a null handler this runs on the registering thread's looper, so a capture
                // ended by the system stops pawang just as the Stop button does.
                pawang.stop();
            }
        }, null);
        // Unit.INSTANCE is returned because the callback is a Kotlin function type that must yield
        // Unit.
        pawang.start(sorotan, gambar -> {
            gambarPratinjau.setImageBitmap(gambar);
            return Unit.INSTANCE;
        });
    }

    public static final class Companion {
        private Companion() {
        }

        public boolean isToneMode() {
            return modeNada;
        }

        public void setToneMode(boolean modeNada) {
            KelasKegiatan01.modeNada = modeNada;
        }
    }
}
