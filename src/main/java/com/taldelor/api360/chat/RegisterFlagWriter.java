/*
 * Finishes a registration attempt. On success it stores true under the appKey-uid preference key,
 * then clears the client's registering flag so a later onRegistered can start a new attempt.
 */
package com.taldelor.api360.chat;

import android.content.SharedPreferences;

final class RegisterFlagWriter
  implements Runnable
{
  private RegisterTask task;
  private final boolean success;
  private final SharedPreferences preferences;

  RegisterFlagWriter(RegisterTask paramRegisterReq, boolean paramBoolean, SharedPreferences paramSharedPreferences)
  {
    this.task = paramRegisterReq;
    this.success = paramBoolean;
    this.preferences = paramSharedPreferences;
  }

  @Override
  public final void run() {
    if (this.success)
    {
      SharedPreferences.Editor localEditor = this.preferences.edit();
      // The key must match the one onRegistered reads; commit writes it synchronously before the
      // flag is cleared.
      localEditor.putBoolean(String.valueOf(this.task.client.appKey) + "-" + this.task.client.uid, true);
      localEditor.commit();
    }
    synchronized (this) {
      this.task.client.registering = false;
    }
  }
}
