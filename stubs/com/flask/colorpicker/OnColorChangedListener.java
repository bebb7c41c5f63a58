// Stand-in for the flask colour picker's OnColorChangedListener (the library is not served here).
package com.flask.colorpicker;

public interface OnColorChangedListener {
    void onColorChanged(int selectedColor);
}
