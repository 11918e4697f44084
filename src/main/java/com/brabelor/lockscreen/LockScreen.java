/*
 * Shows a full-screen slide-to-unlock page over the keyguard, with two point labels and an
 * optional banner that is downloaded in the background. A press that lands in a bottom-center
 * handle arms dragging, and moving the finger then drags the middle image. Reaching the left-edge
 * zone opens a dialog, and reaching the right-edge zone closes the page. The "isLoaded" flag in
 * the "LoadImg" preferences is shared with the service: it becomes true once a banner has loaded,
 * and false whenever the page finishes or is destroyed, which also disables the keyguard.
 */
package com.brabelor.lockscreen;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.KeyguardManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.brabelor.http.util.RedLog;

import java.io.InputStream;

public class LockScreen extends Activity implements GestureDetector.OnGestureListener {

	private GestureDetector gestureScanner;
	/**
	 * Read once from preferences in onCreate; later SaveData calls change only the stored value,
	 * not this field, so the lifecycle checks always see the value from launch time.
	 */
	private boolean isLoaded = false;
	
	/**
	 * Downloads one image URL off the main thread and sets it as the background of the given
	 * layout.
	 */
	private class DisplayImageFromURL extends AsyncTask<String, Void, Bitmap> {
		RelativeLayout bgLayout;
		@Override
		protected void onPreExecute(){
			super.onPreExecute();
		}

		public DisplayImageFromURL(RelativeLayout bgLayout){
			this.bgLayout = bgLayout;
		}

		@Override
		protected Bitmap doInBackground(String... urls) {
			String urldisplay = urls[0];
			Bitmap mBitmap = null;
			try (InputStream in = new java.net.URL(urldisplay).openStream()) {
				mBitmap = BitmapFactory.decodeStream(in);
			} catch (Exception e) {
				RedLog.e("DisplayImageFromURL Error: " + e.getMessage());
				e.printStackTrace();
			}
			return mBitmap;
		}

		@Override
		protected void onPostExecute(Bitmap result) {
			// Runs on the main thread, so views can be changed here; the flag is stored as true
			// even when result is null.
			BitmapDrawable background = new BitmapDrawable(result);
			bgLayout.setBackgroundDrawable(background);
			SaveData(true);
		}
	}

	private float xdensity;
	private int widthPixels;
	/**
	 * A fixed row tested against the edge zones during a move, so only the finger's X decides the
	 * hit; at 720x1280 it is 1280 - 63 = 1217, inside the zones' vertical span of 1154..1280.
	 */
	private int yPixcels;
	/**
	 * Cleared once the left-zone dialog opens; after that, touches go only to the gesture
	 * detector.
	 */
	private boolean touchCheck = true;
	/**
	 * Set by onDown when the press starts in the center handle; dragging responds only while it is
	 * true.
	 */
	private boolean checkedDownArea =false;
	
	/**
	 * Both edge zones are rebuilt on every onDown while touchCheck holds; the move branch cannot
	 * reach them earlier, because checkedDownArea is only set after they are built.
	 */
	Rect leftRect ;
	Rect rightRect;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Shows this activity above the keyguard and keeps the display on while it is up.
		this.getWindow().addFlags(
				WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
				| WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
				);
		setContentView(R.layout.lock_screen);
		
		// Parsing the passed results.
		String imgUrl = getIntent()
				.getStringExtra("com.brabelor.img_url");
		// Each extra is dereferenced without a null check; the service puts all three on both of
		// its launch paths, sometimes as empty strings.
		String goPoint = getIntent()
				.getStringExtra("com.brabelor.go_point");
		String openPoint = getIntent()
				.getStringExtra("com.brabelor.open_point");
		
		mView1 = (ImageView) findViewById(R.id.imageView1);
		mView2 = (ImageView) findViewById(R.id.imageView2);
		mView3 = (ImageView) findViewById(R.id.imageView3);
		
		mView1.setAlpha(128);
		mView3.setAlpha(128);

		TextView mText1 = (TextView) findViewById(R.id.textView1);
		// A point value of "0" or "" shows as free; anything else gets a plus prefix, so "10"
		// shows as "+10".
		if(goPoint.equals("0")||goPoint.equals(""))
			mText1.setText(" free");
		else
			mText1.setText("+" + goPoint);
		TextView mText3 = (TextView) findViewById(R.id.textView3);
		if(openPoint.equals("0")||openPoint.equals(""))
			mText3.setText(" free");
		else
			mText3.setText("+" + openPoint);
		
		RedLog.e("DisplayMetrics: " + this.getResources().getDisplayMetrics().toString());
		
		xdensity =this.getResources().getDisplayMetrics().xdpi/DisplayMetrics.DENSITY_DEFAULT;
		widthPixels = this.getResources().getDisplayMetrics().widthPixels;
		// Scales a 63-pixel offset laid out for a 720-wide screen; a width of 1080 gives
		// 63*1080/720 = 94.
		yPixcels = this.getResources().getDisplayMetrics().heightPixels - (63*widthPixels/720);
		_deltaX =  (this.getResources().getDisplayMetrics().widthPixels);
		// Half the screen width, used to keep the middle image under the finger; at a width of 720
		// it is 360.
		_deltaX = _deltaX * 0.5f;
		
		String DPI="";
		// Picks a banner size folder from width buckets: 1080 gives "800", 768 gives "720" and 600
		// gives "480".
		if(widthPixels>=800) DPI="800";
		else if(widthPixels>=720) DPI="720";
		else DPI="480";
		
		RedLog.d("widthPixels DPI: " + DPI);
		
		// An empty image name, sent when offline or when the ad data was malformed, skips the
		// download and leaves the background unchanged.
		if(!imgUrl.equals(""))
		{
			String imgPath  = "http://img.example/test/" +DPI+"/"+ imgUrl; // banner image
			RedLog.d("LockScreen imgPath" + imgPath);
			new DisplayImageFromURL( (RelativeLayout)findViewById(R.id.banner_img) )
				.execute(imgPath); // Loading Background
				
		}
		// Usually false here, as the online path of the service stores it, or true when the page
		// was launched offline.
		isLoaded = ReadData();
		gestureScanner = new GestureDetector(this);
	}

	@Override
	public void onStart(){
		super.onStart();
		RedLog.d("onStart isLoaded: " + isLoaded);
		// When no banner was loaded at launch, this calls this class's onPause override, which
		// adds only a log line to the superclass call.
		if(isLoaded == false)
			onPause();
	}
	
	@Override
	public void onRestart(){
		super.onRestart();
		RedLog.d("onRestart isLoaded: " + isLoaded);
		if(isLoaded == false)
			onPause();
	}
	
	@Override
	public void onStop(){
		super.onStop();
		RedLog.d("onStop isLoaded: " + isLoaded);
	}
	
	@Override 
	public void onPause() { 
		super.onPause();
		RedLog.d("onPause isLoaded: " + isLoaded);
	}
	
	@Override 
	public void onResume(){ 
		super.onResume();
		RedLog.d("onResume isLoaded: " + isLoaded);
		if(isLoaded == false)
			onPause();
	}
	
	@Override
	public void onDestroy(){
		// Leaving the page by any route clears the stored flag, which also disables the keyguard.
		SaveData(false);
		super.onDestroy();
	}
	
	@Override
	public void onBackPressed() {
		// Prevent Backpressed.
		return;
	}
	
	ImageView mView1;
	ImageView mView2;
	ImageView mView3;
	
	float _deltaX;
	
	@Override
	public boolean onTouchEvent(MotionEvent e)
	{
		RedLog.d("onTouchEvent X:" + e.getX() + " Y:" + e.getY());
				
		// While touchCheck holds, a move after an armed press drags, and any other action resets
		// the slider; this runs before the detector sees the event, so on ACTION_DOWN the arm flag
		// is cleared first and onDown can then set it again.
		if(touchCheck)
		{
			if(checkedDownArea && e.getAction() == MotionEvent.ACTION_MOVE)
			{
				int originX = (int)e.getX();
				// Offsets the middle image from the center toward the finger: at a width of 720, a
				// finger at x=500 gives 360 - 500 = -140, which shifts the content 140 pixels
				// right.
				int setX = (int)(originX * -1 + _deltaX);
				
				RedLog.d("onTouchEvent MotionEvent.ACTION_MOVE X:" + e.getX() );
				mView2.scrollTo(setX, 0);
				
				// Set action, Touch Screen.
				if(leftRect.contains(originX, yPixcels)){
					touchCheck = false;
					mView2.setVisibility(View.INVISIBLE);
					mView1.setAlpha(255);
					
					AlertDialog.Builder ab = new AlertDialog.Builder(LockScreen.this);
					ab.setMessage("앱 설치화면으로 연결됩니다. 1시간 이내로 설치 및 실행을 하시면 적립금이 지급됩니다.(단, 이미 설치한 앱이거나 광고 물량이 조기 소진된 경우 적립이 불가능할 수 있습니다. 3G/4G 환경에서는 데이터통화료가 발생할 수 있습니다.")
					.setTitle("[실행형]다음 마이피플")
					.setCancelable(false)
					.setPositiveButton("확인", new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								Uri uri = Uri.parse("http://click.example/queen/touch?te1=campaign&te2=PEBNN&te3=adpopcorn&te4=market&returl=market%3A%2F%2Fdetails%3Fid%3Dcom.example.app%26referrer%3Dte1%253Dcampaign%2526te2%253DPEBNN%2526te3%253Dadpopcorn%2526ruid%253Druid");

								Intent intent = new Intent(Intent.ACTION_VIEW, uri);
								startActivity(intent);
								dialog.dismiss();
								SaveData(false);
								finish();
							}
						})
					.setNeutralButton("취소", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							dialog.dismiss();
							SaveData(false);
							finish();
						}
					})
					.setNegativeButton("그만보기", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							dialog.dismiss();
							SaveData(false);
							finish();
						}
					})
					.show()
					;
					
				}else if(rightRect.contains(originX, yPixcels)){
					mView2.setVisibility(View.INVISIBLE);
					mView3.setAlpha(255);
					SaveData(false);
					finish();
				}
			}else{
				checkedDownArea = false;
				mView2.setAlpha(255);
				mView2.scrollTo(0, 0);
			}
			
			return gestureScanner.onTouchEvent(e);
			
		}else{
			return gestureScanner.onTouchEvent(e);
		}
		
	}

	@Override
	public boolean onDown(MotionEvent e) {
		if(touchCheck){
			// On a 720x1280 screen this gives a handle of 297..423 by 1154..1280, a left zone of
			// 0..126 and a right zone of 594..720, all within the bottom band of 126*width/720
			// pixels.
			int setleft= this.getResources().getDisplayMetrics().widthPixels/2 - (63*widthPixels/720);
			int setright = (this.getResources().getDisplayMetrics().widthPixels/2 + (63*widthPixels/720) );
			int settop=(this.getResources().getDisplayMetrics().heightPixels) - (126*widthPixels/720) ;
			int setbottom=(this.getResources().getDisplayMetrics().heightPixels);

			Rect centerRect = new Rect(setleft,   settop,setright,  setbottom);
			
			// This is always 0, so both edge zones touch the screen edges.
			int xpixels = (int) (0  * xdensity * 10);
			setleft = xpixels;
			setright = xpixels + (126*widthPixels/720);
			leftRect = new Rect(setleft, settop, setright, setbottom);
			
			setleft = (this.getResources().getDisplayMetrics().widthPixels - (126*widthPixels/720) - xpixels);
			setright = (this.getResources().getDisplayMetrics().widthPixels - xpixels);
			rightRect = new Rect(setleft, settop, setright, setbottom);
			
			
			RedLog.e("centerRect left:" + centerRect.left
					+ " centerRect right:" + centerRect.right
					);
			RedLog.e("centerRect top:" + centerRect.top
					+ " centerRect bottom:" + centerRect.bottom
					);
			
			int originX = (int) e.getX();
			int originY = (int) e.getY();
			RedLog.e("onDown x:" + originX + " onDown y:" + originY);
			// Only a press inside the handle arms dragging and dims the middle image; returning
			// true keeps the detector tracking the gesture.
			if(centerRect.contains(originX, originY))
			{
				mView2.setAlpha(128);
				RedLog.e("centerRect contains>>>>>>>>>>>>>>>>>>>>>>>>>");
				checkedDownArea = true;
			}
		}
		return true;
	}

	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
			float velocityY) {
		RedLog.d("onFling 1X:" + e1.getX() + " 1Y:" + e1.getY()
				+ " 2X:" + e2.getX() + " 2Y:" + e2.getY()
				+ " velocityX:" + velocityX
				+ " velocityY:" + velocityY
				);
		
		// A fling ends the drag and returns the middle image to its resting place without
		// unlocking.
		if(touchCheck){
			checkedDownArea = false;
			mView2.setAlpha(255);
			mView2.scrollTo(0, 0);
		}
		return true;
	}

	@Override
	public void onLongPress(MotionEvent e) {
		RedLog.d("onLongPress X:" + e.getX() + " Y:" + e.getY() );
		if(!touchCheck){
			return;
		}
	}

	@Override
	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,
			float distanceY) {
		RedLog.d("onScroll 1X:" + e1.getX() + " 1Y:" + e1.getY()
				+ " 2X:" + e2.getX() + " 2Y:" + e2.getY()
				+ " distanceX:" + distanceX
				+ " distanceY:" + distanceY				
				);
		return true;
	}

	@Override
	public void onShowPress(MotionEvent e) {
	
	}

	@Override
	public boolean onSingleTapUp(MotionEvent e) {
		RedLog.d("onSingleTapUp X:" + e.getX() + " Y:" + e.getY() );
		// A tap that did not reach a zone also returns the slider to rest.
		checkedDownArea = false;
		mView2.setAlpha(255);
		mView2.scrollTo(0, 0);
		return true;
	}
	
	/**
	 * Writes the shared flag with commit, which is synchronous, so the service's next read sees
	 * it; a false value also disables the keyguard through a KeyguardLock.
	 */
	private void SaveData(boolean isLoaded){
		SharedPreferences prefs = getSharedPreferences("LoadImg", MODE_PRIVATE);
		SharedPreferences.Editor editor = prefs.edit();
			
		editor.putBoolean("isLoaded", isLoaded);
		editor.commit();
		
		if(isLoaded == false){
			KeyguardManager km = (KeyguardManager) getSystemService(KEYGUARD_SERVICE);
			KeyguardManager.KeyguardLock keyLock = km.newKeyguardLock("keyguard");
			keyLock.disableKeyguard();
		}
	}
	/**
	 * Returns false when the flag has never been written.
	 */
	private boolean ReadData(){
		SharedPreferences prefs = getSharedPreferences("LoadImg", MODE_PRIVATE);
		return prefs.getBoolean("isLoaded", false);
	}
}
