/*
 * Lazily created singleton that loads a beep into a SoundPool and plays sounds by their index in
 * the list of loaded sound ids. initPool must run before playVoice; until then the pool is null
 * and playVoice plays nothing.
 */
package com.smart.utils;

import android.content.Context;
import android.media.AudioManager;
import android.media.SoundPool;

import com.smart.webplatform.R;

import java.util.ArrayList;
import java.util.List;

public class SoundUtils {
    private static SoundUtils instance = null;

    private boolean isOpen ;
    private SoundPool pool ;
    private List<Object> listPool = new ArrayList<Object>();
    private SoundUtils() {
    }

    public  void initPool(Context context){
        setOpen(true);
        //创建SoundPool：
        pool = new SoundPool(25, AudioManager.STREAM_SYSTEM , 5) ;
        //载入
        listPool.add(pool.load(context, R.raw.beep,0));
    }
    public static SoundUtils getInstance(){

        // Every call takes the class lock, so two threads can never create two instances.
        synchronized (SoundUtils.class) {
            if (instance == null) {
                instance = new SoundUtils();
            }
        }
        return instance;
    }

    public boolean isOpen() {
        return isOpen;
    }

    public void setOpen(boolean open) {
        isOpen = open;
    }

    /**
     * 播放提示音
     *
     * @param flag 提示音在列表中的索引
     */
    public  void playVoice(int flag){
        boolean open = this.isOpen();
        /*******音量控制-----开始*****/
        if(open){
            if(pool != null){
                // The flag must be a valid index in listPool, or get throws.
                int soundId = (int) listPool.get(flag);
                pool.play(soundId,1,1,0,0,1) ;
            }
        }else {
            // When sound is off, flag 0 still plays the last loaded sound; after one initPool the
            // list has size 1, so lastIndex is 0 and that sound is the beep.
            if(flag == 0 && !open){
                int lastIndex = listPool.size() - 1;
                if(pool != null){
                    int soundId = (int) listPool.get(lastIndex);
                    pool.play(soundId,1,1,0,0,1) ;
                }
            }else{
                System.out.println("===========语音提示关闭");
            }

        }
        /*******音量控制-----结束*****/
    }


}
