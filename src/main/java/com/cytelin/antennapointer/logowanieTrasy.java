/*
 * Runs as a foreground service that records the device's GPS track and checks each fix against a
 * set of sector polygons. onStartCommand supplies the antenna position and a sector definition,
 * which is decoded into wykaz and turned into the vertex list lista_sektorow; selectedTab picks
 * the source of sectors (1: around the given antenna, 2: databaseSector rows, 3: track points of
 * GPX files listed in databaseGPX). Each location fix updates the ongoing notification and appends
 * one semicolon-separated line to a timestamped text file. An optional Timer beeps at a set
 * interval while the last fix lies outside. On destroy the text log becomes a GPX file that also
 * holds the sector outlines, and the text file is renamed with a leading underscore.
 */
package com.cytelin.antennapointer;

import android.annotation.SuppressLint;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.location.Location;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.os.Binder;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.preference.PreferenceManager;

import androidx.core.app.NotificationCompat;

import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.maps.model.LatLng;
import com.google.maps.android.PolyUtil;

import io.ticofab.androidgpxparser.parser.GPXParser;
import io.ticofab.androidgpxparser.parser.domain.Gpx;
import io.ticofab.androidgpxparser.parser.domain.Track;
import io.ticofab.androidgpxparser.parser.domain.TrackPoint;
import io.ticofab.androidgpxparser.parser.domain.TrackSegment;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.joda.time.Instant;

/**
 * Started clients configure it through onStartCommand extras; bound clients reach it through
 * LocalBinder.
 */
public class logowanieTrasy extends Service{
    NotificationManager notificationManager;
    int notificationID=12345;
    private static final String PACKAGE_NAME = "com.cytelin.antennapointer";

    private static final String TAG = logowanieTrasy.class.getSimpleName();

    private static final String EXTRA_STARTED_FROM_NOTIFICATION = PACKAGE_NAME +
            ".started_from_notification";
    private boolean mChangingConfiguration = false;
    private NotificationManager mNotificationManager;
    private Handler mServiceHandler;
    private static final int NOTIFICATION_ID = 1234;
    NotificationCompat.Builder builder;
    Context context;
    /**
     * Decoded sector records of four values each: [0] centre azimuth, [1] width or first azimuth,
     * [2] second azimuth or a negative value, [3] distance. How [1] and [2] are read is decided in
     * okresl_sektory, and each MultiAzimuthDecodeString call overwrites the list.
     */
    public List<Double[]> wykaz = new ArrayList<>();
    Double FromLatitude, FromLongitude;
    Double AntennaLatitude=0.0;
    Double AntennaLongitude=0.0;
    /**
     * Vertices of every sector, appended one after another into a single ring that
     * PolyUtil.containsLocation treats as one polygon; each sector starts and ends at its own
     * antenna point.
     */
    List<LatLng> lista_sektorow = new ArrayList<LatLng>();
    /**
     * 1 = sectors around the given antenna, 2 = sectors from databaseSector, 3 = GPX tracks from
     * databaseGPX; any other value leaves lista_sektorow empty and adds no sector tracks to the
     * GPX.
     */
    int selectedTab;
    String fileName="";
    String towerVadilation;
    String CzyWsektorze = "";
    /**
     * Result of the latest in-polygon test, written by onNewLocation and read by checkSector on
     * the Timer thread. It starts false, so the beep task counts the service as outside until a
     * fix arrives inside.
     */
    Boolean wSektorze=false;
    Boolean GPXpath=false;
    File path;
    File path_txt;
    private final IBinder mBinder = new LocalBinder();
    /**
     * A fix is asked for about every second, and fixes are accepted as often as every 100 ms when
     * other clients produce them.
     */
    private static final long UPDATE_INTERVAL_IN_MILLISECONDS = 1000;
    private static final long FASTEST_UPDATE_INTERVAL_IN_MILLISECONDS = 100;
    private FusedLocationProviderClient mFusedLocationClient;

    private LocationRequest mLocationRequest;

    private LocationCallback mLocationCallback;
    private Location mLocation;

    static final String ACTION_BROADCAST = PACKAGE_NAME + ".broadcast";

    static final String EXTRA_LOCATION = PACKAGE_NAME + ".location";
    private String mLastUpdateTime;
    File file;
    /**
     * Name the text log takes after conversion: the same timestamped name with a leading
     * underscore.
     */
    File _file;
    String fileNameBR="";
    protected Location mCurrentLocation;
//---------------    timer do wyłączania gps w czasie pracy -------
    int ogranicznik_czasu=0;
    Timer timer_turn_off;

    //- - - - dzwiek powiadamiający o opuszczeniu sektora początkowego
    ToneGenerator toneGen;
    Timer timer;
    TimerTask task;
    /**
     * Beep interval in seconds from the vadilation_beep preference; 0 turns the beep timer and
     * toneGen off.
     */
    int vadilation_beep=0;

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {


        // Sectors are configured only while both antenna coordinates are still 0.0. Once a start
        // command sets a non-zero position, later start commands leave the sectors alone. If the
        // first intent carries 0.0, 0.0, the next start runs this block again. A restart by the
        // system brings no intent, and nothing is configured from it.
        if(   intent != null && (AntennaLatitude ==0.0) && (AntennaLongitude==0.0) ){
            AntennaLatitude = intent.getDoubleExtra("AntennaLatitude",0.0);
            AntennaLongitude = intent.getDoubleExtra("AntennaLongitude",0.0);

            towerVadilation = intent.getStringExtra("towerVadilation");
            GPXpath = intent.getBooleanExtra("GPXpath",false);
            // Defaults to 1, the antenna-centred sectors, when the extra is absent.
            selectedTab = intent.getIntExtra("selectedTab",1);

            // Decoding comes first because the tab 1 branch of okresl_sektory reads wykaz; tab 2
            // refills it per database row. The towerVadilation extra must be present, since
            // decoding calls length() on it.
            MultiAzimuthDecodeString(towerVadilation);

            okresl_sektory();
        }
        // START_STICKY asks the system to recreate the service after it is killed; a recreated
        // instance runs onCreate again, so it logs to a new timestamped file and, with no intent,
        // has no sectors.
        return START_STICKY;
    }

    @SuppressLint("WrongConstant")
    @Override
    public void onCreate() {

        // One pattern names both files: fileName adds .txt for the raw log in AntennaPointer/txt,
        // while fileNameBR stays bare and gets .gpx at conversion, so the log <stamp>.txt pairs
        // with <stamp>.gpx in AntennaPointer/gpx.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd_HH-mm-ss");
        fileName = sdf.format(new Date())+ ".txt";
        fileNameBR = sdf.format(new Date());
        path = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/AntennaPointer/gpx");
        path_txt = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/AntennaPointer/txt");
        file = new File(path_txt,fileName);
        _file = new File(path_txt,"_"+fileName);
        // Folders are created before any write; writeStringAsFile and convertFileToGPS call
        // checkFolders again before writing.
        checkFolders();
        context = getApplicationContext();
        Intent notificationIntent = new Intent(context, MainActivity.class);
        PendingIntent contentIntent = PendingIntent.getActivity(context,0,notificationIntent,PendingIntent.FLAG_UPDATE_CURRENT);

        NotificationCompat.Action action = new NotificationCompat.Action.Builder(
                R.mipmap.ic_launcher, getString(R.string.logTrackStop), contentIntent).build();
        notificationManager  = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);

        builder=null;
        // Android 8 and up needs a notification channel; low importance with vibration off keeps
        // the once-per-second updates quiet.
        if(android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) { //Android Ver.8 & up
            String NOTIFICATION_CHANNEL_ID = "ID";
            CharSequence name = "Name";
            int importance = NotificationManager.IMPORTANCE_LOW; //Set the importance level
            NotificationChannel mChannel = new NotificationChannel(NOTIFICATION_CHANNEL_ID, name, importance);
            mChannel.enableVibration(false);
            notificationManager.createNotificationChannel(mChannel);
            builder = new NotificationCompat.Builder(getApplicationContext(),mChannel.getId());
        } else {
            builder = new NotificationCompat.Builder(getApplicationContext());
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) builder.build(); // Android Ver = 4.1+
        else  builder.getNotification();   // Other versions

        builder.setSmallIcon(R.drawable.ic_public_black_24dp).setAutoCancel(true);

        Intent notificationIntent2 = new Intent(context, MainActivity.class);
        PendingIntent contentIntent2 = PendingIntent.getActivity(context, 0, notificationIntent2, PendingIntent.FLAG_UPDATE_CURRENT);
        // Tapping the notification opens MainActivity.
        builder.setContentIntent(contentIntent2);
        // The notification makes this a foreground service, so logging goes on while the app is in
        // the background. Later notify calls with the same notificationID replace it in place.
        startForeground(notificationID, builder.build());

        mFusedLocationClient = LocationServices.getFusedLocationProviderClient(context);
        // Only the last location of each delivered batch is handled, so a batch of several fixes
        // writes one line.
        mLocationCallback = new LocationCallback() {
            @Override
            public void onLocationResult(LocationResult locationResult) {
                super.onLocationResult(locationResult);
                onNewLocation(locationResult.getLastLocation());
            }
        };
        // Updates start here, before onStartCommand has built lista_sektorow, so the earliest
        // fixes are tested against an empty list.
        requestLocationUpdates();



        SharedPreferences SP = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        // Stored as a string, e.g. "30" gives a period of 30 * 1000 = 30000 ms below; a
        // non-numeric value makes parseInt throw NumberFormatException.
        vadilation_beep = Integer.parseInt(SP.getString("vadilation_beep", "30"));
        if(vadilation_beep!=0) {
            // Android 8 and up plays the beep on the music stream, older versions on the
            // notification stream; 100 is the ToneGenerator maximum volume.
            if(android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) { //Android Ver.O & up
                toneGen = new ToneGenerator(AudioManager.STREAM_MUSIC, 100);
            }else {
                toneGen = new ToneGenerator(AudioManager.STREAM_NOTIFICATION, 100);
            }
            timer = new Timer();
            // The first run has no delay, so with wSektorze still false a beep sounds as soon as
            // the service starts.
            timer.schedule(new checkSector(),0,vadilation_beep*1000);
        }

    }





    @Override
    public IBinder onBind(Intent intent) {


        // Bound clients get LocalBinder, whose getService returns this instance, e.g. to call
        // getFileName.
        return mBinder;
    }



    @Override
    public void onDestroy() {
        notificationManager.cancel(notificationID);
        // Stopping updates before the conversion keeps onNewLocation from adding lines while the
        // log is copied and renamed; a write after the rename would start a new file under the old
        // name.
        removeLocationUpdates();
        if(timer!=null)timer.cancel();
        // Runs on the calling thread and writes the whole GPX before onDestroy returns.
        convertFileToGPS(file,fileNameBR);
        // Only sounds when the beep feature created toneGen, that is when vadilation_beep is not
        // 0.
        if(toneGen!=null)toneGen.startTone(93,1000);

        super.onDestroy();
    }
    /**
     * Builds a high-accuracy request and registers mLocationCallback on the current thread's
     * looper; called from onCreate, so callbacks arrive on the main thread. The utils flag is set
     * true first and put back to false if the request throws SecurityException, as it does without
     * location permission.
     */
    public void requestLocationUpdates() {

        mLocationRequest = new LocationRequest();

        mLocationRequest.setInterval(UPDATE_INTERVAL_IN_MILLISECONDS);

        mLocationRequest.setFastestInterval(FASTEST_UPDATE_INTERVAL_IN_MILLISECONDS);

        mLocationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);

        utils.setRequestingLocationUpdates(context, true);

        try {
            mFusedLocationClient.requestLocationUpdates(mLocationRequest,
                    mLocationCallback, Looper.myLooper());
        } catch (SecurityException unlikely) {
            utils.setRequestingLocationUpdates(context, false);
        }
    }
    /**
     * Unregisters the callback, clears the utils flag and calls stopSelf, so any client calling
     * this also ends the service; on SecurityException the flag is set back to true.
     */
    public void removeLocationUpdates() {

            try {
                mFusedLocationClient.removeLocationUpdates(mLocationCallback);
                utils.setRequestingLocationUpdates(context, false);
                this.stopSelf();
            } catch (SecurityException unlikely) {
                utils.setRequestingLocationUpdates(context, true);
            }


    }


    /**
     * Handles each fix: tests it against the sector polygon, refreshes the notification and
     * appends one log line, keeping the latest values in mLocation and mLastUpdateTime.
     */
    private void onNewLocation(Location location) {

        mLocation = location;
        mLastUpdateTime = DateFormat.getTimeInstance().format(new Date());
        // The geodesic flag makes polygon edges follow great circles instead of straight lines on
        // the map projection.
        boolean result = PolyUtil.containsLocation(new LatLng(mLocation.getLatitude(), mLocation.getLongitude()), lista_sektorow, true);

        if(result){
            CzyWsektorze = getString(R.string.insideSector);
            wSektorze=true;
        }else{
            CzyWsektorze = getString(R.string.outsideSector);
            wSektorze=false;
        }

        // Shows e.g. "10.500000, 20.250000 ± 4.0 m"; the accuracy is Android's estimated radius in
        // meters.
        builder.setContentTitle(String.format("%.6f, %.6f ± %.1f m", mLocation.getLatitude(), mLocation.getLongitude(), mLocation.getAccuracy()));
        builder.setContentText(mLastUpdateTime+ ", "+CzyWsektorze);
        notificationManager.notify(notificationID, builder.build());
        // Line format is lat;lon;altitude;ISO-8601 time of writing;accuracy, with the time taken
        // from the clock, not from the fix. Formatting uses the default locale, so a decimal comma
        // such as "10,500000" becomes "10.500000"; fields are split by ';', so replacing commas
        // touches only decimals. convertFileToGPS reads back exactly these five fields.
        String line = String.format("%.6f;%.6f;%.1f;%s;%.1f\n", mLocation.getLatitude(), mLocation.getLongitude(), mLocation.getAltitude(), Instant.now().toString(), mLocation.getAccuracy()).replace(",",".");

        writeStringAsFile(line,file);


    }

    /**
     * Parses a definition such as "90;60;-1;1000#0;30;120;500" into wykaz: records split on '#',
     * values on ';', four doubles per record, with any further values ignored. wykaz is cleared
     * first, so an empty string leaves it empty; each record needs four numeric values or parsing
     * throws.
     */
    void MultiAzimuthDecodeString(String towerVadilation2){
        wykaz.clear();
        if(towerVadilation2.length()>0) {
            String[] linie = towerVadilation2.split("#");
            for (int i = 0; i < linie.length; i++) {
                String[] temp = linie[i].split(";");
                wykaz.add(new Double[]{Double.parseDouble(temp[0]), Double.parseDouble(temp[1]), Double.parseDouble(temp[2]), Double.parseDouble(temp[3])});
            }
        }
    }
    /**
     * Rebuilds lista_sektorow from scratch for the current selectedTab.
     */
    void okresl_sektory(){
        lista_sektorow.clear();
        if(selectedTab==1){
            for(int i=0; i<wykaz.size();i++){
                Double[] temp = wykaz.get(i);
                // Both [1] and [2] negative adds no outline. [1] non-negative with [2] negative is
                // a sector of width [1] centred on [0], e.g. 90;60;-1;1000 spans 60 to 120. Both
                // non-negative run from [1] to [2], and [0] is not used. [1] negative with [2]
                // non-negative matches no branch and adds nothing.
                if( (temp[1]<0)&&(temp[2]<0) ){ //wszystkie sektory
                }else if( (temp[2]<0) && (temp[1]>=0) ){ //sektor jednoazymutalny
                    rysuj_sektor(temp[0]-(temp[1]/2), temp[0]+(temp[1]/2), temp[3]);
                }else if( (temp[1]>=0) && (temp[2]>=0) ) { //sektor dwuazymutalny
                    rysuj_sektor(temp[1], temp[2], temp[3]);
                }
            }
        }else if(selectedTab==3) {//GPX

            // Tab 3: every visible GPX entry adds all its track points, across all tracks and
            // segments, to the same list; column 2 holds the file path. A file that fails to open
            // or parse is skipped by the catch, and the loop goes on to the next row.
            databaseGPX dbG =  new databaseGPX(this);
            Cursor res = dbG.getVisible();
            while (res.moveToNext()) {
                String GPXpath       = res.getString(2);
                GPXParser parser = new GPXParser();  // consider injecting this object
                try {
                    File input = new File(GPXpath);
                    Gpx parsedGpx = parser.parse(new FileInputStream(input)); // consider using a background thread
                    if (parsedGpx == null) {
                        // error parsing track
                    } else {
                        List<Track> tracks = parsedGpx.getTracks();
                        for (int i = 0; i < tracks.size(); i++) {
                            Track track = tracks.get(i);
                            List<TrackSegment> segments = track.getTrackSegments();
                            for (int j = 0; j < segments.size(); j++) {
                                TrackSegment segment = segments.get(j);
                                List<TrackPoint> points = segment.getTrackPoints();
                                for (int k = 0; k < points.size(); k++) {
                                    TrackPoint point = points.get(k);
                                    lista_sektorow.add(new LatLng(point.getLatitude(), point.getLongitude()));
                                }
                            }
                        }
                    }
                } catch (Exception e) {
                    // error found while handling gpx file
                    e.printStackTrace();
                }

            }
            res.close();
            dbG.close();
        }else if(selectedTab==2) {  //database
            // Tab 2: each visible row gives an antenna position in columns 1 and 2 and a
            // definition in column 6, drawn by the tab 1 rules around that row's position.
            // Afterwards wykaz holds only the last row's records.
            databaseSector dbS =  new databaseSector(this);
            Cursor res = dbS.getVisible();
            while (res.moveToNext()) {
                Double AL         = res.getDouble(1);
                Double AN         = res.getDouble(2);
                String sectorDef  = res.getString(6);
                MultiAzimuthDecodeString(sectorDef);
                for(int i=0; i<wykaz.size();i++){
                    Double[] temp = wykaz.get(i);
                    if( (temp[1]<0)&&(temp[2]<0) ){ //wszystkie sektory
                    }else if( (temp[2]<0) && (temp[1]>=0) ){ //sektor jednoazymutalny
                        rysuj_sektor_db(temp[0]-(temp[1]/2), temp[0]+(temp[1]/2), temp[3], AL, AN);
                    }else if( (temp[1]>=0) && (temp[2]>=0) ) { //sektor dwuazymutalny
                        rysuj_sektor_db(temp[1], temp[2], temp[3], AL, AN);
                    }
                }
            }
            res.close();
            dbS.close();
        }
    }
    /**
     * Appends one sector as antenna, arc from 'from' to 'to' in one-degree steps at the given
     * distance, then antenna again, so the ring is back at the antenna before the next sector
     * starts. Points come from utils.destLat and destLon with the azimuth and distance.
     */
    void rysuj_sektor(double from, double to, double distance){
        LatLng start = new LatLng(AntennaLatitude, AntennaLongitude);
        lista_sektorow.add(start);
        lista_sektorow.add( new LatLng(new utils().destLat(AntennaLatitude, AntennaLongitude, from, distance), new utils().destLon(AntennaLatitude, AntennaLongitude, from, distance)));
        // Makes to-from+1 vertices stepping upward from 'from' by one each time, e.g. 60 to 120
        // gives 61 vertices; 350 to 10 crosses north and runs on past 360. The vertex at 'from' is also added just above, so it appears twice.
        for(int i=0;i<(to>=from ? to-from : to+360-from)+1;i++)
            lista_sektorow.add(new LatLng(new utils().destLat(AntennaLatitude, AntennaLongitude,from+i,distance), new utils().destLon(AntennaLatitude, AntennaLongitude,from+i,distance)));
        lista_sektorow.add(start);

    }
    /**
     * Opens in append mode and closes on every call, so each line is written out at once;
     * checkFolders runs first in case the folders are gone. An IOException is swallowed and that
     * line is lost.
     */
    public void writeStringAsFile(final String fileContents, File file) {
        try{
            checkFolders();
            FileWriter out = new FileWriter(file,true);
            out.write(fileContents);
            out.close();
        }
        catch (IOException e) {
        }
    }
    /**
     * Gives bound clients the text log of this run; at conversion that file is renamed to _file.
     */
    public File getFileName(){return file;}
    /**
     * Writes <fileName2>.gpx in AntennaPointer/gpx, with the writer in append mode: header, the
     * antenna as a waypoint in tab 1, the logged track read back from input, one track per sector
     * outline for the current tab, and then renames input to _file. An IOException ends the
     * method, and the text log keeps its name.
     */
    void convertFileToGPS(File input, String fileName2){
        Double latitude = Double.valueOf(0.0);
        Double Longitude = Double.valueOf(0.0);

        path = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/AntennaPointer/gpx");
        File gpxfile = new File(path, fileName2+".gpx");
        try {
            checkFolders();
            FileWriter out = new FileWriter(gpxfile,true);
            out.write("<?xml version='1.0' encoding='UTF-8' standalone='yes' ?>\n");
            out.write("<gpx version=\"1.1\" creator=\"Antenna Pointer\" xmlns=\"http://www.topografix.com/GPX/1/1\" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xsi:schemaLocation=\"http://www.topografix.com/GPX/1/1 http://www.topografix.com/GPX/1/1/gpx.xsd\">\n");

            // Only tab 1 has a single antenna position to mark.
            if(selectedTab ==1) out.write("  <wpt lat=\""+AntennaLatitude+"\" lon=\""+AntennaLongitude+"\">\n    <name>tower</name>\n  </wpt>\n");

            out.write("  <trk>\n    <name>track</name>\n    <desc>track</desc>\n    <trkseg>\n");
            BufferedReader br = new BufferedReader(new FileReader(input));
            String linia;
            while ((linia = br.readLine()) != null) {
                // Each line splits into lat, lon, altitude, time and accuracy as written by
                // onNewLocation, and the accuracy goes into hdop; each line needs all five fields.
                String tab[] = linia.replace(",",".").split(";");
                out.write("        <trkpt lat=\""+tab[0]+"\" lon=\""+tab[1]+"\">\n        <ele>"+tab[2]+"</ele>\n        <time>"+tab[3]+"</time>\n        <hdop>"+tab[4]+"</hdop>\n      </trkpt>\n");
            }
            br.close();
            out.write("  </trkseg>\n  </trk>\n");

            // Tab 1 writes each wykaz record as its own track around the antenna, in the same
            // vertex order as rysuj_sektor.
            if(selectedTab == 1) {
                // sector bounds carry over to the next entry when it defines none
                Double sector1 = 0.0;
                Double sector2 = 0.0;
                // A record with both [1] and [2] negative still gets a track; if it is the first,
                // sector1 = sector2 = 0.0 and the loop writes 0 + 1 = 1 arc point at azimuth 0.
                for (int i = 0; i < wykaz.size(); i++) {
                    Double[] temp = wykaz.get(i);
                    if( (temp[1]<0)&&(temp[2]<0) ){ //wszystkie sektory
                    }else if( (temp[2]<0) && (temp[1]>=0) ){ //sektor jednoazymutalny
                        sector1 = temp[0]-(temp[1]/2);
                        sector2 = temp[0]+(temp[1]/2);
                    }else if( (temp[1]>=0) && (temp[2]>=0) ) { //sektor dwuazymutalny
                        sector1 = temp[1];
                        sector2 = temp[2];
                    }
                    out.write("  <trk>\n");
                    // Tracks are lettered by record index: 0 gives 'A' (char 65), 1 gives 'B'.
                    Character letter = Character.valueOf((char)(65+i));
                    out.write("    <name>sector "+letter+"</name>\n");
                    out.write("    <desc>sector "+letter+"</desc>\n");
                    out.write("  <trkseg>\n");
                    // Outline points carry elevation 0, a fixed epoch timestamp and hdop 0, since
                    // they are geometry, not recorded fixes.
                    out.write(("        <trkpt lat=\""+AntennaLatitude+"\" lon=\""+AntennaLongitude+"\">\n        <ele>0</ele>\n        <time>1970-01-01T00:00:00Z</time>\n        <hdop>0</hdop>\n        </trkpt>\n").replace(",","."));
                    out.write(("        <trkpt lat=\""+new utils().destLat(AntennaLatitude, AntennaLongitude, sector1, temp[3])+"\" lon=\""+ new utils().destLon(AntennaLatitude,AntennaLongitude,sector1,temp[3])+"\">\n        <ele>0</ele>\n        <time>1970-01-01T00:00:00Z</time>\n        <hdop>0</hdop>\n      </trkpt>\n").replace(",","."));
                    // Same vertex rule as rysuj_sektor: sector2-sector1+1 points, stepping
                    // upward from sector1.
                    for(int j=0;j<(sector2>=sector1 ? sector2-sector1 : sector2+360-sector1)+1;j++){
                        out.write(("        <trkpt lat=\""+new utils().destLat(AntennaLatitude, AntennaLongitude,sector1+j,temp[3])+"\" lon=\""+new utils().destLon(AntennaLatitude, AntennaLongitude,sector1+j,temp[3])+"\">\n        <ele>0</ele>\n        <time>1970-01-01T00:00:00Z</time>\n        <hdop>0</hdop>\n        </trkpt>\n").replace(",","."));
                    }

                    out.write(("        <trkpt lat=\""+AntennaLatitude+"\" lon=\""+AntennaLongitude+"\">\n        <ele>0</ele>\n        <time>1970-01-01T00:00:00Z</time>\n        <hdop>0</hdop>\n        </trkpt>\n").replace(",","."));
                    out.write(("        <trkpt lat=\""+AntennaLatitude+"\" lon=\""+AntennaLongitude+"\">\n        <ele>0</ele>\n        <time>1970-01-01T00:00:00Z</time>\n        <hdop>0</hdop>\n        </trkpt>\n").replace(",","."));
                    out.write("  </trkseg>\n");
                    out.write("  </trk>\n");
                }
            }else if(selectedTab==3) {//GPX
                // Tab 3 copies every track of each visible GPX entry, named from the last
                // '/'-separated part of column 1, e.g. "dir/route" gives "route: sector A".
                // Letters restart at A for each file, and all segments of one source track go into
                // a single trkseg.
                databaseGPX dbGPX =  new databaseGPX(this);
                Cursor res = dbGPX.getVisible();
                while (res.moveToNext()) {
                    String GPXpath       = res.getString(2);
                    String tab[] = res.getString(1).split("/");
                    String trackName = tab[tab.length-1];
                    GPXParser parser = new GPXParser();  // consider injecting this object
                    try {
                        File input2 = new File(GPXpath);
                        Gpx parsedGpx = parser.parse(new FileInputStream(input2)); // consider using a background thread
                        if (parsedGpx == null) {// error parsing track
                        } else {
                            List<Track> tracks = parsedGpx.getTracks();
                            for (int i = 0; i < tracks.size(); i++) {
                                out.write("  <trk>\n");
                                Character letter = Character.valueOf((char)(65+i));
                                out.write("    <name>"+trackName+ ": sector "+letter+"</name>\n");
                                out.write("    <desc>"+trackName+":"+" sector "+letter+"</desc>\n");
                                out.write("  <trkseg>\n");

                                Track track = tracks.get(i);
                                List<TrackSegment> segments = track.getTrackSegments();
                                for (int j = 0; j < segments.size(); j++) {
                                    TrackSegment segment = segments.get(j);
                                    List<TrackPoint> points = segment.getTrackPoints();
                                    for (int k = 0; k < points.size(); k++) {
                                        out.write(("        <trkpt lat=\""+points.get(k).getLatitude()+"\" lon=\""+points.get(k).getLongitude()+"\">\n        <ele>0</ele>\n        <time>1970-01-01T00:00:00Z</time>\n        <hdop>0</hdop>\n        </trkpt>\n").replace(",","."));
                                    }
                                }
                                out.write("  </trkseg>\n");
                                out.write("  </trk>\n");
                            }
                        }
                    } catch (Exception e) {// error found while handling gpx file
                        e.printStackTrace();
                    }
                }
                res.close();
                dbGPX.close();
            }else if(selectedTab==2) { //database
                // Tab 2 decodes each row again, so wykaz matches the row being written; letters
                // restart at A for each row, and each outline centres on that row's position.
                databaseSector dbS =  new databaseSector(this);
                Cursor res = dbS.getVisible();
                while (res.moveToNext()) {
                    latitude        = res.getDouble(1);
                    Longitude       = res.getDouble(2);
                    String sectorDef  = res.getString(6);
                    MultiAzimuthDecodeString(sectorDef);
                    // sector bounds carry over to the next entry when it defines none
                    Double sector1 = 0.0;
                    Double sector2 = 0.0;
                    for(int i=0; i<wykaz.size();i++) {
                        Double[] temp = wykaz.get(i);
                        if( (temp[1]<0)&&(temp[2]<0) ){ //wszystkie sektory
                        }else if( (temp[2]<0) && (temp[1]>=0) ){ //sektor jednoazymutalny
                            sector1 = temp[0]-(temp[1]/2);
                            sector2 = temp[0]+(temp[1]/2);
                        }else if( (temp[1]>=0) && (temp[2]>=0) ) { //sektor dwuazymutalny
                            sector1 = temp[1];
                            sector2 = temp[2];
                        }
                        out.write("  <trk>\n");
                        Character letter = Character.valueOf((char)(65+i));
                        out.write("    <name>sector "+letter+"</name>\n");
                        out.write("    <desc>sector "+letter+"</desc>\n");
                        out.write("  <trkseg>\n");
                        out.write(("        <trkpt lat=\""+latitude+"\" lon=\""+Longitude+"\">\n        <ele>0</ele>\n        <time>1970-01-01T00:00:00Z</time>\n        <hdop>0</hdop>\n        </trkpt>\n").replace(",","."));
                        out.write(("        <trkpt lat=\""+new utils().destLat(latitude, Longitude, sector1, temp[3])+"\" lon=\""+ new utils().destLon(latitude,Longitude,sector1,temp[3])+"\">\n        <ele>0</ele>\n        <time>1970-01-01T00:00:00Z</time>\n        <hdop>0</hdop>\n      </trkpt>\n").replace(",","."));
                        for(int j=0;j<(sector2>=sector1 ? sector2-sector1 : sector2+360-sector1)+1;j++){
                            out.write(("        <trkpt lat=\""+new utils().destLat(latitude, Longitude,sector1+j,temp[3])+"\" lon=\""+new utils().destLon(latitude, Longitude,sector1+j,temp[3])+"\">\n        <ele>0</ele>\n        <time>1970-01-01T00:00:00Z</time>\n        <hdop>0</hdop>\n        </trkpt>\n").replace(",","."));
                        }

                        out.write(("        <trkpt lat=\""+latitude+"\" lon=\""+Longitude+"\">\n        <ele>0</ele>\n        <time>1970-01-01T00:00:00Z</time>\n        <hdop>0</hdop>\n        </trkpt>\n").replace(",","."));
                        out.write(("        <trkpt lat=\""+latitude+"\" lon=\""+Longitude+"\">\n        <ele>0</ele>\n        <time>1970-01-01T00:00:00Z</time>\n        <hdop>0</hdop>\n        </trkpt>\n").replace(",","."));
                        out.write("  </trkseg>\n");
                        out.write("  </trk>\n");
                    }
                }
                res.close();
                dbS.close();
            }

            out.write("</gpx>");

            out.close();
            // The raw log stays in AntennaPointer/txt as _<stamp>.txt.
            if(input.exists()){input.renameTo(_file);}
        }
        catch (IOException e) { }

    }
    /**
     * Creates AntennaPointer first, then its gpx and txt subfolders; mkdir makes only one level,
     * so the parent has to exist before the children.
     */
    void checkFolders(){
        File path = new File( Environment.getExternalStorageDirectory() + "/AntennaPointer" );
        if( !path.isDirectory() ) {
            path = new File(Environment.getExternalStorageDirectory().toString()+"/AntennaPointer");
            path.mkdir();
        }
        path = new File( Environment.getExternalStorageDirectory() + "/AntennaPointer/gpx" );
        if( !path.isDirectory() ) {
            path = new File(Environment.getExternalStorageDirectory().toString()+"/AntennaPointer/gpx");
            path.mkdir();
        }
        path = new File( Environment.getExternalStorageDirectory() + "/AntennaPointer/txt" );
        if( !path.isDirectory() ) {
            path = new File(Environment.getExternalStorageDirectory().toString()+"/AntennaPointer/txt");
            path.mkdir();
        }
    }
    /**
     * Same outline as rysuj_sektor, but around the given position AL, AN instead of the antenna
     * fields.
     */
    void rysuj_sektor_db(double from, double to, double distance, double AL, double AN){
        LatLng start = new LatLng(AL, AN);
        lista_sektorow.add(start);
        lista_sektorow.add( new LatLng(new utils().destLat(AL, AN, from, distance), new utils().destLon(AL, AN, from, distance)));
        // A fractional span steps past 'to', e.g. from 75 to 105.5 gives 30.5 + 1 = 31.5, so i
        // runs 0 to 31 and the last vertex is at 106.
        for(int i=0;i<(to>=from ? to-from : to+360-from)+1;i++){
            lista_sektorow.add(new LatLng(new utils().destLat(AL, AN, from+i,distance), new utils().destLon(AL, AN, from+i,distance)));
        }
        lista_sektorow.add(start);

    }
    /**
     * Binder handed out by onBind; getService gives clients in the same process direct access to
     * this service.
     */
    public class LocalBinder extends Binder {
        logowanieTrasy getService() {
            // Return this instance so clients can call public methods
            return logowanieTrasy.this;
        }
    }
    /**
     * Runs on the Timer thread every vadilation_beep seconds and plays a 250 ms tone while the
     * latest fix is outside; inside, it stays silent.
     */
    class checkSector extends TimerTask {

        @Override
        public void run() {
            if( !wSektorze){
                toneGen.startTone(93,250);
            }
        }
    }
    @Override
    public boolean stopService(Intent name) {
        this.stopSelf();
        return super.stopService(name);
    }

    /**
     * Stops the service on its second run: the first run raises ogranicznik_czasu from 0 to 1, and
     * any later run with the counter at 1 or more removes the notification and calls stopSelf.
     */
    class turn_off extends TimerTask {

        @Override
        public void run() {
            if(ogranicznik_czasu>=1 ) {
                stopForeground(true);
                stopSelf();
            }
            else {ogranicznik_czasu=ogranicznik_czasu+1;}

        }
    }
}
