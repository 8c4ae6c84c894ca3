/*
 * Callbacks a right-menu controller invokes on its host when menu entries are clicked.
 */
package com.veldavik.opsmobile.parking.ui.parkingrightmenu;

public interface IParkingRightMenuListener {
    void setFilter(String filter);

    void selectAll();

    void selectNone();

    void clearSearchView();

    boolean setZoneFilterByPosition(int pos);
}
