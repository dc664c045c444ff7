/*
 * Callback that receives a chosen DateModel and its position.
 */
package com.tortenor.pocketterco.util;

import com.tortenor.pocketterco.model.DateModel;

public interface OnDateSelectListener {
    void onSelect(DateModel date, int position);
}
