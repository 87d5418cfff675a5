/*
 * Drives MainActivity from start to finish, the way Unity's scripts would, and prints each result
 * to stdout along with the Robolectric log. One grant or deny answer is used for both the
 * microphone dialog and the screen-capture consent. The storage and working dir are both set to
 * -Ddir, so the image, the WAV and the DCIM output all sit under one folder.
 */
package com.brivirio;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import java.io.File;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;

/**
 * The program's start: plays the part of Unity's C# scripts on the device, as the README shows.
 * Its input comes from -Ddir, -Dwav, -Dimage, -Dvideo and -Danswer (grant or deny).
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {Device.Extractor.class, Device.Recorder.class, Device.Codec.class})
public class UnityExample {
  @Test
  public void run() throws Exception {
    ShadowLog.stream = System.out;
    // Without -Ddir, new File(null) throws a NullPointerException. The trailing slash lets file
    // names be joined straight onto the path.
    String dir = new File(System.getProperty("dir")).getAbsolutePath() + "/";
    String wav = System.getProperty("wav");
    // Any answer other than exactly "grant", including none, denies.
    boolean grant = "grant".equals(System.getProperty("answer"));
    Device.storage(new File(dir));

    MainActivity activity = Device.start().get();
    System.out.println("canRecord: " + MainActivity.canRecord());
    printPermissions();
    activity.requestMicrophonePermissions(
        "Recorder", "OnMicrophoneAuthorized", "OnMicrophoneDenied");
    Device.answerPermission(activity, grant);
    printPermissions();

    activity.OpenAppSettings();
    Intent settings = shadowOf(activity).getNextStartedActivity();
    System.out.println("settings: " + settings.getAction() + " " + settings.getData());

    // -Dimage is a file name inside dir, not a full path.
    activity.saveImageToGallery(dir + System.getProperty("image"));
    System.out.println("gallery: "
        + shadowOf(activity.getContentResolver()).getInsertStatements().get(0).getContentValues());

    activity.setWorkingDir(dir);
    activity.startRecording("Recorder", "OnRecordingAuthorized", "OnRecordingDenied");
    Device.answerConsent(activity, grant);
    activity.stopRecording();

    activity.convertWavToMp4(dir + wav, dir + "audio.m4a");
    // This must run after the conversion, because tracks reads audio.m4a's bytes. generateVideo is
    // given the WAV's name, not its path.
    Device.tracks(dir);
    activity.generateVideo(wav, System.getProperty("video"));
    File video = new File(dir + "DCIM/BriviRio/" + System.getProperty("video") + ".mp4");
    // File.length is 0 when no video was written, so a failed run still prints a line.
    System.out.println("video: " + video + ", " + video.length() + " bytes");
  }

  private static void printPermissions() {
    System.out.println("microphone " + MainActivity.getMicrophonePermission()
        + ", camera " + MainActivity.getCameraPermission()
        + ", write " + MainActivity.getWritePermission());
  }
}
