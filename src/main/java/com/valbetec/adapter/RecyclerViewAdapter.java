/*
 * Binds the clip rows of DouYingActivity, previews one clip at a time through an AudioDecoder and
 * records the clip the user picks. At most one clip plays at a time: playingPosition holds its row
 * or -1, playImageView holds the icon being animated, and audioDecoder holds the running decoder,
 * which DouYingActivity also stops in onPause. A play tap stops whatever is playing and starts the
 * tapped row, unless that row was the one playing. The decoder's endPlay callback resets the same
 * state. Tapping use writes DouYingActivity.chosenTrack and closes the activity.
 */
package com.valbetec.adapter;

import android.app.Activity;
import android.os.Handler;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.valbetec.R;
import com.valbetec.activity.DouYingActivity;
import com.valbetec.data.AppData;
import com.valbetec.data.DouYingDate;
import com.valbetec.utils.UIUtils;
import com.obdafen.hndevice.voice.AudioDecoder;

import java.io.InputStream;
import java.util.List;

public class RecyclerViewAdapter extends RecyclerView.Adapter {
    public List<DouYingDate> recyclerList;
    private Activity mContext;
    private Animation animation;
    Handler handler = new Handler();
    public AudioDecoder audioDecoder;

    /**
     * -1 when nothing plays; otherwise the row whose clip is being previewed, checked on every
     * bind to restore its icon.
     */
    int playingPosition = -1;
    /**
     * Icon of the playing row. Play taps and endPlay treat a non-null value as the sign that
     * something must be stopped.
     */
    ImageView playImageView = null;
    
    public RecyclerViewAdapter(Activity context, List<DouYingDate> mList) {
        mContext = context;
        recyclerList = mList;
        // One Animation instance is shared by all rows.
        animation = AnimationUtils.loadAnimation(context, R.anim.img_animation);
        animation.setInterpolator(new LinearInterpolator());
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(mContext).inflate(R.layout.layout_item_recycler, parent, false);
        return new RecyclerViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, final int position) {
        Log.d("ccc", "onBindViewHolder: position="+position + " playingPosition="+playingPosition);
        DouYingDate douYingDate = recyclerList.get(position);
        ((RecyclerViewHolder) holder).tv_musicName.setText(douYingDate.musicName);
        ((RecyclerViewHolder) holder).tv_music_time.setText("00:" + douYingDate.musicTime);

        // The chosen-track frame is set or cleared on every bind, so a recycled holder does not
        // keep a previous row's highlight.
        if(position == DouYingActivity.chosenTrack){
            ((RecyclerViewHolder) holder).rl_1.setBackgroundResource(R.drawable.uav_douying_choose);
        }else {
            ((RecyclerViewHolder) holder).rl_1.setBackgroundResource(0);
        }


        // Cover art cycles through four images by row; for example, row 5 uses index 5 % 4 = 1,
        // the second image.
        int photoBgs[] = {R.drawable.uav_music_photo_1, R.drawable.uav_music_photo_2,
                R.drawable.uav_music_photo_3, R.drawable.uav_music_photo_4};
        ((RecyclerViewHolder) holder).uav_music_photo_bg.setBackgroundResource(photoBgs[position % photoBgs.length]);

        (((RecyclerViewHolder) holder).uav_music_play).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Stops any current clip first. stopMusic also nulls audioDecoder, and playMusic
                // only starts a new clip when audioDecoder is null.
                if(playImageView != null){
                    stopMusic(-1);
                }
                // Tapping the playing row only stops it; tapping another row starts that row's
                // clip. For example, with row 2 playing, a tap on row 5 stops row 2 and then plays
                // row 5.
                if(playingPosition != position){
                    playImageView = (((RecyclerViewHolder) holder).uav_music_play);
                    playImageView.setBackgroundResource(R.drawable.uav_music_play_n);
                    playImageView.startAnimation(animation);
                    playMusic(position);
                    playingPosition = position;
                }else {
                    //关闭这个item播放的
                    playingPosition = -1;
                }
            }
        });
        // The playing row may come back in another holder, whose icon is then the one stored and
        // animated. Every other row gets the idle icon and no animation, which also clears
        // leftovers on recycled holders.
        if(playingPosition == position){
            if(playImageView != null){
                playImageView = (((RecyclerViewHolder) holder).uav_music_play);
                playImageView.setBackgroundResource(R.drawable.uav_music_play_n);
                playImageView.startAnimation(animation);
            }
        }
        if(playingPosition != position){
            ((RecyclerViewHolder) holder).uav_music_play.setBackgroundResource(R.drawable.uav_music_play_f);
            ((RecyclerViewHolder) holder).uav_music_play.clearAnimation();
        }
        (((RecyclerViewHolder) holder).tv_use).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Stores the pick in the static field that DouYingActivity and later binds read,
                // then closes the activity.
                DouYingActivity.chosenTrack = position;
                ((RecyclerViewHolder) holder).rl_1.setBackgroundResource(R.drawable.uav_douying_choose);
                mContext.finish();
            }
        });
    }

    @Override
    public int getItemCount() {
        return recyclerList.size();
    }

    private class RecyclerViewHolder extends RecyclerView.ViewHolder {

        private TextView tv_musicName;
        private TextView tv_music_time;
        private TextView tv_use;
        private ImageView uav_music_photo_bg;
        private ImageView uav_music_play;
        private RelativeLayout rl_1;

        public RecyclerViewHolder(View itemView) {
            super(itemView);
            tv_musicName = itemView.findViewById(R.id.tv_musicName);
            tv_music_time = itemView.findViewById(R.id.tv_music_time);
            tv_use = itemView.findViewById(R.id.tv_use);
            uav_music_photo_bg = itemView.findViewById(R.id.uav_music_photo_bg);
            uav_music_play = itemView.findViewById(R.id.uav_music_play);
            rl_1 = itemView.findViewById(R.id.rl_1);

        }
    }

    private void playMusic(int position) {
        // The raw clip is written to a file under AppData.Path_H264_Save, replacing any earlier
        // one, because the decoder is given a file path. The listener and play flag are set before
        // start.
        if (audioDecoder == null) {
            byte[] musicData = getFromRaw(recyclerList.get(position).rawResource);
            UIUtils.deleteFile(AppData.Path_H264_Save + "palyMusic.aac");
            UIUtils.write(AppData.Path_H264_Save + "palyMusic.aac", musicData, 0, musicData.length);
            audioDecoder = new AudioDecoder(AppData.Path_H264_Save + "palyMusic.aac");
            audioDecoder.audioListener = audioListener;
            audioDecoder.isVoicePlay = true;
            audioDecoder.start();
        }
    }

    /**
     * onPcmData is left empty. endPlay posts its work through handler, which was created with the
     * adapter on the main thread, so the icon is changed on that thread. The null check skips the
     * reset if a stop has already happened.
     */
    AudioDecoder.AudioListener audioListener = new AudioDecoder.AudioListener() {
        @Override
        public void onPcmData(byte[] aacData, int size) {
        }

        @Override
        public void endPlay() {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    if (playImageView != null) {
                        playingPosition = -1;
                        stopMusic(-1);
                    }
                }
            });
        }
    };

    /**
     * Resets the playing icon, then releases the decoder. Callers must check playImageView for
     * null first, since it is dereferenced at once. The adapter's listener is detached before the
     * decoder is stopped.
     */
    public void stopMusic(int position){
        playImageView.setBackgroundResource(R.drawable.uav_music_play_f);
        playImageView.clearAnimation();
        playImageView = null;
        if (audioDecoder != null) {
            audioDecoder.audioListener = null;
            audioDecoder.mWorker.release();
            audioDecoder.stop();
            audioDecoder = null;
        }
    }

    //加载程序资源文件
    public byte[] getFromRaw(int res) {
        try (InputStream is = mContext.getResources().openRawResource(res)) {
            // The buffer is sized from available() and filled with one read. On any exception the
            // error is printed and null is returned.
            int size = is.available();
            //Read the entire resource into a local byte buffer.
            byte[] buffer = new byte[size];
            is.read(buffer);
            return buffer;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

}
