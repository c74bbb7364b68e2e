/*
 * Runs on a worker thread, polling the activity's input stream once a second and splitting the
 * received bytes into newline-terminated lines. Partial lines are kept in the activity's
 * readBuffer and readBufferPosition between polls, so bytes that arrive split across polls still
 * join into one line. Each complete line is decoded as ASCII and appended to receiveLog through
 * the handler, on the handler's thread. The loop stops when the thread is interrupted.
 */
package app.ble;

import android.os.Handler;

import java.io.IOException;

import kr.welvilin.kyauth.ble.BleTestActivity;

public class LineReader implements Runnable {

    public final BleTestActivity activity;
    public final Handler handler;

    public LineReader(BleTestActivity activity, Handler handler) {
        this.activity = activity;
        this.handler = handler;
    }

    @Override
    public void run() {
        int bytesAvailable;
        byte[] buf;

        while (!Thread.currentThread().isInterrupted()) {
            try {
                // available() does not block, so an idle stream just falls through to the
                // one-second sleep.
                bytesAvailable = activity.inputStream.available();
                if(bytesAvailable >0) { //사이즈가 0보다 크면 실행하고 아니면 대기
                    buf = new byte[bytesAvailable];
                    activity.inputStream.read(buf);
                    for (int i = 0; i < bytesAvailable; i++) { //한글자씩 카운트하며 확인
                        if (buf[i] == '\n') { //enter값 찾기
                            final int len = activity.readBufferPosition; //엔터값 찾았으면 저장
                            byte[] encodedBytes = new byte[len];
                            System.arraycopy(activity.readBuffer, 0, encodedBytes, 0, encodedBytes.length);
                            final String recvMessage = new String(encodedBytes, "US-ASCII"); //엔터값이기에 문자열 출력
                            activity.readBufferPosition = 0;
                            // The text view is touched only through the handler, never from this
                            // worker thread.
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    activity.receiveLog.append(recvMessage + "\n");
                                }
                            });
                        } else {
                            activity.readBuffer[activity.readBufferPosition++] = buf[i]; //엔터값 못찾았으면 그대로 저장
                        }
                    }
                }
            } catch (IOException e) {
                // A read error is only printed, and polling continues on the next pass.
                e.printStackTrace();
            }

            try {
                Thread.sleep(1000);
            } catch (InterruptedException e) {
                e.printStackTrace();
                // sleep clears the interrupt; setting it again ends the loop.
                Thread.currentThread().interrupt();
            }
        }
    }
}
