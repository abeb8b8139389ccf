package com.bratator.airConditioner.tools;

public interface DialogItemInter {
    /**
     * which is the zero-based index of the tapped item.
     */
    void callback(int which);
}
