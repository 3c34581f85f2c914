/*
 * Generic holder pairing a count with a list of items. The count and the list are set separately,
 * so getTotal need not equal the list's size.
 */
package com.quarofen.services.commons;

import java.util.ArrayList;
import java.util.List;

public class ServiceObjectList<T> {
    private int _total = 0;
    private List<T> _itemList = new ArrayList<T>();


    public int getTotal() {
        return _total;
    }

    public void setTotal(int total) {
        this._total = total;
    }


    public List<T> getItemList() {
        return _itemList;
    }

    /**
     * Replaces the list reference, so passing null makes getItemList return null.
     */
    public void setItems(List<T> itemList) {
        this._itemList = itemList;
    }
}
