/*
 * Callback through which DragListAdapter hands back the rows in their new order after a drag.
 */
package com.bratator.airConditioner.view;

import java.util.ArrayList;
import java.util.Map;

public interface OnResultInterface {
    /**
     * Receives the list rows in their new order after a row was dragged.
     */
    void saveResult(ArrayList<Map<String, Object>> items);
}
