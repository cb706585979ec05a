/*
 * Drives the recognizer's binder stub directly. For transaction codes 1 to 3 it writes the
 * interface token and integer arguments into a parcel and calls transact. It then checks that the
 * calls arrive as addPoint, addTimedPoint and getCandidates with those arguments in that order. It
 * also checks that code 3 writes the candidate array to the reply without an exception.
 */
package org.solvonex.kanjirecognizer.detail;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.Parcel;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.solvonex.recognizer.AppTestBase;

public class CharacterRecognizerTest extends AppTestBase {

    @Test
    public void stubAnswersTransactionsOneToThree() throws Exception {
        List<String> calls = new ArrayList<>();
        CharacterRecognizer.CharacterRecognizerStub stub = new CharacterRecognizer.CharacterRecognizerStub() {
            public void addPoint(int x, int y) {
                calls.add("point " + x + "," + y);
            }

            public void addTimedPoint(int x, int y, int time) {
                calls.add("timed " + x + "," + y + "," + time);
            }

            public String[] getCandidates(int howMany) {
                calls.add("candidates " + howMany);
                return new String[]{"十", "一"};
            }
        };
        // Arguments per code, indexed by code minus one: x and y for 1, x, y and time for 2, and
        // the candidate count for 3.
        int[][] args = {{1, 2}, {3, 4, 5}, {2}};
        for (int code = 1; code <= 3; code++) {
            Parcel data = Parcel.obtain();
            Parcel reply = Parcel.obtain();
            data.writeInterfaceToken("org.solvonex.kanjirecognizer.hkr.CharacterRecognizer");
            for (int arg : args[code - 1]) {
                data.writeInt(arg);
            }
            // Rewinds the parcel so the stub reads from the token onward.
            data.setDataPosition(0);
            assertTrue(stub.transact(code, data, reply, 0));
            reply.setDataPosition(0);
            // Throws if the stub wrote an exception into the reply.
            reply.readException();
            if (code == 3) {
                assertArrayEquals(new String[]{"十", "一"}, reply.createStringArray());
            }
        }
        assertEquals(List.of("point 1,2", "timed 3,4,5", "candidates 2"), calls);
    }
}
