/*
 * Bridges a Unity game to Android, handling runtime permission checks and requests, screen
 * recording into an MP4, and building a final video with sound. Permission requests and recording
 * both store a Unity object and two method names, and Android results are reported back to Unity
 * through those names. Recording runs in a fixed order: setWorkingDir, then startRecording (which
 * may first ask for screen-capture consent), then stopRecording, then generateVideo. generateVideo
 * encodes a WAV to AAC, muxes it with the recorded video into DCIM/BriviRio and asks the media
 * scanner to index the result. The recorder, virtual display and projection are fields shared by
 * these calls and are released in onDestroy.
 */
package com.brivirio;

import android.Manifest;
import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.display.DisplayManager;
import android.hardware.display.VirtualDisplay;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.media.MediaMuxer;
import android.media.MediaRecorder;
import android.media.MediaScannerConnection;
import android.media.projection.MediaProjection;
import android.media.projection.MediaProjectionManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.SparseIntArray;
import android.view.Surface;

import com.unity3d.player.UnityPlayer;
import com.unity3d.player.UnityPlayerActivity;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.ByteBuffer;

/** Main activity started by Unity, handles Android specific actions */
public class MainActivity extends UnityPlayerActivity {
  private static final String TAG = "MainRecord";

  /**
   * Request code for the screen-capture consent activity; onActivityResult ignores any other code.
   */
  private static final int REQUEST_CODE = 1000;
  /**
   * Defaults only; onCreate overwrites both with the real display size, which becomes the
   * recording and virtual display size.
   */
  private int mDisplayWidth = 720;
  private int mDisplayHeight = 1280;
  private MediaProjectionManager mProjectionManager;
  /**
   * Maps a Surface rotation constant to a recorder orientation hint in degrees; filled in the
   * static block below.
   */
  private static final SparseIntArray ORIENTATIONS = new SparseIntArray();
  /**
   * Request code passed with every runtime permission request made by requestPermissions.
   */
  private static final int REQUEST_PERMISSIONS = 10;
  /**
   * Path of the raw screen recording, set by startRecording and read later by generateVideo as the
   * video input for muxing.
   */
  private String videoPath;

  private VirtualDisplay mVirtualDisplay;
  private MediaProjection mMediaProjection;
  private MediaRecorder mMediaRecorder;
  private int mScreenDensity;
  /**
   * True only between record() and a successful stop in stopRecording, so stop() is never called
   * on a recorder that was not started.
   */
  private boolean bMediaRecorderIsStart;

  /**
   * Unity object name and method names for the pending callback, overwritten by each permission
   * request and each startRecording call.
   */
  private String gameObject;
  private String authorized;
  private String denied;
  /**
   * Directory prefix for record.mp4, audio.m4a and the WAV file; it is joined by plain
   * concatenation, so it needs a trailing separator.
   */
  private String workingDir;

  /** Helper method to save the result image to gallery. */
  public void saveImageToGallery(String path) {
    // Registers an existing file path in the MediaStore images table as a PNG, with the current
    // time as the date taken; the file itself is not copied.
    ContentValues values = new ContentValues();
    values.put(MediaStore.Images.Media.DATE_TAKEN, System.currentTimeMillis());
    values.put(MediaStore.Images.Media.MIME_TYPE, "image/png");
    values.put(MediaStore.MediaColumns.DATA, path);

    ContentResolver cr = getApplicationContext().getContentResolver();
    cr.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
  }

  /** Can Video recording be done on this device? */
  public static boolean canRecord() {
    // MediaProjection screen capture needs API 21 (Lollipop) or higher.
    return Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;
  }

  static {
    ORIENTATIONS.append(Surface.ROTATION_0, 90);
    ORIENTATIONS.append(Surface.ROTATION_90, 0);
    ORIENTATIONS.append(Surface.ROTATION_180, 270);
    ORIENTATIONS.append(Surface.ROTATION_270, 180);
  }

  /**
   * Must be called before startRecording and generateVideo, since both build their file paths from
   * this value.
   */
  public void setWorkingDir(String wdir) {
    workingDir = wdir;
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    Log.d(TAG, "onCreate called!");

    DisplayMetrics metrics = new DisplayMetrics();
    getWindowManager().getDefaultDisplay().getMetrics(metrics);

    // The display size is read once here, so a later rotation does not change the recording size.
    mDisplayHeight = metrics.heightPixels;
    mDisplayWidth = metrics.widthPixels;

    mScreenDensity = metrics.densityDpi;

    // One recorder is created per activity and reused: stopRecording resets it and onDestroy
    // releases it.
    mMediaRecorder = new MediaRecorder();
    mProjectionManager =
        (MediaProjectionManager) getSystemService(Context.MEDIA_PROJECTION_SERVICE);
  }

  /** Navigates to the app settings, to be able to modify the permissions */
  public void OpenAppSettings() {
    // Opens this app's system details screen, where the user can grant a permission that was
    // denied for good.
    Intent intent =
        new Intent(
            Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
            android.net.Uri.fromParts("package", getPackageName(), null));

    startActivity(intent);
  }

  @Override
  public void onRequestPermissionsResult(
      int requestCode, @NonNull String permissions[], @NonNull int[] grantResults) {

    // Only the first of camera, microphone or storage found in the result is reported, and exactly
    // one Unity callback is sent because of the break.
    for (int i = 0; i < permissions.length; i++) {
      if (permissions[i].equals(Manifest.permission.CAMERA)
          || permissions[i].equals(Manifest.permission.RECORD_AUDIO)
          || permissions[i].equals(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
        if (grantResults[i] == PackageManager.PERMISSION_GRANTED) {
          UnityPlayer.UnitySendMessage(gameObject, authorized, "");
        } else {
          UnityPlayer.UnitySendMessage(gameObject, denied, "");
        }
        break;
      }
    }
  }

  /**
   * Returns the 0, 1 or 2 code from getPermission for the microphone.
   */
  public static int getMicrophonePermission() {
    return getPermission(Manifest.permission.RECORD_AUDIO);
  }

  public void requestMicrophonePermissions(
      String _gameObject, String _onAuthorized, String _onDenied) {
    requestPermissions(_gameObject, _onAuthorized, _onDenied, Manifest.permission.RECORD_AUDIO);
  }

  public static int getCameraPermission() {
    return getPermission(Manifest.permission.CAMERA);
  }

  public void requestCameraPermissions(
      String _gameObject, String _onAuthorized, String _onDenied) {
    requestPermissions(_gameObject, _onAuthorized, _onDenied, Manifest.permission.CAMERA);
  }

  public static int getWritePermission() {
    return getPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE);
  }

  public void requestWritePermissions(
      String _gameObject, String _onAuthorized, String _onDenied) {
    requestPermissions(
        _gameObject, _onAuthorized, _onDenied, Manifest.permission.WRITE_EXTERNAL_STORAGE);
  }

  /**
   * Stores the callback target and names so onRequestPermissionsResult can reply; a second call
   * before the result arrives replaces them.
   */
  public void requestPermissions(
      String _gameObject, String _onAuthorized, String _onDenied, String permission) {
    gameObject = _gameObject;
    authorized = _onAuthorized;
    denied = _onDenied;
    ActivityCompat.requestPermissions(
        UnityPlayer.currentActivity, new String[] {permission}, REQUEST_PERMISSIONS);
  }

  /**
   * Gets permission for a native call returning an int:
   * 1 granted, 2 rationale should be shown, 0 otherwise.
   */
  public static int getPermission(final String permission) {
    // The rationale check runs only when the permission is not granted, so code 2 means denied
    // before and the system suggests explaining why.
    int perm;
    if (ContextCompat.checkSelfPermission(UnityPlayer.currentActivity, permission)
        == PackageManager.PERMISSION_GRANTED) {
      perm = 1;
    } else {
      if (ActivityCompat.shouldShowRequestPermissionRationale(
          UnityPlayer.currentActivity, permission)) perm = 2;
      else perm = 0;
    }

    return perm;
  }

  @Override
  public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
    // Only the screen-capture consent result is handled here; permission results arrive in
    // onRequestPermissionsResult instead.
    if (requestCode != REQUEST_CODE) {
      Log.e(TAG, "Unknown request code: " + requestCode);
      return;
    }

    if (resultCode != Activity.RESULT_OK) {
      Log.e(TAG, "RESULT_CODE  not OK ");
      // Resets the recorder that startRecording had already prepared, so a later startRecording
      // can configure it again.
      mMediaRecorder.reset();

      UnityPlayer.UnitySendMessage(gameObject, denied, "");
    } else {
      Log.e(TAG, "requestCode: " + requestCode + " resultCode: " + resultCode);

      // The Handler is bound to the thread running onActivityResult, so the projection is created
      // and recording starts on that thread 500 ms later.
      Handler handler = new Handler();
      handler.postDelayed(
          new Runnable() {
            @Override
            public void run() {
              // The consent result code and intent are turned into the projection kept in
              // mMediaProjection; record() needs it to build the virtual display.
              mMediaProjection =
                  mProjectionManager.getMediaProjection(resultCode, data);
              UnityPlayer.UnitySendMessage(gameObject, authorized, "");
              record();
            }
          },
          500);
    }
  }

  /** Start recording*/
  public void startRecording(String _gameObject, String _onAuthorized, String _onDenied) {
    // For example a working directory of "/data/files/" gives "/data/files/record.mp4".
    videoPath = workingDir+"record.mp4";

    gameObject = _gameObject;
    authorized = _onAuthorized;
    denied = _onDenied;

    // The recorder must be configured in this order: source, format, file, size, encoder, then
    // prepare. On an IOException the stack trace is printed, the recorder is reset and Unity gets
    // the denied callback, as when consent is refused.
    try {
      mMediaRecorder.setVideoSource(MediaRecorder.VideoSource.SURFACE);
      mMediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
      mMediaRecorder.setOutputFile(videoPath);
      mMediaRecorder.setVideoSize(mDisplayWidth, mDisplayHeight);
      mMediaRecorder.setVideoEncoder(MediaRecorder.VideoEncoder.H264);
      // 5 * 1024 * 1000 gives 5,120,000 bits per second.
      mMediaRecorder.setVideoEncodingBitRate(5 * 1024 * 1000);
      mMediaRecorder.setVideoFrameRate(30);

      int rotation = getWindowManager().getDefaultDisplay().getRotation();
      int orientation = ORIENTATIONS.get(rotation + 90);
      mMediaRecorder.setOrientationHint(orientation);
      // prepare() must succeed before getSurface() in createVirtualDisplay can give a usable input
      // surface.
      mMediaRecorder.prepare();
    } catch (IOException e) {
      e.printStackTrace();
      mMediaRecorder.reset();
      UnityPlayer.UnitySendMessage(gameObject, denied, "");
      return;
    }

    // Without a projection the system consent screen is shown and recording resumes from
    // onActivityResult; with one kept from a prior session, recording starts at once.
    if (mMediaProjection == null) {
      Log.d(TAG, "mMediaProjection is null");
      Intent captureIntent = mProjectionManager.createScreenCaptureIntent();
      startActivityForResult(captureIntent, REQUEST_CODE);
      return;
    }
    record();
  }

  /**
   * The virtual display is created first so it renders onto the prepared recorder's surface, then
   * the recorder starts taking frames.
   */
  public void record(){
    mVirtualDisplay = createVirtualDisplay();
    mMediaRecorder.start();
    bMediaRecorderIsStart = true;
  }

  public void stopRecording(){

    try {
      // reset() returns the recorder to its idle state so startRecording can configure it again.
      if (mMediaRecorder == null) return;
      if (bMediaRecorderIsStart) {
        mMediaRecorder.stop();
        bMediaRecorderIsStart = false;
      }
      mMediaRecorder.reset();
      // When no virtual display was ever made, the method returns before the projection is
      // stopped.
      if (mVirtualDisplay == null) return;
      mVirtualDisplay.release();
      // Clearing the projection means the next startRecording shows the consent screen again.
      destroyMediaProjection();
    }catch (Exception e){
      // Any exception from stopping or releasing is printed and swallowed, so Unity receives no
      // error callback.
      e.printStackTrace();
    }
  }

  public void generateVideo(String wavName, String videoName) {
    // The WAV is encoded to m4a first, then muxed with the recorded video into DCIM/BriviRio. The
    // media scan makes the result show up in the gallery.
    if (mMediaRecorder == null) return;

    //Convert wav to m4a
    String m4aPath = workingDir + "audio.m4a";
    // The WAV name is resolved under the working directory, and the encoded m4a is written next to
    // it.
    String wavPath = workingDir + wavName;
    // Runs synchronously on the calling thread and lowers that thread's priority to background.
    convertWavToMp4(wavPath, m4aPath);

    File exportVideoFolder = new File(
        Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM)
            + "/BriviRio/");

    if (!exportVideoFolder.exists()) {
      // mkdir creates only the last folder, so the public DCIM directory must already exist.
      exportVideoFolder.mkdir();
    }

    String finalMp4Path = exportVideoFolder + "/" + videoName + ".mp4";
    // On a muxing failure the method returns before the scan, so no gallery entry is added.
    if (!muxing(videoPath, m4aPath, finalMp4Path)) return;

    Log.d(TAG, "finalMp4Path: " + finalMp4Path);

    // Indexing the finished file lets it appear in gallery apps without a device rescan.
    MediaScannerConnection.scanFile(this.getApplicationContext(),
          new String[]{finalMp4Path}, null, null);

  }

  /**
   * Copies track 0 of the recorded video and track 0 of the m4a into one MP4 file; it returns true
   * on success and false after logging any exception.
   */
  private boolean muxing(String videoInputPath, String audioInputPath, String finalVideo) {

    try {

      int offset = 100;
      int bufferSize = 1024 * 1024;

      File f = new File(finalVideo);
      // The muxer writes to this path; the file is created here first so that step has a file to
      // open.
      f.createNewFile();

      //Creates the Extractors for the video and for the audio
      MediaExtractor videoExtractor = new MediaExtractor();
      videoExtractor.setDataSource(videoInputPath);

      MediaExtractor audioExtractor = new MediaExtractor();
      audioExtractor.setDataSource(audioInputPath);

      //Creates the Muxer for join the video and audio in only one file
      MediaMuxer muxer = new MediaMuxer(finalVideo, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);

      //select the first track of the video an get the format
      videoExtractor.selectTrack(0);
      // Only the first track of each input is used, so each file is expected to hold a single
      // track.
      MediaFormat videoFormat = videoExtractor.getTrackFormat(0);

      //select the first track of the audio an get the format
      audioExtractor.selectTrack(0);
      MediaFormat audioFormat = audioExtractor.getTrackFormat(0);
      Log.d(TAG, "Video Format " + videoFormat.toString());
      Log.d(TAG, "Audio Format " + audioFormat.toString());

      //Adds the video and audio tracks to the muxer
      int writeVideoTrackIndex = muxer.addTrack(videoFormat);
      // Both tracks must be added before muxer.start(), since a started MediaMuxer takes no new
      // tracks.
      int writeAudioTrackIndex = muxer.addTrack(audioFormat);

      ByteBuffer inputBuffer = ByteBuffer.allocate(bufferSize);
      ByteBuffer inputAudioBuffer = ByteBuffer.allocate(bufferSize);

      MediaCodec.BufferInfo videoBufferInfo = new MediaCodec.BufferInfo();
      MediaCodec.BufferInfo audioBufferInfo = new MediaCodec.BufferInfo();

      // Seeking to the start of each extractor makes the copy begin at the first sample of each
      // track.
      videoExtractor.seekTo(0, MediaExtractor.SEEK_TO_CLOSEST_SYNC);
      audioExtractor.seekTo(0, MediaExtractor.SEEK_TO_CLOSEST_SYNC);

      muxer.start();

      /*
       * This section copies all video samples, then all audio samples, into the muxer.
       * */

      boolean sawVideoEOS = false;
      boolean sawAudioEOS = false;
      int frameCount = 0;
      // Copies each video sample with its timestamp and flags until readSampleData returns a
      // negative size at end of stream.
      while (!sawVideoEOS) {
        videoBufferInfo.offset = offset;
        videoBufferInfo.size = videoExtractor.readSampleData(inputBuffer, offset);

        if (videoBufferInfo.size < 0 || audioBufferInfo.size < 0) {
          Log.d(TAG, "saw input EOS.");
          sawVideoEOS = true;
          videoBufferInfo.size = 0;

        } else {
          videoBufferInfo.presentationTimeUs = videoExtractor.getSampleTime();
          videoBufferInfo.flags = videoExtractor.getSampleFlags();
          muxer.writeSampleData(writeVideoTrackIndex, inputBuffer, videoBufferInfo);
          videoExtractor.advance();
          frameCount++;


          /*
           *
           * Used for get information of the video and each frame.
           * Used for debugging.
           *
           */


          Log.d(TAG, "Frame (" + frameCount + ") Video PresentationTimeUs:" + videoBufferInfo.presentationTimeUs
                  + " Flags:" + videoBufferInfo.flags + " Size(KB) " + videoBufferInfo.size / 1024);
          Log.d(TAG, "Frame (" + frameCount + ") Audio PresentationTimeUs:" + audioBufferInfo.presentationTimeUs
                  + " Flags:" + audioBufferInfo.flags + " Size(KB) " + audioBufferInfo.size / 1024);

        }

      }


      // Copies every audio sample the same way once all video is written; the muxer orders the two
      // tracks by their timestamps.
      while (!sawAudioEOS) {
        audioBufferInfo.offset = offset;
        audioBufferInfo.size = audioExtractor.readSampleData(inputAudioBuffer, offset);


        if (videoBufferInfo.size < 0 || audioBufferInfo.size < 0) {
          Log.d(TAG, "saw input EOS.");
          sawAudioEOS = true;
          audioBufferInfo.size = 0;
        } else {
          audioBufferInfo.presentationTimeUs = audioExtractor.getSampleTime();
          audioBufferInfo.flags = audioExtractor.getSampleFlags();
          muxer.writeSampleData(writeAudioTrackIndex, inputAudioBuffer, audioBufferInfo);
          audioExtractor.advance();

          /*
           *
           * Used for get information of the video and each frame.
           * Used for debugging.
           *
           */
          Log.d(TAG, "Frame (" + frameCount + ") Video PresentationTimeUs:" + videoBufferInfo.presentationTimeUs
                  + " Flags:" + videoBufferInfo.flags + " Size(KB) " + videoBufferInfo.size / 1024);
          Log.d(TAG, "Frame (" + frameCount + ") Audio PresentationTimeUs:" + audioBufferInfo.presentationTimeUs
                  + " Flags:" + audioBufferInfo.flags + " Size(KB) " + audioBufferInfo.size / 1024);

        }

      }
      //Stop and release the muxer
      muxer.stop();
      // Release happens only on the success path, after stop() has finalized the MP4.
      muxer.release();
      videoExtractor.release();
      audioExtractor.release();
      return true;


    } catch (Exception e) {
      Log.d(TAG, "Mixer Error" + e.getMessage());
      e.printStackTrace();
      return false;
    }
  }

  /** Create a virtual display to record*/
  private VirtualDisplay createVirtualDisplay() {
    // Below API 21 no virtual display exists, so record() starts the recorder with nothing drawn
    // to it.
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) return null;
    // The display matches the recorder's configured size and mirrors the screen contents onto the
    // recorder's input surface.
    return mMediaProjection.createVirtualDisplay(
        "Main",
        mDisplayWidth,
        mDisplayHeight,
        mScreenDensity,
        DisplayManager.VIRTUAL_DISPLAY_FLAG_AUTO_MIRROR,
        mMediaRecorder.getSurface(),
        null,
        null);
  }

  @Override
  public void onDestroy() {
    super.onDestroy();
    // The display is released before the projection stops and the recorder is released last, the
    // reverse of the order they were set up in.
    if (mVirtualDisplay != null) mVirtualDisplay.release();
    destroyMediaProjection();
    mMediaRecorder.release();
    Log.i(TAG, "MediaProjection Destroy");
  }

  /**
   * Safe to call more than once: the null check and the reset to null make later calls do nothing
   * but log.
   */
  private void destroyMediaProjection() {
    if (mMediaProjection != null) {
      mMediaProjection.stop();
      mMediaProjection = null;
    }
    Log.i(TAG, "MediaProjection Stopped");
  }

  /**
   * Convert WAV to MP4.
   *
   * @param inputAudioPath The path to the WAV sound file to be encoded.
   * @param outputPath     The resulting encoded AAC MP4 file path.
   */
  public void convertWavToMp4(String inputAudioPath,
      String outputPath) {

    // Lowers the priority of whichever thread calls this method, and the change outlasts the
    // method.
    android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);

    try {
      File wavInput = new File(inputAudioPath);
      // Every byte of the file is read in order and given to the encoder as 16-bit mono PCM.
      FileInputStream fis = new FileInputStream(wavInput);

      File encodedOutput = new File(outputPath);
      if (encodedOutput.exists()) {
        // A leftover output file is deleted first so the muxer starts from an empty file.
        encodedOutput.delete();
      }

      MediaMuxer mux = new MediaMuxer(encodedOutput.getAbsolutePath(),
          MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);

      // Configure MediaCodec for AAC encoding.
      final String MIME_TYPE = "audio/mp4a-latm";

      final int BIT_RATE = 64000;
      final int MAX_INPUT_SIZE = 16384;
      final boolean isStereo = false;
      // AAC-LC at 48 kHz, mono, 64 kbit/s; this sample rate is also the one used to derive
      // timestamps from byte counts below.
      final int aac_out_sampleRate = 48000;

      int bytesReadTotal = 0;
      double presentationTimeUs = 0.0;

      final int TIMEOUT_US = 5000;

      MediaFormat mediaFormat = MediaFormat.createAudioFormat(
          MIME_TYPE, aac_out_sampleRate, isStereo ? 2 : 1);
      mediaFormat.setInteger(MediaFormat.KEY_AAC_PROFILE,
          MediaCodecInfo.CodecProfileLevel.AACObjectLC);
      mediaFormat.setInteger(MediaFormat.KEY_BIT_RATE, BIT_RATE);
      mediaFormat.setInteger(MediaFormat.KEY_MAX_INPUT_SIZE, MAX_INPUT_SIZE);

      MediaCodec encoder = MediaCodec.createEncoderByType(MIME_TYPE);
      encoder.configure(mediaFormat, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
      encoder.start();

      ByteBuffer[] inputBuffers = encoder.getInputBuffers();
      ByteBuffer[] outputBuffers = encoder.getOutputBuffers();
      MediaCodec.BufferInfo encodeBufferInfo = new MediaCodec.BufferInfo();
      byte[] rawData = new byte[aac_out_sampleRate];

      boolean encodedEOF = false;
      // Set from mux.addTrack when the encoder reports its output format, which happens before any
      // data buffer is written.
      int encodedTrackIndex = 0;

      // Runs until the encoder reports the end of stream on its output.
      while (true) {
        int inIndex = 0;

        // Fills free input buffers until the encoder has none free or the end-of-stream buffer has
        // been queued.
        while (inIndex != MediaCodec.INFO_TRY_AGAIN_LATER && !encodedEOF) {
          inIndex = encoder.dequeueInputBuffer(TIMEOUT_US);
          if (inIndex >= 0) {
            ByteBuffer buffer = inputBuffers[inIndex];
            buffer.clear();

            // The read length is the input buffer's limit, so each chunk fits the codec buffer it
            // is copied into.
            int sampleSize = fis.read(rawData, 0, buffer.limit());

            // Debug verification check of values...
            Log.e("bytesRead", "Readed " + sampleSize);

            if (sampleSize == -1) // EOS
            {
              // A zero-length buffer with the end-of-stream flag tells the encoder no more input
              // follows, so it can flush its last frames.
              encoder.queueInputBuffer(inIndex, 0, 0, (long) presentationTimeUs,
                  MediaCodec.BUFFER_FLAG_END_OF_STREAM);
              encodedEOF = true;
            } else {
              bytesReadTotal += sampleSize;

              buffer.put(rawData, 0, sampleSize);
              encoder.queueInputBuffer(inIndex, 0, sampleSize, (long) presentationTimeUs, 0);

              // 16-bit mono samples: two bytes per sample
              presentationTimeUs =
                  bytesReadTotal / 2 * 1000000L / aac_out_sampleRate;
            }
          }
        }

        int outIndex = 0;

        // Output is drained until a dequeue returns INFO_TRY_AGAIN_LATER. Format-changed and
        // buffers-changed results keep the loop going.
        while (outIndex != MediaCodec.INFO_TRY_AGAIN_LATER) {
          outIndex = encoder.dequeueOutputBuffer(encodeBufferInfo, TIMEOUT_US);

          if (outIndex >= 0) {
            ByteBuffer outBuffer = outputBuffers[outIndex];
            outBuffer.position(encodeBufferInfo.offset);
            outBuffer.limit(encodeBufferInfo.offset + encodeBufferInfo.size);

            // Codec config data is dropped because the muxer already has it in the format passed
            // to addTrack.
            if ((encodeBufferInfo.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0
                && encodeBufferInfo.size != 0) {
              encoder.releaseOutputBuffer(outIndex, false);
            } else {
              mux.writeSampleData(
                  encodedTrackIndex, // Track added when the output format changed
                  outputBuffers[outIndex], encodeBufferInfo);
              encoder.releaseOutputBuffer(outIndex, false);
            }
          } else if (outIndex == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
            MediaFormat newFormat = encoder.getOutputFormat();

            Log.v("CONVERT AUDIO", "Output format changed - " + newFormat);

            // The muxer can start only after its single track is added, and the encoder reports
            // this format once, before its first data buffer.
            encodedTrackIndex = mux.addTrack(newFormat);

            mux.start();
          } else if (outIndex == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED) {
            Log.e("CONVERT AUDIO", "Output buffers changed during encode!");
          } else if (outIndex == MediaCodec.INFO_TRY_AGAIN_LATER) {
            // NO OP
          } else {
            Log.e("CONVERT AUDIO", "Unknown return code from dequeueOutputBuffer - " + outIndex);
          }
        }

        // For example 96,000 of 192,000 bytes read logs 50 percent.
        double percentComplete = (float) bytesReadTotal / wavInput.length() * 100.0;

        Log.v("CONVERT AUDIO", "Conversion % - " + Math.round(percentComplete));
        // The loop ends only when the last dequeued buffer carries exactly the end-of-stream flag,
        // the encoder's reply to the flagged input buffer.
        if (encodeBufferInfo.flags == MediaCodec.BUFFER_FLAG_END_OF_STREAM) {
          break;
        }
      }

      encoder.stop();
      encoder.release();
      fis.close();
      // Stopping the muxer finalizes the m4a that muxing() later reads as its audio input.
      mux.stop();
      mux.release();
      Log.v("CONVERT AUDIO", "Compression done ...");
    } catch (FileNotFoundException e) {
      // Errors are only logged, so generateVideo goes on to mux even when this conversion failed.
      Log.e("CONVERT AUDIO", "File not found!", e);
    } catch (IOException e) {
      Log.e("CONVERT AUDIO", "IO exception!", e);
    }
  }
}
