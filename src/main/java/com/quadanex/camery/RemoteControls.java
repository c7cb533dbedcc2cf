/*
 * Remote torch and siren controls for an open android.hardware.Camera, each returning a short
 * status string. describe reports capabilities and torch state into JSON. torch switches the flash
 * mode and, when turning it on, schedules an automatic off after 60 s on the caller's Handler,
 * retrying and finally running resetCapture if switching off fails. siren plays a 3 s tone and
 * posts its own cleanup. release cancels pending callbacks on the last handler seen, turns off a
 * timed torch and frees the tone.
 */
package com.quadanex.camery;

import android.hardware.Camera;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.os.Handler;
import android.os.SystemClock;

import java.util.List;

import org.json.JSONObject;

final class RemoteControls {

	static final long TORCH_LIMIT_MS = 60_000;
	static final int SIREN_LIMIT_MS = 3_000;

	/**
	 * Run when the torch cannot be switched off after three attempts.
	 */
	private final Runnable resetCapture;
	/**
	 * Run after every flash mode change made here.
	 */
	private final Runnable opticsChanged;
	/**
	 * The last handler used, so later cancellations target the queue the callbacks were posted to.
	 */
	private Handler worker;
	/**
	 * The current auto-off timer; older posted timers compare unequal and do nothing.
	 */
	private Runnable turnOff;
	private ToneGenerator tone;
	private long torchDeadline;

	RemoteControls(Runnable resetCapture) {
		this(resetCapture, () -> { });
	}

	RemoteControls(Runnable resetCapture, Runnable opticsChanged) {
		this.resetCapture = resetCapture;
		this.opticsChanged = opticsChanged;
	}

	String describe(Camera camera) throws Exception {
		JSONObject info = new JSONObject();
		describe(info, camera);
		return info.toString();
	}

	void describe(JSONObject info, Camera camera) throws Exception {
		if (!info.has("lenses"))
			info.put("lenses", CameraControl.lenses().length());
		boolean torch = false;
		boolean torchOn = false;
		if (camera != null) {
			try {
				Camera.Parameters p = camera.getParameters();
				List<String> modes = p.getSupportedFlashModes();
				// Torch support needs both the torch and off modes; a parameter error counts as no
				// torch.
				torch = modes != null && modes.contains(Camera.Parameters.FLASH_MODE_TORCH)
						&& modes.contains(Camera.Parameters.FLASH_MODE_OFF);
				torchOn = Camera.Parameters.FLASH_MODE_TORCH.equals(p.getFlashMode());
			} catch (RuntimeException ignored) {
			}
		}
		info.put("torch", torch)
				// The reported torch state is read from the device.
				.put("torchOn", torchOn)
				.put("siren", camera != null);
		// When the torch is on without a timer of ours, torchRemainingMs is omitted.
		if (!torchOn)
			info.put("torchRemainingMs", 0);
		else if (turnOff != null)
			info.put("torchRemainingMs",
					Math.max(0, torchDeadline - SystemClock.elapsedRealtime()));
	}

	/**
	 * Returns "on", "off" or "unavailable".
	 */
	String torch(Camera camera, Handler handler, boolean enabled) {
		if (camera == null)
			return "unavailable";
		String mode = Camera.Parameters.FLASH_MODE_OFF;
		try {
			Camera.Parameters p = camera.getParameters();
			List<String> modes = p.getSupportedFlashModes();
			if (modes == null || !modes.contains(Camera.Parameters.FLASH_MODE_TORCH)
					|| !modes.contains(Camera.Parameters.FLASH_MODE_OFF))
				return "unavailable";
			mode = enabled ?
					Camera.Parameters.FLASH_MODE_TORCH : Camera.Parameters.FLASH_MODE_OFF;
			// Each enable restarts the 60 s window.
			if (enabled)
				armTorchTimeout(camera, handler);
			if (!mode.equals(p.getFlashMode())) {
				p.setFlashMode(mode);
				camera.setParameters(p);
				opticsChanged.run();
			}
			// The mode is re-read to confirm the device accepted it.
			if (!mode.equals(camera.getParameters().getFlashMode()))
				return "unavailable";
			if (!enabled)
				clearTorchTimer();
			return enabled ? "on" : Camera.Parameters.FLASH_MODE_OFF;
		} catch (RuntimeException unavailable) {
			return "unavailable";
		}
	}

	private void armTorchTimeout(Camera camera, Handler handler) {
		clearTorchTimer();
		worker = handler;
		torchDeadline = SystemClock.elapsedRealtime() + TORCH_LIMIT_MS;
		turnOff = new Runnable() {
			int failures;

			@Override
			public void run() {
				if (turnOff != this)
					return;
				// A successful switch-off also clears this timer through torch.
				if (Camera.Parameters.FLASH_MODE_OFF.equals(
						torch(camera, handler, false))) {
					return;
				}
				// Retry turning the torch off a few times, then reset the capture.
				if (++failures < 3)
					handler.postDelayed(this, 500);
				else {
					clearTorchTimer();
					resetCapture.run();
				}
			}
		};
		handler.postDelayed(turnOff, TORCH_LIMIT_MS);
	}

	String siren(Camera camera, Handler handler) {
		if (camera == null)
			return "unavailable";
		// Only one tone plays at a time.
		if (tone != null)
			return "busy";
		try {
			worker = handler;
			// Volume 90 on a 0–100 scale.
			tone = new ToneGenerator(AudioManager.STREAM_MUSIC, 90);
			if (!tone.startTone(ToneGenerator.TONE_SUP_BUSY, SIREN_LIMIT_MS)) {
				releaseSound();
				return "unavailable";
			}
			// stopSound frees the generator once the tone's duration has passed.
			handler.postDelayed(stopSound, SIREN_LIMIT_MS);
			return "started";
		} catch (RuntimeException unavailable) {
			releaseSound();
			return "unavailable";
		}
	}

	void release(Camera camera) {
		if (turnOff != null) {
			// The torch is switched off only when our timer is armed.
			clearTorchTimer();
			if (camera != null)
				torch(camera, worker, false);
		}
		if (worker != null)
			worker.removeCallbacks(stopSound);
		releaseSound();
	}

	private void clearTorchTimer() {
		if (turnOff != null && worker != null)
			worker.removeCallbacks(turnOff);
		turnOff = null;
		torchDeadline = 0;
	}

	/**
	 * One shared instance, so removeCallbacks matches what was posted.
	 */
	private final Runnable stopSound = this::releaseSound;

	private void releaseSound() {
		if (tone == null)
			return;
		ToneGenerator toDestroy = tone;
		// Clearing the field first makes repeated calls no-ops; stop and release are guarded
		// separately so one failure does not skip the other.
		tone = null;
		try {
			toDestroy.stopTone();
		} catch (RuntimeException ignored) {
		}
		try {
			toDestroy.release();
		} catch (RuntimeException ignored) {
		}
	}
}
