/*
 * Wraps a native broadcast receiver library behind a Java object whose public methods mostly
 * forward to private native methods, after storing tuning values in fields and registering
 * callbacks. Native code posts events back through the static postEventFromNative, which looks up
 * the object through a weak reference and queues a message on an EventHandler. The handler then
 * calls whichever signal, video, audio, data or event callback is currently registered, on the
 * thread of the looper chosen in the constructor. Typical use is open, then init, then find or
 * select, then play, with getFic depending on whether select has run.
 */
package com.lge.broadcast.tdmb;

import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.view.Surface;
import android.view.SurfaceHolder;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.ref.WeakReference;

public class Dmb
{
	/**
	 * Immutable holder for the two setAudio values; the outer class reads its private fields
	 * directly when calling native_setAudio.
	 */
	public class Audio
	{
		private final int sampleFreq;
		private final int volume;

		public Audio(int volume, int sampleFreq)
		{
			this.volume = volume;
			this.sampleFreq = sampleFreq;
		}
	}

	public static interface DataCallback
	{
		public abstract void onData(int service_component_type, int data_size, byte[] data, Dmb dmb);
	}

	/**
	 * Runs on the looper chosen by the constructor, so every callback below is delivered on that
	 * thread rather than on the native thread that raised the event.
	 */
	private class EventHandler extends Handler
	{
		private Dmb mDmb;

		public EventHandler(Dmb dmb, Looper looper)
		{
			super(looper);

			mDmb = dmb;
		}

		public void handleMessage(Message msg)
		{
			// msg.what is the raw event number passed to postEventFromNative, so native event
			// codes must equal the *_CALLBACK constants for a case to match; any other value falls
			// through to the error log.
			switch (msg.what)
			{
                case SIGNAL_CALLBACK:
                    // Each case re-reads the callback field at delivery time, so a message queued
                    // before exit() cleared the field is dropped instead of reaching a null
                    // reference.
                    if (mSignalCallback != null)
                        mSignalCallback.onSignal(msg.arg1, mDmb);
                    return;
                case VIDEO_CALLBACK:
                    if (mVideoCallback != null)
                        mVideoCallback.onVideo(msg.arg1, msg.arg2, mDmb);
                    return;
                case AUDIO_CALLBACK:
                    if (mAudioCallback != null)
                        mAudioCallback.onAudio(msg.arg1, msg.arg2, mDmb);
                    return;
                case DATA_CALLBACK:
                    // For data events, msg.obj is the object supplied by native code and is cast
                    // to byte[]; arg1 and arg2 carry the component type and size in the order
                    // onData declares.
                    if (mDataCallback != null)
                        mDataCallback.onData(msg.arg1, msg.arg2, (byte[])msg.obj, mDmb);
                    return;
                case EVENT_CALLBACK:
                    Log.i(TAG, "Event " + msg.arg1);
                    if (mEventCallback != null)
                        mEventCallback.onEvent(msg.arg1, mDmb);
                    return;
			}
			Log.e(TAG, "Unknown message type " + msg.what);
		}
	}

	/**
	 * Immutable holder for the setVideoDimension arguments; its fields are read back directly to
	 * build the native call.
	 */
	public class VideoDimension
	{
		private final int height;
		private final int rotate;
		private final int width;
		private final int xpos;
		private final int ypos;

		public VideoDimension(int xpos, int ypos, int width, int height, int rotate)
		{
			this.xpos = xpos;
			this.ypos = ypos;
			this.width = width;
			this.height = height;
			this.rotate = rotate;
		}
	}

	/**
	 * Immutable holder for the setVideoQuality arguments, read back field by field for
	 * native_setVideoQuality.
	 */
	public class VideoQuality
	{
		private final int brightness;
		private final int contrast;
		private final int hue;
		private final int saturation;

		public VideoQuality(int brightness, int contrast, int saturation, int hue)
		{
			this.brightness = brightness;
			this.contrast = contrast;
			this.saturation = saturation;
			this.hue = hue;
		}
	}

	public static interface AudioCallback
	{
		public abstract void onAudio(int i, int j, Dmb dmb);
	}

	public static interface EventCallback
	{
		public abstract void onEvent(int event, Dmb dmb);
	}

	public static interface SignalCallback
	{
		public abstract void onSignal(int i, Dmb dmb);
	}

	public static interface VideoCallback
	{
		public abstract void onVideo(int i, int j, Dmb dmb);
	}

	private static final String TAG = "Dmb";
	private int mChannelID;
	private int mFreq;
	/**
	 * Set to 1 by either select overload and reset to 0 by a successful matching getFic; it
	 * chooses which validation getFic applies.
	 */
	private int mIsCalledSelect;
	private int mNationInfo;
	private int mOpMode;
	private int mSubChannelSize;
	private int mXSCTy;
	private EventHandler mEventHandler;
	/**
	 * Set to 1 only when an EventHandler was created, so in the constructor it is 1 exactly when
	 * mEventHandler is non-null.
	 */
	private int main_loop;
	private int mfecScheme;

	private DataCallback mDataCallback;
	private EventCallback mEventCallback;
	private int mNativeContext;
	private SurfaceHolder mSurfaceHolder;
	private Surface mSurface;
	private SignalCallback mSignalCallback;
	private VideoCallback mVideoCallback;
	private AudioCallback mAudioCallback;

	/**
	 * These values double as Message.what codes; they must stay in step with the event numbers
	 * native code passes to postEventFromNative.
	 */
	private static final int SIGNAL_CALLBACK = 0;
	private static final int VIDEO_CALLBACK = 1;
	private static final int AUDIO_CALLBACK = 2;
	private static final int DATA_CALLBACK = 3;
	private static final int EVENT_CALLBACK = 4;

	Dmb() {
		this.main_loop = 0;
		this.mSignalCallback = null;
		this.mVideoCallback = null;
		this.mAudioCallback = null;
		this.mDataCallback = null;
		this.mEventCallback = null;
				
		Log.i(TAG,"[Dmb.java] Dmb Constructor called");
	
		// Prefers the calling thread's looper so callbacks return on the thread that opened the
		// receiver; otherwise falls back to the main looper.
		Looper looper = Looper.myLooper();
		if(looper !=null){
			main_loop = 1;
			mEventHandler = new EventHandler(this,looper);
		}
		else{
			looper = Looper.getMainLooper();
			if(looper!=null){
				main_loop = 1;
				mEventHandler = new EventHandler(this,looper);
			}
			else{
				mEventHandler = null;
				main_loop = 0;
			}
		}
		// Native code receives only a WeakReference, so it does not keep this object alive; once
		// it is collected, postEventFromNative drops events.
		native_setup(new WeakReference(this));
		Log.i(TAG, "[Dmb.java] Dmb Constructor end");
	}

	private final native void native_cancelRecord();

	private final native void native_captureScreen();
	private final native void native_captureScreen_fd(FileDescriptor fd);

	private final native void native_data(int service_component_type, int data_size);

	private final native void native_exit();

	private final native void native_find(int freq);

	private final native void native_getDataGroup(int service_component_type);

	private final native void native_getFic(int freq);

	private final native void native_init(int op_mode, int live_flag);

	private final native void native_init(int op_mode, int live_flag, int nation_code);

	private final native void native_pause();

	private final native void native_play();

	private final native int native_record(int arg, String name, long recordingTime);
	
	private final native int native_record_fd(int arg, String name, FileDescriptor fd,long recordingTime);

	private final native void native_release();

	private final native void native_resume();

	private final native void native_select();

	private final native void native_selectAntenna(int antenna);

	private final native void native_setAudio(int volume, int sampleFreq);

	private final native void native_setBypass(int flag);

	private final native void native_setColor(int unLcdSizeW, int unLcdSizeH, int unLcdModel, int nLcdOffsetX, int nLcdOffsetY, int unScaleMode, int eTransMode);

	private final native void native_setPlayMode(int playmode);

	private final native void native_setVideoDimension(int xpos, int ypos, int width, int height, int rotate, Surface surface);

	private final native void native_setVideoQuality(int brightness, int contrast, int saturation, int hue);

	private final native void native_setup(Object dmbRef);

	private final native void native_stopRecord();

	public static Dmb open() {
		return new Dmb();
	}

	// Called from native code; forwards the event to the handler thread.
	private static void postEventFromNative(Object dmbRef, int event, int arg1, int arg2, Object obj) {
		Dmb dmb = (Dmb) ((WeakReference) dmbRef).get();
		if (dmb==null)
			return;
		
		if (dmb.mEventHandler != null){
			if(dmb.main_loop!=1){
				dmb.mEventHandler.obtainMessage(event, arg1, arg2, obj);
			}
			else {
				Log.i(TAG,"main loop 1 ");
				Message msg = dmb.mEventHandler.obtainMessage(event, arg1, arg2, obj);
				dmb.mEventHandler.sendMessage(msg);
			}
		}
		else{
			return;
		}
	}

	public final void cancelRecord() {
		native_cancelRecord();
	}

	public final void captureScreen() {
		Log.i(TAG, "captureScreen");

		// Writes to a fixed path under external storage; the int result of makeFileDescriptor is
		// discarded, so a failure to create the file shows only in the log.
		makeFileDescriptor(1, 0, Environment.getExternalStorageDirectory().toString() + "/DMB/dmb.rgb", 0L);
	}

	public final void captureScreen(FileDescriptor fd) {
		Log.i(TAG, "captureScreen with fd");
		// A null descriptor is logged but still passed to native_captureScreen_fd.
		if (fd == null) {
			Log.e(TAG, "[Dmb.java] captureScreen fd is null");
		}
		else{
			Log.v(TAG, "[Dmb.java] captureScreen fd = " + fd);
		}
		
		native_captureScreen_fd(fd);
	}	

	public final void data(int service_component_type, int data_size, DataCallback dataCallback) {
		// The callback is stored before the native request so data arriving right after it can be
		// delivered.
		mDataCallback = dataCallback;

		native_data(service_component_type, data_size);
	}

	public final void exit() {
		// Only these four callbacks are cleared; mDataCallback stays set until the next data()
		// call replaces it.
		mSignalCallback = null;
		mVideoCallback = null;
		mAudioCallback = null;
		mEventCallback = null;

		native_exit();
	}

	/**
	 * Releases native resources if the object is collected without an explicit release().
	 */
	protected void finalize() {
		native_release();
	}

	public final void find(int freq, SignalCallback callback) {
		mSignalCallback = callback;

		native_find(freq);
	}

	public int getChannelID() {
		return mChannelID;
	}

	public final void getDataGroup(int service_component_type) {
		native_getDataGroup(service_component_type);
	}

	public final native int getDuration();

	public int getFecScheme() {
		return mfecScheme;
	}

	public final int getFic(int freq) {
		Log.i(TAG, "getFic = " + getIsCalledSelect() + " getFreq = " + getFreq() + " freq = " + freq);
		// Before any select, the frequency must be 0 or lie in 51..136 inclusive: getFic(50)
		// returns -1 without a native call, while getFic(0) or getFic(136) calls native_getFic and
		// returns 0.
		if (getIsCalledSelect() == 0) {
			if (((freq < 51) || (freq > 136)) && freq != 0)
				return -1;
			else {
				native_getFic(freq);
				return 0;
			}
		}

		// After a select, only the selected frequency is accepted: after select(..., 60, ...),
		// getFic(61) returns -1 and leaves the flag at 1, while getFic(60) succeeds and clears the
		// flag so later calls use the range check again.
		if (getFreq() == freq) {
			native_getFic(freq);
			setIsCalledSelect(0);
			return 0;
		}

		return -1;
	}

	public int getFreq() {
		return mFreq;
	}

	public int getIsCalledSelect() {
		return mIsCalledSelect;
	}

	public final native String getName(int j);

	public int getNationInfo() {
		return mNationInfo;
	}

	public int getOpMode() {
		return mOpMode;
	}

	public int getServiceComponentType() {
		return mXSCTy;
	}

	public final native int getSignal(int i);

	public int getSubChannelSize() {
		return mSubChannelSize;
	}

	/**
	 * The callback is stored first because record() refuses to run until an event callback exists.
	 */
	public final void init(int op_mode, int live_flag, int nation_code, EventCallback callback) {
		mEventCallback = callback;

		setNationInfo(nation_code);
		Log.i(TAG, "init_v2( op_mode =" + op_mode + ", live_flag =" + live_flag + ", nation_info =" + nation_code + ")");
		native_init(op_mode, live_flag, nation_code);
	}

	public final void init(int op_mode, int live_flag, EventCallback callback) {
		// This overload stores nation code 0 and passes 0 to native_init, the same result as
		// calling the four-argument form with 0.
		setNationInfo(0);
		mEventCallback = callback;
		Log.i(TAG, "init_v1( op_mode =" + op_mode + ", live_flag =" + live_flag + ")");
		native_init(op_mode, live_flag, 0);
	}

	/**
	 * req 0 starts a recording on the opened descriptor and returns the native result; any other
	 * req captures the screen and returns 0. The result stays -1 if the file cannot be created or
	 * opened, for example when File.createNewFile throws because the parent directory is missing.
	 */
	public final int makeFileDescriptor(int req, int arg, String path, long recordingTime) {
		Log.i(TAG, "[Dmb.java] FileDescriptor : " + path + " , req : " + req);
		FileDescriptor fd = null;
		FileOutputStream outputstream = null;
		int ret = -1;
		
		try {
			File fs = new File(path);
			if (!fs.exists()) {
				Log.e(TAG, "[Dmb.java] DMBFile.exists is false.");
				fs.createNewFile();
			}
			
			// Checks existence again because the result of createNewFile is ignored;
			// FileOutputStream then truncates any existing file before its descriptor is handed
			// on.
			if(fs.exists()) {
				outputstream = new FileOutputStream(fs);
				if (outputstream != null) {
					fd = outputstream.getFD();
					Log.v(TAG, "[Dmb.java] filedescriptor=" + fd);
					if (req  == 0 ) {
						ret = record(arg,path, fd, recordingTime);
					} else {
						captureScreen(fd);
						ret = 0;
					}
				}
			}
		} catch (FileNotFoundException e) {
			Log.e(TAG, "[Dmb.java] FileDescriptor FileNotFoundException");
		} catch (IOException e) {
			Log.e(TAG, "[Dmb.java] FileDescriptor IOException" + e.getMessage());
		} finally {
			Log.e(TAG, "[Dmb.java] FileDescriptor finally outputstream = " + outputstream);
			Log.e(TAG, "[Dmb.java] FileDescriptor filedescriptor1 = " + fd);
			// The stream, and with it the descriptor, is closed as soon as the native record or
			// capture call returns, on success and failure alike.
			if (outputstream != null) {
				try {
					outputstream.close();
					Log.i(TAG, "[Dmb.java] FileDescriptor filedescriptor2 = " + fd);
				} catch (IOException e) {
					Log.e(TAG, "[Dmb.java] inputstream.IOException");
				}
			}			
		}

		return ret;
	}

	public final void pause() {
		native_pause();
	}

	public final void play() {
		native_play();
	}

	public final int record(int arg, String name, long recordingTime) {
		Log.i(TAG, "record");
		// Recording needs an event callback from init(); without one this returns -1 before any
		// file is touched.
		if (mEventCallback == null) {
			Log.e(TAG, "[Dmb.java] mEventCallback is null");
			return -1;
		}
		// Passing req 0 makes makeFileDescriptor open the file and then call the descriptor
		// overload below.
		return makeFileDescriptor(0, arg, name, recordingTime);
	}

	public final int record(int arg, String name, FileDescriptor fd, long recordingTime) {
		Log.i(TAG, "record with fd");

		// Rejects the call with -1 when either the descriptor or the event callback is missing;
		// otherwise returns native_record_fd's result unchanged.
		if(fd == null || mEventCallback == null){
			Log.e(TAG, "[Dmb.java] record fd or mEventCallback is null");
			return -1;
		}
		else {
			Log.v(TAG, "[Dmb.java] record fd = " + fd);
		}
		return native_record_fd(arg, name, fd, recordingTime);
	}

	public final void release() {
		native_release();
	}

	public final void resume() {
		native_resume();
	}

	public final native void save();

	public final void select(int op_mode, int freq, int channel_id, int service_component_type, int sub_channel_size, int fec_scheme, VideoCallback videoCallback, AudioCallback audioCallback) {
		// native_select receives no arguments; the values stored in these fields are the only
		// record of the selection on the Java side, and setIsCalledSelect(1) switches getFic to
		// matching against the stored frequency.
		mVideoCallback = videoCallback;
		mAudioCallback = audioCallback;

		setOpMode(op_mode);
		setFreq(freq);
		setChannelID(channel_id);
		setServiceComponentType(service_component_type);
		setSubChannelSize(sub_channel_size);
		setFecScheme(fec_scheme);
		setIsCalledSelect(1);
		Log.i(TAG, "select_v2( op_mode =" + op_mode + ", freq =" + freq + ", channelID =" + channel_id + ", xSCTy =" + service_component_type + ", subChannelSize =" + sub_channel_size + ", fecScheme = " + fec_scheme + ")");
		native_select();
	}

	/**
	 * Unlike the eight-argument form, this overload leaves service component type, sub-channel
	 * size and FEC scheme at their previous values.
	 */
	public final void select(int op_mode, int freq, int channel_id, VideoCallback videoCallback, AudioCallback audioCallback) {
		mVideoCallback = videoCallback;
		mAudioCallback = audioCallback;

		setOpMode(op_mode);
		setFreq(freq);
		setChannelID(channel_id);
		setIsCalledSelect(1);
		Log.i(TAG, "select_v1( op_mode =" + op_mode + ", freq =" + freq + ", channelID =" + channel_id + ")");

		native_select();
	}

	public final void selectAntenna(int antenna) {
		native_selectAntenna(antenna);
	}

	public final void setAudio(int volume, int sampleFreq) {
		Audio audio = new Audio(volume, sampleFreq);

		native_setAudio(audio.volume, audio.sampleFreq);
	}

	public final void setBypass(int flag) {
		native_setBypass(flag);
	}

	public void setChannelID(int channel_id) {
		mChannelID = channel_id;
	}

	public final void setColor(int unLcdSizeW, int unLcdSizeH, int unLcdModel, int nLcdOffsetX, int nLcdOffsetY, int unScaleMode, int eTransMode) {
		native_setColor(unLcdSizeW, unLcdSizeH, unLcdModel, nLcdOffsetX, nLcdOffsetY, unScaleMode, eTransMode);
	}

	public void setFecScheme(int fec_scheme) {
		mfecScheme = fec_scheme;
	}

	public void setFreq(int freq) {
		mFreq = freq;
	}

	public void setIsCalledSelect(int arg) {
		mIsCalledSelect = arg;
	}

	public void setNationInfo(int nation_code) {
		mNationInfo = nation_code;
	}

	public void setOpMode(int op_mode) {
		mOpMode = op_mode;
	}

	public final void setPlayMode(int playmode) {
		native_setPlayMode(playmode);
	}

	public void setServiceComponentType(int service_component_type) {
		mXSCTy = service_component_type;
	}

	public void setSubChannelSize(int sub_channel_size) {
		mSubChannelSize = sub_channel_size;
	}

	/**
	 * The holder must supply a Surface; the video geometry and that surface are passed to native
	 * code together.
	 */
	public final void setVideoDimension(int xpos, int ypos, int width, int height, int rotate, SurfaceHolder holder) {
		VideoDimension vDimension = new VideoDimension(xpos, ypos, width, height, rotate);
		native_setVideoDimension(vDimension.xpos, vDimension.ypos, vDimension.width, vDimension.height, vDimension.rotate, holder.getSurface());
	}

	public final void setVideoQuality(int brightness, int contrast, int saturation, int unHueLevel) {
		VideoQuality quality = new VideoQuality(brightness, contrast, saturation, unHueLevel);
		native_setVideoQuality(quality.brightness, quality.contrast, quality.saturation, quality.hue);
	}

	public final void stopRecord() {
		native_stopRecord();
	}

	static {
		System.loadLibrary("broadcast_frame");
	}
}
