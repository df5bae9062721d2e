// Replacement, written for this project, of the colour picker library's OnColorSelectedListener.
package com.flask.colorpicker;

public interface OnColorSelectedListener {
    void onColorSelected(int selectedColor);
}
