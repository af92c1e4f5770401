/*
 * Turns multi-touch input on a full-screen drawing into a 16-bit control word and streams it over
 * a Bluetooth link. Touches are stored per pointer id, and each redraw classifies them against a
 * lever area on the left half and six round buttons, paints the result, and stores the combined
 * bit mask through a synchronized accessor. A single-thread scheduler polls that value every 10 ms
 * and, while the connection reports state 3, writes a six-byte frame only when the mask has
 * changed. The activity lifecycle, a device-picker activity and a Handler fed by the connection
 * object drive connecting, status text and the options menu.
 */
package com.melsaza.android.rc_100;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Paint.FontMetrics;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Toast;

import java.util.Hashtable;
import java.util.Iterator;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

public class rc_100 extends Activity {
	private String TG = "rc_100";
	/**
	 * Sizes in pixels before scaling; onCreate multiplies LOW_HEIGHT, MESSAGE_HEIGHT and
	 * CIRCLE_AREA by scaledDensity, but not NUMBER_MARGIN, so the layout must only be computed
	 * after onCreate.
	 */
	private int LOW_HEIGHT=50;
	private int MESSAGE_HEIGHT=20;
	private int NUMBER_MARGIN=10;
	private int CIRCLE_AREA=30;
	/**
	 * Operation codes for sendDataAccess: SYNC_GET reads, and any other value writes.
	 */
	private static final int SYNC_GET = 0;
	private static final int SYNC_PUT = 1;
	private final static boolean debug = false;
	private BluetoothConnect mConnect = null;
	/**
	 * sendData is written by onDraw on the UI thread and read by SendTask on the scheduler thread,
	 * always through sendDataAccess; saveData is the last mask written to the link and is touched
	 * only by SendTask.
	 */
	private short sendData=0;
	private short saveData=0;
	private MyTouchView myView=null;
	private String btAddr="";
	private int btConnect = BLUETOOTH_OFF;
	private float fScale=0.0f;
	/**
	 * Bits of the control word: the four directions use bits 0 to 3 and the six buttons use bits 4
	 * to 9, so BUTTON_FIVE and BUTTON_SIX land in the frame's high byte.
	 */
	private static final short BUTTON_UP = 1;
	private static final short BUTTON_DOWN = 2;
	private static final short BUTTON_LEFT = 4;
	private static final short BUTTON_RIGHT = 8;
	private static final short BUTTON_ONE = 16;
	private static final short BUTTON_TWO = 32;
	private static final short BUTTON_THREE = 64;
	private static final short BUTTON_FOUR = 128;
	private static final short BUTTON_FIVE = 256;
	private static final short BUTTON_SIX = 512;
	/**
	 * Current touches keyed by pointer id, written by onTouchEvent and read by makeDetail; each
	 * entry is replaced with a new TouchPoint on every update.
	 */
	Hashtable<Integer,TouchPoint> points;
	private Rect rectBtn1;
	private Rect rectBtn2;
	private Rect rectBtn3;
	private Rect rectBtn4;
	private Rect rectBtn5;
	private Rect rectBtn6;
	/**
	 * Stays null until the first onSizeChanged; makeDetail checks it before using it or any button
	 * rectangle.
	 */
	private Rect leverRect=null;
	private ScheduledExecutorService scheduler;
	/**
	 * Non-null after the first onResume, which stops later resumes from scheduling a second send
	 * task.
	 */
	private ScheduledFuture<?> future=null; 
	private Runnable task;
	private int formWidth=0;
	private int formHeight=0;
	/**
	 * Snapshot of one pointer: range holds an inLever result and button holds an inButton result,
	 * both RANGE_* codes of MyTouchView.
	 */
	class TouchPoint {
	    public int x;
	    public int y;
	    public int pressure;
	    public int range;
	    public int button;
	}
	/** 
	 * getter, setter 間排他ロック (同期処理) 
	 *  
	 * 機能説明  sendData の読み書きを getter, setter 間で排他ロックし、同期を取る 
	 *  
	 */  
	public synchronized short sendDataAccess(int act, short data) {  
		  // Synchronized so the UI thread's write and the scheduler thread's read of sendData
		  // cannot interleave. A write returns 0 and a read ignores data, so readers pass
		  // (short)0.
		  short sResult=0;
	      if(act==SYNC_GET) {  
	         // get する。 
	     	 sResult = sendData;
	      }else{  
	    	 sendData=data;  
	      }  
	      return sResult;  
	}
	public class SendTask implements Runnable {
		SendTask() {
		}
		public void run() {
			// 3: connected
			if(mConnect==null || mConnect.getState()!=3) {
				return;
			}
			// Sending only on change means the remote sees transitions; because saveData starts at
			// 0, an all-released mask is not sent until something has been pressed first.
			short data = sendDataAccess(SYNC_GET,(short)0);
			if (saveData != data) {
				// Two fixed header bytes, then the low byte and its complement, then the high byte
				// and its complement. For UP plus button one the data is 0x0011 and the frame is
				// ff 55 11 ee 00 ff.
				byte[] send = new byte[6];
				send[0]=(byte)0xff;
				send[1]=(byte)0x55;
				send[2]=(byte)(data & 0xff);
				send[3]=(byte)(~send[2]);
				send[4]=(byte)((data & 0xff00) >> 8);
				send[5]=(byte)(~send[4]);
				mConnect.write(send);
				saveData = data;
			}
		}
	}
	public class MyTouchView extends View {
		private String sMessage="";
		/**
		 * Set to 1 for the duration of onDraw; setMessage and onTouchEvent call invalidate only
		 * while it is 0.
		 */
		private int isDraw = 0;
		/**
		 * inLever returns RANGE_OUT, RANGE_IN or RANGE_NONE (the centre dead zone); inButton
		 * returns RANGE_OUT or one of RANGE_BTN1 to RANGE_BTN6.
		 */
		private static final int RANGE_OUT = 0;
		private static final int RANGE_IN = 1;
		private static final int RANGE_NONE = 2;
		private static final int RANGE_BTN1 = 3;
		private static final int RANGE_BTN2 = 4;
		private static final int RANGE_BTN3 = 5;
		private static final int RANGE_BTN4 = 6;
		private static final int RANGE_BTN5 = 7;
		private static final int RANGE_BTN6 = 8;
		public MyTouchView(Context context) {
			super(context);
			
			setFocusable(true);
		}
		@Override
		protected void onSizeChanged(int w, int h, int oldw, int oldh) {
			// Example for w=800 and h=480 at scale 1: button 6 is (100,0,300,50) and button 5 is
			// (500,0,700,50); the lever is (0,51,399,460) and rc is (401,51,800,460). Buttons 1 to
			// 4 are squares with side CIRCLE_AREA plus 40 times the scale, here 70. Button 1 sits
			// at the top centre of rc, button 2 at its left edge and button 4 at its right margin,
			// both on the vertical centre, and button 3 at the bottom centre.
			formWidth = w;
			formHeight = h;
			int btnW=w/2/2;
			int x=btnW/2;
			int y=0;
			rectBtn6 = new Rect(x,y,x+btnW,y+LOW_HEIGHT);
			x=x+(w/2);
			rectBtn5 = new Rect(x,y,x+btnW,y+LOW_HEIGHT);
			x=0;
			y=LOW_HEIGHT + 1;
			int  rectHeight=h-MESSAGE_HEIGHT;
			int rectWidth=(w/2)-1;
			int x2=rectWidth+2;
			leverRect = new Rect(x,y,rectWidth,rectHeight);
			Rect rc = new Rect(x2,y,w,rectHeight);
			int rectTxtH=(int)(CIRCLE_AREA+(40*fScale));
			x = rc.centerX() - (rectTxtH/2);
			y = rc.top + 1;
			rectBtn1 = new Rect(x,y,x+rectTxtH,y+rectTxtH);
			y = rc.centerY() - (rectTxtH/2);
			rectBtn2 = new Rect(x2,y,x2+rectTxtH,y+rectTxtH);
			x = w - rectTxtH - NUMBER_MARGIN - 1;
			rectBtn4 = new Rect(x,y,w-NUMBER_MARGIN-1,y+rectTxtH);
			y = rc.bottom - rectTxtH - 2;
			x = rc.centerX() - (rectTxtH/2);
			rectBtn3 = new Rect(x,y,x+rectTxtH,y+rectTxtH);
		}
		/**
		 * Called from the Handler and onActivityResult; makeDetail draws the text along the bottom
		 * edge on the next redraw.
		 */
		public void setMessage(String msg) {
			sMessage=msg;
			if (isDraw==0) invalidate();
		}
		public String getMessage() {
			return sMessage;
		}
		@Override
		public boolean onTouchEvent(MotionEvent event) {
			// TouchPoint クラスのリストを更新する
			int iAct = event.getAction();
			// Masking separates the event type from the pointer index that multi-touch events pack
			// into the action.
			switch (iAct & MotionEvent.ACTION_MASK) {
			case MotionEvent.ACTION_DOWN:
			case MotionEvent.ACTION_MOVE:
			case MotionEvent.ACTION_POINTER_DOWN:
				put_points(event);
				break;
			case MotionEvent.ACTION_UP:
				// Only one pointer remains on ACTION_UP, so index 0 identifies the finger being
				// lifted.
				points.remove(event.getPointerId(0));
				break;
			case MotionEvent.ACTION_POINTER_UP:
				// All pointers are refreshed first, because this event still carries the others'
				// latest positions; only the lifted one is then dropped.
				put_points(event);
				int idx = (iAct & MotionEvent.ACTION_POINTER_ID_MASK) >> MotionEvent.ACTION_POINTER_ID_SHIFT;
				points.remove(event.getPointerId(idx));
				break;
			case MotionEvent.ACTION_CANCEL:
				// Cancel drops every touch, so the next draw reports no buttons and a neutral
				// lever.
				points.clear();
				break;
			}
			// Redrawing is what recomputes and publishes the mask, so every touch change reaches
			// sendData through onDraw.
			if (isDraw==0) {
				invalidate();
			}
			return true; // indicate event was handled
		}

		@Override
		protected void onDraw(Canvas canvas) {
			isDraw = 1;
	    	//画面描画処理
			short dat = makeDetail(canvas);
			isDraw = 0;
	    	sendDataAccess(SYNC_PUT,dat);
		}
		short makeDetail(Canvas canvas) {
			canvas.drawColor(Color.WHITE);
			// Before the first layout there is nothing to hit-test against, so the mask is 0.
			if (leverRect==null) return 0;
			Paint pt = new Paint();
			float fX,fY,fRad;
			int ix;
			int iColor;
			int right = leverRect.right;
			int top = leverRect.top;
			int left = leverRect.left;
			int bottom = leverRect.bottom;
			canvas.drawLine(0, top, formWidth, top, pt);
			canvas.drawLine(0, bottom, formWidth, bottom, pt);
			pt.setColor(Color.BLACK);
			float centerX = leverRect.centerX();
			float centerY = leverRect.centerY();
			// The outer radius is the smaller of the centre's x and the centre-to-bottom distance,
			// so the disc fits the lever area; the white disc of radius CIRCLE_AREA marks the dead
			// zone.
			fY = bottom - centerY;
			fX = centerX;
			fRad = (fX>fY) ? fY : fX;
			canvas.drawCircle(centerX,centerY, fRad, pt);
			pt.setColor(Color.WHITE);
			canvas.drawCircle(centerX,centerY, CIRCLE_AREA, pt);
			// The spokes drawn at 22.5, 67.5 and so on in 45-degree steps are the borders of the
			// eight sectors that getLever maps to directions.
			double dRad,dAdd=360/8;
			int x,y;
			double ang=22.5,iang=dAdd;
			pt.setStrokeWidth(3);
			for(ix=0;ix<8;ix++) {
				dRad = Math.toRadians(ang);
				x = (int)(centerX + (fRad * Math.cos(dRad)));
				y = (int)(centerY - (fRad * Math.sin(dRad)));
				canvas.drawLine(centerX, centerY, x,y,pt);
				ang += iang;
			}
			
			int iCircle,iRange;
			iRange = 0;
			short diffData,sData,crossData;
			sData = 0;
			crossData = 0;
			Integer id;
			TouchPoint p;
			// Button touches are OR-ed together, so several fingers give several bits. Only the
			// first in-range touch the iterator yields sets the lever direction and is drawn
			// yellow; further in-range touches are green and ignored, and dead-zone or outside
			// touches are blue and add nothing.
			Iterator<Integer> i = points.keySet().iterator();
			while (i.hasNext()) { 
				diffData = BUTTON_UP;
				id = i.next();
				pt.setAlpha(128);
				p = points.get(id);
				iCircle = 0;
				switch(p.button) {
				case RANGE_BTN1:
					iCircle = 1;
					diffData = BUTTON_ONE;
					sData |= diffData;
					break;
				case RANGE_BTN2:
					iCircle = 1;
					diffData = BUTTON_TWO;
					sData |= diffData;
					break;
				case RANGE_BTN3:
					iCircle = 1;
					diffData = BUTTON_THREE;
					sData |= diffData;
					break;
				case RANGE_BTN4:
					iCircle = 1;
					diffData = BUTTON_FOUR;
					sData |= diffData;
					break;
				case RANGE_BTN5:
					iCircle = 1;
					diffData = BUTTON_FIVE;
					sData |= diffData;
					break;
				case RANGE_BTN6:
					iCircle = 1;
					diffData = BUTTON_SIX;
					sData |= diffData;
					break;
				}
				if (iCircle==0) {
					if (p.range==RANGE_IN) {
						if (iRange==0) {
							crossData=getLever(p.x,p.y);
							iRange = 1;
							iColor = Color.YELLOW;
						} else {
							iColor = Color.GREEN;
						}
					} else {
						iColor = Color.BLUE;
					}
					fRad = CIRCLE_AREA/2;
					pt.setColor(iColor);
					canvas.drawCircle(p.x,p.y, fRad, pt);
				}
			}
			Paint ptCircle = new Paint();
			ptCircle.setTextSize(CIRCLE_AREA);
			FontMetrics ft = ptCircle.getFontMetrics();
			// ascent is negative, so subtracting half of ascent plus descent moves the baseline
			// down about half the glyph height and centres the digit vertically; txtW centres it
			// horizontally.
			int txtH = (int)(ft.ascent + ft.descent) /2;
			int txtW = (int)ptCircle.measureText("0")/2;
			// diffData steps from BUTTON_ONE upward in step with ix, so pass ix tests bit 4+ix and
			// draws the rectangle of button ix+1.
			diffData = BUTTON_ONE;
			Rect rc = new Rect(0,0,0,0);
			for(ix=0;ix<6;ix++) {
				if(( sData & diffData) == diffData) {
					iColor = Color.YELLOW;
				} else {
					iColor = Color.GRAY;
				}
				diffData = (short)(diffData << 1);
				ptCircle.setColor(iColor);
				switch(ix) {
				case 0:
					rc = rectBtn1;
					break;
				case 1:
					rc = rectBtn2;
					break;
				case 2:
					rc = rectBtn3;
					break;
				case 3:
					rc = rectBtn4;
					break;
				case 4:
					rc = rectBtn5;
					break;
				case 5:
					rc = rectBtn6;
					break;
				}
				canvas.drawOval(new RectF(rc.left,rc.top,rc.right,rc.bottom),ptCircle);
				ptCircle.setColor(Color.BLACK);
				fX = rc.centerX() - txtW; 
				fY = rc.centerY() - txtH; 
				canvas.drawText(Integer.toString(ix+1), fX, fY , ptCircle);
			}
			if (sMessage.length() > 0) {
				pt.setColor(Color.BLACK);
				pt.setTextSize(20);
				// The baseline sits at the bottom edge, inside the MESSAGE_HEIGHT strip left below
				// the lever.
				canvas.drawText(sMessage, 0, formHeight, pt);
			}
			// Button bits and lever bits occupy separate ranges, so OR combines them without loss.
			return (short) (sData | crossData);
		}
		/**
		 * Every pointer in the event is rebuilt, so one call refreshes all fingers and adds any
		 * new id. Each finger is classified against the lever and the buttons at its current
		 * position, so sliding onto a button changes its category on the next move.
		 */
		void put_points(MotionEvent ev) {
			// TouchPoint クラスのリストへ登録する
			// 	2本目以降もこのメソッドで追加可能にする
			int i,count = ev.getPointerCount();
			int id,x,y;
			TouchPoint p;
			for (i = 0; i < count; i++) {
				id = ev.getPointerId(i);
				p = new TouchPoint();
				x = (int) ev.getX(i);
				y = (int) ev.getY(i);
				p.x = x;
				p.y = y;
				p.pressure = (int) ev.getPressure(i);
				p.range = inLever(x,y);
				p.button = inButton(x,y);
				points.put(id, p);
			}
		}
		/**
		 * atan2 receives (x, y) rather than (y, x), so the angle runs clockwise from straight up:
		 * up is 0, right 90, down 180 and left -90 before wrapping. The angle is truncated to
		 * whole degrees, brought into 0 to 360 and shifted by 22.5. For example, 100 right and 100
		 * up gives 45, then 22.5, which is the first sector, UP plus RIGHT; straight left gives
		 * -90, then 270, then 247.5, which is below 270, so LEFT.
		 */
		short getLever(int x,int y) {
			float iX = x - leverRect.centerX();
			float iY = leverRect.centerY() - y;
			double dRad=Math.atan2(iX, iY);
			double dAngle = (int)(180 * dRad / Math.PI);
			if (dAngle < 0) {
				dAngle = 360 - -1*dAngle;
			}
			
			dAngle -= 22.5;
			// angles just right of straight up wrap round to the last sector
			if (dAngle < 0) {
				dAngle += 360;
			}
			// 360 divides evenly by 8, so the integer division still gives exact 45-degree
			// sectors.
			double dAdd = 360 / 8;
			short sData;

			if (dAngle < dAdd) {
				sData = BUTTON_UP | BUTTON_RIGHT;
			} else if(dAngle < 2*dAdd) {
				sData = BUTTON_RIGHT;
			} else if(dAngle < 3*dAdd) {
				sData = BUTTON_DOWN | BUTTON_RIGHT;
			} else if(dAngle < 4*dAdd) {
				sData = BUTTON_DOWN;
			} else if(dAngle < 5*dAdd) {
				sData = BUTTON_DOWN | BUTTON_LEFT;
			} else if(dAngle < 6*dAdd) {
				sData = BUTTON_LEFT;
			} else if(dAngle < 7*dAdd) {
				sData = BUTTON_UP | BUTTON_LEFT;
			} else {
				sData = BUTTON_UP;
			}
			return sData;
		}
		/**
		 * The dead-zone test comes first, so a touch within CIRCLE_AREA of the centre on both axes
		 * is RANGE_NONE even inside the lever; that zone is a square, not the drawn circle.
		 * Otherwise only points strictly inside leverRect are RANGE_IN, and its edges count as
		 * outside.
		 */
		int inLever(int x,int y) {
			int iX = x - leverRect.centerX();
			int iY = leverRect.centerY() - y;
			int iResult=RANGE_OUT;
			if (iX < 0) iX *= -1;
			if (iY < 0) iY *= -1;
			if(iX < CIRCLE_AREA && iY < CIRCLE_AREA) {
				iResult = RANGE_NONE;
			} else if(leverRect.left < x && x < leverRect.right  && leverRect.top < y && y < leverRect.bottom) {
				iResult = RANGE_IN;
			}
			return iResult;
		}
		
		/**
		 * Bounds are exclusive on all four sides, and the first matching rectangle in the order 1
		 * to 6 wins; a point in none of them is RANGE_OUT.
		 */
		int inButton(int x,int y) {
			int iResult=RANGE_OUT;
			if(rectBtn1.left < x && x < rectBtn1.right && rectBtn1.top < y && y < rectBtn1.bottom) {
				iResult = RANGE_BTN1;
			} else if(rectBtn2.left < x && x < rectBtn2.right  && rectBtn2.top < y && y < rectBtn2.bottom) {
				iResult = RANGE_BTN2;
			} else if(rectBtn3.left < x && x < rectBtn3.right  && rectBtn3.top < y && y < rectBtn3.bottom) {
				iResult = RANGE_BTN3;
			} else if(rectBtn4.left < x && x < rectBtn4.right  && rectBtn4.top < y && y < rectBtn4.bottom) {
				iResult = RANGE_BTN4;
			} else if(rectBtn5.left < x && x < rectBtn5.right  && rectBtn5.top < y && y < rectBtn5.bottom) {
				iResult = RANGE_BTN5;
			} else if(rectBtn6.left < x && x < rectBtn6.right  && rectBtn6.top < y && y < rectBtn6.bottom) {
				iResult = RANGE_BTN6;
			}
			return iResult;
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		myView = new MyTouchView(this);
		// points must exist before the view receives its first touch or draw.
		points = new Hashtable<Integer,TouchPoint>();
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(myView);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		btAdapter = BluetoothAdapter.getDefaultAdapter();
		// Without an adapter the activity finishes before the task and scheduler are created,
		// which is why onDestroy checks them for null.
		if (btAdapter==null) {
			Toast.makeText(this, "Bluetooth not supported.", Toast.LENGTH_SHORT).show();
			finish();
			return;
		}else{
			task = new SendTask();
			scheduler = Executors.newSingleThreadScheduledExecutor();
			Log.i(TG,"start");
			DisplayMetrics met = new DisplayMetrics();
			getWindowManager().getDefaultDisplay().getMetrics(met);
			// With a scaledDensity of 1.5, LOW_HEIGHT becomes 75, MESSAGE_HEIGHT 30 and
			// CIRCLE_AREA 45; onSizeChanged later uses these values and fScale.
			fScale = met.scaledDensity;
			LOW_HEIGHT = (int)(LOW_HEIGHT * fScale);
			MESSAGE_HEIGHT =  (int)(MESSAGE_HEIGHT * fScale);
			CIRCLE_AREA =  (int)(CIRCLE_AREA * fScale);
		}
		
	}
	
	@Override
	protected void onStart() {
		super.onStart();
		// If Bluetooth is off, the picker opens only after the enable request succeeds, in
		// onActivityResult. Otherwise the picker is shown, and the connection object is created
		// now so that onResume can start it.
		if (!btAdapter.isEnabled()) {
			Intent intent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
			startActivityForResult(intent, REQUEST_BLUETOOTH_ENABLE);
		}else if (mConnect == null) {
			Intent serverIntent = new Intent(this, BluetoothDeviceListActivity.class);
			startActivityForResult(serverIntent,REQUEST_CONNECT_DEVICE);
			mConnect = new BluetoothConnect(this,mHandler);
		}
	}
	@Override
	protected void onResume() {
		super.onResume();
		// start is called only in state 0, so a resume while connecting or connected leaves the
		// link alone.
		if (mConnect != null) {
			// 0: not started yet
			if (mConnect.getState() == 0) {
				mConnect.start();
			}
		}
		// Scheduled once per activity with no initial delay; it keeps running while paused and is
		// cancelled only in onDestroy.
		if (future==null) {
			future = scheduler.scheduleAtFixedRate(task, 0, 10, TimeUnit.MILLISECONDS);
		}
	}
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch(requestCode) {
		// The picker returns the address under EXTRA_DEVICE_ADDRESS and the name under
		// DEVICE_NAME; the connection object is created here when the enable route skipped its
		// creation in onStart.
		case REQUEST_CONNECT_DEVICE:
			if (resultCode==Activity.RESULT_OK) {
				btAddr = data.getStringExtra(BluetoothDeviceListActivity.EXTRA_DEVICE_ADDRESS);
				if (btAddr.length() > 0) {
					String name = data.getStringExtra(DEVICE_NAME);
					myView.setMessage("Connecting " + name);
					if (mConnect==null) {
						mConnect = new BluetoothConnect(this,mHandler);
					}
					BluetoothDevice device = btAdapter.getRemoteDevice(btAddr);
					mConnect.connect(device);
				}
			} else {
				btAddr = "";
				myView.setMessage("Connect to Bluetooth Device");
			}
			break;
		case REQUEST_BLUETOOTH_ENABLE:
			if (resultCode==Activity.RESULT_OK) {
				Intent serverIntent = new Intent(this, BluetoothDeviceListActivity.class);
				startActivityForResult(serverIntent,REQUEST_CONNECT_DEVICE);
			}
			// The address is cleared for either result; after a successful enable, the new picker
			// request sets it again.
			btAddr = "";
			break;
		}
		
	}
	
	@Override
	protected void onPause() {
		super.onPause();
	}
	
	@Override
	protected void onStop() {
		super.onStop();
		// The link is stopped whenever the activity leaves the screen, and the flag is reset so
		// the next menu shows the disconnected choices.
		if (mConnect != null) {
			mConnect.stop();
		}
		btConnect = BLUETOOTH_OFF;
	}
	@Override
	protected void onRestart() {
		super.onRestart();
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// The periodic send is cancelled and its executor shut down before the link is stopped.
		if (future!=null) {
			future.cancel(true);
		}
		if (scheduler!=null) {
			scheduler.shutdownNow();
		}
		// Stop the Bluetooth connection
		if (mConnect != null) {
			mConnect.stop();
		}
		btConnect = BLUETOOTH_OFF;
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return true;
	}
	
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		   // Rebuilt every time the menu opens so it follows btConnect: option_menu while off, and
		   // option_menu2 once the Handler has reported a device name.
		   menu.clear();
		MenuInflater inflater = getMenuInflater();
		if (btConnect==BLUETOOTH_OFF) {
			inflater.inflate(R.menu.option_menu, menu);
		} else {
			inflater.inflate(R.menu.option_menu2, menu);
		}
		return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		Intent serverIntent;
		boolean bResult = false;
		switch(item.getItemId()) {
		// Same route as onStart: enable Bluetooth first if needed, otherwise open the picker.
		case R.id.scan:
			if (!btAdapter.isEnabled()) {
				Intent intent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
				startActivityForResult(intent, REQUEST_BLUETOOTH_ENABLE);
			} else {
				serverIntent = new Intent(this, BluetoothDeviceListActivity.class);
				startActivityForResult(serverIntent,REQUEST_CONNECT_DEVICE);
			}
			bResult = true;
			break;
		case R.id.discoverable:
			ensureDiscoverable();
			bResult = true;
			break;
		case R.id.disconnect:
			if (mConnect != null) {
				mConnect.stop();
			} 
			bResult = true;
			btConnect = BLUETOOTH_OFF;
			break;
		}
		return bResult;
	}
	private void ensureDiscoverable() {
		// Requests 300 seconds of discoverability only when the adapter is not already connectable
		// and discoverable.
		if (btAdapter.getScanMode() !=
				BluetoothAdapter.SCAN_MODE_CONNECTABLE_DISCOVERABLE) {
			Intent discoverableIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_DISCOVERABLE);
			discoverableIntent.putExtra(BluetoothAdapter.EXTRA_DISCOVERABLE_DURATION, 300);
			startActivity(discoverableIntent);
		}
	}

	private static final int REQUEST_CONNECT_DEVICE = 1;
	private static final int REQUEST_BLUETOOTH_ENABLE = 2;
	private static final int REQUEST_NONE = 0;
	private static final int BLUETOOTH_ON = 1;
	private static final int BLUETOOTH_OFF = 0;
	
	
	private BluetoothAdapter btAdapter;
	public static final int MESSAGE_STATE_CHANGE = 1;
	public static final int MESSAGE_READ = 2;
	public static final int MESSAGE_WRITE = 3;
	public static final int MESSAGE_DEVICE_NAME = 4;
	public static final int MESSAGE_TOAST = 5;
	public static final int MESSAGE_CONNECT_ERR = 6;
	// Key names received from the BluetoothConnect Handler
	public static final String DEVICE_NAME = "device_name";
	public static final String TOAST = "toast";
	/**
	 * Created with the no-argument constructor during activity construction, so it is bound to the
	 * main thread's looper and can update the view and show Toasts directly.
	 */
	private final Handler mHandler = new Handler() {
		private String dspMsg;
		private String devName = "";
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case MESSAGE_STATE_CHANGE:
				// State 3 means connected and state 2 connecting, matching the checks elsewhere;
				// state 10 shows "start", and any other state shows no toast.
				switch (mConnect.getState()) {
				case 3:
					dspMsg = "connected";
					break;
				case 2:
					dspMsg = "connecting...";
					break;
				case 10:
					dspMsg = "start";
					break;
				default:
					dspMsg = "";
					break;
				}
				if (dspMsg.length() > 0) {
					Toast.makeText(getApplicationContext(), dspMsg, Toast.LENGTH_SHORT).show();
				}
				break;
			case MESSAGE_WRITE:
				break;
			case MESSAGE_READ:
				String dispMessage = "";
				byte[] readBuffer = (byte[]) msg.obj;
				// arg1 is the byte count. Each byte becomes one char (high byte 0) shown as
				// unpadded hex, so bytes 0x0a 0x41 display as "a41".
				String readMessage = new String(readBuffer, 0, 0, msg.arg1);
	            for (int i = 0; i < readMessage.length(); i += 1) {
	                char c = readMessage.charAt(i);
	                dispMessage += Integer.toHexString(c);
	              }
							
				myView.setMessage("recieved:" + dispMessage);
				break;
			case MESSAGE_DEVICE_NAME:
				// A device name means the link is up, so the menu switches to its connected
				// variant.
				devName = msg.getData().getString(DEVICE_NAME);
				myView.setMessage("connect: " + devName);
				btConnect = BLUETOOTH_ON;
				break;
			case MESSAGE_TOAST:
				Toast.makeText(getApplicationContext(), msg.getData().getString(TOAST), Toast.LENGTH_SHORT).show();
				break;
			case MESSAGE_CONNECT_ERR:
				// A failed connection resets the flag so the menu offers scanning again.
				devName = msg.getData().getString(DEVICE_NAME);
				myView.setMessage("connect failed: " + devName);
				btConnect = BLUETOOTH_OFF;
				break;
			}
		}
	};
}
