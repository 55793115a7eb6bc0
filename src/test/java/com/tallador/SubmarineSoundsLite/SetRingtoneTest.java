/*
 * Exercises the context-menu path that makes a track the device's default ringtone, notification
 * sound or alarm, and the cases that set nothing. select builds a menu item whose group picks the
 * sound type and whose id is the track index, then hands it to onContextItemSelected and pumps.
 * The three positive tests pair group 1 with ringtone, group 2 with notification and group 3 with
 * alarm. assertTrackIsDefault reads the default Uri back through the content resolver and compares
 * the stored file with the track's asset. setUp mounts external storage and grants write
 * permission, so a test that needs a refusal takes the permission away itself.
 */
package com.tallador.SubmarineSoundsLite;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.AppOpsManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Process;
import android.provider.MediaStore;
import android.telephony.TelephonyManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;

/** Setting a track as ringtone, notification sound or alarm from its context menu. */
@RunWith(RobolectricTestRunner.class)
public class SetRingtoneTest {
    private Application app;
    private Audio184205 activity;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        activity = Host.start().get();
    }

    @Test
    public void ringtoneMenuItemMakesTheTrackTheDefaultRingtone() throws Exception {
        // Track 0 becomes the ringtone: its file sits in a Ringtones folder, with IS_RINGTONE set
        // to 1.
        assertTrackIsDefault(1, 0, RingtoneManager.TYPE_RINGTONE, MediaStore.Audio.AudioColumns.IS_RINGTONE, "Ringtones");
    }

    @Test
    public void notificationMenuItemMakesTheTrackTheDefaultNotificationSound() throws Exception {
        assertTrackIsDefault(2, 1, RingtoneManager.TYPE_NOTIFICATION, MediaStore.Audio.AudioColumns.IS_NOTIFICATION, "Notifications");
    }

    @Test
    public void alarmMenuItemMakesTheTrackTheDefaultAlarm() throws Exception {
        assertTrackIsDefault(3, 2, RingtoneManager.TYPE_ALARM, MediaStore.Audio.AudioColumns.IS_ALARM, "Alarms");
    }

    @Test
    public void withoutWriteSettingsAccessTheDialogAndTheSettingsScreenComeFirst() throws Exception {
        // MODE_ERRORED denies the write-settings app op, so the screen first shows a dialog asking
        // for it.
        setWriteSettings(AppOpsManager.MODE_ERRORED);
        select(2, 0);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(activity.getString(R.string.write_settings_permission_request), shadowOf(dialog).getMessage());
        // The positive button opens the system write-settings screen for a result, with request
        // code 50; nothing is set while that result is pending.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Host.pump();
        ShadowActivity.IntentForResult settings = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals("android.settings.action.MANAGE_WRITE_SETTINGS", settings.intent.getAction());
        assertEquals(50, settings.requestCode);
        Host.pump();
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_NOTIFICATION));

        setWriteSettings(AppOpsManager.MODE_ALLOWED);
        // Once access is allowed and the result arrives, the pending notification choice is
        // applied.
        shadowOf(activity).receiveResult(settings.intent, Activity.RESULT_OK, null);
        Host.pump();
        assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_NOTIFICATION));
    }

    @Test
    public void refusedStoragePermissionLiveStreamAndRingtoneWithoutTelephonySetNothing() throws Exception {
        shadowOf(app).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        select(3, 0);
        // The storage request uses code 3, and a denied result sets no alarm.
        assertEquals(3, shadowOf(activity).getLastRequestedPermission().requestCode);
        activity.onRequestPermissionsResult(3, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                new int[]{PackageManager.PERMISSION_DENIED});
        Host.pump();
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_ALARM));

        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // With PHONE_TYPE_NONE the ringtone item shows the wifi toast and sets no ringtone.
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
        select(1, 0);
        assertEquals(activity.getString(R.string.unable_to_set_ringtone_on_wifi), ShadowToast.getTextOfLatestToast());
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE));

        // A playlist of one live stream, handed to the screen as the playlist manager does.
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(activity);
        builder.key = "stream";
        builder.ownerClassName = Audio184205.class.getName();
        builder.setTracks(new String[]{"live"}, new String[]{"Live"}, new String[]{""}, new String[]{"stream"});
        Audio184205_PlaylistManager.setCurrentPlaylist(builder.build());
        // The expanded broadcast in the default category makes the screen take the manager's
        // current playlist, so track 0 is now the live stream.
        app.sendBroadcast(new Intent(Audio184205_PlaylistManager.BROADCAST_PLAYLIST_EXPANDED).addCategory(Intent.CATEGORY_DEFAULT));
        Host.pump();
        select(2, 0);
        // A live stream cannot become the notification sound; the toast names the sound type.
        assertEquals(activity.getString(R.string.unable_to_set_live_stream, activity.getString(R.string.notification_sound)),
                ShadowToast.getTextOfLatestToast());
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_NOTIFICATION));
    }

    @Test
    public void aTrackThatCannotBeReadBroadcastsTheErrorAndSetsNothing() throws Exception {
        Intent intent = new Intent(app, SetRingtoneService.class);
        intent.putExtra(SetRingtoneService.AUDIO_ITEM, new AudioItem("missing.wav", "Missing", "", AudioItem.Kind.FILE));
        intent.putExtra(SetRingtoneService.RINGTONE_TYPE, RingtoneManager.TYPE_ALARM);
        // Starts the service directly with a track whose asset is missing.
        app.startService(intent);
        Host.pump();
        // Filters for ERROR, since other broadcasts may also be recorded.
        Intent error = shadowOf(app).getBroadcastIntents().stream()
                .filter(i -> SetRingtoneService.ERROR.equals(i.getAction())).findFirst().get();
        assertTrue(error.getStringExtra(SetRingtoneService.ERROR_MESSAGE).contains("missing.wav"));
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_ALARM));
    }

    /** Chooses the track's menu item of the group, then checks the default sound and its file. */
    private void assertTrackIsDefault(int group, int track, int type, String flag, String folder) throws Exception {
        select(group, track);
        Uri uri = RingtoneManager.getActualDefaultRingtoneUri(app, type);
        assertNotNull(uri);
        // The asset is found by track index in the files array, the same index the menu item was
        // given.
        String asset = activity.getResources().getStringArray(R.array.Audio184205_track_files)[track];
        // The projection puts the file path in column 0 and the type's flag in column 1.
        try (Cursor row = app.getContentResolver().query(uri, new String[]{MediaStore.MediaColumns.DATA, flag}, null, null, null);
             InputStream in = app.getAssets().open(asset)) {
            assertTrue(row.moveToFirst());
            File file = new File(row.getString(0));
            // The stored file's folder depends on the type, for example Alarms for an alarm.
            assertEquals(folder, file.getParentFile().getName());
            assertEquals(1, row.getInt(1));
            // The stored file must match the asset byte for byte.
            assertArrayEquals(in.readAllBytes(), Files.readAllBytes(file.toPath()));
        }
    }

    private void select(int group, int track) throws Exception {
        // RoboMenuItem(track) sets the item id to the track index, and the group id picks the
        // sound type.
        RoboMenuItem item = new RoboMenuItem(track);
        item.setGroupId(group);
        activity.onContextItemSelected(item);
        Host.pump();
    }

    private void setWriteSettings(int mode) {
        AppOpsManager ops = (AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE);
        // The app op mode is set for this process's uid and this package, which is what the
        // write-settings check reads.
        shadowOf(ops).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), app.getPackageName(), mode);
    }
}
