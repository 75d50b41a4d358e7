/*
 * Stand-in for PictureSelector v2's ImageEngine: how the picker loads pictures
 * (PictureSelectionModel.imageEngine). The system picker this stand-in hands on to shows its own
 * pictures, so the engine is kept but not called.
 */
package com.luck.picture.lib.engine;

import android.content.Context;
import android.widget.ImageView;

import androidx.annotation.NonNull;

/**
 * The library's interface declares several more loading methods.
 */
public interface ImageEngine {
    void loadImage(@NonNull Context context, @NonNull String url, @NonNull ImageView imageView);
}
