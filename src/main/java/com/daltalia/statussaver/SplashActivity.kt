/*
 * Plays a splash animation and then opens HomeActivity. onResume rebuilds the handler and runnable
 * and restarts the animation, so returning to the screen replays it. The animation's end posts the
 * delayed launch. onPause and onDestroy clear canOpenHome and remove the pending runnable, so
 * leaving the screen stops HomeActivity from opening.
 */
package com.daltalia.statussaver

import android.animation.Animator
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.support.v7.app.AppCompatActivity
import kotlinx.android.synthetic.main.activity_splash.*

class SplashActivity : AppCompatActivity() {
	private lateinit var handler: Handler

	// The extra wait in milliseconds after the two-second animation, so about four seconds pass in
	// all.
	private val SPLASH_TIME_OUT: Long = 2000
	private lateinit var runnable: Runnable
	private var canOpenHome = true
	override fun onCreate(savedInstanceState: Bundle?) {
		super.onCreate(savedInstanceState)
		setContentView(R.layout.activity_splash)

	}

	override fun onResume() {
		super.onResume()
		canOpenHome = true
		handler = Handler(Looper.getMainLooper())
		runnable = Runnable {
			// Checked again here as well as removed in onPause, so a runnable that already started
			// after leaving does not launch.
			if (canOpenHome) {
				startActivity(Intent(this, HomeActivity::class.java))
				finish()
			}
		}
		// Starts 1000 px up and left, so moving by 1000 on each axis lands the image at its layout
		// position while it spins five full turns.
		imageView.translationY = -1000f
		imageView.translationX = -1000f
		imageView.rotation = 0f
		imageView.animate()
				.translationXBy(1000f)
				.translationYBy(1000f)
				.rotation(360f * 5f)
				.setDuration(2000)
				.setListener(object : Animator.AnimatorListener {
					override fun onAnimationRepeat(animation: Animator) {

					}

					override fun onAnimationEnd(animation: Animator) {
						handler.postDelayed(runnable, SPLASH_TIME_OUT)
					}

					override fun onAnimationCancel(animation: Animator) {

					}

					override fun onAnimationStart(animation: Animator) {

					}

				})
	}

	override fun onPause() {
		canOpenHome = false
		handler.removeCallbacks(runnable)
		super.onPause()
	}

	override fun onDestroy() {
		canOpenHome = false
		handler.removeCallbacks(runnable)
		super.onDestroy()
	}
}
