/*
 * An Application subclass that adds nothing to Application's default behavior.
 */
package com.dorralin.moji

import android.app.Application

class MojiApplication : Application()
