/*
 * Defines a handwriting recognizer exposed over Android Binder: callers feed stroke points,
 * optionally with a time value, then ask for the top candidate strings. The nested stub decodes
 * incoming transactions and passes them to the three abstract methods, which a concrete recognizer
 * implements.
 */
package org.solvonex.kanjirecognizer.detail;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface CharacterRecognizer extends IInterface {

  public static abstract class CharacterRecognizerStub extends Binder implements CharacterRecognizer {
    /**
     * Registering the descriptor lets a caller in the same process get this object straight from
     * queryLocalInterface instead of going through parcels.
     */
    public CharacterRecognizerStub() {
      this.attachInterface(this, "org.solvonex.kanjirecognizer.hkr.CharacterRecognizer");
    }

    @Override
    public IBinder asBinder() {
      return this;
    }

    @Override
    public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
      // Arguments are read in the exact order the caller wrote them after the interface token, for
      // example x, y, then time for code 2, and a mismatched token makes enforceInterface throw.
      // For code 3 the no-exception header is written before the array, so the calling side reads
      // them in that order. Unknown codes fall through to Binder's default handling.
      switch (code) {
        case INTERFACE_TRANSACTION:
          reply.writeString("org.solvonex.kanjirecognizer.hkr.CharacterRecognizer");
          return true;
        case 1: // addPoint
          data.enforceInterface("org.solvonex.kanjirecognizer.hkr.CharacterRecognizer");
          int x = data.readInt();
          int y = data.readInt();
          this.addPoint(x, y);
          reply.writeNoException();
          return true;
        case 2: // addTimedPoint
          data.enforceInterface("org.solvonex.kanjirecognizer.hkr.CharacterRecognizer");
          int x1 = data.readInt();
          int y1 = data.readInt();
          int time = data.readInt();
          this.addTimedPoint(x1, y1, time);
          reply.writeNoException();
          return true;
        case 3: // getCandidates
          data.enforceInterface("org.solvonex.kanjirecognizer.hkr.CharacterRecognizer");
          int howMany = data.readInt();
          String[] candidates = this.getCandidates(howMany);
          reply.writeNoException();
          reply.writeStringArray(candidates);
          return true;
      }
      return super.onTransact(code, data, reply, flags);

    }
  }

  public void addPoint(int x, int y);

  public void addTimedPoint(int x, int y, int time);

  public String[] getCandidates(int howMany);

}
