/*
 * Checks MainActivity's Unity-facing methods against the Device fakes: permission queries and
 * requests, the settings and gallery intents, screen recording through consent, WAV conversion and
 * video generation. Each test gets a fresh activity from Device.start, so
 * UnityPlayer.currentActivity points at it. Results are read back through Robolectric shadows, the
 * "Unity" log that UnitySendMessage writes, and the private recorder field. The recording tests
 * call workingDir first, because the recorder opens its output file when it prepares.
 */
package com.brivirio;

import static android.Manifest.permission.CAMERA;
import static android.Manifest.permission.RECORD_AUDIO;
import static android.Manifest.permission.WRITE_EXTERNAL_STORAGE;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.display.DisplayManager;
import android.media.MediaRecorder;
import android.provider.MediaStore;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.view.Display;
import com.unity3d.player.UnityPlayer;
import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.Random;
import java.util.stream.Collectors;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity.PermissionsRequest;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaRecorder;
import org.robolectric.shadows.ShadowMediaScannerConnection;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {Device.Extractor.class, Device.Recorder.class, Device.Codec.class})
public class MainActivityTest {
  @Rule public TemporaryFolder folder = new TemporaryFolder();

  // JUnit builds a new test instance for each test, so every test starts with its own set-up
  // activity and the compat change already installed.
  private final MainActivity activity = Device.start().get();

  // UnitySendMessage logs each call under the tag "Unity" as object.method("message"), so these
  // strings are the callbacks in the order they were sent.
  private static List<String> unityMessages() {
    return ShadowLog.getLogsForTag("Unity").stream()
        .map(log -> log.msg)
        .collect(Collectors.toList());
  }

  private ShadowMediaRecorder recorder() {
    // The field is read by its private name, so renaming it in MainActivity breaks every recorder
    // assertion. The shadow is Device.Recorder, because the @Config registers it.
    MediaRecorder recorder = ReflectionHelpers.getField(activity, "mMediaRecorder");
    return shadowOf(recorder);
  }

  // The projection's virtual display is found by its name "Main". A null result means that no such
  // display exists, which is how the tests check that it was released.
  private Display virtualDisplay() {
    for (Display display : activity.getSystemService(DisplayManager.class).getDisplays()) {
      if (display.getName().equals("Main")) return display;
    }
    return null;
  }

  private String workingDir() {
    // The trailing slash matters because MainActivity and these tests join file names straight
    // onto the directory, as in dir + "record.mp4".
    String dir = folder.getRoot() + "/";
    activity.setWorkingDir(dir);
    return dir;
  }

  @Test
  public void startsAsUnitysActivityAndStopsWithoutProjection() {
    ActivityController<MainActivity> controller = Device.start();
    assertSame(controller.get(), UnityPlayer.currentActivity);
    controller.destroy();
    assertTrue(controller.get().isDestroyed());
  }

  @Test
  public void canRecordFromLollipop() {
    assertTrue(MainActivity.canRecord());
  }

  @Test
  public void permissionStateIsZeroRationaleOrGranted() {
    // The permission state is 0 when the permission is not granted and no rationale is due, 2 when
    // a rationale should be shown, and 1 once it is granted.
    assertEquals(0, MainActivity.getMicrophonePermission());
    shadowOf(activity.getPackageManager()).setShouldShowRequestPermissionRationale(CAMERA, true);
    assertEquals(2, MainActivity.getCameraPermission());
    shadowOf(activity.getApplication()).grantPermissions(WRITE_EXTERNAL_STORAGE);
    assertEquals(1, MainActivity.getWritePermission());
  }

  @Test
  public void grantedPermissionSendsOnAuthorized() {
    activity.requestMicrophonePermissions("Mic", "onAuthorized", "onDenied");
    PermissionsRequest request = shadowOf(UnityPlayer.currentActivity).getLastRequestedPermission();
    assertArrayEquals(new String[] {RECORD_AUDIO}, request.requestedPermissions);
    Device.answerPermission(activity, true);
    // A callback carries an empty message, which is logged as ("").
    assertEquals(List.of("Mic.onAuthorized(\"\")"), unityMessages());
  }

  @Test
  public void refusalGoesToLastRequestAndOtherPermissionsSendNothing() {
    activity.requestCameraPermissions("Camera", "onCameraOk", "onCameraNo");
    activity.requestWritePermissions("Storage", "onWriteOk", "onWriteNo");
    // answerPermission answers only the last request, so the write refusal reaches
    // Storage.onWriteNo and the camera request sends nothing.
    Device.answerPermission(activity, false);
    assertEquals(List.of("Storage.onWriteNo(\"\")"), unityMessages());

    // A result for a permission that was never requested must add no message, so the count stays
    // at the single earlier one.
    activity.onRequestPermissionsResult(
        10,
        new String[] {"android.permission.READ_CONTACTS"},
        new int[] {PackageManager.PERMISSION_GRANTED});
    assertEquals(1, unityMessages().size());
  }

  @Test
  public void opensThisAppsDetailsSettings() {
    activity.OpenAppSettings();
    Intent intent = shadowOf(activity).getNextStartedActivity();
    assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, intent.getAction());
    assertEquals("package:" + activity.getPackageName(), intent.getDataString());
  }

  @Test
  public void savesImageToGallery() {
    long before = System.currentTimeMillis();
    activity.saveImageToGallery("/sdcard/shot.png");
    ContentValues values =
        shadowOf(activity.getContentResolver()).getInsertStatements().get(0).getContentValues();
    assertEquals("/sdcard/shot.png", values.getAsString(MediaStore.MediaColumns.DATA));
    assertEquals("image/png", values.getAsString(MediaStore.Images.Media.MIME_TYPE));
    // DATE_TAKEN is compared with a time taken before the call, not with an exact value, because
    // the insert stamps the current time.
    assertTrue(values.getAsLong(MediaStore.Images.Media.DATE_TAKEN) >= before);
  }

  @Test
  public void recordsTheScreenAfterConsent() {
    String dir = workingDir();
    activity.startRecording("Rec", "onAuthorized", "onDenied");
    DisplayMetrics screen = activity.getResources().getDisplayMetrics();
    // The recorder is already prepared, with the screen's size and its output file, before consent
    // is given. The consent intent is only peeked here, so it stays queued for answerConsent.
    assertEquals(ShadowMediaRecorder.STATE_PREPARED, recorder().getState());
    assertEquals(dir + "record.mp4", recorder().getOutputPath());
    assertEquals(screen.widthPixels, recorder().getVideoWidth());
    assertEquals(screen.heightPixels, recorder().getVideoHeight());
    assertNotNull(shadowOf(activity).peekNextStartedActivityForResult());

    Device.answerConsent(activity, true);
    // These checks run after answerConsent has idled the main looper for 500 ms.
    assertEquals(List.of("Rec.onAuthorized(\"\")"), unityMessages());
    assertEquals(ShadowMediaRecorder.STATE_RECORDING, recorder().getState());
    assertEquals(screen.widthPixels, virtualDisplay().getWidth());
    assertEquals(screen.heightPixels, virtualDisplay().getHeight());
  }

  @Test
  public void refusedConsentOrMissingDirResetsRecorderAndSendsOnDenied() {
    workingDir();
    activity.startRecording("Rec", "onAuthorized", "onDenied");
    Device.answerConsent(activity, false);
    assertEquals(ShadowMediaRecorder.STATE_INITIAL, recorder().getState());
    assertEquals(List.of("Rec.onDenied(\"\")"), unityMessages());
    assertNull(virtualDisplay());

    // Device.Recorder's prepare opens the file with RandomAccessFile in "rw" mode, which throws
    // when the parent folder is missing. So the recorder stays in its initial state and a second
    // callback is logged.
    activity.setWorkingDir(folder.getRoot() + "/missing/");
    activity.startRecording("Rec", "onAuthorized", "onDenied");
    assertEquals(ShadowMediaRecorder.STATE_INITIAL, recorder().getState());
    assertEquals(2, unityMessages().size());
  }

  @Test
  public void stopReleasesDisplayAndProjectionSoNextStartAsksAgain() {
    // Stopping before any recording has started must not throw.
    activity.stopRecording();
    workingDir();
    activity.startRecording("Rec", "onAuthorized", "onDenied");
    Device.answerConsent(activity, true);
    // answerConsent only peeks at the consent intent; taking it off the queue here means that the
    // next call sees only the intent from the second start.
    shadowOf(activity).getNextStartedActivityForResult();

    activity.stopRecording();
    assertEquals(ShadowMediaRecorder.STATE_INITIAL, recorder().getState());
    assertNull(virtualDisplay());
    activity.startRecording("Rec", "onAuthorized", "onDenied");
    assertNotNull(shadowOf(activity).getNextStartedActivityForResult());
  }

  @Test
  public void convertsWavToAac() throws Exception {
    String dir = workingDir();
    byte[] wav = new byte[100000];
    // The seed 1 makes the 100000 bytes the same on every run.
    new Random(1).nextBytes(wav);
    Files.write(new File(dir, "voice.wav").toPath(), wav);
    // Codec.held is static and carries over between tests, so it is saved first. An equal count
    // after the call means that each codec made during the conversion was released.
    int held = Device.Codec.held;
    activity.convertWavToMp4(dir + "voice.wav", dir + "audio.m4a");
    assertArrayEquals(wav, Files.readAllBytes(new File(dir, "audio.m4a").toPath()));
    assertEquals(held, Device.Codec.held);
  }

  @Test
  public void missingWavIsLoggedNotThrown() {
    String dir = workingDir();
    activity.convertWavToMp4(dir + "none.wav", dir + "audio.m4a");
    // A missing input is logged under "CONVERT AUDIO" as "File not found!" instead of being
    // thrown.
    assertEquals("File not found!", ShadowLog.getLogsForTag("CONVERT AUDIO").get(0).msg);
  }

  @Test
  public void generatesVideoInDcimAndScansIt() throws Exception {
    String dir = workingDir();
    // The public storage is the temp root, which is also the working dir, so the DCIM output lands
    // under dir.
    Device.storage(folder.getRoot());
    activity.startRecording("Rec", "onAuthorized", "onDenied");
    // record.mp4 already exists, because prepare opened it, and is overwritten with known bytes.
    Files.write(new File(dir, "record.mp4").toPath(), "video".getBytes());
    Files.write(new File(dir, "voice.wav").toPath(), "audio".getBytes());
    activity.convertWavToMp4(dir + "voice.wav", dir + "audio.m4a");
    // tracks reads the file bytes when it is called, so it must run after both files are written.
    Device.tracks(dir);

    activity.generateVideo("voice.wav", "clip");
    String video = dir + "DCIM/BriviRio/clip.mp4";
    // "videoaudio" shows that the video track's bytes are written before the audio track's.
    assertEquals("videoaudio", new String(Files.readAllBytes(new File(video).toPath())));
    assertTrue(ShadowMediaScannerConnection.getSavedPaths().contains(video));
  }
}
