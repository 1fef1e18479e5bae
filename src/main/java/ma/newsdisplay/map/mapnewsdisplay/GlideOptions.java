package ma.newsdisplay.map.mapnewsdisplay;

import com.bumptech.glide.request.RequestOptions;

/**
 * The RequestOptions type GlideRequests stores. Written by hand (no annotation processor); it adds
 * nothing to RequestOptions.
 */
public class GlideOptions extends RequestOptions {

    public GlideOptions() {
    }
}
