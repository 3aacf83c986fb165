/*
 * Lists fifteen bundled audio clips in a horizontal RecyclerView so one can be previewed and
 * picked. A second tab switches to a local-music view that only shows placeholder text. Three
 * parallel static arrays hold each clip's raw resource, length in seconds and title, and onCreate
 * zips them into DouYingDate rows for RecyclerViewAdapter. The chosen index is kept in the static
 * chosenTrack, which the adapter writes and reads, so it outlives this activity. onPause stops any
 * preview the adapter is playing.
 */
package com.valbetec.activity;

import android.os.Bundle;
import android.os.Handler;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.valbetec.R;
import com.valbetec.adapter.RecyclerViewAdapter;
import com.valbetec.data.DouYingDate;

import java.util.ArrayList;
import java.util.List;

public class DouYingActivity extends BaseActivity implements View.OnClickListener {

    private LinearLayout ll_back;
    private LinearLayout ll_music_choose;
    private TextView tv_musicsystem;
    private TextView tv_comingsoon;
    private TextView tv_musiclocal;
    private RecyclerView recyclerview;

    /**
     * The three arrays are read with the same index i, so entry i of each must describe the same
     * clip and all three must keep the same length; the loop is bounded by musicName.length.
     */
    public static final int[] musicRaw = {R.raw.hsn1, R.raw.hsn2, R.raw.hsn3, R.raw.hsn4, R.raw.hsn5,
            R.raw.hsn6, R.raw.hsn7, R.raw.hsn8, R.raw.hsn9, R.raw.hsn10, R.raw.hsn11, R.raw.hsn12,
            R.raw.hsn13, R.raw.hsn14, R.raw.hsn15};
    //时长
    public static final int[] musicTime = {27, 20, 33, 28, 13, 45, 20, 19, 20, 33, 19, 20, 20, 19, 24};
    //歌名
    public static final String musicName[] = {"我们不一样", "天空之城", "远走高飞", "Always Online", "生僻字", "体面",
            "曾经的你", "优美的小调", "大海", "Friendships", "Honor", "Just One Last Dance", "Song Cry Girlz", "The Day You Went Away", "Yellow"};

    /**
     * -1 means no track is chosen; otherwise it is an index into the arrays above, set when a
     * row's use button is tapped.
     */
    public static int chosenTrack = -1;
    private RecyclerViewAdapter adapter;
    private Handler handler = new Handler();
    List recyclerList = new ArrayList();
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_dou_ying2);
        ll_back = findViewById(R.id.ll_back);
        recyclerview = findViewById(R.id.recyclerview);
        ll_music_choose = findViewById(R.id.ll_music_choose);
        tv_musicsystem = findViewById(R.id.tv_musicsystem);
        tv_musiclocal = findViewById(R.id.tv_musiclocal);
        tv_comingsoon = findViewById(R.id.tv_comingsoon);

        ll_back.setOnClickListener(this);
        tv_musicsystem.setOnClickListener(this);
        tv_musiclocal.setOnClickListener(this);

        for (int i = 0; i < musicName.length; i++) {
            DouYingDate douYingDate = new DouYingDate();
            douYingDate.musicName = musicName[i];
            douYingDate.musicTime = musicTime[i];
            douYingDate.rawResource = musicRaw[i];
            recyclerList.add(douYingDate);
        }
        LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        layoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
        recyclerview.setLayoutManager(layoutManager);
        adapter = new RecyclerViewAdapter(this, recyclerList);
        recyclerview.setAdapter(adapter);
    }

    @Override
    public void onClick(View v) {
        if (v == ll_back) {
            finish();
        } else if (v == tv_musicsystem) {
            ll_music_choose.setBackgroundResource(R.drawable.uav_music_title_1);
            recyclerview.setVisibility(View.VISIBLE);
            tv_comingsoon.setVisibility(View.GONE);
        } else if (v == tv_musiclocal) {
            ll_music_choose.setBackgroundResource(R.drawable.uav_music_title_2);
            tv_comingsoon.setVisibility(View.VISIBLE);
            recyclerview.setVisibility(View.INVISIBLE);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Tears down the preview so audio stops when the screen is left. The listener is detached
        // before stopping. Nulling the field matters because playMusic only builds a new decoder
        // when this is null.
        if (adapter.audioDecoder != null) {
            adapter.audioDecoder.audioListener = null;
            adapter.audioDecoder.mWorker.release();
            adapter.audioDecoder.stop();
            adapter.audioDecoder = null;
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

    }
}
