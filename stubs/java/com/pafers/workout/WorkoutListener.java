// Stand-in for the fitness machine link: callbacks the machine sends to the app.
package com.pafers.workout;

public interface WorkoutListener {

    void onStart();

    void onSample(WorkoutSample sample);

    void onStatus(String status);

    void onRunningChanged(boolean running);

    void onStop();

    void onError(String brand);

    void onPause();

    void onWarning(String warning);

    void onResume();

    void onReset();
}
