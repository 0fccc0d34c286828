// Stand-in for com.theartofdev.edmodo.cropper.CropImageView (Android Image Cropper): only its option enums.
package com.theartofdev.edmodo.cropper;

public class CropImageView {
    public enum CropShape {
        RECTANGLE,
        OVAL
    }

    public enum Guidelines {
        OFF,
        ON_TOUCH,
        ON
    }

    /**
     * Private here, so this stub cannot be created, unlike the library's CropImageView, a view
     * built with public constructors taking a Context.
     */
    private CropImageView() {
    }
}
