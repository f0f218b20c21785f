package com.pelvotia.AnimeChart.Services

import android.widget.ImageView

import com.facebook.shimmer.Shimmer
import com.facebook.shimmer.ShimmerDrawable
import com.pelvotia.AnimeChart.R
import com.squareup.picasso.Picasso

class PicassoWorker {

    /**
     * An empty url never reaches Picasso, which throws on an empty path. The static placeholder is
     * set instead.
     */
    fun ImageLoader(image: ImageView, url:String){
        val shimmer = Shimmer.AlphaHighlightBuilder() // The attributes for a ShimmerDrawable is set by this builder
            .setDuration(1800) // how long the shimmering animation takes to do one full sweep
            .setBaseAlpha(0.7f) //the alpha of the underlying children
            .setHighlightAlpha(0.6f) // the shimmer alpha amount
            .setDirection(Shimmer.Direction.LEFT_TO_RIGHT)
            .setAutoStart(true)
            .build()
        // A new shimmer drawable is built per call and shows until the load finishes. A failed
        // load shows nopic instead.
        val shimmerDrawable = ShimmerDrawable().apply {
            setShimmer(shimmer)
        }


        if(url.isNotEmpty()){
            Picasso.get().load(url).placeholder(shimmerDrawable).error(R.drawable.nopic).into(image)
        }else{
            image.setImageResource(R.drawable.placeholder)
        }
    }

    /**
     * Same empty-url rule as ImageLoader, but with the static placeholder while loading.
     */
    fun ImageLoaderNoShimmer(image: ImageView, url:String){
        if(url.isNotEmpty()){
            Picasso.get().load(url).placeholder(R.drawable.placeholder).error(R.drawable.nopic).into(image)
        }else{
            image.setImageResource(R.drawable.placeholder)
        }
    }
}
