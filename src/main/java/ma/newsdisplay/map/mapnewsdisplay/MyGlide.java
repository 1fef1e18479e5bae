package ma.newsdisplay.map.mapnewsdisplay;

import com.bumptech.glide.annotation.GlideModule;
import com.bumptech.glide.module.AppGlideModule;

@GlideModule
public class MyGlide extends AppGlideModule {

    // leave empty for default behavior
}
