/*
 * Plain mutable record of a transfer's progress: byte counts, timestamps, speeds, remaining time
 * and completed fraction.
 */
package com.valnelin.utils;

public final class SpeedTracker {
    private long startTime = System.currentTimeMillis();
    public float speed = 0;
    public long bytes = 0;
    public transient long lastTime = startTime;
    public transient long lastBytes = 0;
    public transient float lastSpeed = 0;
    public transient long remainingTime;
    public transient float fraction;
}
