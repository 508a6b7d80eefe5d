/*
 * Adds SVG support to Glide: a decoder parses input streams into AndroidSVG documents and a
 * transcoder renders those into a PictureDrawable. addSvgToGlide registers both on the Glide
 * registry and must run before such images are loaded.
 */
package com.ralvovex.valigate.app.ui.scanresult

import android.content.Context
import android.graphics.Picture
import android.graphics.drawable.PictureDrawable
import com.bumptech.glide.Glide
import com.bumptech.glide.load.Options
import com.bumptech.glide.load.ResourceDecoder
import com.bumptech.glide.load.engine.Resource
import com.bumptech.glide.load.resource.SimpleResource
import com.bumptech.glide.load.resource.transcode.ResourceTranscoder
import com.caverock.androidsvg.SVG
import com.caverock.androidsvg.SVGParseException
import java.io.IOException
import java.io.InputStream

class SvgDrawableTranscoder : ResourceTranscoder<SVG, PictureDrawable> {
    override fun transcode(
        resource: Resource<SVG>,
        options: Options
    ): Resource<PictureDrawable> {
        // The document is rendered at its own size; the options are not used here.
        val picture: Picture = resource.get().renderToPicture()
        val drawable = PictureDrawable(picture)
        return SimpleResource(drawable)
    }
}

/**
 * Decodes SVG documents with AndroidSVG; a stream that is no SVG fails, so Glide tries its other
 * decoders.
 */
class SvgDecoder : ResourceDecoder<InputStream, SVG> {
    override fun handles(source: InputStream, options: Options) = true

    /**
     * The requested width and height are ignored; a parse failure is rethrown as IOException, the
     * exception type Glide's decode declares.
     */
    override fun decode(source: InputStream, width: Int, height: Int, options: Options): Resource<SVG> =
        try {
            SimpleResource(SVG.getFromInputStream(source))
        } catch (e: SVGParseException) {
            throw IOException("cannot decode SVG", e)
        }
}

/**
 * Lets Glide load SVG images (the promo icons) into image views.
 */
fun addSvgToGlide(context: Context) {
    // register adds the SVG-to-PictureDrawable transcoder, while append places the decoder after
    // any InputStream decoders already registered.
    Glide.get(context).registry
        .register(SVG::class.java, PictureDrawable::class.java, SvgDrawableTranscoder())
        .append(InputStream::class.java, SVG::class.java, SvgDecoder())
}
