package com.ralvovex.valigate.app.ui.scanresult

import android.graphics.Picture
import android.graphics.drawable.PictureDrawable
import com.bumptech.glide.load.Options
import com.bumptech.glide.load.engine.Resource
import com.bumptech.glide.load.resource.SimpleResource
import com.bumptech.glide.load.resource.transcode.ResourceTranscoder
import com.caverock.androidsvg.SVG

class SvgDrawableTranscoder : ResourceTranscoder<SVG, PictureDrawable> {
    override fun transcode(
        resource: Resource<SVG>,
        options: Options
    ): Resource<PictureDrawable> {
        // The parsed SVG is recorded once as a Picture. The drawable replays it at draw time, so
        // no bitmap is made here.
        val picture: Picture = resource.get().renderToPicture()
        val drawable = PictureDrawable(picture)
        return SimpleResource(drawable)
    }
}
