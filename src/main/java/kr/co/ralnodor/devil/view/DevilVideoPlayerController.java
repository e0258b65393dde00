/*
 * A video control overlay that shows elapsed and total time, a seekable progress bar and a
 * fullscreen button, and passes taps, pinches, seeks and fullscreen changes to one listener. The
 * player feeds position through setTime, and touches on the bar move the bar at once but seek only
 * through a delayed, debounced callback. The overlay fades out three seconds after the last
 * interaction, and each tap or bar touch restarts that timer through postpone. Fullscreen toggling
 * snapshots the header and the view chain from fullScreenView upward into viewInfos, stretches
 * them, and later restores them from that snapshot, so setFullScreenView must be called before
 * entering fullscreen.
 */
package kr.co.ralnodor.devil.view;

import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.util.Log;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import kr.co.ralnodor.devil.R;
import kr.co.ralnodor.devil.core.DevilActivity;
import kr.co.ralnodor.devil.core.DevilBaseActivity;
import kr.co.ralnodor.devil.core.DevilSdk;
import kr.co.ralnodor.devil.core.ani.DevilAlphaAnimation;
import kr.co.ralnodor.devil.core.javascript.JevilInstance;

public class DevilVideoPlayerController extends FrameLayout {

	public interface DevilVideoPlayerControllerListener{
		public void onFullScreen(boolean full);
		public void onSeek(int time);
		public void onScale(float scale,float focusX,float focusY);
		public void onClick();
	}

	/**
	 * show tracks the target visibility; showComplete becomes true only when a fade-in finishes
	 * and is reset by hide.
	 */
	boolean show=true;
	boolean showComplete=false;

	/**
	 * True while a finger is down on the progress area, so setTime ignores player updates that
	 * would pull the bar away from the finger.
	 */
	boolean dragging=false;

	int lastDuration=0;
	int lastTime=0;

	/**
	 * Runs one second after the last bar touch and seeks to playAtLaterTime, so a drag produces
	 * one seek at its final position rather than one per move.
	 */
	Runnable playAtLaterRunnable=new Runnable() {
		@Override
		public void run() {
			if(devilVideoPlayerControllerListener!=null){
				devilVideoPlayerControllerListener.onSeek(playAtLaterTime);
			}
		}
	};
	int playAtLaterTime=0;

	Runnable hideRunnable=new Runnable() {
		@Override
		public void run() {
			hide();
		}
	};

	TextView devil_current_time;
	TextView devil_duration;
	ImageView devil_video_full;
	ImageView devil_video_sound;

	View devil_progress_bg;
	View devil_progress_bar;
	View devil_progress_bar_area;

	boolean fullscreen=false;
	DevilVideoPlayerControllerListener devilVideoPlayerControllerListener;

	public DevilVideoPlayerController(Context context) {
		super(context);
		LayoutInflater.from(context).inflate(R.layout.devil_video_controller,this);

		devil_current_time=findViewById(R.id.devil_current_time);
		devil_duration=findViewById(R.id.devil_duration);
		devil_video_full=findViewById(R.id.devil_video_full);
		devil_video_sound=findViewById(R.id.devil_video_sound);

		devil_progress_bar=findViewById(R.id.devil_progress_bar);
		devil_progress_bg=findViewById(R.id.devil_progress_bg);
		devil_progress_bar_area=findViewById(R.id.devil_progress_bar_area);

		hideLater();

		// Pinch factor and focus point go straight to the listener, which does the zooming itself.
		ScaleGestureDetector mScaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
			@Override
			public boolean onScale(ScaleGestureDetector scaleGestureDetector) {
				Log.i("DevilVideoPlayerController", "onScale "+scaleGestureDetector.getScaleFactor());
				if(devilVideoPlayerControllerListener!=null){
					devilVideoPlayerControllerListener.onScale(scaleGestureDetector.getScaleFactor(),scaleGestureDetector.getFocusX(),scaleGestureDetector.getFocusY());
				}
				return true;
			}
		});

		GestureDetector gestureDetector=new GestureDetector(context,new GestureDetector.SimpleOnGestureListener() {
			@Override
			public boolean onSingleTapUp(MotionEvent e) {
				Log.i("DevilVideoPlayerController", "onSingleTapUp");
				show();
				postpone();
				if(devilVideoPlayerControllerListener!=null){
					devilVideoPlayerControllerListener.onClick();
				}
				return true;
			}
		});

		// The tap detector sees each event first, and the scale detector is consulted only when
		// the tap detector did not report it handled.
		setOnTouchListener(new OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (gestureDetector.onTouchEvent(event)) {
					return true;
				}

				if(mScaleDetector.onTouchEvent(event)){
					return true;
				}

				return false;
			}
		});
		GestureDetector progressDetector=new GestureDetector(context,new GestureDetector.SimpleOnGestureListener() {
			@Override
			public boolean onSingleTapUp(MotionEvent e) {
				Log.i("DevilVideoPlayerController", "onSingleTapUp");
				int time=getTimeFrom(e);
				setTimeInternal(time,lastDuration);
				playAtLater(time);
				return true;
			}

			@Override
			public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
				Log.i("DevilVideoPlayerController", "onScroll "+distanceX+" "+distanceY);
				int time=getTimeFrom(e2);
				setTimeInternal(time,lastDuration);
				playAtLater(time);
				return true;
			}
		});
		// Always consumes the event so the overlay's own tap and pinch handling does not also
		// react to bar touches, and every touch keeps the overlay visible.
		devil_progress_bar_area.setOnTouchListener(new OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				progressDetector.onTouchEvent(event);
				if(event.getAction()== MotionEvent.ACTION_DOWN){
					dragging=true;
				}else if(event.getAction()== MotionEvent.ACTION_UP||event.getAction()== MotionEvent.ACTION_CANCEL){
					dragging=false;
				}

				postpone();
				return true;
			}
		});
		devil_video_full.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				fullscreen();
			}
		});
	}

	/**
	 * Maps a touch x on the bar to seconds in proportion to the background width: x 150 on a
	 * 300-pixel bar with a 200 s duration gives 150*200/300 = 100.
	 */
	public int getTimeFrom(MotionEvent event){
		int x= (int) event.getX();
		int totalWidth=devil_progress_bg.getWidth();

		return x*lastDuration/totalWidth;
	}

	/**
	 * Each call cancels the pending seek and reschedules it, so only the last requested time is
	 * sent.
	 */
	public void playAtLater(int time){
		playAtLaterTime=time;
		removeCallbacks(playAtLaterRunnable);
		postDelayed(playAtLaterRunnable,1000);
	}

	public void setTime(int time,int duration){
		if(dragging){
			return;
		}
		setTimeInternal(time,duration);
	}
	/**
	 * Also stores time and duration, and getTimeFrom scales by the stored duration. The bar width
	 * scales the same way: a 300-pixel background at 50 of 200 s gives 75 pixels, and a zero
	 * duration leaves the width unchanged.
	 */
	public void setTimeInternal(int time,int duration){
		lastDuration=duration;
		lastTime=time;
		// Values are formatted as minutes:seconds, the minutes in full: 3725 shows as "62:05".
		devil_current_time.setText(String.format("%02d:%02d",time/60,time%60));
		devil_duration.setText(" / "+String.format("%02d:%02d",duration/60,duration%60));

		if(duration>0) {
			devil_progress_bar.getLayoutParams().width = devil_progress_bg.getWidth() * time / duration;
		}
	}

	public boolean isShowComplete(){
		return showComplete;
	}
	/**
	 * Fades in over one second only when hidden, so repeated calls do not restart the animation.
	 */
	public void show(){
		if(show==false){
			show=true;
			DevilAlphaAnimation devilAlphaAnimation=new DevilAlphaAnimation(this,0,1,1000);
			devilAlphaAnimation.setAnimationListener(new Animation.AnimationListener() {
				@Override
				public void onAnimationStart(Animation animation) {

				}
				@Override
				public void onAnimationEnd(Animation animation) {
					showComplete=true;
				}
				@Override
				public void onAnimationRepeat(Animation animation) {

				}
			});
			startAnimation(devilAlphaAnimation);
		}
	}
	public void hide(){
		if(show==true){
			show=false;
			showComplete=false;
			startAnimation(new DevilAlphaAnimation(this,1,0,1000));
		}
	}
	/**
	 * Does not cancel an earlier scheduled hide; postpone removes it first.
	 */
	public void hideLater(){
		postDelayed(hideRunnable,3000);
	}
	public void postpone(){
		removeCallbacks(hideRunnable);
		hideLater();
	}

	public void setDevilVideoPlayerControllerListener(DevilVideoPlayerControllerListener devilVideoPlayerControllerListener) {
		this.devilVideoPlayerControllerListener = devilVideoPlayerControllerListener;
	}

	/**
	 * Toggles fullscreen; the fullscreen field is flipped only at the end, so inside the method it
	 * still describes the state being left.
	 */
	public void fullscreen(){
		DevilActivity devilActivity= (DevilActivity) JevilInstance.getCurrentInstance().getActivity();
		if(fullscreen){
			// When leaving, the reconstruction guard turns off only if
			// DevilSdk.isAutoChangeOrientation() is true.
			if(DevilSdk.isAutoChangeOrientation()){
				devilActivity.setPreventReconstructWhenConfigurationChanged(false);
			}else{
				devilActivity.setPreventReconstructWhenConfigurationChanged(true);
			}

			Log.i("DEVIL_setRequestedOrientation", "fullscreen "+original_orientation);
			devilActivity.setRequestedOrientation(original_orientation);

			devilActivity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
			devil_video_full.setImageResource(R.drawable.devil_video_full_screen);

			// Restores each snapshot taken on entry, header included. This relies on every saved
			// view having MarginLayoutParams.
			for(ViewInfo viewInfo:viewInfos){
				viewInfo.view.setVisibility(viewInfo.visible);
				viewInfo.view.getLayoutParams().width=viewInfo.width;
				viewInfo.view.getLayoutParams().height=viewInfo.height;
				((MarginLayoutParams)viewInfo.view.getLayoutParams()).topMargin=viewInfo.top;
				((MarginLayoutParams)viewInfo.view.getLayoutParams()).leftMargin=viewInfo.left;
			}
			// Removes the back-press handler installed on entry, so the back key behaves normally
			// again.
			devilActivity.setOnBackPress(null);
			if(devilVideoPlayerControllerListener!=null){
				devilVideoPlayerControllerListener.onFullScreen(false);
			}
		}else{
			devilActivity.setPreventReconstructWhenConfigurationChanged(true);
			// Saved so leaving fullscreen can request the same orientation again.
			original_orientation=devilActivity.getResources().getConfiguration().orientation;
			int rotate=devilActivity.getWindowManager().getDefaultDisplay().getRotation();
			if(original_orientation==Configuration.ORIENTATION_PORTRAIT||original_orientation==ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT){
				devilActivity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
			}else if(original_orientation==ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE||rotate==Surface.ROTATION_90){
				devilActivity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
			}else if(original_orientation==ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE||rotate==Surface.ROTATION_270){
				devilActivity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE);
			}

			devilActivity.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,WindowManager.LayoutParams.FLAG_FULLSCREEN);
			devil_video_full.setImageResource( R.drawable.devil_video_full_screen_exit);

			// Cleared first so a new entry does not restore the views saved by an earlier one.
			viewInfos.clear();
			viewInfos.add(new ViewInfo(devilActivity.findViewById(R.id.header)));
			devilActivity.findViewById(R.id.header).setVisibility(GONE);
			// Stretch every view from the video up to the content root, remembering the old layout
			View checkView=fullScreenView;
			// Walks parents up to the view with id R.id.content, which is not modified. A null
			// fullScreenView leaves only the header saved and hidden.
			while(checkView!=null){
				if(checkView.getId()==R.id.content){
					break;
				}
				viewInfos.add(new ViewInfo(checkView));
				checkView.getLayoutParams().height=MarginLayoutParams.MATCH_PARENT;
				checkView.getLayoutParams().width=ViewGroup.LayoutParams.MATCH_PARENT;
				((MarginLayoutParams)checkView.getLayoutParams()).leftMargin=0;
				((MarginLayoutParams)checkView.getLayoutParams()).topMargin=0;
				checkView= (View) checkView.getParent();
			}
			// While fullscreen, back calls fullscreen() to leave it, and returning true keeps the
			// activity from handling the press.
			devilActivity.setOnBackPress(new DevilBaseActivity.OnBackPressCallback() {
				@Override
				public boolean onBackPress() {
					fullscreen();
					return true;
				}
			});
			if(devilVideoPlayerControllerListener!=null){
				devilVideoPlayerControllerListener.onFullScreen(true);
			}
		}
		postpone();
		fullscreen^=true;
	}

	int original_orientation;
	/**
	 * Snapshot of a view's visibility, layout width and height, and left and top margins, taken
	 * before fullscreen changes them.
	 */
	class ViewInfo{
		View view;
		int visible;
		int width;
		int height;
		int left;
		int top;
		public ViewInfo(View view) {
			this.view = view;
			this.visible=view.getVisibility();
			this.width=view.getLayoutParams().width;
			this.height=view.getLayoutParams().height;
			this.left=((MarginLayoutParams)view.getLayoutParams()).leftMargin;
			this.top=((MarginLayoutParams)view.getLayoutParams()).topMargin;
		}
	}
	List<ViewInfo> viewInfos=new ArrayList<>();

	View fullScreenView=null;
	public void setFullScreenView(View fullScreenView){
		this.fullScreenView=fullScreenView;
	}
}
