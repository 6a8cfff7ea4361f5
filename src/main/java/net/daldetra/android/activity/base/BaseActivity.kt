/*
 * Common base of the app's activities. It adds nothing to AppCompatActivity yet.
 */
package net.daldetra.android.activity.base

import androidx.appcompat.app.AppCompatActivity

abstract class BaseActivity : AppCompatActivity()
