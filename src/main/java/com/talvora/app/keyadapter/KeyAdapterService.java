package com.talvora.app.keyadapter;

import android.app.ActivityManager;
import android.app.Notification;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.Build;
import android.os.FileObserver;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Message;

import com.talvora.app.keyadapter.KeyConfig.MuchJoystick;
import com.talvora.app.keyadapter.msghandler.ConnectMessageHandler;
import com.talvora.eventdevice.EventDevice;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;

public class KeyAdapterService extends Service {
    private static final String TAG = "KeyAdapterService";
    private Context mContext;
    private KeyAdapter mKeyAdapter;
    private MsgReceiver mReceiver;
    private Handler mHandler;
    private String mCurrentPkg = null;
    private ModeManager modeManager;

    private ActivityManager am;
    private RightRockerMoveThread rightRockerMoveThread;
    private volatile int rightRockerTouch = 2;
    private KeyConfig mConfig;

    private int mResetX = 128;
    private int mResetY = 128;

    private EventDevice mEventDevice;
    private Prompt mPrompt;

    private ConnectMessageHandler mConnectHandler;
    private InputDeviceManager mInputDeviceManager;
    private FileObserver mFileObser;
    private AllMsgHandler msgHandler;

    private String mDeviceName = "";
    private String mDisableTempPath;
    private PluginManager mPluginManager;

    @Override
    public IBinder onBind(Intent intent) {
        return mKeyAdapter;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        mEventDevice = new EventDevice(this);
        // The input device manager must exist before initUI, because Prompt.getInstance is given
        // it there.
        mInputDeviceManager = new InputDeviceManager(this, new InnerInputDeviceListener(), mEventDevice);
        mContext = this.getApplicationContext();
        mKeyAdapter = new KeyAdapter();
        mReceiver = new MsgReceiver();
        am = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
        mConfig = new KeyConfig();
        // msgHandler must be set before mReceiver starts, since every posted message is passed to
        // it.
        msgHandler = new AllMsgHandler(this.getApplicationContext(), mEventDevice, mInputDeviceManager);
        initUI();
        // Started before the top-app poller, whose sendMessage waits for this looper's handler.
        mReceiver.start();
        loadDatabases();
        listenAppResume();
        mEventDevice.init();
        mEventDevice.initUinput();
        Notification notification = new Notification();
        // Runs as a foreground service with notification id 10.
        startForeground(10, notification);
        mPluginManager = new PluginManager(this);
    }

    private int mModel;

    private void initUI() {
        modeManager = ModeManager.getInstance(mContext);

        mPrompt = Prompt.getInstance(mContext, modeManager, mInputDeviceManager);
        mPrompt.setEventDevice(mEventDevice);
        mConnectHandler = new ConnectMessageHandler(mContext, modeManager);
        int[] widthHeight = Utils.getScreenWidthHeight(mContext);
        width = widthHeight[0];
        height = widthHeight[1];
        // Initial cursor position for single-mouse mode, near the screen centre.
        rightRockerXMove = width / 2 + 10;
        rightRockerYMove = height / 2 - 75;
        initThread();
        // loadModel leaves mModel 0 on unlisted devices, which selects the scaling branch in
        // writeToTouch.
        loadModel();
    }

    private void initThread() {
        rightRockerMoveThread = new RightRockerMoveThread();
        rightRockerMoveThread.setDaemon(true);
        rightRockerMoveThread.start();
    }

    private void loadModel() {
        if (Build.MODEL.equals("i3") || Build.MODEL.equals("MUCH i4")) {
            mModel = Const.MODEL_MUCH;
        } else if (Build.MODEL.equals("Full AOSP on Tcl Amber3")) {
            mModel = Const.MODEL_TCL;
        }

    }

    private void loadDatabases() {
        String name = "Adapte.db";
        // The directory DataFacade's helper opens Adapte.db from (/data/data/<package>/databases/).
        String rootPath = getDatabasePath(name).getParent() + "/";
        File rootFile = new File(rootPath);
        rootFile.mkdirs();
        File file = new File(rootFile, name);
        // The bundled database is copied only when no file exists yet; an existing file is never
        // replaced.
        if (!file.exists()) {
            InputStream is = getResources().openRawResource(R.raw.adapte_db);
            FileOutputStream fos = null;
            byte[] buffer = new byte[2048];
            int count = 0;
            try {
                fos = new FileOutputStream(file);
                // read returns -1 at end of stream, which ends the copy.
                while ((count = is.read(buffer)) > 0) {
                    fos.write(buffer, 0, count);
                }
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                try {
                    if (fos != null) {
                        fos.close();
                    }
                    is.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }


    @Override
    public void onDestroy() {
        stopForeground(true);
        mPluginManager.shutdown();
        mReceiver.quit();
        // stop listener input device
        mInputDeviceManager.shutdown();
        if (mTopAppThread != null) {
            mTopAppThread.interrupt();
            mTopAppThread = null;
        }
        stopThread();
        android.os.Process.killProcess(android.os.Process.myPid());
        mFileObser.stopWatching();
        mEventDevice.closeUinput();
    }

    private Thread mTopAppThread = new Thread() {

        public void run() {
            while (true) {
                try {
                    Thread.sleep(500);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                String pkg = getTopApp();
                // mCurrentPkg starts null, so the first poll always reports. After that,
                // MSG_APP_START is sent only when the foreground package changes.
                if (!pkg.equals(mCurrentPkg)) {
                    mCurrentPkg = pkg;
                    Message msg = Message.obtain();
                    msg.what = Const.MSG_APP_START;
                    msg.obj = mCurrentPkg;
                    sendMessage(msg);
                }
            }
        }
    };

    private void listenAppResume() {
        mTopAppThread.setDaemon(true);
        mTopAppThread.start();
    }

    /**
     * These initializers read mResetX and mResetY, so those fields must stay declared above this
     * point to hold 128 here.
     */
    private int leftRockerX = mResetX;
    private int leftRockerY = mResetY;
    private boolean leftRockDown = false;
    // The right rocker's fields are shared with RightRockerMoveThread.
    private volatile int rightRockerX = mResetX;
    private volatile int rightRockerY = mResetY;
    private volatile boolean rightRockDown = false;
    private volatile int rightRockerXMove = 0;
    private volatile int rightRockerYMove = 0;
    private int height;
    private int width;

    private void loopKeys(int keyId, int flag, boolean init, boolean isLeftRocker) {
        int mode = modeManager.getMode();
        // Rocker-to-touch mapping only applies in mode 1.
        if (Const.MODE_KEY_ADAPTER == mode) {
            AdaptedApp adaptedApp = modeManager.getAdapterApp();
            List<AdaptedApp.AdaptedKey> adapterKeyList = adaptedApp.getAdaptedKeyList();

            for (AdaptedApp.AdaptedKey adaptedKey : adapterKeyList) {
                if (adaptedKey.getKeyID() == keyId) {
                    if (init) {
                        writeToTouch(keyId, adaptedKey.getX(), adaptedKey.getY(), flag);
                    }
                    int offset = adaptedKey.getOffset();
                    rockerConvert2Touch(keyId, adaptedKey.getX(),
                            adaptedKey.getY(), offset, flag, isLeftRocker);
                    break;
                }
            }
        }
    }


    private void onRocker(boolean isLeft) {
        boolean init = false;
        if (isLeft) {
            // The first movement sets init, so loopKeys presses at the key's centre before
            // applying the offset.
            if (!leftRockDown) {
                leftRockDown = true;
                init = true;
                loopKeys(AdaptedApp.KEY_ID_L, 1, init, true);
            } else {
                // A rocker counts as released only when both axes are back at exactly 128; any
                // other position keeps the touch down and moves it.
                if (leftRockerX == mResetX && leftRockerY == mResetY) {
                    leftRockDown = false;
                    loopKeys(AdaptedApp.KEY_ID_L, 0, init, true);
                } else {
                    loopKeys(AdaptedApp.KEY_ID_L, 1, init, true);
                }
            }
        } else {
            if (!rightRockDown) {
                rightRockDown = true;
                init = true;
                // Start time for the acceleration curve in RightRockerMoveThread.
                rightRockerDownTime = System.currentTimeMillis();
                loopKeys(AdaptedApp.KEY_ID_R, 1, init, false);

                // This joystick is excluded from automatically entering single-mouse mode.
                if (!("LS USB Joystick".equals(mConfig.getCrankName()))) {
                    modeManager.setSingleMouse(true);
                }
            } else {
                if (rightRockerX == mResetX && rightRockerY == mResetY) {
                    rightRockDown = false;
                    loopKeys(AdaptedApp.KEY_ID_R, 0, init, false);
                } else {
                    loopKeys(AdaptedApp.KEY_ID_R, 1, init, false);
                }
            }
            // Every right-rocker event keeps single-mouse mode from timing out.
            modeManager.updateMouseModeTime();
        }
    }

    /**
     * @param isLeft rocker pos on the left?
     */
    private void rockerConvert2Touch(int keyId, int keyX, int keyY, int offset, int value, boolean isLeft) {
        int resetX = mResetX;
        int resetY = mResetY;

        int x = 0;
        int y = 0;

        if (isLeft) {
            // Scales the rocker's distance from rest into pixels, with offset as the full
            // deflection: a value of 255 with offset 100 gives 127*100/128 = 99, and a value of 0
            // gives -100.
            x = keyX + ((leftRockerX - resetX) * offset / 128);
            y = keyY + ((leftRockerY - resetY) * offset / 128);
        } else {
            x = keyX + ((rightRockerX - resetX) * offset / 128);
            y = keyY + ((rightRockerY - resetY) * offset / 128);
        }
        writeToTouch(keyId, x, y, value);
    }

    //---------- key interception -------------//

    private void writeKey(int code, int value) {
        mEventDevice.writeKey(code, value);
    }

    private boolean keyConvert(int keyId, int[] ev) {
        boolean ok = false;
        LogUtils.LOGV(TAG, "--------modeManager.getMode() = " + modeManager.getMode() + ", keyId = " + keyId + "<--------");
        AdaptedApp adaptedApp = modeManager.getAdapterApp();
        if (adaptedApp != null) {
            List<AdaptedApp.AdaptedKey> adapterKeyList = adaptedApp.getAdaptedKeyList();
            for (AdaptedApp.AdaptedKey adaptedKey : adapterKeyList) {
                if (adaptedKey.getKeyID() == keyId) {
                    // A mapping at (0,0) means a keyboard key rather than a touch point. Values
                    // are folded to 0 or 1, so a repeat value of 2 sends 1.
                    if (adaptedKey.getX() == 0 && adaptedKey.getY() == 0) {
                        mEventDevice.writeKey(adaptedKey.getKeyboardValue(), ev[2] == 0 ? 0 : 1);
                    } else {
                        writeToTouch(keyId, adaptedKey.getX(), adaptedKey.getY(), ev[2] == 0 ? 0 : 1);
                    }
                    LogUtils.LOGV(TAG, "-------->getKeyID() = " + adaptedKey.getKeyID() +
                            ", getX() = " + adaptedKey.getX() +
                            ", getY() = " + adaptedKey.getY() + "<--------");
                    ok = true;
                    break;
                }
            }
        }
        // True only when a mapping for this key was found and written.
        return ok;
    }

    private void writeToTouch(int keyID, int x, int y, int value) {
        // Model 1 rotates the point into the touch device's frame: x' = 480 - y, y' = x. Other
        // models scale the screen into a 480x800 touch space, e.g. on a 1080-wide screen x 540
        // becomes 240.
        switch (mModel) {
            case Const.MODEL_MUCH:
                int c = y;
                y = x;
                x = 480 - c;
                break;
            default:
                x = (int) (480f / width * x);
                y = (int) (800f / height * y);
        }
        mEventDevice.writeTouch(keyID, x, y, value);
    }

    //----------- msg -------------//
    private boolean sendMessage(Message msg) {
        return handler().sendMessage(msg);
    }

    private class MsgReceiver extends HandlerThread {
        public MsgReceiver() {
            super("MSG_RECEIVER");
        }

        @Override
        protected void onLooperPrepared() {
            // Publishes mHandler under the service's monitor and wakes every caller waiting in
            // handler().
            synchronized (KeyAdapterService.this) {
                mHandler = new Handler() {
                    @Override
                    public void handleMessage(Message msg) {
                        msgHandler.handleMessage(msg);
                    }
                };
                KeyAdapterService.this.notifyAll();
            }
        }

    }

    /**
     * Blocks until MsgReceiver's looper has made mHandler. Interrupts are ignored and the wait
     * continues, so callers on any thread get a non-null handler.
     */
    private Handler handler() {
        synchronized (this) {
            while (mHandler == null) {
                try {
                    wait();
                } catch (InterruptedException e) {
                }
            }
        }

        return mHandler;
    }

    private volatile long rightRockerDownTime = 0;

    private class RightRockerMoveThread extends Thread {

        @Override
        public void run() {
            while (true) {
                try {
                    if (modeManager.getSingleMouse()) {
                        long timeD = System.currentTimeMillis() - rightRockerDownTime;
                        // Acceleration grows with the square of the time since the right rocker
                        // was first pushed: 1500 ms gives 2.25, and past 2000 ms it is held at 4.
                        float speed = (timeD / 1000f) * (timeD / 1000f);

                        if (timeD > 2000) {
                            speed = 4;
                        }

                        int dX = 0;
                        int dy = 0;
                        // Dead zone: both axes strictly between 64 and 192, i.e. within 64 of the
                        // 128 rest point, produce no cursor movement.
                        if (rightRockerX < 192 && rightRockerX > 64
                                && rightRockerY < 192 && rightRockerY > 64) {
                            dX = 0;
                            dy = 0;
                        } else if (rightRockDown && timeD < 400) {
                            // Integer division leaves only -10, 0 or 10 here: (255-128)/127 gives
                            // 1, so 10; (0-128)/127 truncates to -1, so -10; any value from 2 to
                            // 254 gives 0.
                            dX = ((rightRockerX - mResetX) / 127) * 10;
                            dy = ((rightRockerY - mResetY) / 127) * 10;
                        } else {
                            if (timeD < 1500) {
                                dX = Math.round(Const.PARAMETER_STAGEONE * Math.abs(rightRockerX - mResetX)
                                        * (rightRockerX - mResetY) / 127);
                                dy = Math.round(Const.PARAMETER_STAGEONE * Math.abs(rightRockerY - mResetX)
                                        * (rightRockerY - mResetY) / 127);
                            } else {
                                dX = Math.round(Const.PARAMETER_STAGETWO * Math.abs(rightRockerX - mResetX)
                                        * (rightRockerX - mResetY) / 127 * speed);
                                dy = Math.round(Const.PARAMETER_STAGETWO * Math.abs(rightRockerY - mResetX)
                                        * (rightRockerY - mResetY) / 127 * speed);
                            }
                        }

                        // With no movement, single-mouse mode ends once more than 3 s have passed
                        // since the last updateMouseModeTime, which onRocker and the OK-key branch
                        // keep refreshing.
                        if (dX == 0 && dy == 0) {
                            if ((System.currentTimeMillis() - modeManager.getMouseModeTime()) > 3 * 1000) {
                                modeManager.setSingleMouse(false);
                            }
                        } else {
                            int tempX = rightRockerXMove + dX;
                            // Keeps the cursor strictly inside the boundaries. A step that reaches
                            // or passes a boundary is clamped onto it.
                            if (tempX < modeManager.getMouseAndMode().getBoundaryRightX() &&
                                    tempX > modeManager.getMouseAndMode().getBoundaryLeftX()) {
                                rightRockerXMove = tempX;
                            } else {
                                if (tempX >= modeManager.getMouseAndMode().getBoundaryRightX()) {
                                    rightRockerXMove = modeManager.getMouseAndMode().getBoundaryRightX();
                                } else if (tempX <= modeManager.getMouseAndMode().getBoundaryLeftX()) {
                                    rightRockerXMove = modeManager.getMouseAndMode().getBoundaryLeftX();
                                }
                            }

                            int tempY = rightRockerYMove + dy;
                            if (tempY < modeManager.getMouseAndMode().getBoundaryBottomY() &&
                                    tempY > modeManager.getMouseAndMode().getBoundaryTopY()) {
                                rightRockerYMove = tempY;
                            } else {
                                if (tempY >= modeManager.getMouseAndMode().getBoundaryBottomY()) {
                                    rightRockerYMove = modeManager.getMouseAndMode().getBoundaryBottomY();
                                } else if (tempY <= modeManager.getMouseAndMode().getBoundaryTopY()) {
                                    rightRockerYMove = modeManager.getMouseAndMode().getBoundaryTopY();
                                }
                            }
                            modeManager.getMouseAndMode().moveRightFinger(rightRockerXMove, rightRockerYMove);
                            // While the OK key is held in single-mouse mode (rightRockerTouch 1),
                            // every cursor step is also written as a touch-down so the held finger
                            // drags along with it.
                            if (rightRockerTouch == 1) {
                                writeToTouch(AdaptedApp.KEY_ID_R,
                                        rightRockerXMove + Utils.dip2px(mContext, 10), rightRockerYMove + Utils.dip2px(mContext, 10), 1);
                            }
                        }
                    }
                    // Cursor update tick: about 20 steps per second.
                    int sleepTime = 50;
                    Thread.sleep(sleepTime);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    private class InnerInputDeviceListener implements InputDeviceManager.InputDeviceListener {

        @Override
        public void onInputDeviceAdd(InputDeviceManager.InputDevice device) {
            Message msg = Message.obtain();
            msg.obj = device;
            msg.what = Const.MSG_CRANK_CONNECTED;
            // Connect and disconnect are handled synchronously on the listener's calling thread,
            // not through mHandler.
            mConnectHandler.handleMessage(msg);
        }

        @Override
        public void onInputDeviceRemoved(InputDeviceManager.InputDevice device) {
            Message msg = Message.obtain();
            msg.obj = device;
            msg.what = Const.MSG_CRANK_DISCONNECTED;
            mConnectHandler.handleMessage(msg);
        }

        @Override
        public void onInputDeviceAccessed(InputDeviceManager.InputDevice device) {
            Message msg = Message.obtain();
            msg.obj = device;
            msg.what = Const.MSG_KEY_EVENT;
            handleKeyEvent(device);
        }

    }

    private void handleKeyEvent(InputDeviceManager.InputDevice device) {
        mDeviceName = device.name;
        for (EventDevice.RawKeyEvent rke : device.getEvents()) {
            LogUtils.LOGV(TAG, "rawKeyEvent---->" + rke);
            int[] ev = new int[3];
            ev[0] = rke.type;
            ev[1] = rke.code;
            ev[2] = rke.value;
            // the branches that return drop the remaining events of this batch
            switch (rke.code) {
                case MuchJoystick.JS_L_LEFT:
                    leftRockerX = rke.value;
                    onRocker(true);
                    break;
                case MuchJoystick.JS_L_UP:
                    leftRockerY = rke.value;
                    onRocker(true);
                    break;
                case MuchJoystick.KB_LB:
                    keyConvert(AdaptedApp.KEY_ID_LP, ev);
                    break;
                case MuchJoystick.JS_R_LEFT:
                    rightRockerX = rke.value;
                    onRocker(false);
                    break;
                case MuchJoystick.JS_R_UP:
                    rightRockerY = rke.value;
                    onRocker(false);
                    break;
                case MuchJoystick.KB_RB:
                    keyConvert(AdaptedApp.KEY_ID_RP, ev);
                    break;
                case MuchJoystick.KB_LEFT:
                    // When no mapping matches and the mode is 1, the batch continues, and only
                    // that device gets the substitute key. A matched mapping, or any other mode,
                    // ends the batch.
                    if (!keyConvert(AdaptedApp.KEY_ID_LEFT, ev)) {
                        if (modeManager.getMode() == Const.MODE_KEY_ADAPTER) {
                            if (mDeviceName.equals("Emultak1 keyboard device")) {
                                writeKey(Const.GENERIC_LEFT, ev[2]);
                            }
                            break;
                        }
                    }
                    return;
                case MuchJoystick.KB_A:

                    // While the prompt is showing, the OK key only dismisses it and ends the
                    // batch.
                    if (mPrompt.isRemoved() == false) {
                        mPrompt.removeView();
                        return;
                    }
                    LogUtils.LOGV(TAG, "--------Single Mode = " + modeManager.getSingleMouse() + " , mCurrentPkg = " + mCurrentPkg + "<--------");
                    if (modeManager.getSingleMouse()) {

                        modeManager.updateMouseModeTime();

                        // In single-mouse mode the OK key taps at the cursor, 10 dp in from its
                        // top-left. rightRockerTouch records the held state for the move thread.
                        if (ev[2] == 1) {
                            rightRockerTouch = 1;
                            writeToTouch(AdaptedApp.KEY_ID_R,
                                    rightRockerXMove + Utils.dip2px(mContext, 10), rightRockerYMove + Utils.dip2px(mContext, 10), 1);

                        } else {
                            rightRockerTouch = 2;
                            writeToTouch(AdaptedApp.KEY_ID_R,
                                    rightRockerXMove + Utils.dip2px(mContext, 10), rightRockerYMove + Utils.dip2px(mContext, 10), 0);


                        }
                        return;
                    }
                    if ("cn.konami.contraevo".equals(mCurrentPkg)) {
                        writeKey(Const.GENERIC_ENTER, ev[2]);
                        return;
                    }
                    if (mDeviceName.equals("Emultak1 keyboard device")) {
                        writeKey(Const.GENERIC_ENTER, ev[2]);
                        return;
                    }
                    // Other apps get the raw key code 28 and the mapped touch, if there is one.
                    writeKey(Const.GENERIC_ENTER, ev[2]);
                    // The raw key is written before the mapped touch.
                    keyConvert(AdaptedApp.KEY_ID_SUN, ev);
                    break;
                case MuchJoystick.KB_B:
                    keyConvert(AdaptedApp.KEY_ID_MOON, ev);
                    break;
                case MuchJoystick.KB_RIGHT:
                    if (!keyConvert(AdaptedApp.KEY_ID_RIGHT, ev)) {
                        if (modeManager.getMode() == Const.MODE_KEY_ADAPTER) {
                            if (mDeviceName.equals("Emultak1 keyboard device")) {
                                writeKey(Const.GENERIC_RIGHT, ev[2]);
                            }
                            break;
                        }
                    }
                    return;
                case MuchJoystick.KB_Y:
                    keyConvert(AdaptedApp.KEY_ID_WATER, ev);
                    break;
                case MuchJoystick.KB_X:
                    keyConvert(AdaptedApp.KEY_ID_MOUNTAIN, ev);
                    break;
                case MuchJoystick.KB_UP:
                    if (!keyConvert(AdaptedApp.KEY_ID_UP, ev)) {
                        if (modeManager.getMode() == Const.MODE_KEY_ADAPTER) {
                            if (mDeviceName.equals("Emultak1 keyboard device")) {
                                writeKey(Const.GENERIC_UP, ev[2]);
                            }
                            break;
                        }
                    }
                    return;
                case MuchJoystick.KB_DOWN:
                    if (!keyConvert(AdaptedApp.KEY_ID_DOWN, ev)) {
                        if (modeManager.getMode() == Const.MODE_KEY_ADAPTER) {
                            if (mDeviceName.equals("Emultak1 keyboard device")) {
                                writeKey(Const.GENERIC_DOWN, ev[2]);
                            }
                            break;
                        }
                    }
                    return;
                case MuchJoystick.KB_START:
                    // Brings up the home screen and also forwards the key as code 172.
                    Intent startMain = new Intent(Intent.ACTION_MAIN);
                    startMain.addCategory(Intent.CATEGORY_HOME);
                    startMain.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(startMain);
                    writeKey(Const.GENERIC_HOME, ev[2]);
                    break;

                case MuchJoystick.KB_BACK:
                    // For this device, outside mode 1, the key ends the batch unsent.
                    if (mDeviceName.equals("Emultak1 keyboard device") && modeManager.getMode() != Const.MODE_KEY_ADAPTER) {
                        return;
                    } else {
                        writeKey(Const.GENERIC_BACK, ev[2]);
                    }
                    break;
                // These codes are dropped without the unmatched-key warning.
                case MuchJoystick.JS_V_CENTER:
                case MuchJoystick.JS_H_CENTER:
                case MuchJoystick.KB_RT:
                case MuchJoystick.KB_LT:
                    break;
                default:
                    LogUtils.LOGW(TAG, "No match key found! key code = " + rke.code);
                    break;
            }
        }
    }

    public class KeyAdapter extends Binder {

        /**
         * Binder clients post into the same MSG_RECEIVER queue as the service itself.
         */
        public boolean sendMessage(Message msg) {
            return KeyAdapterService.this.sendMessage(msg);
        }
    }

    private void stopThread() {
        if (rightRockerMoveThread != null) {
            rightRockerMoveThread.interrupt();
            rightRockerMoveThread = null;
        }
    }

    private String getTopApp() {
        // Relies on at least one running task; get(0) throws on an empty list.
        ActivityManager.RunningTaskInfo runningTaskInfo = am.getRunningTasks(1).get(0);
        return runningTaskInfo.topActivity.getPackageName();
    }

}
