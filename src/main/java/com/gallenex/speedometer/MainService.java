/*
 * Runs a foreground location service that turns fused location fixes and GPS satellite status into
 * speed, distance, altitude and timing figures, kept mostly in static fields that MainActivity
 * reads. Startup runs onStartCommand, startGpsTracking, the Play Services connection, onConnected
 * and requestLocationUpdates. Each fix then passes through onLocationChanged and handleGpsFix into
 * the distance filter and startEngine. Each satellite event refreshes the counts and runs an
 * engine tick on a new thread, which updates the clock and checks the configured targets.
 * Announcements and point sounds share one MediaPlayer through two queues and busy flags, and
 * stopTracking tears everything down.
 */
package com.gallenex.speedometer;

import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.Color;
import android.location.GpsSatellite;
import android.location.GpsStatus;
import android.location.Location;
import android.location.LocationManager;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.text.Editable;
import android.text.format.DateFormat;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.RemoteViews;
import android.widget.TextView;
import android.widget.Toast;

import android.support.v4.app.ActivityCompat;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.NativeExpressAdView;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;

import java.io.IOException;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.List;

public class MainService extends Service implements GpsStatus.Listener,
		GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener,
		LocationListener {
	/**
	 * Handler on the main looper, created in onCreate and cleared in onDestroy; static helpers
	 * post UI work and delayed odometer saves through it, so it is non-null only while the service
	 * exists.
	 */
	public static Handler mainHandler = null;
	/**
	 * The running service, set in onCreate and cleared in onDestroy; most static helpers return
	 * early when it is null, which is how they tell whether tracking state exists.
	 */
	public static MainService instance = null;
	final String googlePlayServicesPackage = "com.google.android.gms";
	/**
	 * Distances are in metres: addDistanceSegment adds each accepted segment to these counters,
	 * and the display formatters divide by 1000 before any unit conversion.
	 */
	public static float tripDistance = 0;
	public static float odometerDistance = 0;
	public static float intervalDistance = 0;
	public static float lastTripDistance = 0;
	/**
	 * Current speed in km/h, derived from the fix speed in m/s; every speed field here is stored
	 * in km/h and converted only for display.
	 */
	static float currentSpeed = 0;
	public static float maxSpeed = 0;
	/**
	 * Highest speed of the current record set in km/h; its value picks which family of altitude,
	 * average-speed and time records is written (up to 200, above 200, below 10).
	 */
	public static float speedAtMaxRecord = 0;
	static float averageSpeed = 0;
	/**
	 * -10916 marks an altitude record as not yet set; updateSpeedStatistics and
	 * updateSettingsDisplay test for this exact value, and resetBestRecords restores it.
	 */
	public static double maxAltitude = -10916;
	public static double maxAltitudeAbove200 = -10916;
	public static double maxAltitudeBelow10 = -10916;
	public static double minAltitude = -10916;
	/**
	 * Elapsed milliseconds captured by recordDistanceTimes as the interval distance nears each
	 * mark; resetBestRecords puts them back to 1.
	 */
	public static long timeAt1Km = 1L;
	public static long timeAt2Km = 1L;
	public static long timeAt5Km = 1L;
	public static long timeAt10Km = 1L;
	public static long timeAt20Km = 1L;
	public static long timeAt50Km = 1L;
	public static long timeAt100Km = 1L;
	public static long timeAt200Km = 1L;
	public static long timeAt500Km = 1L;
	public static long timeAt1000Km = 1L;
	public static long timeAt2000Km = 1L;
	public static long timeAt4000Km = 1L;
	public static long timeAt8000Km = 1L;
	public static long timeAt12000Km = 1L;
	public static long timeAt14000Km = 1L;
	public static long timeAt16000Km = 1L;
	/**
	 * Same marks as the timeAt fields, written instead of them once speedAtMaxRecord is above 200
	 * km/h.
	 */
	public static long highSpeedTimeAt1Km = 1L;
	public static long highSpeedTimeAt2Km = 1L;
	public static long highSpeedTimeAt5Km = 1L;
	public static long highSpeedTimeAt10Km = 1L;
	public static long highSpeedTimeAt20Km = 1L;
	public static long highSpeedTimeAt50Km = 1L;
	public static long highSpeedTimeAt100Km = 1L;
	public static long highSpeedTimeAt200Km = 1L;
	public static long highSpeedTimeAt500Km = 1L;
	public static long highSpeedTimeAt1000Km = 1L;
	public static long highSpeedTimeAt2000Km = 1L;
	public static long highSpeedTimeAt4000Km = 1L;
	public static long highSpeedTimeAt8000Km = 1L;
	public static long highSpeedTimeAt12000Km = 1L;
	public static long highSpeedTimeAt14000Km = 1L;
	public static long highSpeedTimeAt16000Km = 1L;
	/**
	 * Average speed in km/h captured as the interval distance nears each mark while
	 * speedAtMaxRecord is at most 200; the 12000 to 16000 fields are also written in the above-200
	 * family.
	 */
	public static float avgSpeedAt1Km = 0;
	public static float avgSpeedAt2Km = 0;
	public static float avgSpeedAt5Km = 0;
	public static float avgSpeedAt10Km = 0;
	public static float avgSpeedAt20Km = 0;
	public static float avgSpeedAt50Km = 0;
	public static float avgSpeedAt100Km = 0;
	public static float avgSpeedAt200Km = 0;
	public static float avgSpeedAt500Km = 0;
	public static float avgSpeedAt1000Km = 0;
	public static float avgSpeedAt2000Km = 0;
	public static float avgSpeedAt4000Km = 0;
	public static float avgSpeedAt8000Km = 0;
	public static float avgSpeedAt12000Km = 0;
	public static float avgSpeedAt14000Km = 0;
	public static float avgSpeedAt16000Km = 0;
	/**
	 * Average speed converted to miles per hour, captured near each mark from 1 to 8000 km only
	 * when speedAtMaxRecord is above 200.
	 */
	public static float avgMphAt1Km = 0;
	public static float avgMphAt2Km = 0;
	public static float avgMphAt5Km = 0;
	public static float avgMphAt10Km = 0;
	public static float avgMphAt20Km = 0;
	public static float avgMphAt50Km = 0;
	public static float avgMphAt100Km = 0;
	public static float avgMphAt200Km = 0;
	public static float avgMphAt500Km = 0;
	public static float avgMphAt1000Km = 0;
	public static float avgMphAt2000Km = 0;
	public static float avgMphAt4000Km = 0;
	public static float avgMphAt8000Km = 0;
	public static String startTimeLabel = "Start\nTime";
	public static long elapsedMillis;
	/**
	 * Clock text shaped days:hours:minutes:seconds:milliseconds, rebuilt by updateElapsedTime on
	 * each engine tick.
	 */
	public static String elapsedTimeText = "0:00:00:00:000";
	/**
	 * First and second speed limits in km/h; checkTriggers announces each once per arming, and 0
	 * disables a limit.
	 */
	public static float speedMax1 = 75;
	public static float speedMax2 = 80;
	/**
	 * Display unit: "Km/Hour" and "Mile/Hour" are tested by name, and any other value is treated
	 * as knots by every conversion and formatter.
	 */
	public static String speedUnit = "Km/Hour";
	/**
	 * Target top speed and minimum average speed in km/h; 0 disables the check in checkTriggers.
	 */
	public static float targetTopSpeed = 0;
	public static float minimumAverageSpeed = 0;
	/**
	 * Target distances in kilometres; checkTriggers multiplies them by 1000 to compare with the
	 * metre counters, and 0 disables them.
	 */
	public static float targetTripDistance = 0;
	public static float targetOdometerDistance = 0;
	/**
	 * Target altitude in metres; the sign of the value chooses whether reaching or dropping below
	 * it is announced, and -10916 means not set.
	 */
	public static float targetAltitude = -10916;
	/**
	 * Best time in milliseconds from standing still to each speed in km/h; -1 means no run
	 * recorded yet.
	 */
	public static long bestTimeTo40Kmh = -1;
	public static long bestTimeTo60Kmh = -1;
	public static long bestTimeTo80Kmh = -1;
	public static long bestTimeTo100Kmh = -1;
	public static long bestTimeTo120Kmh = -1;
	public static long bestTimeTo140Kmh = -1;
	public static long bestTimeTo160Kmh = -1;
	public static long bestTimeTo180Kmh = -1;
	public static long bestTimeTo200Kmh = -1;
	public static long bestTimeTo240Kmh = -1;
	/**
	 * Snapshots of recent fixes for the diagnosis dialogs; appendLogLine empties the list once it
	 * holds 60 entries.
	 */
	public static List<String> logLines = new ArrayList<String>();
	/**
	 * Status line shown in the real-time dialog; connection callbacks and updateStatusText
	 * overwrite it.
	 */
	private static String gpsStatusMessage = "???";
	public static int defaultSetting = 3;
	public static int speedSampleLimit = 100;
	public static int distanceSampleLimit = 100;
	/**
	 * Counts non-forced odometer saves so only every twentieth call writes to storage.
	 */
	static int saveCounter = 0;
	public static boolean enabledFlag = true;
	public static String speedText = "0.00";
	public static String maxSpeedText = "0.00";
	public static String averageSpeedText = "0.00";
	public static String altitudeDisplayText = "0.00";
	public static String engineDistanceText = "0.00";
	public static String tripDistanceText = "0.00";
	public static String odometerDistanceText = "0.00";
	/**
	 * Direction setting read from preferences: -1 selects automatically, while 1 and 2 fix the
	 * engine direction in decideDirectionMode.
	 */
	public static int directionDetectionMode = -1;
	public static SharedPreferences preferences = null;
	public static SharedPreferences.OnSharedPreferenceChangeListener preferenceListener = null;
	/**
	 * Audio switches loaded by loadAudioSettings and kept current by its preference listener; the
	 * mute flags change player volume at once, and the disable flags drop future announcements.
	 */
	static boolean audioMuted = false;
	static boolean disableAllAnnouncements = false;
	static boolean mutePointAudio = false;
	static boolean disablePoints = false;
	static boolean muteEngineAudio = false;
	static boolean disableEngineMessages = false;
	static boolean muteNoSignalWarning = false;
	static boolean gpsSignalWarningDisabled = false;
	/**
	 * Requested location update interval in milliseconds, read from preferences and used by
	 * createLocationRequest.
	 */
	static long locationIntervalMs = 1000L;
	static int retryLimit = 10;
	/**
	 * Non-null once audio settings are loaded; loadAudioSettings returns early when it is set, so
	 * settings load once per process.
	 */
	static SharedPreferences audioPreferences = null;
	static SharedPreferences.OnSharedPreferenceChangeListener audioPreferenceListener = null;
	/**
	 * Volume levels passed through levelToVolume before reaching the player.
	 */
	public static int engineVolume = 50;
	public static int pointVolume = 50;
	public static int demoVolume = 50;
	public static String lastMessage = "";
	private static AudioManager audioManager = null;
	private static AudioFocusListener audioFocusListener = null;
	/**
	 * Audio-focus settings for point audio and engine audio, turned into focus gain types by
	 * mapAudioFocusType.
	 */
	public static int pointFocusMode = 2;
	public static int engineFocusMode = 2;
	static String notificationChannelId = "tr_general";
	/**
	 * One Toast reused by showToast, so a new message replaces the text shown instead of stacking
	 * toasts.
	 */
	private static Toast toast = null;
	public static boolean notificationsEnabled = false;
	private static List<Object> retainedObjects = new ArrayList<Object>();

	/**
	 * True from startGpsTracking until stopTracking; the engine, the watchdog and the progress bar
	 * do nothing while it is false.
	 */
	public boolean active = false;
	/**
	 * Guards against a second watchdog chain while one is already scheduled.
	 */
	boolean watchDogScheduled = false;
	/**
	 * Set when tracking starts with GPS on; stopTracking queues the gpsStopped announcement only
	 * while it is true, so a repeated stop announces once.
	 */
	boolean gpsEnabledFlag = true;
	String oldStatusLabel = "Old";
	String interruptedStatusLabel = "Interrupted";
	String dataSourceLabel = "Cached";
	String satellitesInViewText = "??";
	String distanceText = "0 Meters";
	String gpsConnectionState = "Disconnected";
	/**
	 * Origin fix for distanceText: onConnected sets it to an empty Location, and handleGpsFix
	 * replaces it with the first real fix.
	 */
	Location lastLocation;
	Location currentLocation;
	boolean locationReceived = false;
	LocationManager locationManager;
	GpsStatus gpsStatus = null;
	/**
	 * Output array for Location.distanceBetween; index 0 receives the distance in metres.
	 */
	float[] distanceResult = new float[5];
	double latitude;
	double longitude;
	String latitudeText;
	String latitudeDmsText;
	String longitudeText;
	String longitudeDmsText;
	String accuracyText;
	String altitudeMetersText;
	String bearingText;
	String speedMpsText;
	String speedKmhText;
	String timeText;
	/**
	 * Makes gpsStarted announce only on the first fix of a tracking session; stopTracking sets it
	 * back.
	 */
	boolean firstGpsEvent = true;
	/**
	 * True when at least one satellite is used in a fix; updateGpsSignalState clears it whenever
	 * fewer than four satellites are in view.
	 */
	boolean hasGpsFix = false;
	boolean gpsProviderEnabled = false;
	/**
	 * Ticks left before the next no-signal warning, and the multiplier that lengthens the wait
	 * after each warning.
	 */
	int gpsSignalWaitCount = 20;
	int gpsSignalLossCount = 1;
	/**
	 * Once four or more, the next audio completion stops tracking and resets the engine and
	 * displays.
	 */
	int routeCompletedCounter = 0;
	int waitLimit = 300;
	boolean originSet = false;
	GoogleApiClient apiClient;
	LocationRequest locationRequest;
	/**
	 * Distance in metres that movement away from the stationary reference fix must exceed before
	 * distance counting resumes; 0 means not yet computed.
	 */
	float segmentDistanceThreshold = 0;
	float[] distanceBuffer = null;
	/**
	 * State of the distance filter: the most accurate stationary fix, the first moving fix
	 * compared with it, the start of the open segment and the latest fix.
	 */
	Location referenceLocation = null;
	Location candidateLocation = null;
	Location segmentStartLocation = null;
	Location latestLocation = null;
	/**
	 * Set back to true by every reset so the next fix starts a new segment.
	 */
	boolean awaitingFirstFix = true;
	boolean awaitingSecondFix = true;
	float lastSegmentDistance = 0;
	float[] segmentDistanceResult = new float[5];
	float engineDistance = 0;
	float currentAccuracy = 0;
	/**
	 * Last speed in km/h taken while a fix was held; -1 until the first one.
	 */
	float lastFixedSpeed = -1;
	double maxSpeedLatitude = 0;
	double maxSpeedLongitude = 0;
	String maxSpeedTimeText = "";
	String maxSpeedDateText = "";
	long startNanos;
	long nowNanos;
	long elapsedNanos;
	String zeroTimeText = "00:00:00";
	int elapsedSeconds;
	int elapsedMinutes;
	int elapsedHours;
	int elapsedDaysRaw;
	long elapsedMillisPart;
	int secondsPart;
	int minutesPart;
	int hoursPart;
	int daysPart;
	/**
	 * Current speed truncated to whole km/h, so anything under 1 km/h counts as standing still in
	 * the distance filter.
	 */
	float currentSpeedRounded = 0;
	float speedMetersPerSec = 0;
	long fixTime = 0;
	int satellitesInViewCount = 0;
	int satellitesInUseCount = 0;
	double altitudeMeters = 0;
	/**
	 * Sum and count of all per-fix speeds, from which averageSpeed is the plain mean.
	 */
	double speedSum = 0;
	int speedSamples = 0;
	/**
	 * Counts zero-speed fixes up to five before zero-to-speed timing is armed.
	 */
	int zeroSpeedSamples = 0;
	boolean readyAnnounced = false;
	long zeroSpeedStartNanos = 0;
	long zeroSpeedEndNanos = 0;
	/**
	 * The last six fix speeds in m/s, oldest removed first.
	 */
	List<Float> speedHistory = new ArrayList<Float>();
	Dialog gpsRealTimeDialog = null;
	TextView okTextView = null;
	EditText dialogInput = null;
	TextView secondaryTextView = null;
	/**
	 * Stops scheduleDialogDismiss from queueing a second dismissal of the same dialog.
	 */
	boolean dialogDismissPending = false;
	List<Scroller> routePoints = null;
	List<Scroller> routeBackup = null;
	boolean routeReady = true;
	boolean resetPending = false;
	boolean engineStarted = false;
	boolean engineBeingStarted = false;
	int currentDirection = 0;
	boolean autoSelectDirection = true;
	int pointCounter = 0;
	float speedBaselineA = -1;
	float speedBaselineB = -1;
	float speedBaselineC = -1;
	float speedBaselineD = -1;
	long baselineTimeA = 0;
	long baselineTimeB = 0;
	List<Scroller> executedPoints = null;
	List<Scroller> currentRoute = null;
	/**
	 * Set while one engine tick runs checkTriggers; executeEngine drops overlapping ticks while it
	 * is set.
	 */
	boolean engineBusy = false;
	NumberFormat twoDigitFormat = null;
	NumberFormat threeDigitFormat = null;
	/**
	 * Armed flags let each target announce once; the audio completion path re-arms them after a
	 * delay through resetCooldowns.
	 */
	boolean speedMax1Armed = true;
	boolean speedMax2Armed = true;
	boolean topSpeedArmed = true;
	boolean minAverageArmed = true;
	boolean tripDistanceArmed = true;
	boolean odometerArmed = true;
	boolean altitudeArmed = true;
	/**
	 * Cooldown flags allow only one pending re-arm timer per target; the retry counts stop trip,
	 * odometer and altitude re-arming after two rounds.
	 */
	boolean speedMax1Cooldown = true;
	boolean speedMax2Cooldown = true;
	boolean topSpeedCooldown = true;
	boolean minAverageCooldown = true;
	boolean tripDistanceCooldown = true;
	int tripDistanceRetryCount = 0;
	boolean odometerCooldown = true;
	int odometerRetryCount = 0;
	boolean altitudeCooldown = true;
	int altitudeRetryCount = 0;
	float[] altitudeSamples = new float[5];
	/**
	 * True while the shared player is busy with a point or a message; both queues check it, so
	 * only one sound plays at a time.
	 */
	boolean pointBusy = false;
	List<Scroller> pointQueue = null;
	Scroller currentPoint = null;
	/**
	 * Source of the loaded sound: 1 is a point audio file and 2 is a bundled asset; volume and
	 * mute rules depend on it.
	 */
	int audioSourceType = 1;
	/**
	 * Marks that the coming playback completion belongs to an engine message rather than a point,
	 * so the completion handler takes the message path.
	 */
	boolean skipCompletion = false;
	int completionDelayMs = 0;
	MediaPlayer mediaPlayer = null;
	/**
	 * Most recent message passed to playEngineMessage, recorded even when announcements are
	 * disabled; isDemoVersion reads it.
	 */
	AnnouncementType pendingMessage = AnnouncementType.engineStarted;
	boolean messageBusy = false;
	List<AnnouncementType> messageQueue = null;
	/**
	 * True only while the no-signal sound is the current announcement; applyEngineMute can silence
	 * it on its own.
	 */
	boolean gpsSignalWarningPending = false;
	boolean engineRestartPending = false;
	/**
	 * Engine progress bar value stepping 0 to 100 by 10, advanced by nextEngineProgress.
	 */
	int progressValue = 0;
	float volumeScale = 1;
	Dialog tempDialog = null;
	TextView dialogTitleText = null;
	TextView dialogBodyText = null;
	TextView dialogFooterText = null;
	List<Scroller> routeListA = null;
	List<Scroller> routeListB = null;
	List<Scroller> routeListC = null;
	List<Scroller> routeListD = null;
	String noKeyPrefix = "";
	String prefKeyNamesFileNames = "com.gallenex.androidbusroot_names_file_names_pref_key";
	String prefKeyNames = "com.gallenex.androidbusroot_names_pref_key";
	String prefKeyDetails1 = "com.gallenex.androidbusroot_details_1_pref_key";
	String prefKeyDetails2 = "com.gallenex.androidbusroot_details_2_pref_key";
	String prefKeyPointType = "com.gallenex.androidbusroot_details_point_type_pref_key";
	String prefKeyPointLatitudes = "com.gallenex.androidbusroot_details_point_latitudes_pref_key";
	String prefKeyPointLongitudes = "com.gallenex.androidbusroot_details_point_longitudes_pref_key";
	String prefKeyPointTolerances = "com.gallenex.androidbusroot_details_point_tolerences_pref_key";
	String prefKeyPointAudioFiles = "com.gallenex.androidbusroot_details_point_audiofiles_pref_key";
	String prefKeyPointStatus = "com.gallenex.androidbusroot_details_point_pointstatus_pref_key";
	String prefKeyPointFromTime = "com.gallenex.androidbusroot_details_point_from_time_pref_key";
	String prefKeyPointToTime = "com.gallenex.androidbusroot_details_point_to_time_pref_key";
	String prefKeyPointFromSpeed = "com.gallenex.androidbusroot_details_point_from_speed_pref_key";
	String prefKeyPointToSpeed = "com.gallenex.androidbusroot_details_point_to_speed_pref_key";
	String prefKeyPointDelay = "com.gallenex.androidbusroot_details_point_delay_pref_key";
	String prefKeyPointPriority = "com.gallenex.androidbusroot_details_point_priority_pref_key";
	String prefKeyPointFromAccuracy = "com.gallenex.androidbusroot_details_point_from_accu_pref_key";
	String prefKeyPointToAccuracy = "com.gallenex.androidbusroot_details_point_to_accur_pref_key";
	String prefKeyPointFromDate = "com.gallenex.androidbusroot_details_point_from_date_pref_key";
	String prefKeyPointToDate = "com.gallenex.androidbusroot_details_point_to_date_pref_key";
	String prefKeyPointOnEveryDates = "com.gallenex.androidbusroot_details_point_on_every_dates_pref_key";
	String prefKeyPointOnEveryMonths = "com.gallenex.androidbusroot_details_point_on_every_months_pref_key";
	String prefKeyPointOnEveryDays = "com.gallenex.androidbusroot_details_point_on_every_days_pref_key";
	String prefKeyPointRepeatNTimes = "com.gallenex.androidbusroot_details_point_repeat_n_times_pref_key";
	String prefKeyPointRepeatForever = "com.gallenex.androidbusroot_details_point_repeat_for_ever_pref_key";
	String prefKeyPointFromOcd = "com.gallenex.androidbusroot_details_point_from_ocd_pref_key";
	String prefKeyPointToOcd = "com.gallenex.androidbusroot_details_point_to_ocd_pref_key";
	String prefKeyPointOnEveryOcd = "com.gallenex.androidbusroot_details_point_on_every_ocd_pref_key";
	String prefKeyPointExcludeAdcse = "com.gallenex.androidbusroot_details_point_exclude_adcse_pref_key";
	List<String> pointNames = null;
	List<String> pointDetails1 = null;
	List<String> pointDetails2 = null;
	List<String> pointTypes = null;
	List<String> pointLatitudeStrings = null;
	List<String> pointLongitudeStrings = null;
	List<String> pointTolerances = null;
	List<String> pointAudioFiles = null;
	List<String> pointStatuses = null;
	List<String> pointFromTimes = null;
	List<String> pointToTimes = null;
	List<String> pointFromSpeeds = null;
	List<String> pointToSpeeds = null;
	List<String> pointDelays = null;
	List<String> pointPriorities = null;
	List<String> pointFromAccuracies = null;
	List<String> pointToAccuracies = null;
	List<String> pointFromDates = null;
	List<String> pointToDates = null;
	List<String> pointOnEveryDates = null;
	List<String> pointOnEveryMonths = null;
	List<String> pointOnEveryDays = null;
	List<String> pointRepeatCounts = null;
	List<String> pointRepeatForever = null;
	List<String> pointFromOcds = null;
	List<String> pointToOcds = null;
	List<String> pointOnEveryOcds = null;
	List<String> pointExcludeFlags = null;
	List<String> pointExcludeAdcseFlags = null;
	boolean routeLoadedFlag = false;
	boolean routeSavedFlag = false;
	boolean routeDirtyFlag = false;
	boolean routeLockedFlag = false;
	final String selectedRoutesPrefsName = "com.gallenex.androidbusselected_routes_sharedpref";
	final String selectedRoutesPrefKey = "com.gallenex.androidbusselected_routes_sharedpref_key";
	String rootNamesPrefName = "com.gallenex.androidbusroot_names_pref_name";
	String rootNamesFileKey = "com.gallenex.androidbusroot_names_file_names_pref_key";
	String rootNamesKey = "com.gallenex.androidbusroot_names_pref_key";
	String rootDetails1Key = "com.gallenex.androidbusroot_details_1_pref_key";
	String rootDetails2Key = "com.gallenex.androidbusroot_details_2_pref_key";
	List<String> selectedRouteNames = null;
	List<String> selectedRouteDetails1 = null;
	List<String> selectedRouteDetails2 = null;
	List<String> selectedRouteTypes = null;
	int maxEngineRetries = 5;
	int engineRetryCount = 0;
	boolean pointsCleared = false;
	List<Location> locationHistory = new ArrayList<Location>();
	boolean dialogShowing = false;
	NativeExpressAdView gpsDiagnosAdView = null;
	boolean diagnosDialogActive = false;
	/**
	 * Text of the open diagnosis or data dialog; while non-null and the diagnosis dialog is
	 * inactive, onLocationChanged rewrites it with the newest log entry.
	 */
	Editable diagnosLogText = null;
	TextView diagnosOkTextView = null;
	EditText diagnosLogsEditText = null;
	Dialog diagnosDialog = null;
	NativeExpressAdView gpsDataAdView = null;
	boolean engineFieldsDialogShowing = false;
	TextView engineFieldsOkTextView = null;
	EditText engineFieldsEditText = null;
	Dialog engineFieldsDialog = null;
	String engineFieldsText = "";
	boolean engineMethodsDialogShowing = false;
	Editable engineMethodsLogText = null;
	TextView engineMethodsOkTextView = null;
	EditText engineMethodsEditText = null;
	Dialog engineMethodsDialog = null;
	/**
	 * Created lazily by initWakeLock together with one partial wake lock, which keeps the CPU
	 * running with the screen off.
	 */
	private PowerManager powerManager = null;
	private PowerManager.WakeLock engineWakeLock = null;
	/**
	 * True while the service is in the foreground with its notification; handleGpsFix and
	 * stopTracking use it so start and stop each happen once.
	 */
	boolean notificationForeground = false;

	/**
	 * Zeros the main gauges, satellite bars and four display texts on the UI thread; the numeric
	 * distance fields are left unchanged.
	 */
	public static void resetDisplaysOnUiThread() {
		if (MainActivity.instance != null) {
			MainActivity.instance.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					MainActivity.instance.initViews();
					MainActivity.instance.speedView.setText("0.00");
					MainActivity.instance.maxSpeedView.setText("0.00");
					MainActivity.instance.avgSpeedView.setText("0.00");
					MainActivity.instance.altitudeView.setText("0.00");
					MainActivity.instance.pointStatusView.setText("0");
					MainActivity.instance.curPointCountView.setText("0");
					MainActivity.instance.curDirectionView.setText("0.00");
					MainActivity.instance.tripDistanceView.setText("0.00");
					MainActivity.instance.pointProgress.setProgress(0);
					MainActivity.instance.engineProgress.setProgress(0);
					MainActivity.instance.satellitesInViewBar.setProgress(0);
					MainActivity.instance.satellitesInUseBar.setProgress(0);
					MainActivity.instance.satellitesInViewLabel.setText("0");
					MainActivity.instance.satellitesInUseLabel.setText("0");
					speedText = "0.00";
					maxSpeedText = "0.00";
					averageSpeedText = "0.00";
					altitudeDisplayText = "0.00";
				}
			});
		}
	}

	/**
	 * Converts a speed typed in the display unit into km/h. For example, 50 in "Mile/Hour" gives
	 * 50 × 1.60934 = 80.47 km/h, and 50 in knots gives 92.6 km/h.
	 */
	static float convertToKmh(float speed) {
		if (!speedUnit.equals("Km/Hour")) {
			if (speedUnit.equals("Mile/Hour")) {
				speed *= 1.60934F;
			} else {
				speed *= 1.852F;
			}
		}
		return speed;
	}

	/**
	 * Asks the user to turn on location; the positive button opens the system location source
	 * settings, and cancel only closes the dialog.
	 */
	public static void showGpsRequiredDialog(final Context context) {
		AlertDialog.Builder alertDialog = new AlertDialog.Builder(context);
		alertDialog.setTitle("GPS Required!");
		alertDialog
				.setMessage("Please turn on the GPS (Location High Accuracy) from the Settings page and tap again.\n\nDo you want to open the Settings page?");
		alertDialog.setPositiveButton("Settings",
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						Intent intent = new Intent(
								Settings.ACTION_LOCATION_SOURCE_SETTINGS);
						context.startActivity(intent);
					}
				});
		alertDialog.setNegativeButton("Cancel",
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.cancel();
					}
				});
		alertDialog.show();
	}

	/**
	 * Persists the odometer as kilometres text, the form loadPreferences reads, under one key.
	 * Nothing is written while the odometer is still zero.
	 */
	public static void saveOdometerBeginning(final Context context, boolean force) {
		if (odometerDistanceText.equals("0.00") || odometerDistance == 0) {
			return;
		}
		// A forced save writes at once on a background thread, because commit blocks on storage,
		// and restarts the counter.
		if (force) {
			new Thread(new Runnable() {
				public void run() {
					SharedPreferences sharedPref = PreferenceManager
							.getDefaultSharedPreferences(context);
					SharedPreferences.Editor editor = sharedPref.edit();
					editor.putString("com.gallenex.androidbusodometer_beginning",
							UiUtils.formatTwoDecimals(odometerDistance / 1000));
					editor.commit();
				}
			}).start();
			saveCounter = 0;
		} else {
			// Otherwise only every twentieth call writes; executeEngine calls this each tick, so
			// the odometer is stored about every twenty engine ticks.
			saveCounter++;
			if (saveCounter >= 20) {
				if (mainHandler != null) {
					// The write is posted to the main handler and then moved to a new thread; the
					// value is read when that thread runs, so it is the odometer at that moment.
					// With no handler, nothing is written, but the counter still restarts.
					mainHandler.post(new Runnable() {
						public void run() {
							new Thread(new Runnable() {
								public void run() {
									SharedPreferences sharedPref = PreferenceManager
											.getDefaultSharedPreferences(context);
									SharedPreferences.Editor editor = sharedPref
											.edit();
									editor.putString(
											"com.gallenex.androidbusodometer_beginning",
											UiUtils.formatTwoDecimals(odometerDistance / 1000));
									editor.commit();
								}
							}).start();
						}
					});
				}
				saveCounter = 0;
			}
		}
	}

	/**
	 * Shows a short message on the main thread through the shared Toast; it requires the service
	 * to exist because the Toast needs the service as its context.
	 */
	public static void showToast(final String message) {
		if (instance == null) {
			return;
		}
		mainHandler.post(new Runnable() {
			public void run() {
				if (toast != null) {
					toast.setText(message);
					toast.show();
				} else {
					toast = Toast.makeText(instance, message, Toast.LENGTH_SHORT);
					toast.show();
				}
			}
		});
	}

	/**
	 * Applies the engine volume to the player whatever is playing; applyAudioMute uses it to
	 * restore sound after a global unmute.
	 */
	public static void applyEngineVolume() {
		if (instance == null || instance.mediaPlayer == null) {
			return;
		}
		float vol = levelToVolume(engineVolume);
		instance.mediaPlayer.setVolume(vol, vol);
	}

	/**
	 * Applies the point volume only when a point file is loaded and all audio is not muted.
	 */
	public static void applyPointVolume() {
		if (audioMuted || instance == null || instance.audioSourceType != 1 || instance.mediaPlayer == null) {
			return;
		}
		float vol = levelToVolume(pointVolume);
		instance.mediaPlayer.setVolume(vol, vol);
	}

	/**
	 * Sets the volume for bundled asset sounds; when the pending message is the demo warning it
	 * uses the engine level, otherwise the demo level.
	 */
	public static void applyAssetVolume() {
		if (audioMuted || instance == null || instance.audioSourceType != 2 || instance.mediaPlayer == null) {
			return;
		}
		if (instance.isDemoVersion()) {
			float vol = levelToVolume(engineVolume);
			instance.mediaPlayer.setVolume(vol, vol);
		} else {
			float vol = levelToVolume(demoVolume);
			instance.mediaPlayer.setVolume(vol, vol);
		}
	}

	/**
	 * Three seconds after a stop, resets engine state and displays if the service still exists but
	 * is inactive; if the service is gone, only the displays are reset, and a restarted active
	 * service is left alone.
	 */
	private static void scheduleResetAfterStop() {
		UiUtils.runDelayed(3000, new UiUtils.Callback() {
			public void execute() {
				if (instance == null) {
					resetDisplaysOnUiThread();
					return;
				}
				if (!instance.active) {
					instance.resetEngineForRouteChange();
					instance.resetEngineForRestart();
					resetDisplaysOnUiThread();
				}
			}
		});
	}

	/**
	 * Advances the progress value 0, 10, … 100 and then wraps to 0; for example 90 becomes 100 and
	 * the next call gives 0. While inactive it stays at 0.
	 */
	private int nextEngineProgress() {
		if (active) {
			if (progressValue == 100) {
				progressValue = 0;
			} else {
				progressValue += 10;
			}
		} else {
			progressValue = 0;
		}
		return progressValue;
	}

	/**
	 * Creates the power manager and wake lock once; later calls reuse them.
	 */
	private void initWakeLock() {
		if (powerManager == null) {
			powerManager = (PowerManager) getSystemService(POWER_SERVICE);
			engineWakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK,
					"EngineWakeLock");
		}
	}

	/**
	 * Puts the service in the foreground with a custom notification view, using the same id on
	 * both branches so stopForeground removes either form.
	 */
	private void startForegroundNotification() {
		if (instance == null) {
			return;
		}
		// From Android O a notification needs a channel, and tapping it opens MainActivity
		// directly through an activity PendingIntent.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			createNotificationChannel();
			RemoteViews views = new RemoteViews(instance.getPackageName(),
					R.layout.save_logs_notification);
			Intent it = new Intent(this, MainActivity.class);
			it.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			PendingIntent intent = PendingIntent.getActivity(this, 0, it, 0);
			Notification.Builder builder = new Notification.Builder(
					getApplicationContext(), notificationChannelId)
					.setContentIntent(intent)
					.setSmallIcon(R.drawable.ic_notification);
			builder.setCustomContentView(views);
			builder.setAutoCancel(false);
			builder.setOngoing(true);
			startForeground(30001, builder.build());
		} else {
			RemoteViews views = new RemoteViews(instance.getPackageName(),
					R.layout.save_logs_notification);
			// Before O the notification is built field by field and marked ongoing and not
			// clearable; tapping it sends a broadcast with the custom action instead of opening an
			// activity.
			Notification notification = new Notification();
			notification.icon = R.drawable.ic_notification;
			notification.tickerText = instance.getString(R.string.app_name);
			notification.contentView = views;
			notification.flags |= Notification.FLAG_NO_CLEAR;
			notification.flags |= Notification.FLAG_ONGOING_EVENT;
			notification.defaults |= 0x40;
			Intent notificationIntent = new Intent(
					"com.gallenex.speedometer.mainservice.notification");
			notification.contentIntent = PendingIntent.getBroadcast(
					instance.getApplicationContext(), 0, notificationIntent,
					PendingIntent.FLAG_UPDATE_CURRENT);
			startForeground(30001, notification);
		}
	}

	private static void stopForegroundNotification() {
		if (instance == null) {
			return;
		}
		instance.stopForeground(true);
		instance.notificationForeground = false;
	}

	/**
	 * Brings MainActivity forward when the notification's broadcast arrives. With no live activity
	 * it starts a fresh task with CLEAR_TOP; otherwise REORDER_TO_FRONT reuses the existing one. A
	 * failed start is caught and printed so the receiver itself does not fail.
	 */
	public static class MainServiceNotificationBodyReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			Log.e("MainService: ", "onReceive()");
			try {
				Intent i = new Intent(context.getApplicationContext(),
						MainActivity.class);
				if (MainActivity.instance == null) {
					Log.e("MainService: ", "mActivityInstance = null");
					i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
							| Intent.FLAG_ACTIVITY_CLEAR_TOP);
					context.startActivity(i);
				} else {
					Log.e("MainService: ", "mActivityInstance != null");
					i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
							| Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED
							| Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
					context.startActivity(i);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Creates the silent, badge-free channel that the foreground notification posts to; creating
	 * it again with the same id is accepted by the platform.
	 */
	@TargetApi(Build.VERSION_CODES.O)
	private void createNotificationChannel() {
		String name = "General";
		int importance = NotificationManager.IMPORTANCE_DEFAULT;
		NotificationChannel channel = new NotificationChannel(notificationChannelId,
				name, importance);
		channel.setDescription("Show messages about the status of the realtime GPS activity.)");
		channel.setSound(null, null);
		channel.setShowBadge(false);

		NotificationManager notificationManager = getSystemService(NotificationManager.class);
		notificationManager.createNotificationChannel(channel);
	}

	/**
	 * Converts km/h to the display unit: 100 km/h gives 62.14 in "Mile/Hour" and 54.00 in knots.
	 */
	static float convertFromKmh(float speed) {
		if (!speedUnit.equals("Km/Hour")) {
			if (speedUnit.equals("Mile/Hour")) {
				speed *= 0.621371F;
			} else {
				speed *= 0.539957F;
			}
		}
		return speed;
	}

	/**
	 * Loads the stored odometer and the direction mode, but only while no service exists, so
	 * values in memory during tracking are never replaced.
	 */
	public static void loadPreferences(Context context) {
		if (instance != null) {
			return;
		}
		SharedPreferences sharedPref = PreferenceManager
				.getDefaultSharedPreferences(context);
		// The stored odometer is read only when both the text and the number are still zero; the
		// stored text is kilometres, so "12.35" becomes 12350 metres.
		if (odometerDistanceText.equals("0.00") && odometerDistance == 0) {
			odometerDistanceText = sharedPref.getString(
					"com.gallenex.androidbusodometer_beginning", "0.00");
			try {
				if (!odometerDistanceText.equals("0.00")) {
					odometerDistance = Float.valueOf(odometerDistanceText) * 1000;
				}
			} catch (NumberFormatException nfe) {
			}
		}
		// An empty or non-numeric direction setting falls back to -1, automatic selection.
		String directionDetection = sharedPref.getString(
				MainPreferencesActivity.directionDetectionModeKey, "-1");
		try {
			if (directionDetection.equals("")) {
				directionDetectionMode = -1;
			} else {
				directionDetectionMode = Integer.valueOf(directionDetection)
						.intValue();
			}
		} catch (NumberFormatException nfe) {
			directionDetectionMode = -1;
		}
	}

	/**
	 * Appends a line to the engine-methods dialog only while that dialog is showing; the tag is
	 * not used. The append is posted to the UI thread because the text belongs to an EditText.
	 */
	static void appendDebugLog(String tag, final String message) {
		if (instance == null) {
			return;
		}
		if (!instance.engineMethodsDialogShowing) {
			return;
		}
		final String line = message + "\n";
		if (MainActivity.instance == null) {
			return;
		}
		MainActivity.instance.runOnUiThread(new Runnable() {
			public void run() {
				instance.engineMethodsLogText.append(line);
			}
		});
	}

	/**
	 * Stores the unit and all limits and targets in a private preferences file with a blocking
	 * commit; loadSpeedSettings reads the same keys.
	 */
	public static void saveSpeedSettings(Context context) {
		SharedPreferences sharedPref = context.getSharedPreferences(
				"com.gallenex.speedometerspeedometer_pref", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sharedPref.edit();
		editor.putString("com.gallenex.speedometercurrent_set_unit_key", speedUnit);
		editor.putFloat("com.gallenex.speedometerspeed_max_1_key", speedMax1);
		editor.putFloat("com.gallenex.speedometerspeed_max_2_key", speedMax2);
		editor.putFloat("com.gallenex.speedometertarget_top_speed_key",
				targetTopSpeed);
		editor.putFloat("com.gallenex.speedometermin_avg_speed_key",
				minimumAverageSpeed);
		editor.putFloat("com.gallenex.speedometertarget_trip_distance_key",
				targetTripDistance);
		editor.putFloat("com.gallenex.speedometertarget_odometer_distance_key",
				targetOdometerDistance);
		editor.putFloat("com.gallenex.speedometertarget_altitude_key",
				targetAltitude);
		editor.commit();
	}

	/**
	 * Reads the unit, limits and targets back, keeping the current values as defaults when a key
	 * is absent.
	 */
	public static void loadSpeedSettings(Context context) {
		SharedPreferences sharedPref = context.getSharedPreferences(
				"com.gallenex.speedometerspeedometer_pref", Context.MODE_PRIVATE);
		speedUnit = sharedPref.getString(
				"com.gallenex.speedometercurrent_set_unit_key", speedUnit);
		speedMax1 = sharedPref.getFloat(
				"com.gallenex.speedometerspeed_max_1_key", speedMax1);
		speedMax2 = sharedPref.getFloat(
				"com.gallenex.speedometerspeed_max_2_key", speedMax2);
		targetTopSpeed = sharedPref.getFloat(
				"com.gallenex.speedometertarget_top_speed_key", targetTopSpeed);
		minimumAverageSpeed = sharedPref.getFloat(
				"com.gallenex.speedometermin_avg_speed_key", minimumAverageSpeed);
		targetTripDistance = sharedPref.getFloat(
				"com.gallenex.speedometertarget_trip_distance_key",
				targetTripDistance);
		targetOdometerDistance = sharedPref.getFloat(
				"com.gallenex.speedometertarget_odometer_distance_key",
				targetOdometerDistance);
		targetAltitude = sharedPref.getFloat(
				"com.gallenex.speedometertarget_altitude_key", targetAltitude);
	}

	/**
	 * Pushes the current display texts to MainActivity on the UI thread, but only while the
	 * activity exists and is active. It shows "0.00" trip distance when no service is running.
	 */
	public static void updateDisplays(Context context) {
		loadPreferences(context);
		if (MainActivity.instance == null) {
			return;
		}
		if (!MainActivity.instance.active) {
			return;
		}
		MainActivity.instance.runOnUiThread(new Runnable() {
			public void run() {
				MainActivity.instance.initViews();
				MainActivity.instance.speedView.setText(speedText);
				MainActivity.instance.maxSpeedView.setText(maxSpeedText);
				MainActivity.instance.avgSpeedView.setText(averageSpeedText);
				MainActivity.instance.altitudeView.setText(altitudeDisplayText);
				if (instance != null) {
					MainActivity.instance.tripDistanceView.setText(tripDistanceText);
				} else {
					MainActivity.instance.tripDistanceView.setText("0.00");
				}
				MainActivity.instance.odometerView
						.setText(odometerDistanceText);
			}
		});
	}

	/**
	 * Loads all audio switches, the update interval and the focus modes once per process, then
	 * builds a change listener that reloads only the key that changed.
	 */
	public static void loadAudioSettings(Context context) {
		Log.e("MainService: ",
				"initAndReadAudioSettingsActivityData()");
		if (audioPreferences != null) {
			return;
		}
		audioPreferences = PreferenceManager
				.getDefaultSharedPreferences(context);
		audioMuted = audioPreferences.getBoolean(
				ActivityAudioSettings.muteAllAudioKey, false);
		disableAllAnnouncements = audioPreferences.getBoolean(
				ActivityAudioSettings.disableAllAudioKey, false);
		mutePointAudio = audioPreferences.getBoolean(
				ActivityAudioSettings.mutePointAudioKey, false);
		disablePoints = audioPreferences.getBoolean(
				ActivityAudioSettings.disablePointAudioKey, false);
		muteEngineAudio = audioPreferences.getBoolean(
				ActivityAudioSettings.muteEngineAudioKey, false);
		disableEngineMessages = audioPreferences.getBoolean(
				ActivityAudioSettings.disableEngineAudioKey, false);
		muteNoSignalWarning = audioPreferences.getBoolean(
				ActivityAudioSettings.muteEngineAudioNoSignalKey, false);
		gpsSignalWarningDisabled = audioPreferences.getBoolean(
				ActivityAudioSettings.disableEngineAudioNoSignalKey, false);
		locationIntervalMs = audioPreferences.getLong(
				ActivityAudioSettings.gpsUpdateSpeedKey, 1000L);
		VolumeControlPreference.loadSettings(context);
		GpsSpeedControlPreference.loadSettings(context);
		String focusPoint = audioPreferences.getString(
				ActivityAudioSettings.audioFocusPointsAudioKey, "2");
		// An empty or non-numeric focus setting falls back to 2, which mapAudioFocusType turns
		// into a transient gain.
		try {
			if (focusPoint.equals("")) {
				pointFocusMode = 2;
			} else {
				pointFocusMode = Integer.valueOf(focusPoint).intValue();
			}
		} catch (NumberFormatException nfe) {
			pointFocusMode = 2;
		}
		String focusEngine = audioPreferences.getString(
				ActivityAudioSettings.audioFocusEngineAudioKey, "2");
		try {
			if (focusEngine.equals("")) {
				engineFocusMode = 2;
			} else {
				engineFocusMode = Integer.valueOf(focusEngine).intValue();
			}
		} catch (NumberFormatException nfe) {
			engineFocusMode = 2;
		}
		// Mute changes are applied to the player at once through the apply methods, while disable
		// changes only affect later announcements.
		audioPreferenceListener = new SharedPreferences.OnSharedPreferenceChangeListener() {
			public void onSharedPreferenceChanged(SharedPreferences sharedPrereferences, String key) {
				Log.e("MainService: ",
						"mSharedPrefListenerAudioChanged()");
				// Checked on its own rather than in the else-if chain below; the mute-all key
				// matches none of the other keys, so the chain simply falls through.
				if (key.equals(ActivityAudioSettings.muteAllAudioKey)) {
					audioMuted = audioPreferences.getBoolean(
							ActivityAudioSettings.muteAllAudioKey, false);
					if (instance != null) {
						instance.applyAudioMute();
					}
				}
				if (key.equals(ActivityAudioSettings.disableAllAudioKey)) {
					disableAllAnnouncements = audioPreferences
							.getBoolean(
									ActivityAudioSettings.disableAllAudioKey,
									false);
				} else if (key.equals(ActivityAudioSettings.mutePointAudioKey)) {
					mutePointAudio = audioPreferences.getBoolean(
							ActivityAudioSettings.mutePointAudioKey, false);
					if (instance != null) {
						instance.applyPointMute();
					}
				} else if (key.equals(ActivityAudioSettings.disablePointAudioKey)) {
					disablePoints = audioPreferences.getBoolean(
							ActivityAudioSettings.disablePointAudioKey, false);
				} else if (key.equals(ActivityAudioSettings.muteEngineAudioKey)) {
					muteEngineAudio = audioPreferences.getBoolean(
							ActivityAudioSettings.muteEngineAudioKey, false);
					if (instance != null) {
						instance.applyEngineMute();
					}
				} else if (key.equals(ActivityAudioSettings.disableEngineAudioKey)) {
					disableEngineMessages = audioPreferences.getBoolean(
							ActivityAudioSettings.disableEngineAudioKey, false);
				} else if (key.equals(ActivityAudioSettings.muteEngineAudioNoSignalKey)) {
					muteNoSignalWarning = audioPreferences.getBoolean(
							ActivityAudioSettings.muteEngineAudioNoSignalKey, false);
					if (instance != null) {
						instance.applyEngineMute();
					}
				} else if (key
						.equals(ActivityAudioSettings.disableEngineAudioNoSignalKey)) {
					gpsSignalWarningDisabled = audioPreferences
							.getBoolean(
									ActivityAudioSettings.disableEngineAudioNoSignalKey,
									false);
				} else if (key
						.equals(ActivityAudioSettings.audioFocusPointsAudioKey)) {
					String focus = audioPreferences
							.getString(
									ActivityAudioSettings.audioFocusPointsAudioKey,
									"2");
					try {
						if (focus.equals("")) {
							pointFocusMode = 2;
						} else {
							pointFocusMode = Integer.valueOf(focus)
									.intValue();
						}
					} catch (NumberFormatException nfe) {
						pointFocusMode = 2;
					}
				} else if (key
						.equals(ActivityAudioSettings.audioFocusEngineAudioKey)) {
					String focus = audioPreferences
							.getString(
									ActivityAudioSettings.audioFocusEngineAudioKey,
									"2");
					try {
						if (focus.equals("")) {
							engineFocusMode = 2;
						} else {
							engineFocusMode = Integer.valueOf(focus)
									.intValue();
						}
					} catch (NumberFormatException nfe) {
						engineFocusMode = 2;
					}
				}
			}
		};
	}

	// Maps a volume level to a logarithmic volume factor; level 50 is treated as 49.
	static float levelToVolume(int level) {
		if (level == 50) {
			level = 49;
		}
		// Level 0 gives 1 − log 50 / log 50 = 0, and level 49 gives 1 − log 1 / log 50 = 1. Level
		// 25 gives 1 − 3.219 / 3.912 ≈ 0.18, so most of the loudness comes in the top levels.
		return 1F - (float) (Math.log(50 - level) / Math.log(50));
	}

	/**
	 * Shows the limits and targets in the display unit, or "Not Set" when a value is 0. Altitude
	 * is shown in metres without conversion and uses -10916 as its unset value.
	 */
	static void updateSettingsDisplay() {
		if (MainActivity.instance == null) {
			return;
		}
		MainActivity.instance.runOnUiThread(new Runnable() {
			public void run() {
				if (MainService.speedMax1 != 0.0F) {
					MainActivity.instance.speedMaxView1
							.setText(UiUtils.formatTwoDecimals(convertFromKmh(MainService.speedMax1)));
				} else {
					MainActivity.instance.speedMaxView1.setText("Not Set");
				}
				if (MainService.speedMax2 != 0.0F) {
					MainActivity.instance.speedMaxView2
							.setText(UiUtils.formatTwoDecimals(convertFromKmh(MainService.speedMax2)));
				} else {
					MainActivity.instance.speedMaxView2.setText("Not Set");
				}
				if (MainService.targetTopSpeed != 0.0F) {
					MainActivity.instance.targetTopSpeedView
							.setText(UiUtils.formatTwoDecimals(convertFromKmh(targetTopSpeed)));
				} else {
					MainActivity.instance.targetTopSpeedView.setText("Not Set");
				}
				if (MainService.minimumAverageSpeed != 0.0F) {
					MainActivity.instance.minAverageSpeedView
							.setText(UiUtils.formatTwoDecimals(convertFromKmh(minimumAverageSpeed)));
				} else {
					MainActivity.instance.minAverageSpeedView.setText("Not Set");
				}
				// Distances pass through the speed converter, since km to miles and km to nautical
				// miles use the same factors as the speeds.
				if (MainService.targetTripDistance != 0.0F) {
					MainActivity.instance.targetTripView
							.setText(UiUtils.formatTwoDecimals(convertFromKmh(targetTripDistance)));
				} else {
					MainActivity.instance.targetTripView.setText("Not Set");
				}
				if (MainService.targetOdometerDistance != 0.0F) {
					MainActivity.instance.targetOdometerView
							.setText(UiUtils.formatTwoDecimals(convertFromKmh(targetOdometerDistance)));
				} else {
					MainActivity.instance.targetOdometerView.setText("Not Set");
				}
				if (MainService.targetAltitude != -10916.0F) {
					MainActivity.instance.targetAltitudeView
							.setText(UiUtils.formatTwoDecimals(targetAltitude));
				} else {
					MainActivity.instance.targetAltitudeView.setText("Not Set");
				}
			}
		});
	}

	/**
	 * Returns the current speed as display text and, as a side effect, posts the matching unit
	 * label to the UI thread; the string itself is computed on the calling thread.
	 */
	static String formatCurrentSpeed() {
		String currentSpeedString;
		if (speedUnit.equals("Km/Hour")) {
			if (MainActivity.instance != null) {
				MainActivity.instance.runOnUiThread(new Runnable() {
					public void run() {
						MainActivity.instance.commonUnitView.setText("Km/Hour");
					}
				});
			}
			currentSpeedString = UiUtils
					.formatTwoDecimals(MainService.currentSpeed);
		} else if (speedUnit.equals("Mile/Hour")) {
			if (MainActivity.instance != null) {
				MainActivity.instance.runOnUiThread(new Runnable() {
					public void run() {
						MainActivity.instance.commonUnitView.setText("Mile/Hour");
					}
				});
			}
			currentSpeedString = UiUtils.formatTwoDecimals(MainService.currentSpeed * 0.621371F);
		} else {
			if (MainActivity.instance != null) {
				MainActivity.instance.runOnUiThread(new Runnable() {
					public void run() {
						MainActivity.instance.commonUnitView.setText("Knots");
					}
				});
			}
			currentSpeedString = UiUtils.formatTwoDecimals(MainService.currentSpeed * 0.539957F);
		}
		return currentSpeedString;
	}

	/**
	 * Same pattern for the maximum speed: the unit label is posted to the UI and the converted
	 * text is returned.
	 */
	static String formatMaxSpeed() {
		String maxSpeedString = "";
		if (speedUnit.equals("Km/Hour")) {
			if (MainActivity.instance != null) {
				MainActivity.instance.runOnUiThread(new Runnable() {
					public void run() {
						MainActivity.instance.maxSpeedUnitView.setText("Km/Hour");
					}
				});
			}
			maxSpeedString = UiUtils.formatTwoDecimals(MainService.maxSpeed);
		} else if (speedUnit.equals("Mile/Hour")) {
			if (MainActivity.instance != null) {
				MainActivity.instance.runOnUiThread(new Runnable() {
					public void run() {
						MainActivity.instance.maxSpeedUnitView.setText("Mile/Hour");
					}
				});
			}
			maxSpeedString = UiUtils.formatTwoDecimals(MainService.maxSpeed * 0.621371F);
		} else {
			if (MainActivity.instance != null) {
				MainActivity.instance.runOnUiThread(new Runnable() {
					public void run() {
						MainActivity.instance.maxSpeedUnitView.setText("Knots");
					}
				});
			}
			maxSpeedString = UiUtils.formatTwoDecimals(MainService.maxSpeed * 0.539957F);
		}
		return maxSpeedString;
	}

	/**
	 * Same pattern for the average speed, which is the mean of all per-fix speeds in km/h.
	 */
	static String formatAverageSpeed() {
		String averageSpeedString = "";
		if (speedUnit.equals("Km/Hour")) {
			if (MainActivity.instance != null) {
				MainActivity.instance.runOnUiThread(new Runnable() {
					public void run() {
						MainActivity.instance.avgSpeedUnitView.setText("Km/Hour");
					}
				});
			}
			averageSpeedString = UiUtils.formatTwoDecimals(MainService.averageSpeed);
		} else if (speedUnit.equals("Mile/Hour")) {
			if (MainActivity.instance != null) {
				MainActivity.instance.runOnUiThread(new Runnable() {
					public void run() {
						MainActivity.instance.avgSpeedUnitView.setText("Mile/Hour");
					}
				});
			}
			averageSpeedString = UiUtils.formatTwoDecimals(MainService.averageSpeed * 0.621371F);
		} else {
			if (MainActivity.instance != null) {
				MainActivity.instance.runOnUiThread(new Runnable() {
					public void run() {
						MainActivity.instance.avgSpeedUnitView.setText("Knots");
					}
				});
			}
			averageSpeedString = UiUtils.formatTwoDecimals(MainService.averageSpeed * 0.539957F);
		}
		return averageSpeedString;
	}

	/**
	 * Converts trip metres to km, miles or nautical miles; for example 2500 m shows as 2.5 ×
	 * 0.621371 ≈ 1.55 miles.
	 */
	static String formatTripDistance() {
		String tripDistanceString = "";
		if (speedUnit.equals("Km/Hour")) {
			if (MainActivity.instance != null) {
				MainActivity.instance.runOnUiThread(new Runnable() {
					public void run() {
						MainActivity.instance.tripDistanceUnitView.setText("Km");
					}
				});
			}
			tripDistanceString = UiUtils.formatTwoDecimals(tripDistance / 1000);
		} else if (speedUnit.equals("Mile/Hour")) {
			if (MainActivity.instance != null) {
				MainActivity.instance.runOnUiThread(new Runnable() {
					public void run() {
						MainActivity.instance.tripDistanceUnitView.setText("Miles");
					}
				});
			}
			tripDistanceString = UiUtils.formatTwoDecimals((tripDistance / 1000) * 0.621371F);
		} else {
			if (MainActivity.instance != null) {
				MainActivity.instance.runOnUiThread(new Runnable() {
					public void run() {
						MainActivity.instance.tripDistanceUnitView.setText("N mi");
					}
				});
			}
			tripDistanceString = UiUtils.formatTwoDecimals((tripDistance / 1000) * 0.539957F);
		}
		return tripDistanceString;
	}

	/**
	 * Same conversion for the odometer, with labels Km, Miles or N mi.
	 */
	static String formatOdometerDistance() {
		String odometerDistanceString = "";
		if (speedUnit.equals("Km/Hour")) {
			if (MainActivity.instance != null) {
				MainActivity.instance.runOnUiThread(new Runnable() {
					public void run() {
						MainActivity.instance.odometerUnitView.setText("Km");
					}
				});
			}
			odometerDistanceString = UiUtils.formatTwoDecimals(odometerDistance / 1000);
		} else if (speedUnit.equals("Mile/Hour")) {
			if (MainActivity.instance != null) {
				MainActivity.instance.runOnUiThread(new Runnable() {
					public void run() {
						MainActivity.instance.odometerUnitView.setText("Miles");
					}
				});
			}
			odometerDistanceString = UiUtils.formatTwoDecimals((odometerDistance / 1000) * 0.621371F);
		} else {
			if (MainActivity.instance != null) {
				MainActivity.instance.runOnUiThread(new Runnable() {
					public void run() {
						MainActivity.instance.odometerUnitView.setText("N mi");
					}
				});
			}
			odometerDistanceString = UiUtils.formatTwoDecimals((odometerDistance / 1000) * 0.539957F);
		}
		return odometerDistanceString;
	}

	/**
	 * Rebuilds every display text from the numeric fields in the current unit and shows them, then
	 * refreshes the settings panel. MainActivity.instance must be non-null, since initViews is
	 * called on it before the null check.
	 */
	public static void refreshSpeedDisplays() {
		MainActivity.instance.initViews();
		speedText = formatCurrentSpeed();
		maxSpeedText = formatMaxSpeed();
		averageSpeedText = formatAverageSpeed();
		tripDistanceText = formatTripDistance();
		odometerDistanceText = formatOdometerDistance();
		if (MainActivity.instance != null) {
			MainActivity.instance.runOnUiThread(new Runnable() {
				public void run() {
					MainActivity.instance.speedView.setText(speedText);
					MainActivity.instance.maxSpeedView.setText(maxSpeedText);
					MainActivity.instance.avgSpeedView.setText(averageSpeedText);
					MainActivity.instance.altitudeView.setText(altitudeDisplayText);
					MainActivity.instance.tripDistanceView.setText(tripDistanceText);
					MainActivity.instance.odometerView.setText(odometerDistanceText);
				}
			});
		}
		updateSettingsDisplay();
	}

	/**
	 * Reports whether the GPS provider is on, fetching the LocationManager lazily; the result is
	 * also kept in gpsProviderEnabled.
	 */
	public boolean isGpsEnabled() {
		if (locationManager == null) {
			locationManager = (LocationManager) getSystemService(
					Context.LOCATION_SERVICE);
		}
		gpsProviderEnabled = false;
		if (locationManager != null) {
			gpsProviderEnabled = locationManager
					.isProviderEnabled(LocationManager.GPS_PROVIDER);
		}
		return gpsProviderEnabled;
	}

	/**
	 * Registers this service for satellite status from the main thread. Without the fine-location
	 * permission it shows the toast and the settings dialog instead.
	 */
	void registerGpsStatusListener() {
		Log.e("registerGpsListener",
				"registerGpsStatusListener()");
		mainHandler.post(new Runnable() {
			public void run() {
				if (locationManager == null) {
					locationManager = (LocationManager) getSystemService(
							Context.LOCATION_SERVICE);
				}
				if (ActivityCompat.checkSelfPermission(MainService.this,
						"android.permission.ACCESS_FINE_LOCATION") != PackageManager.PERMISSION_GRANTED) {
					MainService
							.showToast("No Permission! Terminated..!\n\nIn order to proceed, You must grant full Location permissions");
					MainService.showGpsRequiredDialog(MainService.this);
				} else {
					Log.e("registerGpsListener", ""
							+ locationManager.addGpsStatusListener(MainService.this));
				}
			}
		});
	}

	/**
	 * Counts satellites in view and those used in the fix, passing the existing GpsStatus back to
	 * be refilled instead of allocating a new one. Then it runs the signal-loss check with the new
	 * counts.
	 */
	public void updateSatelliteCounts() {
		int inUse = 0;
		if (locationManager == null) {
			locationManager = (LocationManager) getSystemService(
					LOCATION_SERVICE);
		}
		if (ActivityCompat.checkSelfPermission(this,
				"android.permission.ACCESS_FINE_LOCATION") == PackageManager.PERMISSION_GRANTED) {
			if (gpsStatus == null) {
				gpsStatus = locationManager.getGpsStatus(null);
			} else {
				locationManager.getGpsStatus(gpsStatus);
			}
		}
		Iterable<GpsSatellite> satellites = gpsStatus.getSatellites();
		hasGpsFix = false;
		int inView = 0;
		for (GpsSatellite satellite : satellites) {
			inView++;
			if (satellite.usedInFix()) {
				hasGpsFix = true;
				inUse++;
			}
		}
		satellitesInViewCount = inView;
		satellitesInUseCount = inUse;
		updateGpsSignalState();
		satellitesInViewText = String.valueOf(inView);
	}

	/**
	 * Four or more satellites in view count as a usable signal and reset the warning backoff.
	 * Below that, each call counts down, and a warning plays when the count runs out. Starting
	 * from 20, the warning comes on the 21st call; the wait then becomes 40 and later 60.
	 */
	void updateGpsSignalState() {
		if (satellitesInViewCount >= 4) {
			gpsSignalLossCount = 1;
			return;
		}
		hasGpsFix = false;
		if (gpsSignalWaitCount <= 0) {
			gpsSignalLossCount = gpsSignalLossCount + 1;
			gpsSignalWaitCount = 20 * gpsSignalLossCount;
			if (!gpsSignalWarningDisabled) {
				playEngineMessage(AnnouncementType.gpsSignalNotAvailable);
			}
		} else {
			gpsSignalWaitCount--;
		}
	}

	/**
	 * Runs the per-fix work only when a satellite is used in the fix. Dismissing the dialog, the
	 * first-fix announcement, the notification and the origin each happen once per session, before
	 * distance processing and the engine start.
	 */
	void handleGpsFix() {
		if (!hasGpsFix) {
			return;
		}
		if (firstGpsEvent) {
			firstGpsEvent = false;
			if (active) {
				playEngineMessage(AnnouncementType.gpsStarted);
			}
		}
		scheduleDialogDismiss();
		if ((MainActivity.instance != null)
				&& (MainActivity.instance.gpsButton != null)) {
			MainActivity.instance.gpsButton.setText("Stop GPS");
			MainActivity.instance.gpsButton
					.setBackgroundDrawable(getResources().getDrawable(
							R.drawable.selector_rounded_red_button));
			MainActivity.instance.gpsStatusView.setText("GPS Started");
			MainActivity.instance.gpsStatusView.setBackgroundColor(Color.GREEN);
		}
		if (!notificationForeground) {
			startForegroundNotification();
			notificationForeground = true;
		}
		// The first real fix becomes the origin for distanceText; later fixes measure from it.
		if (!originSet) {
			lastLocation = new Location(currentLocation);
			originSet = true;
		}
		processLocationForDistance();
		startEngine();
	}

	/**
	 * Writes the status line for the real-time dialog, labelled real-time or cached depending on
	 * hasGpsFix.
	 */
	void updateStatusText() {
		if (hasGpsFix) {
			dataSourceLabel = "Realtime";
			gpsStatusMessage = ("Receiving real-time GPS Data.\nSatellites In View: "
					+ satellitesInViewText + "\nSatellites In Use: " + satellitesInUseCount);
		} else {
			dataSourceLabel = "Cached";
			gpsStatusMessage = ("Waiting for real-time GPS Data.\nSatellites In View: "
					+ satellitesInViewText + "\nSatellites In Use: " + satellitesInUseCount);
		}
	}

	/**
	 * Keeps a sliding window of the last six speeds: adding a seventh removes the oldest.
	 */
	void recordSpeedSample() {
		speedHistory.add(currentLocation.getSpeed());
		if (speedHistory.size() > 6) {
			speedHistory.remove(0);
		}
	}

	/**
	 * Opens the non-cancelable real-time status dialog on MainActivity, so the activity must
	 * exist. Its OK button stops tracking, and its dismiss listener clears the reference that ends
	 * the periodic updates. A banner ad loads only when the app is not licensed.
	 */
	public void showGpsRealTimeDialog() {
		gpsRealTimeDialog = new Dialog(MainActivity.instance,
				R.style.Custom_Dialog);
		gpsRealTimeDialog.setContentView(R.layout.gps_real_time_dialog);
		gpsRealTimeDialog.setCancelable(false);

		okTextView = (TextView) gpsRealTimeDialog.getWindow().findViewById(
				R.id.gps_real_time_status_dialog_ok_textview);
		okTextView.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				stopTracking();
				if (gpsRealTimeDialog != null) {
					gpsRealTimeDialog.dismiss();
					gpsRealTimeDialog = null;
				}
			}
		});
		gpsRealTimeDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
			public void onDismiss(DialogInterface dialog) {
				gpsRealTimeDialog = null;
			}
		});
		gpsRealTimeDialog.show();
		updateGpsRealTimeDialog();

		if (!ManualLicensingActivity.licensed) {
			AdView adView = (AdView) gpsRealTimeDialog
					.getWindow().findViewById(R.id.adview);
			adView.setVisibility(View.VISIBLE);
			AdRequest.Builder adRequestBuilder = new AdRequest.Builder();
			adRequestBuilder
					.addTestDevice("4E7BA566F1CC99570BE5E3EA22453FFA");
			adRequestBuilder
					.addTestDevice("8AEC3411A9AAB85911FEC13FEBA1E2C5");
			adView.loadAd(adRequestBuilder.build());
		}
	}

	/**
	 * Refreshes the dialog message once a second and reschedules itself only while the dialog is
	 * showing, so the chain ends when the dialog closes.
	 */
	void scheduleDialogUpdate() {
		UiUtils.runDelayed(1000, new UiUtils.Callback() {
			public void execute() {
				try {
					if ((gpsRealTimeDialog != null)
							&& (gpsRealTimeDialog.isShowing())) {
						TextView msgTextView = (TextView) gpsRealTimeDialog
								.getWindow()
								.findViewById(
										R.id.gps_real_time_status_dialog_message_textview);
						msgTextView.setText(gpsStatusMessage);
						scheduleDialogUpdate();
					}
				} catch (Exception e) {
					appendDebugLog("MainService: ",
							"Exception..!! in updateGpsRealTimeStatusDialog()");
				}
			}
		});
	}

	/**
	 * Makes the first refresh at once and then starts the one-second chain.
	 */
	void updateGpsRealTimeDialog() {
		try {
			if ((gpsRealTimeDialog != null) && (gpsRealTimeDialog.isShowing())) {
				TextView msgTextView = (TextView) gpsRealTimeDialog.getWindow()
						.findViewById(
								R.id.gps_real_time_status_dialog_message_textview);
				msgTextView.setText(gpsStatusMessage);
				scheduleDialogUpdate();
			}
		} catch (Exception e) {
			appendDebugLog("MainService: ",
					"Exception..!! in updateGpsRealTimeStatusDialog()");
		}
	}

	/**
	 * Dismisses the real-time dialog 1.5 s after the first fix and then restarts the clock and
	 * clears the records, so timing begins at the first real fix. The pending flag stops repeated
	 * fixes from queueing more dismissals.
	 */
	void scheduleDialogDismiss() {
		if (dialogDismissPending) {
			return;
		}
		if (gpsRealTimeDialog != null) {
			dialogDismissPending = true;
			UiUtils.runDelayed(1500, new UiUtils.Callback() {
				public void execute() {
					if (gpsRealTimeDialog != null) {
						gpsRealTimeDialog.dismiss();
						gpsRealTimeDialog = null;
						dialogDismissPending = false;
						resetElapsedTime();
						resetBestRecords();
					}
				}
			});
		}
	}

	/**
	 * Starts the engine once per session. Each call while it is not running marks a restart as
	 * pending and repaints the gauges. clearEngineDisplay acts only on that pending mark and
	 * clears it, and the direction mode is decided before engineStarted is set.
	 */
	void startEngine() {
		appendDebugLog("MainService: ", "startEngine()");
		if (!active) {
			appendDebugLog(
					"MainService: ",
					"startEngine()...[Announcer was stopped]");
			return;
		}
		if (engineStarted) {
			appendDebugLog(
					"MainService: ",
					"startEngine()..[Already running]");
			engineRestartPending = false;
			return;
		}
		engineRestartPending = true;
		resetInstrumentCluster();
		if (engineBeingStarted) {
			appendDebugLog(
					"MainService: ",
					"startEngine()..[Already being started]");
			return;
		}
		clearEngineDisplay();
		engineBeingStarted = true;
		decideDirectionMode();
		engineStarted = true;
		engineBeingStarted = false;
	}

	/**
	 * Clears engine flags, speed statistics and the engine distance, but keeps trip and interval
	 * distance; resetEngineForRestart also zeros those. Both make the distance filter restart from
	 * the next fix.
	 */
	void resetEngineForRouteChange() {
		appendDebugLog("MainService: ",
				"resetAllEngineExecutionFlagsForRouteChange()");
		speedBaselineA = -1;
		speedBaselineB = -1;
		speedBaselineC = -1;
		speedBaselineD = -1;
		baselineTimeA = 0;
		baselineTimeB = 0;
		engineStarted = false;
		engineBeingStarted = false;
		engineBusy = false;
		currentDirection = 0;
		if (pointQueue != null) {
			pointQueue.clear();
		}
		engineDistance = 0;
		engineDistanceText = "0.00";
		awaitingFirstFix = true;
		awaitingSecondFix = true;
		resetPending = true;
		MainActivity.errorPending = true;
		currentSpeed = 0;
		maxSpeed = 0;
		averageSpeed = 0;
		speedSamples = 0;
		speedSum = 0;
		speedText = "0.00";
		maxSpeedText = "0.00";
		averageSpeedText = "0.00";
		altitudeDisplayText = "0.00";
	}

	/**
	 * Full engine reset used on start and stop: flags, speeds, queued points and the engine, trip
	 * and interval distances all return to zero.
	 */
	void resetEngineForRestart() {
		appendDebugLog("MainService: ",
				"resetAllEngineExecutionFlagsForServiceRestart()");
		engineStarted = false;
		engineBeingStarted = false;
		engineBusy = false;
		speedBaselineA = -1;
		speedBaselineB = -1;
		speedBaselineC = -1;
		speedBaselineD = -1;
		baselineTimeA = 0;
		baselineTimeB = 0;
		currentSpeed = 0;
		currentDirection = 0;
		if (pointQueue != null) {
			pointQueue.clear();
		}
		engineDistance = 0;
		tripDistance = 0;
		intervalDistance = 0;
		engineDistanceText = "0.00";
		tripDistanceText = "0.00";
		awaitingFirstFix = true;
		awaitingSecondFix = true;
		maxSpeed = 0;
		averageSpeed = 0;
		speedSamples = 0;
		speedSum = 0;
		speedText = "0.00";
		maxSpeedText = "0.00";
		averageSpeedText = "0.00";
		altitudeDisplayText = "0.00";
	}

	/**
	 * One engine tick, started on a new thread by onGpsStatusChanged. The progress bar and field
	 * dialog refresh even while stopped; the clock, triggers, displays and odometer save run only
	 * while active with the engine started.
	 */
	void executeEngine() {
		appendDebugLog("MainService: ", "executeEngine()");
		Log.e("MainService: ", "executeEngine()");
		updateEngineProgress();
		updateEngineFieldsText();
		if (!active) {
			appendDebugLog(
					"MainService: ",
					"executeEngine()...[Announcer was stopped]");
			return;
		}
		if (!engineStarted) {
			appendDebugLog(
					"MainService: ",
					"executeEngine()...[Engine not started]");
			return;
		}
		// Each tick runs on its own thread, so the busy check and set are made as one step.
		synchronized (this) {
			if (engineBusy) {
				appendDebugLog(
						"MainService: ",
						"executeEngine()...[Busy]");
				return;
			}
			appendDebugLog("MainService: ",
					"executeEngine().Start..");
			Log.e("MainService: ", "executeEngine()");
			engineBusy = true;
		}
		// engineBusy is cleared right after checkTriggers, so the display update and odometer save
		// can overlap with the next tick.
		updateElapsedTime();
		checkTriggers();
		engineBusy = false;
		updateDisplays(this);
		saveOdometerBeginning(this, false);
	}

	/**
	 * Splits the time since startNanos into clock parts; for example 93,784,005 ms gives
	 * "1:02:03:04:005". Days are not limited to 24, and the formats pad the other parts to 2 and 3
	 * digits.
	 */
	void updateElapsedTime() {
		nowNanos = System.nanoTime();
		elapsedNanos = nowNanos - startNanos;
		elapsedMillis = (int) (elapsedNanos / 1000000L);
		elapsedSeconds = (int) (elapsedMillis / 1000L);
		elapsedMinutes = elapsedSeconds / 60;
		elapsedHours = elapsedMinutes / 60;
		elapsedDaysRaw = elapsedHours / 24;
		elapsedMillisPart = elapsedMillis % 1000L;
		secondsPart = elapsedSeconds % 60;
		minutesPart = elapsedMinutes % 60;
		hoursPart = elapsedHours % 24;
		daysPart = elapsedDaysRaw;
		if (twoDigitFormat == null) {
			twoDigitFormat = new DecimalFormat("#00");
			threeDigitFormat = new DecimalFormat("#000");
		}
		elapsedTimeText = (daysPart + ":"
				+ twoDigitFormat.format(hoursPart) + ":"
				+ twoDigitFormat.format(minutesPart) + ":"
				+ twoDigitFormat.format(secondsPart) + ":" + threeDigitFormat
				.format(elapsedMillisPart));
		if (MainActivity.instance != null) {
			MainActivity.instance.runOnUiThread(new Runnable() {
				public void run() {
					MainActivity.instance.clockView
							.setText(MainService.elapsedTimeText);
					MainActivity.instance.startTimeView.setText(startTimeLabel);
					MainActivity.instance.endTimeView
							.setText(formatDateAndTime(System
									.currentTimeMillis()));
				}
			});
		}
	}

	/**
	 * Restarts the clock from now; the start label is taken when the UI runnable runs.
	 */
	void resetElapsedTime() {
		startNanos = System.nanoTime();
		nowNanos = System.nanoTime();
		elapsedTimeText = "0:00:00:00:000";
		if (MainActivity.instance != null) {
			MainActivity.instance.runOnUiThread(new Runnable() {
				public void run() {
					MainActivity.instance.clockView.setText(elapsedTimeText);
					startTimeLabel = formatDateAndTime(System
							.currentTimeMillis());
					MainActivity.instance.startTimeView.setText(startTimeLabel);
					MainActivity.instance.endTimeView
							.setText(formatDateAndTime(System
									.currentTimeMillis()));
				}
			});
		}
	}

	/**
	 * Announces each target once per arming. With limits 75 and 80, 77 km/h plays speed_max_1,
	 * while 82 km/h plays only speed_max_2 and also disarms limit 1. Distance targets are
	 * kilometres compared with metre counters.
	 */
	void checkTriggers() {
		if ((speedMax1 > 0.0F) && (currentSpeed >= speedMax1)) {
			if ((currentSpeed < speedMax2) && (speedMax1Armed)) {
				speedMax1Armed = false;
				playEngineMessage(AnnouncementType.speed_max_1);
			}
		}
		if ((speedMax2 > 0.0F) && (currentSpeed >= speedMax2) && (speedMax2Armed)) {
			speedMax2Armed = false;
			speedMax1Armed = false;
			playEngineMessage(AnnouncementType.speed_max_2);
		}
		if ((targetTopSpeed > 0.0F) && (currentSpeed >= targetTopSpeed)
				&& (topSpeedArmed)) {
			topSpeedArmed = false;
			playEngineMessage(AnnouncementType.target_top_speed);
		}
		if ((minimumAverageSpeed > 0.0F) && (averageSpeed < minimumAverageSpeed)
				&& (minAverageArmed)) {
			minAverageArmed = false;
			playEngineMessage(AnnouncementType.minimum_avg_speed);
		}
		if ((targetTripDistance > 0.0F)
				&& (tripDistance >= targetTripDistance * 1000F)
				&& (tripDistanceArmed)) {
			tripDistanceArmed = false;
			playEngineMessage(AnnouncementType.target_trip_distance);
		}
		if ((targetOdometerDistance > 0.0F)
				&& (odometerDistance >= targetOdometerDistance * 1000.0F)
				&& (odometerArmed)) {
			odometerArmed = false;
			playEngineMessage(AnnouncementType.target_odometer_distance);
		}
		// For altitude, a positive target fires on reaching or passing it, a negative one on
		// dropping to or below it, and zero only on an exact 0.0 reading.
		if ((targetAltitude > -10916.0F)) {
			if (targetAltitude > 0.0F) {
				if (altitudeMeters >= targetAltitude) {
					if (altitudeArmed) {
						altitudeArmed = false;
						playEngineMessage(AnnouncementType.target_altitude);
					}
				}
			} else if (targetAltitude < 0.0F) {
				if (altitudeMeters <= targetAltitude) {
					if (altitudeArmed) {
						altitudeArmed = false;
						playEngineMessage(AnnouncementType.target_altitude);
					}
				}
			} else if (targetAltitude == 0.0F) {
				if ((altitudeMeters == 0.0D) && (altitudeArmed)) {
					altitudeArmed = false;
					playEngineMessage(AnnouncementType.target_altitude);
				}
			}
		}
	}

	/**
	 * Starts a delayed re-arm for every disarmed target: speed limit 1 after 10 s, limit 2 and top
	 * speed after 5 s, minimum average after 60 s, trip and odometer after 3 s, and altitude after
	 * 6 s.
	 */
	void resetCooldowns() {
		if (!speedMax1Armed) {
			scheduleSpeedMax1Rearm(10);
		}
		if (!speedMax2Armed) {
			scheduleSpeedMax2Rearm(5);
		}
		if (!topSpeedArmed) {
			scheduleTopSpeedRearm(5);
		}
		if (!minAverageArmed) {
			scheduleMinAverageRearm(60);
		}
		if (!tripDistanceArmed) {
			scheduleTripDistanceRearm(3);
		}
		if (!odometerArmed) {
			scheduleOdometerRearm(3);
		}
		if (!altitudeArmed) {
			scheduleAltitudeRearm(6);
		}
	}

	/**
	 * True only when the most recently requested engine message is the demo warning; the volume
	 * and mute rules use it to keep that warning audible.
	 */
	boolean isDemoVersion() {
		return pendingMessage == AnnouncementType.demoVersionWarning;
	}

	/**
	 * Setting -1 turns on automatic direction. 1 or 2 fixes the direction, and any other value
	 * turns automatic off but keeps the current direction.
	 */
	void decideDirectionMode() {
		appendDebugLog(
				"MainService: ",
				"decideCurrentEngineDirectionMode()");
		if (directionDetectionMode == -1) {
			autoSelectDirection = true;
		} else {
			autoSelectDirection = false;
			if (directionDetectionMode == 1) {
				currentDirection = 1;
			} else if (directionDetectionMode == 2) {
				currentDirection = 2;
			}
		}
	}

	/**
	 * Acts only while a restart is pending: it zeros the point counters and engine distance, sets
	 * the filter back to its first-fix state, and clears the pending mark.
	 */
	void clearEngineDisplay() {
		if ((MainActivity.instance != null) && (engineRestartPending)) {
			MainActivity.instance.initViews();
			MainActivity.instance.pointStatusView.setText("0");
			MainActivity.instance.curPointCountView.setText("0");
			MainActivity.instance.pointProgress.setProgress(0);
			engineDistance = 0;
			engineDistanceText = "0.00";
			awaitingFirstFix = true;
			awaitingSecondFix = true;
			MainActivity.instance.curDirectionView.setText("0.00");
			engineRestartPending = false;
		}
	}

	/**
	 * Instance version of the display reset that also zeros engine, trip and interval distance and
	 * re-decides the direction; it touches the views directly on the calling thread.
	 */
	void resetDisplays() {
		if (MainActivity.instance != null) {
			decideDirectionMode();
			MainActivity.instance.initViews();
			MainActivity.instance.speedView.setText("0.00");
			MainActivity.instance.maxSpeedView.setText("0.00");
			MainActivity.instance.avgSpeedView.setText("0.00");
			MainActivity.instance.altitudeView.setText("0.00");
			MainActivity.instance.pointStatusView.setText("0");
			MainActivity.instance.curPointCountView.setText("0");
			engineDistance = 0;
			engineDistanceText = "0.00";
			MainActivity.instance.curDirectionView.setText("0.00");
			tripDistance = 0;
			intervalDistance = 0;
			tripDistanceText = "0.00";
			MainActivity.instance.tripDistanceView.setText("0.00");
			MainActivity.instance.pointProgress.setProgress(0);
			MainActivity.instance.engineProgress.setProgress(0);
			MainActivity.instance.satellitesInViewBar.setProgress(0);
			MainActivity.instance.satellitesInUseBar.setProgress(0);
			MainActivity.instance.satellitesInViewLabel.setText("0");
			MainActivity.instance.satellitesInUseLabel.setText("0");
			awaitingFirstFix = true;
			awaitingSecondFix = true;
			speedText = "0.00";
			maxSpeedText = "0.00";
			averageSpeedText = "0.00";
			altitudeDisplayText = "0.00";
		}
	}

	void refreshFromWatchdog() {
		appendDebugLog(
				"MainService: ",
				"updateInstruClusterFromWatchDog()");
		updateEngineProgress();
	}

	/**
	 * Repaints the gauges with the current texts rather than zeros.
	 */
	void resetInstrumentCluster() {
		if (MainActivity.instance != null) {
			MainActivity.instance.runOnUiThread(new Runnable() {
				public void run() {
					MainActivity.instance.initViews();
					MainActivity.instance.speedView
							.setText(MainService.speedText);
					MainActivity.instance.maxSpeedView
							.setText(MainService.maxSpeedText);
					MainActivity.instance.avgSpeedView
							.setText(MainService.averageSpeedText);
					MainActivity.instance.altitudeView
							.setText(MainService.altitudeDisplayText);
				}
			});
		}
	}

	/**
	 * Date on one line and 12-hour time without an AM/PM marker on the next; 14:05:09 shows as
	 * 02:05:09.
	 */
	String formatDateAndTime(long tsLong) {
		return formatTimestamp(tsLong, "dd/MM/yyyy") + "\n"
				+ formatTimestamp(tsLong, "hh:mm:ss");
	}

	public String formatTimestamp(long tsLong, String pattern) {
		return DateFormat.format(pattern, tsLong).toString();
	}

	/**
	 * Marks tracking active before anything else so the watchdog can schedule, builds the client
	 * once, and connects only if GPS is on. With GPS off it goes straight to stopTracking, which
	 * also stops the service.
	 */
	public void startGpsTracking() {
		active = true;
		startWatchDog();
		if (apiClient == null) {
			buildApiClient();
		}
		if (isGpsEnabled()) {
			if ((apiClient != null)
					&& (!apiClient.isConnected())) {
				apiClient.connect();
			}
			gpsEnabledFlag = true;
		} else {
			stopTracking();
		}
	}

	/**
	 * A suspended connection ends the session: it resets the engine, refreshes the displays, stops
	 * tracking and tells the activity, but only while active.
	 */
	@Override
	public void onConnectionSuspended(int cause) {
		appendDebugLog(
				"MainActivity: ",
				"onConnectionSuspended()");
		gpsStatusMessage = "Suspended";

		if (MainService.instance.active) {
			MainService.instance.resetEngineForRestart();
			updateDisplays(this);
			MainService.instance.stopTracking();
			if (MainActivity.instance != null) {
				MainActivity.instance.onServiceStopped();
			}
		}
	}

	/**
	 * Order matters: speed statistics come before the distance filter in handleGpsFix, which reads
	 * the truncated speed. recordDistanceTimes runs earlier, so it sees the interval distance from
	 * the previous fix.
	 */
	@Override
	public void onLocationChanged(Location location) {
		appendDebugLog(
				"MainService: ",
				"onLocationChanged()");
		currentLocation = location;
		recordSpeedSample();
		updateLocationDetails();
		updateSpeedStatistics();
		recordDistanceTimes();
		appendLogLine();

		// The data dialog shows only the newest entry, which appendLogLine has just added. The
		// diagnosis dialog keeps the history it copied when it opened.
		if (diagnosLogText != null) {
			if (!diagnosDialogActive) {
				diagnosLogText.clear();
				diagnosLogText.append(logLines.get(logLines.size() - 1));
			}
		}
		handleGpsFix();
	}

	/**
	 * Starts with empty Locations so the origin and details have values before any fix. Then it
	 * opens the real-time dialog and asks for updates, so MainActivity must exist at this point.
	 */
	@Override
	public void onConnected(Bundle connectionHint) {
		appendDebugLog(
				"MainService: ",
				"onConnected()");
		currentLocation = new Location("gps");
		lastLocation = new Location("gps");
		gpsStatusMessage = "Connected. Waiting for satellite signal..";

		updateLocationDetails();
		updateSpeedStatistics();
		appendLogLine();
		showGpsRealTimeDialog();
		requestLocationUpdates();
	}

	/**
	 * Reports the failure with a toast and the update dialog, then ends an active session the same
	 * way as a suspension.
	 */
	@Override
	public void onConnectionFailed(ConnectionResult result) {
		appendDebugLog(
				"MainService: ",
				"onConnectionFailed()");
		gpsStatusMessage = "Failed..!";
		showToast("GPS connection attempt was failed!\n\nDid you update the Google Play Services?\n\nDoes the Play Store works properly?");
		showPlayStoreUpdateDialog();

		if (MainService.instance.active) {
			MainService.instance.resetEngineForRestart();
			updateDisplays(this);
			MainService.instance.stopTracking();
			if (MainActivity.instance != null) {
				MainActivity.instance.onServiceStopped();
			}
		}
	}

	/**
	 * Queues an engine message and plays the head of the queue when the player is free; a null
	 * message only drains the queue. A muted engine setting still lets the demo warning through.
	 */
	void playEngineMessage(AnnouncementType message) {
		appendDebugLog(
				"MainService: ",
				"playEngineMessage()");
		pendingMessage = message;
		if (disableAllAnnouncements) {
			appendDebugLog(
					"MainService: ",
					"mDisableAll = True");
			return;
		}
		if (disableEngineMessages) {
			appendDebugLog(
					"MainService: ",
					"mDisableEngine = True");
			if (!isDemoVersion()) {
				return;
			}
		}
		if (messageQueue == null) {
			messageQueue = new ArrayList<AnnouncementType>();
		}
		if (message != null) {
			messageQueue.add(message);
		}
		// While a point is playing, the message waits. skipCompletion sends that point's
		// completion down the message path, which then plays the queued message.
		if (pointBusy) {
			skipCompletion = true;
			return;
		}
		if (messageBusy) {
			return;
		}
		messageBusy = true;
		skipCompletion = true;
		pointBusy = true;
		if (messageQueue.size() == 0) {
			if (pointQueue.size() == 0) {
				abandonAudioFocus();
			}
			return;
		}
		// The head is played before it is removed; playAnnouncement only loads and prepares the
		// sound, and completion calls this again with null to play the next message.
		playAnnouncement(messageQueue.get(0));
		messageQueue.remove(0);
	}

	/**
	 * Queues a point sound and plays the head when the player is free; a null point only continues
	 * the queue. An empty queue releases audio focus.
	 */
	void executePoint(Scroller point) {
		appendDebugLog(
				"MainService: ",
				"executeThePoint()");
		if (disableAllAnnouncements) {
			appendDebugLog(
					"MainService: ",
					"mDisableAll = True");
			return;
		}
		if (disablePoints) {
			appendDebugLog(
					"MainService: ",
					"mDisablePoints = True");
			return;
		}
		if (pointQueue == null) {
			pointQueue = new ArrayList<Scroller>();
		}
		if (point != null) {
			point.queued = true;
			pointQueue.add(point);
		}
		if (pointQueue.size() == 0) {
			appendDebugLog(
					"MainService: ",
					"executeThePoint()...[Size 0]");
			abandonAudioFocus();
			return;
		}
		if (pointBusy) {
			appendDebugLog(
					"MainService: ",
					"executeThePoint()...[Skipped]..Busy");
			return;
		}
		pointBusy = true;
		currentPoint = pointQueue.get(0);
		// Plays the head and then removes it. currentPoint keeps it for the completion handler,
		// which marks it done and moves to the next point.
		playAudioFile(currentPoint.audioFilePath, "");
		pointQueue.remove(0);
		MainActivity.updateStatusTexts(currentPoint.name,
				currentPoint.details1, currentPoint.details2);
	}

	/**
	 * Loads a sound into the single shared player: an empty file path means the named asset, and
	 * anything else is a file path. The listeners are attached once when the player is created.
	 * Later calls reset it so a new data source can be set.
	 */
	void playAudioFile(String filePath, String assetName) {
		appendDebugLog(
				"MainService: ",
				"playThePointAudioAsExecution()");
		if (mediaPlayer == null) {
			mediaPlayer = new MediaPlayer();
			mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
				public void onPrepared(MediaPlayer mp) {
					// Playback starts only after asynchronous preparation. Volume and muting are
					// applied right after start, by source type: 1 is a point file, 2 is a bundled
					// asset.
					mediaPlayer.start();
					applyAudioMute();
					if (audioSourceType == 1) {
						applyPointVolume();
						applyPointMute();
						return;
					}
					if (audioSourceType == 2) {
						applyAssetVolume();
						applyEngineMute();
					}
				}
			});
			mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
				public void onCompletion(MediaPlayer mp) {
					// Completion work runs after completionDelayMs through UiUtils.runDelayed,
					// which re-arms cooldowns before deciding whether the sound was a message or a
					// point.
					UiUtils.runDelayed(completionDelayMs, new UiUtils.Callback() {
						public void execute() {
							resetCooldowns();
							// After four completed routes, the next completion stops tracking,
							// resets the engine and displays, and lets MainActivity react to the
							// pending error.
							if (routeCompletedCounter >= 4) {
								resetEngineForRouteChange();
								resetEngineForRestart();
								stopTracking();
								resetDisplaysOnUiThread();
								MainActivity.errorPending = true;
								MainActivity.checkPendingStart();
								if (MainActivity.instance != null) {
									updateDisplays(MainActivity.instance);
								}
								playEngineMessage(null);
							}
							// Message path: it frees both busy flags, then resumes points when no
							// messages remain, otherwise plays the next message.
							if (skipCompletion) {
								skipCompletion = false;
								pointBusy = false;
								messageBusy = false;
								resetCooldowns();
								if (messageQueue.size() == 0) {
									executePoint(null);
								} else {
									playEngineMessage(null);
								}
							} else {
								pointBusy = false;
								currentPoint.completed = true;
								currentPoint.executed = true;
								if (currentPoint.isDone()) {
									executedPoints.add(currentPoint);
								}
								MainActivity.selectRouteItem(currentPoint);
								executePoint(null);
							}
						}
					});
				}
			});
		} else {
			mediaPlayer.reset();
		}
		try {
			if (filePath.equals("")) {
				// The asset descriptor is closed once setDataSource returns; the player holds its
				// own reference to the data. Focus is requested before preparation with the engine
				// setting for assets and the point setting for files.
				AssetFileDescriptor assetFileDescriptor = getAssets().openFd(
						assetName);
				mediaPlayer.setDataSource(
						assetFileDescriptor.getFileDescriptor(),
						assetFileDescriptor.getStartOffset(),
						assetFileDescriptor.getLength());
				assetFileDescriptor.close();
				audioSourceType = 2;
				requestEngineAudioFocus();
			} else {
				mediaPlayer.setDataSource(filePath);
				audioSourceType = 1;
				requestPointAudioFocus();
			}
			// Preparation is asynchronous, and playback starts in the prepared listener. Any
			// exception is logged and nothing plays.
			mediaPlayer.prepareAsync();
		} catch (IllegalStateException e) {
			e.printStackTrace();
			appendDebugLog(
					"MainService: ",
					"playThePointAudio() IllegalStateException! at #1400");
		} catch (IOException e) {
			e.printStackTrace();
			appendDebugLog(
					"MainService: ",
					"playThePointAudio() IOException! at #1403");
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
			appendDebugLog(
					"MainService: ",
					"playThePointAudio() IllegalArgumentException! at #1406");
		} catch (SecurityException e) {
			e.printStackTrace();
			appendDebugLog(
					"MainService: ",
					"playThePointAudio() SecurityException! at #1409");
		} catch (Exception e) {
			e.printStackTrace();
			appendDebugLog(
					"MainService: ",
					"playThePointAudio() Exception! at #1412");
		}
	}

	/**
	 * Reads the distance the caller left in segmentDistanceResult. A segment counts only when it
	 * is at least the sum of both accuracies; with 4 m and 6 m it must be 10 m or more.
	 */
	boolean isDistanceBeyondAccuracy(float startAccuracy, float currentAccuracy) {
		return segmentDistanceResult[0] >= (startAccuracy + currentAccuracy);
	}

	/**
	 * Updates the progress bar and satellite bars on the UI thread; the in-use bar's maximum is
	 * the in-view count, so it shows the share of visible satellites in use.
	 */
	void updateEngineProgress() {
		appendDebugLog(
				"MainService: ",
				"updateEngineProgress()");
		if (MainActivity.instance == null) {
			return;
		}
		if (!MainActivity.instance.active) {
			return;
		}
		MainActivity.instance.runOnUiThread(new Runnable() {
			public void run() {
				MainActivity.instance.engineProgress
						.setProgress(nextEngineProgress());
				MainActivity.instance.satellitesInViewBar
						.setProgress(MainService.this.satellitesInViewCount);
				MainActivity.instance.satellitesInUseBar
						.setMax(MainService.this.satellitesInViewCount);
				MainActivity.instance.satellitesInUseBar
						.setProgress(MainService.this.satellitesInUseCount);
				MainActivity.instance.satellitesInViewLabel
						.setText("" + MainService.this.satellitesInViewCount);
				MainActivity.instance.satellitesInUseLabel
						.setText("" + MainService.this.satellitesInUseCount);
			}
		});
	}

	/**
	 * Global mute silences the player; unmuting restores the engine volume, whatever the source.
	 */
	void applyAudioMute() {
		if (instance == null || instance.mediaPlayer == null) {
			return;
		}
		if (audioMuted) {
			instance.mediaPlayer.setVolume(0.0F, 0.0F);
		} else {
			applyEngineVolume();
		}
	}

	void applyPointMute() {
		if (audioMuted || instance == null || instance.mediaPlayer == null) {
			return;
		}
		// With point audio muted, the player is silenced unless an asset sound is playing right
		// now. With it off, the point volume is used.
		if (mutePointAudio) {
			if (audioSourceType != 2 || !instance.mediaPlayer.isPlaying()) {
				instance.mediaPlayer.setVolume(0.0F, 0.0F);
			}
		} else {
			applyPointVolume();
		}
	}

	/**
	 * With engine audio muted and no point file playing, the demo warning still plays at engine
	 * volume and other sounds are silenced. Otherwise the no-signal warning can be muted on its
	 * own, and everything else gets the asset volume.
	 */
	void applyEngineMute() {
		if (audioMuted || instance == null || instance.mediaPlayer == null) {
			return;
		}
		if (muteEngineAudio) {
			if (audioSourceType != 1 || !instance.mediaPlayer.isPlaying()) {
				if (isDemoVersion()) {
					float vol = levelToVolume(engineVolume);
					instance.mediaPlayer.setVolume(vol, vol);
				} else {
					instance.mediaPlayer.setVolume(0.0F, 0.0F);
				}
			}
		} else if (gpsSignalWarningPending && muteNoSignalWarning) {
			instance.mediaPlayer.setVolume(0.0F, 0.0F);
		} else {
			applyAssetVolume();
		}
	}

	/**
	 * Opens the diagnosis dialog with every stored log entry. While it is active,
	 * onLocationChanged leaves its text alone. OK clears the text, drops the live reference and
	 * dismisses. The ad view is shown only once an ad has loaded.
	 */
	public void showGpsDiagnosDialog() {
		diagnosDialog = new Dialog(MainActivity.instance,
				R.style.Custom_Dialog);
		diagnosDialog.setContentView(R.layout.gps_diagnos_dialog);
		diagnosDialog.setCancelable(false);

		diagnosOkTextView = ((TextView) diagnosDialog.getWindow().findViewById(
				R.id.gps_real_time_status_dialog_ok_textview));
		diagnosOkTextView.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				diagnosLogText.clear();
				diagnosLogText = null;
				diagnosDialogActive = false;
				diagnosDialog.dismiss();
			}
		});
		diagnosLogsEditText = ((EditText) diagnosDialog.getWindow().findViewById(
				R.id.gps_diagnos_dialog_logs_edittext));
		diagnosLogText = diagnosLogsEditText.getText();
		for (int i = 0; i < logLines.size(); i++) {
			diagnosLogText.append(logLines.get(i) + "\n\n\n");
		}
		diagnosDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
			public void onDismiss(DialogInterface dialog) {
				diagnosDialog = null;
			}
		});
		if (!ManualLicensingActivity.licensed) {
			gpsDiagnosAdView = ((NativeExpressAdView) diagnosDialog.getWindow().
					findViewById(R.id.adView));
			AdRequest adRequest = new AdRequest.Builder()
					.addTestDevice("55988DD4F52F2ADDE3F6FC63BCD08BAB").build();
			gpsDiagnosAdView.loadAd(adRequest);
			gpsDiagnosAdView.setAdListener(new AdListener() {
				public void onAdLoaded() {
					super.onAdLoaded();
					gpsDiagnosAdView.setVisibility(View.VISIBLE);
				}
			});
		}
		diagnosDialogActive = true;
		diagnosDialog.show();
	}

	/**
	 * Opens the data dialog in the same diagnosDialog slot, showing only the newest entry.
	 * diagnosDialogActive stays false, so each new fix replaces the text.
	 */
	public void showGpsDataDialog() {
		diagnosDialog = new Dialog(MainActivity.instance,
				R.style.Custom_Dialog);
		diagnosDialog.setContentView(R.layout.gps_data_dialog);
		diagnosDialog.setCancelable(false);

		diagnosOkTextView = ((TextView) diagnosDialog.getWindow().findViewById(
				R.id.gps_real_time_status_dialog_ok_textview));
		diagnosOkTextView.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				diagnosLogText.clear();
				diagnosLogText = null;
				diagnosDialog.dismiss();
			}
		});
		diagnosLogsEditText = ((EditText) diagnosDialog.getWindow().findViewById(
				R.id.gps_diagnos_dialog_logs_edittext));
		diagnosLogText = diagnosLogsEditText.getText();
		diagnosLogText.clear();
		if (logLines.size() != 0) {
			diagnosLogText.append(logLines.get(logLines.size() - 1));
		}
		diagnosDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
			public void onDismiss(DialogInterface dialog) {
				diagnosDialog = null;
			}
		});
		if (!ManualLicensingActivity.licensed) {
			gpsDataAdView = ((NativeExpressAdView) diagnosDialog.getWindow().
					findViewById(R.id.adView));
			AdRequest adRequest = new AdRequest.Builder()
					.addTestDevice("55988DD4F52F2ADDE3F6FC63BCD08BAB").build();
			gpsDataAdView.loadAd(adRequest);
			gpsDataAdView.setAdListener(new AdListener() {
				public void onAdLoaded() {
					super.onAdLoaded();
					gpsDataAdView.setVisibility(View.VISIBLE);
				}
			});
		}
		diagnosDialog.show();
	}

	/**
	 * Opens the engine-fields dialog; its show and dismiss listeners set the flag that lets each
	 * engine tick refresh the text.
	 */
	public void showEngineFieldsDialog() {
		engineFieldsDialog = new Dialog(MainActivity.instance,
				R.style.Custom_Dialog);
		engineFieldsDialog.setContentView(R.layout.engine_fields_dialog);
		engineFieldsDialog.setCancelable(false);

		engineFieldsOkTextView = ((TextView) engineFieldsDialog.getWindow().findViewById(
				R.id.gps_real_time_status_dialog_ok_textview));
		engineFieldsEditText = ((EditText) engineFieldsDialog.getWindow().findViewById(
				R.id.gps_diagnos_dialog_logs_edittext));
		engineFieldsOkTextView.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				engineFieldsDialog.dismiss();
			}
		});
		engineFieldsDialog.setOnShowListener(new DialogInterface.OnShowListener() {
			public void onShow(DialogInterface dialog) {
				engineFieldsDialogShowing = true;
			}
		});
		engineFieldsDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
			public void onDismiss(DialogInterface dialog) {
				engineFieldsDialogShowing = false;
			}
		});
		engineFieldsDialog.show();
	}

	/**
	 * Builds a snapshot of engine flags and queue sizes, writing "null" for any list not yet
	 * created, and posts it to the dialog on the UI thread.
	 */
	void updateEngineFieldsText() {
		if (!engineFieldsDialogShowing) {
			return;
		}
		String size1 = "null";
		if (currentRoute != null) {
			size1 = "" + currentRoute.size();
		}
		String size2 = "null";
		if (pointQueue != null) {
			size2 = "" + pointQueue.size();
		}
		String size3 = "null";
		if (messageQueue != null) {
			size3 = "" + messageQueue.size();
		}
		String size4 = "null";
		if (executedPoints != null) {
			size4 = "" + executedPoints.size();
		}
		engineFieldsText = "mIsEngineStarted = " + engineStarted
				+ "\nmEngineIsBeingStarted = " + engineBeingStarted
				+ "\nmEngineAutoSelectDirection = " + autoSelectDirection
				+ "\nmEngineCurrentDirection = " + currentDirection
				+ "\nmEngineCurrentRoute.size() = " + size1
				+ "\nmEnginePointExecutionQue.size() = " + size2
				+ "\nmEngineAPointIsBeingExecuted = " + pointBusy
				+ "\nmSkipOnCompletionForEngineMessage = " + skipCompletion
				+ "\nmEngineMessageIsBeingExecuted = " + messageBusy
				+ "\nmEngineMessageQue.size() = " + size3
				+ "\nmEngineCurrentRouteExecutedPoints.size() = " + size4
				+ "\nmSkipOnCompletionForEngineMessage = " + skipCompletion
				+ "\nmDirectionDetectionMode = " + directionDetectionMode;
		MainActivity.instance.runOnUiThread(new Runnable() {
			public void run() {
				engineFieldsEditText.setText(engineFieldsText);
			}
		});
	}

	/**
	 * Opens the engine-methods dialog with an empty log; appendDebugLog adds lines only while it
	 * is showing.
	 */
	public void showEngineMethodsDialog() {
		engineMethodsDialog = new Dialog(MainActivity.instance,
				R.style.Custom_Dialog);
		engineMethodsDialog.setContentView(R.layout.engine_methods_dialog);
		engineMethodsDialog.setCancelable(false);

		engineMethodsOkTextView = ((TextView) engineMethodsDialog.getWindow().findViewById(
				R.id.gps_real_time_status_dialog_ok_textview));
		engineMethodsEditText = ((EditText) engineMethodsDialog.getWindow().findViewById(
				R.id.gps_diagnos_dialog_logs_edittext));
		engineMethodsLogText = engineMethodsEditText.getText();
		engineMethodsOkTextView.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				engineMethodsDialog.dismiss();
			}
		});
		engineMethodsDialog.setOnShowListener(new DialogInterface.OnShowListener() {
			public void onShow(DialogInterface dialog) {
				engineMethodsDialogShowing = true;
			}
		});
		engineMethodsDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
			public void onDismiss(DialogInterface dialog) {
				engineMethodsDialogShowing = false;
			}
		});
		engineMethodsLogText.clear();
		engineMethodsDialog.show();
	}

	/**
	 * Sets the instance and the main-thread handler first, because the static helpers and posted
	 * work rely on both.
	 */
	@Override
	public void onCreate() {
		appendDebugLog("MainService: ", "onCreate()");
		instance = this;
		mainHandler = new Handler(
				Looper.getMainLooper());
	}

	/**
	 * Holds the wake lock, resets the engine, listens for satellites and starts tracking, in that
	 * order. START_NOT_STICKY keeps the system from restarting the service after it is killed.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		appendDebugLog(
				"MainService: ", "onStartCommand()");
		acquireWakeLock();
		resetEngineForRestart();
		registerGpsStatusListener();
		startGpsTracking();
		return START_NOT_STICKY;
	}

	/**
	 * Each satellite event refreshes the counts, may start the watchdog, and updates the status
	 * text. The engine tick runs on a new thread so the callback returns at once; executeEngine's
	 * busy check keeps ticks from running checkTriggers together.
	 */
	@Override
	public void onGpsStatusChanged(int event) {
		appendDebugLog(
				"MainService: ",
				"onGpsStatusChanged()");
		if (locationManager != null) {
			updateSatelliteCounts();
			startWatchDog();
			updateStatusText();
			new Thread(new Runnable() {
				public void run() {
					if (active) {
						executeEngine();
					}
				}
			}).start();
		}
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	/**
	 * Stops tracking before clearing the instance and handler; the repeated stop does not announce
	 * again because gpsEnabledFlag is already false.
	 */
	@Override
	public void onDestroy() {
		appendDebugLog("MainService: ", "onDestroy()");
		stopTracking();
		instance = null;
		mainHandler = null;
		if (MainActivity.instance != null) {
			MainActivity.instance.onServiceStopped();
		}
	}

	/**
	 * Acquires only when not held, since the platform wake lock counts references by default and
	 * each acquire would need its own release.
	 */
	void acquireWakeLock() {
		initWakeLock();
		if (!engineWakeLock.isHeld()) {
			engineWakeLock.acquire();
		}
	}

	void releaseWakeLock() {
		initWakeLock();
		if (engineWakeLock.isHeld()) {
			engineWakeLock.release();
		}
	}

	/**
	 * Creates the audio manager and one focus listener shared by point and engine requests.
	 */
	void initAudioFocus() {
		if (audioManager == null) {
			audioManager = ((AudioManager) getSystemService(
					AUDIO_SERVICE));
			audioFocusListener = new AudioFocusListener();
		}
	}

	void requestPointAudioFocus() {
		initAudioFocus();
		int focusMode = mapAudioFocusType(pointFocusMode);
		// AUDIOFOCUS_NONE means the setting asks for no audio focus, so none is requested.
		if (focusMode == AudioManager.AUDIOFOCUS_NONE) {
			return;
		}
		int result = audioManager.requestAudioFocus(audioFocusListener, AudioManager.STREAM_MUSIC, focusMode);
		// On a grant the listener is called directly with the requested gain type, since the system
		// does not call it for a grant.
		if (result == AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
			appendDebugLog(
					"MainService: ",
					"Point AUDIOFOCUS_REQUEST_GRANTED!");
			audioFocusListener.onAudioFocusChange(focusMode);
		} else {
			appendDebugLog(
					"MainService: ",
					"Point AUDIOFOCUS_REQUEST_FAILED!");
		}
	}

	void requestEngineAudioFocus() {
		initAudioFocus();
		int focusMode = mapAudioFocusType(engineFocusMode);
		if (focusMode == AudioManager.AUDIOFOCUS_NONE) {
			return;
		}
		// The same stream as point audio.
		int result = audioManager.requestAudioFocus(audioFocusListener, AudioManager.STREAM_MUSIC, focusMode);
		if (result == AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
			appendDebugLog(
					"MainService: ",
					"Engine AUDIOFOCUS_REQUEST_GRANTED!");
			audioFocusListener.onAudioFocusChange(focusMode);
		} else {
			appendDebugLog(
					"MainService: ",
					"Engine AUDIOFOCUS_REQUEST_FAILED!");
		}
	}

	/**
	 * Gives up focus held by the shared listener; the queues call it when nothing is left to play.
	 */
	void abandonAudioFocus() {
		initAudioFocus();
		audioManager.abandonAudioFocus(audioFocusListener);
	}

	String formatDate(long tsLong) {
		return formatTimestamp(tsLong, "dd/MM/yyyy");
	}

	/**
	 * While active with no satellite in view, ticks once a second. Each run schedules the next run
	 * and then runs the watchdog work at once, and the chain ends when satellites appear or
	 * tracking stops. These ticks drive the no-signal countdown when no status events arrive.
	 */
	void startWatchDog() {
		appendDebugLog(
				"MainService: ",
				"startWatchDog()");
		Log.e("MainService: ", "startWatchDog()");
		if (watchDogScheduled) {
			return;
		}
		if (!active) {
			return;
		}
		if (satellitesInViewCount != 0) {
			return;
		}
		watchDogScheduled = true;
		mainHandler.post(new Runnable() {
			public void run() {
				UiUtils.runDelayed(1000, new UiUtils.Callback() {
					public void execute() {
						appendDebugLog(
								"MainService: ",
								"startWatchDog().actionMethod()");
						Log.e("MainService: ", "startWatchDog().actionMethod()");
						watchDogScheduled = false;
						startWatchDog();
					}
				});
			}
		});
		executeWatchDog();
	}

	/**
	 * Re-arms the first speed limit after the delay; the cooldown flag allows only one timer at a
	 * time.
	 */
	void scheduleSpeedMax1Rearm(int seconds) {
		int delayMs = seconds * 1000;
		if (!speedMax1Cooldown) {
			return;
		}
		speedMax1Cooldown = false;
		UiUtils.runDelayed(delayMs, new UiUtils.Callback() {
			public void execute() {
				speedMax1Cooldown = true;
				speedMax1Armed = true;
			}
		});
	}

	/**
	 * Maps each announcement to its asset path. gpsSignalWarningPending is true only while the
	 * no-signal sound is the current one, and applyEngineMute reads it.
	 */
	void playAnnouncement(AnnouncementType type) {
		appendDebugLog(
				"MainService: ",
				"playEngineMessageFromQuie()");
		gpsSignalWarningPending = false;
		// Each of the fifteen announcement types maps to its own asset path.
		String assetPath = "audio/";
		if (type == AnnouncementType.gpsStarted) {
			assetPath = "audio/" + "gpsStarted.mp3";
		} else if (type == AnnouncementType.gpsStopped) {
			assetPath = "audio/" + "gpsStopped.mp3";
		} else if (type == AnnouncementType.engineStarted) {
			assetPath = "audio/" + "engineStarted.mp3";
		} else if (type == AnnouncementType.engineStopped) {
			assetPath = "audio/" + "engineStopped.mp3";
		} else if (type == AnnouncementType.gpsSignalNotAvailable) {
			assetPath = "audio/" + "gpsSignalNotAvailable.mp3";
			gpsSignalWarningPending = true;
		} else if (type == AnnouncementType.routeDirectionUp) {
			assetPath = "audio/" + "routeDirectionUp.mp3";
		} else if (type == AnnouncementType.routeDirectionDown) {
			assetPath = "audio/" + "routeDirectionDown.mp3";
		} else if (type == AnnouncementType.demoVersionWarning) {
			assetPath = "audio/" + "demoVersionWarning.mp3";
		} else if (type == AnnouncementType.speed_max_1) {
			assetPath = "audio/" + "speedometer/speedMax1.mp3";
		} else if (type == AnnouncementType.speed_max_2) {
			assetPath = "audio/" + "speedometer/speedMax2.mp3";
		} else if (type == AnnouncementType.target_top_speed) {
			assetPath = "audio/" + "speedometer/topSpeed.mp3";
		} else if (type == AnnouncementType.minimum_avg_speed) {
			assetPath = "audio/" + "speedometer/belowAverageSpeed.mp3";
		} else if (type == AnnouncementType.target_trip_distance) {
			assetPath = "audio/" + "speedometer/tripDistanceReached.mp3";
		} else if (type == AnnouncementType.target_odometer_distance) {
			assetPath = "audio/" + "speedometer/odometerDistanceReached.mp3";
		} else if (type == AnnouncementType.target_altitude) {
			assetPath = "audio/" + "speedometer/altitudeReached.mp3";
		}
		// An empty file path tells playAudioFile to load an asset.
		playAudioFile("", assetPath);
	}

	String formatClockTime(long tsLong) {
		return formatTimestamp(tsLong, "hh:mm:ss");
	}

	/**
	 * Watchdog work: refreshes the progress display and runs one step of the signal-loss
	 * countdown.
	 */
	void executeWatchDog() {
		appendDebugLog(
				"MainService: ",
				"executeWatchDog()()");
		Log.e("MainService: ", "executeWatchDog()()");
		refreshFromWatchdog();
		updateGpsSignalState();
	}

	/**
	 * Re-arms the second speed limit after the delay, with one pending timer at most.
	 */
	void scheduleSpeedMax2Rearm(int seconds) {
		int delayMs = seconds * 1000;
		if (!speedMax2Cooldown) {
			return;
		}
		speedMax2Cooldown = false;
		UiUtils.runDelayed(delayMs, new UiUtils.Callback() {
			public void execute() {
				speedMax2Cooldown = true;
				speedMax2Armed = true;
			}
		});
	}

	/**
	 * Disconnects and drops the client only when it is connected; an unconnected client is kept
	 * and reused by startGpsTracking.
	 */
	void disconnectApiClient() {
		if ((apiClient != null) && (apiClient.isConnected())) {
			apiClient.disconnect();
			apiClient = null;
		}
	}

	/**
	 * Re-arms the top-speed target after the delay, with one pending timer at most.
	 */
	void scheduleTopSpeedRearm(int seconds) {
		int delayMs = seconds * 1000;
		if (!topSpeedCooldown) {
			return;
		}
		topSpeedCooldown = false;
		UiUtils.runDelayed(delayMs, new UiUtils.Callback() {
			public void execute() {
				topSpeedCooldown = true;
				topSpeedArmed = true;
			}
		});
	}

	/**
	 * Stops satellite updates and drops the manager, so later calls fetch it again.
	 */
	void removeGpsListener() {
		if (locationManager != null) {
			locationManager.removeGpsStatusListener(this);
			locationManager = null;
		}
	}

	/**
	 * Re-arms the minimum-average warning after the delay, with one pending timer at most.
	 */
	void scheduleMinAverageRearm(int seconds) {
		int delayMs = seconds * 1000;
		if (!minAverageCooldown) {
			return;
		}
		minAverageCooldown = false;
		UiUtils.runDelayed(delayMs, new UiUtils.Callback() {
			public void execute() {
				minAverageCooldown = true;
				minAverageArmed = true;
			}
		});
	}

	/**
	 * Ends a session: it queues the stop announcement once, saves the odometer and settings, then
	 * marks inactive before removing updates, the client, the listener and the foreground state.
	 * Last it stops the service and schedules the delayed display reset.
	 */
	void stopTracking() {
		appendDebugLog(
				"MainService: ",
				"removeLocationUpdatesAndDisconnectIfRequired");
		if (gpsEnabledFlag) {
			gpsEnabledFlag = false;
			playEngineMessage(AnnouncementType.gpsStopped);
		}
		if (gpsRealTimeDialog != null) {
			gpsRealTimeDialog.dismiss();
			gpsRealTimeDialog = null;
		}
		saveOdometerBeginning(this, true);
		saveSpeedSettings(this);
		active = false;
		removeLocationUpdates();
		disconnectApiClient();
		removeGpsListener();
		if (notificationForeground) {
			stopForegroundNotification();
		}
		releaseWakeLock();
		// These flags go back to their start values so the next session announces its first fix
		// and schedules a new watchdog.
		firstGpsEvent = true;
		routeReady = true;
		resetPending = false;
		watchDogScheduled = false;
		gpsStatusMessage = "Waiting for real-time GPS data.. ";
		stopSelf();
		scheduleResetAfterStop();
	}

	/**
	 * Trip re-arming stops after two rounds. The first call arms a timer (retry count 1), the
	 * second arms another (count 2), and the third leaves the cooldown off, so the target is
	 * announced at most three times.
	 */
	void scheduleTripDistanceRearm(int seconds) {
		int delayMs = seconds * 1000;
		if (!tripDistanceCooldown) {
			return;
		}
		tripDistanceCooldown = false;
		if (tripDistanceRetryCount >= 2) {
			return;
		}
		UiUtils.runDelayed(delayMs, new UiUtils.Callback() {
			public void execute() {
				tripDistanceCooldown = true;
				tripDistanceArmed = true;
				tripDistanceRetryCount++;
			}
		});
	}

	/**
	 * Builds the Play Services client with this service as connection and failure callback, using
	 * the location API.
	 */
	protected synchronized void buildApiClient() {
		apiClient = new GoogleApiClient.Builder(this)
				.addConnectionCallbacks(this)
				.addOnConnectionFailedListener(this)
				.addApi(LocationServices.API)
				.build();
	}

	/**
	 * Same rules for the odometer target: at most two re-arms, so at most three announcements.
	 */
	void scheduleOdometerRearm(int seconds) {
		int delayMs = seconds * 1000;
		if (!odometerCooldown) {
			return;
		}
		odometerCooldown = false;
		if (odometerRetryCount >= 2) {
			return;
		}
		UiUtils.runDelayed(delayMs, new UiUtils.Callback() {
			public void execute() {
				odometerCooldown = true;
				odometerArmed = true;
				odometerRetryCount++;
			}
		});
	}

	/**
	 * Builds a high-accuracy fused request at the configured interval.
	 */
	protected void createLocationRequest() {
		locationRequest = new LocationRequest();
		locationRequest.setInterval(locationIntervalMs);
		// The fastest interval is 10 ms shorter than the interval: 990 ms with the 1000 ms default.
		locationRequest.setFastestInterval(locationIntervalMs - 10L);
		// Zero smallest displacement delivers fixes even when standing still, which the stationary
		// branch of the distance filter needs.
		locationRequest.setSmallestDisplacement(0.0F);
		locationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
	}

	/**
	 * Same rules for the altitude target: at most two re-arms, so at most three announcements.
	 */
	void scheduleAltitudeRearm(int seconds) {
		int delayMs = seconds * 1000;
		if (!altitudeCooldown) {
			return;
		}
		altitudeCooldown = false;
		if (altitudeRetryCount >= 2) {
			return;
		}
		UiUtils.runDelayed(delayMs, new UiUtils.Callback() {
			public void execute() {
				altitudeCooldown = true;
				altitudeArmed = true;
				altitudeRetryCount++;
			}
		});
	}

	/**
	 * Proceeds when either fine or coarse location is granted; only when both are missing does it
	 * show the toast and dialog instead.
	 */
	protected void requestLocationUpdates() {
		if ((ActivityCompat.checkSelfPermission(this,
				"android.permission.ACCESS_FINE_LOCATION") != PackageManager.PERMISSION_GRANTED)
				&& (ActivityCompat.checkSelfPermission(this,
				"android.permission.ACCESS_COARSE_LOCATION") != PackageManager.PERMISSION_GRANTED)) {
			MainService
					.showToast("No Permission! Terminated..!\n\nIn order to proceed, You must grant full Location permissions");
			MainService.showGpsRequiredDialog(this);
			return;
		}

		createLocationRequest();
		LocationServices.FusedLocationApi.requestLocationUpdates(
				apiClient, locationRequest, this);
		gpsStatusMessage = "Waiting for real-time GPS Data..";
	}

	/**
	 * Maps a setting to an audio-focus gain type: 1 is a full gain, 2 (also any unknown value) a
	 * transient gain, 3 a transient gain that may duck, and 4 none, meaning no focus is
	 * requested.
	 */
	int mapAudioFocusType(int modeSelection) {
		int focusMode = AudioManager.AUDIOFOCUS_GAIN_TRANSIENT;
		switch (modeSelection) {
			case 1:
				focusMode = AudioManager.AUDIOFOCUS_GAIN;
				break;
			case 3:
				focusMode = AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK;
				break;
			case 4:
				focusMode = AudioManager.AUDIOFOCUS_NONE;
				break;
			default:
				break;
		}
		return focusMode;
	}

	/**
	 * Removes updates only from a connected client, then marks the status as stopped.
	 */
	protected void removeLocationUpdates() {
		if ((apiClient != null) && (apiClient.isConnected())) {
			LocationServices.FusedLocationApi.removeLocationUpdates(apiClient, this);
		}
		gpsStatusMessage = "Stopped";
	}

	/**
	 * Offers to open the Google Play Services page in the store app, falling back to the store's
	 * web page when no activity handles the market link. The Cancel button has no listener and
	 * only closes the dialog.
	 */
	void showPlayStoreUpdateDialog() {
		if (MainActivity.instance == null) {
			return;
		}
		AlertDialog.Builder alertDialog = new AlertDialog.Builder(
				MainActivity.instance);
		alertDialog.setTitle("Update Required!");
		alertDialog
				.setMessage(
						"It seems that Google Play Services is not up to date in your device!"
								+ " Please update it and try again.\n\n"
								+ "Would you like to open the Play Store update page?\n\n"
								+ "Beware that new Google Play Services requires a lot of memory and your attempt"
								+ " may fail  if your device has less than 445 MB  of RAM! "
								+ "\n\nSorry for the inconvenience.");
		alertDialog.setNegativeButton("Play Store",
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog,
										int which) {
						try {
							Intent intent = new Intent(
									Intent.ACTION_VIEW,
									Uri.parse("market://details?id="
											+ googlePlayServicesPackage));
							intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
							startActivity(intent);
						} catch (ActivityNotFoundException localActivityNotFoundException) {
							Intent intent = new Intent(
									Intent.ACTION_VIEW,
									Uri.parse("https://play.google.com/store/apps/details?id="
											+ googlePlayServicesPackage));
							intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
							startActivity(intent);
						}
					}
				});
		alertDialog.setPositiveButton("Cancel",
				null);
		alertDialog.show();
	}

	/**
	 * FORMAT_SECONDS gives degrees, minutes and seconds. All exceptions are caught, so one bad fix
	 * only skips the text update.
	 */
	void updateLocationDetails() {
		try {
			if (currentLocation == null) {
				return;
			}
			latitudeText = String.valueOf(currentLocation.getLatitude());
			latitudeDmsText = Location.convert(currentLocation.getLatitude(),
					Location.FORMAT_SECONDS);
			longitudeText = String.valueOf(currentLocation.getLongitude());
			longitudeDmsText = Location.convert(currentLocation.getLongitude(),
					Location.FORMAT_SECONDS);
			accuracyText = (String.valueOf(currentLocation.getAccuracy()) + " Meters");
			altitudeMetersText = (String.valueOf(currentLocation.getAltitude()) + " Meters");
			bearingText = (String.valueOf(currentLocation.getBearing()) + " Degrees");
			speedMpsText = (String.valueOf(currentLocation.getSpeed()) + " Meters/Sec");
			speedKmhText = (String.valueOf(
					currentLocation.getSpeed() / 1000.0F * 3600.0F)
					+ " Km/Hour");
			timeText = formatClockTime(currentLocation.getTime());
			// Distance from the session origin; before the first fix the origin is the empty
			// Location from onConnected.
			Location.distanceBetween(
					lastLocation.getLatitude(),
					lastLocation.getLongitude(),
					currentLocation.getLatitude(),
					currentLocation.getLongitude(), distanceResult);
			distanceText = (String.valueOf(distanceResult[0]) + " Meters");
			if (isGpsEnabled()) {
				gpsConnectionState = "Enabled";
			} else {
				gpsConnectionState = "Disabled";
			}
		} catch (Exception e) {
			e.printStackTrace();
			appendDebugLog(
					"MainService: ",
					"Exception while retrieving Location details..!");
			appendDebugLog(
					"MainService: ",
					e.getLocalizedMessage() + "");
			appendDebugLog(
					"MainService: ",
					e.getMessage() + "");
		}
	}

	// Adds a segment to the distances only when the movement exceeds the
	// combined accuracy of both fixes; while standing still, the most
	// accurate fix is kept as reference to filter out GPS drift.
	void processLocationForDistance() {
		// The first fix after a reset only opens a segment.
		if (awaitingFirstFix) {
			awaitingFirstFix = false;
			segmentStartLocation = currentLocation;
			return;
		}
		if (awaitingSecondFix) {
			latestLocation = currentLocation;
			// Below 1 km/h the most accurate fix is kept as the reference, and any moving
			// candidate is dropped.
			if (currentSpeedRounded == 0.0F) {
				if (referenceLocation == null) {
					referenceLocation = latestLocation;
				} else if (latestLocation.getAccuracy() < referenceLocation
						.getAccuracy()) {
					referenceLocation = latestLocation;
				}
				if (distanceBuffer == null) {
					distanceBuffer = new float[5];
				}
				candidateLocation = null;
			} else {
				// On moving off from a stop, the first fix sets the threshold to twice both
				// accuracies and is skipped. Accuracies of 5 m and 10 m give 30 m, and later fixes
				// count only once more than 30 m from the reference.
				if (referenceLocation != null) {
					candidateLocation = latestLocation;
					float accuracySum = referenceLocation.getAccuracy()
							+ candidateLocation.getAccuracy();
					if (segmentDistanceThreshold == 0.0F) {
						segmentDistanceThreshold = (accuracySum * 2.0F);
						return;
					}
					// A worse combined accuracy than the threshold raises it to four times that
					// sum.
					if (accuracySum > segmentDistanceThreshold) {
						segmentDistanceThreshold = (accuracySum * 4.0F);
					}
					distanceBuffer[0] = 0.0F;
					Location.distanceBetween(
							referenceLocation.getLatitude(),
							referenceLocation.getLongitude(),
							candidateLocation.getLatitude(),
							candidateLocation.getLongitude(), distanceBuffer);
					if (!(distanceBuffer[0] > segmentDistanceThreshold)) {
						return;
					}
					// Once past the threshold, the stationary state is cleared and normal segment
					// counting resumes.
					segmentDistanceThreshold = 0.0F;
					referenceLocation = null;
					candidateLocation = null;
				}
				segmentDistanceResult[0] = 0.0F;
				Location.distanceBetween(
						segmentStartLocation.getLatitude(),
						segmentStartLocation.getLongitude(),
						latestLocation.getLatitude(),
						latestLocation.getLongitude(), segmentDistanceResult);
				// A short segment leaves the start in place so small steps build up; for example 7
				// m is ignored, and a later fix 12 m from the same start adds all 12 m.
				if (isDistanceBeyondAccuracy(segmentStartLocation.getAccuracy(),
						latestLocation.getAccuracy())) {
					lastSegmentDistance = segmentDistanceResult[0];
					segmentStartLocation = latestLocation;
					addDistanceSegment();
				}
			}
		}
	}

	/**
	 * Adds the accepted segment in metres to the engine, trip, interval and odometer counters and
	 * refreshes their texts.
	 */
	void addDistanceSegment() {
		engineDistance += lastSegmentDistance;
		tripDistance += lastSegmentDistance;
		intervalDistance += lastSegmentDistance;
		odometerDistance += lastSegmentDistance;
		lastTripDistance = tripDistance;
		engineDistanceText = UiUtils.formatTwoDecimals(engineDistance / 1000);
		tripDistanceText = formatTripDistance();
		odometerDistanceText = formatOdometerDistance();
	}

	/**
	 * Derives speed and altitude figures from the current fix; m/s becomes km/h by ÷1000 ×3600, so
	 * 10 m/s is 36 km/h.
	 */
	void updateSpeedStatistics() {
		if (currentLocation == null) {
			return;
		}
		latitude = currentLocation.getLatitude();
		longitude = currentLocation.getLongitude();
		currentAccuracy = currentLocation.getAccuracy();
		speedMetersPerSec = currentLocation.getSpeed();
		currentSpeed = (currentLocation.getSpeed() / 1000.0F * 3600.0F);
		if (hasGpsFix) {
			lastFixedSpeed = currentSpeed;
		}
		currentSpeedRounded = ((int) currentSpeed);
		fixTime = currentLocation.getTime();
		altitudeMeters = currentLocation.getAltitude();
		// In the low-speed families, readings above 8848 m up to 8898 m count as 8848, and higher
		// readings are ignored; the above-200 family takes any reading.
		if (speedAtMaxRecord <= 200.0F) {
			if (altitudeMeters <= 8848.0D) {
				if (altitudeMeters > maxAltitude) {
					maxAltitude = altitudeMeters;
				}
			} else if ((altitudeMeters <= 8898.0D)
					&& (altitudeMeters > maxAltitude)) {
				maxAltitude = 8848.0D;
			}
		}
		if ((speedAtMaxRecord > 200.0F)
				&& (altitudeMeters > maxAltitudeAbove200)) {
			maxAltitudeAbove200 = altitudeMeters;
		}
		if (speedAtMaxRecord < 10.0F) {
			if (altitudeMeters <= 8848.0D) {
				if (altitudeMeters > maxAltitudeBelow10) {
					maxAltitudeBelow10 = altitudeMeters;
				}
			} else if ((altitudeMeters <= 8898.0D)
					&& (altitudeMeters > maxAltitudeBelow10)) {
				maxAltitudeBelow10 = 8848.0D;
			}
		}
		// The first reading of a session sets the minimum altitude, since -10916 marks it unset.
		if (minAltitude == -10916.0D) {
			minAltitude = altitudeMeters;
		}
		if (altitudeMeters < minAltitude) {
			minAltitude = altitudeMeters;
		}
		Location.distanceBetween(
				lastLocation.getLatitude(),
				lastLocation.getLongitude(),
				currentLocation.getLatitude(),
				currentLocation.getLongitude(), distanceResult);
		distanceText = (String.valueOf(distanceResult[0]) + " Meters");
		speedText = formatCurrentSpeed();
		// A new top speed also records where and when it happened; timeText comes from
		// updateLocationDetails on the same fix.
		if (currentSpeed > maxSpeed) {
			maxSpeed = currentSpeed;
			speedAtMaxRecord = currentSpeed;
			maxSpeedLatitude = latitude;
			maxSpeedLongitude = longitude;
			maxSpeedTimeText = timeText;
			maxSpeedDateText = formatDate(currentLocation.getTime());
			maxSpeedText = formatMaxSpeed();
		}
		// The average is the mean of every fix's speed, including stops; for example 0, 30 and 60
		// km/h average 30.
		speedSamples += 1;
		speedSum += currentSpeed;
		averageSpeed = (float) (speedSum / speedSamples);
		averageSpeedText = formatAverageSpeed();
		altitudeDisplayText = UiUtils.formatTwoDecimals((float) altitudeMeters);
		trackZeroToSpeedTimes();
	}

	/**
	 * Times standing-still to speed runs with km/h thresholds. After five zero-speed fixes, each
	 * further stopped fix restarts the timer. Once moving, the time since the last stopped fix is
	 * offered to every threshold the current speed has reached, and each keeps its smallest time.
	 */
	void trackZeroToSpeedTimes() {
		if (!hasGpsFix) {
			return;
		}
		if (lastFixedSpeed == 0.0F) {
			if (zeroSpeedSamples >= 5) {
				zeroSpeedStartNanos = System.nanoTime();
				zeroSpeedEndNanos = zeroSpeedStartNanos;
				if (!readyAnnounced) {
					showToast("Ready for '0 to Speed X' measurements..!");
				}
				readyAnnounced = true;
			} else {
				zeroSpeedSamples += 1;
			}
		} else if ((lastFixedSpeed > 0.0F) && (readyAnnounced)) {
			zeroSpeedEndNanos = System.nanoTime();
			long timeToSpeedMs = (zeroSpeedEndNanos - zeroSpeedStartNanos) / 1000000L;
			if (timeToSpeedMs != 0L) {
				if (currentSpeed >= 40.0F) {
					if (bestTimeTo40Kmh == -1L) {
						bestTimeTo40Kmh = timeToSpeedMs;
					} else if (timeToSpeedMs < bestTimeTo40Kmh) {
						bestTimeTo40Kmh = timeToSpeedMs;
					}
				}
				if (currentSpeed >= 60.0F) {
					if (bestTimeTo60Kmh == -1L) {
						bestTimeTo60Kmh = timeToSpeedMs;
					} else if (timeToSpeedMs < bestTimeTo60Kmh) {
						bestTimeTo60Kmh = timeToSpeedMs;
					}
				}
				if (currentSpeed >= 80.0F) {
					if (bestTimeTo80Kmh == -1L) {
						bestTimeTo80Kmh = timeToSpeedMs;
					} else if (timeToSpeedMs < bestTimeTo80Kmh) {
						bestTimeTo80Kmh = timeToSpeedMs;
					}
				}
				if (currentSpeed >= 100.0F) {
					if (bestTimeTo100Kmh == -1L) {
						bestTimeTo100Kmh = timeToSpeedMs;
					} else if (timeToSpeedMs < bestTimeTo100Kmh) {
						bestTimeTo100Kmh = timeToSpeedMs;
					}
				}
				if (currentSpeed >= 120.0F) {
					if (bestTimeTo120Kmh == -1L) {
						bestTimeTo120Kmh = timeToSpeedMs;
					} else if (timeToSpeedMs < bestTimeTo120Kmh) {
						bestTimeTo120Kmh = timeToSpeedMs;
					}
				}
				if (currentSpeed >= 140.0F) {
					if (bestTimeTo140Kmh == -1L) {
						bestTimeTo140Kmh = timeToSpeedMs;
					} else if (timeToSpeedMs < bestTimeTo140Kmh) {
						bestTimeTo140Kmh = timeToSpeedMs;
					}
				}
				if (currentSpeed >= 160.0F) {
					if (bestTimeTo160Kmh == -1L) {
						bestTimeTo160Kmh = timeToSpeedMs;
					} else if (timeToSpeedMs < bestTimeTo160Kmh) {
						bestTimeTo160Kmh = timeToSpeedMs;
					}
				}
				if (currentSpeed >= 180.0F) {
					if (bestTimeTo180Kmh == -1L) {
						bestTimeTo180Kmh = timeToSpeedMs;
					} else if (timeToSpeedMs < bestTimeTo180Kmh) {
						bestTimeTo180Kmh = timeToSpeedMs;
					}
				}
				if (currentSpeed >= 200.0F) {
					if (bestTimeTo200Kmh == -1L) {
						bestTimeTo200Kmh = timeToSpeedMs;
					} else if (timeToSpeedMs < bestTimeTo200Kmh) {
						bestTimeTo200Kmh = timeToSpeedMs;
					}
				}
				if (currentSpeed >= 240.0F) {
					if (bestTimeTo240Kmh == -1L) {
						bestTimeTo240Kmh = timeToSpeedMs;
					} else if (timeToSpeedMs < bestTimeTo240Kmh) {
						bestTimeTo240Kmh = timeToSpeedMs;
					}
				}
			}
		}
	}

	/**
	 * Puts every record back to its unset value: altitudes to -10916, distance times to 1,
	 * averages to 0 and best times to -1.
	 */
	void resetBestRecords() {
		speedAtMaxRecord = 0.0F;
		lastTripDistance = 0.0F;
		maxAltitude = -10916.0D;
		maxAltitudeAbove200 = -10916.0D;
		maxAltitudeBelow10 = -10916.0D;
		minAltitude = -10916.0D;
		timeAt1Km = 1L;
		timeAt2Km = 1L;
		timeAt5Km = 1L;
		timeAt10Km = 1L;
		timeAt20Km = 1L;
		timeAt50Km = 1L;
		timeAt100Km = 1L;
		timeAt200Km = 1L;
		timeAt500Km = 1L;
		timeAt1000Km = 1L;
		timeAt2000Km = 1L;
		timeAt4000Km = 1L;
		timeAt8000Km = 1L;
		timeAt12000Km = 1L;
		timeAt14000Km = 1L;
		timeAt16000Km = 1L;
		highSpeedTimeAt1Km = 1L;
		highSpeedTimeAt2Km = 1L;
		highSpeedTimeAt5Km = 1L;
		highSpeedTimeAt10Km = 1L;
		highSpeedTimeAt20Km = 1L;
		highSpeedTimeAt50Km = 1L;
		highSpeedTimeAt100Km = 1L;
		highSpeedTimeAt200Km = 1L;
		highSpeedTimeAt500Km = 1L;
		highSpeedTimeAt1000Km = 1L;
		highSpeedTimeAt2000Km = 1L;
		highSpeedTimeAt4000Km = 1L;
		highSpeedTimeAt8000Km = 1L;
		highSpeedTimeAt12000Km = 1L;
		highSpeedTimeAt14000Km = 1L;
		highSpeedTimeAt16000Km = 1L;
		avgSpeedAt1Km = 0.0F;
		avgSpeedAt2Km = 0.0F;
		avgSpeedAt5Km = 0.0F;
		avgSpeedAt10Km = 0.0F;
		avgSpeedAt20Km = 0.0F;
		avgSpeedAt50Km = 0.0F;
		avgSpeedAt100Km = 0.0F;
		avgSpeedAt200Km = 0.0F;
		avgSpeedAt500Km = 0.0F;
		avgSpeedAt1000Km = 0.0F;
		avgSpeedAt2000Km = 0.0F;
		avgSpeedAt4000Km = 0.0F;
		avgSpeedAt8000Km = 0.0F;
		avgSpeedAt12000Km = 0.0F;
		avgSpeedAt14000Km = 0.0F;
		avgSpeedAt16000Km = 0.0F;
		avgMphAt1Km = 0.0F;
		avgMphAt2Km = 0.0F;
		avgMphAt5Km = 0.0F;
		avgMphAt10Km = 0.0F;
		avgMphAt20Km = 0.0F;
		avgMphAt50Km = 0.0F;
		avgMphAt100Km = 0.0F;
		avgMphAt200Km = 0.0F;
		avgMphAt500Km = 0.0F;
		avgMphAt1000Km = 0.0F;
		avgMphAt2000Km = 0.0F;
		avgMphAt4000Km = 0.0F;
		avgMphAt8000Km = 0.0F;
		bestTimeTo40Kmh = -1L;
		bestTimeTo60Kmh = -1L;
		bestTimeTo80Kmh = -1L;
		bestTimeTo100Kmh = -1L;
		bestTimeTo120Kmh = -1L;
		bestTimeTo140Kmh = -1L;
		bestTimeTo160Kmh = -1L;
		bestTimeTo180Kmh = -1L;
		bestTimeTo200Kmh = -1L;
		bestTimeTo240Kmh = -1L;
	}

	/**
	 * Records averages in a window just below each distance mark, using interval distance in km.
	 * The value is rewritten on each fix inside the window, so the last fix before the mark wins.
	 * For example 0.8 km writes the 1 km average, while 1.2 km writes nothing.
	 */
	void recordDistanceTimes() {
		float distanceKm = intervalDistance / 1000.0F;
		if (speedAtMaxRecord <= 200.0F) {
			if (distanceKm <= 1.0F) {
				if (distanceKm > 0.75F) {
					avgSpeedAt1Km = averageSpeed;
				}
			} else if (distanceKm <= 2.0F) {
				if (distanceKm > 1.75F) {
					avgSpeedAt2Km = averageSpeed;
				}
			} else if (distanceKm <= 5.0F) {
				if (distanceKm > 4.6F) {
					avgSpeedAt5Km = averageSpeed;
				}
			} else if (distanceKm <= 10.0F) {
				if (distanceKm > 9.0F) {
					avgSpeedAt10Km = averageSpeed;
				}
			} else if (distanceKm <= 20.0F) {
				if (distanceKm > 19.0F) {
					avgSpeedAt20Km = averageSpeed;
				}
			} else if (distanceKm <= 50.0F) {
				if (distanceKm > 49.0F) {
					avgSpeedAt50Km = averageSpeed;
				}
			} else if (distanceKm <= 100.0F) {
				if (distanceKm > 98.0F) {
					avgSpeedAt100Km = averageSpeed;
				}
			} else if (distanceKm <= 200.0F) {
				if (distanceKm > 195.0F) {
					avgSpeedAt200Km = averageSpeed;
				}
			} else if (distanceKm <= 500.0F) {
				if (distanceKm > 495.0F) {
					avgSpeedAt500Km = averageSpeed;
				}
			} else if (distanceKm <= 1000.0F) {
				if (distanceKm > 990.0F) {
					avgSpeedAt1000Km = averageSpeed;
				}
			} else if (distanceKm <= 2000.0F) {
				if (distanceKm > 1975.0F) {
					avgSpeedAt2000Km = averageSpeed;
				}
			} else if (distanceKm <= 4000.0F) {
				if (distanceKm > 3950.0F) {
					avgSpeedAt4000Km = averageSpeed;
				}
			} else if ((distanceKm <= 8000.0F) && (distanceKm > 7800.0F)) {
				avgSpeedAt8000Km = averageSpeed;
			}
		} else if (distanceKm <= 1.0F) {
			if (distanceKm > 0.75F) {
				avgMphAt1Km = (averageSpeed * 0.621371F);
			}
		} else if (distanceKm <= 2.0F) {
			if (distanceKm > 1.75F) {
				avgMphAt2Km = (averageSpeed * 0.621371F);
			}
		} else if (distanceKm <= 5.0F) {
			if (distanceKm > 4.6F) {
				avgMphAt5Km = (averageSpeed * 0.621371F);
			}
		} else if (distanceKm <= 10.0F) {
			if (distanceKm > 9.0F) {
				avgMphAt10Km = (averageSpeed * 0.621371F);
			}
		} else if (distanceKm <= 20.0F) {
			if (distanceKm > 19.0F) {
				avgMphAt20Km = (averageSpeed * 0.621371F);
			}
		} else if (distanceKm <= 50.0F) {
			if (distanceKm > 49.0F) {
				avgMphAt50Km = (averageSpeed * 0.621371F);
			}
		} else if (distanceKm <= 100.0F) {
			if (distanceKm > 99.0F) {
				avgMphAt100Km = (averageSpeed * 0.621371F);
			}
		} else if (distanceKm <= 200.0F) {
			if (distanceKm > 199.0F) {
				avgMphAt200Km = (averageSpeed * 0.621371F);
			}
		} else if (distanceKm <= 500.0F) {
			if (distanceKm > 490.0F) {
				avgMphAt500Km = (averageSpeed * 0.621371F);
			}
		} else if (distanceKm <= 1000.0F) {
			if (distanceKm > 975.0F) {
				avgMphAt1000Km = (averageSpeed * 0.621371F);
			}
		} else if (distanceKm <= 2000.0F) {
			if (distanceKm > 1925.0F) {
				avgMphAt2000Km = (averageSpeed * 0.621371F);
			}
		} else if (distanceKm <= 4000.0F) {
			if (distanceKm > 3850.0F) {
				avgMphAt4000Km = (averageSpeed * 0.621371F);
			}
		} else if (distanceKm <= 8000.0F) {
			if (distanceKm > 7800.0F) {
				avgMphAt8000Km = (averageSpeed * 0.621371F);
			}
		} else if (distanceKm <= 12000.0F) {
			if (distanceKm > 11500.0F) {
				avgSpeedAt12000Km = averageSpeed;
			}
		} else if (distanceKm <= 14000.0F) {
			if (distanceKm > 13200.0F) {
				avgSpeedAt14000Km = averageSpeed;
			}
		} else if ((distanceKm <= 16000.0F) && (distanceKm > 14000.0F)) {
			avgSpeedAt16000Km = averageSpeed;
		}
		// Distance times are recorded only after at least 10 ms of elapsed time, in the same
		// windows, split by speedAtMaxRecord.
		if (elapsedMillis >= 10L) {
			if (speedAtMaxRecord <= 200.0F) {
				if (distanceKm <= 1.0F) {
					if (distanceKm > 0.75F) {
						timeAt1Km = elapsedMillis;
					}
				} else if (distanceKm <= 2.0F) {
					if (distanceKm > 1.75F) {
						timeAt2Km = elapsedMillis;
					}
				} else if (distanceKm <= 5.0F) {
					if (distanceKm > 4.6F) {
						timeAt5Km = elapsedMillis;
					}
				} else if (distanceKm <= 10.0F) {
					if (distanceKm > 9.0F) {
						timeAt10Km = elapsedMillis;
					}
				} else if (distanceKm <= 20.0F) {
					if (distanceKm > 19.0F) {
						timeAt20Km = elapsedMillis;
					}
				} else if (distanceKm <= 50.0F) {
					if (distanceKm > 49.0F) {
						timeAt50Km = elapsedMillis;
					}
				} else if (distanceKm <= 100.0F) {
					if (distanceKm > 98.0F) {
						timeAt100Km = elapsedMillis;
					}
				} else if (distanceKm <= 200.0F) {
					if (distanceKm > 195.0F) {
						timeAt200Km = elapsedMillis;
					}
				} else if (distanceKm <= 500.0F) {
					if (distanceKm > 495.0F) {
						timeAt500Km = elapsedMillis;
					}
				} else if (distanceKm <= 1000.0F) {
					if (distanceKm > 990.0F) {
						timeAt1000Km = elapsedMillis;
					}
				} else if (distanceKm <= 2000.0F) {
					if (distanceKm > 1975.0F) {
						timeAt2000Km = elapsedMillis;
					}
				} else if (distanceKm <= 4000.0F) {
					if (distanceKm > 3950.0F) {
						timeAt4000Km = elapsedMillis;
					}
				} else if (distanceKm <= 8000.0F) {
					if (distanceKm > 7800.0F) {
						timeAt8000Km = elapsedMillis;
					}
				} else if (distanceKm <= 12000.0F) {
					if (distanceKm > 11500.0F) {
						timeAt12000Km = elapsedMillis;
					}
				} else if (distanceKm <= 14000.0F) {
					if (distanceKm > 13200.0F) {
						timeAt14000Km = elapsedMillis;
					}
				} else if ((distanceKm <= 16000.0F) && (distanceKm > 14000.0F)) {
					timeAt16000Km = elapsedMillis;
				}
			} else {
				if (distanceKm <= 1.0F) {
					if (distanceKm > 0.75F) {
						highSpeedTimeAt1Km = elapsedMillis;
					}
				} else if (distanceKm <= 2.0F) {
					if (distanceKm > 1.75F) {
						highSpeedTimeAt2Km = elapsedMillis;
					}
				} else if (distanceKm <= 5.0F) {
					if (distanceKm > 4.6F) {
						highSpeedTimeAt5Km = elapsedMillis;
					}
				} else if (distanceKm <= 10.0F) {
					if (distanceKm > 9.0F) {
						highSpeedTimeAt10Km = elapsedMillis;
					}
				} else if (distanceKm <= 20.0F) {
					if (distanceKm > 19.0F) {
						highSpeedTimeAt20Km = elapsedMillis;
					}
				} else if (distanceKm <= 50.0F) {
					if (distanceKm > 49.0F) {
						highSpeedTimeAt50Km = elapsedMillis;
					}
				} else if (distanceKm <= 100.0F) {
					if (distanceKm > 98.0F) {
						highSpeedTimeAt100Km = elapsedMillis;
					}
				} else if (distanceKm <= 200.0F) {
					if (distanceKm > 195.0F) {
						highSpeedTimeAt200Km = elapsedMillis;
					}
				} else if (distanceKm <= 500.0F) {
					if (distanceKm > 495.0F) {
						highSpeedTimeAt500Km = elapsedMillis;
					}
				} else if (distanceKm <= 1000.0F) {
					if (distanceKm > 990.0F) {
						highSpeedTimeAt1000Km = elapsedMillis;
					}
				} else if (distanceKm <= 2000.0F) {
					if (distanceKm > 1975.0F) {
						highSpeedTimeAt2000Km = elapsedMillis;
					}
				} else if (distanceKm <= 4000.0F) {
					if (distanceKm > 3950.0F) {
						highSpeedTimeAt4000Km = elapsedMillis;
					}
				} else if (distanceKm <= 8000.0F) {
					if (distanceKm > 7800.0F) {
						highSpeedTimeAt8000Km = elapsedMillis;
					}
				} else if (distanceKm <= 12000.0F) {
					if (distanceKm > 11500.0F) {
						highSpeedTimeAt12000Km = elapsedMillis;
					}
				} else if (distanceKm <= 14000.0F) {
					if (distanceKm > 13200.0F) {
						highSpeedTimeAt14000Km = elapsedMillis;
					}
				} else if ((distanceKm <= 16000.0F) && (distanceKm > 14000.0F)) {
					highSpeedTimeAt16000Km = elapsedMillis;
				}
			}
		}
	}

	/**
	 * Adds one multi-line snapshot of the fix. At 60 entries the list is emptied first, so it
	 * holds between 1 and 60 entries.
	 */
	void appendLogLine() {
		if (logLines.size() >= 60) {
			logLines.clear();
		}
		String line = timeText + "\n";
		line = line + "GPS:" + gpsConnectionState + "\n";
		line = line + "Data: " + dataSourceLabel + "\n";
		line = line + "Satellites: " + satellitesInViewText + "\n";
		line = line + "Latitude: " + latitudeText + "\n";
		line = line + "Longitude: " + longitudeText + "\n";
		line = line + "Latitude: " + latitudeDmsText + "\n";
		line = line + "Longitude: " + longitudeDmsText + "\n";
		line = line + "Accuracy: " + accuracyText + "\n";
		line = line + "Altitude: " + altitudeMetersText + "\n";
		line = line + "Bearing: " + bearingText + "\n";
		line = line + "Speed: " + speedMpsText + "\n";
		line = line + "Speed: " + speedKmhText + "\n";
		line = line + "Distance: " + distanceText + "\n";
		logLines.add(line);
	}

	/**
	 * Only logs focus changes; playback is not paused or ducked here. The request methods also
	 * call it directly after a grant.
	 */
	private class AudioFocusListener implements AudioManager.OnAudioFocusChangeListener {
		@Override
		public void onAudioFocusChange(int focusChange) {
			appendDebugLog("MainService: ", "onAudioFocusChange()");
			if (focusChange == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT) {
				appendDebugLog("MainService: ", "AUDIOFOCUS_LOSS_TRANSIENT");
			} else if (focusChange == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK) {
				appendDebugLog("MainService: ", "AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK");
			} else if (focusChange == AudioManager.AUDIOFOCUS_LOSS) {
				appendDebugLog("MainService: ", "AUDIOFOCUS_LOSS");
			} else if (focusChange == AudioManager.AUDIOFOCUS_GAIN_TRANSIENT) {
				appendDebugLog("MainService: ", "AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK");
			} else if (focusChange == AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK) {
				appendDebugLog("MainService: ", "AUDIOFOCUS_LOSS");
			} else if (focusChange == AudioManager.AUDIOFOCUS_GAIN) {
				appendDebugLog("MainService: ", "AUDIOFOCUS_GAIN");
			} else if (focusChange == AudioManager.AUDIOFOCUS_LOSS) {
				appendDebugLog("MainService: ", "AUDIOFOCUS_LOSS");
			}
		}
	}

	/**
	 * When location providers change and the service exists, finding GPS off stops tracking,
	 * resets the displays and stops the service; GPS turning on does nothing here.
	 */
	public static class GpsOnOffStatusReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			appendDebugLog(
					"GpsOnOffStatusReceiver: ", "onReceive()");
			if (!intent.getAction().matches(
					"android.location.PROVIDERS_CHANGED")) {
				return;
			}
			appendDebugLog(
					"GpsOnOffStatusReceiver: ",
					"android.location.PROVIDERS_CHANGED");
			if (instance == null) {
				return;
			}
			boolean enabled = instance.isGpsEnabled();
			if (enabled) {
				return;
			}
			appendDebugLog(
					"GpsOnOffStatusReceiver: ",
					"onReceive().Gps Disabled....");
			instance.stopTracking();
			resetDisplaysOnUiThread();
			instance.stopSelf();
		}
	}

	/**
	 * One value per announcement sound; playAnnouncement maps each to its asset path.
	 */
	enum AnnouncementType {
		engineStarted,
		engineStopped,
		gpsStarted,
		gpsStopped,
		gpsSignalNotAvailable,
		routeDirectionUp,
		routeDirectionDown,
		demoVersionWarning,
		speed_max_1,
		speed_max_2,
		target_top_speed,
		minimum_avg_speed,
		target_trip_distance,
		target_odometer_distance,
		target_altitude;
	}
}
