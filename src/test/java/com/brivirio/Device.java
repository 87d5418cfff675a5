// Does the device's part that Robolectric lacks, for the example and the tests alike: the
// permission and screen-capture consent dialogs, the system's projection token, the compat
// default of an app that targets 28, the public storage, and the samples of the files that the
// screen recorder and the encoder write, which the device's extractor stores at the offset asked.
// Like the device, its recorder opens its file when it prepares, and its codecs are held until
// they are released.
package com.brivirio;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AppCompatCallbacks;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.MediaCodec;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.media.MediaRecorder;
import android.media.projection.IMediaProjection;
import android.os.Binder;
import android.os.Looper;
import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.lang.reflect.Proxy;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.Arrays;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity.PermissionsRequest;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaExtractor;
import org.robolectric.shadows.ShadowMediaRecorder;
import org.robolectric.shadows.util.DataSource;

final class Device {
  private Device() {}

  /** Unity launches its main activity. */
  static ActivityController<MainActivity> start() {
    // Android turns change 269849258 (a projection registers a callback before
    // createVirtualDisplay) off for apps that target 33 or lower; Robolectric leaves it on.
    AppCompatCallbacks.install(new long[] {269849258L}, new long[0]);
    return Robolectric.buildActivity(MainActivity.class).setup();
  }

  /** The permission dialog answers the last request. */
  static void answerPermission(MainActivity activity, boolean grant) {
    // Only the last request is answered; an earlier request that is still open never gets a
    // result.
    PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
    int[] results = new int[request.requestedPermissions.length];
    Arrays.fill(
        results, grant ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED);
    // Granting in the shadow before the callback means any check made inside
    // onRequestPermissionsResult already sees the grant.
    if (grant) {
      shadowOf(activity.getApplication()).grantPermissions(request.requestedPermissions);
    }
    activity.onRequestPermissionsResult(
        request.requestCode, request.requestedPermissions, results);
  }

  /** The screen-capture consent dialog answers the capture intent, then 500 ms pass. */
  static void answerConsent(MainActivity activity, boolean grant) {
    // Peeks rather than takes, so the capture intent stays queued for a test to take later.
    Intent request = shadowOf(activity).peekNextStartedActivityForResult().intent;
    Intent data = null;
    if (grant) {
      Binder token = new Binder();
      IMediaProjection projection =
          (IMediaProjection)
              Proxy.newProxyInstance(
                  IMediaProjection.class.getClassLoader(),
                  new Class<?>[] {IMediaProjection.class},
                  (proxy, method, args) -> plainValue(method.getReturnType()));
      // With this descriptor, queryLocalInterface on the token gives the proxy back, so no binder
      // transaction is made.
      token.attachInterface(projection, "android.media.projection.IMediaProjection");
      data = new Intent().putExtra("android.media.projection.extra.EXTRA_MEDIA_PROJECTION", token);
    }
    shadowOf(activity)
        .receiveResult(request, grant ? Activity.RESULT_OK : Activity.RESULT_CANCELED, data);
    // Runs the work posted to the main looper within that time.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
  }

  /**
   * Only boolean and int returns get a primitive; any other type gets null.
   */
  private static Object plainValue(Class<?> type) {
    if (type == boolean.class) return false;
    return type == int.class ? 0 : null;
  }

  /** The device's public storage, with its DCIM folder, is in dir. */
  static void storage(File dir) {
    ShadowEnvironment.setExternalStoragePublicDirectory(dir.toPath());
    // The generated video goes under DCIM, so the folder has to exist first.
    new File(dir, "DCIM").mkdirs();
  }

  /**
   * What the device's extractor finds in the working dir: the screen recorder's video and the
   * encoder's audio, each one track holding the bytes of its file.
   */
  static void tracks(String workingDir) throws IOException {
    // workingDir has to end with a separator, since names are appended to it.
    track(workingDir + "record.mp4", MediaFormat.createVideoFormat("video/avc", 720, 1280));
    track(workingDir + "audio.m4a", MediaFormat.createAudioFormat("audio/mp4a-latm", 48000, 1));
  }

  /**
   * The file has to exist now, or readAllBytes throws; its bytes become the track's samples.
   */
  private static void track(String path, MediaFormat format) throws IOException {
    ShadowMediaExtractor.addTrack(
        DataSource.toDataSource(path), format, Files.readAllBytes(Paths.get(path)));
  }

  /** Robolectric's extractor stores a sample at the buffer's position; the device's at offset. */
  @Implements(MediaExtractor.class)
  public static class Extractor extends ShadowMediaExtractor {
    @Implementation
    @Override
    protected int readSampleData(ByteBuffer buffer, int offset) {
      // The super writes at the buffer's position, so moving it to offset makes the sample land
      // there.
      buffer.position(offset);
      return super.readSampleData(buffer, offset);
    }
  }

  /** Robolectric's recorder prepares without its file; the device's opens it for writing first. */
  @Implements(MediaRecorder.class)
  public static class Recorder extends ShadowMediaRecorder {
    @Implementation(methodName = "prepare")
    protected void openOutputFile() throws IOException {
      // "rw" creates the file when it is absent and throws when its folder does not exist, before
      // the state changes.
      new RandomAccessFile(getOutputPath(), "rw").close();
      super.prepare();
    }
  }

  /** The device holds each codec that is made until it is released. */
  @Implements(MediaCodec.class)
  public static class Codec extends ShadowMediaCodec {
    /**
     * Static and never reset between tests, so tests compare counts before and after rather than
     * against zero.
     */
    static int held;

    @Implementation
    @Override
    protected void __constructor__(String name, boolean nameIsType, boolean encoder) {
      super.__constructor__(name, nameIsType, encoder);
      held++;
    }

    @Implementation
    protected void native_release() {
      held--;
    }
  }
}
