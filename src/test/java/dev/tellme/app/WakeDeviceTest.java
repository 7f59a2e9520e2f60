/*
 * Robolectric tests for the wake channel's wakeDevice call, which are checked through the shadow
 * PowerManager and a manually advanced main looper.
 */
package dev.tellme.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.PowerManager;

import dev.tellme.example.Host;
import dev.tellme.example.Reply;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPowerManager;

@RunWith(RobolectricTestRunner.class)
public class WakeDeviceTest {
  static final String WAKE = "dev.tellme.app/wake";

  @Test
  public void screenOffTakesThreeSecondWakeLock() {
    Host host = new Host(true);
    // Marks the device as not interactive, so wakeDevice takes a wake lock.
    shadowOf(host.activity.getSystemService(PowerManager.class)).setIsInteractive(false);
    Reply reply = host.call(WAKE, "wakeDevice", null);
    assertTrue(reply.done && !reply.notImplemented && reply.errorCode == null);
    assertNull(reply.value);
    PowerManager.WakeLock lock = ShadowPowerManager.getLatestWakeLock();
    assertEquals("tellme:notificationWakeLock", shadowOf(lock).getTag());
    // After 2999 ms the lock is still held, and 2 ms later it has been released, which places its
    // timeout at 3000 ms.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2999));
    assertTrue(lock.isHeld());
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2));
    assertFalse(lock.isHeld());
  }

  @Test
  public void screenOnRepliesNullWithoutLock() {
    Reply reply = new Host(true).call(WAKE, "wakeDevice", null);
    assertTrue(reply.done && !reply.notImplemented && reply.errorCode == null);
    // While the screen is interactive, no wake lock is ever created.
    assertNull(ShadowPowerManager.getLatestWakeLock());
  }

  @Test
  public void otherMethodIsNotImplemented() {
    // A method name the channel does not handle gets a notImplemented reply.
    assertTrue(new Host(true).call(WAKE, "sleepDevice", null).notImplemented);
  }
}
