/*
 * Runs a live wallpaper whose engine shows photos from the shared PanoramioSource as a tilted,
 * framed print on a tiled background, with an optional aged overlay and a caption strip. A Timer
 * thread asks the source for a new image on a period set in preferences. Meanwhile draw, on the
 * main handler, advances a fade state machine each frame and reposts itself: every 40 ms while
 * fading, every 10 s once an image is fully shown. Visibility changes start and stop the source's
 * location updates and the redraw loop, and onDestroy cancels the timer.
 */
package com.lorvenia.panoramiowallpaper;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.service.wallpaper.WallpaperService;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.SurfaceHolder;
import android.view.WindowManager;

import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;

public class PanoramioWallpaperService extends WallpaperService {

    @Override
    public Engine onCreateEngine() {
        return new PanoramioWallpaperEngine(getApplicationContext());
    }
    
    /**
     * Fade cycle: NoData waits for a first image, InitShowing swaps it in at alpha 0, Showing and
     * Hiding step alpha by 15, and Shown waits for the next image.
     */
    public enum ImageShowingStateEnum {
    	NoData,
    	InitShowing,
    	Showing,
    	Shown,
    	Hiding
    }
    
    private class PanoramioWallpaperEngine extends Engine {
        private boolean mVisible = false;
        private final Handler mHandler = new Handler();
        private boolean surfaceCreated = false;
        
        /**
         * Opacity for the frame, photo, overlay and caption drawing, moved between 0 and 255 by
         * updateState.
         */
        int imageAlpha;
        int captionAlpha;
        float imageRotation;
        float imageRotationStart;
        float imageRotationEnd;
        
        Bitmap currentImage = null;
        String currentCaption = null;
        Bitmap backgroundBitmap = null;
        BitmapDrawable backgroundBitmapDrawable = null;
        Bitmap frameBackgroundBitmap = null;
        Bitmap overlayBitmap = null;
        Bitmap captionBitmap = null;
        
        Context context;
        
        /**
         * Runs refreshImage, including its network calls, off the main thread; cancelled in
         * onDestroy.
         */
        Timer timer = new Timer();
        
        ImageShowingStateEnum currentState = ImageShowingStateEnum.NoData;
        
        boolean oldPhotoLook = true;
        int changePhotoPeriod = 1;
        
        @Override
        public void onSurfaceCreated(SurfaceHolder holder) {
            super.onSurfaceCreated(holder);
            
            holder.setType(SurfaceHolder.SURFACE_TYPE_GPU);
        }
        
        private void draw() {
        	
            final SurfaceHolder holder = getSurfaceHolder();
            Canvas c = null;
            
            // The state advances before the canvas is locked, so this frame already uses the new
            // alpha and image.
            updateState();
            
            try {
                c = holder.lockCanvas();
                if (c != null) {
                	
                	WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);		
                    Display display = wm.getDefaultDisplay();
                    DisplayMetrics outMetrics = new DisplayMetrics();
                    display.getMetrics(outMetrics);
                    
                	Paint p = new Paint();
                	p.setAntiAlias(true);
                    p.setDither(true);
                	
                	p.setAlpha(imageAlpha);
                	if(backgroundBitmap == null) {
                		backgroundBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.background);
                		backgroundBitmapDrawable = new BitmapDrawable(backgroundBitmap);
                		backgroundBitmapDrawable.setTileModeXY(Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);                		
                	}
                	backgroundBitmapDrawable.setBounds(0, 0, display.getWidth(), display.getHeight());
                	
                	if(frameBackgroundBitmap == null) {
                		frameBackgroundBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.frame);
                	}                	                	
                	if(overlayBitmap == null) {
                		overlayBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.gm2);
                	}                	
                	                	                
                	backgroundBitmapDrawable.draw(c);
                	
                	float rotateDegree = imageRotation;                	
                	if(currentImage != null) {
                		                		                		
                		// The print is fitted into the middle 14/16 of the screen height.
                		Rect targetRect = new Rect(0, display.getHeight() * 1 / 16, display.getWidth(), display.getHeight() * 15 / 16);
                		Size bestSize = getBestSize(new Size(targetRect.width(), targetRect.height()), new Size(currentImage.getWidth(), currentImage.getHeight()));
                		
                		int diagonal = (int) Math.sqrt(targetRect.width()*targetRect.width() + targetRect.height()*targetRect.height());
                		// The photo sits inside the frame, smaller by a thirtieth of the target
                		// diagonal. On a 1080x1920 display the target is 1080x1680 with a diagonal
                		// of about 1997, so the photo is 66 px smaller in each dimension, leaving
                		// a 33 px border per side.
                		Size photoSize = new Size(bestSize.width - diagonal / 30, bestSize.height - diagonal / 30);
                		                               		                		
                		//vykresluj zarameni
                		c.drawBitmap(frameBackgroundBitmap, createMatrix(new Size(frameBackgroundBitmap.getWidth(), frameBackgroundBitmap.getHeight()), rotateDegree, centerInRect(bestSize, targetRect)), p);
                		c.drawBitmap(currentImage, createMatrix(new Size(currentImage.getWidth(), currentImage.getHeight()), rotateDegree, centerInRect(photoSize, targetRect)), p);
                		Paint overlayPaint = new Paint();
                		// The aged overlay is drawn at 3/8 of the photo's opacity (95 when fully
                		// shown), and only when "old_photo_look", read at construction, is true.
                		overlayPaint.setAlpha(3 * imageAlpha / 8);
                		if(oldPhotoLook) {                			
                			c.drawBitmap(overlayBitmap, createMatrix(new Size(overlayBitmap.getWidth(), overlayBitmap.getHeight()), rotateDegree, centerInRect(photoSize, targetRect)), overlayPaint);
                		}
                	}                	
                	if(TextUtils.isEmpty(currentCaption) == false) {
                		if(captionBitmap == null) {
                			captionBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.caption);
                		}                		
                		// The caption strip spans 12/16 to 14/16 of the screen height, over the
                		// lower part of the photo area, and gets the same tilt.
                		Rect targetRect = new Rect(0, display.getHeight() * 12 / 16, display.getWidth(), display.getHeight() * 14 / 16);
                		Size bestSize = getBestSize(new Size(targetRect.width(), targetRect.height()), new Size(captionBitmap.getWidth(), captionBitmap.getHeight()));
                		c.drawBitmap(captionBitmap, createMatrix(new Size(captionBitmap.getWidth(), captionBitmap.getHeight()), rotateDegree, centerInRect(bestSize, targetRect)), p);
                		
                		Paint textPaint = new Paint();
                		textPaint .setAntiAlias(true);
                		textPaint .setDither(true);
                		textPaint.setColor(Color.BLACK);
                		textPaint .setAlpha(imageAlpha);
                		textPaint.setTextSize(32);
                		textPaint.setTypeface(Typeface.MONOSPACE);
                		Rect centeredRect = centerInRect(bestSize, targetRect);
                		c.save();
                		// Size is set before horizontal scale because adjustTextScale measures the
                		// text at the size chosen here.
                		adjustTextSize(textPaint, centeredRect.height(), currentCaption);
                	    int baseline = adjustTextScale(textPaint, currentCaption,centeredRect.width(), centeredRect.height());
                	    
                	    //draw text
                	    c.rotate(rotateDegree, centeredRect.centerX(), centeredRect.centerY());
                	    // Text starts 10% into the strip; save and restore keep the rotation out
                	    // of later drawing.
                	    c.drawText(currentCaption, centeredRect.left + centeredRect.width() * 0.1f, centeredRect.bottom - baseline, textPaint);
                		c.restore();
                	}
                }
            } finally {
            	try {
                if (c != null) holder
                                .unlockCanvasAndPost(c);
                } catch(Exception ex) {
                	ex.printStackTrace();
                }
            }
            // Any pending frame is removed first so only one redraw is queued; nothing is posted
            // while invisible, which ends the loop until visibility returns.
            mHandler.removeCallbacks(mUpdateDisplay);
            if (mVisible) {
            	if(currentState == ImageShowingStateEnum.Shown)
            		mHandler.postDelayed(mUpdateDisplay, 10000);
            	else
            		mHandler.postDelayed(mUpdateDisplay, 40);
            		
            }
        }
        
        private void updateState() {
        	
        	switch(currentState) {
        		case NoData:
        			if(PanoramioSource.getInstance(context).isHasNewImage())
        				currentState = ImageShowingStateEnum.InitShowing;
        		break;
        		case InitShowing:
        			imageAlpha = 0;
        			// nextInt(30) gives 0 to 29, so the tilt ranges from -15 to 14 degrees.
        			imageRotation = new Random().nextInt(30) - 15;
        			captionAlpha = 0;
        			currentCaption = PanoramioSource.getInstance(context).getCurrentImageCaption();
        			Bitmap bitmap = currentImage;
        			// getCurrentImage clears the source's flag, so Shown does not start another
        			// fade-out for this image. The previous bitmap is recycled only after the new
        			// one has replaced it.
        			currentImage = PanoramioSource.getInstance(context).getCurrentImage();
        			if(bitmap != null)
        				bitmap.recycle();
        			currentState = ImageShowingStateEnum.Showing;
        			
        			changePhotoPeriod = Integer.parseInt(PreferenceManager.getDefaultSharedPreferences(context).getString("change_photo_period", "2"));
        			
        		break;
        		case Showing:
        			// 255 is 17 steps of 15, so alpha lands exactly on 255 here and on 0 in
        			// Hiding, which the equality tests depend on. At 40 ms per frame a fade takes
        			// about 680 ms.
        			imageAlpha += 15;
        			captionAlpha += 15;
        			
        			if(imageAlpha == 255)
        				currentState = ImageShowingStateEnum.Shown;
        			
        		break;
            	case Shown:
            		// Shown is rechecked only every 10 s, so a new image can wait up to that long
            		// before its fade-out begins.
            		if(PanoramioSource.getInstance(context).isHasNewImage())
            			currentState = ImageShowingStateEnum.Hiding;
            	break;
            	case Hiding:
            		imageAlpha -= 15;
            		captionAlpha -= 15;
            		
            		if(imageAlpha == 0)
            			currentState = ImageShowingStateEnum.InitShowing;
            	break;
        	        		
        	}
        }

        /**
         * Returns a rect of bestSize centred in targetRect, with integer halving rounding toward
         * the top-left. Example: 1080x810 in a 1080x1680 target at top 120 gives 0,555,1080,1365.
         */
        private Rect centerInRect(Size bestSize, Rect targetRect) {
        	return new Rect(targetRect.left + (targetRect.width() - bestSize.width) / 2, 
        			targetRect.top + (targetRect.height() - bestSize.height) / 2, 
        			targetRect.left + (targetRect.width() - bestSize.width) / 2 + bestSize.width, 
        			targetRect.top + (targetRect.height() - bestSize.height) / 2 + bestSize.height);
		}

		/**
		 * Points are scaled to destRect's size first, then rotated about (width/2, height/2), then
		 * moved to destRect's top-left, because preScale applies before the existing rotation and
		 * postTranslate applies after it.
		 */
		private Matrix createMatrix(Size sourceImageSize, float rotateDegree, Rect destRect) {
			Matrix m = new Matrix();
			m.preRotate(rotateDegree, destRect.width() / 2, destRect.height() / 2);
			m.preScale((float)destRect.width() / sourceImageSize.getWidth(), (float)destRect.height() / sourceImageSize.getHeight()); 
			m.postTranslate(destRect.left, destRect.top);
			return m;
		}

		/**
		 * Preferences are read once here, and changePhotoPeriod is reread at each InitShowing. The
		 * first refresh runs 3 s after construction.
		 */
		public PanoramioWallpaperEngine(Context context) {
			this.context = context;
			
			oldPhotoLook = PreferenceManager.getDefaultSharedPreferences(context).getBoolean("old_photo_look", true);
			changePhotoPeriod = Integer.parseInt(PreferenceManager.getDefaultSharedPreferences(context).getString("change_photo_period", "2"));
			
			//timer na zmenu fotky
			timer.schedule(createTimerTask(), 3000);
        }

		/**
		 * Each task schedules its successor, so the constructor's call starts the only refresh
		 * chain for this engine.
		 */
		private TimerTask createTimerTask() {
			TimerTask task = new TimerTask() {
				
				@Override
				public void run() {
					try {
						PanoramioSource.getInstance(context).refreshImage();
					} catch (Exception e) {
						
						e.printStackTrace();
					}
					finally {
						// Rescheduled in finally so a failed refresh does not end the cycle.
						// Retries every 20 s without a location; otherwise the period is in
						// minutes ("2" becomes 120000 ms), counted from the end of this run.
						// Once onDestroy has cancelled the timer, the cycle ends here.
						try {
							if(PanoramioSource.getInstance(context).getCurrentLocation() != null) //pokud nemam polohu, zkouset zas po 20 sekundach
								timer.schedule(createTimerTask(), Integer.parseInt(PreferenceManager.getDefaultSharedPreferences(context).getString("change_photo_period", "2")) * 60 * 1000);
							else
								timer.schedule(createTimerTask(), 20 * 1000);
						} catch(IllegalStateException ex) {
						}
					}
				}
			};
			return task;
		}
		       
        @Override
        public void onVisibilityChanged(boolean visible) {
            mVisible = visible;
            if (visible) {
            	// Becoming visible registers location updates and starts the redraw loop with an
            	// immediate frame; hiding unregisters them and drops the pending frame.
            	PanoramioSource.getInstance(context).activate();
                draw();
            } else {
            	PanoramioSource.getInstance(context).deactivate();
                mHandler.removeCallbacks(mUpdateDisplay);
            }
            
        }

        @Override
        public void onSurfaceChanged(SurfaceHolder holder, int format,
                int width, int height) {
            draw();
        }

        @Override
        public void onSurfaceDestroyed(SurfaceHolder holder) {
            super.onSurfaceDestroyed(holder);
            mVisible = false;
            mHandler.removeCallbacks(mUpdateDisplay);
        }

        @Override
        public void onDestroy() {
            super.onDestroy();
            mVisible = false;
            mHandler.removeCallbacks(mUpdateDisplay);
            timer.cancel();
        }

        private final Runnable mUpdateDisplay = new Runnable() {
            @Override
            public void run() {
                draw();
            }
        };

		/**
		 * Largest size with sizeFit's aspect ratio that fits in targetMaxSize. Example: a
		 * 1080x1680 target (ratio 1.556) and an 800x600 image (ratio 0.75) give the taller-target
		 * branch, height 1680*0.75/1.556 = 810, so 1080x810.
		 */
		private Size getBestSize(Size targetMaxSize, Size sizeFit) {			
			Size result = new Size(targetMaxSize.width, targetMaxSize.height);
			
			float ratio = (float)sizeFit.height / (float)sizeFit.width;
			float target_ratio = (float)targetMaxSize.height / (float)targetMaxSize.width;
			if(target_ratio > ratio)
				result.height = (int) ((float)targetMaxSize.height * ratio / target_ratio);
			else
				result.width = (int) ((float)targetMaxSize.width * target_ratio / ratio);
			
			return result;
		}

		/**
		 * Measures at unit scale, then squeezes the text so its width is at most 80% of maxW,
		 * never stretching it. The returned baseline centres the measured height, and draw uses it
		 * as the distance up from the strip's bottom.
		 */
		int adjustTextScale(Paint textPaint , String text, int maxW, int maxH){
	        // reset any previous scaling first
	        textPaint .setTextScaleX(1);
	        Rect bounds = new Rect();
	        textPaint .getTextBounds(text, 0, text.length(), bounds);
	        int w = bounds.right - bounds.left;
	        int h = bounds.bottom - bounds.top;
	        int baseline = bounds.bottom + (maxH - h)/2;

	        float xscale = 0.8f*maxW / w;    

	        if(xscale> 1) xscale = 1f;
	        
	        textPaint .setTextScaleX(xscale);
	        return baseline;
	    }
		
		/**
		 * Measures at 100 px and rescales linearly so the bounds height is 30% of maxH. Example:
		 * maxH 100 and a measured height of 70 give 30/70, a size of about 42.9.
		 */
		void adjustTextSize(Paint textPaint , int maxH, String text) {
			textPaint.setTextSize(100f);
	        // reset any previous scaling first
	        textPaint .setTextScaleX(1);
	        Rect bounds = new Rect();
	        textPaint .getTextBounds(text, 0, text.length(), bounds);
	        int h = bounds.bottom - bounds.top;
	        float targetH = maxH * 0.3f;
	        
	        float scale = targetH / h;	        
	        float size = 100f * scale;
	        
	        textPaint.setTextSize(size);
			
		}
    }
}
