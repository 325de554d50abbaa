package com.JalraTec.SongsApp;

/** The app's attribute sets, for views that read their attributes by index. */
public final class AppResources {

    private AppResources() {
    }

    public static final class styleable {
        /** adjust, heightRatio, referenceView, widthRatio, at indexes 0 to 3. */
        public static final int[] AspectRatioImageView = R.styleable.AspectRatioImageView;
    }
}
