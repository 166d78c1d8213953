// Stand-in for the fitness machine reached over Bluetooth: a plain simulated treadmill. The app
// side methods only change state; the machine side methods (press..., loseLink, announceBrand)
// are what the person at the machine or the machine itself does, and tell the listener.
package com.pafers.workout;

import android.os.Handler;
import android.os.Looper;

import com.pafers.metrics.WorkoutCalculator;

public class MachineType {

    public static final int TREADMILL = 0;
    public static final int BIKE = 1;
    public static final int ELLIPTICAL = 2;
    public static final int RESISTANCE = 3;

    /** The machine assumes a runner of this weight for calories. */
    private static final double RUNNER_WEIGHT_KG = 70;

    private final int kind;

    private WorkoutListener listener;
    private boolean poweredOn = true;
    private boolean connected;
    private boolean running;
    private boolean active;
    private boolean paused;

    private byte level;
    private double speed = 8.0;
    private short time;
    private double distance;
    private int calories;

    private Handler handler;

    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            if (!active) {
                return;
            }
            time = (short) (time + 1);
            distance += speed / 3600.0;
            calories = (int) Math.round(WorkoutCalculator.calcCalories(distance, RUNNER_WEIGHT_KG));

            WorkoutSample sample = new WorkoutSample();
            sample.pulse = (int) Math.round(70 + speed * 6);
            sample.incline = level;
            sample.time = time;
            sample.calories = calories;
            sample.distance = distance;
            sample.speed = speed;

            WorkoutListener l = listener;
            if (l != null) {
                l.onSample(sample);
            }
            handler().postDelayed(this, 1000);
        }
    };

    public MachineType(int kind) {
        this.kind = kind;
    }

    public boolean isTreadmill() {
        return kind == TREADMILL;
    }

    public boolean isBike() {
        return kind == BIKE;
    }

    public boolean isElliptical() {
        return kind == ELLIPTICAL;
    }

    public boolean isResistanceMachine() {
        return kind == RESISTANCE;
    }

    // App side

    public void setListener(WorkoutListener listener) {
        this.listener = listener;
    }

    public void setLevel(byte level) {
        this.level = level;
    }

    public byte getLevel() {
        return level;
    }

    public void pause() {
        running = false;
        setActive(false);
        paused = true;
    }

    /** Running again; samples start only when the countdown finishes. */
    public void resume() {
        running = true;
        paused = false;
    }

    public void stop() {
        running = false;
        setActive(false);
        paused = false;
    }

    public void close() {
        connected = false;
    }

    public void reset() {
        time = 0;
        distance = 0;
        calories = 0;
    }

    public void onCountdownFinished() {
        setActive(true);
    }

    public boolean needsCountdown() {
        return true;
    }

    public boolean isRunning() {
        return running;
    }

    public boolean isActive() {
        return active;
    }

    public boolean isPaused() {
        return paused;
    }

    /** Connects when the machine is switched on; returns whether it is connected. */
    public boolean connect() {
        connected = poweredOn;
        return connected;
    }

    public boolean isConnected() {
        return connected;
    }

    // Machine side

    /** Start key: resumes a paused workout, or starts a new one when idle (told as onPause). */
    public void pressStart() {
        WorkoutListener l = listener;
        if (paused) {
            paused = false;
            running = true;
            if (l != null) {
                l.onResume();
            }
        } else if (!running) {
            // A new workout starts from zero.
            reset();
            running = true;
            if (l != null) {
                l.onPause();
            }
        }
    }

    public void pressPause() {
        paused = true;
        running = false;
        setActive(false);
        WorkoutListener l = listener;
        if (l != null) {
            l.onReset();
        }
    }

    public void pressStop() {
        running = false;
        setActive(false);
        WorkoutListener l = listener;
        if (l != null) {
            l.onRunningChanged(false);
        }
    }

    /** The runner changes the incline by hand. */
    public void pressLevel(byte level) {
        this.level = level;
    }

    public void loseLink() {
        connected = false;
        running = false;
        setActive(false);
        WorkoutListener l = listener;
        if (l != null) {
            l.onStop();
        }
    }

    public void announceBrand(String brand) {
        WorkoutListener l = listener;
        if (l != null) {
            l.onError(brand);
        }
    }

    public void setSpeed(double kmh) {
        this.speed = kmh;
    }

    public void setPoweredOn(boolean poweredOn) {
        this.poweredOn = poweredOn;
    }

    private void setActive(boolean active) {
        if (this.active == active) {
            return;
        }
        this.active = active;
        handler().removeCallbacks(tick);
        if (active) {
            handler().postDelayed(tick, 1000);
        }
    }

    private synchronized Handler handler() {
        if (handler == null) {
            handler = new Handler(Looper.getMainLooper());
        }
        return handler;
    }
}
