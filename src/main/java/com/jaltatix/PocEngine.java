/*
 * Connects a native push-to-talk library to the Android audio stack. Native methods drive login,
 * groups, messaging and talk control, and static methods such as ShowLoginView, SetTalker and
 * NotifyMsg forward events to the PocService given to the constructor. RecordThread reads 8 kHz
 * mono 16-bit microphone audio while isRecording is set and passes each block to RecordData.
 * PlayData pulls a block from native code into a ring of eight 6400-byte slots and queues the slot
 * index to PlayThread, whose Looper writes it to the AudioTrack. OpenPlay must run before
 * StartPlay, StopPlay or PlayData, because those use playThread and its handler.
 */
package com.jaltatix;

import android.app.Service;
import android.content.Context;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.AudioTrack;
import android.media.MediaRecorder;
import android.media.SoundPool;
import android.media.ToneGenerator;
import android.media.audiofx.LoudnessEnhancer;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.jaltatix.common.Config;
import com.jaltatix.database.DataBaseManager;
import com.jaltatix.util.AndroidUtil;

import java.io.ByteArrayOutputStream;
import java.text.SimpleDateFormat;
import java.util.concurrent.CountDownLatch;

public class PocEngine {

    static
    {
        // The static initializer loads the native library before any native method here can be
        // called; if it cannot be found, class initialization fails with UnsatisfiedLinkError.
        System.loadLibrary("poc");
    }

    /**
     * The Voice_* values 0 to 13 index SoundId, which has exactly 14 entries, and they select the
     * cue in playVoice.
     */
    public final static int Voice_Begin = 0;
    public final static int Voice_End = 1;
    public final static int Voice_Other_Begin = 2;
    public final static int Voice_Other_End = 3;
    public final static int Voice_Error = 4;
    public final static int Voice_Success = 5;
    public final static int Voice_Alarm = 6;
    public final static int Voice_Rongqia_Begin = 7;
    public final static int Voice_Rongqia_End = 8;
    public final static int Voice_Rongqia_Key =9;
    public final static int Voice_Fixedaccount_Begin = 10;
    public final static int Voice_Fixedaccount_End = 11;
    public final static int Voice_Red_Begin = 12;
    public final static int Voice_Red_OtherBegin = 13;
    protected static SoundPool soundPool;
    /**
     * Holds the sample id that SoundPool.load returned for each Voice_* index; these ids belong to
     * the current soundPool and are reloaded whenever it is replaced.
     */
    protected static int[] SoundId = new int[14];

    /**
     * Set by the constructor and used by every forwarding method, so a PocEngine must be
     * constructed before any of them runs.
     */
    private static PocService service;
    private static DataBaseManager dataBaseManager;

    private static SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

    /**
     * At 8000 samples a second with 2 bytes each, one second is 16000 bytes: 320 bytes is 20 ms,
     * 1600 bytes is 100 ms and 6400 bytes is 400 ms.
     */
    private static final int frequency = 8000;
    private static final int channelConfiguration = AudioFormat.CHANNEL_CONFIGURATION_MONO;
    private static final int audioEncoding = AudioFormat.ENCODING_PCM_16BIT;

    private static AudioTrack audioTrack;
    /**
     * Collects encoded audio for the current talk in either direction until StopRecord or
     * ActStopPlay hands it to NotifyData and resets it.
     */
    private static ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
    /**
     * Volatile because StartRecord and StopRecord write it on the caller's thread while
     * RecordThread polls it in its read loop.
     */
    private static volatile boolean isRecording = false;
    /**
     * Changed by ActStartPlay and ActStopPlay on the play thread; HanderData drops incoming audio
     * while it is false.
     */
    public static boolean isPlaying = false;
    /**
     * Remembers the last positive talker id and name from SetTalker, so played audio can be
     * attributed to them in ActStopPlay.
     */
    private static long speakUserId;
    private static String speakUserName;

    /**
     * Ring of eight 6400-byte slots; java_data_next is the slot the next PlayData fills, and it
     * wraps at java_data_length, so a slot is overwritten eight calls later whether or not
     * PlayThread has written it out yet.
     */
    private static byte[][] java_data = new byte[8][6400];
    private static int java_data_free;
    private static int java_data_next = 0;
    private static int java_data_length = 8;

    /**
     * Attached to the current audioTrack's session and released together with it in
     * CreateAudioTrack.
     */
    private static LoudnessEnhancer loudnessEnhancer;

    private static float rate = 1.0f;
    private static PlayThread playThread;

    public PocEngine(PocService pocService)
    {
        service = pocService;
        dataBaseManager = DataBaseManager.getInstance(service);
        // Loads the cue sounds on the music stream as soon as the engine exists, so playVoice has
        // samples to use.
        CreateSoundPool(service,AudioManager.STREAM_MUSIC);
    }

    public native int Logout();
    public native int CancelLogin();
    public native int Login();
    public native int Init();
    public native int Destroy();
    public native int AddMonitorGroup(long groupId);
    public native int RemoveMonitorGroup(long groupId);
    public native String GetIp();
    public native String GetUrl();
    public native int SetUrl(String url);
    public native int GroupCount();
    public native int GroupIsTmpGroup(int groupIndex);
    public native int HasTmpGroup();
    public native int GroupIsMonitor(int groupIndex);
    public native String GetGroupName(int groupIndex);
    public native long GetGroupId(int groupIndex);
    public native int GroupUserCount(int groupIndex);
    public native int EnterGroup(long groupId);
    public native int DisJoinUser(long[] userIds);
    public native int InviteTmpGroup(long[] userIds);
    public native int PullUsersToGroup(long[] userIds);
    public native int ForceUserExit(long[] userIds);
    public native int SetHeartTime(int seconds);
    public native int LeaveGroup();
    public native long GetActiveGroupId();
    public native long GetGroupUserId(int groupIndex,int index);
    public native String GetGroupUserName(int groupIndex,int index);
    public native int GetGroupUserStatus(int groupIndex,int index);
    public native long GetID();
    public native String GetSelfName();
    public native int StartPTT();
    public native int TaskRun();
    public native int EndPTT();
    public native int TaskCancel();
    public native String GetAccount();
    public native String GetPwd();
    public native int SetParam(String ip, String account, String password);
    public native int SetParamEncode(String ip, String account, String password);
    public native int GetGpsInterval();
    public native void SetGps(float latitude, float longitude);
    public native String GetActiveGroupName();
    public native int GetCurrentState();
    public native int GetPrivilege();
    public native int SetLanguage(int language);
    public native int SendUserData(long userId, byte[] data);
    public native int SendGroupData(long groupId, byte[] data);
    public native int SendUserMsg(long userId, String msg);
    public native int SendGroupMsg(long groupId, String msg);
    public native int SetLogType(int type);
    public native int SetTTSStatus(int status);

    public static void TaskRunReturn()
    {
        service.onPostTaskRun();
    }

    public static void ShowUserListView()
    {
        service.ShowUserListView();
    }

    public static void ShowLogoutView()
    {
        service.ShowLogoutView();
    }

    public static void ShowLoginView(String info,int index){
        service.ShowLoginView(index,info);
    }

    public static void ShowLoginingView()
    {
        service.ShowLoginingView();
    }

    public static void UpdateUserList()
    {
        service.UpdateUserList();
    }

    /**
     * Every call is forwarded, but only a positive id replaces the stored speaker; a zero or
     * negative id leaves the previous one for ActStopPlay.
     */
    public static void SetTalker(int userId,String name,boolean isTmp){
        service.SetTalker(userId,name,isTmp);
        if(userId > 0) {
            speakUserId = userId;
            speakUserName = name;
        }
    }

    public static void SetInfo(String info,int index)
    {
        // Only index reaches the service; the info text is not passed on.
        service.SetInfo(index);
    }
    public static void UpdateGroup() { service.UpdateGroup(); }
    public static void UpdateName(String name)
    {
        service.UpdateName(name);
    }

    public static void UpdateMonitor(long groupId,int monitor)
    {
        service.UpdateMonitor(groupId,monitor);
    }

    public static void NotifyMsg(String msg,int userId,String userName){
        service.NotifyMsg(msg,userId,userName);
    }

    public static void NotifyData(byte[] data ,int userId, String userName){
        service.NotifyData(data,userId,userName);
    }

    /**
     * The Handle* and TTS methods below only log their arguments.
     */
    public static void HandleLeaveGroup(long groupId,int userId){
        Log.i("poc", "HandleLeaveGroup:" +userId);
    }

    public static void HandleDisJoinUser(int userId){
        Log.i("poc", "HandleDisJoinUser:" +userId);
    }

    public static void HandleInviteTmpGroup(int userId){
        Log.i("poc", "HandleInviteTmpGroup:" +userId);
    }

    public static void HandlePullUsersToGroup(int userId){
        Log.i("poc", "HandlePullUsersToGroup:" +userId);
    }

    public static void HandleEnterGroup(long groupId,int userId){
        Log.i("poc", "HandleEnterGroup:" +userId);
    }

    public static void HandleForceUserExit(int userId){
        Log.i("poc", "HandleForceUserExit:" +userId);
    }

    public static void HandleStartPTT(int userId){
        Log.i("poc", "HandleStartPTT:" +userId);
    }

    public static void TTSSpk(String str){
        Log.i("poc", "UI_TTSSpk:" +str);
    }

    public static void TTSStop(){
        Log.i("poc", "TTSStop");
    }

    public static native void RecordData(byte buffer[],int size);
    public static native void GetAudioData(byte buffer[],int size);
    public static native void OutNeedDataNotify(int size);

    /**
     * The flag is set before the thread starts so the thread's read loop does not exit at once.
     */
    public static void StartRecord()
    {
        isRecording = true;
        AndroidUtil.requestAudioFocus(service);
        RecordThread recordThread = new RecordThread();
        recordThread.setPriority(Thread.MAX_PRIORITY);
        recordThread.start();
    }

    /**
     * Clearing the flag ends RecordThread's loop after its current read; that thread then stops
     * the recorder and plays the end cue.
     */
    public static void StopRecord()
    {
        isRecording = false;
        AndroidUtil.abandonAudioFocus(service);
        boolean recordAudio = AndroidUtil.loadSharedPreferences(service, "RecordAudio", false);
        if(recordAudio) {
            // The lock pairs with the one in RecordThread, which checks isRecording inside it;
            // because the flag is cleared first, no block can be appended after this snapshot. A
            // userId of 0 and a null name mark the recording as one's own speech.
            synchronized (byteArrayOutputStream) {
                byte[] recordData = byteArrayOutputStream.toByteArray();
                service.NotifyData(recordData,0,null);
                byteArrayOutputStream.reset();
            }
        }
    }

    public static void OpenRecord()
    {
        Log.i("poc", "OpenRecord");
    }

    /**
     * Flushes and releases any previous track and enhancer first, so each call leaves exactly one
     * track and at most one enhancer alive.
     */
    public static void CreateAudioTrack(int streamType) {
        if(audioTrack != null){
            audioTrack.flush();
            audioTrack.release();
        }
        if(loudnessEnhancer != null){
            loudnessEnhancer.release();
            loudnessEnhancer = null;
        }
        int bufferSize = AudioTrack.getMinBufferSize(frequency, channelConfiguration,
                audioEncoding);
        // The buffer is at least 1600 bytes (100 ms); for example, a reported minimum of 640
        // becomes 1600.
        if(bufferSize < 1600) bufferSize = 1600;
        audioTrack = new AudioTrack(
                streamType,
                frequency, channelConfiguration,
                AudioFormat.ENCODING_PCM_16BIT, bufferSize,
                AudioTrack.MODE_STREAM);

        audioTrack.setStereoVolume(AudioTrack.getMaxVolume(), AudioTrack.getMaxVolume());
        try {
            // On a platform without LoudnessEnhancer this throws ClassNotFoundException, which is
            // caught, and loudnessEnhancer stays null, so ActStartPlay skips the gain step.
            Class.forName("android.media.audiofx.LoudnessEnhancer");
            loudnessEnhancer = new LoudnessEnhancer(audioTrack.getAudioSessionId());
            loudnessEnhancer.setEnabled(true);
        }
        catch(Exception ex){
            Log.e("LoudnessEnhancer",ex.getMessage());
        }
    }

    public static void CreateSoundPool(Context context,int streamType){
        if(soundPool != null)
            soundPool.release();
        // Allows up to 5 sounds at once; replacing the pool invalidates the old sample ids, so
        // InitSoundPool reloads them all.
        soundPool = new SoundPool(5,  streamType, 0);
        InitSoundPool(context);
    }

    public static void InitSoundPool(Context context) {
        // SoundPool loads asynchronously, so a cue played immediately after this may be silent
        // until its sample has finished loading.
        SoundId[Voice_Begin] = soundPool.load(context, R.raw.walkietalkie_key, 0);
        SoundId[Voice_End] = soundPool.load(context, R.raw.walkietalkie_end, 0);
        SoundId[Voice_Other_Begin] = soundPool.load(context, R.raw.begin, 0);
        SoundId[Voice_Other_End] = soundPool.load(context, R.raw.end, 0);
        SoundId[Voice_Error] = soundPool.load(context, R.raw.error, 0);
        SoundId[Voice_Success] = soundPool.load(context, R.raw.success, 0);
        SoundId[Voice_Alarm] = soundPool.load(context, R.raw.alarm, 0);
        SoundId[Voice_Rongqia_Begin] = soundPool.load(context, R.raw.rongqia_begin, 0);
        SoundId[Voice_Rongqia_End] = soundPool.load(context, R.raw.rongqia_end, 0);
        SoundId[Voice_Rongqia_Key] = soundPool.load(context, R.raw.rongqia_key, 0);
        SoundId[Voice_Fixedaccount_Begin] = soundPool.load(context, R.raw.fixedaccount_begin, 0);
        SoundId[Voice_Fixedaccount_End] = soundPool.load(context, R.raw.fixedaccount_end, 0);
        SoundId[Voice_Red_Begin] = soundPool.load(context, R.raw.red_begin, 0);
        SoundId[Voice_Red_OtherBegin] = soundPool.load(context, R.raw.red_otherbegin, 0);
    }

    /**
     * Returns 0 and plays nothing while a phone call is active; otherwise the loop count of -1
     * repeats the sound until stopPlay is given the returned stream id.
     */
    public int loopPlayVoice(int id) {
        TelephonyManager tm = (TelephonyManager) service.getSystemService(Service.TELEPHONY_SERVICE);
        if(tm.getCallState() != TelephonyManager.CALL_STATE_IDLE)
            return 0;
        int streamId = soundPool.play(SoundId[id],0.5f, 0.5f, Integer.MAX_VALUE, -1, 1f);
        Log.e("loopPlayVoice", "" + streamId);
        return streamId;
    }

    /**
     * Bluetooth SCO routing is set before anything else, and every cue is skipped while a phone
     * call is active.
     */
    public static void playVoice(int id){
        AndroidUtil.setBluetoothSco(service);
        TelephonyManager tm = (TelephonyManager) service.getSystemService(Service.TELEPHONY_SERVICE);
        if(tm.getCallState() != TelephonyManager.CALL_STATE_IDLE)
            return;
        switch (id){
            case Voice_Begin:
            case Voice_Other_Begin:
                // The begin and end cues respect their preferences, which default to on;
                // Config.VersionType then picks a bundled sample or a generated tone.
                boolean pttStartAlert = AndroidUtil.loadSharedPreferences(service,"PttStartAlert",true);
                if(!pttStartAlert) return;
                if(Config.VersionType == Config.VERSION_Rongqia)
                    soundPool.play(SoundId[Voice_Rongqia_Begin],0.5f, 0.5f, Integer.MAX_VALUE, 0, 1f);
                else if(Config.VersionType == Config.Version_FixedAccount)
                    soundPool.play(SoundId[Voice_Fixedaccount_Begin],0.5f, 0.5f, Integer.MAX_VALUE, 0, 1f);
                else if(Config.VersionType == Config.VERSION_RedPTT){
                    // Only the RedPTT build tells its own talk start (Voice_Begin) from another
                    // speaker's start, and it plays these at volume 0.3 instead of 0.5.
                    if(id == Voice_Begin)
                        soundPool.play(SoundId[Voice_Red_Begin],0.3f, 0.3f, Integer.MAX_VALUE, 0, 1f);
                    else
                        soundPool.play(SoundId[Voice_Red_OtherBegin],0.3f, 0.3f, Integer.MAX_VALUE, 0, 1f);
                }
                else
                    service.playTone(ToneGenerator.TONE_CDMA_DIAL_TONE_LITE);
                break;
            case Voice_End:
            case Voice_Other_End:
                boolean pttEndAlert = AndroidUtil.loadSharedPreferences(service,"PttEndAlert",true);
                if(!pttEndAlert) return;
                if(Config.VersionType == Config.VERSION_Rongqia) {
                    soundPool.play(SoundId[Voice_Rongqia_End], 0.5f, 0.5f, Integer.MAX_VALUE, 0, 1f);
                }
                else if(Config.VersionType == Config.Version_FixedAccount)
                    soundPool.play(SoundId[Voice_Fixedaccount_End],0.5f, 0.5f, Integer.MAX_VALUE, 0, 1f);
                else
                    service.playTone(ToneGenerator.TONE_CDMA_DIAL_TONE_LITE);
                break;
            default:
                // Any other id plays its sample directly; the id must be between 0 and 13, or the
                // SoundId lookup throws.
                soundPool.play(SoundId[id], 0.5f, 0.5f, Integer.MAX_VALUE, 0, 1f);
                break;
        }
    }

    public void stopPlay(int streamID){
        soundPool.stop(streamID);
    }

    /**
     * Replaces any existing play thread and track, then blocks until the new thread has created
     * its handler, so StartPlay, StopPlay and PlayData find mHandler non-null.
     */
    public static void OpenPlay()
    {
        if(playThread != null)
            playThread.mHandler.getLooper().quit();
        CreateAudioTrack(AudioManager.STREAM_MUSIC);
        playThread = new PlayThread();
        playThread.setPriority(Thread.MAX_PRIORITY);
        playThread.start();
        try {
            playThread.handlerReady.await();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    public static void StartPlay()
    {
        // Start and stop are posted as messages rather than run directly, so they take effect on
        // the play thread in order with the queued data.
        playThread.startPlay();
    }

    public static void StopPlay()
    {
        playThread.stopPlay();
    }

    public static void PlayData(int length)
    {
        // A block longer than 6400 bytes would not fit a slot and is dropped entirely, and the
        // ring does not advance.
        if(length <= 6400) {
            // Native code fills the whole 6400-byte slot, but only the first length bytes are
            // played and recorded.
            GetAudioData(java_data[java_data_next], 6400);
            playThread.playData(java_data_next,length);

            boolean recordAudio = AndroidUtil.loadSharedPreferences(service, "RecordAudio", false);
            if(recordAudio) {
                service.getVoice().EncodeRecordData(java_data[java_data_next], length, byteArrayOutputStream);
            }

            // Advance the ring: after slot 7 the next block goes back into slot 0.
            java_data_next++;
            if(java_data_next >= java_data_length)
                java_data_next = 0;
            Log.i("poc", System.currentTimeMillis() + ":PlayData:" + length);
        }
    }

    public static class PlayThread extends Thread
    {
        public final static int MSG_PLAY_DATA = 10;
        public final static int MSG_START_PLAY = 11;
        public final static int MSG_STOP_PLAY = 12;

        public Handler mHandler;
        /**
         * Released once mHandler exists; OpenPlay waits on it.
         */
        private final CountDownLatch handlerReady = new CountDownLatch(1);

        public void playData(int index ,int length)
        {
            // arg1 carries the ring slot index and arg2 the number of valid bytes in it.
            Message message = mHandler.obtainMessage(MSG_PLAY_DATA,index,length);
            mHandler.sendMessage(message);
        }

        public void startPlay()
        {
            Message message = mHandler.obtainMessage(MSG_START_PLAY);
            mHandler.sendMessage(message);
            Log.e("startPlay", "startPlay");
        }

        public void stopPlay()
        {
            Message message = mHandler.obtainMessage(MSG_STOP_PLAY);
            mHandler.sendMessage(message);
            Log.e("stopPlay", "stopPlay");
        }

        /**
         * Runs on the play thread and drops the block if playback is stopped or a phone call is
         * active.
         */
        public void HanderData(Message msg)
        {
            Log.e("HanderData", "HanderData");
            if(!isPlaying)
                return;

            TelephonyManager tm = (TelephonyManager) service.getSystemService(Service.TELEPHONY_SERVICE);
            if(tm.getCallState() != TelephonyManager.CALL_STATE_IDLE)
                return;

            try {
                // The track is restarted lazily by the first block after ActStopPlay stopped it.
                if(audioTrack.getPlayState() != AudioTrack.PLAYSTATE_PLAYING) audioTrack.play();
                int index = msg.arg1;
                int length = msg.arg2;
                int offset = 0;
                int dataLength = 320;
                if(isPlaying) {
                    // write in 320-byte chunks, then the remainder
                    while (length >= dataLength) {
                        audioTrack.write(java_data[index], offset, dataLength);
                        length = length - dataLength;
                        offset = offset + dataLength;
                    }
                    // Native code is told how many bytes were left after the whole 320-byte
                    // chunks, before that remainder is written.
                    OutNeedDataNotify(length);

                    if (length > 0) audioTrack.write(java_data[index], offset, length);
                }
            }catch (Exception ex){
                Log.e("AudioTrack",ex.getMessage());
            }
        }

        public void ActStartPlay()
        {
            // The guard stops a repeated start message from requesting focus and playing the cue
            // again.
            if(!isPlaying) {
                isPlaying = true;
                AndroidUtil.setBluetoothSco(service);
                AndroidUtil.requestAudioFocus(service);
                AndroidUtil.sendBroadcast(service, "com.jaltatix.ptt.startplay");
                if(loudnessEnhancer != null){
                    int scale = AndroidUtil.loadSharedPreferences(service,"LoudnessEnhance",0);
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
                        loudnessEnhancer.setTargetGain(100 * scale);
                }
                playVoice(Voice_Other_Begin);
            }
        }

        public void ActStopPlay()
        {
            if(isPlaying) {
                isPlaying = false;
                try {
                    // Flushing before stop discards queued audio instead of letting it finish.
                    // Errors are caught so that focus release, the broadcast and the end cue still
                    // happen.
                    audioTrack.flush();
                    audioTrack.stop();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                AndroidUtil.abandonAudioFocus(service);
                AndroidUtil.sendBroadcast(service, "com.jaltatix.ptt.stopplay");
                playVoice(Voice_Other_End);
                boolean recordAudio = AndroidUtil.loadSharedPreferences(service, "RecordAudio", false);
                if(recordAudio) {
                    // The incoming talk is delivered under the last positive speaker stored by
                    // SetTalker.
                    byte[] recordData = byteArrayOutputStream.toByteArray();
                    service.NotifyData(recordData, (int)speakUserId, speakUserName);
                    byteArrayOutputStream.reset();
                }
            }
        }


        public void run()
        {
            // Looper.prepare must come before creating the Handler so the handler binds to this
            // thread's queue.
            Looper.prepare();
            mHandler = new Handler(){
                @Override
                public void handleMessage(Message msg)
                {
                    switch (msg.what) {
                        case MSG_PLAY_DATA:
                            HanderData(msg);
                            break;
                        case MSG_START_PLAY:
                            ActStartPlay();
                            break;
                        case MSG_STOP_PLAY:
                            ActStopPlay();
                            break;
                    }
                }
            };
            // Counting down only after mHandler is assigned is what lets OpenPlay return with a
            // usable handler.
            handlerReady.countDown();
            Looper.loop();
        }
    }

    /**
     * Each talk uses a new thread and a new AudioRecord, reading 1600 bytes (100 ms) at a time
     * until isRecording is cleared.
     */
    public static class RecordThread extends Thread
    {
        @Override
        public void run()
        {
            try {
                int bufferSize = AudioRecord.getMinBufferSize(frequency, channelConfiguration,
                        audioEncoding);
                // The buffer is at least 1600 bytes, so it can hold one full read.
                if(bufferSize < 1600) bufferSize = 1600;

                AudioRecord audioRecord = new AudioRecord(MediaRecorder.AudioSource.MIC, frequency,
                        channelConfiguration, audioEncoding, bufferSize);
                if(audioRecord.getState() == AudioRecord.STATE_INITIALIZED) {
                    int numberRead = 0;
                    byte[] data = new byte[1600];
                    audioRecord.startRecording();
                    // The start cue and the broadcast follow startRecording, so they signal that
                    // capture has actually begun.
                    playVoice(Voice_Begin);
                    AndroidUtil.sendBroadcast(service, "com.jaltatix.ptt.startrecord");
                    while (isRecording) {
                        numberRead = audioRecord.read(data, 0, data.length);
                        Log.i("poc", "read:" + numberRead);
                        // A read returning zero or a negative error code is skipped, and the loop
                        // tries again.
                        if (numberRead > 0) {
                            try {
                                // Errors are caught per block, so one failed block does not end
                                // the talk.
                                RecordData(data, numberRead);

                                boolean recordAudio = AndroidUtil.loadSharedPreferences(service, "RecordAudio", false);
                                // Checking isRecording inside this lock keeps StopRecord's
                                // snapshot from missing or gaining a late block.
                                synchronized (byteArrayOutputStream) {
                                    if(recordAudio && isRecording) {
                                        service.getVoice().EncodeRecordData(data, numberRead, byteArrayOutputStream);
                                    }
                                }
                            } catch (Exception ex) {
                                Log.e("RecordData", "msg:" + ex.getMessage());
                            }
                        }
                    }
                    audioRecord.stop();
                    audioRecord.release();
                    playVoice(Voice_End);
                    AndroidUtil.sendBroadcast(service, "com.jaltatix.ptt.stoprecord");
                }
                else{
                    // A recorder that failed to initialize is still released; the user then sees a
                    // toast, and no cue or broadcast is sent.
                    audioRecord.release();
                    service.ShowToast(service.getString(R.string.recordInitFailed));
                }
            }
            catch (Exception ex)
            {
                Log.e("AudioRecord", "msg:" + ex.getMessage());
            }
        }
    }
}
