package com.pelvotia.AnimeChart.Classes

import android.widget.ImageView
import com.pelvotia.AnimeChart.Services.PicassoWorker

class ImageLoader {

    fun Loader(image: ImageView, url: String) {
        PicassoWorker().ImageLoader(image, url)
    }
}
