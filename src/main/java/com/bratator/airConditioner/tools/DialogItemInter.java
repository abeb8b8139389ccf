package com.bratator.airConditioner.tools;

public interface DialogItemInter {
    /**
     * w is the zero-based index of the tapped item.
     */
    void callback(int w);
}
