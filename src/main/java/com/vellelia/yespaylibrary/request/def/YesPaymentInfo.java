/*
 * Keeps an ordered list of payment methods, filled one by one through addItem or all at once
 * through fromJSON.
 */
package com.vellelia.yespaylibrary.request.def;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class YesPaymentInfo {
    private final ArrayList<YesPayItem> itemList = new ArrayList<>();

    public YesPaymentInfo() {
    }

    /**
     * An item whose type matches an existing one ignoring case is skipped, so adding CARD after
     * card keeps only the first.
     */
    public void addItem(YesPayItem item) {
        for(int i = 0; i < this.itemList.size(); ++i) {
            YesPayItem subItem = this.itemList.get(i);
            if (subItem.getPayType().equalsIgnoreCase(item.getPayType())) {
                return;
            }
        }

        this.itemList.add(item);
    }

    public int getItemCount() {
        return this.itemList.size();
    }

    public YesPayItem getItemAt(int index) {
        // An out-of-range index, such as -1 or getItemCount(), gives null instead of an exception.
        return index >= 0 && index < this.itemList.size() ? this.itemList.get(index) : null;
    }

    public void fromJSON(JSONArray jsonArray) {
        // A null array leaves the list untouched; otherwise the old items are dropped and the
        // array's items are added without addItem's duplicate check.
        if (jsonArray != null) {
            this.itemList.clear();

            for(int i = 0; i < jsonArray.length(); ++i) {
                JSONObject itemObj = jsonArray.optJSONObject(i);
                YesPayItem payItem = new YesPayItem();
                payItem.fromJSON(itemObj);
                this.itemList.add(payItem);
            }
        }

    }
}
