/*
 * Declares, without implementing, operations for click listeners, an adapter, string translation,
 * paged string maps and bitmap loading; any call order or behavior is left to implementations.
 */
package com.valnelin.sms.emoji;

import android.graphics.Bitmap;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListAdapter;

import java.util.Map;

public interface EmojiPicker {
    void setPickListener(AdapterView.OnItemClickListener clickListener);

    void setItemClickListener(AdapterView.OnItemClickListener clickListener);

    void setClickListener(View.OnClickListener clickListener);

    void setAdapter(ListAdapter adapter);

    String translate(String s);

    /**
     * The signature fixes only that an int page index yields String-to-String pairs; valid index
     * ranges are left to implementations.
     */
    Map<String,String> getPage(int page);

    void refresh();

    View getView();

    int getPageCount();

    void setPage(int position);

    Bitmap loadBitmap(String name);
}
