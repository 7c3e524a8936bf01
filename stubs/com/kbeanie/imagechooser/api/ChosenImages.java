// Stand-in for the image chooser library's ChosenImages: only a parameter type of
// ImageChooserListener; the stand-in chooser picks one image at a time.
package com.kbeanie.imagechooser.api;

public class ChosenImages {
}
