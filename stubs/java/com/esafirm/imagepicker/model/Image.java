// Stand-in for ImagePicker's picked image (com.esafirm.imagepicker.model.Image), which no registry
// serves: the path of a local file holding the picked image.
package com.esafirm.imagepicker.model;

public class Image {

    private final String path;

    public Image(String path) {
        this.path = path;
    }

    public String getPath() {
        return path;
    }
}
