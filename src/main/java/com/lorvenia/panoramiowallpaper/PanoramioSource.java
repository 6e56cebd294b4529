/*
 * Keeps one shared source of nearby photos. Location callbacks track where the device is, and
 * refreshImage queries a photo service for a box around that point, picks one result at random,
 * and then loads it from the cache directory or downloads and caches it. The picture and caption
 * stay here until the wallpaper engine collects them; hasNewImage is the handshake, set after a
 * refresh and cleared by getCurrentImage. refreshImage does nothing until activate or a location
 * update has supplied a location. refreshImage and onLocationChanged are synchronized because they
 * share currentLocation and imagesInfo.
 */
package com.lorvenia.panoramiowallpaper;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.List;
import java.util.Locale;
import java.util.Random;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONArray;
import org.json.JSONObject;

public class PanoramioSource implements LocationListener {

	
	private String provider;
	private Context context;
	private LocationManager locationManager;
	
	static final String TAG="PanoramioSource";
	
	private boolean hasNewImage = false;

	private static PanoramioSource instance;
	
	private Location currentLocation;
	private Bitmap currentImage;
	private String currentImageCaption;
	
	private String lastImageInfoURL;
	
	/**
	 * Last parsed service response; null forces a new query. Later images come from the same
	 * result set until the device moves more than 1000 m or activate reseeds the location.
	 */
	private JSONObject imagesInfo;
	
	public boolean isHasNewImage() {
		return hasNewImage;
	}

	public void setHasNewImage(boolean hasNewImage) {
		this.hasNewImage = hasNewImage;
	}

	/**
	 * Reading the image consumes it: the flag is cleared so the engine does not start another
	 * transition for the same picture.
	 */
	public Bitmap getCurrentImage() {
		hasNewImage = false;
		return currentImage;
	}
		
	public Location getCurrentLocation() {
		return currentLocation;
	}

	public void setCurrentLocation(Location currentLocation) {
		this.currentLocation = currentLocation;
	}

	public String getCurrentImageCaption() {
		return currentImageCaption;
	}

	public void setCurrentImageCaption(String currentImageCaption) {
		this.currentImageCaption = currentImageCaption;
	}

	private PanoramioSource(Context context) {
		this.context = context;
		this.locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		
	}
	
	/**
	 * The first context passed in is kept for the life of the process; later calls ignore their
	 * argument.
	 */
	public static PanoramioSource getInstance(Context context) {
		if(instance == null) {
			instance = new PanoramioSource(context);
		}
		return instance;
	}
		
	public void activate() {
		Log.v(TAG, "activated");
		setBestProvider();
		if(provider != null) {
			//nastav jako currentlocation last known
			List<String> providers = locationManager.getAllProviders();
			for(String p: providers) {
				if(currentLocation == null) {
					currentLocation = locationManager.getLastKnownLocation(p);	
					imagesInfo = null;
				}
			}
			
			//lstiner na zmenu polohy
			locationManager.requestLocationUpdates(provider, Integer.parseInt(PreferenceManager.getDefaultSharedPreferences(context).getString("refresh_location_period", "15")) * 60 * 1000, 0, this);
		}
	}
	
	/**
	 * Picks the best enabled provider. When none is enabled, the best one is taken, to be used once
	 * it is switched on.
	 */
	private void setBestProvider() {
		Criteria criteria = new Criteria();
		provider = locationManager.getBestProvider(criteria, true);
		if(provider == null)
			provider = locationManager.getBestProvider(criteria, false);
	}

	public void deactivate() {
		Log.v(TAG, "deactivated");
		//odregistruj lstiner
		locationManager.removeUpdates(this);		
	}

	@Override
	public void onProviderDisabled(String provider) {
		
	}

	@Override
	public void onProviderEnabled(String provider) {
		
	}

	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {
		
	}

	@Override
	public synchronized void onLocationChanged(Location location) {
		Log.v(TAG, "location changed");
		//ulozit pozici
		if(currentLocation != null) {
			// A move of more than 1000 m drops the cached result set; smaller moves keep the old
			// set but still update the stored location.
			if(currentLocation.distanceTo(location) > 1000) {
				Log.v(TAG, "location changed over 1000meters, reseting images info");
				imagesInfo = null;
			}
		}
		currentLocation = location;
	}
	
	public synchronized void refreshImage() throws Exception {
		Log.v(TAG, "refresh image");
		if(currentLocation != null) {								
				
				// Widens the search box until the response has at least 20 photos or zoom reaches
				// 100. The half-width in degrees is zoom squared times 0.00005: zoom 1 gives
				// 0.00005, zoom 10 gives 0.005 and zoom 100 gives 0.5. When imagesInfo already
				// holds 20 or more photos, the loop is skipped and no request is made.
				int zoom = 0;
				while((zoom < 100) && 
						(imagesInfo == null ||
						(imagesInfo != null && imagesInfo.getJSONArray("photos").length() < 20))) {
					zoom++;
					refreshImageInfo(zoom);
				}
				
				if(imagesInfo != null) {
					//vyber nahodnou
					JSONArray photos = imagesInfo.getJSONArray("photos");
					int photoNum = new Random().nextInt(photos.length());							
					JSONObject photoInfo = photos.getJSONObject(photoNum);
					String photoId = photoInfo.getString("photo_id");
					
					// A cache hit sets both image and caption itself; only a miss downloads the
					// photo and then writes the cache.
					if(!tryLoadImageFromCache(photoId)) {
						String photoImageURLString = photoInfo.getString("photo_file_url");		
					
						//stahnu ji
						URL photoImageURL = new URL(photoImageURLString);
						InputStream photoImageStream = (InputStream)photoImageURL.getContent();
						Bitmap bitmap = BitmapFactory.decodeStream(photoImageStream);
						photoImageStream.close();
						//nastav novy obrazek obrazek							
						currentImage = bitmap;
						currentImageCaption = photoInfo.getString("photo_title");
					
						storeCurrentImageToCache(photoId);
					}
							
					
					hasNewImage = true;
				}
		}
	}

	/**
	 * Finds the first cache file named photoId followed by "-" and rebuilds the caption from the
	 * rest of the name, reversing the encoding in storeCurrentImageToCache. Any exception, such as
	 * listFiles returning null, is printed and reported as a miss, so the caller downloads
	 * instead.
	 */
	private boolean tryLoadImageFromCache(String photoId) {
		try {
			// The directory choice must match storeCurrentImageToCache (external cache when
			// available, else internal), or stored files are never found.
			File cacheDir = context.getExternalCacheDir();
			if(cacheDir == null)
				cacheDir = context.getCacheDir();
			
			File[] files = cacheDir.listFiles();
			for(File f : files) {
				if(f.getName().startsWith(photoId + "-")) {
					currentImage = BitmapFactory.decodeFile(f.getAbsolutePath());
					currentImageCaption = URLDecoder.decode(f.getName().replace(photoId + "-", "").replace(".jpg", ""));
					return true;
				}
			}			
		} catch(Exception ex) {
			ex.printStackTrace();
		}
		return false;
	}

	private void storeCurrentImageToCache(String photoId) {
			
			try {
				File cacheDir = context.getExternalCacheDir();
				if(cacheDir == null)
					cacheDir = context.getCacheDir();
				
				
				// The caption is URL-encoded to fit in a file name; id 42 with caption "Old Town"
				// gives "42-Old+Town.jpg".
				String urlEncodedImageCaption = URLEncoder.encode(currentImageCaption);
				
				final String cacheFileName = photoId + "-"+urlEncodedImageCaption+".jpg";
				File cacheFile = new File(cacheDir, cacheFileName);
				// Skips writing when the resolved file would not sit directly inside the cache
				// directory, for example when the photo id contains path separators.
				File canonicalParent = cacheFile.getCanonicalFile().getParentFile();
				if(canonicalParent == null || !canonicalParent.equals(cacheDir.getCanonicalFile())) {
					Log.v(TAG, "photo id does not map to a file in the cache directory, not caching");
					return;
				}
				FileOutputStream outputStream = new FileOutputStream(cacheFile);
				try {
					currentImage.compress(Bitmap.CompressFormat.JPEG, 90, outputStream);
				} finally {
					outputStream.close();
				}
				
			} catch(Exception ex) {
				ex.printStackTrace();
			}
	}

	/**
	 * Asks for photos 0 to 20 in a square centred on the current location, with a half-width of
	 * zoom*zoom*0.00005 degrees and coordinates printed to six decimals; the base address comes
	 * from the "photo_service_url" preference.
	 */
	private String createUrlForCurrentLocation(int zoom) {
		return String.format(new Locale("en-US"), "%s/map/get_panoramas.php?set=public&from=0&to=20&minx=%.6f&miny=%.6f&maxx=%.6f&maxy=%.6f&size=medium&mapfilter=true", 
				PreferenceManager.getDefaultSharedPreferences(context).getString("photo_service_url", "http://www.panoramio.com"),
				currentLocation.getLongitude() - zoom*0.00005*zoom,
				currentLocation.getLatitude() - zoom*0.00005*zoom,
				currentLocation.getLongitude() + zoom*0.00005*zoom,
				currentLocation.getLatitude() + zoom*0.00005*zoom);
	}
	
	/**
	 * Makes one blocking GET with a new client, buffers the whole body, shuts the client down and
	 * replaces imagesInfo with the parsed JSON. Network or parse errors propagate and leave the
	 * previous imagesInfo in place.
	 */
	private void refreshImageInfo(int zoom) throws Exception {
		
		Log.v(TAG, "refresh image info");
		// Creating HTTP client
		HttpClient httpClient = new DefaultHttpClient();
		lastImageInfoURL = createUrlForCurrentLocation(zoom);
		
		// Creating HTTP Get
		HttpGet httpGet = new HttpGet(lastImageInfoURL);
		
		// Making HTTP Request
		HttpResponse response = httpClient.execute(httpGet);
		
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		
		response.getEntity().writeTo(baos);
		
		httpClient.getConnectionManager().shutdown();
		
		baos.close();
		
		imagesInfo = new JSONObject(baos.toString());
		
	}
	
}
