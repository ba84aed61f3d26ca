/*
 * Runs the participant id task and checks which ids it hands its listener, with and without Play
 * Services installed. Each run goes through ids(), which waits for the listener's single result
 * and requires every id to be 32 lowercase hex digits.
 */
package de.daltalix.android.qdslib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.provider.Settings;

import java.util.ArrayList;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ParticipantIDTaskTest {

    private static final String ANDROID_ID_MD5 = "b9833271804407ef8b71e643f7014364";

    private final Context context = RuntimeEnvironment.getApplication();

    private ArrayList<String> ids() throws InterruptedException {
        // Capacity one: ArrayBlockingQueue.add throws when full, so a second result from one task
        // fails the run.
        final BlockingQueue<ArrayList<String>> result = new ArrayBlockingQueue<ArrayList<String>>(1);
        ParticipantIDTask task = new ParticipantIDTask(context);
        task.setOnResultListener(new ParticipantIDResult() {
            public void onResultId(ArrayList<String> participantIDs) {
                result.add(participantIDs);
            }
        });
        task.execute();
        // Waits up to 10 s; a null from the timeout then fails in the loop below.
        ArrayList<String> ids = result.poll(10, TimeUnit.SECONDS);
        for (String id : ids) {
            assertTrue(id, id.matches("[0-9a-f]{32}"));
        }
        return ids;
    }

    @Test
    public void withoutPlayServicesDeviceIdsAreAdded() throws Exception {
        // A fixed ANDROID_ID makes the device-derived id known in advance, so it can be compared
        // with ANDROID_ID_MD5.
        Settings.Secure.putString(context.getContentResolver(), Settings.Secure.ANDROID_ID, "android-id");
        ArrayList<String> first = ids();
        ArrayList<String> second = ids();
        // installation id, android id (MD5 of "android-id") and Wi-Fi MAC; the installation id stays.
        assertEquals(first.toString(), 3, first.size());
        assertTrue(first.toString(), first.contains(ANDROID_ID_MD5));
        // Two separate tasks must return equal lists in the same order, so no id changes between
        // runs.
        assertEquals(first, second);
    }

    @Test
    public void withPlayServicesAdvertisingIdReplacesDeviceIds() throws Exception {
        Settings.Secure.putString(context.getContentResolver(), Settings.Secure.ANDROID_ID, "android-id");
        PackageInfo gms = new PackageInfo();
        gms.packageName = "com.google.android.gms";
        // With the Play Services package registered, the list drops from three entries to two and
        // loses the Android-id hash.
        shadowOf(context.getPackageManager()).installPackage(gms);
        ArrayList<String> ids = ids();
        assertEquals(ids.toString(), 2, ids.size());
        assertTrue(ids.toString(), !ids.contains(ANDROID_ID_MD5));
    }
}
