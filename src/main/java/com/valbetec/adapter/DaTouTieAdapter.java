/*
 * Lays out image choices from AppData.datoutieList in a fixed grid of 7 list rows with 5 cells
 * each, and lets the user pick or unpick one, which closes the hosting activity. Cell k of row p
 * shows list entry p*5+k, and cells past the end of the list are made invisible. The pick is
 * stored in the static chooseNum as that same flat index, so it outlives the adapter and the
 * activity. Every row compares its cells against chooseNum to draw the chosen frame.
 */
package com.valbetec.adapter;

import android.app.Activity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.valbetec.R;
import com.valbetec.data.AppData;

public class DaTouTieAdapter extends BaseAdapter {

    final Activity context;
    /**
     * -1 means nothing is chosen; otherwise it is a flat index into AppData.datoutieList. For
     * example, the third cell of row 2 is 2*5+2 = 12.
     */
    public static int chooseNum = -1;

    public DaTouTieAdapter(Activity context) {
        this.context = context;

    }

    @Override
    public int getCount() {
        // Fixed at 7 rows, so at most 35 entries can appear and entries beyond index 34 are never
        // shown. A row that starts past the list's end shows no cells.
        return 7;
    }

    @Override
    public Object getItem(int position) {
        // Returns the row number itself, not a list entry.
        return position;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        Log.d("ccc", "getView: position=" + position);
        // A new row view is inflated on every call, so each row's cells and listeners are rebuilt
        // from AppData and chooseNum whenever the list asks for it.
        View view = LayoutInflater.from(context).inflate(R.layout.layout_listview_datoutie, parent, false);

        ImageView iv_datoutie1 = view.findViewById(R.id.iv_datoutie_1);
        ImageView iv_datoutie2 = view.findViewById(R.id.iv_datoutie_2);
        ImageView iv_datoutie3 = view.findViewById(R.id.iv_datoutie_3);
        ImageView iv_datoutie4 = view.findViewById(R.id.iv_datoutie_4);
        ImageView iv_datoutie5 = view.findViewById(R.id.iv_datoutie_5);

        LinearLayout ll_datoutie_bg_1 = view.findViewById(R.id.ll_datoutie_bg_1);
        LinearLayout ll_datoutie_bg_2 = view.findViewById(R.id.ll_datoutie_bg_2);
        LinearLayout ll_datoutie_bg_3 = view.findViewById(R.id.ll_datoutie_bg_3);
        LinearLayout ll_datoutie_bg_4 = view.findViewById(R.id.ll_datoutie_bg_4);
        LinearLayout ll_datoutie_bg_5 = view.findViewById(R.id.ll_datoutie_bg_5);

        // Each check shows a cell only if its flat index lies inside the list. With a 33-entry
        // list, row 6 fills cells 30, 31 and 32 and hides the fourth and fifth, whose indexes 33
        // and 34 are out of range. INVISIBLE keeps their space, so the visible cells stay in
        // place.
        if (AppData.datoutieList.length > position * 5) {
            iv_datoutie1.setBackgroundResource(AppData.datoutieList[position * 5]);
        } else {
            ll_datoutie_bg_1.setVisibility(View.INVISIBLE);
        }
        if (AppData.datoutieList.length > position * 5 + 1) {
            iv_datoutie2.setBackgroundResource(AppData.datoutieList[position * 5 + 1]);
        } else {
            ll_datoutie_bg_2.setVisibility(View.INVISIBLE);
        }
        if (AppData.datoutieList.length > position * 5 + 2) {
            iv_datoutie3.setBackgroundResource(AppData.datoutieList[position * 5 + 2]);
        } else {
            ll_datoutie_bg_3.setVisibility(View.INVISIBLE);
        }
        if (AppData.datoutieList.length > position * 5 + 3) {
            iv_datoutie4.setBackgroundResource(AppData.datoutieList[position * 5 + 3]);
        } else {
            ll_datoutie_bg_4.setVisibility(View.INVISIBLE);
        }
        if (AppData.datoutieList.length > position * 5 + 4) {
            iv_datoutie5.setBackgroundResource(AppData.datoutieList[position * 5 + 4]);
        } else {
            ll_datoutie_bg_5.setVisibility(View.INVISIBLE);
        }

        // Every cell gets a background on each bind: the chosen frame if its flat index equals
        // chooseNum, the plain frame otherwise. At most one cell in the whole list matches, and
        // none matches when chooseNum is -1.
        if(chooseNum == position * 5){
            ll_datoutie_bg_1.setBackgroundResource(R.drawable.uav_datoutie_choose_n);
        }else {
            ll_datoutie_bg_1.setBackgroundResource(R.drawable.uav_datoutie_choose_f);
        }
        if(chooseNum == position * 5 + 1){
            ll_datoutie_bg_2.setBackgroundResource(R.drawable.uav_datoutie_choose_n);
        }else {
            ll_datoutie_bg_2.setBackgroundResource(R.drawable.uav_datoutie_choose_f);
        }
        if(chooseNum == position * 5 + 2){
            ll_datoutie_bg_3.setBackgroundResource(R.drawable.uav_datoutie_choose_n);
        }else {
            ll_datoutie_bg_3.setBackgroundResource(R.drawable.uav_datoutie_choose_f);
        }
        if(chooseNum == position * 5 + 3){
            ll_datoutie_bg_4.setBackgroundResource(R.drawable.uav_datoutie_choose_n);
        }else {
            ll_datoutie_bg_4.setBackgroundResource(R.drawable.uav_datoutie_choose_f);
        }
        if(chooseNum == position * 5 + 4){
            ll_datoutie_bg_5.setBackgroundResource(R.drawable.uav_datoutie_choose_n);
        }else {
            ll_datoutie_bg_5.setBackgroundResource(R.drawable.uav_datoutie_choose_f);
        }

        // The listener captures position, so it works on the flat index of this row's first cell.
        // Tapping the already chosen cell clears chooseNum to -1, and tapping any other cell sets
        // it; both paths close the activity at once. The length check ignores taps on out-of-range
        // cells.
        ll_datoutie_bg_1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (AppData.datoutieList.length > position * 5) {
                    if(chooseNum == position * 5){
                        ll_datoutie_bg_1.setBackgroundResource(R.drawable.uav_datoutie_choose_f);
                        chooseNum = -1;
                        context.finish();
                    }else {
                        ll_datoutie_bg_1.setBackgroundResource(R.drawable.uav_datoutie_choose_n);
                        chooseNum = position * 5;
                        context.finish();
                    }
                }
            }
        });

        // Same toggle as the first cell, for flat index position*5+1; cells 3 to 5 below repeat it
        // with offsets 2 to 4.
        ll_datoutie_bg_2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (AppData.datoutieList.length > position * 5 + 1) {
                    if(chooseNum == position * 5 + 1){
                        ll_datoutie_bg_2.setBackgroundResource(R.drawable.uav_datoutie_choose_f);
                        chooseNum = -1;
                        context.finish();
                    }else {
                        ll_datoutie_bg_2.setBackgroundResource(R.drawable.uav_datoutie_choose_n);
                        chooseNum = position * 5 + 1;
                        context.finish();
                    }
                }
            }
        });

        ll_datoutie_bg_3.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (AppData.datoutieList.length > position * 5 + 2) {
                    if(chooseNum == position * 5 + 2){
                        ll_datoutie_bg_3.setBackgroundResource(R.drawable.uav_datoutie_choose_f);
                        chooseNum = -1;
                        context.finish();
                    }else {
                        ll_datoutie_bg_3.setBackgroundResource(R.drawable.uav_datoutie_choose_n);
                        chooseNum = position * 5 + 2;
                        context.finish();
                    }
                }
            }
        });

        ll_datoutie_bg_4.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (AppData.datoutieList.length > position * 5 + 3) {
                    if(chooseNum == position * 5 + 3){
                        ll_datoutie_bg_4.setBackgroundResource(R.drawable.uav_datoutie_choose_f);
                        chooseNum = -1;
                        context.finish();
                    }else {
                        ll_datoutie_bg_4.setBackgroundResource(R.drawable.uav_datoutie_choose_n);
                        chooseNum = position * 5 + 3;
                        context.finish();
                    }
                }
            }
        });

        ll_datoutie_bg_5.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (AppData.datoutieList.length > position * 5 + 4) {
                    if(chooseNum == position * 5 + 4){
                        ll_datoutie_bg_5.setBackgroundResource(R.drawable.uav_datoutie_choose_f);
                        chooseNum = -1;
                        context.finish();
                    }else {
                        ll_datoutie_bg_5.setBackgroundResource(R.drawable.uav_datoutie_choose_n);
                        chooseNum = position * 5 + 4;
                        context.finish();
                    }
                }
            }
        });

        return view;
    }
}
