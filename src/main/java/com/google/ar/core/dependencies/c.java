/*
 * Wraps a remote IBinder and its interface descriptor so subclasses can send transactions and get
 * replies whose remote exceptions are already rethrown. Callers get a request parcel headed by the
 * descriptor from a(), fill it in, then pass it to b() or c(), which both recycle it.
 */
package com.google.ar.core.dependencies;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;
import android.os.StrictMode;

/** A basic Java proxy class for service stubs. */
public class c implements IInterface {

  private final IBinder a;
  private final String b;

  @Override
  public final IBinder asBinder() {
    return a;
  }

  protected final Parcel a() {
    Parcel parcel = Parcel.obtain();
    parcel.writeInterfaceToken(b);
    return parcel;
  }

  /**
   * The caller owns the returned reply and must recycle it. If a RuntimeException is thrown,
   * including one rethrown by readException, the reply is recycled here before the exception
   * propagates.
   */
  protected final Parcel b(int code, Parcel data) throws RemoteException {
    Parcel reply = Parcel.obtain();
    try {
      IBinder binder = this.a;
      binder.transact(code, data, reply, 0);
      // For in-process calls, relax StrictMode while reading the reply's exception.
      if (binder instanceof Binder && Binder.getCallingPid() == android.os.Process.myPid()) {
        StrictMode.ThreadPolicy policy = StrictMode.getThreadPolicy();
        try {
          StrictMode.setThreadPolicy(StrictMode.ThreadPolicy.LAX);
          reply.readException();
        } finally {
          StrictMode.setThreadPolicy(policy);
        }
      } else {
        reply.readException();
      }
    } catch (RuntimeException e) {
      reply.recycle();
      throw e;
    } finally {
      data.recycle(); // Always recycle.
    }
    return reply;
  }


  /** Sends a oneway binder call without waiting for the callee to reply. */
  protected final void c(int code, Parcel data) throws RemoteException {
    try {
      // The reply parcel is null because a oneway call returns no reply.
      a.transact(code, data, null, IBinder.FLAG_ONEWAY);
    } finally {
      data.recycle();
    }
  }

  protected c(IBinder remote, String descriptor) {
    this.a = remote;
    this.b = descriptor;
  }
}
