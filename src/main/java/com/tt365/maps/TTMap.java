/*
 * Activity for picking a place on a Baidu map and then either saving a snapshot of it or going
 * back. The first location update, panning the map and taps in POIListView all lead to the same
 * chain: moveMarker updates center and locationChanged, then searchPoisAt clears the list and
 * reverse-geocodes center. PoiSearchListener then walks every page of every keyword in categories
 * and ends the round by sorting and showing the list. searchRadius, categoryIndex and pageCount
 * are shared by that chain and are reset by searchPoisAt and searchMore. exit and onDestroy both
 * end in releaseResources, which does its work only once.
 */
package com.tt365.maps;

import android.app.Activity;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;
import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.BitmapDescriptor;
import com.baidu.mapapi.map.BitmapDescriptorFactory;
import com.baidu.mapapi.map.MapStatus;
import com.baidu.mapapi.map.MapStatusUpdate;
import com.baidu.mapapi.map.MapStatusUpdateFactory;
import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.map.MarkerOptions;
import com.baidu.mapapi.map.MyLocationData;
import com.baidu.mapapi.map.UiSettings;
import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.search.core.PoiInfo;
import com.baidu.mapapi.search.geocode.GeoCodeResult;
import com.baidu.mapapi.search.geocode.GeoCoder;
import com.baidu.mapapi.search.geocode.OnGetGeoCoderResultListener;
import com.baidu.mapapi.search.geocode.ReverseGeoCodeOption;
import com.baidu.mapapi.search.geocode.ReverseGeoCodeResult;
import com.baidu.mapapi.search.poi.OnGetPoiSearchResultListener;
import com.baidu.mapapi.search.poi.PoiDetailResult;
import com.baidu.mapapi.search.poi.PoiNearbySearchOption;
import com.baidu.mapapi.search.poi.PoiResult;
import com.baidu.mapapi.search.poi.PoiSearch;
import com.tt365.ChatLayout;
import com.tt365.R;
import com.tt365.TT365;
import com.tt365.util.FileUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class TTMap extends Activity
   {
   /**
    * Set in onCreate; the SDK receiver and the toasts use it as their Context.
    */
   public static TTMap instance = null;
   
   /**
    * Keywords searched in turn, one nearby search per keyword, with categoryIndex pointing into
    * this array.
    */
   public static String[] categories = new String [] {"建筑物", "小区", "餐饮", "娱乐", "旅店"};
   
   public MapView mapView = null;
   public BaiduMap baiduMap = null;
   public UiSettings uiSettings = null;
   public ProgressBar progressBar = null;
   
   public MapButView mapButView = null;
   public POIListView poiListView = null;
   
   /**
    * Current map zoom. Zoom gestures are off, so only zoomIn and zoomOut change it after onCreate.
    */
   public float zoomLevel = 17;
   
   /**
    * searchRadius starts at 1000 for each new search and only grows through searchMore.
    * categoryIndex and pageCount track which keyword is being searched and how many of its pages
    * have arrived. extraRadiusSteps counts automatic widenings after a round finds nothing; no
    * more than four happen before the more button resets it.
    */
   public int searchRadius = 1000, 
       categoryIndex = 0,
       pageCount = 0, // one category could have multiple pages
       extraRadiusSteps = 0;
   
   public double searchLat, searchLng;
   
   /**
    * Set by moveMarker when center really moves. onMapStatusChangeFinish uses it up to start a new
    * search, and skipToPoi clears it so its own camera move starts none.
    */
   public boolean locationChanged = false;
   
   public LocationClient locationClient = null;
   public LocationListener locationListener = null;
   
   private TTMap$BaiduSDKReceiver sdkReceiver;
   
   /**
    * Marker bitmap; releaseResources recycles it and sets it to null.
    */
   public BitmapDescriptor markerIcon = BitmapDescriptorFactory
         .fromResource(R.drawable.icon_mark);
   
   /**
    * The point that every search is centred on, kept in step with the marker.
    */
   public LatLng center = null;
   
   /**
    * Only the first location update moves the camera and starts a search; later updates only move
    * the location dot.
    */
   public boolean firstFix = true;
   
   public GeoCoder geoCoder = null;
   public PoiSearch poiSearch = null;
   
   /**
    * Set by the reverse-geocode handling; PoiSearchListener skips results whose location is
    * similar to it.
    */
   public PoiInfo selectedPoi = null;
   
   public boolean destroyed = false;
  
   /**
    * Both exit and onDestroy call this, so the destroyed flag makes the body run once. It recycles
    * both custom views and the marker icon and drops the references.
    */
   private void releaseResources ()
      {
      if (destroyed) return;
      
      destroyed = true;
      
      if (mapButView != null) mapButView.recycle ();
      
      mapButView = null;
      
      if (poiListView != null) poiListView.recycle ();
      
      poiListView = null;
      
      if (markerIcon != null) markerIcon.recycle ();
      
      markerIcon = null;      
      }
      
   /**
    * Starts the keyword walk again from the first keyword with a wider radius: 1000 more on each
    * call, plus 1000 per extra step. Radius 2000 with extraRadiusSteps 2 becomes 5000. Items
    * already listed stay, and addItem filters duplicates.
    */
   public final void searchMore ()
      {
      poiListView.loading = true;
                         
      searchRadius += 1000;
      
      if (extraRadiusSteps > 0)
         searchRadius += extraRadiusSteps * 1000;

      categoryIndex = 0;

      pageCount = 0;

      System.out.println ("=========more=======lastR=" + searchRadius + ", cLL=" + center);
                    
      poiSearch.searchNearby
         (
         new PoiNearbySearchOption().keyword
            (categories[categoryIndex])
            .location(center)
            .radius(searchRadius)
         );
      }
   
   /**
    * Moves center and redraws the marker only when adjustZoom is set or the point differs from
    * center by more than 1e-6 degrees on either axis; smaller moves change nothing. baiduMap.clear
    * removes every overlay before the single draggable marker is added again.
    */
   public final void moveMarker (LatLng ll, boolean adjustZoom) 
      {
      if (adjustZoom ||
          ll.latitude > (center.latitude + 1.0E-6)  ||
          ll.latitude < (center.latitude - 1.0E-6)  ||
          ll.longitude > (center.longitude + 1.0E-6) ||
          ll.longitude < (center.longitude - 1.0E-6) )
         {
         locationChanged = true;
            
         center = ll;
         
         try
            {
            baiduMap.clear ();
            
            MarkerOptions markerOption = new MarkerOptions()
               .position(center)
               .icon(markerIcon)
               .zIndex(9)
               .draggable(true);

            baiduMap.addOverlay (markerOption);
            }
         catch (Throwable tr)
            {
            }
         }
      }
   
   /**
    * Centres the map on a tapped list item without the camera move starting another search, then
    * starts a fresh search with that item kept as the first, selected row.
    */
   public final void skipToPoi (PoiItem poiItem)
      {
      try
         {
         System.out.println("skipTo, poi.lat=" + poiItem.lat + ", poi.lon=" + poiItem.lng);
            
         LatLng ll = new LatLng (poiItem.lat, poiItem.lng);

         moveMarker (ll, false);

         // Cleared after moveMarker, so that when the camera move below finishes,
         // onMapStatusChangeFinish finds no change to search for.
         locationChanged = false;

         MapStatusUpdate mapStatusUpdate = MapStatusUpdateFactory.newLatLng(ll);

         baiduMap.setMapStatus (mapStatusUpdate);
      
         searchPoisAt (poiItem);
         }
      catch (Throwable tr)
         {
         tr.printStackTrace ();
         }
      }
   
   /**
    * Reverse-geocode handler. It fills missing POI addresses from the address parts and lists each
    * returned POI that is not similar to the last one listed. It then starts the first keyword
    * search if the list holds anything.
    */
   OnGetGeoCoderResultListener geoCoderListener = new OnGetGeoCoderResultListener ()
      {
      public void onGetGeoCodeResult (GeoCodeResult geoCodeResult)
         {
         }

      public void onGetReverseGeoCodeResult (ReverseGeoCodeResult reverseGeoCodeResult) 
         {
         try
            {
            ReverseGeoCodeResult.AddressComponent comp = reverseGeoCodeResult.getAddressDetail();

            // Province, city, district, street and number are joined with spaces into one address
            // for POIs that come without one.
            String addr = IOUtils.join (' ', comp.province, comp.city, comp.district, comp.street, comp.streetNumber);

            List<PoiInfo> list = reverseGeoCodeResult.getPoiList();

            boolean poiFound = false;

            selectedPoi = null;

            PoiInfo poi = null;

            if (list != null)
               {
               for (int i = 0; i < list.size(); ++i)
                  {
                  poi = list.get(i);

                  if (poi == null) continue;

                  System.out.println ("^^^^^^^^^^" + poi.toString());

                  if (poi.address == null) poi.address = addr;

                  // selectedPoi always holds the last POI listed, so each POI is compared only
                  // with the one listed just before it.
                  if (selectedPoi == null || !StringUtil.similarPoi (selectedPoi, poi))
                     {
                     selectedPoi = poi;

                     PoiItem poiItem = new PoiItem();

                     poiItem.lat = selectedPoi.location.latitude;
                     poiItem.lng = selectedPoi.location.longitude;

                     poiItem.name = selectedPoi.name;
                     poiItem.address = selectedPoi.address;

                     poiListView.addItem(poiItem);

                     poiFound = true;
                     }
                  }
               }

            // If nothing was listed, a new PoiInfo that holds only the geocoded location becomes
            // selectedPoi, so search results at that spot are still skipped.
            if (!poiFound)
               {
               if (selectedPoi == null)
                  {
                  selectedPoi = new PoiInfo();
                  selectedPoi.location = reverseGeoCodeResult.getLocation();
                  }
               else if (StringUtil.similarLocation (selectedPoi.location, reverseGeoCodeResult.getLocation()))
                  selectedPoi.location =  reverseGeoCodeResult.getLocation();
               }
            }
         catch (Throwable tr)
            {
            tr.printStackTrace();
            }

         try
            {
            // The keyword search only starts when the list already holds an item, such as the one
            // skipToPoi seeded or one added above.
            if (poiListView.items.size() > 0)
               poiSearch.searchNearby(new PoiNearbySearchOption().keyword(categories[categoryIndex])
                     .location(center).radius(searchRadius));
            }
         catch (Throwable tr)
            {
            }
         }
      };
     
   /**
    * Location client callback. Every update sets the location layer, with accuracy and a fixed
    * direction of 100. Only the first also animates the camera there at zoomLevel, moves the
    * marker with adjustZoom forced, and starts a search.
    */
   private class LocationListener implements BDLocationListener 
      {
      @Override
      public void onReceiveLocation (BDLocation location)
         {
         if (location == null || mapView == null) return;

         try
            {
            MyLocationData locData = new MyLocationData.Builder()
               .accuracy(location.getRadius())
               // 此处设置开发者获取到的方向信息，顺时针0-360
               .direction(100).latitude(location.getLatitude())
               .longitude(location.getLongitude()).build();

            baiduMap.setMyLocationData(locData);
         
            if (firstFix)
               {
               firstFix = false;
            
               LatLng ll = new LatLng (location.getLatitude(), location.getLongitude());
            
               MapStatusUpdate u = MapStatusUpdateFactory.newLatLngZoom (ll, zoomLevel);

               baiduMap.animateMapStatus (u);
            
               moveMarker (ll, true);
               
               searchPoisAt (null);
               }
            }
         catch (Throwable tr)
            {
            tr.printStackTrace ();
            }
         }
   
      }
   
   /**
    * Starts a fresh search round around center. It empties the list and its scroll, resets radius,
    * keyword and page count, and shows the progress bar. When poiItem is given, it becomes the
    * selected first row. Finally it asks the geocoder about center. The list reset has its own
    * catch, so a failure there does not stop the search.
    */
   public final void searchPoisAt (PoiItem poiItem)
         {
         try
            {
            poiListView.items.clear ();
         
            poiListView.scrollOffset = 0;

            poiListView.needsLayout = true;

            poiListView.invalidate ();            
            }
         catch (Throwable tr)
            {
            }
         
         try
            {
            poiListView.loading = true;
            
            searchRadius = 1000;

            categoryIndex = 0;

            pageCount = 0;

            System.out.println ("search, cLL=" + center);

            progressBar.setVisibility (View.VISIBLE);

            if (poiItem != null)
               {
               poiListView.addItem (poiItem);
               
               poiListView.selectedIndex = 0;
               }               
            
            geoCoder.reverseGeoCode (new ReverseGeoCodeOption().location(center));               
            }
         catch (Throwable tr)
            {
            }
         }
   
   /**
    * Receives one page of one keyword search at a time and drives the walk. It lists the page,
    * then asks for the next page of the same keyword, or the first page of the next keyword, or
    * after the last keyword it ends the round.
    */
   private class PoiSearchListener implements OnGetPoiSearchResultListener
      {
      @Override
      public void onGetPoiResult (PoiResult poiResult)
         {
         try
            {
            if (poiResult == null) return;
            
            // Counts pages received for the current keyword, empty ones included.
            ++pageCount;
            
            List<PoiInfo> poiList = poiResult.getAllPoi ();
            
            if (poiList != null && poiList.size() > 0)
               {
               System.out.println ("+++++++++=========searchIn, ++PoiList.size()=" + poiList.size() + "<<<<");
               
               for (int i = 0; i < poiList.size (); ++i)
                  {
                  PoiInfo poi = poiList.get (i);
                  
                  System.out.println ("&&&&&&&&&&" + poi.toString());
                  
                  // Skips results without a location and those close to selectedPoi.
                  if (poi == null || poi.location == null || (selectedPoi != null && 
                                      StringUtil.similarLocation(selectedPoi.location, poi.location))) continue;
                                    
                  PoiItem poiItem = new PoiItem ();
                  
                  poiItem.lat = poi.location.latitude;
                  poiItem.lng = poi.location.longitude;
                  
                  if (poi.name != null) poiItem.name = poi.name;
                  
                  // The address falls back to the name and then to an empty string; a result
                  // without a name keeps the empty default.
                  poiItem.address = poi.address == null ? 
                                    poi.name == null ?  
                                    "" :
                                    poi.name :
                                    poi.address;
                  
                  poiListView.addItem (poiItem);
                  }
               }
            
            // The next page uses the same page size and the number after the page just received.
            // With 3 pages in total, pageCount is 1 once page 0 arrives, so page 1 is requested.
            // When pageCount reaches 3, the next keyword starts.
            int currentPageNum = poiResult.getCurrentPageCapacity();
            int totalPageNum = poiResult.getTotalPageNum();
                        
            if (pageCount < totalPageNum) // more to follow
               {
               int currentPage = poiResult.getCurrentPageNum();
               
               System.out.println (pageCount +"/" + totalPageNum + ", currentPage=" + currentPage + "<nextPage>");

               poiSearch.searchNearby
                  (
                  new PoiNearbySearchOption().keyword
                     (categories[categoryIndex])
                     .location(center)
                     .radius(searchRadius).
                     pageCapacity(currentPageNum)
                     .pageNum (currentPage + 1)
                  );
               }
            else
               {
               System.out.println ("catInd=" + categoryIndex + "" +
                                   ", lastRadius=" + searchRadius + ">>");
               
               // Moves on to the next keyword with pageCount reset; after the fifth keyword the
               // round ends.
               ++categoryIndex;

               if (categoryIndex < categories.length)
                  {
                  pageCount = 0;
               
                  poiSearch.searchNearby
                     (
                     new PoiNearbySearchOption().keyword
                        (categories[categoryIndex])
                        .location(center)
                        .radius(searchRadius)
                     );
                  }
               else
                  {
                  Collections.sort (poiListView.items, new Comparator<Object> () 
                     {
                     @Override
                     public int compare (Object lhs, Object rhs) 
                        {
                        double dl = ((PoiItem) lhs).lat - ((PoiItem) lhs).lng,
                               dr = ((PoiItem) rhs).lat - ((PoiItem) rhs).lng;

                        return ((int) dl) - ((int) dr);
                        }

                     });
                  
                  // With results, the progress bar is hidden, the marker jumps to the first item,
                  // and that item becomes the selected row with a fresh layout.
                  if (poiListView.items.size () > 0)
                     {
                     progressBar.setVisibility (View.GONE);
                                          
                     PoiItem first = (PoiItem) poiListView.items.get (0);

                     moveMarker (new LatLng (first.lat, first.lng), false);

                     System.out.println("TTMaps, skipToPoi=" + first.name);

                     poiListView.selectedIndex = 0;

                     poiListView.needsLayout = true;
                     
                     poiListView.loading = false;

                     poiListView.invalidate ();
                     }
                  else
                     {
                     // With no results, the round runs again with a wider radius while the list
                     // still shows loading, up to four times. After that, loading ends and a hint
                     // toast is shown.
                     if (poiListView.loading && 
                         ++extraRadiusSteps < 5)
                        {
                        searchMore ();
                        }
                     else
                        {
                        poiListView.loading = false;
                        
                        Toast.makeText (instance, "点击地图或移动定位可以选择附近位置", Toast.LENGTH_LONG).show ();
                        }
                     }
                  }
               }
            }
         catch (Throwable tr)
            {
            tr.printStackTrace ();
            
            progressBar.setVisibility (View.GONE);
            }
         }

      public void onGetPoiDetailResult (PoiDetailResult result) 
         {
         }
   
      };
   
   /**
    * Links camera moves to the marker and the search. Each change moves the marker to the camera
    * target, and the end of a change that really moved center starts a new search.
    */
   private class MapStatusListener implements BaiduMap.OnMapStatusChangeListener
      {
      @Override
      public void onMapStatusChange (MapStatus status)
         {
         // This compares references; moveMarker's 1e-6 tolerance is what filters out equal
         // targets.
         if (center == null || center != status.target)
            {
            moveMarker (status.target, false);
            }
         }

      @Override
      public void onMapStatusChangeFinish (MapStatus status)
         {
         if (locationChanged)
            {
            locationChanged = false;
            
            searchPoisAt (null);
            }
         }

      @Override
      public void onMapStatusChangeStart (MapStatus status)
         {
         }
      }

   /**
    * Steps up by one level at 1 or above. Below 1 it doubles from a floor of 0.001: 0.4 becomes
    * 0.8, then 1.6, then 2.6.
    */
   public final void zoomIn ()
      {
      try
         {
         if (zoomLevel >= 1)
            zoomLevel += 1;
         else 
            {
            if (zoomLevel < 0.001f) zoomLevel = 0.001f;

            zoomLevel *= 2;
            }

         MapStatusUpdate u = MapStatusUpdateFactory.zoomTo (zoomLevel);

         baiduMap.setMapStatus (u);
         }
      catch (Throwable tr)
         {
         }
      }

   /**
    * Steps down by one level at 2 or above. Below 2 it halves, never going under 0.001: 3 becomes
    * 2, then 1, then 0.5.
    */
   public final void zoomOut ()
      {
      try
         {
         if (zoomLevel >= 2)
            zoomLevel -= 1;
         else 
            {
            zoomLevel /= 2;

            if (zoomLevel < 0.001f) zoomLevel = 0.001f;
            }

         MapStatusUpdate u = MapStatusUpdateFactory.zoomTo (zoomLevel);

         baiduMap.setMapStatus (u);
         }
      catch (Throwable tr)
         {
         }
      }

   /**
    * The snapshot callback writes a JPEG at quality 80 to a temp file and then calls
    * SnapshotSaver when a chat input box is open, which writes it again at quality 100 and puts it in.
    */
   public final void saveSnapshot ()
      {
      try
         {
         // The temp path is chosen before the snapshot is taken, and the callback writes to it
         // later.
         String fileName = FileUtil.createTempFile ("jpg").getAbsolutePath();

         // The snapshot comes back asynchronously. This method returns at once and resets
         // TT365.surfaceView, while the map itself only closes at the end of the callback.
         baiduMap.snapshot (new BaiduMap.SnapshotReadyCallback () 
         {
         @Override
         public void onSnapshotReady (Bitmap bitmap)
         {
         try
         {
         if (bitmap != null)
         {
         File file = new File (fileName);

         FileOutputStream fout = new FileOutputStream (file);

         if (file.exists ())
         {
         bitmap.compress (Bitmap.CompressFormat.JPEG, 80, fout);

         fout.close ();
         }

         try
         {
         // The second write, by SnapshotSaver, only happens when a chat input editor is open.
         if (TT365.inputEditor != null)
         {
         new SnapshotSaver (TTMap.this, fileName).onSnapshotReady (bitmap);
         }
         }
         catch (Throwable tr)
         {
         }
         }
         }
         catch (Throwable tr)
         {
         tr.printStackTrace ();
         }

         // exit runs at the end of every callback, also for a null bitmap or a failed write.
         exit ();
         }
         });
         }
      catch (Throwable tr)
         {
         tr.printStackTrace ();

         exit ();
         }

      TT365.surfaceView = TT365.mainView;
      }

   /**
    * Finishes the activity and releases the views and icon. TT365.surfaceView is handed back to
    * the main view even when finishing fails.
    */
   public final void exit ()
      {
      try
         {
         finish ();

         releaseResources ();
         }
      catch (Throwable tr)
         {
         tr.printStackTrace ();
         }

      TT365.surfaceView = TT365.mainView;
      }

   /**
    * Sets things up in order: layout and map settings first, then the location client, the
    * geocoder and the POI search, each with its listener attached. A failure part way leaves the
    * later fields null and shows a toast. The SDK receiver is registered in its own try, so that
    * step still runs.
    */
   @Override
   protected void onCreate (Bundle savedInstanceState)
      {
      try
         {
         super.onCreate (savedInstanceState);

         instance = this;
         
         setContentView (R.layout.ttmap_main);

         mapView = (MapView) findViewById (R.id.bmapView);

         mapView.showZoomControls (false);

         baiduMap = mapView.getMap();

         uiSettings = baiduMap.getUiSettings();

         // With zoom gestures off, zoom only changes through zoomIn and zoomOut, which keep
         // zoomLevel current; panning stays on and moves the marker through MapStatusListener.
         uiSettings.setZoomGesturesEnabled (false);
         uiSettings.setScrollGesturesEnabled (true);

         uiSettings.setRotateGesturesEnabled (false);
         uiSettings.setOverlookingGesturesEnabled (false);
                  
         uiSettings.setCompassEnabled (false);
                  
         MapStatusUpdate u = MapStatusUpdateFactory.zoomTo (zoomLevel);

         baiduMap.setMapStatus (u);
         
         baiduMap.setOnMapTouchListener(mapTouchListener);
         
         baiduMap.setOnMapStatusChangeListener(new MapStatusListener());
         
         mapButView = (MapButView) findViewById (R.id.mapButView);
         
         poiListView = (POIListView) findViewById (R.id.poiListView);
         
         mapButView.setMap (this);
         
         poiListView.setMap (this);
         
         // center starts at the first camera target, so moveMarker has a point to compare against
         // before any location arrives.
         center = baiduMap.getMapStatus ().target;
         
         baiduMap.setMyLocationEnabled (true);
         
         locationClient = new LocationClient (this);
         
         locationListener = new LocationListener();
         
         locationClient.registerLocationListener (locationListener);
         
         LocationClientOption option = new LocationClientOption();
         
         // Location is requested with GPS on, in bd09ll coordinates, every 100000 ms; only the
         // first result moves the map.
         option.setOpenGps (true);
         option.setCoorType ("bd09ll");
         option.setScanSpan (100000);
         
         locationClient.setLocOption (option);
         
         locationClient.start ();
         
         geoCoder = GeoCoder.newInstance();
         geoCoder.setOnGetGeoCodeResultListener(new ReverseGeocodeListener (this));
         
         poiSearch = PoiSearch.newInstance();
         poiSearch.setOnGetPoiSearchResultListener(new PoiSearchListener ());
         
         progressBar = (ProgressBar) findViewById(R.id.place_progressBar);
         }
      catch (Throwable tr)
         {
         tr.printStackTrace ();
         Toast.makeText (TTMap.instance, "TTMap onCreate ex1=" + tr.toString(),Toast.LENGTH_SHORT).show ();
         }
      
      try
         {
         //注册 SDK 广播监听者
         IntentFilter iFilter = new IntentFilter ();
         
         iFilter.addAction("permission check error");
         iFilter.addAction("network error");
         
         sdkReceiver = new TTMap$BaiduSDKReceiver (this);
         
         registerReceiver (sdkReceiver, iFilter);
         }
      catch (Throwable tr)
         {
         }
      }

   /**
    * Each teardown step has its own catch, so one failing release does not skip the rest.
    * releaseResources does nothing if exit already ran it.
    */
   @Override
   protected void onDestroy ()
      {
      System.out.println ("TTMap onDestroy!");
      
      try
         {
         super.onDestroy ();
         }
      catch (Throwable tr)
         {
         }
      
      try
         {
         locationClient.stop ();
         }
      catch (Throwable tr)
         {
         }
      
      try
         {
         unregisterReceiver(sdkReceiver);
         }
      catch (Throwable tr)
         {
         }
      
      try
         {
         geoCoder.destroy ();
         }
      catch (Throwable tr)
         {
         }
      
      try
         {
         poiSearch.destroy ();
         }
      catch (Throwable tr)
         {
         }
      
      releaseResources ();
      }
      
   @Override
   public boolean onKeyDown(int keyCode, KeyEvent msg)
      {
      try
         {
         System.out.println ("TTMap, onKeyDown!");

         if (keyCode == KeyEvent.KEYCODE_BACK)
            {
            exit ();
            }
         }
      catch (Throwable tr)
         {
         }

      // Back always exits and is reported as handled; other keys go to the default handling.
      return keyCode == KeyEvent.KEYCODE_BACK || super.onKeyDown (keyCode, msg);
      }
   
   BaiduMap.OnMapTouchListener mapTouchListener = new BaiduMap.OnMapTouchListener()
      {
      @Override
      public void onTouch (MotionEvent event)
         {
         // Touches on the map itself need no handling here.
         }
      };
   
   }
